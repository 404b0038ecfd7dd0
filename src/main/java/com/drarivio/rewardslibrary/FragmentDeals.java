/*
 * Reuses FragmentRewards unchanged under the FragmentDeals name.
 */
package com.drarivio.rewardslibrary;

public class FragmentDeals extends FragmentRewards {
    
}
