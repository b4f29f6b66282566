// Stand-in for Google Play services' CameraUpdate: a change of the map camera, made by
// CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera. The real map renderer
// lives in the Play services host program and is not available here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    // Either a whole new position, or a target and zoom that keep the current tilt and bearing.
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
