/*
 * Implements the scale-gesture interface without reacting to touches: onTouchEvent and
 * isInProgress return false, and every focus, span, scale-factor, time and finger getter returns
 * zero.
 */
package com.drarivio.maps;

import android.view.MotionEvent;

public class FakeGestureDetector implements ScaleGestureInterface {

	/**
	 * Returning false reports the touch event as not consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
	public boolean isInProgress(){
		return false;
	}

	public float getFocusX(){
		return 0;
	}

	public float getFocusY(){
		return 0;
	}

	public float getCurrentSpan(){
		return 0;
	}

	public float getPreviousSpan(){
		return 0;
	}

	/**
	 * Zero here, not a neutral 1.
	 */
	public float getScaleFactor(){
		return 0;
	}

	public long getTimeDelta(){
		return 0;
	}

	public long getEventTime(){
		return 0;
	}

	public float getTopFingerX(){
		return 0;
	}

	public float getTopFingerY(){
		return 0;
	}

	public float getTopFingerDeltaX(){
		return 0;
	}

	public float getTopFingerDeltaY(){
		return 0;
	}

	public float getBottomFingerX(){
		return 0;
	}

	public float getBottomFingerY(){
		return 0;
	}

	public float getBottomFingerDeltaX(){
		return 0;
	}

	public float getBottomFingerDeltaY(){
		return 0;
	}
	
}
