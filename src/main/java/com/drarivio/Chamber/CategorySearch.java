package com.drarivio.Chamber;

import android.os.Bundle;

import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.chamber2go.R;

public class CategorySearch extends DrarivioBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_activity);
        if (savedInstanceState == null) {
        	CategoryFragment fragment = null;
        	// The same key that CategoryFragment reads to decide whether to return a result
        	// chooses the fragment class.
        	boolean fromNearMe = getIntent().getBooleanExtra(CategoryFragment.EXTRA_FROM_NEARME, false);
        	// During initial setup, plug in the category fragment.
        	if (fromNearMe)
        		fragment = new NearMeCategoryFragment();
        	else
        		fragment = new CategoryFragment();
        	
        	fragment.setArguments(getIntent().getExtras());
        	// Only the near-me list uses the category_layout list resource.
        	if (fromNearMe)
        		fragment.getArguments().putInt("extra.listresource", R.layout.category_layout);
            
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
	}
	
}
