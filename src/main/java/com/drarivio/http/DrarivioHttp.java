/*
 * Static factory for requests on one pooled DefaultHttpClient: get, post and delete build a
 * DrarivioHttpRequest bound to that client with the default headers applied, and the caller runs
 * it with send(). The client's https scheme goes through TlsSocketFactory, and setContext followed
 * by updateProxySettings points all later traffic at the system proxy.
 */
package com.drarivio.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;

/**
 * Makes every HTTP request of the app on one shared client. Its pooled connection manager lets
 * requests run on many threads at once.
 */
@SuppressWarnings("deprecation")
public final class DrarivioHttp {

	/**
	 * Built once at class load; being static and pooled, its connections are reused across all
	 * requests and threads.
	 */
	private static final AbstractHttpClient sClient = new DefaultHttpClient(new PoolingClientConnectionManager(schemes()));
	/**
	 * Headers set on every request; a header a caller passes replaces the one of the same name.
	 */
	private static final HashMap<String, String> sDefaultHeaders = new HashMap<String, String>();
	private static Context sContext;

	private DrarivioHttp() {}

	/**
	 * http as httpclient sets it up, https on TlsSocketFactory.
	 */
	private static SchemeRegistry schemes() {
		SchemeRegistry r = SchemeRegistryFactory.createDefault();
		// Registering under the name "https" replaces the default https scheme from
		// createDefault(), so every https URL goes through TlsSocketFactory, on port 443 unless
		// the URL names another.
		r.register(new Scheme("https", 443, new TlsSocketFactory()));
		return r;
	}

	public static DrarivioHttpRequest get(String url) {
		return get(url, null);
	}

	/**
	 * @param headers added to the default headers; may be null.
	 */
	public static DrarivioHttpRequest get(String url, HashMap<String, String> headers) {
		// A fresh map per call, so caller headers never enter the shared defaults; e.g. defaults
		// {A:1} and caller {A:2, B:3} send A:2 and B:3.
		HashMap<String, String> all = new HashMap<String, String>(sDefaultHeaders);
		if (headers != null) {
			all.putAll(headers);
		}
		return new DrarivioHttpRequest(sClient, new HttpGet(url), all);
	}

	/**
	 * @param entity the body, or null for none.
	 */
	public static DrarivioHttpRequest post(String url, HttpEntity entity) {
		return new HttpPost(sClient, url, entity, sDefaultHeaders);
	}

	public static DrarivioHttpRequest delete(String url) {
		return new DrarivioHttpRequest(sClient, new HttpDelete(url), sDefaultHeaders);
	}

	/**
	 * The context updateProxySettings reads the system proxy through.
	 */
	public static synchronized void setContext(Context context) {
		// Synchronized with updateProxySettings, so the context cannot change in the middle of a
		// proxy update.
		sContext = context;
	}

	/**
	 * Sends every later request through the system's current HTTP proxy, or directly when there
	 * is none or no context was set.
	 */
	public static synchronized void updateProxySettings() {
		ProxyInfo proxy = null;
		if (sContext != null) {
			// getDefaultProxy() gives the proxy the platform currently applies, or null when there
			// is none.
			proxy = ((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getDefaultProxy();
		}
		if (proxy != null && proxy.getHost() != null) {
			// Set on the shared client's parameters, so it applies to every request executed after
			// this, from any thread.
			sClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy.getHost(), proxy.getPort()));
		} else {
			// Removing the parameter restores direct connections.
			sClient.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}
}
