package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' LocationSettingsResult: the status of a settings check.
 */
public class LocationSettingsResult {

	final Status status;

	public LocationSettingsResult(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public LocationSettingsStates getLocationSettingsStates() {
		return new LocationSettingsStates();
	}
}
