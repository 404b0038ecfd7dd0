/* Stand-in for the C2DM helper library (not to be had here): the service base that turns push intents into callbacks. */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Handles each REGISTRATION and RECEIVE intent in onHandleIntent, one at a time on the service's
 * worker thread. A registration id is stored for C2DMessaging.getRegistrationId before
 * onRegistered; an unregistration clears it before onUnregistered.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId) throws IOException;

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (C2DMessaging.ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
			if (intent.getStringExtra(C2DMessaging.EXTRA_ERROR) != null) {
				// When the error is SERVICE_NOT_AVAILABLE the library's receiver also schedules a
				// retry with backoff; this one only calls onError.
				onError(this, intent.getStringExtra(C2DMessaging.EXTRA_ERROR));
			} else if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
				C2DMessaging.setRegistrationId(this, "");
				onUnregistered(this);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(this, registrationId);
				try {
					onRegistered(this, registrationId);
				} catch (IOException e) {
					Log.e(getClass().getSimpleName(), e.toString(), e);
				}
			}
		} else if (C2DMessaging.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
