// Stand-in for Google Play services' GroundOverlayOptions: the description of a ground overlay.
// The project only declares a field of this type and calls no member. The real map renderer lives
// in the Play services host program and is not available here.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
}
