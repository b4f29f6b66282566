package com.garmelin.antennatool2;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.github.pinball83.maskededittext.MaskedEditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The marker and sector screens, each opened through its menu item on the validation screen, with
 * rows added by the dialogs' own add buttons and the result seen on the map screen.
 */
public class ScreensTest extends MapScreen {

    View screen(int menuItem) throws InterruptedException {
        shadowOf(activity).clickMenuItem(menuItem);
        settle();
        return activity.getFragmentManager().findFragmentById(R.id.flContent).getView();
    }

    View dialog(String tag) {
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Sends a GPS fix and returns the position text of the map screen. */
    String fix(double lat, double lon) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        settle();
        return text(R.id.TXTto);
    }

    @Test
    public void markersScreenAddsEditsAndHides() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        View v = screen(R.id.markers);
        for (String name : new String[]{"Alpha", "Beta"}) {
            press(v, R.id.addMarker);
            View d = dialog("addMarker");
            ((EditText) d.findViewById(R.id.address)).setText(name);
            press(d, R.id.add);
        }
        ListView list = (ListView) v.findViewById(R.id.markerList);
        assertEquals(2, list.getAdapter().getCount());

        // Beta is hidden with its CheckBox, Alpha is renamed through the edit dialog.
        list.getChildAt(1).findViewById(R.id.rowShow).performClick();
        list.performItemClick(null, 0, 0);
        settle();
        View d = dialog("addMarker");
        assertEquals("Alpha", ((EditText) d.findViewById(R.id.address)).getText().toString());
        ((EditText) d.findViewById(R.id.address)).setText("Alpha 2");
        press(d, R.id.add);
        assertTrue(((String[]) list.getAdapter().getItem(0))[1].startsWith("Alpha 2"));

        // Back (Robolectric's Activity.onBackPressed only finishes, so the back stack is popped as
        // the platform's Back does).
        activity.getFragmentManager().popBackStack();
        settle();
        List<String> titles = titles();
        assertTrue(titles.toString(), titles.contains("Alpha 2"));
        assertTrue(titles.toString(), !titles.contains("Beta") && !titles.contains("Alpha"));
    }

    @Test
    public void markerDialogTakesPartialInputAndShowsTheStoredHemispheres() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        View v = screen(R.id.markers);
        ListView list = (ListView) v.findViewById(R.id.markerList);

        // No start position: a lone separator and a cleared hue are taken, and add waits for a
        // long press on the dialog's map, which places the marker whichever field has focus.
        settings().edit().putFloat("FromLatitude", 0f).putFloat("FromLongitude", 0f).commit();
        press(v, R.id.addMarker);
        View d = dialog("addMarker");
        ((EditText) d.findViewById(R.id.latitude)).setText(".");
        ((EditText) d.findViewById(R.id.color_value)).setText("");
        press(d, R.id.add);
        assertEquals(0, list.getAdapter().getCount());
        d.findViewById(R.id.latitude).requestFocus();
        ((fragment_addMarker) activity.getFragmentManager().findFragmentByTag("addMarker")).onMapLongClick(new LatLng(-33.5, -70.25));
        press(d, R.id.add);
        assertEquals(1, list.getAdapter().getCount());

        // Edited with the start position in the north-east, the entry shows its own hemispheres
        // and degrees, and a DMS edit stays south.
        settings().edit().putFloat("FromLatitude", 52f).putFloat("FromLongitude", 21f).commit();
        list.performItemClick(null, 0, 0);
        settle();
        d = dialog("addMarker");
        assertTrue(((RadioButton) d.findViewById(R.id.latitude_south)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.longitude_west)).isChecked());
        MaskedEditText dms = (MaskedEditText) d.findViewById(R.id.latitude_masked);
        assertEquals("070°15'00\"", ((EditText) d.findViewById(R.id.longitude_masked)).getText().toString());
        dms.requestFocus();
        dms.setMaskedText("340000");
        assertEquals("-34.000000", ((EditText) d.findViewById(R.id.latitude)).getText().toString());
    }

    @Test
    public void sectorDialogsDrawAcrossNorthAndEachTowerItsOwn() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        View v = screen(R.id.insertSectors);
        press(v, R.id.tabTowers);

        // T1 in the south-west with a sector from 320° across north to 20°, T2 with none.
        press(v, R.id.sectorsAdd);
        View d = dialog("addSector");
        ((EditText) d.findViewById(R.id.latitude)).setText(".");
        ((fragment_addSector) activity.getFragmentManager().findFragmentByTag("addSector")).onMapLongClick(new LatLng(-33.5, -70.25));
        ((EditText) d.findViewById(R.id.address)).setText("T1");
        ((EditText) d.findViewById(R.id.data)).setText("0 320 20 : 5");
        // Apex, start, 61 arc points from 320° to 20°, apex.
        assertEquals(64, map(d).getPolygons().get(0).getPoints().size());
        press(d, R.id.add);
        press(v, R.id.sectorsAdd);
        d = dialog("addSector");
        ((EditText) d.findViewById(R.id.address)).setText("T2");
        press(d, R.id.add);

        // A new tower's dialog shows the stored ones: one wedge and one sector marker, T1's.
        press(v, R.id.sectorsAdd);
        d = dialog("addSector");
        GoogleMap map = map(d);
        assertEquals(1, map.getPolygons().size());
        assertEquals(64, map.getPolygons().get(0).getPoints().size());
        int sectorMarkers = 0;
        for (Marker m : map.getMarkers()) if ((activity.getString(R.string.sector) + " A").equals(m.getTitle())) sectorMarkers++;
        assertEquals(1, sectorMarkers);
        String t2 = activity.getString(R.string.tower) + ": T2";
        for (Marker m : map.getMarkers()) if (t2.equals(m.getTitle())) assertEquals(new LatLng(52.0, 21.0), m.getPosition());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("addSector")).dismiss();
        settle();

        // T1 edited shows its own hemispheres.
        ((ListView) v.findViewById(R.id.sectorsList)).performItemClick(null, 0, 0);
        settle();
        d = dialog("addSector");
        assertTrue(((RadioButton) d.findViewById(R.id.latitude_south)).isChecked());
        assertTrue(((RadioButton) d.findViewById(R.id.longitude_west)).isChecked());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag("addSector")).dismiss();
        settle();

        // On the map screen too, T2 stands at its own position.
        press(v, R.id.sectorsConfirm);
        assertEquals(new LatLng(52.0, 21.0), marker(t2).getPosition());
    }

    @Test
    public void sectorsScreenTypedTab() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        String before = text(R.id.TXTopis);
        View v = screen(R.id.insertSectors);
        EditText typed = (EditText) v.findViewById(R.id.vadilation);

        // A record cut short is refused on the screen; the map keeps its sectors.
        typed.setText("90;40;-1");
        press(v, R.id.sectorsConfirm);
        assertEquals(activity.getString(R.string.dlg_bad_number), typed.getError().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flContent) instanceof fragment_sectors);
        activity.getFragmentManager().popBackStack();
        settle();
        assertEquals(before, text(R.id.TXTopis));

        // A width, a start/stop pair and a bare azimuth.
        v = screen(R.id.insertSectors);
        ((EditText) v.findViewById(R.id.vadilation)).setText("45;50;-1;4#200;150;250;6#300;-1;-1;3");
        press(v, R.id.sectorsConfirm);
        assertEquals("45.0° (20.0° - 70.0°), 200.0° (150.0° - 250.0°), 300.0° @ 3.0km", text(R.id.TXTopis));
    }

    @Test
    public void sectorsScreenTowerTab() throws Exception {
        start(fragment_map.POSITION_FRAGMENT);
        View v = screen(R.id.insertSectors);
        press(v, R.id.tabTowers);
        press(v, R.id.sectorsAdd);
        View d = dialog("addSector");
        ((EditText) d.findViewById(R.id.address)).setText("T1");
        ((EditText) d.findViewById(R.id.data)).setText("90 60 : 5");
        press(d, R.id.add);
        assertEquals(1, ((ListView) v.findViewById(R.id.sectorsList)).getAdapter().getCount());
        press(v, R.id.sectorsConfirm);

        // Back on the map screen, tab 2 is still chosen: the tower, its line and its wedge.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.flContent) instanceof fragment_map);
        GoogleMap map = map();
        assertTrue(titles().contains(activity.getString(R.string.tower) + ": T1"));
        assertTrue(map.getPolygons().size() >= 1);
        assertTrue(fix(new utils().destLat(52, 21, 80, 2), new utils().destLon(52, 21, 80, 2)).endsWith(activity.getString(R.string.insideSector)));
        assertTrue(fix(new utils().destLat(52, 21, 200, 2), new utils().destLon(52, 21, 200, 2)).endsWith(activity.getString(R.string.outsideSector)));
    }

    @Test
    public void sectorsScreenGpxTab() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "AntennaPointer/gpx");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "field.gpx"));
        w.write("<?xml version='1.0' encoding='UTF-8' ?>\n<gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
                + "<wpt lat=\"52.0\" lon=\"21.0\"><name>mast</name></wpt>\n"
                // A track without a name, along the sector's west edge.
                + "<trk><trkseg><trkpt lat=\"52.0\" lon=\"21.0\"></trkpt><trkpt lat=\"52.1\" lon=\"21.0\"></trkpt></trkseg></trk>\n"
                + "<trk><name>field.gpx: sector A</name><trkseg>"
                + "<trkpt lat=\"52.0\" lon=\"21.0\"></trkpt><trkpt lat=\"52.1\" lon=\"21.0\"></trkpt>"
                + "<trkpt lat=\"52.1\" lon=\"21.1\"></trkpt><trkpt lat=\"52.0\" lon=\"21.0\"></trkpt>"
                + "</trkseg></trk>\n</gpx>\n");
        w.close();

        start(fragment_map.POSITION_FRAGMENT);
        View v = screen(R.id.insertSectors);
        press(v, R.id.tabGPX);
        press(v, R.id.sectorsAdd);
        AlertDialog files = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(files).clickOnItem(0);
        settle();
        assertEquals(1, ((ListView) v.findViewById(R.id.sectorsList)).getAdapter().getCount());
        press(v, R.id.sectorsConfirm);

        GoogleMap map = map();
        assertTrue(titles().contains("mast"));
        List<Polygon> polygons = map.getPolygons();
        assertEquals(1, polygons.size());
        assertEquals(Arrays.asList(new LatLng(52.0, 21.0), new LatLng(52.1, 21.0), new LatLng(52.1, 21.1), new LatLng(52.0, 21.0)).toString(),
                polygons.get(0).getPoints().toString());
        assertTrue(fix(52.08, 21.03).endsWith(activity.getString(R.string.insideSector)));
        assertTrue(fix(52.03, 21.08).endsWith(activity.getString(R.string.outsideSector)));
    }
}
