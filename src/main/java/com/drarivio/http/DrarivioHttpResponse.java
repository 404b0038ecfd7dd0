/*
 * Wraps an Apache HttpResponse and buffers its entity when built, so the body can be read as a
 * stream, string, JSON object, JSON array or bytes. The status code and header lookups read the
 * wrapped response directly.
 */
package com.drarivio.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrarivioHttpResponse {

	private HttpResponse response;
	private HttpEntity entity;

	public DrarivioHttpResponse(HttpResponse response) throws IOException {
		this.response = response;

		// Buffering holds the body in memory so it can be read more than once; with no entity, the
		// entity field stays null.
		HttpEntity temp = response.getEntity();
		if ( temp != null ) {
			entity = new BufferedHttpEntity(temp);
		}
	}
	
	public HttpResponse unwrap() {
		return response;
	}
	
	public InputStream getResponseBody() throws IOException {
		return entity.getContent();
	}

	public String getResponseBodyAsString() throws IOException {
		// UTF-8 is used only when the entity declares no charset of its own.
		return EntityUtils.toString(entity, "UTF-8");
	}

	public JSONObject getResponseBodyAsJSON() throws ParseException, JSONException, IOException {
		return new JSONObject(EntityUtils.toString(entity, "UTF-8"));
	}

	public JSONArray getResponseBodyAsJSONArray() throws ParseException, JSONException, IOException {
		return new JSONArray(EntityUtils.toString(entity, "UTF-8"));
	}
	
	public byte[] getResponseAsBytes() throws IOException {
		return EntityUtils.toByteArray(entity);
	}
	
	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}
	
	public String getHeader(String header) {
		// Returns null for an absent header, otherwise the first value of any repeats.
		return ! response.containsHeader(header) ? null : response.getFirstHeader(header).getValue();
	}

}
