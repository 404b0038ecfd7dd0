/*
 * Shows help web content, setting the Help metric label before WebFragment's onCreate runs.
 */
package com.drarivio.rewardslibrary;

import android.os.Bundle;

import com.drarivio.base.fragments.WebFragment;

public class FragmentHelp extends WebFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mMetricText = "Help";
        super.onCreate(savedInstanceState);
    }
}
