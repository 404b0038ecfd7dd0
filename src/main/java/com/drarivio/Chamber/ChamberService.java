/*
 * Extends the business service's custom request: after the base class fills the result bundle, the
 * JSON string under KEY_RESPONSE is parsed and replaced with a CategoryRequest parcelable. A parse
 * or construction failure is only logged and leaves the bundle as the base class filled it.
 */
package com.drarivio.Chamber;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.drarivio.base.services.DrarivioBusinessService;
import com.drarivio.http.DrarivioHttpResponse;

import java.io.IOException;

import org.json.JSONObject;

public class ChamberService extends DrarivioBusinessService {

	@Override
	protected DrarivioHttpResponse executeCustomService(Intent i, Bundle result)
			throws IOException {
		
		// The base call must run first, because it puts the JSON string that is then parsed.
		DrarivioHttpResponse response = super.executeCustomService(i, result);
		try {
			JSONObject joResponse = 
			new JSONObject((String)result.getString("com.drarivio.private.bundle.KEY_RESPONSE"));
			
			Parcelable p = new CategoryRequest(joResponse);
			result.putParcelable("com.drarivio.private.bundle.KEY_RESPONSE", p);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return response;
	}
}
