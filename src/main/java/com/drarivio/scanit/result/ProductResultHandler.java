/*
 * Reuses the shared web-search intent with the normalized product code as the query.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;

/**
 * Offers a web search for the product code (UPC-E written out as UPC-A). The raw result is taken
 * as the factory passes it; the search needs only the parsed code.
 */
public final class ProductResultHandler extends ResultHandler {

	public ProductResultHandler(Activity activity, ParsedResult result, Result rawResult) {
		super(activity, result);
	}

	@Override
	Intent getActionIntent() {
		// Because of the normalization, a UPC-E code and its UPC-A form search for the same
		// string.
		return newWebSearchIntent(((ProductParsedResult) getResult()).getNormalizedProductID());
	}
}
