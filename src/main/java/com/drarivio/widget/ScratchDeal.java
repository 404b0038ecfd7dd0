/*
 * A scratch-card layout: dragging a finger erases an overlay bitmap to reveal the coupon's offer
 * code underneath, and reports completion once enough of the code has been uncovered. ScratchDeal
 * turns touch events into a smoothed Path and passes it to both Overlay.drawPath, which erases
 * pixels, and OfferCode.updateTouched, which marks square cells of a grid laid over the code text.
 * After each grid update, checkComplete compares the touched percentage with the threshold and
 * calls the listener. setDeal uses mBackground without a null check, so it needs onFinishInflate
 * to have run first.
 */
package com.drarivio.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivio.base.R;
import com.drarivio.base.activities.ApplicationSettingsActivity;
import com.drarivio.entity.Coupon;

public class ScratchDeal extends RelativeLayout {

	
	/**
	 * Static paints are shared by every instance; sTouched and sNotTouched only colour the debug
	 * grid cells and percentage text.
	 */
	private static Paint sTouched = new Paint();
	private static Paint sNotTouched;
	private static Paint sEraser;
	static {
		// debug grid paint
		sTouched.setStrokeWidth(1);
		sTouched.setTextSize(20);
		sTouched.setTextAlign(Align.RIGHT);
		sTouched.setColor(Color.GREEN);
		sTouched.setAlpha(150);
		sNotTouched = new Paint();
		sNotTouched.setStrokeWidth(1);
		sNotTouched.setColor(Color.RED);
		sNotTouched.setAlpha(150);
		
		// paint to do scratch erasing
		sEraser = new Paint();
		// With alpha 0 and DST_IN, each stroke multiplies the overlay's existing alpha by zero, so
		// stroked pixels become fully transparent instead of being painted over.
		sEraser.setAntiAlias(true);
        sEraser.setDither(true);
        sEraser.setStyle(Paint.Style.STROKE);
        sEraser.setStrokeJoin(Paint.Join.BEVEL);
        sEraser.setStrokeCap(Paint.Cap.SQUARE);
        // This width also sets how wide a stroke counts when OfferCode.updateTouched turns the
        // path into an outline with getFillPath.
        sEraser.setStrokeWidth(15);
        sEraser.setAlpha(0);
        sEraser.setXfermode(
        		new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
	}
	
    /**
     * A move smaller than 4 px on both axes does not extend the path, which filters out jitter
     * from a resting finger.
     */
    private static final float TOUCH_TOLERANCE = 4;
	
    private float mX, mY;
    private Path mPath = new Path();
    /**
     * True while the previous move was inside the code's bounding box; touch_move uses it to spot
     * the moves that enter or leave that box.
     */
    private boolean wasTouching = false;

    private OfferCode mCode;
    private boolean showDebugGrid = false;
    
    private Overlay mOverlay;

    private Background mBackground;

	private OnScrachCompleteListener mListener;

	private int mPercent;

	private Coupon mDeal;
	
	private boolean isRedeemed = false;

    /**
     * In the layout editor's preview the settings lookup is skipped and mPercent stays 0.
     */
    public ScratchDeal(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            mPercent = ApplicationSettingsActivity.getScratchPercentage(context);
        }
    }
    
    public interface OnScrachCompleteListener {
    	/** callback when scratch has been completed */
    	void onScratchComplete(Coupon deal, String code);
    }

	@Override
    protected void onFinishInflate() {
		super.onFinishInflate();
		// spin up views 
		mCode =(OfferCode) findViewById(R.id.codetext);
		// setDeal may run before inflation, in which case the code text is filled in here instead.
		if (mDeal != null) {
			mCode.setText(mDeal.getOfferCode());
		}
		DebugGrid grid = (DebugGrid) findViewById(R.id.debugGrid);
		if (!showDebugGrid) {
			// remove views that aren't needed 
			removeView(grid);
		} else {
			grid.setOfferCode(mCode, this);
		}
		
		mOverlay = (Overlay) findViewById(R.id.overlay);
		mBackground = (Background) findViewById(R.id.imageView1);
		mBackground.setParent(this);
		
		// setRedeemed may have been called before the overlay existed, so the redeemed state is
		// applied here as well.
		if (isRedeemed) {
			removeView(mOverlay);
			View view = findViewById(R.id.redeemedMessage);
			view.setVisibility(View.VISIBLE);
		}
	}
	
    
    /**
     * set the listener to get callbacks when scratch complete
     */
    public void setOnScratchCompleteListener(OnScrachCompleteListener listener) {
    	mListener = listener;
    }
    
    /** set the deal associated with this scratch */
    public void setDeal(Coupon deal) {
    	mDeal = deal;
    	if (mCode != null) {
    		mCode.setText(mDeal.getOfferCode());
    	}
    
    	if (!deal.requiresPurchase() && !deal.isScratchRedemptionEnabled()) {
    		mBackground.setImageResource(R.drawable.couponcutout);
    	}
    }

    /** set the percentage you need to Scratch to complete the scratch */
    public void setPercentNeeded(int percent) {
    	mPercent = percent;
    }
    
    /**
     * Only ever narrows the code text, to the background image's width; a wider limit leaves it
     * unchanged.
     */
    public void setCodeWidth(int w) {
    	if (mCode.getWidth() > w) {
    		mCode.setWidth(w);
    	}
    }
    
    /** show the debug grid on top of the scratch */
    public void setShowDebugGrid(boolean showGrid) {
    	showDebugGrid = showGrid;
    }
    
    /** returns true if the debug grid is shown */
    public boolean shouldhowDebugGrid() {
    	return showDebugGrid;
    }
    
    /** sets whether this scratch has been redeemed */
    public void setRedeemed(boolean redeemed) {
    	isRedeemed = redeemed;
    	// Before inflation mOverlay is null; onFinishInflate then removes it using the stored
    	// flag.
    	if (redeemed && mOverlay != null) {
    			removeView(mOverlay);
    			View view = findViewById(R.id.redeemedMessage);
    			view.setVisibility(View.VISIBLE);
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Stops a scrolling parent from intercepting the drag, so a vertical scratch does not
    	// scroll the page.
    	if (getParent() != null) {
    		getParent().requestDisallowInterceptTouchEvent(true);
    	}
    
    	if (!isRedeemed) {
    		float x = event.getX();
    		float y = event.getY();

    		switch (event.getAction()) {
            	case MotionEvent.ACTION_DOWN:
            		touch_start(x, y);
            		invalidate();
            		break;
            	case MotionEvent.ACTION_MOVE:
            		touch_move(x, y);
            		invalidate();
            		break;
            	case MotionEvent.ACTION_UP:
            		touch_up();
            		invalidate();
            		break;
    		}
    	}
        // Returning true for every event, redeemed or not, keeps this view receiving the MOVE and
        // UP events of the gesture.
        return true;
    }



    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }
    
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Three cases follow: the finger is inside the code box, has just left it after being
        // inside, or is elsewhere.
        if (mCode.getBoundingBox().contains((int) x, (int) y)) {
        	// On entering the box, the pending segment is drawn and the path restarts at this
        	// point, so later grid checks measure only strokes that begin inside the box.
        	if (!wasTouching) {
        		mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
        		mOverlay.drawPath(mPath);
        		mPath.reset();
        		mPath.moveTo(x, y);
                wasTouching = true;
                
                if (mCode.getPercentTouched() < mPercent) {
                	// inject points outside of the path
                	mCode.updateTouched((int) x, (int) y);
                	// The four extra points are one cell away in a plus shape; e.g. with 20 px
                	// cells, a touch at (50,30) also marks the cells containing (30,30), (70,30),
                	// (50,10) and (50,50).
                	mCode.updateTouched((int) x - mCode.mGridBoxSize, (int) y);
                	mCode.updateTouched((int) x + mCode.mGridBoxSize, (int) y);
                	mCode.updateTouched((int) x, (int) y - mCode.mGridBoxSize);
                	mCode.updateTouched((int) x, (int) y + mCode.mGridBoxSize);
                	checkComplete();
       
                }
            } else {
	            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	                // The curve uses the previous point as its control point and ends halfway to
	                // the new one, which smooths the stroke between sampled points.
	                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	                mX = x;
	                mY = y;
	            
	                // Once the threshold is reached, grid updates and completion checks stop, so
	                // the listener is not called again for further moves.
	                if (mCode.getPercentTouched() < mPercent) {
	                	// only updated touched when/if scracthing 
	                	mCode.updateTouched(mPath);
	                	checkComplete();
	                }
	            }
	            mOverlay.drawPath(mPath);
            }
        } else if (wasTouching && mCode.getPercentTouched() < mPercent) {
        	// outside of code rect
        	mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
        	mX = x;
        	mY = y;
        	// add point to complete quadtro in grid calc
        	mCode.updateTouched(mPath);
        	checkComplete();
        	mOverlay.drawPath(mPath);
        	wasTouching = false;
        } else {
        	wasTouching = false;
        	if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        		mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
        		mX = x;
        		mY = y;
        	}
        	mOverlay.drawPath(mPath);
        }
    }

    /**
     * The listener is called only when both a listener and a deal are set; the code passed is the
     * deal's own offer code.
     */
    private void checkComplete() {
		int percent =  mCode.getPercentTouched();
		if (percent >= mPercent) {
			if (mListener != null && mDeal != null) {
				mListener.onScratchComplete(mDeal, mDeal.getOfferCode());
			}
		}
	}

	private void touch_up() {
        // Finishing with a line to the last point draws the final half segment that the midpoint
        // curves left out.
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mOverlay.drawPath(mPath);
        // kill this so we don't double draw
        mPath.reset();
    }

    /**
     * Holds a mutable bitmap of the scratch surface; onDraw shows it and drawPath erases from it,
     * and both expect onSizeChanged to have created it.
     */
    public static class Overlay extends View {

    	private Canvas	mOverlayCanvas;
		private Bitmap	mOverlayBitmap;
		
		public Overlay(Context context, AttributeSet attrs) {
			super(context, attrs);
			setBackgroundColor(Color.TRANSPARENT);		
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);		
			canvas.drawBitmap(mOverlayBitmap, 0, 0, null);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			Log.d("ScratchDeal", String.format("overlay change w:%s h:%s", w, h));

			Resources res = getContext().getResources();
			// If the drawable cannot be decoded, the overlay falls back to a plain dark grey
			// surface of the view's size.
			Bitmap overlay = BitmapFactory.decodeResource(res, R.drawable.scratch_top);
			if (overlay == null) {
				mOverlayBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
				Bitmap tmp = mOverlayBitmap.copy(Bitmap.Config.ARGB_8888, true);
				mOverlayCanvas = new Canvas(tmp);
				// draw and show the same mutable bitmap
				mOverlayBitmap = tmp;
				mOverlayCanvas.drawColor(Color.DKGRAY);
			} else {			
				Matrix m = new Matrix();
				
				RectF in = new RectF(0, 0, overlay.getWidth(), overlay.getHeight());
				RectF out = new RectF(0, 0, w, h);
				// FILL stretches the image to exactly w by h, ignoring its aspect ratio.
				m.setRectToRect(in, out, Matrix.ScaleToFit.FILL);
				
				mOverlayBitmap = Bitmap.createBitmap(
						overlay, 0, 0, overlay.getWidth(), overlay.getHeight(), m, true);
				
				// Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on and also
				// kept as the displayed bitmap.
				Bitmap tmp = mOverlayBitmap.copy(Bitmap.Config.ARGB_8888, true);
				mOverlayCanvas = new Canvas(tmp);
				// draw and show the same mutable bitmap
				mOverlayBitmap = tmp;
			}

			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		    p.setColor(Color.WHITE);
		    p.setTextAlign(Align.CENTER);
		    p.setTypeface(Typeface.DEFAULT_BOLD);
		    p.setTextSize(22);
		    // The text is centred horizontally, and h/2 is its baseline, not its vertical centre.
		    mOverlayCanvas.drawText(getContext().getString(R.string.scratch_here_to_redeem), w/2, h/2, p);
		}

		/**
		 * Only changes the bitmap; ScratchDeal's invalidate calls are what make the change appear
		 * on screen.
		 */
		public void drawPath(Path p) {
			mOverlayCanvas.drawPath(p, sEraser);
		}
		
    }
    
    public static class Background extends ImageView {

		ScratchDeal mParent;
		
		public Background(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			Log.d("ScratchDeal", String.format("bg change w:%s h:%s", w, h));
			if (mParent != null) {
				mParent.setCodeWidth(w);
			}
		}
		
		void setParent(ScratchDeal parent) {
			mParent = parent;
		}
	}

	/**
	 * Tracks which cells of a NUM_ROWS-row grid over its own area have been scratched, stored
	 * row-major in mTouched at index row * mNumCols + column.
	 */
	public static class OfferCode extends TextView {
		
		 private static final int NUM_ROWS = 3;  // number of divisions vertically
		/**
		 * Column count of this OfferCode, set when it is resized; DebugGrid reads it too.
		 */
		private int mNumCols; 		                                          

		private boolean mTouched[];				// array to keep track of touched cells
		private Rect mGrid[][];					// grid of rects so we can find if we hit them
		private Region mBoundingBox;
		private int	mGridBoxSize;

		private boolean mChanged;
		private int mLastPercent;
		
		public OfferCode(Context context, AttributeSet attrs) {
			super(context, attrs);
		
			// need to remove extra space the font/size padding
			setIncludeFontPadding(false);
			mLastPercent = 0;
			mChanged = false;
		}

		public Region getBoundingBox() {
			return mBoundingBox;
		}
		
		@Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			
			// getLeft and getTop give the position inside the parent, so the box and grid share
			// the parent's coordinates, which is how ScratchDeal compares its touch points against
			// them.
			Rect r = new Rect(getLeft(), getTop(), getRight(), getBottom());
			mBoundingBox = new Region(r);
			
			// Cells are square with side equal to a third of the height; e.g. a 200x60 view gets
			// 20 px cells, 10 columns and 30 cells.
			int rowHeight = r.height()/NUM_ROWS;
			mGridBoxSize = rowHeight;
		
			
			mNumCols = (int) r.width()/rowHeight;
			if ((mNumCols * rowHeight) < (r.width() - rowHeight + 1)) {
				mNumCols += 1;							// for spillage if digits don't line up in width of space perfectly
			}
			// Resizing rebuilds the grid and clears all touched cells.
			mTouched = new boolean[mNumCols * NUM_ROWS];
			for (int i = 0; i < mTouched.length; i++) {
				mTouched[i] = false;
			}
			mGrid = new Rect[NUM_ROWS][mNumCols];
			for (int i = 0; i < NUM_ROWS; i++) {
				for (int j = 0; j < mNumCols; j++) {
					// brute force the grid 
					int left = (int) (r.left + (j * rowHeight));
					int top = (r.top + (i * rowHeight));    
					int bottom = top + rowHeight;
					int right = left + rowHeight;
					Rect box = new Rect(left, top, right, bottom);
					mGrid[i][j] = box;
				}
			}
		}	
		
		public void updateTouched(Path path) {
			Path stroke = new Path();
			// Turning the centre-line path into its outline with the eraser's width, cap and join
			// makes the cell test match the area that was visibly erased.
			sEraser.getFillPath(path, stroke);
			for (int i = 0; i < NUM_ROWS; i++) {
				for (int j = 0; j < mNumCols; j++) {
					Region r = new Region(mGrid[i][j]);
					// setPath returns true when the stroke outline's area clipped to this cell is
					// not empty, meaning the stroke reached the cell.
					boolean match = r.setPath(stroke, r);
					if (match) {
						if (!mTouched[(i * mNumCols) + j]) {
							mChanged = true;
							mTouched[(i * mNumCols) + j] = true;;
						}
					}
				}
			}
		
		}
		
		/** mark teh cell as touched based on x/y coords */
		public void updateTouched(int x, int y) {
			for (int i = 0; i < NUM_ROWS; i++) {
				for (int j = 0; j < mNumCols; j++) {
					Region r = new Region(mGrid[i][j]);
					// Region.contains excludes a rectangle's right and bottom edges, so a point on
					// a shared edge belongs to a single cell; points outside the grid mark
					// nothing.
					if (r.contains(x, y)) {
						if (!mTouched[(i * mNumCols) + j]) {
							mChanged = true;
							mTouched[(i * mNumCols) + j] = true;;
							// This break leaves only the column loop, so later rows are still
							// scanned.
							break;
						}
					}
				}
			}
		}
		
		// return the percent of cells touched.  0 - 100 
		public int getPercentTouched() {
			int result = 0;
			
			// The count is redone only after a cell changed; otherwise the cached value is
			// returned, keeping repeated calls from each move cheap.
			if (!mChanged) {
				result = mLastPercent;
			} else {
				mChanged = false;
				int total = mTouched.length;
				int count = 0;
				for (boolean b: mTouched) {
					if (b) {
						count++;
					}
				}
				// The result is truncated; e.g. 7 of 30 cells gives 23.33, returned as 23.
				result = (int) ((float) count/total * 100);
				mLastPercent = result;
			}
			return result;
		}
	}
    
    /**
     * Draws each grid cell green when touched and red otherwise, with the current percentage below
     * the code's lower-right corner, reading OfferCode's private fields directly.
     */
    public static class DebugGrid extends View {
    	
    	OfferCode mCode;
    	
		public DebugGrid(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
		public void setOfferCode(OfferCode offerCode, ScratchDeal parent) {
			mCode = offerCode;
		}

		@Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // Skipped in the layout editor, where no offer code has been set.
            if (!isInEditMode()) {
	          
            	drawDebugGrid(canvas, mCode.mGrid);
          		canvas.drawText(mCode.getPercentTouched() + "%", mCode.getBoundingBox().getBounds().right, mCode.getBoundingBox().getBounds().bottom + 15, sTouched); 

            }
		}
		
		void drawDebugGrid(Canvas canvas, Rect[][] grid) {
			for (int i = 0; i < OfferCode.NUM_ROWS; i++) {
				for (int j = 0; j < mCode.mNumCols; j++) {
					Rect r = grid[i][j];
					boolean touched = mCode.mTouched[(i * mCode.mNumCols) + j];
					canvas.drawRect(r, touched ? sTouched : sNotTouched);
				}
			}
		}
	}
}
