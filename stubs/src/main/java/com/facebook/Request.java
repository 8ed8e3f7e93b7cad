/*
 * Stand-in for the Facebook SDK's Request (the SDK these files call is not served): sends one
 * request over HTTP, with the session's access token, to the Graph address that the system
 * property "facebook.graph" gives.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Scanner;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private GraphObject graphObject;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this(session, graphPath, parameters, httpMethod, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** GET me: the callback gets the user, or null when the Graph answered an error. */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted(response.error == null ? GraphObjectWrapper.wrap(response.json) : null, response);
			}
		});
	}

	public void setGraphObject(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	/** Sends the request on the calling thread and calls its callback there. */
	public static Response executeAndWait(Request request) {
		Response response = request.send();
		request.complete(response);
		return response;
	}

	Response send() {
		Bundle form = parameters == null ? new Bundle() : new Bundle(parameters);
		if (graphObject != null) {
			JSONObject properties = graphObject.getInnerJSONObject();
			for (Iterator<String> keys = properties.keys(); keys.hasNext();) {
				String key = keys.next();
				form.putString(key, String.valueOf(properties.opt(key)));
			}
		}
		return send(session.getAccessToken(), graphPath, form, httpMethod);
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	/** Sends the params and the access token as a form, and reads the JSON reply. */
	public static Response send(String accessToken, String graphPath, Bundle params, HttpMethod httpMethod) {
		try {
			StringBuilder form = new StringBuilder("access_token=" + URLEncoder.encode(String.valueOf(accessToken), "UTF-8"));
			for (String key : params.keySet()) {
				form.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
			}
			String address = System.getProperty("facebook.graph", "https://graph.facebook.com/") + graphPath;
			HttpURLConnection connection;
			if (httpMethod == HttpMethod.GET) {
				connection = (HttpURLConnection) new URL(address + "?" + form).openConnection();
			} else {
				connection = (HttpURLConnection) new URL(address).openConnection();
				connection.setDoOutput(true);
				connection.getOutputStream().write(form.toString().getBytes("UTF-8"));
			}
			InputStream reply = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			JSONObject json = new JSONObject(new Scanner(reply, "UTF-8").useDelimiter("\\A").next());
			JSONObject error = json.optJSONObject("error");
			return new Response(json, error == null ? null : error.optString("message"));
		} catch (IOException e) {
			return new Response(null, e.toString());
		} catch (JSONException e) {
			return new Response(null, e.toString());
		}
	}
}
