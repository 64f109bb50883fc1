package com.lorlalix.handymen;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Initialises Parse before any screen runs, so MainActivity's ParsePush.subscribeInBackground and
 * CustomPushReceiver can use it, and saves this device's installation. With the handymen.host
 * setting Parse goes to the stand-in at /parse/ on that host; without it, to Parse's own server.
 */
public class HandymenApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		Parse.Configuration.Builder configuration = new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key));
		if (ConnProperties.LOCAL != null) {
			configuration.server("http://" + ConnProperties.LOCAL + "/parse/");
		}
		Parse.initialize(configuration.build());
		ParseInstallation.getCurrentInstallation().saveInBackground();
	}
}
