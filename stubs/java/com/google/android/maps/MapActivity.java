/* Stand-in for the Google Maps v1 add-on (not to be had here): the activity a map screen extends. */
package com.google.android.maps;

import android.app.Activity;

/**
 * A plain Activity; this MapView lives in any activity.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
