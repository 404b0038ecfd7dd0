/*
 * Hosts DetailsFragment by default, so a start without EXTRA_FRAGMENT_CLASS shows that fragment
 * with the intent's extras as its arguments.
 */
package com.drarivio.Chamber;

import com.drarivio.base.activities.FragmentActivity;

/**
 * Shows the Member passed under the EXTRA_LOCATION extra.
 */
public class MemberDetails extends FragmentActivity {

	@Override
	protected Class<?> getDefaultFragmentClass() {
		return DetailsFragment.class;
	}
}
