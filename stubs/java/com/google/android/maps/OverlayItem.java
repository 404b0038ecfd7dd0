/* Stand-in for the Google Maps v1 add-on (not to be had here): one marker's place on the map. */
package com.google.android.maps;

/**
 * One item of an ItemizedOverlay. Only its point is used here; the title and snippet are not
 * shown by this map.
 */
public class OverlayItem {

	private final GeoPoint mPoint;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
