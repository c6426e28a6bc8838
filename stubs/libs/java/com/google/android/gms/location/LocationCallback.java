// Stands in for com.google.android.gms.location.LocationCallback (Google Play services location).
// A plain stand-in, not the real library.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
