/*
 * Declares a location source that is started and stopped, answers for a current or possibly stale
 * fix, and reports updates.
 */
package com.lorlalix.handymen;

import android.location.Location;

public interface LocationTracker {
	Location getPossiblyStaleLocation();
	boolean hasPossiblyStaleLocation();
	Location getLocation();
	boolean hasLocation();
	void start();
	void stop();
	void start(LocationUpdateListener listener);
	
	interface LocationUpdateListener {
		void onUpdate(Location rawLocation, long rawLocationAge, Location decayingEffectiveLocation, long aggregationAge);
	}
}
