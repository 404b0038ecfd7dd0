/*
 * Base of the per-type handlers: it holds the activity and the parsed result, and handleAction
 * starts whatever intent the subclass builds. Each subclass casts getResult to its own
 * ParsedResult type, so it must only be built with a result of that type. newWebSearchIntent and
 * first are helpers shared by the subclasses.
 */
package com.drarivio.scanit.result;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.google.zxing.client.result.ParsedResult;

/**
 * Shows a parsed barcode and offers the one action that fits its type. handleAction starts that
 * action's activity and throws ActivityNotFoundException when no installed app handles it.
 */
public abstract class ResultHandler {

	private final Activity activity;
	private final ParsedResult result;

	/**
	 * Package-private, so handlers can be created only from this package.
	 */
	ResultHandler(Activity activity, ParsedResult result) {
		this.activity = activity;
		this.result = result;
	}

	public ParsedResult getResult() {
		return result;
	}

	/**
	 * The result as text to show the user.
	 */
	public CharSequence getDisplayContents() {
		return result.getDisplayResult();
	}

	public void handleAction() {
		// Starts the intent only when the user asks for the action; handlers build nothing ahead
		// of time.
		activity.startActivity(getActionIntent());
	}

	/**
	 * The intent of the action offered for the result.
	 */
	abstract Intent getActionIntent();

	static Intent newWebSearchIntent(String query) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		// The query travels in the SearchManager.QUERY extra, which is where ACTION_WEB_SEARCH
		// apps read it.
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}

	/**
	 * The first value, or null when there is none.
	 */
	static String first(String[] values) {
		// For example, null gives null, {} gives null, and {"x", "y"} gives "x".
		return (values == null || values.length == 0) ? null : values[0];
	}
}
