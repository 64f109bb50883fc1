package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationRequest: the stand-in never requests updates and its
 * settings check asks only whether a provider is on, so the values set here are not used.
 */
public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}
}
