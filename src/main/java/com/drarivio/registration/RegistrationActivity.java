/*
 * Hosts the registration flow in a single FragmentControls fragment and starts with the progress
 * indicator hidden.
 */
package com.drarivio.registration;

import android.os.Bundle;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;

/**
 * Runs the registration steps. FragmentControls fills the whole content view; its own layout
 * holds the fragment_container where it shows the steps.
 */
public class RegistrationActivity extends DrarivioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate, because FragmentControls calls showProgress while registering.
		requestStatusIndicator();
		super.onCreate(savedInstanceState);

		// The fragment is added only on first creation. After re-creation the fragment manager
		// restores FragmentControls itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentControls()).commit();
		}

		// Hides the indicator until FragmentControls shows it.
		showProgress(false);
	}
}
