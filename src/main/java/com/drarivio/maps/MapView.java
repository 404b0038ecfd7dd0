package com.drarivio.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.base.R;

import java.util.TreeMap;

public class MapView extends ImageView {
    
    /**
     * Pinch zoom is clamped to MIN_ZOOM..MAX_ZOOM, and the first layout starts at MIN_ZOOM. Double
     * tap toggles between the absolute scales ZOOM_OUT and ZOOM_IN.
     */
    private static final float MIN_ZOOM = 0.4f;
    private static final float MAX_ZOOM = 3.0f;
    private static final float ZOOM_OUT = 0.6f;
    private static final float ZOOM_IN = 0.85f;
    private static final int BORDER_PX = 80; // How much is allowed around the edge of the view after scrolling?
    // Key of the popup bubble; sorted last so it is drawn on top of the other POIs
    private static final int BUBBLE_POI_CLASS = Integer.MAX_VALUE;

    private Matrix mMatrix = new Matrix();
    
    // Values used once the view reports it's measured height. They are here in order to be mutable
    private float mViewHeight;
    private float mViewWidth;
    private PointF mCenter;
    
    /**
     * Keyed by icon resource id. Iteration order is ascending key, which is also draw order.
     */
    private final TreeMap<Integer, PoiClass> mPoiClasses = new TreeMap<Integer, PoiClass>();

    // Listeners
    private BubbleTapListener mBubbleTapListener;
    private SingleTapListener mSingleTapListener;
    private LongPressListener mLongPressListener;
    
    // Keep track of the bounds so we know where to limit our scrolling to
    private RectF mImageRectF;
    /**
     * True means the next double tap zooms to ZOOM_IN.
     */
    private boolean mZoomedOut = false;

    GestureDetector mGestureDetector;
	private final ScaleGestureInterface mScaleDetector;

    /**
     * Listener which informs the caller of taps on the map
     */
    public interface SingleTapListener {
    	/**
    	 * Called when the user taps points on the map
    	 * @param x	   X coordinate on the map where the user touched
    	 * @param y	   Y coordinate on the map where the user touched
    	 * @param zoom The zoom level when the user touched the map
    	 * @return	   True if the event is handled, False if not.
    	 */
    	public boolean onSingleTap(float x, float y, float zoom);
    }

    /**
     * Listener which informs the caller of long-presses on the map
     */
    public interface LongPressListener {
    	/**
    	 * Called when the user long-presses points on the map
    	 * @param x	   X coordinate on the map where the user touched
    	 * @param y	   Y coordinate on the map where the user touched
    	 */
    	public void onLongPress(float x, float y);
    }

    public interface BubbleTapListener {
    	/**
    	 * Called when a user taps directly on a bubble
    	 * @return	   True if the event is handled, False if not.
    	 */
    	public boolean onBubbleTap();		
    }


    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setScaleType(ScaleType.MATRIX);
        
		mGestureDetector = new GestureDetector(this.getContext(), new MyGestureListener());
		// Build.VERSION.SDK is a string, so it is parsed before comparing it with the API level.
		if ( Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR ) {
			mScaleDetector = new FakeGestureDetector();
		}
		else {
			mScaleDetector = new ScaleGestureDetector(context, new MyScaleListener());
		}
    }
    
    /**
     * Add a new point of interest to the map.
     * @param poiResourceId The resource id of the icon which you want used for this POI
     * @param x				The X coordinate in the map at which to place the POI
     * @param y				The Y coordinate in the map at which to place the POI
     */
    public void addPoi(int poiResourceId, float x, float y) {
    	// One PoiClass per icon, so the bitmap is decoded once and shared by all points using it.
    	PoiClass c = mPoiClasses.get(poiResourceId);
    	if ( c == null ) {
    		c = new PoiClass(getContext(), poiResourceId);
    		mPoiClasses.put(poiResourceId, c); 
    	}
    	c.addPoint(x, y);
    	invalidate();
    }
    
    /**
     * Remove the given point of interest from the map.
     * @param poiResourceId The resource id of the icon used for this POI
     * @param x 			The X coordinate in the map of the POI
     * @param y				The Y coordinate in the map of the POI
     */
    public void removePoi(int poiResourceId, float x, float y) {
    	PoiClass c = mPoiClasses.get(poiResourceId);
    	if ( c != null ) {
    		// Removes only the first point whose coordinates match exactly.
    		c.removePoint(x, y);
        	// If there are no more points for the class, just remove the class
    		if ( c.points.length == 0) {
    			mPoiClasses.remove(poiResourceId);
    		}

    		invalidate();
    	}
    }
    
    /**
     * Lets the caller listen for user long-presses on the map
     */
    public void setLongPressListener(LongPressListener listener) {
    	mLongPressListener = listener;
    }

    /**
     * Lets the caller listen for user taps on the map
     */
    public void setSingleTapListener(SingleTapListener listener) {
    	mSingleTapListener = listener;
    }

    public void setBubbleTapListener(BubbleTapListener listener) {
    	mBubbleTapListener = listener;
    }

    /**
     * Sets a new bubble for the map view. Only one bubble can be set.  
     * @param bubbleText	The HTML text that goes into the bubble
     * @param x				The X coordinate in the map at which to place the bubble
     * @param y				The Y coordinate in the map at which to place the bubble
     * @param icon			Optional bitmap shown above the text
     * @param showArrow		Should there be a small right arrow which can be tapped
     * @param yOffset		Allows the bubble to be offset from the x,y coordinate passed in
     */
    public void setBubble(String bubbleText, float x, float y, Bitmap icon, boolean showArrow, int yOffset) {
    	// Create a text widget for the popup bubble
        TextView popupBubble = new TextView(getContext());
    	popupBubble.setTextColor(Color.WHITE);
    	popupBubble.setBackgroundColor(Color.TRANSPARENT);
    	popupBubble.setBackgroundResource(R.drawable.map_popup_bubble);
    	popupBubble.setMaxWidth(500);
    	popupBubble.setText(Html.fromHtml(bubbleText));
        
    	// Optionally add an arrow icon to the text
    	Drawable dRight = null;
    	if ( showArrow ) {
    		dRight = getResources().getDrawable(R.drawable.btn_details_icon);
    		dRight.setBounds(5, 0, 30, 30);
    	}

    	// Optionally add a custom icon to the text
    	Drawable dTop = null;
    	if ( icon != null ) {
    		dTop = new BitmapDrawable(icon);
    		dTop.setBounds(15, -5, 150, 150);
    	}
        popupBubble.setCompoundDrawables(null, dTop, dRight, null);

        // Pass in large dimensions
        popupBubble.setDrawingCacheEnabled(true);
        // 550 carries no mode bits, so both specs are UNSPECIFIED and the width is bounded by
        // setMaxWidth(500).
        popupBubble.measure(550, 550);
            
        // Set the position of the bubble to the measured height and width
        int h = popupBubble.getMeasuredHeight();
        int w = popupBubble.getMeasuredWidth();
        popupBubble.layout(0, 0, w, h);

        // Draw the view into its drawing cache and copy the bitmap out of it
        popupBubble.buildDrawingCache();
        // Copied before the next line disables the drawing cache, which discards the cache.
        Bitmap bitmap = Bitmap.createBitmap(popupBubble.getDrawingCache());
        popupBubble.setDrawingCacheEnabled(false);
        
        // The put replaces any earlier bubble, so at most one exists and it always holds exactly
        // one point.
        PoiClass c = new PoiClass(bitmap, BUBBLE_POI_CLASS);
        // yOffset raises the bubble that many screen pixels above its anchor, whatever the zoom.
        c.addPoint(x, y, yOffset);
        mPoiClasses.put(BUBBLE_POI_CLASS, c);
        invalidate();
    }

    /**
     * Removes the previously set bubble on the screen
     */
    public void removeBubble() {
    	mPoiClasses.remove(BUBBLE_POI_CLASS);
    	invalidate();
    }

    /**
     * Toggles between the zoomed in and zoomed out levels
     * and calculates the scale necessary to get there
     * @param x The current x coordinate at which we want to zoom
     * @param y The current y coordinate at which we want to zoom
     */
    private void changeZoom(float x, float y) {
    	float newZoom;
    	if ( mZoomedOut ) {
    		newZoom = ZOOM_IN;
    	}
    	else {
    		newZoom = ZOOM_OUT;
    	}
    	// Turns the absolute target into a factor relative to the current scale, e.g. zoom 0.4 to
    	// ZOOM_IN 0.85 gives 2.125.
    	newZoom /= getZoom();
    	
        mMatrix.postScale(newZoom, newZoom, x, y);
        checkBounds();
        mZoomedOut = !mZoomedOut;
    }
    
    /**
     * Centers the map at coordinate x,y
     */
    public void center(float x, float y) {
    	// The size is 0 until onSizeChanged runs, so the requested centre is kept and applied on
    	// first layout.
    	if ( mViewHeight > 0 ) {
	    	float newX = x - mViewWidth/2;
	    	float newY = y - mViewHeight/2;
	        // setTranslate replaces the whole matrix, so any scale is dropped here.
	        mMatrix.setTranslate(-newX, -newY);
	        checkBounds();
    	}
    	else {
    		// We need to store this until the view is created
    		mCenter = new PointF(x, y);
    	}
    }
    
    public float getZoom() {
        float[] matrixValues = new float[9];
        mMatrix.getValues(matrixValues);
        // The X scale is the zoom because the matrix is only ever scaled uniformly and translated.
        return matrixValues[Matrix.MSCALE_X];
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Both detectors see every event. Returning true keeps the rest of the gesture coming to
    	// this view.
    	mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
    	// Bounds in unscaled image pixels. They are tracked only for images set through this
    	// method.
    	mImageRectF = new RectF(0, 0, bm.getWidth(), bm.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        for ( PoiClass poiClass : mPoiClasses.values() ) {
        	// dst matches points in length; mapPoints converts each x,y pair to screen
        	// coordinates.
        	float[] dst = new float[poiClass.points.length];
        	mMatrix.mapPoints(dst, poiClass.points);
        	// The icon's bottom centre sits on the point, and yOffset lifts it further.
        	float xoffset = -poiClass.icon.getWidth()/2;
    		float yoffset = -poiClass.icon.getHeight();
    		yoffset -= poiClass.yOffset; 
    		
        	for (int i=0;i<dst.length;i+=2 ) {
        		canvas.drawBitmap(poiClass.icon, dst[i]+xoffset, dst[i+1]+yoffset, null);
        	}
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	mViewHeight = h;
    	mViewWidth = w;
    	
    	// oldw of 0 marks the first layout.
    	if ( oldw == 0 ) {
    		if ( mCenter == null ) {
    			// With no pending centre, start at MIN_ZOOM and let checkBounds place the image.
    			if ( mImageRectF != null ) {
		            center(mImageRectF.right/2, mImageRectF.bottom/2);
		            mMatrix.setScale(MIN_ZOOM, MIN_ZOOM);
        	        checkBounds();
    			}
    		}
    		else {
    			center(mCenter.x, mCenter.y);
    			// Setting this first makes changeZoom pick ZOOM_IN.
    			mZoomedOut = true;
    			MapView.this.changeZoom(mViewWidth/2, mViewHeight/2);
    		}
    	}
    	else {
    		// Shifts by half the size change to keep the same map point centred, e.g. width 480 to
    		// 800 moves 160 px.
    		mMatrix.postTranslate((w-oldw)/2, (h-oldh)/2);
	        checkBounds();
    	}

    }

    /**
     * The image may sit at most BORDER_PX inside any view edge. If the image plus both borders is
     * smaller than the view, it is centred instead: a 300 px image in a 480 px view gets left =
     * 90. This is the only place the matrix reaches the ImageView, and only once image bounds
     * exist.
     */
    private void checkBounds() {
    	if ( mImageRectF != null ) {
    		float deltaX = 0, deltaY = 0;

    		RectF rect = new RectF();
    		mMatrix.mapRect(rect, mImageRectF);
    		
	        /*
	         * The latest move would cause one side of the image to move inside its 
	         * specified boundary. Set the checked dimension to the boundary (centered). 
	         */
    		
	        // X Dimension
	        if ( rect.width() + BORDER_PX*2 < mViewWidth ) {
	        	// If the image is not big enough to scroll, just keep it centered
	        	deltaX = (mViewWidth - rect.width()) / 2f - rect.left;
	        }
	        else if ( rect.left > BORDER_PX ) {
	        	// The image will be off to the right if not corrected
	        	deltaX = BORDER_PX - rect.left;
	        }
	        else if ( rect.right < mViewWidth - BORDER_PX ) {
	        	// The image will be off to the left if not corrected
	        	deltaX = mViewWidth - BORDER_PX - rect.right;
	        }

	        // Y Dimension
	        if ( rect.height() + BORDER_PX*2 < mViewHeight) {
	        	// If the image is not big enough to scroll, just keep it centered
	        	deltaY = (mViewHeight - rect.height()) / 2f - rect.top;
	        }
	        else if ( rect.top > BORDER_PX ) {
	        	// The image will be off to the bottom if not corrected
	        	deltaY = BORDER_PX - rect.top;
	        }
	        else if ( rect.bottom < mViewHeight - BORDER_PX ) {
	        	// The image will be off to the top if not corrected
	        	deltaY = mViewHeight - BORDER_PX - rect.bottom;
	        }

	        mMatrix.postTranslate(deltaX, deltaY);
	        setImageMatrix(mMatrix);
    	}
    }

    private class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureInterface detector) {
            float scaleFactor = detector.getScaleFactor();
            float curZoom = getZoom();

            // Only allow standard min/max zoom amounts
            if ( ! ( ( scaleFactor < 1 && curZoom <= MIN_ZOOM ) || ( scaleFactor > 1 && curZoom >= MAX_ZOOM ) ) )
            {
                if (scaleFactor * curZoom < MIN_ZOOM) {
                    scaleFactor = MIN_ZOOM/curZoom;
                }
                else if (scaleFactor * curZoom > MAX_ZOOM) {
                    scaleFactor = MAX_ZOOM/curZoom;
                }

                mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

                checkBounds();
            }

            return true;        	
        }
    }
    
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            // Scroll distances are previous minus current position, hence the negation.
            mMatrix.postTranslate(-distanceX, -distanceY);
            checkBounds();
            return true;
        }
        
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	changeZoom(e.getX(), e.getY());
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if ( mLongPressListener != null ) {
		        float[] points = new float[] {e.getX(), e.getY()};
		        Matrix m = new Matrix();
		        // The inverse matrix turns the screen touch into map coordinates, the same space
		        // addPoi uses.
		        mMatrix.invert(m);
		        m.mapPoints(points);
		        
		        mLongPressListener.onLongPress(points[0], points[1]);
			}
		}
		
		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			// The bubble is tested first, and a bubble hit never reaches the single-tap listener.
			if ( mSingleTapListener != null || mBubbleTapListener != null ) {

				// Check to see if they tapped the bubble
				if ( mBubbleTapListener != null && mPoiClasses.containsKey(BUBBLE_POI_CLASS) ) {
	    	        float[] points = new float[2];
	    	        PoiClass bubble = mPoiClasses.get(BUBBLE_POI_CLASS);
	    	        // Only the bubble's single point is mapped; the rectangle below matches where
	    	        // onDraw draws it.
	    	        mMatrix.mapPoints(points, bubble.points);

	    	        // Get the borders of the bubble
	    	        float l = points[0] - bubble.icon.getWidth()/2;
	    	        float r = l + bubble.icon.getWidth();
	    	        float b = points[1] - bubble.yOffset;;
	    	        float t = b - bubble.icon.getHeight();
	    	        
	    	        // See if we touched inside them
	    	        float x = e.getX();
	    	        float y = e.getY();
	    	        if ( x >= l && x <= r && y >= t && y <= b ) {
	    	        	return mBubbleTapListener.onBubbleTap();
	    	        }
				}
				
				if ( mSingleTapListener != null ) {
			        float[] points = new float[] {e.getX(), e.getY()};
			        Matrix m = new Matrix();
			        mMatrix.invert(m);
			        m.mapPoints(points);
			        
					// The zoom passed on is the absolute scale from getZoom.
					return mSingleTapListener.onSingleTap(points[0], points[1], getZoom());
				}
			}
			
			// Also reached when only a bubble listener is set and the tap missed the bubble.
			return false;
		}

    }

    
    /**
     * Special helper class for handling the point lists and icon bitmaps
     */
    private class PoiClass {
    	public final Bitmap icon;
    	/**
    	 * Flat pairs; duplicate points are kept as separate entries.
    	 */
    	public float[] points = new float[0]; // {x, y, x, y, ...}
    	public int yOffset = 0;
    	public final int resourceId;
    	
    	/**
    	 * Private constructor for avoiding extra work
    	 */
    	private PoiClass(Bitmap bitmap, int resourceId) {
			this.icon = bitmap;
			this.resourceId = resourceId;
		}

    	public PoiClass(Context context, int resourceId) {
			this(BitmapFactory.decodeResource(context.getResources(), resourceId), resourceId);
		}

		public void addPoint(float x, float y, int yOffset) {
    		addPoint(x, y);
    		// yOffset is shared by the whole class, and the last call wins.
    		this.yOffset = yOffset;
    	}
    	
    	public void addPoint(float x, float y) {
        	// Make a copy of the array with (what should be) a single new element
        	float[] temp = new float[points.length+2];
        	System.arraycopy(points, 0, temp, 0, points.length);

        	temp[points.length] = x;
        	temp[points.length+1] = y;
        	
        	points = temp;
    	}
    
    	public void removePoint(float x, float y) {
        	// Remove the x,y point from the array
        	for (int i=0;i<points.length;i+=2) {
        		// Exact float comparison; when nothing matches, the array is left unchanged.
        		if ( points[i] == x && points[i+1] == y ) {
                	// Point is found so create a smaller list without it and ditch the loop
                	float[] temp = new float[points.length-2];
                	System.arraycopy(points, 0, temp, 0, i);
                	// Copies the tail after the pair, e.g. removing (3,4) from {1,2,3,4,5,6} gives
                	// {1,2,5,6}.
                	System.arraycopy(points, i+2, temp, i, temp.length-i);
                	points = temp;
                	break;
        		}
        	}    	
    	}
    }
    
}
