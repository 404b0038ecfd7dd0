/*
 * Builds an Apache POST carrying the given body, asking for JSON, with caller-supplied default
 * headers added last.
 */
package com.drarivio.http;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.impl.client.AbstractHttpClient;

class HttpPost extends DrarivioHttpRequest {

	HttpPost(AbstractHttpClient client, String url, HttpEntity entity, HashMap<String, String> defaultHeaders) {
		super(client);

		request = new org.apache.http.client.methods.HttpPost(url);
		((HttpEntityEnclosingRequest)request).setEntity(entity);
		
		// Content type is taken from the entity
		if ( entity != null ) {
			// A null entity sets no Content-Type.
			request.setHeader("Content-Type", entity.getContentType().getValue());
		}
		request.setHeader("Accept", "application/json"); 

		// setHeader replaces existing values, so defaults override same-named headers.
		for ( String key : defaultHeaders.keySet() ) {
			request.setHeader(key, defaultHeaders.get(key));
		}
	}

}
