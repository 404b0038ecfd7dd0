/* Stand-in for the Google Maps v1 add-on (not to be had here): a point on the map in microdegrees. */
package com.google.android.maps;

/**
 * A latitude and longitude, each in millionths of a degree.
 */
public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	/**
	 * equals and hashCode stay Object's, unlike the add-on's GeoPoint.
	 */
	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
