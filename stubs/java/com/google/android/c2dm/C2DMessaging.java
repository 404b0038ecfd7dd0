/* Stand-in for the C2DM helper library and push service (not to be had here): registration made on the device. */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The push service answers at once: register and unregister send the app's own package a
 * REGISTRATION broadcast, which C2DMBroadcastReceiver hands to the app's C2DMReceiver service.
 * Registration ids are made on the device. Messages come from whoever plays the push server, as
 * RECEIVE broadcasts with the extras "message" and "payload".
 */
public class C2DMessaging {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	private static final String PREFS = "com.google.android.c2dm";

	/**
	 * Answers with a new registration id. The sender id is not checked here.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * @return the id of the last registration that reached C2DMBaseReceiver, or "" when there is
	 *         none
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EXTRA_REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString(EXTRA_REGISTRATION_ID, registrationId).commit();
	}
}
