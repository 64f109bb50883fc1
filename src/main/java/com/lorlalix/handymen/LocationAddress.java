/*
 * Reverse-geocodes one point on a new thread and posts the outcome to the given Handler, so the
 * reply is handled on that handler's thread rather than the worker's. Only the first match is
 * used, with its address lines joined by ", ". Any exception is swallowed and reported the same
 * way as a miss.
 */
package com.lorlalix.handymen;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of a location in a background thread. The handler gets what=1 with
 * the address under "address", or what=0 when none was found.
 */
public class LocationAddress {

	public static void getAddressFromLocation(final double latitude, final double longitude, final Context context,
			final Handler handler) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String result = null;
				try {
					Geocoder geocoder = new Geocoder(context, Locale.getDefault());
					List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (addresses != null && addresses.size() > 0) {
						Address address = addresses.get(0);
						StringBuilder sb = new StringBuilder();
						// The index is inclusive. With -1 (no lines) the loop is skipped and
						// result stays null. Lines "12 High St" and "Harare" give "12 High St,
						// Harare".
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							if (i > 0) {
								sb.append(", ");
							}
							sb.append(address.getAddressLine(i));
						}
						if (sb.length() > 0) {
							result = sb.toString();
						}
					}
				} catch (Exception ex) {
				}

				Message message = Message.obtain(handler);
				if (result != null) {
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putString("address", result);
					message.setData(bundle);
				} else {
					message.what = 0;
				}
				message.sendToTarget();
			}
		};
		thread.start();
	}
}
