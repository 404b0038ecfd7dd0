/* Stand-in for the Google Maps v1 add-on (not to be had here): turns points into pixels of a MapView. */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Web Mercator at the map's zoom level: the world is 256 * 2^zoom pixels wide, and the map's
 * centre is the middle of the view.
 */
public class Projection {

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * @return out, set to the view pixel of the point
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double world = MapView.TILE_SIZE * Math.pow(2, mMapView.getZoomLevel());
		GeoPoint center = mMapView.getMapCenter();
		// A null out throws here; the add-on's toPixels allocates a new Point instead.
		out.set((int) Math.round((x(in) - x(center)) * world) + mMapView.getWidth() / 2,
				(int) Math.round((y(in.getLatitudeE6()) - y(center.getLatitudeE6())) * world) + mMapView.getHeight() / 2);
		return out;
	}

	/**
	 * @return the point's distance from the world's left edge, 0 to 1
	 */
	private static double x(GeoPoint p) {
		return p.getLongitudeE6() / 1E6 / 360 + 0.5;
	}

	/**
	 * @return the latitude's distance from the world's top edge, 0 to 1 within about ±85°
	 */
	static double y(double latitudeE6) {
		double lat = Math.toRadians(latitudeE6 / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
