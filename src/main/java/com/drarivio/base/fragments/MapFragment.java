/*
 * Shows a set of Locations as markers on a MapView and opens a details screen when a marker gains
 * focus. Locations come from the EXTRA_LISTABLES argument in onCreate or later from setLocations;
 * either way the markers are rebuilt by clearOverlays followed by loadOverlays. loadOverlays turns
 * each location's coordinates into microdegree GeoPoints. addOverlays then gathers them into one
 * itemized overlay, zooms and centres the map to fit them, and listens for focus changes. The
 * MapView is kept in mMapView and reused when the view is recreated.
 */
package com.drarivio.base.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.drarivio.base.DrarivioBaseApplication;
import com.drarivio.base.R;
import com.drarivio.base.activities.FragmentActivity;
import com.drarivio.base.activities.StoreDetailsActivity;
import com.drarivio.entity.Location;
import com.drarivio.entity.Locations;
import com.drarivio.maps.DrarivioItemizedLocaitonOverlay;
import com.drarivio.maps.DrarivioLocationOverlayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapFragment extends Fragment {
	public static final String TAG = MapFragment.class.getSimpleName();

	protected DrarivioItemizedLocaitonOverlay mItemizedOverlay;
	protected MapView mMapView;
	protected Class<?> mDetailsClass = StoreDetailsActivity.class;
	protected Locations mLocations;
	protected List<Overlay> mOverlays;
	public static final String EXTRA_LISTABLES = "extra.listables";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMetricText("Map");

		mLocations = new Locations();
		// Arguments are required here, and every element of the array must be a Location or
		// Arrays.copyOf throws ArrayStoreException.
		Parcelable[] parcels = getArguments().getParcelableArray(EXTRA_LISTABLES);
		if (parcels != null) {
			mLocations.setLocations(Arrays.copyOf(parcels, parcels.length, Location[].class));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// An existing MapView is reused instead of inflating a new one, so its zoom controls and
		// overlay list carry over.
		if (mMapView != null) {
			// if the old parent is not the same as the new we must remove it from its old parent before using it
			ViewParent oldParent = mMapView.getParent();
			// A view can have only one parent, so it is detached from the old one before being
			// returned for the new container.
			if (oldParent != container) {
				((ViewGroup) oldParent).removeView(mMapView);
			}
			clearOverlays();
			loadOverlays();
			return mMapView;
		} else {
			mMapView = (MapView) inflater.inflate(R.layout.drarivio_map_layout, null);
			mMapView.setBuiltInZoomControls(true);

			// mOverlays is the map's own overlay list, so adding to it or clearing it changes what
			// the map draws.
			mOverlays = mMapView.getOverlays();

			clearOverlays();
			loadOverlays();

			return mMapView;
		}
	}

	public void fitOverlays() {
		if (mItemizedOverlay != null) {
			// The map is first zoomed to cover the overlay's latitude and longitude span, then
			// centred on the midpoint from getCenterOfOverlays.
			mMapView.getController().zoomToSpan(mItemizedOverlay.getLatSpanE6(), mItemizedOverlay.getLonSpanE6());

			// center the map on the center of the overlays
			GeoPoint p = getCenterOfOverlays();
			mMapView.getController().setCenter(p);

			if (DrarivioBaseApplication.isDebugging()) {
				Log.i(TAG, String.format("My center %s  android center %s", p, mItemizedOverlay.getCenter()));
				Log.i(TAG, String.format("fitting overlays: LatSpanE6:%s LonSpanE6:%s ZoomLvl:%s", mItemizedOverlay.getLatSpanE6(), mItemizedOverlay.getLonSpanE6(), mMapView.getZoomLevel()));
			}
		}
	}

	public void setLocations(Locations locs) {
		mLocations = locs;
		// Before attachment only the field is stored, and onCreateView builds the markers from it
		// later.
		if (getActivity() != null) {
			clearOverlays();
			loadOverlays();
		}
	}

	/**
	 * Adds the specified DrarivioLocationOverlayItem list. Items are put into mItemizedOverlay and then the latter is added to mOverlays.
	 * This method will fit overlays after processing is done.
	 * 
	 * @param overlayItems
	 * A list with one item for each object that should be an overlay.
	 */
	private void addOverlays(ArrayList<DrarivioLocationOverlayItem> overlayItems) {
		// A fresh overlay is built on every load, which is why callers run clearOverlays first.
		mItemizedOverlay = new DrarivioItemizedLocaitonOverlay(getActivity(), getResources().getDrawable(R.drawable.marker_selector), mMapView.getController());
		for (DrarivioLocationOverlayItem item : overlayItems) {
			mItemizedOverlay.addOverlay(item);
		}
		mOverlays.add(mItemizedOverlay);

		// Fitting runs as soon as the items are added, so every reload also resets zoom and
		// centre.
		fitOverlays();

		mItemizedOverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {

			@Override
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
				openStoreDetailsActivity();
			}
		});
	}

	/**
	 * Builds overlay items from mLocations and adds them to the map
	 */
	private void loadOverlays() {
		ArrayList<DrarivioLocationOverlayItem> overlayItems = new ArrayList<DrarivioLocationOverlayItem>();
		// Markers are built only when the status type is 0; any other status leaves the map
		// without markers.
		if (mLocations != null && mLocations.getStatus().getStatusType() == 0) {
			for (Location l : mLocations.getLocations()) {
				try {
					// Degrees are scaled to microdegrees and truncated to int; for example,
					// 40.7128 becomes 40712800.
					final int microlat = (int) (Double.valueOf(l.getLatitude()) * 1E6);
					final int microlong = (int) (Double.valueOf(l.getLongitude()) * 1E6);
					GeoPoint point = new GeoPoint(microlat, microlong);
					final long id = l.getId();
					final String title = l.getName();
					final String street = l.getStreet();
					final String city = l.getCity();
					final String state = l.getState();
					final String zip = l.getZipcode();
					final String email = l.getEmail();
					final String phone = l.getPhone();

					final DrarivioLocationOverlayItem item = new DrarivioLocationOverlayItem(point, id, title, street, city, state, zip, email, phone, null);
					overlayItems.add(item);
				} catch (Exception e) {}
			}
		}
		// With no usable locations no overlay is added, mItemizedOverlay stays null, and
		// fitOverlays and openStoreDetailsActivity then do nothing.
		if (overlayItems != null && overlayItems.size() != 0) {
			addOverlays(overlayItems);
		}

	}

	/**
	 * Clears overlays and associated items. resets item overlay to be null
	 */
	private void clearOverlays() {
		// An exception here, such as one from a call before the map exists, is logged, and the
		// remaining clearing steps are skipped.
		try {
			mOverlays.clear();
			mItemizedOverlay = null;
			mMapView.invalidate();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Gets the geopoint of the center of overlays
	 * 
	 * @return the geopoint of the center
	 */
	private GeoPoint getCenterOfOverlays() {

		GeoPoint point = null;

		if (mItemizedOverlay != null) {
			int minLat = 81000000;
			int maxLat = -81000000;
			int minLong = 181000000;
			int maxLong = -181000000;

			// A running minimum and maximum over all items gives the bounding box of the markers.
			for (DrarivioLocationOverlayItem item : mItemizedOverlay.getOverlays()) {
				minLat = Math.min(item.getPoint().getLatitudeE6(), minLat);
				maxLat = Math.max(item.getPoint().getLatitudeE6(), maxLat);
				minLong = Math.min(item.getPoint().getLongitudeE6(), minLong);
				maxLong = Math.max(item.getPoint().getLongitudeE6(), maxLong);
			}

			// The centre is the integer midpoint of the box; for example, latitudes 40000000 and
			// 42000000 give 41000000.
			point = new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2);

		}

		return point;
	}

	public void setDetailsClass(Class<?> theClass) {
		mDetailsClass = theClass;
	}

	/**
	 * opens the details activity for the focused location
	 */
	protected void openStoreDetailsActivity() {
		if (mItemizedOverlay != null) {
			// The focused item's id picks the matching Location from mLocations to pass to the
			// details screen.
			long id = mItemizedOverlay.getFocus().getId();
			try {
				Intent intent = new Intent(getActivity(), mDetailsClass);
				intent.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", mLocations.getLocation(id));
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Intent i = new Intent(getActivity(), FragmentActivity.class);
				i.putExtras(getArguments());
				i.putExtra("com.drarivio.private.intent.EXTRA_LOCATION", mLocations.getLocation(id));
				i.putExtra("EXTRA_FRAGMENT_CLASS", mDetailsClass);
				startActivity(i);
			}
		}
	}

}
