// Stand-in for Google Play services' FusedLocationProviderClient. The fused location provider lives
// in the Play services host program and is not available here, so this hands on to the platform
// LocationManager's GPS provider: every GPS fix reaches the registered LocationCallback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public final class FusedLocationProviderClient {
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known GPS fix, or null if there is none. Needs the location permission. */
    public Task<Location> getLastLocation() {
        return new Task<Location>(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    }

    /**
     * Delivers each GPS fix to callback on looper. Registering the same callback again replaces its
     * earlier registration. Needs the location permission (SecurityException otherwise).
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(location));
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
        callback.listener = listener;
    }

    public void removeLocationUpdates(LocationCallback callback) {
        if (callback.listener != null) {
            locationManager.removeUpdates(callback.listener);
            callback.listener = null;
        }
    }
}
