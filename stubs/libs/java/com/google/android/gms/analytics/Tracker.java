// Stands in for com.google.android.gms.analytics.Tracker (Google Analytics v4, Play services).
// A plain stand-in, not the real library: it records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }
}
