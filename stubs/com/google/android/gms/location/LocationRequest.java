// Stand-in for Google Play services' LocationRequest: how often and how precisely location updates
// are wanted. The fused location provider lives in the Play services host program and is not
// available here; the stand-in FusedLocationProviderClient hands every GPS fix on, so these wishes
// are accepted and not used.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
