// Stands in for com.google.android.gms.location.LocationRequest (Google Play services location).
// A plain stand-in, not the real library: it only holds the interval and priority that
// FusedLocationProviderClient hands on to Android's LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // the defaults of the real class: one hour, balanced power (102)
    private long interval = 60 * 60 * 1000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * Not kept: LocationManager takes only the interval.
     */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
