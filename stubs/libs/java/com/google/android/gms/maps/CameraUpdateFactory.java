// Stands in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps Android API, Play
// services). A plain stand-in, not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(CameraPosition.fromLatLngZoom(latLng, zoom));
    }
}
