/*
 * Builds the map screen in the single container flContent and swaps in a new one whenever a mode
 * is picked, so one map fragment fills it at a time. On a fresh start the mode comes from the
 * settings preferences. The options menu maps each of its four items to one mode constant.
 * Permission results that reach the activity are passed on to whatever fragment fills flContent.
 */
package com.garmelin.antennatool2;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Hosts the map screen in flContent, in the mode used last ("mode" in the "settings"
 * preferences, which fragment_map writes in onPause). Its own menu switches between the four
 * modes.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After a recreation the fragment manager restores the fragment already in flContent, and
        // building another here would replace that restored one with a fresh one.
        if (savedInstanceState == null) {
            showMap(getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("mode", fragment_map.AZIMUTH_FRAGMENT));
        }
    }

    void showMap(int mode) {
        fragment_map fragment = new fragment_map();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        // No back-stack entry is added, so Back leaves the activity instead of stepping through
        // earlier modes.
        getFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mode_azimuth) {
            showMap(fragment_map.AZIMUTH_FRAGMENT);
        } else if (item.getItemId() == R.id.mode_ptp) {
            showMap(fragment_map.GEOCODER_FRAGMENT);
        } else if (item.getItemId() == R.id.mode_from_file) {
            showMap(fragment_map.FROM_FILE);
        } else if (item.getItemId() == R.id.mode_validation) {
            showMap(fragment_map.POSITION_FRAGMENT);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * ActivityCompat.requestPermissions(getActivity(), ...) answers the activity; the map screen
     * in flContent gets the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If flContent holds no fragment, the result goes no further than the activity.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.flContent);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
