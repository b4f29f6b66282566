/*
 * Tests the map screen across its modes. The checks cover the texts on start and after each menu
 * switch, and the mode restored after the activity is destroyed. They also cover the declination
 * taken at a simulated fix, long presses on the map, and multi-azimuth sectors with the compass
 * that aims at one of them. The last test covers the map controls. Expected positions and
 * declination come partly from the platform's Location.distanceBetween and GeomagneticField, with
 * tolerances for the sphere used by utils.
 */
package com.garmelin.antennatool2;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the azimuth modes, the compass and the map controls. */
public class MapTest extends MapScreen {

    @Test
    public void startsInEachModeAndSwitchesModes() throws Exception {
        start(fragment_map.AZIMUTH_FRAGMENT);
        assertEquals("Antenna Pointer", activity.getTitle().toString());
        // The default azimuth is 90° at 10 km. The declination is formatted like the screen's own
        // field, with one decimal.
        assertEquals("Bearing: 90.0°, Distance: 10.00 km, Declination: " + String.format("%.1f°", screen().declination), text(R.id.TXTopis));
        assertEquals("From: [52.000000; 21.000000]", text(R.id.TXTfrom));

        shadowOf(activity).clickMenuItem(R.id.mode_ptp);
        settle();
        // To is unset: the placeholder 10 km away at 135° is what the texts describe.
        assertTrue(text(R.id.TXTopis), text(R.id.TXTopis).startsWith("Bearing: 135.0°, Distance: 10.00 km"));

        shadowOf(activity).clickMenuItem(R.id.mode_from_file);
        settle();
        // The from-file mode shows no description.
        assertEquals("", text(R.id.TXTopis));

        shadowOf(activity).clickMenuItem(R.id.mode_validation);
        settle();
        // With no stored sectors, validation shows three sectors 60° wide around 0°, 120° and
        // 240°. The first wraps past north: 0 − 30 gives 330.
        assertEquals("0.0° (330.0° - 30.0°), 120.0° (90.0° - 150.0°), 240.0° (210.0° - 270.0°)", text(R.id.TXTopis));
        assertEquals("From: [52.000000; 21.000000]", text(R.id.TXTfrom));

        // Destroying the activity stores the current mode, and a new start with that mode restores
        // it.
        controller.pause().stop().destroy();
        assertEquals(fragment_map.POSITION_FRAGMENT, settings().getInt("mode", 0));
        start(settings().getInt("mode", 0));
        assertEquals(fragment_map.POSITION_FRAGMENT, screen().mode);
    }

    @Test
    public void firstStartTakesTheDeclinationWhereTheDeviceIs() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        // The fix is simulated before the activity exists. Only the mode is stored, so the
        // declination must come from this position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settings().edit().putInt("mode", fragment_map.AZIMUTH_FRAGMENT).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        float declination = new GeomagneticField(52.2297f, 21.0122f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals("Bearing: 90.0°, Distance: 10.00 km, Declination: " + String.format("%.1f°", declination), text(R.id.TXTopis));
    }

    @Test
    public void longPressSetsFromAndDrawsTheAzimuth() throws Exception {
        start(fragment_map.AZIMUTH_FRAGMENT);
        // The listener is called directly, as a long press on the map would call it.
        screen().onMapLongClick(new LatLng(50.0, 20.0));
        settle();

        assertEquals("From: [50.000000; 20.000000]", text(R.id.TXTfrom));
        LatLng to = marker("Target").getPosition();
        float[] result = new float[2];
        Location.distanceBetween(50.0, 20.0, to.latitude, to.longitude, result);
        // Within 50 m of 10 km and 0.5° of east; the tolerances cover the gap between sphere and
        // ellipsoid.
        assertEquals(10000, result[0], 50);
        assertEquals(90, result[1], 0.5);
        assertEquals(String.format("To: [%.6f; %.6f]", to.latitude, to.longitude), text(R.id.TXTto));
        assertEquals(1, map().getPolylines().size());
        // The new From is saved to the settings.
        assertEquals(50.0, settings().getFloat("FromLatitude", 0), 1e-5);
    }

    @Test
    public void multiAzimuthMarkerBecomesTheTargetOfTheCompass() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The shadow sensors are added before start, so the screen finds both sensors when it
        // starts.
        shadowSensors.addSensor(accel);
        shadowSensors.addSensor(magnet);
        // Azimuth mode 2 with no stored multiAzimuth string gives the three sectors at 0°, 120°
        // and 240°.
        settings().edit().putInt("azimuth_mode", 2).commit();
        start(fragment_map.AZIMUTH_FRAGMENT);

        assertEquals("Bearing: 0.0°, 120.0°, 240.0°, Declination: " + String.format("%.1f°", screen().declination), text(R.id.TXTopis));
        Marker sectorB = marker("Sector B");
        // Clicking a sector marker makes it the compass's active sector, which TXTto then
        // describes.
        screen().onMarkerClick(sectorB);
        assertEquals("Active sector: Sector B, Distance: 10.0 km, 120.0°", text(R.id.TXTto));

        // The phone lies flat, its top towards 122° true: within 5° of the active sector.
        float declination = new GeomagneticField(52f, 21f, 0, System.currentTimeMillis()).getDeclination();
        for (double heading : new double[]{122, 127, 358}) {
            // Sector A, at 0°, is 2° round north from a heading of 358°.
            if (heading == 358) screen().onMarkerClick(marker("Sector A"));
            // The field is rotated by heading minus declination, and the screen is expected to
            // show the true heading. Gravity along z means the phone lies flat.
            double a = Math.toRadians(heading - declination);
            // Sixty pairs per heading let the reading reach the new value before it is checked.
            for (int i = 0; i < 60; i++) {
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.81f}).build());
                shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
                        .setValues(new float[]{(float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40}).build());
            }
            settle();
            assertEquals((int) heading + "°", text(R.id.kompas));
            // 122° and 358° are within 5° of their active sectors (120° and 0°), so the text is
            // green; 127° is 7° off, so it is white.
            assertEquals(heading == 127 ? Color.WHITE : Color.GREEN, ((android.widget.TextView) activity.findViewById(R.id.kompas)).getCurrentTextColor());
            if (heading == 127) assertEquals(127, screen().MarkerKompas.getRotation(), 0);
        }
    }

    @Test
    public void multiAzimuthSecondLineEndsAtItsMarker() throws Exception {
        // The screen must place one marker exactly at the point 5 km away at 210°.
        settings().edit().putInt("azimuth_mode", 2).putString("multiAzimuth", "30;210;10;5").commit();
        start(fragment_map.AZIMUTH_FRAGMENT);
        // Exact LatLng equality holds only if the screen computes the point with the same utils
        // calls.
        LatLng end = new LatLng(new utils().destLat(52, 21, 210, 5), new utils().destLon(52, 21, 210, 5));
        List<String> atEnd = new ArrayList<>();
        for (Marker m : map().getMarkers()) if (end.equals(m.getPosition())) atEnd.add(m.getSnippet());
        assertEquals(Arrays.asList("Distance: 5.0 km, 210.0°"), atEnd);
    }

    @Test
    public void controlsLockTheTransmitterAndPersistTheZoom() throws Exception {
        // A fresh install, with no start position and no fix yet.
        start(fragment_map.POSITION_FRAGMENT);
        // Relaunching after removing the saved From gives a screen with no start position.
        controller.pause().stop().destroy();
        settings().edit().remove("FromLatitude").remove("FromLongitude").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        GoogleMap map = map();
        FloatingActionButton lock = (FloatingActionButton) activity.findViewById(R.id.lock_transmitter);

        // Unlocked, a long press moves the tower; locked, it drops a user marker.
        screen().onMapLongClick(new LatLng(52.1, 21.1));
        settle();
        assertEquals("From: [52.100000; 21.100000]", text(R.id.TXTfrom));
        // Locking changes the button label to the unlock text.
        lock.performClick();
        assertEquals(activity.getString(R.string.unlockTransmitter), lock.getLabelText());
        screen().onMapLongClick(new LatLng(52.2, 21.2));
        assertNotNull(marker(activity.getString(R.string.user_marker)));
        assertEquals("From: [52.100000; 21.100000]", text(R.id.TXTfrom));

        // The map starts as hybrid, and a long press on the rotate button switches it to normal.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.rotate).performLongClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.1, 21.1), 14));
        // No settle is needed, so the zoom is stored during the camera move itself.
        assertEquals(14, settings().getFloat("ZoomLevel", 0), 0);
    }
}
