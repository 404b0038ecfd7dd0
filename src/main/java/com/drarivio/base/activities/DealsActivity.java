/*
 * Hosts a deals list fragment in a layout chosen by intent extras, and reacts to later intents
 * that carry a deal id. When the container already shows a DealsFragment, the id is handed to it
 * through handleIntent. Otherwise getDeal looks the coupon up in the database, and a
 * CouponDetailsFragment for it is pushed onto the back stack. getDeal also marks the deal as no
 * longer new before it reads the coupons.
 */
package com.drarivio.base.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.drarivio.base.R;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.fragments.CouponDetailsFragment;
import com.drarivio.base.fragments.DealsFragment;
import com.drarivio.entity.Coupon;
import com.drarivio.providers.DrarivioDatabaseAdapter;

public class DealsActivity extends DrarivioBaseActivity {
	/**
	 * Int layout resource id read in onCreate; when it is absent the standard fragment_activity
	 * layout is used.
	 */
	public static final String EXTRA_LAYOUT = "EXTRA_DEALS_LAYOUT";
	
	/**
	 * Serializable Class extra naming the list fragment, which is instantiated by name; when it is
	 * absent DealsFragment is used.
	 */
	public static final String EXTRA_LIST_CLASS = "EXTRA_DEALS_LIST_CLASS";
	
	public static final String TAG = DealsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = R.layout.fragment_activity;
		if (this.getIntent().getExtras() != null) {
			// The default passed to getInt also covers extras that exist but lack this key.
			layout = getIntent().getExtras().getInt(EXTRA_LAYOUT, R.layout.fragment_activity);
		}
		setContentView(layout);
	
		// Only on first creation, because after recreation the fragment manager restores the
		// existing fragment and a second add would stack a duplicate.
		if (savedInstanceState == null) {
			Class listClass = (Class) this.getIntent().getSerializableExtra(EXTRA_LIST_CLASS);
			if (listClass == null)
				listClass = DealsFragment.class;
			// All intent extras become the fragment's arguments, so it sees the same keys this
			// activity reads.
			Fragment frag = Fragment.instantiate(this, listClass.getName(),
					this.getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, frag).commit();
		}
		
		// Runs on every creation, restores included, and drops any fragment the layout places in
		// ad_view.
		Fragment adFragment = getSupportFragmentManager().findFragmentById(R.id.ad_view);
		if (adFragment != null) getSupportFragmentManager().beginTransaction().remove(adFragment).commit();
	}
	
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (frag instanceof DealsFragment) handleIntent(intent, (DealsFragment)frag);
        else {
        	if (intent.hasExtra("com.drarivio.private.intent.EXTRA_DEAL_ID")) {
	        	// The default of 0 is getDeal's "no deal" value, so a zero id yields null and no
	        	// details fragment is shown.
	        	long id = intent.getLongExtra("com.drarivio.private.intent.EXTRA_DEAL_ID", 0);
	        	CouponDetailsFragment dealDetails = new CouponDetailsFragment();
	        	Bundle bundle = new Bundle();
	        	Coupon deal = getDeal(id);
	        	if (deal != null) {
	        		bundle.putParcelable("com.drarivio.private.intent.EXTRA_COUPON", deal);
	        		dealDetails.setArguments(bundle);
	        		// Adding to the back stack lets Back return to the fragment that was replaced.
	        		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, dealDetails)
	        			.addToBackStack(null).commit();
	        	}
	        }
        }
	}
	/**
	 * Returns null for id 0, for a null coupon array, or when no coupon has this id; the new flag
	 * is cleared before the search, even when no coupon matches.
	 */
	public Coupon getDeal(long id) {
		if (id != 0) {
        	DrarivioDatabaseAdapter db = DrarivioDatabaseAdapter.getInstance(mApplication);
            db.open();
            db.setDealsNew(id, false);
            Coupon[] coupons = db.getUniqueCoupons();
            db.close();
        	
            if (coupons != null)
		        	for (Coupon coupon : coupons)
		        		if (coupon.getId() == id)
		        			return coupon;
		} 
		return null;
	}
	
	private void handleIntent(Intent intent, DealsFragment dealsFrag) {
		if (intent.hasExtra("com.drarivio.private.intent.EXTRA_DEAL_ID")) {
			long id = intent.getLongExtra("com.drarivio.private.intent.EXTRA_DEAL_ID", 0);
			dealsFrag.handlePushedDeal(id);
		}
	}

}
