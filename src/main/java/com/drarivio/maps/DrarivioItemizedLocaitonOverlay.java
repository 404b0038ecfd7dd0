/*
 * Shows location markers on a MapView and pans the map to whichever marker gains focus, whether by
 * tap, by setFocus or by nextFocus. addOverlay stores each item in mOverlays and calls populate,
 * and the base class then reads the items back through size and createItem. mIndex is shared by
 * onTap, createItem, getFocus and nextFocus, so getFocus returns the item that last set it.
 */
package com.drarivio.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Iterator;

public class DrarivioItemizedLocaitonOverlay extends ItemizedOverlay<DrarivioLocationOverlayItem> {
 
	private ArrayList<DrarivioLocationOverlayItem> mOverlays = new ArrayList<DrarivioLocationOverlayItem>();
	private int mIndex;
	private Drawable mDefaultDrawable;
	private MapController mController;
	
	/**
	 * The base class gets the marker with its bounds set so its bottom centre sits on the point.
	 * The raw drawable is kept for hit testing.
	 */
	public DrarivioItemizedLocaitonOverlay(Context c, Drawable defaultMarker, MapController controller) {
		super(boundCenterBottom(defaultMarker));
		mController = controller;
		mDefaultDrawable = defaultMarker;
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		   
        final int action = event.getAction();
    	final int x = (int) event.getX();
    	final int y = (int) event.getY(); 
		boolean result = false;

        // Check to see if they touch marker in any way before handling the tap.
        if (action == MotionEvent.ACTION_DOWN) { 
            if( !markerTouched(mapView, x, y) ) {
            } 
        }

        return result || super.onTouchEvent(event, mapView); 
    } 
    
    /**
     * Converts each item's GeoPoint to screen pixels and tests the touch against the marker
     * drawable, stopping at the first hit.
     */
    private boolean markerTouched(MapView mapView, int x, int y) {
        // Set up a Projection object to interpret the x/y from the touch event.                
        // To determine if a marker has been touched we check its coordinates. If the x/y
        // touched falls between those of the marker's then we can interpret as touched.
         
        boolean touched = false;
        
        if( mOverlays != null ) {
        	Iterator<DrarivioLocationOverlayItem> it = mOverlays.iterator();
	        while( it.hasNext() ) {
	        	DrarivioLocationOverlayItem overlay = it.next();
                Point markerCoordinates = new Point(0,0);
                mapView.getProjection().toPixels(overlay.getPoint(), markerCoordinates);
                
               	 	// The touch is passed relative to the marker's pixel position. For example, a
               	 	// touch at (110, 200) on a marker at (100, 210) is tested as (10, -10).
               	 	if (hitTest(overlay, mDefaultDrawable, (x - markerCoordinates.x), (y - markerCoordinates.y))) {
                      touched = true;
                      break;
                  }
	        }
        }
        
        return touched; 
    }
	
	@Override
	protected boolean onTap(int index) {
		// Records the tapped index so getFocus can return it, then animates to the item. Returning
		// true marks the tap as handled.
		mIndex = index;
		
		gotFocus(mOverlays.get(mIndex));

		return true;
	}
	
	@Override
	public DrarivioLocationOverlayItem getFocus() {
		return mOverlays.get(mIndex);
	}
	
	@Override
	public void setFocus(DrarivioLocationOverlayItem item) {
		super.setFocus(item);
		gotFocus(item);
	}
	
	@Override
	public DrarivioLocationOverlayItem nextFocus(boolean forward) {
		// Wraps around the ends of the list. With 3 items, stepping forward from 2 gives 0 and
		// stepping back from 0 gives 2. At least one item is needed, because with none get(-1)
		// throws.
		if(forward) {
			mIndex++;
		} else {
			mIndex--;
		}
		
		if(mIndex < 0) mIndex = size()-1;
		if(mIndex  > size()-1) mIndex = 0;
		
		return mOverlays.get(mIndex);
	}	
	
	private void gotFocus(DrarivioLocationOverlayItem overlay) {
		mController.animateTo(overlay.getPoint());
	}

	/**
	 * populate is called after every add so the base class rebuilds its items from the grown list.
	 */
	public void addOverlay(DrarivioLocationOverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}
	
	@Override
	protected DrarivioLocationOverlayItem createItem(int i) {
		mIndex = i;
		return mOverlays.get(mIndex);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
	
	public ArrayList<DrarivioLocationOverlayItem> getOverlays() {
		return mOverlays;
	}
	
	/**
	 * Replaces the list without calling populate, so size follows the new list while the base
	 * class keeps the items it last created.
	 */
	public void setOverlays(ArrayList<DrarivioLocationOverlayItem> mOverlays) {
		this.mOverlays = mOverlays;
	}
}
