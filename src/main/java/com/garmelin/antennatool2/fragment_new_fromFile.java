/*
 * Reads a semicolon-separated tower list from external storage and keeps the lines with four
 * fields and two parseable coordinates. It sorts them by distance from the point passed in and
 * shows each with that distance. The towers list holds the parsed lines in the same order as the
 * displayed rows, so a tapped position indexes it directly. The tap sends the chosen tower to the
 * target fragment and pops this screen.
 */
package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists the towers of AntennaPointer/towers.txt on external storage, one a line as
 * "name;description;latitude;longitude" (decimal degrees), nearest first from the point in the
 * arguments. Lines that do not read so are skipped. A tap returns the tower to the target
 * fragment, as both the Tower and the Antenna coordinates, and goes back.
 */
public class fragment_new_fromFile extends Fragment {
    /**
     * Each entry is the split line: 0 name, 1 description, 2 latitude, 3 longitude, all as text.
     */
    List<String[]> towers = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_from_file, container, false);
        TextView message = (TextView) view.findViewById(R.id.message);
        ListView list = (ListView) view.findViewById(R.id.towers);

        // Missing keys read as 0.0, and distances are then measured from latitude 0, longitude 0.
        final double lat = getArguments().getDouble("TowerLatitude");
        final double lon = getArguments().getDouble("TowerLongitude");
        File file = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/towers.txt");

        towers.clear();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                String[] f = line.split(";");
                try {
                    // split drops trailing empty strings, so "a;b;1.0;2.0;" still has four fields,
                    // while "a;;1.0;2.0" keeps its empty description.
                    if (f.length == 4) {
                        // These parses only test the coordinates; a NumberFormatException skips
                        // the line.
                        Double.parseDouble(f[2]);
                        Double.parseDouble(f[3]);
                        towers.add(f);
                    }
                } catch (NumberFormatException e) {
                }
            }
            br.close();
        } catch (IOException e) {
            // If the file cannot be opened, the list stays empty and the message names the path.
            message.setText(getString(R.string.dlg_no_file, file.getPath()));
        }

        // Distances are recomputed on every comparison rather than stored.
        Collections.sort(towers, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return Double.compare(distanceTo(a, lat, lon), distanceTo(b, lat, lon));
            }
        });
        List<String> rows = new ArrayList<>();
        for (String[] t : towers) {
            // Rows read "name, description (12.3 km)", in the same order as towers, which the tap
            // handler relies on.
            rows.add(String.format(Locale.getDefault(), "%s, %s (%.1f km)", t[0], t[1], distanceTo(t, lat, lon)));
        }
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String[] t = towers.get(position);
                double towerLat = Double.parseDouble(t[2]);
                double towerLon = Double.parseDouble(t[3]);
                Intent intent = new Intent();
                intent.putExtra("name", t[0]);
                intent.putExtra("description", t[1]);
                intent.putExtra("TowerLatitude", towerLat);
                intent.putExtra("TowerLongitude", towerLon);
                // The tower's own coordinates are also sent as the antenna position.
                intent.putExtra("AntennaLatitude", towerLat);
                intent.putExtra("AntennaLongitude", towerLon);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // Leaves by popping the back stack rather than dismissing, as this is a plain
                // fragment.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    double distanceTo(String[] tower, double lat, double lon) {
        return new utils().getDistance(lat, lon, Double.parseDouble(tower[2]), Double.parseDouble(tower[3]));
    }
}
