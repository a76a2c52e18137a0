/* Stand-in for fused location's LocationRequest (see LocationServices). */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** LocationManager delivers no faster than the interval, so this needs no keeping. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** The GPS provider is already the most accurate one. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
