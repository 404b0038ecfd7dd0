/*
 * Turns raw touch events into pinch measurements for a caller such as MapView. onTouchEvent stays
 * idle until a second pointer goes down, then on every later event calls setContext, which
 * compares the event with mPrevEvent and fills the fields the getters return, and only after that
 * calls the listener. mPrevEvent is a copy that this detector owns: it is recycled whenever it is
 * replaced and in reset. The listener's return value from onScale decides whether the base moves
 * forward.
 */
package com.drarivio.maps;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger pinch. The gesture begins when a second finger goes down and ends when one
 * of its two fingers goes up. Each move in between reports the spans, the focus and the scale
 * factor, measured against the last event the listener accepted.
 */
public class ScaleGestureDetector implements ScaleGestureInterface {

	/**
	 * Listener with empty defaults; override the calls of interest.
	 */
	public static class SimpleOnScaleGestureListener {
		/**
		 * Called for each move while the gesture is in progress. Returning true makes this event
		 * the base of the next measurement; false keeps the older base, so the factor adds up
		 * until a call returns true.
		 */
		public boolean onScale(ScaleGestureInterface detector) {
			// Because this default never moves the base forward, every factor is measured against
			// the event where the gesture began.
			return false;
		}

		/**
		 * Called when the second finger goes down. Returning false ignores this gesture.
		 */
		public boolean onScaleBegin(ScaleGestureInterface detector) {
			// The default accepts every gesture.
			return true;
		}

		/**
		 * Called when the gesture ends.
		 */
		public void onScaleEnd(ScaleGestureInterface detector) {
		}
	}

	/**
	 * Called without a null check, so it must not be null.
	 */
	private final SimpleOnScaleGestureListener mListener;

	/**
	 * True from an accepted onScaleBegin until reset. While it is true, mPrevEvent is non-null,
	 * which setContext relies on.
	 */
	private boolean mInProgress;
	/** The base of the measurements: the event last accepted by the listener. */
	private MotionEvent mPrevEvent;
	/** Pointer ids of the two fingers of the gesture. */
	private int mFirstId;
	/**
	 * Ids are kept rather than indexes, because pointer indexes shift as other fingers go down or
	 * up. setContext maps the ids back to indexes with findPointerIndex on every event.
	 */
	private int mSecondId;

	/**
	 * These are the results of the last setContext call. They keep their values after the gesture
	 * ends, until the next gesture begins.
	 */
	private float mFocusX;
	private float mFocusY;
	private float mCurrSpan;
	private float mPrevSpan;
	private float mScaleFactor;
	/**
	 * Zero at begin, because the first event is compared with its own copy.
	 */
	private long mTimeDelta;
	private long mEventTime;
	/**
	 * Positions and per-event movement of each finger, filled by setFingers from the top/bottom
	 * choice in setContext.
	 */
	private float mTopX;
	private float mTopY;
	private float mTopDeltaX;
	private float mTopDeltaY;
	private float mBottomX;
	private float mBottomY;
	private float mBottomDeltaX;
	private float mBottomDeltaY;

	public ScaleGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
		mListener = listener;
	}

	/**
	 * Returns true for every event, whether or not it took part in a gesture.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();

		if (!mInProgress) {
			// A third finger going down while idle also starts a gesture; it is paired with the
			// pointer at index 0, or with index 1 when the new finger is at index 0.
			if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() >= 2) {
				// The finger that just went down and one already down make the pair.
				final int index = event.getActionIndex();
				mSecondId = event.getPointerId(index);
				// For example, a new finger at index 2 pairs with index 0, and a new finger at
				// index 0 pairs with index 1.
				mFirstId = event.getPointerId(index == 0 ? 1 : 0);
				// The system may reuse the event object after dispatch, so a private copy is kept
				// as the base.
				mPrevEvent = MotionEvent.obtain(event);
				// Here the previous and current events are the same, so both spans match, the
				// factor is 1, and the deltas and time delta are 0.
				setContext(event);
				// The measurements are set before onScaleBegin, so the listener can already read
				// the focus and span.
				mInProgress = mListener.onScaleBegin(this);
				if (!mInProgress) {
					// Recycles the copy so that a rejected gesture holds no event.
					reset();
				}
			}
		} else {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				// Measured before onScale, because the listener reads the getters.
				setContext(event);
				if (mListener.onScale(this)) {
					// The old copy goes back to the pool before it is replaced, so only one copy
					// is ever held.
					mPrevEvent.recycle();
					mPrevEvent = MotionEvent.obtain(event);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// A third finger going up does not end the gesture.
				final int id = event.getPointerId(event.getActionIndex());
				// Any other pointer going up is ignored.
				if (id == mFirstId || id == mSecondId) {
					// The ending event still holds the finger that is lifting, so the final
					// measurement includes its last position.
					setContext(event);
					mListener.onScaleEnd(this);
					reset();
				}
				break;
			// A new DOWN means a fresh touch sequence, and UP or CANCEL ends the current one. No
			// setContext runs here, so the getters keep the values from the last measured event.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mListener.onScaleEnd(this);
				reset();
				break;
			}
		}
		return true;
	}

	/**
	 * Can be called again after the gesture ends; it leaves the measurement fields unchanged.
	 */
	private void reset() {
		if (mPrevEvent != null) {
			mPrevEvent.recycle();
			mPrevEvent = null;
		}
		mInProgress = false;
	}

	/**
	 * Measures the current event against mPrevEvent.
	 */
	private void setContext(MotionEvent curr) {
		// Relies on mPrevEvent being set and on both ids being present in both events. This holds
		// while the gesture is in progress, because the gesture ends as soon as either finger goes
		// up.
		final MotionEvent prev = mPrevEvent;
		final int prev1 = prev.findPointerIndex(mFirstId);
		final int prev2 = prev.findPointerIndex(mSecondId);
		final int curr1 = curr.findPointerIndex(mFirstId);
		final int curr2 = curr.findPointerIndex(mSecondId);

		final float x1 = curr.getX(curr1);
		final float y1 = curr.getY(curr1);
		final float x2 = curr.getX(curr2);
		final float y2 = curr.getY(curr2);
		final float px1 = prev.getX(prev1);
		final float py1 = prev.getY(prev1);
		final float px2 = prev.getX(prev2);
		final float py2 = prev.getY(prev2);

		mFocusX = (x1 + x2) / 2;
		mFocusY = (y1 + y2) / 2;
		// For example, fingers at (100,200) and (400,600) give hypot(300,400) = 500.
		mCurrSpan = (float) Math.hypot(x2 - x1, y2 - y1);
		mPrevSpan = (float) Math.hypot(px2 - px1, py2 - py1);
		// Two fingers on one point have no span to compare against.
		mScaleFactor = mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1;
		mTimeDelta = curr.getEventTime() - prev.getEventTime();
		mEventTime = curr.getEventTime();

		// The top finger is the one with the smaller Y, the one higher on the screen.
		if (y1 <= y2) {
			setFingers(x1, y1, x1 - px1, y1 - py1, x2, y2, x2 - px2, y2 - py2);
		} else {
			setFingers(x2, y2, x2 - px2, y2 - py2, x1, y1, x1 - px1, y1 - py1);
		}
	}

	private void setFingers(float topX, float topY, float topDeltaX, float topDeltaY,
			float bottomX, float bottomY, float bottomDeltaX, float bottomDeltaY) {
		mTopX = topX;
		mTopY = topY;
		mTopDeltaX = topDeltaX;
		mTopDeltaY = topDeltaY;
		mBottomX = bottomX;
		mBottomY = bottomY;
		mBottomDeltaX = bottomDeltaX;
		mBottomDeltaY = bottomDeltaY;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}

	public float getCurrentSpan() {
		return mCurrSpan;
	}

	public float getPreviousSpan() {
		return mPrevSpan;
	}

	public float getScaleFactor() {
		return mScaleFactor;
	}

	public long getTimeDelta() {
		return mTimeDelta;
	}

	public long getEventTime() {
		return mEventTime;
	}

	public float getTopFingerX() {
		return mTopX;
	}

	public float getTopFingerY() {
		return mTopY;
	}

	public float getTopFingerDeltaX() {
		return mTopDeltaX;
	}

	public float getTopFingerDeltaY() {
		return mTopDeltaY;
	}

	public float getBottomFingerX() {
		return mBottomX;
	}

	public float getBottomFingerY() {
		return mBottomY;
	}

	public float getBottomFingerDeltaX() {
		return mBottomDeltaX;
	}

	public float getBottomFingerDeltaY() {
		return mBottomDeltaY;
	}
}
