/*
 * Serves as both the success and the error listener of one Volley request. Each path ends in call,
 * which invokes either onCompleted or onFailed on target with one argument, so only one of them
 * runs per answer. toBean is static and turns a JSON object into a bean by matching setter names
 * to keys.
 */
package com.solnovik.confpal.c.util;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Hands a server answer (sent by AsyncRunner) back to a screen by reflection: the completed
 * method gets the answer's node jsonNode as it is (the text for SimpleMessage), or a beanClass bean
 * filled from it when it is an object; the failed method gets a ConfpalException when the answer is
 * {"error": "..."}, is no JSON, or the request failed. resultKind and x are not used.
 */
public class ConfpalListenerWithMethod<T> implements Response.Listener<String>, Response.ErrorListener {
	private final Object target;
	private final String jsonNode;
	private final Class<?> beanClass;
	private final Method onCompleted;
	private final Method onFailed;

	public ConfpalListenerWithMethod(Object target, int resultKind, String jsonNode, Class<?> beanClass, int x,
			Method onCompleted, Method onFailed) {
		this.target = target;
		this.jsonNode = jsonNode;
		this.beanClass = beanClass;
		this.onCompleted = onCompleted;
		this.onFailed = onFailed;
	}

	@Override
	public void onResponse(String answer) {
		Object value;
		try {
			JSONObject json = new JSONObject(answer);
			if (json.has("error")) {
				call(onFailed, new ConfpalException(json.optString("error")));
				return;
			}
			// A missing or JSON null node gives null, so onCompleted then receives null rather
			// than a failure.
			Object node = json.isNull(jsonNode) ? null : json.get(jsonNode);
			// Only a JSON object becomes a bean; an array, string, number or boolean goes to
			// onCompleted unchanged.
			value = node instanceof JSONObject ? toBean((JSONObject) node, beanClass) : node;
		} catch (Exception e) {
			call(onFailed, new ConfpalException(e.getMessage()));
			return;
		}
		// Called outside the try, so an exception thrown by onCompleted is logged by call and is
		// never turned into an onFailed call.
		call(onCompleted, value);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		String message = error.getMessage();
		try {
			message = new JSONObject(new String(error.networkResponse.data, "UTF-8")).getString("error");
		} catch (Exception e) {
			// no error answer from the server: keep Volley's message
		}
		call(onFailed, new ConfpalException(message != null ? message : error.toString()));
	}

	private void call(Method m, Object arg) {
		if (m == null)
			return;
		try {
			// Lets the callbacks be private methods of the target.
			m.setAccessible(true);
			m.invoke(target, arg);
		} catch (Exception e) {
			Log.e("ConfpalListener", "callback " + m.getName() + ": " + e);
		}
	}

	/**
	 * A bean of type filled from the object: each setXxxYyy(int|long|boolean|String) setter takes the
	 * value of key "xxx_yyy" (the server's column names) when the object has one.
	 */
	public static <B> B toBean(JSONObject o, Class<B> type) throws Exception {
		// Needs a no-argument constructor that reflection can reach; otherwise the exception
		// reaches onResponse, which reports it through onFailed.
		B bean = type.getDeclaredConstructor().newInstance();
		for (Method m : type.getMethods()) {
			if (!m.getName().startsWith("set") || m.getParameterTypes().length != 1)
				continue;
			// Example: setContactUserId gives "ContactUserId", then "Contact_User_Id", then
			// "contact_user_id".
			String key = m.getName().substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
			Class<?> p = m.getParameterTypes()[0];
			// Skips keys that are absent or JSON null, so those fields keep their defaults.
			if (o.isNull(key))
				continue;
			// Setters of other types are skipped. A boolean is true for JSON true or any nonzero
			// number, so 1 and 0 work too.
			if (p == int.class)
				m.invoke(bean, o.optInt(key));
			else if (p == long.class)
				m.invoke(bean, o.optLong(key));
			else if (p == boolean.class)
				m.invoke(bean, o.optBoolean(key) || o.optInt(key) != 0);
			else if (p == String.class)
				m.invoke(bean, o.optString(key));
		}
		return bean;
	}
}
