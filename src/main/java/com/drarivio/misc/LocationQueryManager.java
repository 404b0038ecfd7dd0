/*
 * Asks a background business service for store locations and collects the replies, one page at a
 * time when paging is on. A constructor picks the query from the intent action, and later calls
 * can start a new search or fetch the next page. getStores adds radius, zip, location and page
 * settings to the service intent and passes this object as the receiver of the result.
 * onReceiveResult clears the busy flag, then either appends the new page to mLocations or replaces
 * it, and passes the outcome to the listener. mGettingStores stops a second request from starting
 * while one is still running.
 */
package com.drarivio.misc;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.widget.Toast;

import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.entity.Location;
import com.drarivio.entity.Locations;
import com.drarivio.entity.Status;
import com.drarivio.util.BigBrother;
import com.drarivio.util.DetachableResultReceiver;

/**
 * Extends the receiver class so the service's result comes back through onReceiveResult on the
 * given handler.
 */
public class LocationQueryManager extends DetachableResultReceiver {
	public static final String ACTION_SHOW_DEAL = "com.drarivio.private.intent.showdeal";
	public static final String ACTION_SEARCH_NEARME = "search.drarivio.stores";
	public static final String ACTION_SHOW_ALL = "com.drarivio.private.intent.showallstores";
	public static final String EXTRA_LISTABLES = "extra.listables";
	/**
	 * Page number sent with the next paged request, starting at 1; getStores sends the current
	 * value and then increments it.
	 */
	int mCurrentPage = 1;
	/**
	 * Set once a page comes back with no locations, or when a Status reply arrives.
	 */
	boolean mDonePaging = false;
	/**
	 * Fixed by the constructor: true for the (Intent, Handler, ...) form, false for the (Handler,
	 * Intent, ...) form.
	 */
	final boolean mPaging;
	private LocationListener mListener;
	private Locations mLocations;
	private boolean mGettingStores = false;
	private String mPayload;
	final Context mContext;
	private String mRadius = null;
	/**
	 * The arguments of the last getStores call, kept so getNextPage can repeat the same query for
	 * the following page.
	 */
	private boolean mLastGetLocation;
	private String mLastZip;
	private String mLastPayload;

	public LocationQueryManager(Intent intent, Handler handler, Context context,
			String intentAction, String extraPayload) {
		super(handler);
		mPaging = true;
		mContext = context;
		mLocations = new Locations();
		// A non-null extraPayload overrides the payload carried in the intent.
		mPayload = extraPayload == null ? intent
				.getStringExtra("com.drarivio.private.intent.EXTRA_PAYLOAD")
				: extraPayload;

		// Runs after the fields are set, so the first query starts at construction time, before
		// any listener can be attached.
		handleIntent(intent, intentAction);	
	}

	public LocationQueryManager(Handler h, Intent intent, String intentAction,
			Context context, String extraPayload) {
		super(h);
		mPaging = false;
		mContext = context;
		mLocations = new Locations();
		mPayload = extraPayload == null ? intent
				.getStringExtra("com.drarivio.private.intent.EXTRA_PAYLOAD")
				: extraPayload;
		handleIntent(intent, intentAction);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		String action = resultData.getString("com.drarivio.private.bundle.KEY_ACTION");
		// The busy flag is cleared for every result, even ones that are ignored below, so a new
		// request can start.
		mGettingStores = false;
		if (mListener != null) {
			mListener.progressHappening(mGettingStores);
		}
		/**
		 * Response LocationListable... probably a Locations list. Otherwise it
		 * is a status
		 */
		if (action != null && resultCode == DrarivioBusinessService.STATUS_DONE) {
			Parcelable response = resultData
					.getParcelable("com.drarivio.private.bundle.KEY_RESPONSE");
			if (response instanceof Locations) {

				/**
				 * Load the locations again and add it to the result set if
				 * paging.
				 */
				if (mLocations != null && mLocations.getLocations() != null) {
					Locations myLocations = (Locations) response;
					if (myLocations.getLocations() != null) {
						Location[] locs = new Location[mLocations
								.getLocations().length
								+ myLocations.getLocations().length];
						System.arraycopy(mLocations.getLocations(), 0, locs, 0,
								mLocations.getLocations().length);
						System.arraycopy(myLocations.getLocations(), 0, locs,
								mLocations.getLocations().length,
								myLocations.getLocations().length);
						mLocations.setLocations(locs);
					} else {
						// A page whose array is null counts as the end of the results, and the
						// list is left unchanged.
						mDonePaging = true;
					}
				} else {
					mLocations = ((Locations) response);
				}

				if (mListener != null) {
					mListener.onLocationsReturned(mLocations);
				}
			} else if (response instanceof Status) {
				Status stat = (Status) response;
				mDonePaging = true;
				if (mListener != null) {
					mListener.onStatusReturned(stat);
				}
			}
		}
	}

	private void handleIntent(final Intent intent, String action) {
		if (action != null) {
			if (action.equals(ACTION_SHOW_DEAL)) {
				getStores(true, mPayload, null);
			} else if (action.equals(ACTION_SEARCH_NEARME)) {
				// Returns false when no location fix is available; the listener then receives null
				// instead of a list.
				if (!getStoresNearMe(null)) {
					if (mListener != null) {
						mListener.onLocationsReturned(null);
					}
				}

			} else if (action.equals(ACTION_SHOW_ALL)) {
				getAllStores();
			} else if (action.equals(Intent.ACTION_SEARCH)) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				/**
				 * Validate the zip.
				 */
				if (query.length() != 5) {
					Toast.makeText(mContext,
							"Please enter a valid 5-digit zipcode.",
							Toast.LENGTH_SHORT).show();
				} else {
					if (mPayload != null) {
						getStoresInZipcode(query);
					}
					mGettingStores = true;
					if (mListener != null) {
						mListener.progressHappening(mGettingStores);
					}
				}
			}
		}
	}

	public void setRadius(String radius) {
		this.mRadius = radius;
	}

	public boolean checkLocationAvailable() {
		return BigBrother.getLocation() != null;
	}

	private void getStores(boolean getLocation, String extraPayload, String zip) {
		// The arguments are saved before the busy check, so even a call that is dropped here
		// becomes what getNextPage repeats.
		this.mLastGetLocation = getLocation;
		this.mLastPayload = extraPayload;
		this.mLastZip = zip;
		if (!mGettingStores) {
			mGettingStores = true;
		} else {
			return;
		}
		Intent getStoresIntent = DrarivioBusinessService.buildQueryIntent(
				"com.drarivio.private.intent.ACTION_GET_LOCATIONS", mContext, this);
		// Worked example with payload "a", radius "10" and paging on page 1: the request sends
		// "a;radius,10;page,1". With no payload, no location, no zip and paging on, it sends just
		// "page,1".
		if (getLocation || zip != null) {
			String payload = (extraPayload == null ? "" : extraPayload + ";");
			if (mRadius == null) {
				// The default radius is read only once and then stays in mRadius for later
				// requests.
				mRadius = ApplicationSettingsActivity.getDefaultRadius(mContext);
			}
			payload += "radius," + mRadius;
			extraPayload = payload;
		}
		if (zip != null) {
			getStoresIntent.putExtra(
					"com.drarivio.pirvate.intent.EXTRA_ZIPCODE", zip);
		}
		if (getLocation) {
			getStoresIntent
					.putExtra("com.drarivio.private.intent.EXTRA_INCLUDE_LOC", true);
		}
		if (mPaging) {
			String payload = (extraPayload == null ? "" : extraPayload + ";");
			payload += "page," + (mCurrentPage++);
			extraPayload = payload;
		}
		if (extraPayload != null) {
			getStoresIntent.putExtra("com.drarivio.private.intent.EXTRA_PAYLOAD",
					extraPayload);
		}
		if (mListener != null) {
			mListener.progressHappening(mGettingStores);
		}
		mContext.startService(getStoresIntent);
	}

	public void getAllStores() {
		mCurrentPage = 1;
		mDonePaging = false;
		mLocations = null;
		getStores(false, mPayload, null);
	}

	/**
	 * A zip can be given together with the location; both are added to the request.
	 */
	public boolean getStoresNearMe(String zip) {
		if (checkLocationAvailable()) {
			mCurrentPage = 1;
			mDonePaging = false;
			mLocations = null;
			getStores(true, mPayload, zip);
			return true;
		} else {
			return false;
		}
	}

	public void getStoresInZipcode(String zip) {
		mCurrentPage = 1;
		mDonePaging = false;
		mLocations = null;
		getStores(false, mPayload, zip);
	}

	public Locations getLocations() {
		return mLocations;
	}

	public void setLocations(Locations mLocations) {
		this.mLocations = mLocations;
	}

	/**
	 * Replays the current state to a new listener, so one attached after a query has finished
	 * still gets the results, which may be null.
	 */
	public void setListener(LocationListener listener) {
		this.mListener = listener;
		if (mListener != null) {
			mListener.progressHappening(mGettingStores);
			if (!mGettingStores) {
				mListener.onLocationsReturned(mLocations);	
			}
		}
	}

	public String getPayload() {
		return mPayload;
	}

	public void setPayload(String mPayload) {
		this.mPayload = mPayload;
	}

	public boolean isGettingStores() {
		return mGettingStores;
	}

	public boolean isDonePaging() {
		return mDonePaging;
	}

	public interface LocationListener {
		void onLocationsReturned(Locations stores);

		void progressHappening(boolean visibility);

		void onStatusReturned(Status status);
	}

	/**
	 * Uses the current mCurrentPage, so a paged query asks for the page after the last one it
	 * requested.
	 */
	public void getNextPage() {
		getStores(mLastGetLocation, mLastPayload, mLastZip);
	}

}
