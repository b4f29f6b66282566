/*
 * Tests the track logging service logowanieTrasy and the terrain profile of the map screen, using
 * start, settle, map, marker, text, screen, app, activity and controller inherited from MapScreen.
 * GPS fixes go through Robolectric's LocationManager shadow. Logging starts as the system would
 * start it: the service is built and created, its binder registered for bindService, the log
 * button pressed and the queued start intent delivered by hand. The logging tests check distance,
 * blue track segments, tones inside and outside sectors, replay after a restart and the txt and
 * GPX files read after destroy. The profile test serves heights from a local ElevationServer and
 * checks the chart, a tap, the restore, a refused request and the clearing long press.
 */
package com.garmelin.antennatool2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import elevation.ElevationServer;
import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track logging by the service, and the terrain profile from the elevation service. */
public class TrackAndProfileTest extends MapScreen {

    void fix(double lat, double lon) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        // Speed and the current wall-clock time are set as well as position, so every fix carries
        // its own timestamp.
        location.setSpeed(2);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Settling after each fix lets the service and screen handle it before the caller asserts.
        settle();
    }

    int track() throws InterruptedException {
        int segments = 0;
        // Only blue polylines count, so lines drawn in other colours are left out of the segment
        // count.
        for (Polyline line : map().getPolylines()) if (line.getColor() == Color.BLUE) segments++;
        return segments;
    }

    /** Presses the log button; the system creates the service that the screen binds and starts. */
    ServiceController<logowanieTrasy> startLogging() throws InterruptedException {
        ServiceController<logowanieTrasy> service = Robolectric.buildService(logowanieTrasy.class).create();
        // The binder must be registered before the click below, or the screen's bindService finds
        // no service to connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, logowanieTrasy.class), service.get().onBind(null));
        activity.findViewById(R.id.log_track).performClick();
        // Robolectric only queues the started intent, so it is taken from the queue and delivered
        // with flags 0 and start id 1.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        settle();
        return service;
    }

    @Test
    public void logsTheTrackBeepsOutsideAndWritesGpx() throws Exception {
        // Written to the default preferences before start, so the tones checked below are switched
        // on from the first fix.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("vadilation_beep", "1").commit();
        start(fragment_map.POSITION_FRAGMENT);
        ServiceController<logowanieTrasy> service = startLogging();

        // Typed sectors around 52, 21: 330°-30°, 90°-150°, 210°-270° at 10 km. South is outside.
        fix(51.96, 21.0);
        // 52 - 51.955 = 0.045° of latitude, about 5 km due south: azimuth 180° lies in the gap
        // between 150° and 210°, so the position is outside although within 10 km.
        fix(51.955, 21.0);
        assertTrue(text(R.id.TXTto), text(R.id.TXTto).endsWith(activity.getString(R.string.outsideSector)));
        // Tones counted only after the reset and the 1.2 s wait show that beeping goes on after
        // the last fix, not just at the crossing.
        ShadowToneGenerator.reset();
        Thread.sleep(1200);
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        fix(51.99, 21.0);
        fix(52.03, 21.0);
        fix(52.05, 21.0);
        // 52.05 is about 5.6 km due north of 52, 21: azimuth 0° inside the 330°-30° sector and
        // within 10 km.
        assertTrue(text(R.id.TXTto), text(R.id.TXTto).endsWith(activity.getString(R.string.insideSector)));
        ShadowToneGenerator.reset();
        Thread.sleep(1200);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        // The fixes step 0.005 + 0.035 + 0.04 + 0.02 = 0.1° of latitude, about 11.1 km at 111 km
        // per degree.
        assertEquals("11.1 km", text(R.id.distance));
        assertEquals(5, track());

        // After a restart the screen binds again and replays the logged track.
        controller.pause().stop().destroy();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, logowanieTrasy.class);
        // Makes ActivityManager report the service as running, so the restarted screen can find
        // it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        start(fragment_map.POSITION_FRAGMENT);
        assertEquals(5, track());
        // totalDistance is in metres; 11.1 km is checked to within 50 m.
        assertEquals(11.1, screen().totalDistance / 1000, 0.05);

        activity.findViewById(R.id.log_track).performClick();
        // The files are read only after the second click and the destroy.
        service.destroy();

        // The txt copy sits under AntennaPointer/txt with the log file's own name prefixed by "_".
        File txt = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/txt/_" + service.get().getFileName().getName());
        BufferedReader reader = new BufferedReader(new FileReader(txt));
        int lines = 0;
        while (reader.readLine() != null) lines++;
        // One line per fix: five fixes, five lines.
        assertEquals(5, lines);
        File[] gpx = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/gpx").listFiles();
        // listFiles gives no order, so the gpx folder must hold only the file written here.
        Gpx parsed = new GPXParser().parse(new FileInputStream(gpx[0]));
        assertEquals("track", parsed.getTracks().get(0).getTrackName());
        assertEquals(5, parsed.getTracks().get(0).getTrackSegments().get(0).getTrackPoints().size());
        // Index 0 is the logged track and index 3 is "sector C", matching the three typed sectors
        // after it.
        assertEquals(4, parsed.getTracks().size());
        assertEquals("sector C", parsed.getTracks().get(3).getTrackName());
        assertEquals("tower", parsed.getWayPoints().get(0).getName());
    }

    @Test
    public void sectorAcrossNorthAsciiLogAndRestartWithoutIntent() throws Exception {
        // The device speaks Persian, whose digits are not ASCII.
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try {
            // In the typed format azimuth;start;stop;km: azimuth 0 with edges 320° and 20°,
            // reaching 10 km.
            settings().edit().putString("vadilation", "0;320;20;10").commit();
            start(fragment_map.POSITION_FRAGMENT);
            ServiceController<logowanieTrasy> service = startLogging();

            // The sector runs from 320° across north to 20°: 5 km north is inside, 5 km south is not.
            fix(new utils().destLat(52, 21, 0, 5), new utils().destLon(52, 21, 0, 5));
            // wSektorze holds the service's own verdict, checked apart from the screen's text.
            assertTrue(service.get().wSektorze);
            assertTrue(text(R.id.TXTto), text(R.id.TXTto).endsWith(activity.getString(R.string.insideSector)));
            fix(new utils().destLat(52, 21, 180, 5), new utils().destLon(52, 21, 180, 5));
            assertFalse(service.get().wSektorze);
            assertTrue(text(R.id.TXTto), text(R.id.TXTto).endsWith(activity.getString(R.string.outsideSector)));
            for (String line : Files.readAllLines(service.get().getFileName().toPath())) {
                // The first field of every logged line is the latitude, within 0.1 of 52 for both
                // fixes.
                assertEquals(52, Double.parseDouble(line.split(";")[0]), 0.1);
            }

            // Recreated by the system after being killed, the service gets no intent.
            ServiceController<logowanieTrasy> restarted = Robolectric.buildService(logowanieTrasy.class).create();
            // With a null intent onStartCommand must not throw and answers START_STICKY, so the
            // system may restart it again.
            assertEquals(android.app.Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1));
            restarted.destroy();
            service.destroy();
        } finally {
            // Set to US, not to the earlier default, so later tests in the same JVM run under US.
            Locale.setDefault(Locale.US);
        }
    }

    LineChart chart() {
        return (LineChart) activity.findViewById(R.id.chart);
    }

    List<Entry> profile() throws InterruptedException {
        // Up to 100 settles, about 50 s, until the chart has data and temp_elevation is not empty;
        // a missing file has length 0 too. If data never comes, getData stays null and the next
        // line throws.
        for (int i = 0; i < 100 && (chart().getData() == null || app.getFileStreamPath("temp_elevation").length() == 0); i++) settle();
        return chart().getData().getDataSetByIndex(0).getValues();
    }

    void tapChart() throws InterruptedException {
        LineChart chart = chart();
        long now = SystemClock.uptimeMillis();
        // Down and up at half the width: the chart picks the entry nearest in x, and the middle
        // pixel maps to the middle of the x range, about entry 255 or 256 of 512.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, chart.getWidth() / 2f, 10, 0));
        settle();
    }

    @Test
    public void profileComesFromTheElevationServiceAndIsRestored() throws Exception {
        ElevationServer server = new ElevationServer(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("elevation_url", "http://127.0.0.1:" + server.getPort() + "/maps/api/elevation/xml").commit();
            start(fragment_map.POSITION_FRAGMENT);
            // The click turns the profile on; the two long presses below give its two ends.
            activity.findViewById(R.id.terrain_profile).performClick();
            assertEquals(View.VISIBLE, chart().getVisibility());
            screen().onMapLongClick(new LatLng(52.0, 21.0));
            screen().onMapLongClick(new LatLng(52.1, 21.2));

            List<Entry> entries = profile();
            assertEquals(512, entries.size());
            float[] km = new float[1];
            // distanceBetween returns metres in km[0]; here about 11.1 km north and 13.7 km east,
            // roughly 17.6 km in all.
            Location.distanceBetween(52.0, 21.0, 52.1, 21.2, km);
            assertEquals(0, entries.get(0).getX(), 0);
            // The last x must match the distance in km within 0.5%, about 0.09 km here.
            assertEquals(km[0] / 1000, entries.get(511).getX(), km[0] / 1000 * 0.005);
            double[] sample = screen().wyniki_all.get(200);
            // Each sample's height must be the server's height for that sample's own latitude and
            // longitude.
            assertEquals(ElevationServer.elevation(sample[0], sample[1]), entries.get(200).getY(), 0.01);

            // A tap on the middle of the chart marks that sample on the map.
            tapChart();
            Marker selected = marker(activity.getString(R.string.user_marker));
            double[] middle = screen().wyniki_all.get(256);
            // One sample step is 0.1 / 511, about 0.0002° of latitude, so the tolerances allow
            // about ten steps either way.
            assertEquals(middle[0], selected.getPosition().latitude, 0.002);
            assertEquals(middle[1], selected.getPosition().longitude, 0.004);

            // The saved profile comes back after a restart.
            controller.pause().stop().destroy();
            // After the restart the profile is read back from temp_elevation, and marker 1 returns
            // to the first end.
            start(fragment_map.POSITION_FRAGMENT);
            assertEquals(512, profile().size());
            assertEquals(new LatLng(52.0, 21.0), marker(activity.getString(R.string.profile_marker_1)).getPosition());

            // The service refuses the next request: the profile shown and saved stays.
            HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            refusing.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws java.io.IOException {
                    // A 200 reply whose status is REQUEST_DENIED, so the refusal comes from the
                    // body, not the HTTP code.
                    byte[] body = "<ElevationResponse>\n <status>REQUEST_DENIED</status>\n</ElevationResponse>\n".getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            refusing.start();
            // The saved profile is read before the refused request, to compare after it.
            String saved = new String(Files.readAllBytes(app.getFileStreamPath("temp_elevation").toPath()));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("elevation_url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/").commit();
            // Ending a drag of marker 2 asks for a new profile from the refusing server.
            screen().onMarkerDragEnd(marker(activity.getString(R.string.profile_marker_2)));
            for (int i = 0; i < 10; i++) settle();
            // stop(0) closes the server at once, without waiting for open exchanges.
            refusing.stop(0);
            assertEquals(saved, new String(Files.readAllBytes(app.getFileStreamPath("temp_elevation").toPath())));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("elevation_url", "http://127.0.0.1:" + server.getPort() + "/maps/api/elevation/xml").commit();

            // A redraw between the two presses leaves marker 2 alone, and the chart's marker
            // dragged afterwards matches no profile marker.
            activity.findViewById(R.id.terrain_profile).performClick();
            screen().onMapLongClick(new LatLng(52.05, 21.1));
            // Waits up to 100 settles for the 512 samples, so the first profile is complete before
            // the next presses.
            for (int i = 0; i < 100 && screen().wyniki_all.size() < 512; i++) settle();
            activity.findViewById(R.id.terrain_profile).performClick();
            screen().onMapLongClick(new LatLng(52.0, 21.0));
            activity.findViewById(R.id.terrain_profile).performClick();
            screen().onMapLongClick(new LatLng(52.1, 21.2));
            assertNull(marker(activity.getString(R.string.profile_marker_1)));
            tapChart();
            // The call only has to return without throwing.
            screen().onMarkerDragEnd(marker(activity.getString(R.string.user_marker)));

            // A long press on the button clears it all.
            activity.findViewById(R.id.terrain_profile).performLongClick();
            assertNull(chart().getData());
            assertNull(marker(activity.getString(R.string.profile_marker_2)));
            // The file is emptied or removed; either way its length is 0.
            assertEquals(0, app.getFileStreamPath("temp_elevation").length());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server's port open.
            server.stop();
        }
    }
}
