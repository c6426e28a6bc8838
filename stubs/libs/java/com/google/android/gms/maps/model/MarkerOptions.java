// Stands in for com.google.android.gms.maps.model.MarkerOptions (Google Maps Android API, Play
// services). A plain stand-in, not the real library.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Not kept: nothing reads a marker's snippet.
     */
    public MarkerOptions snippet(String snippet) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Not kept: the placeholder map draws no markers.
     */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }
}
