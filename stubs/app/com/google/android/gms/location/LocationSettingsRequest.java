package com.google.android.gms.location;

/**
 * Stand-in for Play services' LocationSettingsRequest: the stand-in's settings check asks only
 * whether a provider is on, so the requests added here are not used.
 */
public class LocationSettingsRequest {

	public static class Builder {

		public Builder addLocationRequest(LocationRequest request) {
			return this;
		}

		public Builder setAlwaysShow(boolean show) {
			return this;
		}

		public LocationSettingsRequest build() {
			return new LocationSettingsRequest();
		}
	}
}
