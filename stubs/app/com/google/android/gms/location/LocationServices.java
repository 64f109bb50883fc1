package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationServices: the fused location and settings APIs, both of
 * which answer from the device's LocationManager.
 */
public class LocationServices {

	public static final Object API = new Object();

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static final SettingsApi SettingsApi = new SettingsApi();
}
