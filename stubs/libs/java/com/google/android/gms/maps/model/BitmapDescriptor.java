// Stands in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API, Play
// services). A plain stand-in, not the real library: it names the drawable resource of a marker
// icon; two descriptors of the same resource are equal.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
