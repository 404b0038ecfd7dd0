/*
 * Names ProfileSettingsActivity as the activity class that the FragmentActivityHost base class
 * obtains through getActivityClass.
 */
package com.drarivio.rewardslibrary;

import android.app.Activity;

import com.drarivio.base.activities.ProfileSettingsActivity;
import com.drarivio.base.fragments.FragmentActivityHost;

public class FragmentProfile extends FragmentActivityHost {

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return ProfileSettingsActivity.class;
	}
}
