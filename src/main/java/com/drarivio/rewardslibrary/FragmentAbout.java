/*
 * Returns ApplicationSettingsActivity as the activity class for the FragmentActivityHost base to
 * host.
 */
package com.drarivio.rewardslibrary;

import android.app.Activity;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.fragments.FragmentActivityHost;

public class FragmentAbout extends FragmentActivityHost {
    @Override protected Class<? extends Activity> getActivityClass() {
        return ApplicationSettingsActivity.class;
    }
}
