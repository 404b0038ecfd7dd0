package com.drarivio.maps.google;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.StoreDetailsActivity;
import com.drarivio.base.fragments.FragmentActivityHost;
import com.drarivio.base.fragments.MapFragment;
import com.drarivio.entity.Location;
import com.drarivio.entity.Locations;
import com.drarivio.maps.DrarivioItemizedLocaitonOverlay;
import com.drarivio.maps.DrarivioLocationOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a collection of locations as markers on a Google map
 */
public class FragmentGoogleMap extends FragmentActivityHost {
	/**
	 * Argument key used to send and retrieve the array of locations to show
	 */
	public static final String EXTRA_LISTABLES = "extra.listables";

	/**
	 * Tag used for logging
	 */
	public static final String TAG = MapFragment.class.getSimpleName();

	/**
	 * A preset zoom factor for a single location GeoPoint
	 */
	private static final int SINGLE_LOCATION_CAMERA_ZOOM = 16;

	/**
	 * List of overlays of the map
	 */
	protected List<Overlay> mOverlays;

	/**
	 * The view containing the map
	 */
	private MapView mMapView;

	/**
	 * List of locations used by the overlays
	 */
	protected Locations mLocations;

	/**
	 * The itemsiedoverlay that contains all of the location markers
	 */
	protected DrarivioItemizedLocaitonOverlay mItemizedOverlay;

	/**
	 * The location details activity that is opened when the user presses on a
	 * marker
	 */
	protected Class<?> mDetailsClass = StoreDetailsActivity.class;

	/** {@inheritDoc} */
	@Override
	protected Class<? extends Activity> getActivityClass() {
		// The map needs a MapActivity host, so this fragment runs inside ActivityGoogleMap.
		return ActivityGoogleMap.class;
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setMetricText("Map");

		mLocations = new Locations();

		// Create and populate locations by grabbing this object from the
		// argument bundle
		Parcelable[] locations = getArguments().getParcelableArray(
				EXTRA_LISTABLES);

		// After parceling the array's runtime type may be a plain Parcelable array, so its
		// elements are copied into a Location array.
		if (locations != null) {
			Location[] locs = new Location[locations.length];
			System.arraycopy(locations, 0, locs, 0, locations.length);
			mLocations.setLocations(locs);
		}
	}

	/** {@inheritDoc} */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		mMapView = (MapView) v.findViewById(R.id.mapview);

		mMapView.setBuiltInZoomControls(true);

		// This is the map view's own live list, so adding to or clearing it changes what is drawn.
		mOverlays = mMapView.getOverlays();

		// Remove all overlays on startup
		clearOverlays();

		// Add the fetched locations as overlays
		loadOverlays();

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Methods that use mMapView need onCreateView to have run again after this.
		mMapView = null;
	}

	/**
	 * Zooms and resets the center of the map based on the location of all the
	 * overlaid markers on the map
	 */
	public void fitOverlays() {
		if (mItemizedOverlay != null) {
			// zoomToSpan needs at least two points to span; a single marker gets the fixed
			// street-level zoom.
			if (mItemizedOverlay.size() >= 2) {
				mMapView.getController().zoomToSpan(
						mItemizedOverlay.getLatSpanE6(),
						mItemizedOverlay.getLonSpanE6());
			} else {
				mMapView.getController().setZoom(SINGLE_LOCATION_CAMERA_ZOOM);
			}
			// The center comes from the markers' bounding box rather than the overlay's getCenter;
			// the debug log prints both.
			GeoPoint c = getCenterOfOverlays();
			mMapView.getController().setCenter(c);
			
			if (DrarivioBaseApplication.isDebugging()) {
				Log.i(TAG, String
						.format("My center %s  android center %s", c,
								mItemizedOverlay.getCenter()));
				Log.i(TAG, String.format(
						"fitting overlays: LatSpanE6:%s LonSpanE6:%s "
								+ "ZoomLvl:%s",
								mItemizedOverlay.getLatSpanE6(), mItemizedOverlay
								.getLonSpanE6(),
						mMapView.getZoomLevel()));
			}
		}
	}

	/**
	 * Sets the locations that will be shown on the map
	 * 
	 * @param locs
	 *            - The collection of locations to be displayed
	 */
	public void setLocations(Locations locs) {
		mLocations = locs;
		// Before the map view exists only the field is stored; onCreateView loads it later.
		if (mMapView != null) {
			// Remove all current overlays
			clearOverlays();

			// Add the fetched locations as overlays
			loadOverlays();
		}
	}

	/**
	 * Adds a collection of DrarivioLocationOverlayItems to the itemizedoverlay
	 * as well as the list of current overlays
	 * 
	 * @param overlayItems
	 *            - The collection of DrarivioLocationOverlayItems to be added to
	 *            this fragment
	 */
	private void addOverlays(ArrayList<DrarivioLocationOverlayItem> overlayItems) {
		// A new overlay is built on every call; callers run clearOverlays first, so only one
		// itemized overlay sits on the map.
		mItemizedOverlay = new DrarivioItemizedLocaitonOverlay(getActivity(),
				getResources().getDrawable(R.drawable.marker_selector),
				mMapView.getController());

		for (DrarivioLocationOverlayItem item : overlayItems) {
			mItemizedOverlay.addOverlay(item);
		}

		mOverlays.add(mItemizedOverlay);
		// Runs after all items are added so the spans cover every point.
		fitOverlays();

		// Details are read from getFocus, the last tapped index, not from newFocus.
		mItemizedOverlay
				.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
					@Override
					public void onFocusChanged(ItemizedOverlay overlay,
							OverlayItem newFocus) {
						openStoreDetailsActivity();

					}
				});
	}

	/**
	 * Add the locations to the overlays of the current MapView
	 */
	private void loadOverlays() {
		// get the search result data
		ArrayList<DrarivioLocationOverlayItem> overlayItems = new ArrayList<DrarivioLocationOverlayItem>();
		// status type 0 means the locations were loaded successfully
		if (mLocations != null
				&& mLocations.getStatus().getStatusType() == 0) {

			for (Location l : mLocations.getLocations()) {
				// An exception for one location skips only that location; the others are still
				// shown.
				try {
					// number of the smallest unit of latitude, in degrees, 1
					// microdegree (millionth of a degree)
					int i = 1000000;

					// grab all of local variables
					int microlat = (int) (Double.valueOf(l.getLatitude()) * i);
					// Degrees to microdegrees, truncated toward zero: 12.5 becomes 12500000.
					int microlong = (int) (Double.valueOf(l.getLongitude()) * i);

					// Construct the overlay item and add it to the overlay
					// array
					GeoPoint point = new GeoPoint(microlat, microlong);
					long id = l.getId();
					String title = l.getName();
					String street = l.getStreet();
					String city = l.getCity();
					String state = l.getState();
					String zip = l.getZipcode();
					String email = l.getEmail();
					String phone = l.getPhone();
					DrarivioLocationOverlayItem item = new DrarivioLocationOverlayItem(
							point, id, title, street, city, state,
							zip, email, phone, null);
					overlayItems.add(item);
				} catch (Exception e) {
					// caught exception trying to parse latitude or longitude
				}
			}

			// When no location parsed, no overlay is added and the map stays cleared without
			// refitting.
			if (overlayItems != null && overlayItems.size() != 0) {
				addOverlays(overlayItems);
			}
		}
	}

	/**
	 * Removes all of the current overlays from the overlays list, drops the
	 * itemized overlay and redraws the map
	 */
	private void clearOverlays() {
		// Any failure here is logged and then ignored.
		try {
			mOverlays.clear();
			mItemizedOverlay = null;
			mMapView.invalidate();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Calculates the midpoint of all of the overlays contained in the map
	 * locaiton overlay.
	 * 
	 * @return - A GeoPoint that is the midpoint of all the location overlays.
	 *         Null if the itemized overlay was null
	 */
	private GeoPoint getCenterOfOverlays() {
		GeoPoint r = null;
		if (mItemizedOverlay == null) {
			r = null;
		} else {
			// Start values lie at ±81° latitude and ±181° longitude in E6 units, so points inside
			// those ranges replace them.
			int minLat = 81000000;
			int maxLat = -81000000;
			int minLong = 181000000;
			int maxLong = -181000000;

			for (DrarivioLocationOverlayItem item : mItemizedOverlay
					.getOverlays()) {
				minLat = Math.min(item.getPoint().getLatitudeE6(), minLat);
				maxLat = Math.max(item.getPoint().getLatitudeE6(), maxLat);
				minLong = Math.min(item.getPoint().getLongitudeE6(), minLong);
				maxLong = Math.max(item.getPoint().getLongitudeE6(), maxLong);
			}

			// Midpoint of the bounding box: latitudes 10000000 and 20000000 give 15000000. The
			// sums stay well within int range.
			r = new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2);
		}
		return r;
	}

	/**
	 * Set the details activity that is to be opened when a location marker is
	 * selected
	 * 
	 * @param theClass
	 */
	public void setDetailsClass(Class<?> theClass) {
		mDetailsClass = theClass;
	}

	/**
	 * To be called when one of the markers on the itemized overlay is focused.
	 */
	protected void openStoreDetailsActivity() {
		if (mItemizedOverlay != null) {
			// The item id is the key used to find the Location in mLocations.
			long id = mItemizedOverlay.getFocus().getId();
			try {
				Intent intent = new Intent(getActivity(), mDetailsClass);
				intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION",
						mLocations.getLocation(id));
				startActivity(intent);
			} catch (ActivityNotFoundException anf) {
				Intent i = new Intent(getActivity(), FragmentActivity.class);
				i.putExtras(getArguments());
				i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION",
						mLocations.getLocation(id));
				i.putExtra("EXTRA_FRAGMENT_CLASS", mDetailsClass);
				startActivity(i);
			}
		}
	}
}
