// Stand-in for Google Play services' LocationResult: the fix handed to a LocationCallback. The
// fused location provider lives in the Play services host program and is not available here.
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
