/*
 * Stand-in for the Graph API server (a server not to be had here): a small HTTP server on
 * 127.0.0.1 that knows its users by access token. GET me answers the user's JSON; a POST to
 * me/<edge> stores its form fields for that user and answers a new id; GET me/<edge> answers
 * {"data": [what was stored there]}; an unknown token gets an error.
 */
package com.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class GraphServer {
	private final HttpServer server;
	private final Map<String, JSONObject> usersByToken;
	private final Map<String, JSONArray> edges = new HashMap<String, JSONArray>();
	private int lastId;

	/** Starts on a free port of 127.0.0.1 with the given users, each under its access token. */
	public GraphServer(Map<String, JSONObject> usersByToken) throws IOException {
		this.usersByToken = usersByToken;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The address for the system property "facebook.graph". */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		boolean post = "POST".equals(exchange.getRequestMethod());
		String form = post ? new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next()
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = new HashMap<String, String>();
		for (String field : form.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
		}
		JSONObject user = usersByToken.get(fields.remove("access_token"));
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
		int status = 200;
		JSONObject reply;
		try {
			if (user == null || !path[0].equals("me")) {
				status = 400;
				reply = new JSONObject().put("error", new JSONObject().put("type", "OAuthException")
						.put("message", user == null ? "Invalid OAuth access token" : "Unknown path " + path[0]));
			} else if (path.length == 1) {
				reply = user;
			} else {
				String key = user.optString("id") + "/" + path[1];
				if (!edges.containsKey(key)) {
					edges.put(key, new JSONArray());
				}
				if (post) {
					String id = String.valueOf(++lastId);
					edges.get(key).put(new JSONObject(fields).put("id", id));
					reply = new JSONObject().put("id", id);
				} else {
					reply = new JSONObject().put("data", edges.get(key));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
