/*
 * A base for the Robolectric screen tests. start grants location and storage permissions, seeds
 * the "settings" preferences with a mode and a From of 52, 21, and builds MainActivity through
 * setup. The helpers then read the current fragment_map, view texts and the map's markers. They
 * all use activity, so a test must call start, or build the activity itself, before any of them.
 * Main-looper and background work becomes visible only after settle, which the helpers that
 * trigger such work call themselves.
 */
package com.garmelin.antennatool2;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as a user would, with the permissions granted, and reads the map screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class MapScreen {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Tests write the mode, position and other options to this file before the activity is built.
     */
    SharedPreferences settings() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Starts the map screen in mode with From at 52, 21. */
    void start(int mode) throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the values are in place when setup makes the activity
        // read them.
        settings().edit().putInt("mode", mode).putFloat("FromLatitude", 52f).putFloat("FromLongitude", 21f).commit();
        // setup runs the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    fragment_map screen() {
        // The cast fails if flContent holds another fragment, such as the tower list.
        return (fragment_map) activity.getFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Lets the main looper and the screen's worker threads settle. */
    static void settle() throws InterruptedException {
        // Six idle passes 30 ms apart give worker threads about 180 ms to post back; results
        // arriving later are not seen.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Clicks the view id in v and lets the screen settle. */
    View press(View v, int id) throws InterruptedException {
        v.findViewById(id).performClick();
        settle();
        return v;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    GoogleMap map() throws InterruptedException {
        return map(activity.getWindow().getDecorView());
    }

    /** The map of the MapView inside root, the screen's or a dialog's. */
    static GoogleMap map(View root) throws InterruptedException {
        // A one-element array lets the anonymous callback hand back the map.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) root.findViewById(R.id.mapView)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback may be delivered through the main looper; if it never runs, null is
        // returned.
        settle();
        return map[0];
    }

    Marker marker(String title) throws InterruptedException {
        // Returns the first marker with the exact title, or null when none matches.
        for (Marker m : map().getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    List<String> titles() throws InterruptedException {
        List<String> titles = new ArrayList<>();
        for (Marker m : map().getMarkers()) titles.add(m.getTitle());
        return titles;
    }
}
