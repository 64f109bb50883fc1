package com.facebook;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's Profile: the signed-in account. Its picture is the Graph
 * picture, at the host of the handymen.host setting when it is set.
 */
public class Profile {

	static Profile currentProfile;

	final String id;

	public Profile(String id) {
		this.id = id;
	}

	public static Profile getCurrentProfile() {
		return currentProfile;
	}

	public static void setCurrentProfile(Profile profile) {
		currentProfile = profile;
	}

	public Uri getProfilePictureUri(int width, int height) {
		String host = System.getProperty("handymen.host");
		return Uri.parse((host != null ? "http://" + host : "https://graph.facebook.com") + "/" + id + "/picture?width=" + width + "&height=" + height);
	}
}
