// Stand-in for Google Play services' SupportMapFragment, a fragment holding a map. The project only
// declares a field of this type and calls no member. The real map renderer lives in the Play
// services host program and is not available here.
package com.google.android.gms.maps;

public final class SupportMapFragment {
}
