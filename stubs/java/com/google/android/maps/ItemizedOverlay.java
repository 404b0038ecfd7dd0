/* Stand-in for the Google Maps v1 add-on (not to be had here): an overlay of markers that takes taps on them. */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Draws the default marker at each item's point. A touch that ends on a marker is a tap: onTap
 * gets the item's index, then the item becomes the focus, and the OnFocusChangeListener hears of
 * it when the focus changed.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnFocusChangeListener {
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}

	private final Drawable mDefaultMarker;
	private final ArrayList<Item> mItems = new ArrayList<Item>();
	private Item mFocus;
	private OnFocusChangeListener mOnFocusChangeListener;
	private int mLatSpanE6;
	private int mLonSpanE6;
	private GeoPoint mCenter;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/**
	 * Sets the marker's bounds so that its bottom centre lies on the item's point.
	 * 
	 * @return the same drawable
	 */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Reads the items again: size(), then createItem for each index from 0 up. Also works out the
	 * spans and the centre of their points.
	 */
	protected final void populate() {
		mItems.clear();
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		int n = size();
		for (int i = 0; i < n; i++) {
			Item item = createItem(i);
			mItems.add(item);
			minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
			maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
			minLon = Math.min(minLon, item.getPoint().getLongitudeE6());
			maxLon = Math.max(maxLon, item.getPoint().getLongitudeE6());
		}
		if (n == 0) {
			mLatSpanE6 = mLonSpanE6 = 0;
			mCenter = null;
		} else {
			mLatSpanE6 = maxLat - minLat;
			mLonSpanE6 = maxLon - minLon;
			mCenter = new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
		}
	}

	public int getLatSpanE6() {
		return mLatSpanE6;
	}

	public int getLonSpanE6() {
		return mLonSpanE6;
	}

	/**
	 * @return the middle of the items' bounding box, or null with no items
	 */
	public GeoPoint getCenter() {
		return mCenter;
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		mOnFocusChangeListener = listener;
	}

	public Item getFocus() {
		return mFocus;
	}

	public void setFocus(Item item) {
		if (item != mFocus) {
			mFocus = item;
			if (mOnFocusChangeListener != null) {
				mOnFocusChangeListener.onFocusChanged(this, item);
			}
		}
	}

	/**
	 * @return the item after (or before) the focus, or null past either end
	 */
	public Item nextFocus(boolean forward) {
		int i = mItems.indexOf(mFocus) + (forward ? 1 : -1);
		return i >= 0 && i < mItems.size() ? mItems.get(i) : null;
	}

	/**
	 * Called when the marker of the item at index is tapped.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * @param hitX
	 *            the touch, in pixels right of the item's point
	 * @param hitY
	 *            the touch, in pixels below the item's point
	 * @return true when the touch lies within the marker's bounds
	 */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		Point p = new Point();
		// Every item gets the default marker, in list order and with no shadow. The Maps add-on's
		// ItemizedOverlay instead draws from north to south, uses each item's own marker for its
		// state and makes a shadow pass.
		for (Item item : mItems) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		Point p = new Point();
		// The item drawn last lies on top, so it is tested first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			Item item = mItems.get(i);
			mapView.getProjection().toPixels(item.getPoint(), p);
			if (hitTest(item, mDefaultMarker, (int) event.getX() - p.x, (int) event.getY() - p.y)) {
				onTap(i);
				setFocus(item);
				return true;
			}
		}
		return false;
	}
}
