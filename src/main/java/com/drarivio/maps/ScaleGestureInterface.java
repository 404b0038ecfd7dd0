package com.drarivio.maps;

import android.view.MotionEvent;

/**
 * A two-finger scale gesture detector, as MapView uses it. The measurements describe the current
 * event of a gesture in progress, compared with the previous one.
 */
public interface ScaleGestureInterface {

	/** Feeds a touch event to the detector. */
	boolean onTouchEvent(MotionEvent event);

	/** True while a scale gesture is going on. */
	boolean isInProgress();

	/** X of the point midway between the two fingers. */
	float getFocusX();

	/** Y of the point midway between the two fingers. */
	float getFocusY();

	/** Distance between the two fingers now. */
	float getCurrentSpan();

	/** Distance between the two fingers at the previous event. */
	float getPreviousSpan();

	/** getCurrentSpan() / getPreviousSpan(). */
	float getScaleFactor();

	/** Milliseconds between the previous event and the current one. */
	long getTimeDelta();

	/** Time of the current event, in the uptime base of MotionEvent. */
	long getEventTime();

	/** X of the finger higher on the screen. */
	float getTopFingerX();

	/** Y of the finger higher on the screen. */
	float getTopFingerY();

	/** How far the higher finger moved in X since the previous event. */
	float getTopFingerDeltaX();

	/** How far the higher finger moved in Y since the previous event. */
	float getTopFingerDeltaY();

	/** X of the finger lower on the screen. */
	float getBottomFingerX();

	/** Y of the finger lower on the screen. */
	float getBottomFingerY();

	/** How far the lower finger moved in X since the previous event. */
	float getBottomFingerDeltaX();

	/** How far the lower finger moved in Y since the previous event. */
	float getBottomFingerDeltaY();
}
