// Stands in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API, Play
// services). A plain stand-in, not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
