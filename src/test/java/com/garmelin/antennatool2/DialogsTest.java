/*
 * Drives the map screen's dialogs as a user would. Each test opens one from the menu and first
 * enters a mistake: an empty name, a word for a number, a latitude of 95, or a file with malformed
 * lines. It checks that the mistake is reported or skipped while the map stays as it was. Then
 * valid input is entered, and the test checks the markers and texts once the dialog has closed.
 * All tests rely on MapScreen.start placing From at 52, 21.
 */
package com.garmelin.antennatool2;

import android.app.DialogFragment;
import android.app.Fragment;
import android.location.Address;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen's four menu dialogs, each through its menu item, with one harmless mistake that
 * is reported and changes nothing, then real input that reaches the map.
 */
public class DialogsTest extends MapScreen {

    /**
     * Settling lets the fragment transaction commit before the lookup. If the item shows nothing
     * under this tag, d is null and the call below throws.
     */
    View open(int item) throws InterruptedException {
        shadowOf(activity).clickMenuItem(item);
        settle();
        DialogFragment d = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MyProgressDialog");
        return d.getView();
    }

    void type(View v, int id, String text) {
        ((EditText) v.findViewById(id)).setText(text);
    }

    String msg(View v) {
        return ((TextView) v.findViewById(R.id.message)).getText().toString();
    }

    boolean dialogOpen() {
        return activity.getFragmentManager().findFragmentByTag("MyProgressDialog") != null;
    }

    /**
     * Six decimals in the default locale, so the separator matches the From/To texts even where it
     * is a comma.
     */
    static String deg(double d) {
        return String.format(Locale.getDefault(), "%.6f", d);
    }

    @Test
    public void geocoderSetsToInPointToPoint() throws Exception {
        start(fragment_map.GEOCODER_FRAGMENT);
        View v = open(R.id.antennaLocation);
        press(v, R.id.search);
        // An empty name is rejected before any lookup, and the dialog stays open.
        assertEquals(activity.getString(R.string.dlg_empty_name), msg(v));
        assertTrue(dialogOpen());

        Address krakow = new Address(Locale.getDefault());
        krakow.setAddressLine(0, "Kraków");
        krakow.setLatitude(50.06);
        krakow.setLongitude(19.94);
        fragment_geokoder g = (fragment_geokoder) activity.getFragmentManager().findFragmentByTag("MyProgressDialog");
        // The shadow geocoder returns this one prepared address for the lookup, so the search
        // needs no network.
        shadowOf(g.geocoder).setFromLocation(Arrays.asList(krakow));
        type(v, R.id.place_name, "Kraków");
        // With To chosen, the picked place becomes the target while From stays at 52, 21, as
        // checked below.
        v.findViewById(R.id.radio_to).performClick();
        press(v, R.id.search);
        ListView places = (ListView) v.findViewById(R.id.places);
        assertEquals(1, places.getAdapter().getCount());
        // Clicking the only result closes the dialog and places the target marker.
        places.performItemClick(null, 0, 0);
        settle();

        assertTrue(!dialogOpen());
        assertTrue(text(R.id.TXTto).contains(deg(50.06)));
        assertTrue(text(R.id.TXTfrom).contains(deg(52)));
        assertEquals(50.06, marker(activity.getString(R.string.target)).getPosition().latitude, 1e-9);
    }

    @Test
    public void azimuthSingleThenMulti() throws Exception {
        start(fragment_map.AZIMUTH_FRAGMENT);
        String before = text(R.id.TXTopis);
        View v = open(R.id.azimuth_to_tower);
        // "east" is not a number, so the description must stay exactly as it was before the dialog
        // opened.
        type(v, R.id.bearing, "east");
        press(v, R.id.ok);
        assertEquals(activity.getString(R.string.dlg_bad_number), msg(v));
        assertEquals(before, text(R.id.TXTopis));

        type(v, R.id.bearing, "45");
        type(v, R.id.distance, "5");
        press(v, R.id.ok);
        assertTrue(!dialogOpen());
        // The bearing is shown with one decimal and the distance with two, both in the default
        // locale.
        assertTrue(text(R.id.TXTopis), text(R.id.TXTopis).contains(String.format(Locale.getDefault(), "%.1f°", 45.0)));
        assertTrue(text(R.id.TXTopis), text(R.id.TXTopis).contains(String.format(Locale.getDefault(), "%.2f km", 5.0)));

        v = open(R.id.azimuth_to_tower);
        // Reopening the dialog prefills the last accepted bearing.
        assertEquals("45.0", ((EditText) v.findViewById(R.id.bearing)).getText().toString());
        v.findViewById(R.id.multi).performClick();
        // Two entries separated by '#', each with four ';'-separated numbers, are expected to give
        // the markers Sector A and Sector B.
        type(v, R.id.multi_azimuth, "10;-1;3;3#200;250;4;6");
        press(v, R.id.ok);
        List<String> titles = titles();
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.sector) + " A"));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.sector) + " B"));
    }

    @Test
    public void towerCoordinatesInValidation() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        View v = open(R.id.towerLocation);
        assertEquals("52.0", ((EditText) v.findViewById(R.id.latitude)).getText().toString());
        // Outside point-to-point mode the From/To choice is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.from_to).getVisibility());
        // 95 is beyond the ±90 latitude limit, so the tower marker must stay at 52.
        type(v, R.id.latitude, "95");
        press(v, R.id.ok);
        assertEquals(activity.getString(R.string.dlg_bad_coordinates), msg(v));
        assertEquals(52, marker(activity.getString(R.string.tower)).getPosition().latitude, 1e-9);

        type(v, R.id.latitude, "50.5");
        type(v, R.id.longitude, "20.5");
        press(v, R.id.ok);
        assertTrue(!dialogOpen());
        Marker tower = marker(activity.getString(R.string.tower));
        assertEquals(50.5, tower.getPosition().latitude, 1e-9);
        assertEquals(20.5, tower.getPosition().longitude, 1e-9);
    }

    @Test
    public void towerFromFileBecomesToInPointToPoint() throws Exception {
        // The file holds name;description;latitude;longitude lines. The second line has no
        // separators and the fourth has a non-numeric latitude.
        File dir = new File(Environment.getExternalStorageDirectory(), "AntennaPointer");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "towers.txt"));
        w.write("Far;mast far;54.0;18.0\nbroken line\nNear;hill mast;52.1;21.1\nX;y;abc;1\n");
        w.close();
        start(fragment_map.GEOCODER_FRAGMENT);
        // This item replaces the screen in flContent with a list, not a dialog.
        shadowOf(activity).clickMenuItem(R.id.fromFile2);
        settle();
        Fragment list = activity.getFragmentManager().findFragmentById(R.id.flContent);
        ListView towers = (ListView) list.getView().findViewById(R.id.towers);
        // The two bad lines are skipped; the nearest tower comes first.
        assertEquals(2, towers.getAdapter().getCount());
        // The list is sorted by distance from From, so the tower at 52.1, 21.1 precedes the one at
        // 54, 18.
        assertTrue(towers.getAdapter().getItem(0).toString().startsWith("Near"));
        // Picking a tower returns to fragment_map, with the tower as a marker titled by its name
        // and From unchanged.
        towers.performItemClick(null, 0, 0);
        settle();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flContent) instanceof fragment_map);
        Marker to = marker("Near");
        assertNotNull(to);
        assertEquals("hill mast", to.getSnippet());
        assertEquals(52.1, to.getPosition().latitude, 1e-5);
        assertTrue(text(R.id.TXTfrom).contains(deg(52)));
    }
}
