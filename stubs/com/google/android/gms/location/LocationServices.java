// Stand-in for Google Play services' LocationServices: the entry to the location APIs. The fused
// location provider lives in the Play services host program and is not available here; the client
// given out hands on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
