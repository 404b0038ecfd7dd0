/*
 * Reuses the shared web-search intent with the ISBN as the query.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.Result;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;

/**
 * Offers a web search for the book's ISBN. The raw result is taken as the factory passes it; the
 * search needs only the parsed ISBN.
 */
public final class ISBNResultHandler extends ResultHandler {

	public ISBNResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		// The query is the ISBN string alone, with no other text added.
		return newWebSearchIntent(((ISBNParsedResult) getResult()).getISBN());
	}
}
