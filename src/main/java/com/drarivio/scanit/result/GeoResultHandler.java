/*
 * Opens the geo: URI built by GeoParsedResult with ACTION_VIEW, so any app registered for that
 * scheme can handle it.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers to show the location on a map.
 */
public final class GeoResultHandler extends ResultHandler {

	public GeoResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(((GeoParsedResult) getResult()).getGeoURI()));
	}
}
