/* Stand-in for fused location's LocationCallback (see LocationServices). */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
        // Optional in the real API; the app's override does the work.
    }
}
