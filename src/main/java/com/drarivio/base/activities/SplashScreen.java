/*
 * Shows a SplashScreenFrag as the entire content view, adding it only on first creation so a
 * recreated activity keeps its restored fragment instead of stacking a second one.
 */
package com.drarivio.base.activities;

import android.os.Bundle;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.SplashScreenFrag;

public class SplashScreen extends DrarivioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
			
		if (savedInstanceState == null) {
			SplashScreenFrag frag = new SplashScreenFrag();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, frag).commit();

		}
	}

}
