/*
 * Generic host activity: a subclass only picks a default fragment class, and this base builds that
 * fragment once, hands it the whole intent bundle and shows it.
 */
package com.drarivio.base.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;

/**
 * Shows one fragment in fragment_container. Its class is the Class given in the
 * EXTRA_FRAGMENT_CLASS extra, or getDefaultFragmentClass() when that extra is absent. All intent
 * extras become the fragment's arguments.
 */
public class FragmentActivity extends DrarivioBaseActivity {

	public static final String EXTRA_FRAGMENT_CLASS = "EXTRA_FRAGMENT_CLASS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate and setContentView, because hosted fragments call showProgress.
		requestStatusIndicator();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);

		// Added only on first creation. A recreated activity gets its fragment back from the
		// fragment manager.
		if (savedInstanceState == null) {
			// A Class is Serializable, so a caller can name the fragment directly, for example
			// LoginFragment.class under EXTRA_FRAGMENT_CLASS, and that choice wins over
			// getDefaultFragmentClass().
			Class<?> fragmentClass = (Class<?>) getIntent().getSerializableExtra(EXTRA_FRAGMENT_CLASS);
			if (fragmentClass == null) {
				fragmentClass = getDefaultFragmentClass();
			}
			// The fragment reads its inputs from getArguments(), e.g. the coupon under
			// DealsFragment.EXTRA_COUPON, because the activity's extras are passed on unchanged.
			Fragment f = Fragment.instantiate(this, fragmentClass.getName(), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
		}

		showProgress(false);
	}

	/**
	 * The fragment class shown when the intent names none. Subclasses that host a fixed fragment
	 * return it here.
	 */
	protected Class<?> getDefaultFragmentClass() {
		return null;
	}
}
