package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsStates: the code asks for it but reads nothing from it.
 */
public class LocationSettingsStates {
}
