package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK: signing in takes the account that the run supplies in system
 * properties (handymen.fb.id, handymen.fb.first_name, handymen.fb.last_name, handymen.fb.email),
 * so there is nothing to set up.
 */
public class FacebookSdk {

	public static void sdkInitialize(Context context) {
	}
}
