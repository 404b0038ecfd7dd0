/*
 * Shows an EventsListFragment built from the intent's extras and gives it a details fragment
 * instance. That instance is an EventDetailsFragment unless EXTRA_DETAILS_CLASS names another
 * class.
 */
package com.drarivio.base.activities;

import android.os.Bundle;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.EventDetailsFragment;
import com.drarivio.base.fragments.EventsListFragment;
import com.drarivio.base.fragments.Fragment;

public class EventsActivity extends DrarivioBaseActivity {
	
	/**
	 * Key for a serializable Class extra, read only on first creation.
	 */
	public static String EXTRA_DETAILS_CLASS = "extra.details.class";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
		// Skipped on recreation, so the restored list fragment is not added a second time.
		if (savedInstanceState == null) {
			// If absent, EventDetailsFragment is used. A given class must extend
			// com.drarivio.base.fragments.Fragment, or the cast below throws ClassCastException.
			Class<?> detailsClass = (Class<?>)getIntent().getSerializableExtra(EXTRA_DETAILS_CLASS);
			
			EventsListFragment eventsList = new EventsListFragment();
			// The list fragment receives every intent extra as its arguments.
			eventsList.setArguments(getIntent().getExtras());
			eventsList.setDetailsFrag(detailsClass == null ? new EventDetailsFragment() : 
				(Fragment)android.support.v4.app.Fragment.instantiate(this, detailsClass.getName()));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, eventsList).commit();
		}
	}
}
