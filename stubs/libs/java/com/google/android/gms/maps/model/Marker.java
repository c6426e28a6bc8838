// Stands in for com.google.android.gms.maps.model.Marker (Google Maps Android API, Play services).
// A plain stand-in, not the real library: a marker keeps what its MarkerOptions gave it.
// getIcon() is the stand-in's own (the real Marker has no getter for its icon).
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
