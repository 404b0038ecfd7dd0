/*
 * Hosts StoreDetailsFragment by default; the intent's extras, the location among them, become that
 * fragment's arguments.
 */
package com.drarivio.base.activities;

import com.drarivio.base.fragments.StoreDetailsFragment;

/**
 * Shows the Location passed under StoreDetailsFragment.EXTRA_LOCATION.
 */
public class StoreDetailsActivity extends FragmentActivity {

	@Override
	protected Class<?> getDefaultFragmentClass() {
		return StoreDetailsFragment.class;
	}
}
