/* Stand-in for the Google Maps v1 add-on (not to be had here): a view that draws its overlays on a plain background, no map tiles. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps its overlays, centre and zoom level, draws each overlay over a plain background and hands
 * touches to the overlays while it is clickable. The android:apiKey attribute of the layout is not
 * needed here.
 */
public class MapView extends View {

	static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFEAE6DF;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	/**
	 * A span asked for before the view had a size; it is fitted once the size is known.
	 */
	private boolean mSpanPending;
	private int mLatSpanE6;
	private int mLonSpanE6;

	/**
	 * A plain View; the add-on's MapView is a ViewGroup that can hold child views.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Zoom buttons are not drawn by this map.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * @return the map's own list; adding to or clearing it changes what is drawn at the next
	 *         invalidate
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	GeoPoint getMapCenter() {
		return mCenter;
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	void setZoomLevel(int zoom) {
		mSpanPending = false;
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
	}

	void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mLatSpanE6 = latSpanE6;
		mLonSpanE6 = lonSpanE6;
		mSpanPending = true;
		fitSpan();
	}

	/**
	 * Sets the highest zoom at which the pending spans, laid around the centre, fit the view.
	 */
	private void fitSpan() {
		if (!mSpanPending || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		mSpanPending = false;
		// The spans in pixels at zoom 0; each zoom level doubles them.
		double lat = mCenter.getLatitudeE6();
		double width = mLonSpanE6 / 1E6 / 360 * TILE_SIZE;
		double height = Math.abs(Projection.y(lat + mLatSpanE6 / 2.0) - Projection.y(lat - mLatSpanE6 / 2.0)) * TILE_SIZE;
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && (width * Math.pow(2, zoom) > getWidth() || height * Math.pow(2, zoom) > getHeight())) {
			zoom--;
		}
		mZoom = zoom;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitSpan();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		for (int i = 0; i < mOverlays.size(); i++) {
			mOverlays.get(i).draw(canvas, this);
		}
	}

	/**
	 * A drag does not pan the map, as it does in the add-on's clickable MapView; touches no
	 * overlay takes fall to View.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isClickable()) {
			// The overlay drawn last lies on top, so it is asked first.
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTouchEvent(event, this)) {
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
