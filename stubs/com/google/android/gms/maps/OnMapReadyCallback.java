// Stand-in for Google Play services' OnMapReadyCallback: told when a MapView's GoogleMap can be
// used. The real map renderer lives in the Play services host program and is not available here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
