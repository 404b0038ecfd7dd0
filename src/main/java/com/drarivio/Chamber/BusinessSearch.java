/*
 * Hosts the business search screen: it keeps the soft keyboard hidden on entry, sets a layout with
 * one fragment container, and adds a BusinessSearchFragment only on first creation.
 */
package com.drarivio.Chamber;

import android.os.Bundle;
import android.view.WindowManager;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.chamber2go.R;

public class BusinessSearch extends DrarivioBaseActivity{

	BusinessSearchFragment mFrag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
	    	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.fragment_activity);
        // On recreation the fragment manager restores the earlier fragment, so adding it again
        // would stack a second copy; mFrag then stays null.
        if (savedInstanceState == null) {
            // During initial setup, plug in the search fragment.
            mFrag = new BusinessSearchFragment();
            mFrag.setArguments(getIntent().getExtras());
            mFrag.setMetricText("Search");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFrag).commit();
        }
	}
}
