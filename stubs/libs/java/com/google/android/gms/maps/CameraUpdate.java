// Stands in for com.google.android.gms.maps.CameraUpdate (Google Maps Android API, Play services).
// A plain stand-in, not the real library: the camera position that the update moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
