/*
 * Shows a list of coupons, first from the local database and then from the reply to a background
 * service query, and opens a detail screen for a clicked or pushed coupon. The constructor stores
 * the list cell layout in the arguments. onCreate loads stored coupons and starts the GET_COUPONS
 * query, and onActivityCreated then builds the adapter from that list. Replies come back through
 * onReceiveResult, which replaces the list on success or falls back to the database on a Status
 * reply.
 */
package com.drarivio.base.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.drarivio.adapters.CouponAdapter;
import com.drarivio.base.R;
import com.drarivio.base.activities.ActivityDealDetails;
import com.drarivio.base.activities.absacts.DrarivioBaseActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Coupons;
import com.drarivio.entity.Status;
import com.drarivio.providers.DrarivioDatabaseAdapter;

public class DealsFragment extends ListableFragment{

	public static final String EXTRA_PUSHED_DEAL_ID = "com.drarivio.private.intent.EXTRA_DEAL_ID";
	/**
	 * Set once so that a pushed deal id in the activity intent opens details only on the first
	 * attach, since the retained fragment keeps this flag across reattaches.
	 */
	private boolean mPushedDealHandled = false;
    public static final String EXTRA_COUPON = "com.drarivio.private.intent.EXTRA_COUPON";

    public DealsFragment() {
        Bundle b = new Bundle();
        // Both adapter builds read this key and fall back to the same layout if it is absent.
        b.putInt("extra.cellresource", R.layout.coupon_list_item_closed);
        setArguments(b);
    }

	/* Android Lifecycle Methods */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Retaining the instance keeps the list and mPushedDealHandled when the activity is
        // recreated.
        setRetainInstance(true); 
        Bundle bndls = this.getArguments(); 
		// For an external deal request, stored coupons are skipped and the list is filled only
		// when the service replies.
		if(!bndls.getBoolean("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL", false)){
			loadDealsFromDB();
		}
		this.setMetricText("Coupons");
		this.setEmptyMessage(getApplication().getString(
				R.string.no_deals_found));
        
		Intent i = DrarivioBusinessService
				.buildQueryIntent("com.drarivio.private.intent.GET_COUPONS",
						this.getActivity(), this.mReceiver);
		// Forwards every argument, including the external flag and the cell layout, to the service
		// query.
		i.putExtras(this.getArguments());
        this.getActivity().startService(i);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CouponAdapter a =
                new CouponAdapter(getActivity(), getArguments().getInt("extra.cellresource", R.layout.coupon_list_item_closed), getList(), mImageLoader);
        setAdapter(a);
        // Sets a default title only when the launching intent did not supply one.
        if(getActivity().getIntent().getStringExtra(DrarivioBaseActivity.EXTRA_TITLE)==null)
            getActivity().setTitle("Deals");
    }

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        Intent i = activity.getIntent();
		if (!mPushedDealHandled && i.hasExtra(EXTRA_PUSHED_DEAL_ID)) {
			mPushedDealHandled = true;
			// An id of 0, which is the default when the extra is missing, is ignored by
			// handlePushedDeal.
			handlePushedDeal(i.getLongExtra(EXTRA_PUSHED_DEAL_ID, 0));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        
        // With no list yet, the query is sent again without the arguments, and onReceiveResult
        // fills the list.
        if (this.mList == null) {
            this.getActivity().startService(
                    DrarivioBusinessService.buildQueryIntent("com.drarivio.private.intent.GET_COUPONS",
                            this.getActivity(), this.mReceiver));
        }
        else if(this.isVisible()) {
            Bundle bndls = this.getArguments();
            // Rebuilds the adapter from the current list so that changes made while paused appear;
            // this is skipped for external deals.
            if(!bndls.getBoolean("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL")) {
                CouponAdapter a =
                        new CouponAdapter(getActivity(), getArguments().getInt("extra.cellresource", R.layout.coupon_list_item_closed), getList(), mImageLoader);
                setAdapter(a);
            }
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void handlePushedDeal(long dealID) {
		if(dealID != 0){
            //Set the deal to not be "new"
			DrarivioDatabaseAdapter mDB = DrarivioDatabaseAdapter.getInstance(this
					.getApplication());
			mDB.open();
            mDB.setDealsNew(dealID, false);
			// Reloads all unique coupons and opens the first one with a matching id; if none
			// matches, nothing is shown.
			Coupon[] deals = mDB.getUniqueCoupons();
			mDB.close();
			if (deals != null) {
				for (Coupon cpn : deals) {
					if (cpn.getId() == dealID) {
						showDetails(cpn);
                        return;
					}
				}
			}
		}
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Coupon cpn = (Coupon)this.getAdapter().getItem(position);
        DrarivioDatabaseAdapter adap = DrarivioDatabaseAdapter.getInstance(getApplication()).open();
        // Clears the new flag both in the database and on the adapter's item, so the list reflects
        // it without a reload.
        adap.setDealsNew(cpn.getId(), false);
        adap.close();
        ((Coupon)this.getAdapter().getItem(position)).setNew(false);
        showDetails(cpn);
        this.getAdapter().sort(cpn);
    }

    private void showDetails(Coupon cpn){
        Intent i = new Intent(getActivity(), ActivityDealDetails.class);
        i.putExtra(EXTRA_COUPON, cpn);
        startActivity(i); 
    }
    
     @Override
     public void onReceiveResult(int resultCode, Bundle resultData) {
			
			super.onReceiveResult(resultCode, resultData);
			
			String action = resultData
					.getString("com.drarivio.private.bundle.KEY_ACTION");
			if (action != null
					&& action.equals("com.drarivio.private.intent.GET_COUPONS")) {
				// Replies that arrive while the fragment is not visible are dropped without
				// updating the list.
				if(this.isVisible()){
					this.updateViews(resultCode);
					
					switch (resultCode) {
					case DrarivioBusinessService.STATUS_DONE: {
						Parcelable p = resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");

						if (p instanceof Coupons) {
							Coupons c = (Coupons) p;
							
							Bundle bndls = this.getArguments(); 
							// The subclass hook receives the coupons before they become the
							// adapter's list.
							if(bndls.getBoolean("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL")){
								handleExternalDeals(c.getCoupons());
							}
							
							this.getAdapter().setList(c.getCoupons());
							this.setList(c.getCoupons());
					
						} else if (p instanceof Status) {
							Status s = (Status) p;
							Toast.makeText(this.getActivity(), s.getMessage(),
									Toast.LENGTH_SHORT).show();
							Bundle bndls = this.getArguments(); 
								// After the Status message is shown as a toast, a non-external
								// request falls back to the coupons stored in the database.
								if(!bndls.getBoolean("com.drarivio.private.intent.EXTRA_EXTERNAL_DEAL")){
								
								loadDealsFromDB();
								this.getAdapter().setList(this.getArrayList());
                                }
							
						}
						break;
					}
					}
				}
			}
		}
    
    private void loadDealsFromDB(){
        DrarivioDatabaseAdapter mDB = DrarivioDatabaseAdapter.getInstance(
                this.getApplication()).open();
        Coupon[] c = mDB.getUniqueCoupons();
        mDB.close();
        // Only the fragment's list is replaced; callers refresh the adapter afterwards, or it is
        // built later in onActivityCreated.
        this.setList(c);
    }

	// Hook for subclasses to process deals loaded for an external request
	protected void handleExternalDeals(Coupon[] coupons) {
		
	}


}
