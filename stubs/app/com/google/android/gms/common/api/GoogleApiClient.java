package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * Stand-in for Play services' GoogleApiClient: connect() reports onConnected on the main thread, as
 * the real client does once it is connected. The location calls go to the device's LocationManager.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		Context context;
		ConnectionCallbacks callbacks;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			this.callbacks = callbacks;
			return this;
		}

		// Never called back: connecting to the device cannot fail.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, callbacks);
		}
	}

	Context context;
	ConnectionCallbacks callbacks;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean isConnected;

	Runnable connected = new Runnable() {
		@Override
		public void run() {
			isConnected = true;
			if (callbacks != null) callbacks.onConnected(null);
		}
	};

	GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
		this.context = context;
		this.callbacks = callbacks;
	}

	public Context getContext() {
		return context;
	}

	public void connect() {
		handler.post(connected);
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void disconnect() {
		handler.removeCallbacks(connected);
		isConnected = false;
	}
}
