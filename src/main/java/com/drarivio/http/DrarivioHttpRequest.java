/*
 * Wraps one httpclient request built by DrarivioHttp: the constructor copies the headers onto it,
 * expecting() may widen the accepted status codes, and send() executes it on the shared client and
 * returns a DrarivioHttpResponse or throws HttpResponseException.
 */
package com.drarivio.http;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * One request on the shared client, made by DrarivioHttp. send() accepts only the expected
 * status codes, by default 200.
 */
public class DrarivioHttpRequest {

	private final AbstractHttpClient client;
	private Integer[] expected = { HttpStatus.SC_OK };
	protected HttpRequestBase request;

	/**
	 * Leaves request null; a subclass using it must set request before send().
	 */
	protected DrarivioHttpRequest(AbstractHttpClient client) {
		this.client = client;
	}

	/**
	 * A request of any method, with the given headers set.
	 */
	DrarivioHttpRequest(AbstractHttpClient client, HttpRequestBase request, Map<String, String> headers) {
		this(client);
		this.request = request;
		for (String key : headers.keySet()) {
			request.setHeader(key, headers.get(key));
		}
	}

	/**
	 * The status codes send() accepts; null means 200 only.
	 */
	public void expecting(Integer... codes) {
		// Called with no codes at all, the array is empty and send() then rejects every status.
		expected = codes != null ? codes : new Integer[] { HttpStatus.SC_OK };
	}

	/**
	 * Executes the request and buffers the body. Any other status code than the expected ones
	 * throws HttpResponseException, after the body is discarded.
	 */
	public DrarivioHttpResponse send() throws IOException {
		HttpResponse response = client.execute(request);
		int code = response.getStatusLine().getStatusCode();
		// code is boxed to Integer, so the list lookup compares by value; e.g. after
		// expecting(200, 204), a 204 passes and a 404 throws.
		if (!Arrays.asList(expected).contains(code)) {
			// Consuming the body releases the connection back to the pool; without it the pooled
			// connection would stay leased.
			EntityUtils.consume(response.getEntity());
			throw new HttpResponseException(code, String.format("%s %s", request.getMethod(), request.getURI()));
		}
		return new DrarivioHttpResponse(response);
	}
}
