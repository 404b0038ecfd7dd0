/*
 * Opens the dialer on the tel: URI from TelParsedResult; ACTION_DIAL only fills in the number, so
 * it needs no call permission.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TelParsedResult;

/**
 * Offers to dial the number; the user places the call.
 */
public final class TelResultHandler extends ResultHandler {

	public TelResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		return new Intent(Intent.ACTION_DIAL, Uri.parse(((TelParsedResult) getResult()).getTelURI()));
	}
}
