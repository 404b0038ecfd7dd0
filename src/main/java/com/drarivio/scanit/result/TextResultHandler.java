/*
 * Falls back to a web search for the result's display text.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.result.ParsedResult;

/**
 * Offers a web search for the text; also used for every type without a handler of its own.
 */
public final class TextResultHandler extends ResultHandler {

	public TextResultHandler(Activity activity, ParsedResult result) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		// The query is the same text that getDisplayContents shows the user.
		return newWebSearchIntent(getResult().getDisplayResult());
	}
}
