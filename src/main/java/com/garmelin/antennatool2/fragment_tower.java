/*
 * A dialog for typing a coordinate pair. It reads the mode and the current From position from its
 * arguments and prefills both fields with them. On OK it parses and range-checks the pair, hands
 * it to the target fragment through onActivityResult with RESULT_OK, then dismisses itself. Bad
 * input leaves the dialog open with an error message and sends nothing.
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
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Typed decimal coordinates, prefilled with the current From. Returns "FromLatitude",
 * "FromLongitude" and "isFrom" (1 From, 0 To; the choice is shown only in point-to-point mode).
 */
public class fragment_tower extends DialogFragment {
    EditText latitude, longitude;
    RadioButton radioFrom;
    TextView message;
    int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tower, container, false);
        // The caller must supply arguments; a missing "mode" reads as 0.
        mode = getArguments().getInt("mode");

        latitude = (EditText) view.findViewById(R.id.latitude);
        longitude = (EditText) view.findViewById(R.id.longitude);
        radioFrom = (RadioButton) view.findViewById(R.id.radio_from);
        message = (TextView) view.findViewById(R.id.message);
        RadioGroup fromTo = (RadioGroup) view.findViewById(R.id.from_to);
        // Outside the geocoder mode the From/To group is hidden, and the result is then always
        // marked as From.
        if (mode != fragment_map.GEOCODER_FRAGMENT) fromTo.setVisibility(View.GONE);

        // A missing key reads as 0.0, so the field shows "0.0"; a stored 52 shows as "52.0".
        latitude.setText(String.valueOf(getArguments().getDouble("FromLatitude")));
        longitude.setText(String.valueOf(getArguments().getDouble("FromLongitude")));

        Button ok = (Button) view.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double lat, lon;
                try {
                    lat = Double.parseDouble(latitude.getText().toString());
                    lon = Double.parseDouble(longitude.getText().toString());
                } catch (NumberFormatException e) {
                    // 999 lies outside both ranges, so unparsable text takes the same error path
                    // as out-of-range numbers.
                    lat = 999;
                    lon = 999;
                }
                // The negated form also rejects a typed "NaN", because every comparison with NaN
                // is false.
                if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
                    message.setText(R.string.dlg_bad_coordinates);
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("FromLatitude", lat);
                intent.putExtra("FromLongitude", lon);
                // The ?: has lower precedence than ||, so the result is 1 outside the geocoder
                // mode, or when From is checked.
                intent.putExtra("isFrom", mode != fragment_map.GEOCODER_FRAGMENT || radioFrom.isChecked() ? 1 : 0);
                // The caller must have set a target fragment and request code with
                // setTargetFragment before showing the dialog.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        return view;
    }
}
