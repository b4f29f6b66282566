package com.garmelin.antennatool2;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Geometry on a sphere of radius 6371 km (angles in degrees, distances in km), the sector text
 * used by the sector dialog, and the flag of the track-logging service.
 */
public class utils {

    static final double EARTH_RADIUS = 6371.0;
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    /**
     * Latitude of the point reached from lat/lon after distance km along the great circle that
     * leaves at bearing (degrees clockwise from north).
     */
    public double destLat(double lat, double lon, double bearing, double distance) {
        double d = distance / EARTH_RADIUS;
        double phi1 = Math.toRadians(lat);
        double theta = Math.toRadians(bearing);
        return Math.toDegrees(Math.asin(Math.sin(phi1) * Math.cos(d) + Math.cos(phi1) * Math.sin(d) * Math.cos(theta)));
    }

    /**
     * Longitude of the same point as destLat, brought into -180..180.
     */
    public double destLon(double lat, double lon, double bearing, double distance) {
        double d = distance / EARTH_RADIUS;
        double phi1 = Math.toRadians(lat);
        double phi2 = Math.toRadians(destLat(lat, lon, bearing, distance));
        double theta = Math.toRadians(bearing);
        double lambda2 = Math.toRadians(lon) + Math.atan2(Math.sin(theta) * Math.sin(d) * Math.cos(phi1),
                Math.cos(d) - Math.sin(phi1) * Math.sin(phi2));
        return (Math.toDegrees(lambda2) + 540) % 360 - 180;
    }

    /**
     * Initial great-circle bearing from point 1 to point 2, in 0..360 degrees.
     */
    public double getBearing(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Great-circle distance in km (haversine).
     */
    public double getDistance(double lat1, double lon1, double lat2, double lon2) {
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The "(start° - end°)" text of a sector. With width true, from is a width centred on azimuth;
     * otherwise from and to are the ends. Both ends are brought into 0..360 by (x + 360) % 360, as
     * fragment_map.opis_sektora does: azimuth 0, width 60 gives "(330.0° - 30.0°)".
     */
    public String opis_sektora(double azimuth, double from, double to, boolean width) {
        double start, end;
        if (width) { start = azimuth - from / 2; end = azimuth + from / 2; }
        else { start = from; end = to; }

        double from2 = (start + 360) % 360;
        double to2 = (end + 360) % 360;
        return "(" + from2 + "° - " + to2 + "°)";
    }

    /**
     * Degrees swept clockwise from start to stop, which the sector arcs step through: 60 to 120
     * and 320 to 20 both give 60, and a width of 360 or more stays whole.
     */
    public static double arc(double start, double stop) {
        return stop < start ? stop + 360 - start : stop - start;
    }

    /**
     * Stores whether the logging service is requesting location updates, in the default
     * preferences.
     */
    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }
}
