/*
 * Builds the intent for a scanned URI: an ACTION_VIEW on the parsed address, so whichever app
 * handles that scheme opens it.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;

/**
 * Offers to open the address.
 */
public final class URIResultHandler extends ResultHandler {

	public URIResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		// Casts without a check, so a result of any other ParsedResult type throws
		// ClassCastException here.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(((URIParsedResult) getResult()).getURI()));
	}
}
