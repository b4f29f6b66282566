// Stand-in for Google Play services' GroundOverlay: an image laid on the map. The project only
// declares a field of this type and calls no member. The real map renderer lives in the Play
// services host program and is not available here.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
}
