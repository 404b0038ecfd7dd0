package com.drarivio.misc;

import android.view.View;

/**
 * receives ad clicks
 */
public interface AdReceiver {
	/**
	 * Called with the clicked view when the user taps an ad.
	 */
	public void onAdClicked(View v);
}
