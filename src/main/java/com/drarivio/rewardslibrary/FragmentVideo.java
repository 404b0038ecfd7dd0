/*
 * Inherits all behaviour from WebFragment unchanged, under its own class name.
 */
package com.drarivio.rewardslibrary;

import com.drarivio.base.fragments.WebFragment;

public class FragmentVideo extends WebFragment {
}
