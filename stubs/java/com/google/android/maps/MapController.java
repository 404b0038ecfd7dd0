/* Stand-in for the Google Maps v1 add-on (not to be had here): moves and zooms a MapView. */
package com.google.android.maps;

/**
 * Changes the centre and zoom of its MapView. Moves are made at once, without animation.
 */
public class MapController {

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	public void animateTo(GeoPoint point) {
		mMapView.setMapCenter(point);
	}

	/**
	 * Returns nothing, unlike the add-on's setZoom, which returns the new level.
	 */
	public void setZoom(int zoomLevel) {
		mMapView.setZoomLevel(zoomLevel);
	}

	/**
	 * Picks the highest zoom at which the spans fit the view around the centre.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mMapView.zoomToSpan(latSpanE6, lonSpanE6);
	}
}
