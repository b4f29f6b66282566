// Stand-in for Google Play services' BitmapDescriptor: names a marker image, either the default
// pin in a hue or a drawable resource. The real images are drawn by the Play services map
// renderer, which is not available here, so nothing is decoded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;
    final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
