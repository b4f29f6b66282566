/*
 * A dialog for placing one map marker and saving it with an address, a description and a hue from
 * 0 to 359. The position can be set by long-pressing the map, by typing decimal degrees, by typing
 * degree/minute/second masked text with hemisphere buttons, or from a geocoder dialog. All of
 * these write the shared latitude_dec and longitude_dec fields. checkLatLng then moves the marker
 * and camera, and latitude_hex and longitude_hex rewrite the masked fields and buttons. The start
 * position comes from the "settings" preferences, and in mode 2 onMapReady loads the row named by
 * the "ID" argument. Saving inserts or updates through databaseMarker, reports to the target
 * fragment and dismisses.
 */
package com.garmelin.antennatool2;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.github.pinball83.maskededittext.MaskedEditText;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The map callbacks arrive through the two implemented interfaces, and the widget listeners are
 * anonymous classes that read and write the fields below, so every input path shares one state.
 */
public class fragment_addMarker extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener {
    private GoogleMap mMap;
    /**
     * The single marker. It stays null until a long press or checkLatLng creates it, and the add
     * button does nothing while it is null.
     */
    Marker localisation;
    SeekBar ColorSeekBar;
    EditText   colorValue, latitude, longitude, address, description;
    RadioButton north, south, east, west;
    MapView mapView;
    MaskedEditText latitude_masked, longitude_masked;
    RadioGroup latitude_sign, longitude_sign;
    databaseMarker myDb;
    Button add;
    ImageButton geocoderButton;
    /**
     * Whole degree, minute and second parts. Seconds are truncated, not rounded, so a round trip
     * through the masked text can lose up to one second.
     */
    int lat_stopnie = 0, lat_minuty = 0, lat_sekundy = 0;
    int lon_stopnie = 0, lon_minuty = 0, lon_sekundy = 0;
    /**
     * Current position in decimal degrees. Every input path writes these, and checkLatLng reads
     * them.
     */
    double latitude_dec, longitude_dec;
    /**
     * Hemisphere multipliers, +1 or -1. toDec applies them, because the masked text carries no
     * sign.
     */
    int lat_sign, lon_sign;
    /**
     * color is the marker hue, used by defaultMarker and saved with the entry. show is read in
     * LoadEntry and written back unchanged on update.
     */
    int color, mNum, show;
    /**
     * Mode 1 inserts a new row on save and reverse-geocodes each position change. Mode 2 updates
     * the row named by ID.
     */
    int mode = 0;
    String ID = "";
    int positionType = 0;

    /**
     * Only "mode" is put in the arguments. onCreateView reads "ID" with getString, which yields
     * null when absent, so a mode 2 caller must add the ID to the returned fragment's arguments
     * itself.
     */
    static fragment_addMarker newInstance(int mode) {
        fragment_addMarker f = new fragment_addMarker();

        // Supply mode as an argument.
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_add_marker, container, true);
        // Removes the dialog's title bar and stops the activity behind it from being dimmed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        myDb = new databaseMarker(getActivity());

        mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView must receive onCreate before getMapAsync, and the lifecycle overrides below
        // forward the other events. The map is not usable until onMapReady stores mMap, which is
        // why later code checks mMap for null.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        mapView.getMapAsync(this);

        mode = getArguments().getInt("mode");
        ID = getArguments().getString("ID");

        longitude_masked = (MaskedEditText) view.findViewById(R.id.longitude_masked);
        latitude_masked = (MaskedEditText) view.findViewById(R.id.latitude_masked);
        longitude_sign = (RadioGroup) view.findViewById(R.id.longitude_sign);
        east = (RadioButton) view.findViewById(R.id.longitude_east);
        west = (RadioButton) view.findViewById(R.id.longitude_west);
        latitude_sign = (RadioGroup) view.findViewById(R.id.latitude_sign);
        north = (RadioButton) view.findViewById(R.id.latitude_north);
        south = (RadioButton) view.findViewById(R.id.latitude_south);

        // The start position is stored as floats, so only about seven significant digits survive.
        // Empty preferences give 0,0. The sign values read here are replaced further down by the
        // signs of this position.
        SharedPreferences preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        lat_sign = preferences.getInt("lat_sign", 1);
        lon_sign = preferences.getInt("lon_sign", 1);
        latitude_dec = preferences.getFloat("FromLatitude", 0);
        longitude_dec = preferences.getFloat("FromLongitude", 0);
        lat_sign = preferences.getInt("lat_sign", 1);
        lon_sign = preferences.getInt("lon_sign", 1);
        Log.d("lat", latitude_dec + "," + longitude_dec);
        ColorSeekBar = (SeekBar) view.findViewById(R.id.color_selector);
        colorValue = (EditText) view.findViewById(R.id.color_value);
        latitude = (EditText) view.findViewById(R.id.latitude);
        longitude = (EditText) view.findViewById(R.id.longitude);
        address = (EditText) view.findViewById(R.id.address);
        description = (EditText) view.findViewById(R.id.description);
        geocoderButton = (ImageButton) view.findViewById(R.id.geocoder);
        add = (Button) view.findViewById(R.id.add);


        // The colour watcher is not attached yet, so this sets only the text, and color keeps its
        // default of 0.
        colorValue.setText("0");
        // "%6f" means a minimum width of 6 with the default six decimals, and Locale.ROOT forces a
        // dot. For example, 52.5 becomes "52.500000".
        latitude.setText(String.format(Locale.ROOT,"%6f", latitude_dec));
        longitude.setText(String.format(Locale.ROOT,"%6f", longitude_dec));


        if (mode == 2) {
            add.setText(getString(R.string.update_entry));
        }


        //SEEKBAR
        ColorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // The text is written only while the colour field lacks focus, so dragging does
                // not overwrite what the user is typing. When it is written, the colour watcher
                // runs inside setText and updates color before the icon is changed below.
                if (!colorValue.hasFocus()) {
                    colorValue.setText("" + progress);
                }
                if (localisation != null)
                    localisation.setIcon(BitmapDescriptorFactory.defaultMarker(color));
            }

            public void onStartTrackingTouch(SeekBar seek) {
            }

            public void onStopTrackingTouch(SeekBar seek) {
            }
        });
        // Clamps typed hues to the seek bar range. Typing "400" sets color and progress to 359 and
        // rewrites the text to "359". That rewrite re-enters this watcher and then takes the
        // in-range branch.
        colorValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (colorValue.getText().length() > 0) {
                    color = Integer.parseInt(colorValue.getText().toString());
                    if (color >= 0 && color <= 359) {
                        ColorSeekBar.setProgress(color);
                    } else if (color > 359) {
                        color = 359;
                        ColorSeekBar.setProgress(359);
                        colorValue.setText("359");
                    } else if (color < 0) {
                        color = 0;
                        ColorSeekBar.setProgress(0);
                        colorValue.setText("0");
                    } else {
                        color = 0;
                        ColorSeekBar.setProgress(0);
                        colorValue.setText("0");
                    }
                }
            }

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });


        // convert the decimal position into degrees/minutes/seconds and set the N/S, E/W buttons

        lat_stopnie = (int) Math.abs(latitude_dec);
        // Example: 52.2297 gives lat_stopnie 52. Then 0.2297 × 60 = 13.782 gives minutes 13, and
        // 0.782 × 60 = 46.92 gives seconds 46. The mask text is "521346".
        double lat_min = (Math.abs(latitude_dec) - lat_stopnie) * 60;
        lat_minuty = (int) lat_min;
        lat_sekundy = (int) ((lat_min - lat_minuty) * 60);

        latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));

        lon_stopnie = (int) Math.abs(longitude_dec);
        double lon_min = (Math.abs(longitude_dec) - lon_stopnie) * 60;
        lon_minuty = (int) lon_min;
        lon_sekundy = (int) ((lon_min - lon_minuty) * 60);


        // Longitude degrees get three digits. For example, 21.0122 gives 21°, 0' (0.732 minutes)
        // and 43" (43.92 truncated), so the mask text is "0210043".
        longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));

        // Exactly 0 selects south and west, because the test is strictly greater than 0. The
        // listeners are not set yet, so the sign flags that toDec uses are set here too.
        if (latitude_dec > 0) {
            north.setChecked(true);
            south.setChecked(false);
            lat_sign = 1;
        } else {
            north.setChecked(false);
            south.setChecked(true);
            lat_sign = -1;
        }
        if (longitude_dec > 0) {
            east.setChecked(true);
            west.setChecked(false);
            lon_sign = 1;
        } else {
            east.setChecked(false);
            west.setChecked(true);
            lon_sign = -1;
        }

        //listener na RadioButton
        latitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Keeps the decimal value's sign in step with the chosen hemisphere. A value of
            // exactly 0 is not flipped. The setText call re-enters the decimal field's
            // onTextChanged, which re-reads the flipped value. Because checkLatLng gets novar
            // false, the current camera zoom is kept.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = latitude_sign.getCheckedRadioButtonId();

                if (selectedId == R.id.latitude_north) {
                    lat_sign = 1;
                    if (latitude_dec < 0) {
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                } else if (selectedId == R.id.latitude_south) {
                    lat_sign = -1;
                    if (latitude_dec > 0) {
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                }
                if (mMap != null)
                    checkLatLng(false, 10.0f);
            }
        });
        longitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Same as the latitude group but for east and west. Locale.US also formats with a dot,
            // so the decimal watcher parses the text back unchanged.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = longitude_sign.getCheckedRadioButtonId();

                if (selectedId == R.id.longitude_east) {
                    lon_sign = 1;
                    if (longitude_dec < 0) {
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                } else if (selectedId == R.id.longitude_west) {
                    lon_sign = -1;
                    if (longitude_dec > 0) {
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                }
                if (mMap != null)
                    checkLatLng(false, 10.0f);
            }
        });

        latitude.addTextChangedListener(new TextWatcher() {
            // Runs after onTextChanged for the same edit, and only while the user is typing here.
            // Commas become dots, so "52,5" parses as 52.5. latitude_hex then refreshes the masked
            // field, and the masked watcher ignores that because it lacks focus, so the update
            // does not loop.
            public void afterTextChanged(Editable s) {
                Log.d("latitude", "afterTextChanged");
                String number = s.toString().replace(",", ".");
                if (!number.equals("") && !number.equals("-") && latitude.hasFocus()) {
                    try {
                        latitude_dec = Double.parseDouble(number);
                        latitude_hex();
                    } catch (NumberFormatException e) {
                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs for every text change, focused or not, so programmatic setText also
                // updates latitude_dec here. A value is accepted only inside -90..90, and the map
                // moves only while the user is editing. A lone "-" or a short negative prefix is
                // not parsed, and text that is not yet a number, such as a lone ".", is skipped.
                try {
                    // Example: "-5" is two characters starting with '-', so it is skipped, while
                    // "-52" is three characters and is parsed. Any text that does not start with
                    // '-' is parsed as soon as it is non-empty.
                    if ((latitude.getText().length() > 0 && s.charAt(0) != '-') || latitude.getText().length() > 2) {
                        if (Double.parseDouble(latitude.getText().toString().replace(",", ".")) >= -90 && Double.parseDouble(latitude.getText().toString().replace(",", ".")) <= 90) {
                            latitude_dec = Double.parseDouble(latitude.getText().toString().replace(",", "."));
                            if (latitude.hasFocus()) {
                                checkLatLng(false, 10.0f);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }

            }

        });
        longitude.addTextChangedListener(new TextWatcher() {
            // Mirrors the latitude handling. The masked refresh goes through longitude_hex, with
            // three-digit degrees.
            public void afterTextChanged(Editable s) {
                String number = s.toString().replace(",", ".");
                if (!number.equals("") && !number.equals("-") && longitude.hasFocus()) {
                    try {
                        longitude_dec = Double.parseDouble(number);
                        longitude_hex();
                    } catch (NumberFormatException e) {
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Same gate as latitude, but the accepted range is -180 to 180.
                    if ((longitude.getText().length() > 0 && s.charAt(0) != '-') || longitude.getText().length() > 2) {
                        if (Double.parseDouble(longitude.getText().toString().replace(",", ".")) >= -180 && Double.parseDouble(longitude.getText().toString().replace(",", ".")) <= 180) {
                            longitude_dec = Double.parseDouble(longitude.getText().toString().replace(",", "."));
                            if (longitude.hasFocus()) {
                                checkLatLng(false, 10.0f);
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }

            }
        });

        longitude_masked.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user edits are converted. setMaskedText from the hex methods runs while
                // this field lacks focus, which prevents a feedback loop. toDec also rewrites the
                // decimal field. Because novar is false, checkLatLng keeps the current camera zoom
                // rather than using 15.
                if (longitude_masked.hasFocus()) {
                    toDec(1, s.toString());
                    if (mMap != null)
                        checkLatLng(false, 15.0f);

                }
            }
        });
        latitude_masked.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Latitude counterpart of the watcher above. toDec is called with 0, which selects
                // the latitude branch.
                if (latitude_masked.hasFocus()) {
                    toDec(0, s.toString());
                    if (mMap != null)
                        checkLatLng(false, 15.0f);
                }
            }
        });
        add.setOnClickListener(new View.OnClickListener() {
                                   @Override
                                   public void onClick(View v) {
                                       // The saved position is taken from the marker, not the text
                                       // fields, so nothing is saved until a marker has been
                                       // placed. A new entry is stored with show = 1, and an
                                       // update keeps the show value read in LoadEntry. The hue
                                       // is the one the colour field last held.
                                       if (localisation == null) {
                                           return;
                                       }
                                       // A mode other than 1 or 2 writes nothing to the database,
                                       // but the dialog still reports back and dismisses.
                                       if (mode == 1) {
                                           myDb.insertData(localisation.getPosition().latitude,
                                                   localisation.getPosition().longitude,
                                                   address.getText().toString(), description.getText().toString(),
                                                   color,
                                                   1);
                                       } else if (mode == 2) {
                                           myDb.updateData(ID, localisation.getPosition().latitude,
                                                   localisation.getPosition().longitude,
                                                   address.getText().toString(), description.getText().toString(),
                                                   color,
                                                   show);
                                       }
                                       // The result is delivered by calling the target fragment
                                       // directly, so the caller must have set one with
                                       // setTargetFragment. The mode extra lets it tell an insert
                                       // from an update.
                                       Intent intent = new Intent().putExtra("mode", mode);
                                       getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                                       // The database is closed before dismissing. onDestroy
                                       // closes it again, guarded only by a null check.
                                       myDb.close();
                                       dismiss();

                                   }
                               }
        );
        geocoderButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // Opens the geocoder dialog with this fragment as
                                                  // its target. Its answer arrives in onActivityResult
                                                  // under GEOCODER_FRAGMENT.
                                                  DialogFragment newFragment = new fragment_geokoder();
                                                  Bundle args = new Bundle();
                                                  args.putInt("mode", 1);
                                                  newFragment.setArguments(args);
                                                  newFragment.setTargetFragment(fragment_addMarker.this, GEOCODER_FRAGMENT);
                                                  FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                                  newFragment.show(transaction, "MyProgressDialog");
                                              }
                                          }
        );
        //Hybryd MODE
        geocoderButton.setOnLongClickListener(new View.OnLongClickListener() {
                                                  @Override
                                                  public boolean onLongClick(View v) {
                                                      // A long press toggles between normal and hybrid map
                                                      // types. Returning true consumes the event, so the
                                                      // short-click handler does not also open the
                                                      // geocoder. This reads mMap, so it relies on the map
                                                      // being ready.
                                                      if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                                                          mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                                                      } else {

                                                          mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                                      }
                                                      return true;
                                                  }
                                              }

        );
        return view;
    }

    /**
     * Request code that pairs the geocoder dialog's result with this fragment's onActivityResult.
     */
    public static final int GEOCODER_FRAGMENT = 2;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GEOCODER_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The extras are expected to hold "FromLatitude" and "FromLongitude" as doubles.
                Bundle MyBundle = data.getExtras();
                latitude_dec = MyBundle.getDouble("FromLatitude");
                longitude_dec = MyBundle.getDouble("FromLongitude");
                // The marker is moved before the text is written. "%.6f" uses the default locale
                // and may print a comma, which the decimal watchers accept because they replace
                // ',' with '.'. Each setText re-parses the value rounded to six decimals.
                checkLatLng(false, 10.0f);
                latitude.setText(String.format("%.6f", latitude_dec));
                longitude.setText(String.format("%.6f", longitude_dec));
                longitude_hex();
                latitude_hex();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLongClickListener(this);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // From API 23 on, location permission is granted at run time, so the location layer is
        // turned on only after a check. Below 23 the permission comes with installation.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                mMap.setMyLocationEnabled(true);
        } else {
            mMap.setMyLocationEnabled(true);
        }
        // LoadEntry overwrites the preference start position with the stored row before the
        // centering below.
        if (mode == 2)
            LoadEntry(ID);

        // Skipped when either coordinate is exactly 0, so empty preferences (0,0) place no marker.
        // novar true applies zoom 10.
        if (mMap != null && latitude_dec != 0 && longitude_dec != 0) {
            checkLatLng(true, 10.0f);
        }
    }

    /**
     * The following overrides forward the host lifecycle to the MapView, which needs these calls
     * to run its map.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (myDb != null)
            myDb.close();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Short haptic pulse of 50 ms to confirm the long press.
        vibrator.vibrate(50);
        // Only one marker ever exists, and it is reused. Both values are taken first, so a
        // focused decimal field's watcher moves the marker to the pressed point and not halfway.
        // The setText calls below then update them through the decimal watchers, which leave the
        // DMS masks to the hex calls.
        latitude_dec = latLng.latitude;
        longitude_dec = latLng.longitude;
        if (localisation == null) {
            localisation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color)).position(latLng).draggable(true));
        } else {
            localisation.setPosition(latLng);
        }
        latitude.setText(String.format("%.6f", latLng.latitude));
        longitude.setText(String.format("%.6f", latLng.longitude));
        latitude_hex();
        longitude_hex();
        // Fills the address field for the pressed point, in both modes.
        geocoder(latLng.latitude, latLng.longitude);
    }

    void geocoder(double lat, double lon) {
        List<Address> listAddresses = null;
        // getFromLocation is synchronous, so the calling thread waits for the lookup. Only one
        // result is requested.
        Geocoder gcd = new Geocoder(getActivity(), Locale.ROOT);
        try {
            listAddresses = gcd.getFromLocation(lat, lon, 1);
        } catch (IOException | IllegalArgumentException e) {
        } finally {
            if (listAddresses != null && listAddresses.size() != 0) {
                Address address = listAddresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();
                // Only the first address line is shown in the field.
                this.address.setText(address.getAddressLine(0));
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressFragments.add(address.getAddressLine(i));
                }
            }
        }
    }

    void checkLatLng(boolean novar, float default_zoom) {
        // Out-of-range values are ignored as a whole. For example, a latitude of 95 neither moves
        // the marker nor moves the camera.
        if (mMap != null && latitude_dec >= -90.0 && latitude_dec <= 90.0 && longitude_dec >= -180 && longitude_dec <= 180) {
            if (localisation == null) {
                localisation = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color)).position(new LatLng(latitude_dec, longitude_dec)).draggable(true));
            } else {
                localisation.setPosition(new LatLng(latitude_dec, longitude_dec));
            }
            // In mode 1, every accepted position change reverse-geocodes and overwrites the
            // address. In mode 2 the loaded address is kept.
            if (mode == 1)
                geocoder(latitude_dec, longitude_dec);
            LatLng target = new LatLng(latitude_dec, longitude_dec);
            float zoom = default_zoom;
            CameraUpdate cameraUpdate = null;
            // With novar false, the camera's current zoom is kept and default_zoom is not used.
            // Only novar true applies default_zoom.
            if (!novar) zoom = mMap.getCameraPosition().zoom;
            if (zoom != 5.0)
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, zoom);
            else
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(target, 5.0f);
            mMap.animateCamera(cameraUpdate);
        }
    }


    /**
     * Only an exact single-row result is loaded; zero or several rows leave the fields untouched.
     * Columns 1 to 6 are read as latitude, longitude, address, description, hue and show.
     */
    void LoadEntry(String ID) {
        Cursor res = myDb.getEntry(ID);
        if (res.getCount() == 0) {
            res.close();
            return;
        }
        if (res.getCount() == 1) {
            while (res.moveToNext()) {
                latitude_dec = res.getDouble(1);
                longitude_dec = res.getDouble(2);
                // The decimal watchers re-read these texts, and the hex calls then set the masked
                // fields and hemisphere buttons.
                latitude.setText ("" + latitude_dec);
                longitude.setText ("" + longitude_dec);
                latitude_hex();
                longitude_hex();
                address.setText(res.getString(3));
                description.setText(res.getString(4));
                color = res.getInt(5);
                show = res.getInt(6);
                // Setting the colour text runs the colour watcher, which also sets the seek bar.
                // The explicit setProgress repeats that.
                colorValue.setText("" + color);
                ColorSeekBar.setProgress(color);
                checkLatLng(true, 10.0f);
            }
        }
        res.close();
    }

    /**
     * Zero and negative values check south, which also runs the radio listener when the checked
     * button changes. This method itself does not set lat_sign. The DMS split truncates, as in the
     * worked example in onCreateView.
     */
    void latitude_hex() {
        if (latitude_dec > 0) {
            north.setChecked(true);
            south.setChecked(false);
        } else {
            north.setChecked(false);
            south.setChecked(true);
        }
        lat_stopnie = (int) Math.abs(latitude_dec);
        double lat_min = (Math.abs(latitude_dec) - lat_stopnie) * 60;
        lat_minuty = (int) lat_min;
        lat_sekundy = (int) ((lat_min - lat_minuty) * 60);
        latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));
    }

    /**
     * Example: 121.5 gives 121°, 30' and 0", so the mask text is "1213000".
     */
    void longitude_hex() {
        if (longitude_dec > 0) {
            east.setChecked(true);
            west.setChecked(false);
        } else {
            east.setChecked(false);
            west.setChecked(true);
        }
        lon_stopnie = (int) Math.abs(longitude_dec);
        double lon_min = (Math.abs(longitude_dec) - lon_stopnie) * 60;
        lon_minuty = (int) lon_min;
        lon_sekundy = (int) ((lon_min - lon_minuty) * 60);
        longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));
    }

    /**
     * Converts a masked text back to decimal. Splitting on \W keeps the underscores of unfilled
     * mask slots, which are stripped, so an empty group counts as 0. The text must yield at least
     * three groups. The sign comes from lat_sign or lon_sign, not from the text.
     */
    void toDec(int who, String number) {
        //Warning! this function sets latitude_dec or longitude_dec and also updates the decimal EditText
        String[] value;
        if (who == 0) {
            value = number.split("\\W");

            if (!value[0].replace("_", "").equals(""))
                lat_stopnie = Integer.parseInt(value[0].replace("_", ""));
            else
                lat_stopnie = 0;

            if (!value[1].replace("_", "").equals(""))
                lat_minuty = Integer.parseInt(value[1].replace("_", "").replace("'", ""));
            else
                lat_minuty = 0;

            if (!value[2].replace("_", "").equals(""))
                lat_sekundy = Integer.parseInt(value[2].replace("_", ""));
            else
                lat_sekundy = 0;

            // Example: 52, 13 and 46 give 52 + 0.216667 + 0.012778 = 52.229444. With lat_sign -1
            // the result is -52.229444.
            latitude_dec = (double) lat_stopnie + (double) lat_minuty / 60 + (double) lat_sekundy / 3600;
            latitude_dec = lat_sign * latitude_dec;

            // This rewrite passes through the decimal field's onTextChanged, which re-reads the
            // same value. Because that field is not focused, it does not move the map itself.
            latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
        } else if (who == 1) {
            value = number.split("\\W");

            if (!value[0].replace("_", "").equals(""))
                lon_stopnie = Integer.parseInt(value[0].replace("_", ""));
            else
                lon_stopnie = 0;

            if (!value[1].replace("_", "").equals(""))
                lon_minuty = Integer.parseInt(value[1].replace("_", ""));
            else
                lon_minuty = 0;

            if (!value[2].replace("_", "").equals(""))
                lon_sekundy = Integer.parseInt(value[2].replace("_", ""));
            else
                lon_sekundy = 0;

            // Example: 21, 0 and 43 give 21 + 0 + 0.011944 = 21.011944, multiplied by lon_sign.
            longitude_dec = (double) lon_stopnie + (double) lon_minuty / 60 + (double) lon_sekundy / 3600;
            longitude_dec = lon_sign * longitude_dec;
            longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));
        }
    }
}
