/*
 * Hosts LoginFragment and forwards every activity result to the Facebook session, so a sign-in
 * started from the fragment can complete.
 */
package com.drarivio.base.activities;

import android.content.Intent;

import com.facebook.Session;
import com.drarivio.base.fragments.LoginFragment;

/**
 * The login screen. Facebook's sign-in result comes back to this activity, not to the fragment,
 * so it is passed on to the active session here.
 */
public class LoginActivity extends FragmentActivity {

	@Override
	protected Class<?> getDefaultFragmentClass() {
		return LoginFragment.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Without an active session the result goes only to the superclass.
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
