// Stands in for com.google.android.gms.maps.model.Marker (Google Maps Android API, Play services).
// A plain stand-in, not the real library: a marker keeps what its MarkerOptions gave it.
// getIcon() is the stand-in's own (the real Marker has no getter for its icon).
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
