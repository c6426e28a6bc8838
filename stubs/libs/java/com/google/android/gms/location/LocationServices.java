// Stands in for com.google.android.gms.location.LocationServices (Google Play services location).
// A plain stand-in, not the real library: its client uses Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
