/*
 * Handles a scanned Wi-Fi result by opening the system Wi-Fi settings screen, where the user joins
 * the network shown by the base handler.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.google.zxing.client.result.ParsedResult;

/**
 * Shows the network (name, security and password, from getDisplayContents) and offers the Wi-Fi
 * settings to join it.
 */
public final class WifiResultHandler extends ResultHandler {

	public WifiResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		// Carries nothing of the network: the name and password reach the user only through the
		// displayed contents, not through this intent.
		return new Intent(Settings.ACTION_WIFI_SETTINGS);
	}
}
