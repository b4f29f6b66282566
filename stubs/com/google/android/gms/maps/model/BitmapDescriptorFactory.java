// Stand-in for Google Play services' BitmapDescriptorFactory: makes the descriptors of marker
// images. The real factory needs the Play services map renderer, which is not available here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0f;
    public static final float HUE_YELLOW = 60f;
    public static final float HUE_BLUE = 240f;

    /** The default pin in the given hue (0..360). */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    /** The image of a drawable resource. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(-1, resourceId);
    }
}
