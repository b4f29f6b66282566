package com.garmelin.antennatool2;

import android.graphics.Color;
import android.location.Location;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of utils and of the visible rows that the validation screen draws.
 */
public class DataTest extends MapScreen {

    /** The smallest difference between two bearings, in degrees. */
    static double angle(double a, double b) {
        return Math.abs(((a - b) % 360 + 540) % 360 - 180);
    }

    @Test
    public void destinationBearingAndDistance() {
        utils u = new utils();
        // One degree of a great circle on the 6371 km sphere, due north and due east on the equator
        // (where east crosses the date line).
        double degree = 6371 * Math.PI / 180;
        assertEquals(53.0, u.destLat(52.0, 21.0, 0, degree), 1e-9);
        assertEquals(-179.5, u.destLon(0, 179.5, 90, degree), 1e-9);

        // 10 km from 52.0, 21.0 at several bearings, measured back with the platform's ellipsoid
        // formula (sphere and ellipsoid differ by well under 0.5 %).
        for (double bearing : new double[]{0, 90, 225, 300}) {
            double lat = u.destLat(52.0, 21.0, bearing, 10);
            double lon = u.destLon(52.0, 21.0, bearing, 10);
            float[] r = new float[2];
            Location.distanceBetween(52.0, 21.0, lat, lon, r);
            assertEquals(10000, r[0], 50);
            assertTrue(bearing + " vs " + r[1], angle(bearing, r[1]) < 0.3);
            assertTrue(angle(bearing, u.getBearing(52.0, 21.0, lat, lon)) < 1e-6);
            assertEquals(10, u.getDistance(52.0, 21.0, lat, lon), 1e-6);
            assertTrue(u.getBearing(52.0, 21.0, lat, lon) >= 0 && u.getBearing(52.0, 21.0, lat, lon) < 360);
        }
        // East lands east, at nearly the same latitude.
        assertTrue(u.destLon(52.0, 21.0, 90, 10) > 21.14 && Math.abs(u.destLat(52.0, 21.0, 90, 10) - 52.0) < 0.001);

        // Sector ends are brought into 0..360, for a width and for start/stop.
        assertEquals("(330.0° - 30.0°)", u.opis_sektora(0, 60, -1, true));
        assertEquals("(350.0° - 20.0°)", u.opis_sektora(100, -10, 20, false));
    }

    @Test
    public void validationDrawsTheFirstThreeVisibleRows() throws Exception {
        databaseMarker markers = new databaseMarker(app);
        databaseSector towers = new databaseSector(app);
        for (int i = 1; i <= 5; i++) {
            int show = i == 2 ? 0 : 1;
            markers.insertData(52 + i / 100.0, 21, "marker " + i, "", 30, show);
            towers.insertData(52, 21 + i / 10.0, "tower " + i, "", "90", "90.0;-1.0;-1.0;5.0", Color.RED, Color.BLUE, show);
        }
        markers.close();
        towers.close();
        settings().edit().putInt("SectorsMode", 2).commit();

        start(fragment_map.POSITION_FRAGMENT);
        List<String> titles = titles();
        String tower = activity.getString(R.string.tower) + ": tower ";
        for (int i : new int[]{1, 3, 4}) {
            assertTrue(titles.toString(), titles.contains("marker " + i) && titles.contains(tower + i));
        }
        for (int i : new int[]{2, 5}) {
            assertTrue(titles.toString(), !titles.contains("marker " + i) && !titles.contains(tower + i));
        }
    }
}
