package com.drarivio.rewardslibrary;

import com.drarivio.base.fragments.WebFragment;

/**
 * Class meant to extend from WebFragment to display content
 * from other url.
 * 
 *
 */
public class FragmentOtherUrl1 extends WebFragment{
	//Empty Class just meant to subclass so we can identify it
}
