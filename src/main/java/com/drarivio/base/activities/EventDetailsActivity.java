/*
 * Activity that only runs FragmentActivity creation and sets no content.
 */
package com.drarivio.base.activities;

import android.os.Bundle;

public class EventDetailsActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
