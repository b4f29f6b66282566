/*
 * Runs a name search with the platform Geocoder, lists up to ten matches, and passes the tapped
 * one back to the target fragment before dismissing itself. The search button clears the old list,
 * then starts either the listener-based or the threaded lookup. Both end in showPlaces, which
 * refills the shared found list on the UI thread so list positions and addresses stay in step. The
 * mode argument only decides whether the From/To choice is shown and read.
 */
package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds places by name with the platform Geocoder and returns the one the user taps as
 * "FromLatitude"/"FromLongitude". In point-to-point mode (mode 2) the radio group says whether the
 * place becomes From ("isFrom" 1) or To ("isFrom" 0); other callers always get "isFrom" 1.
 */
public class fragment_geokoder extends DialogFragment {
    EditText name;
    TextView message;
    ListView places;
    RadioButton radioFrom;
    /**
     * Backs the list: row position n is found.get(n), so it is only changed together with the
     * adapter, on the UI thread.
     */
    List<Address> found = new ArrayList<>();
    Geocoder geocoder;
    int mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geokoder, container, false);
        mode = getArguments().getInt("mode");
        geocoder = new Geocoder(getActivity(), Locale.getDefault());

        name = (EditText) view.findViewById(R.id.place_name);
        message = (TextView) view.findViewById(R.id.message);
        places = (ListView) view.findViewById(R.id.places);
        radioFrom = (RadioButton) view.findViewById(R.id.radio_from);
        RadioGroup fromTo = (RadioGroup) view.findViewById(R.id.from_to);
        // From or To matters only between two points.
        if (mode != fragment_map.GEOCODER_FRAGMENT) fromTo.setVisibility(View.GONE);

        Button search = (Button) view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // Clearing both before searching keeps an old row from being tapped while the new
                // answer is pending.
                found.clear();
                places.setAdapter(null);
                if (text.equals("")) {
                    message.setText(R.string.dlg_empty_name);
                    return;
                }
                message.setText("");
                // From API 33 the answer comes to a listener; before that the blocking call runs
                // on a worker thread. Either way the list is filled on the UI thread.
                if (Build.VERSION.SDK_INT >= 33) {
                    geocoder.getFromLocationName(text, 10, new Geocoder.GeocodeListener() {
                        @Override
                        public void onGeocode(List<Address> addresses) {
                            showPlaces(addresses);
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // A failed lookup is shown like an empty one, as nothing found.
                            showPlaces(new ArrayList<Address>());
                        }
                    });
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            List<Address> addresses = new ArrayList<>();
                            try {
                                // The second argument caps the answer at ten addresses; on an
                                // IOException the empty list stands and the user sees the
                                // nothing-found message.
                                addresses = geocoder.getFromLocationName(text, 10);
                            } catch (IOException e) {
                            }
                            showPlaces(addresses);
                        }
                    }).start();
                }
            }
        });

        places.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Address a = found.get(position);
                Intent intent = new Intent();
                intent.putExtra("FromLatitude", a.getLatitude());
                intent.putExtra("FromLongitude", a.getLongitude());
                // The ternary binds last, so this is (not point-to-point or From checked) ? 1 : 0;
                // for example, mode 2 with To checked gives 0.
                intent.putExtra("isFrom", mode != fragment_map.GEOCODER_FRAGMENT || radioFrom.isChecked() ? 1 : 0);
                // The caller must have set a target fragment and request code; the result goes
                // straight to that fragment's onActivityResult.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                dismiss();
            }
        });
        return view;
    }

    /**
     * Lists the places found (first address line, else the feature name, and the coordinates),
     * or says that nothing was found.
     */
    void showPlaces(final List<Address> addresses) {
        // The answer can arrive after the dialog has left its activity, and it is then dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                found.clear();
                found.addAll(addresses);
                List<String> rows = new ArrayList<>();
                for (Address a : found) {
                    // getMaxAddressLineIndex is -1 when the address has no lines, so the feature
                    // name is used instead.
                    String label = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : a.getFeatureName();
                    // Coordinates print with six decimals; for example, a row reads "label
                    // [52.229700; 21.012200]".
                    rows.add(String.format(Locale.getDefault(), "%s [%.6f; %.6f]", label, a.getLatitude(), a.getLongitude()));
                }
                places.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
                message.setText(found.isEmpty() ? getString(R.string.foundNothing) : "");
            }
        });
    }
}
