/*
 * Runs a media query through the shared business service and turns the JSON reply into a MediaList
 * for the caller.
 */
package com.drarivio.media;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.http.DrarivioHttpResponse;

import java.io.IOException;

/**
 * Used to perform Media IntentServices, parsing the response into a MediaList
 */
public class MediaIntentService extends DrarivioBusinessService {

	public MediaIntentService(String name) {
		super(TAG);
	}

	public MediaIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

	}

	@Override
	protected DrarivioHttpResponse executeCustomService(Intent intent, Bundle bundle) throws IOException {
		// The parsed list goes into the result bundle; a reply that fails to parse is only logged,
		// and the raw response is still returned.
		DrarivioHttpResponse response = super.executeCustomService(intent, bundle);
		try {
			MediaList list = new MediaList(response.getResponseBodyAsJSON());
			bundle.putParcelable("com.drarivio.private.bundle.KEY_RESPONSE", list);
		} catch (Exception e) {
			Log.e(TAG, "Error on get media", e);
		}
		return response;
	}
}
