// Stand-in for Google Play services' LocationCallback: receives the fixes asked for with
// FusedLocationProviderClient.requestLocationUpdates. The fused location provider lives in the
// Play services host program and is not available here.
package com.google.android.gms.location;

import android.location.LocationListener;

public abstract class LocationCallback {
    // The platform listener that carries fixes to this callback while it is registered.
    LocationListener listener;

    public void onLocationResult(LocationResult result) {
    }
}
