// Stand-in for Google Play services' CameraUpdateFactory: makes camera changes for a GoogleMap. The
// real map renderer lives in the Play services host program and is not available here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    /** Looks at target with the given zoom; the current tilt and bearing stay. */
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(null, target, zoom);
    }

    /** Replaces the whole camera position. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0);
    }
}
