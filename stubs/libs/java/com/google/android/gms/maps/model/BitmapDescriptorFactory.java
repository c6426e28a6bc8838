// Stands in for com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Maps Android API,
// Play services). A plain stand-in, not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
