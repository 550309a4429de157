/*
 * Builds one Volley string request from a URL, optional parameters and a method name, and queues
 * it with one listener that handles both the answer and the failure.
 */
package com.solnovik.confpal.c.util;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.solnovik.confpal.c.DataLoader;

/**
 * Sends the screens' requests to the server through DataLoader's queue.
 */
public class AsyncRunner {

	/**
	 * Sends a GET or POST to url (which already has a query); params, when given, are appended
	 * with "&amp;". The answer, or the failure, goes to the listener. kind is not used.
	 */
	public static void request(int kind, String url, ConfpalParameters params, String httpMethod,
			ConfpalListenerWithMethod<?> listener) {
		if (params != null)
			url += (url.indexOf('?') < 0 ? "?" : "&") + params.toQueryString();
		// Any method other than POST, including null, becomes GET; params always go in the URL,
		// also for POST.
		StringRequest request = new StringRequest("POST".equalsIgnoreCase(httpMethod) ? Request.Method.POST
				: Request.Method.GET, url, listener, listener);
		request.setShouldCache(false);
		DataLoader.queue().add(request);
	}
}
