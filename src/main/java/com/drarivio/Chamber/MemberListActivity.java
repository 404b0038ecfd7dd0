/*
 * Hosts one MemberListFragment, with the intent extras as its arguments and "Results" as its
 * metric text.
 */
package com.drarivio.Chamber;

import android.os.Bundle;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.chamber2go.R;

public class MemberListActivity extends DrarivioBaseActivity
{
	public static final String EXTRA_SEARCH = "extra.membersearch";

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity);

        // Added only on a fresh start; on restore the fragment manager brings back the existing
        // fragment, so none is duplicated.
        if(savedInstanceState == null)
        {
        	MemberListFragment f = new MemberListFragment();
        	f.setArguments(getIntent().getExtras());
    		f.setMetricText("Results");
        	getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f).commit();
        }
    }

}
