/* Stand-in for the Google Maps v1 add-on (not to be had here): a layer drawn on a MapView that may take its touches. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer of a MapView. The map draws its overlays in list order and offers a touch to them from
 * the last to the first.
 */
public abstract class Overlay {

	/**
	 * Lacks the shadow flag that the add-on's draw takes.
	 */
	public void draw(Canvas canvas, MapView mapView) {
	}

	/**
	 * @return true when the overlay used the touch, so no overlay below it gets it
	 */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
