package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest: the "me" request answers the fields asked for
 * from the account that the run supplies (system properties handymen.fb.<field>; "name" is the
 * first and last name). A field the run does not supply is left out, as Graph leaves out what it
 * may not share. The answer comes on the main thread.
 */
public class GraphRequest {

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	final GraphJSONObjectCallback callback;
	Bundle parameters = new Bundle();

	GraphRequest(GraphJSONObjectCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		final JSONObject json = new JSONObject();
		try {
			for (String field : parameters.getString("fields", "id,name").split(",")) {
				String value = System.getProperty("handymen.fb." + field);
				if (field.equals("name") && value == null && System.getProperty("handymen.fb.first_name") != null) {
					value = System.getProperty("handymen.fb.first_name") + " " + System.getProperty("handymen.fb.last_name", "");
				}
				if (value != null) json.put(field, value.trim());
			}
		} catch (JSONException e) {
			throw new FacebookException(e.getMessage());
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(json, new GraphResponse());
			}
		});
	}
}
