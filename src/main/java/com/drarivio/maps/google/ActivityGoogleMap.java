/*
 * Hosts the map screen by inflating the map layout, and answers MapActivity's required route
 * question with false.
 */
package com.drarivio.maps.google;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.drarivio.base.R;

public class ActivityGoogleMap extends MapActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drarivio_map_layout);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
