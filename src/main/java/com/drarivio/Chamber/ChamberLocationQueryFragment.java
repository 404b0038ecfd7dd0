/*
 * Runs store-location queries against the business service for its host screen and reports the
 * results through a LocationListener. On creation it reads the payload from its arguments and
 * handles the host activity's intent. A deal action queries by deal id, a search action queries by
 * a five-digit ZIP code, and the near-me action queries by the current location. Each query is a
 * service intent whose reply reaches onReceiveResult through mReceiver, which clears the searching
 * and locating flags, keeps the Locations and notifies the listener. setListener replays the
 * current state to a listener attached later.
 */
package com.drarivio.Chamber;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.fragments.Fragment;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.chamber2go.R;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Locations;
import com.drarivio.entity.Status;
import com.drarivio.util.BigBrother;

/**
 * This fragment manages the issuing of intents to the business service
 * for location queries.
 *
 */
public class ChamberLocationQueryFragment extends Fragment {

	/**
	 * This action matches the one set by ChamberHome.onNearClick.
	 */
	public static final String ACTION_SEARCH_NEARME = "search.drarivio.stores";
	public static final String ACTION_SHOW_DEAL = "com.drarivio.private.intent.showdeal";
	public static final String EXTRA_LISTABLES = "extra.listables";
	
	/**
	 * The payload is a list of "key,value" pairs joined by ';', for example
	 * "locationLevel,premium"; queries send it with ";radius,<r>" appended.
	 */
	private String mPayload;
	private Locations mLocations;
	private String mZip;
	/**
	 * mSearching is set by a ZIP search and mFindingLocation by checkLocationAvailable; only a
	 * Locations reply resets them.
	 */
	private boolean mSearching = false, mFindingLocation = false;
	private LocationListener mListener;

	public ChamberLocationQueryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Starts empty so getLocations and setListener have an object before the first reply.
		mLocations = new Locations();
		// getArguments must be non-null here.
		mPayload = getArguments().getString("com.drarivio.private.intent.EXTRA_PAYLOAD");
		
		// The host activity's own intent and action decide the first query.
		handleIntent(getActivity().getIntent(),getActivity().getIntent().getAction());
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The response handler from the Business Service. This is the handler
	 * for location queries, and the result bundle is checked for Status or
	 * Locations responses.
	 * 
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		final String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		// Replies without an action key are dropped.
		if ( action == null ) return;

		// Any status other than STATUS_DONE returns before the flags are touched.
		if (! (resultCode == DrarivioBusinessService.STATUS_DONE)) return;
		
		Parcelable ret =
				resultData.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
		if ( ret instanceof Locations ) {
			mSearching = false;
			mFindingLocation = false;
			if ( mListener != null ) mListener.updateLocationStatus(mFindingLocation);
			if ( mListener != null ) mListener.updateSearchStatus(mSearching);
			mLocations = (Locations) ret;
			if ( mLocations == null || mLocations.getLocations() == null 
					|| mLocations.getLocations().length == 0 ) {
				String s;
				// For example, mZip "12345" fills no_stores_found with "for zipcode 12345";
				// without a ZIP the text refers to the current location.
				if(mZip == null){
					s = "at your location. Please try a ZIP code to find a different location.";
				}
				else {
					s = "for zipcode " + mZip;
				}
				// The fragment may already be detached when the reply arrives, and then no toast
				// is shown.
				if(getActivity() != null){
					Toast.makeText(getActivity(),
							String.format(getString(R.string.no_stores_found),s), Toast.LENGTH_LONG).show();
				}
			}
			// The listener is notified even when the list is empty.
			if ( mListener != null ) mListener.onLocationsReturned(mLocations);
			
		} else if ( ret instanceof Status) {
			final Status s = (Status) ret;
			if(getActivity() != null) {
				Toast.makeText(getActivity(), s.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This handler will listen for "search.drarivio.stores" queries,
	 * deal location queries, and search queries on zipcode.
	 */
	public void handleIntent(Intent intent, String action) {

		if (action == null) return;

		if (action.equals(ACTION_SHOW_DEAL)) {
			//called from a coupon detail
			Coupon c = intent.getParcelableExtra("com.drarivio.private.intent.EXTRA_COUPON");
			// The deal id replaces the argument payload, for example coupon id 42 gives
			// "dealId,42", and a missing coupon gives "dealId,-1".
			mPayload = String.format("dealId,%s", (c==null) ? -1 : c.getId());
			updateStoreList();

		} else if (action.equals(Intent.ACTION_SEARCH)) {
			//Update list for search by zip
			mZip = intent.getStringExtra(SearchManager.QUERY);
			// Only the length is checked: "12345" passes, while "1234" shows a toast and sends no
			// query.
			if(mZip.length() != 5) {
				Toast.makeText(getActivity(), "Please enter a valid 5-digit zipcode.",
						Toast.LENGTH_SHORT).show();
			}
			else {
				mSearching = true;
				// With payload "locationLevel,premium" and a default radius of 10, this sends
				// "locationLevel,premium;radius,10".
				getStores(true,String.format("%s;radius,%s", mPayload,ApplicationSettingsActivity.getDefaultRadius(getActivity())));
				if ( mListener != null ) mListener.updateSearchStatus(mSearching);
			}
		} else if (action.equals(ACTION_SEARCH_NEARME)) {
			updateStoreList();
		}
	}
	
	/**
	 * Builds an ACTION_GET_LOCATIONS query whose reply goes to mReceiver; the ZIP is attached
	 * whenever one is set, and getLocation is sent as EXTRA_INCLUDE_LOC, which every caller here
	 * passes as true.
	 */
	private void getStores(boolean getLocation, String payload) {
		Intent query = DrarivioBusinessService.buildQueryIntent(
				"com.drarivio.private.intent.ACTION_GET_LOCATIONS",
				getActivity(), mReceiver);

		if (mZip != null) {
			query.putExtra("com.drarivio.pirvate.intent.EXTRA_ZIPCODE", mZip);
		}

		// The payload extra is sent only when mPayload is non-null; its value is the payload
		// argument with the radius added.
		if (mPayload != null) {
			query.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD", payload);
		}

		query.putExtra("com.drarivio.private.intent.EXTRA_INCLUDE_LOC",getLocation);
		getActivity().startService(query);
	}

	public void updateStoreList() {
		// No query is started when there is no location fix.
		if (checkLocationAvailable()) {
			getStores(true,String.format("%s;radius,%s", mPayload,ApplicationSettingsActivity.getDefaultRadius(getActivity())));
		}
	}

	private boolean checkLocationAvailable() {
		
		// if there is no location available at this time, tell the user so
		boolean ret = true;
		// Without a fix the method toasts, returns false, and leaves mFindingLocation unchanged.
		if (BigBrother.getLocation() == null){
			if(getActivity() != null)
				Toast.makeText(getActivity(), getString(R.string.no_location_service), Toast.LENGTH_LONG).show();
			ret = false;
		} else {
			mFindingLocation = true;
			if ( mListener != null ) mListener.updateLocationStatus(mFindingLocation);
		}
		return ret;
	}
	
	// ---- Getters/Setters ----
	
	public Locations getLocations() { return mLocations; }
	
	public String getZip() { return mZip; }
	
	public void setZip(String zip) {  mZip = zip; }
	
	/**
	 * The current flags and locations are pushed at once, so a listener attached after a query
	 * started or finished catches up.
	 */
	public void setListener(LocationListener listener) {
		mListener = listener;
		if ( mListener != null ) {
			mListener.updateLocationStatus(mFindingLocation);
			mListener.updateSearchStatus(mSearching);
			mListener.onLocationsReturned(mLocations);
		}
	}
	
	/**
	 * The host implements this interface to receive results and progress flags.
	 */
	public static interface LocationListener {
		public void onLocationsReturned(Locations locations);
		public void updateSearchStatus(Boolean searching);
		public void updateLocationStatus(Boolean locating);
	}

	public String getmPayload() {
		return mPayload;
	}

	public void setmPayload(String mPayload) {
		this.mPayload = mPayload;
	}
	
	public boolean isSearching() { return mSearching; }
	
	public boolean isFindingLocation() { return mFindingLocation; }
	

}
