/*
 * Builds device registration and unregistration request URIs on top of the security-token URI
 * builder inherited from DrarivioQueryBuilder, returning each URI inside a QueryInfo.
 */
package com.drarivio.c2dmsupport;

import android.net.Uri;

import com.drarivio.util.DrarivioQueryBuilder;

public class PushNotificationQueryBuilder extends DrarivioQueryBuilder {


	// builds the registerDevice request with the device id and optional payload
	public static QueryInfo buildRegisterDeviceUri(UriInfo info,
			String securityToken, String deviceId, String payload) {

		QueryInfo ret = new QueryInfo(0);
		Uri.Builder b = buildUriWithSecToken(info, "registerDevice",
				securityToken);
		b.appendQueryParameter("deviceId", deviceId);
		// When payload is null, the parameter is omitted, so only deviceId is added beyond the
		// token URI.
		if (payload != null) {
			b.appendQueryParameter("payload", payload);
		}
		ret.setDrarivioUri(b.build());
		return ret;
	}

	// builds the unregisterDevice request
	public static QueryInfo buildUnregisterDeviceUri(UriInfo info,
			String securityToken) {

		QueryInfo ret = new QueryInfo(0);
		Uri.Builder b = buildUriWithSecToken(info, "unregisterDevice",
				securityToken);
		ret.setDrarivioUri(b.build());
		return ret;
	}

}
