package com.lorlalix.handymen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the Parse server, at /parse/ on the stand-in HTTP server: it takes the app's
 * installation saves (POST classes/_Installation, then PUT classes/_Installation/<objectId>),
 * applies their fields and operations (the channels come as AddUnique), answers as Parse does and
 * keeps the installations, so a test can read the channels a device subscribed to. Delivering a
 * push is the device's part: tests send com.parse.push.intent.RECEIVE to the app themselves.
 */
public class ParseStandIn implements TestEnvironmentLifecyclePlugin {

	/** The saved installations by objectId. */
	public static final Map<String, JSONObject> installations = new LinkedHashMap<String, JSONObject>();

	public static void start(HttpServer server) {
		server.createContext("/parse/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/parse/".length());
				int status;
				JSONObject answer = new JSONObject();
				try {
					String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
					JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
					String now = now();
					synchronized (installations) {
						if (path.equals("classes/_Installation") && exchange.getRequestMethod().equals("POST")) {
							String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
							JSONObject installation = new JSONObject();
							apply(installation, body);
							installation.put("objectId", objectId);
							installation.put("createdAt", now);
							installation.put("updatedAt", now);
							installations.put(objectId, installation);
							answer.put("objectId", objectId);
							answer.put("createdAt", now);
							status = 201;
						} else if (path.startsWith("classes/_Installation/") && exchange.getRequestMethod().equals("PUT")
								&& installations.containsKey(path.substring("classes/_Installation/".length()))) {
							JSONObject installation = installations.get(path.substring("classes/_Installation/".length()));
							apply(installation, body);
							installation.put("updatedAt", now);
							answer.put("updatedAt", now);
							status = 200;
						} else {
							answer.put("code", 101);
							answer.put("error", "object not found for " + exchange.getRequestMethod() + " " + path);
							status = 404;
						}
					}
				} catch (JSONException e) {
					status = 400;
					answer = new JSONObject();
				}
				byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
	}

	/** The channels of the installation with this installationId (ParseInstallation.getInstallationId()). */
	public static List<String> channels(String installationId) {
		List<String> channels = new ArrayList<String>();
		synchronized (installations) {
			for (JSONObject installation : installations.values()) {
				if (installationId.equals(installation.optString("installationId"))) {
					JSONArray array = installation.optJSONArray("channels");
					for (int i = 0; array != null && i < array.length(); i++) {
						channels.add(array.optString(i));
					}
				}
			}
		}
		return channels;
	}

	/**
	 * Parse may be initialised once per process, which an app does in its Application; Robolectric
	 * starts a new Application for each test in the same process, so before each one this resets
	 * Parse (listed in META-INF/services as a Robolectric plugin).
	 */
	@Override
	public void onSetupApplicationState() {
		try {
			Class<?> parse = Class.forName("com.parse.Parse", true, Thread.currentThread().getContextClassLoader());
			// Parse.destroy() drops the plugins; its queue belongs to the Application that is gone.
			Field queue = parse.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			Method destroy = parse.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Sets plain values; applies Parse's Delete, Add, AddUnique and Remove operations.
	static void apply(JSONObject object, JSONObject body) throws JSONException {
		JSONArray keys = body.names();
		for (int k = 0; keys != null && k < keys.length(); k++) {
			String key = keys.getString(k);
			Object value = body.get(key);
			String op = value instanceof JSONObject ? ((JSONObject) value).optString("__op", null) : null;
			if (op == null) {
				object.put(key, value);
			} else if (op.equals("Delete")) {
				object.remove(key);
			} else {
				List<Object> list = new ArrayList<Object>();
				JSONArray current = object.optJSONArray(key);
				for (int i = 0; current != null && i < current.length(); i++) list.add(current.get(i));
				JSONArray objects = ((JSONObject) value).getJSONArray("objects");
				for (int i = 0; i < objects.length(); i++) {
					if (op.equals("Remove")) list.remove(objects.get(i));
					else if (op.equals("Add") || !list.contains(objects.get(i))) list.add(objects.get(i));
				}
				object.put(key, new JSONArray(list));
			}
		}
	}

	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
