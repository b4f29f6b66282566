/*
 * Shows a dialog with a single-or-multi radio choice, fills its fields from the arguments, and on
 * OK parses the chosen fields and returns them to the target fragment. Any NumberFormatException,
 * from the single values or from checkRecords on the multi string, keeps the dialog open with an
 * error message. checkRecords is static, so fragment_sectors applies the same test.
 */
package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * Sets the azimuth screen's target: one bearing (degrees) and distance (km), or several azimuths
 * as the multiAzimuth record string "azimuth;second azimuth or -1;distance 1;distance 2#...",
 * the format fragment_map.MultiAzimuthDecodeString reads. Returns "azimuth_mode" 1 with
 * "bearing" and "distance", or 2 with "multiAzimuth".
 */
public class fragment_select_azimuth extends DialogFragment {
    RadioButton single, multi;
    EditText bearing, distance, multiAzimuth;
    TextView message;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_azimuth, container, false);

        single = (RadioButton) view.findViewById(R.id.single);
        multi = (RadioButton) view.findViewById(R.id.multi);
        bearing = (EditText) view.findViewById(R.id.bearing);
        distance = (EditText) view.findViewById(R.id.distance);
        multiAzimuth = (EditText) view.findViewById(R.id.multi_azimuth);
        message = (TextView) view.findViewById(R.id.message);

        Bundle args = getArguments();
        // Missing numeric arguments show as 0.0, and a missing string leaves the field empty.
        bearing.setText(String.valueOf(args.getDouble("bearing")));
        distance.setText(String.valueOf(args.getDouble("distance")));
        multiAzimuth.setText(args.getString("multiAzimuth"));
        if (args.getInt("azimuth_mode") == 2) multi.setChecked(true);
        else single.setChecked(true);

        Button ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                try {
                    // Only the chosen mode's fields are parsed, so a bad value in the other mode
                    // does not block OK.
                    if (single.isChecked()) {
                        intent.putExtra("azimuth_mode", 1);
                        intent.putExtra("bearing", Double.parseDouble(bearing.getText().toString()));
                        intent.putExtra("distance", Double.parseDouble(distance.getText().toString()));
                    } else {
                        // Trimmed, so surrounding spaces or line breaks are neither checked nor
                        // stored.
                        String records = multiAzimuth.getText().toString().trim();
                        checkRecords(records);
                        intent.putExtra("azimuth_mode", 2);
                        intent.putExtra("multiAzimuth", records);
                    }
                } catch (NumberFormatException e) {
                    message.setText(R.string.dlg_bad_number);
                    return;
                }
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        return view;
    }

    /**
     * Every record needs its four numbers, or the map's decoder and the logging service drop or
     * fail on it.
     */
    static void checkRecords(String records) throws NumberFormatException {
        // For example, "10;-1;5;0#90;180;2;3" splits into two records of four numbers each and
        // passes, while "10;-1;5" has three fields and throws.
        for (String record : records.split("#")) {
            // split drops trailing empty strings, so a record ending in ";" loses that field and
            // fails. An empty string gives one empty record, which throws.
            String[] fields = record.split(";");
            if (fields.length != 4) throw new NumberFormatException(record);
            // Each value only has to parse as a double; ranges are not checked here, so 400 as an
            // azimuth passes.
            for (String f : fields) Double.parseDouble(f);
        }
    }
}
