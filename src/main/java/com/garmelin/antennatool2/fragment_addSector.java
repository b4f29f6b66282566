/*
 * Dialog for placing one tower position on a map, typing its sector lines, and then inserting or
 * updating that entry through databaseSector before reporting back to its target fragment. The
 * position lives in latitude_dec and longitude_dec. It can come from the decimal fields, the
 * degree-minute-second masked fields, the hemisphere buttons, a long press, the geocoder dialog or
 * a stored entry, and these paths lead to checkLatLng, which moves the red marker and calls
 * sektory to redraw. Sector text typed into the data field is parsed into wykaz, which sektory
 * draws and the save button serializes. When the map is ready, other visible stored entries are
 * drawn in blue and databaseMarker rows are added as markers, partly on worker threads, and wykaz
 * is reused as scratch space while stored entries are drawn.
 */
package com.garmelin.antennatool2;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.TextView;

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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.lang.Math.abs;

/**
 * Registered as the map's long-click listener in onMapReady. Expects arguments holding "mode" (1
 * adds an entry, 2 updates the one named by "ID") and a target fragment, which is told the result
 * when the entry is saved.
 */
public class fragment_addSector extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnMapLongClickListener{

    /**
     * Request code given to the geocoder dialog; onActivityResult acts only on results carrying
     * it.
     */
    public static final int GEOCODER_FRAGMENT = 2;
    /**
     * Parsed sectors, each a Double[4] of {azimuth, width or start, stop, range in km}, with -1
     * marking an absent second or third value. The data watcher rebuilds it for the edited entry,
     * but drawActiveSectorsOnMap overwrites it for each stored row, so onMapReady clears it before
     * the edited entry is loaded.
     */
    public List<Double[]> wykaz = new ArrayList<Double[]>();

    /**
     * The latest sector-end marker and line drawn by sektory; each of them is also kept in
     * list_marker and list_polylines, which is what sektory clears on every redraw.
     */
    Marker MarkerTowerMulti;

    /**
     * The coordinate being edited, in signed decimal degrees; checkLatLng uses it only when it
     * lies inside -90..90 and -180..180.
     */
    double latitude_dec = 0, longitude_dec = 0;
    int mode = 0;
    String ID = "";

    /**
     * At most this many data lines are parsed and at most this many entries are saved.
     */
    int limit = 6;
    /**
     * Range in km given to entries whose line has no range part.
     */
    double distance = 10;

    double TowerLatitude_kontrola = 0;
    double TowerLongitude_kontrola = 0;

    LatLng antena;
    LatLng nadajnik;

    /**
     * Synchronized because each rysuj_sektor_db call appends to it from its own worker thread.
     */
    List<LatLng> lista_sektorow = Collections.synchronizedList(new ArrayList<LatLng>());

    EditText address;
    EditText description;
    ImageButton geocoderButton;
    Button add;
    Button sectorColor;
    Button sectorInteriorColor;

    int main_line_color = -1;
    int secondary_line_color = -1;
    /**
     * Stroke color of the edited entry's lines and wedges; replaced by the stored colors in mode 2
     * and by the color pickers, and saved with the entry.
     */
    int sector_color;
    int sector_interior_color;
    int track_color;

    Polyline lineMulti;
    /**
     * Overlays drawn by sektory for the edited entry, kept so the next call can remove them;
     * overlays of stored entries are not listed here and stay on the map.
     */
    List<Polyline> list_polylines = new ArrayList<Polyline>();
    List<Polygon> list_polygon = new ArrayList<Polygon>();
    List<Marker> list_marker = new ArrayList<Marker>();

    int positionType = 0;

    /**
     * Opened in onCreateView and closed both when saving and in onDestroy.
     */
    databaseSector myDb;
    databaseMarker myDbX;

    private GoogleMap mMap;
    MapView mapView;

    /**
     * Red marker of the edited position; saving does nothing while it is null, and sektory draws
     * only around it.
     */
    Marker localisation;
    Polygon activeSector;

    /**
     * Visibility flag loaded from the entry in mode 2 and written back unchanged on update; new
     * entries are saved with 1.
     */
    int show;
    int mNum;

    EditText latitude, longitude;
    RadioButton north, south;
    RadioButton east, west;

    RadioGroup longitude_sign;
    RadioGroup latitude_sign;

    MaskedEditText latitude_masked;
    MaskedEditText longitude_masked;

    EditText data;
    TextView parsedData;
    TextView title;

    /**
     * Written into the data field after the data watcher is attached, so any text it holds is
     * parsed like typed text.
     */
    String vadilation;

    /**
     * Builds a fragment_geokoder whose arguments carry the given value under "mode".
     */
    static fragment_geokoder newInstance(int num){
        fragment_geokoder g = new fragment_geokoder();
        Bundle bundle = new Bundle();
        bundle.putInt("mode",num);
        g.setArguments(bundle);
        return g;
    }

    /**
     * Wires every input to the shared coordinate state. Drawing waits for onMapReady, so handlers
     * that reach checkLatLng before then do nothing, because mMap is still null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_add_sector, container, true);
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after this method returns; clearing the dim flag leaves the screen behind the dialog
        // undimmed.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);



        myDb = new databaseSector(getActivity());
        myDbX = new databaseMarker(getActivity());

        // Colors come from the default preferences, with fixed fallbacks when a key is absent.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        track_color = sp.getInt("track_color", Color.BLUE);
        sector_color = sp.getInt("sector_color", Color.RED);
        sector_interior_color = sp.getInt("sector_interior_color", 285147136);
        main_line_color = sp.getInt("main_line_color", Color.RED);
        secondary_line_color = sp.getInt("secondary_line_color", Color.YELLOW);

        mapView = v.findViewById(R.id.mapView);
        // MapView requires its owner to forward lifecycle calls, starting with onCreate; the rest
        // are forwarded in onResume, onPause, onDestroy and onLowMemory. onMapReady runs later,
        // once the map is available.
        mapView.onCreate(savedInstanceState);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        mapView.getMapAsync(this);

        // A missing arguments bundle fails here; ID is needed only in mode 2.
        Bundle args = getArguments();
        mode = args.getInt("mode");
        ID = args.getString("ID");

        longitude_masked = v.findViewById(R.id.longitude_masked);
        latitude_masked = v.findViewById(R.id.latitude_masked);

        longitude_sign = v.findViewById(R.id.longitude_sign);
        east = v.findViewById(R.id.longitude_east);
        west = v.findViewById(R.id.longitude_west);

        latitude_sign= v.findViewById(R.id.latitude_sign);
        north = v.findViewById(R.id.latitude_north);
        south = v.findViewById(R.id.latitude_south);

        // The start position is the last one stored under "FromLatitude" and "FromLongitude" in
        // the "settings" preferences, or 0 when absent.
        SharedPreferences db = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        lat_sign = db.getInt("lat_sign", 1);
        lon_sign = db.getInt("lon_sign", 1);
        latitude_dec = db.getFloat("FromLatitude", 0);
        longitude_dec = db.getFloat("FromLongitude", 0);
        lat_sign = db.getInt("lat_sign",1);
        lon_sign = db.getInt("lon_sign",1);

        latitude = v.findViewById(R.id.latitude);
        longitude = v.findViewById(R.id.longitude);
        address = v.findViewById(R.id.address);
        description = v.findViewById(R.id.description);
        geocoderButton = v.findViewById(R.id.geocoder);
        add = v.findViewById(R.id.add);
        sectorColor = v.findViewById(R.id.sectorColor);
        sectorInteriorColor = v.findViewById(R.id.sectorInteriorColor);
        title = v.findViewById(R.id.title);

        // "%6f" gives six decimals, and Locale.ROOT keeps the separator a dot, so 52.218056 shows
        // as "52.218056".
        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
        longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));

        // Splits the start latitude into whole degrees, minutes and seconds, truncating each:
        // 52.218056 gives 52, then 0.218056*60 = 13.08 gives 13, then 0.08336*60 = 5.0016 gives 5,
        // so the mask gets "521305". Longitude uses three degree digits.
        lat_stopnie = (int)abs(latitude_dec);
        double lat_min = ((abs(latitude_dec))-lat_stopnie)*60;
        lat_minuty = (int)lat_min;
        lat_sekundy = (int) ((lat_min - lat_minuty)*60);
        latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));
        lon_stopnie = (int)abs(longitude_dec);
        double lon_min = ((abs(longitude_dec))-lon_stopnie)*60;
        lon_minuty = (int)lon_min;
        lon_sekundy = (int)((lon_min - lon_minuty)*60);
        longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));

        // These buttons are set before the sign listeners exist, so no listener runs, and
        // lat_sign and lon_sign are set here to match them. A value of 0 selects south and west.
        if(latitude_dec>0){
            north.setChecked(true);
            south.setChecked(false);
            lat_sign = 1;
        }
        else{
            north.setChecked(false);
            south.setChecked(true);
            lat_sign = -1;
        }

        if(longitude_dec>0){
            east.setChecked(true);
            west.setChecked(false);
            lon_sign = 1;
        }
        else{
            east.setChecked(false);
            west.setChecked(true);
            lon_sign = -1;
        }

        // In update mode the button and title say so; the entry itself is loaded in onMapReady.
        if(mode == 2){
            add.setText(getString(R.string.update_entry));
            title.setText(getString(R.string.update_entry));
        }


        // Choosing a hemisphere flips the sign of latitude_dec only when it disagrees, so -52.1
        // becomes 52.1 on North, and rewrites the decimal field. That field is not focused then,
        // so its watcher does not move the map; the marker is then redrawn at the current zoom,
        // since checkLatLng ignores the 10 when animate is false.
        latitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = latitude_sign.getCheckedRadioButtonId();
                if(radioButtonId == R.id.latitude_north ){
                    lat_sign = 1;
                    if(latitude_dec<0){
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                }
                else if(radioButtonId == R.id.latitude_south){
                    lat_sign = -1;
                    if(latitude_dec>0){
                        latitude_dec = -latitude_dec;
                        latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
                    }
                }
                if(mMap != null){
                    checkLatLng(false, 10);
                }
            }
        });

        // Same as the latitude listener for East and West; this field is written with Locale.US,
        // which also uses a dot.
        longitude_sign.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = longitude_sign.getCheckedRadioButtonId();
                if(radioButtonId == R.id.longitude_east ){
                    lon_sign = 1;
                    if(longitude_dec<0){
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                }
                else if(radioButtonId == R.id.longitude_west){
                    lon_sign = -1;
                    if(longitude_dec>0){
                        longitude_dec = -longitude_dec;
                        longitude.setText(String.format(Locale.US, "%6f", longitude_dec));
                    }
                }
                if(mMap != null){
                    checkLatLng(false, 10);
                }
            }
        });

        // Commas are read as dots, so text written with the default locale's "%.6f", which may use
        // a comma, still parses.
        latitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // && binds tighter than ||. The text is parsed when it is non-empty and does not
                // start with '-', or once it is longer than two characters, so "-" and "-5" alone
                // are never parsed, and text that is not yet a number, such as a lone ".", is
                // skipped. Only a focused field moves the map, so setText from code does not.
                try {
                    if(latitude.getText().length()>0 && s.charAt(0) != '-' || latitude.getText().length()>2) {
                        latitude.getText().toString().replace(",", ".");

                        // Values outside -90..90 are ignored and leave latitude_dec as it was.
                        if(Double.parseDouble(latitude.getText().toString().replace(",","."))>=-90 && Double.parseDouble(latitude.getText().toString().replace(",","."))<=90){
                            latitude_dec = Double.parseDouble(latitude.getText().toString().replace(",", "."));
                            if(latitude.hasFocus()){
                                if(mMap != null) {
                                    checkLatLng(false, 15);
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The masked field is updated only while this field has focus. When toDec writes
                // this field, the masked field has focus instead, so the two fields never feed
                // each other in a loop.
                String sb = s.toString().replace(",", ".");

                if (!(sb.equals("") || sb.equals("-"))) {
                    if(latitude.hasFocus()){
                        try {
                            latitude_dec = Double.parseDouble(sb);
                            latitude_hex();
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        });

        // Same as the latitude watcher, with the range -180..180 and the longitude masked field.
        longitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    if(longitude.getText().length()>0 && s.charAt(0) != '-' || longitude.getText().length()>2) {
                        if(Double.parseDouble(longitude.getText().toString().replace(",","."))>=-180 && Double.parseDouble(longitude.getText().toString().replace(",","."))<=180){
                            longitude_dec = Double.parseDouble(longitude.getText().toString().replace(",", "."));
                            if(longitude.hasFocus()){
                                if(mMap != null) {
                                    checkLatLng(false, 15);
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                String sb = s.toString().replace(",", ".");

                if (!(sb.equals("") || sb.equals("-"))) {
                    if(longitude.hasFocus()){
                        try {
                            longitude_dec = Double.parseDouble(sb);
                            longitude_hex();
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        });

        // The masked fields react only to typing: setMaskedText from longitude_hex runs while this
        // field is unfocused, so that text is not converted back.
        longitude_masked.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(longitude_masked.hasFocus()){
                    // Selector 1 makes toDec treat the text as longitude; the latitude watcher
                    // below passes 0.
                    toDec(1,s.toString() );
                    if(mMap != null) {
                        checkLatLng(false, 15);
                    }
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
                if(latitude_masked.hasFocus()) {
                    toDec(0, s.toString());
                    if (mMap != null) {
                        checkLatLng(false, 15);
                    }
                }
            }
        });

        // Saving needs a placed marker. Up to limit entries of wykaz are joined as four values
        // separated by ";", with entries separated by "#": {120, 60, -1, 5} then {200, -1, -1, 10}
        // becomes "120.0;60.0;-1.0;5.0#200.0;-1.0;-1.0;10.0", the form MultiAzimuthDecodeString
        // reads back.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(localisation!=null){
                    int lim = wykaz.size();
                    if(lim >=limit){
                        lim = limit;
                    }

                    String tmp = "";

                    if(lim!=0){
                        for (int i =0; i<lim; i++){
                            Double[] wykaz_tmp = wykaz.get(i);
                            if(i == 0){
                                tmp = wykaz_tmp[0]+";"+wykaz_tmp[1]+";"+wykaz_tmp[2]+";"+wykaz_tmp[3];
                            }
                            else{
                                tmp = tmp+"#"+wykaz_tmp[0]+";"+wykaz_tmp[1]+";"+wykaz_tmp[2]+";"+wykaz_tmp[3];
                            }
                        }
                    }
                    // The marker's position is saved, not the text fields, so typed values
                    // rejected by the range checks never reach the database.
                    if(mode==1){
                        if(localisation!=null){
                            myDb.insertData(
                                    localisation.getPosition().latitude,
                                    localisation.getPosition().longitude,
                                    address.getText().toString(),
                                    description.getText().toString(),
                                    data.getText().toString(),
                                    tmp,
                                    sector_color,
                                    sector_interior_color,
                                    1
                            );
                        }
                    }
                    else if(mode==2){
                        if(localisation!=null){
                            myDb.updateData(
                                    ID,
                                    localisation.getPosition().latitude,
                                    localisation.getPosition().longitude,
                                    address.getText().toString(),
                                    description.getText().toString(),
                                    data.getText().toString(),
                                    tmp,
                                    sector_color,
                                    sector_interior_color,
                                    show
                            );
                        }
                    }

                    // The target fragment gets RESULT_OK with the mode, so it can tell an insert
                    // from an update; a caller that set no target fragment makes this call fail.
                    // Both databases are closed before dismissing.
                    Intent intent = new Intent().putExtra("mode", mode);
                    getTargetFragment().onActivityResult(getTargetRequestCode(),Activity.RESULT_OK,intent);

                    myDb.close();
                    myDbX.close();
                    dismiss();

                }
            }
        });

        // The geocoder dialog sends its coordinates back to onActivityResult under
        // GEOCODER_FRAGMENT.
        geocoderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new fragment_geokoder();
                Bundle args = new Bundle();
                args.putInt("mode",1);
                newFragment.setArguments(args);
                newFragment.setTargetFragment(fragment_addSector.this, GEOCODER_FRAGMENT);
                newFragment.show(getFragmentManager().beginTransaction(), "MyProgressDialog");
            }
        });

        // A long press on the same button switches the map between normal and hybrid.
        geocoderButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mMap.getMapType()==GoogleMap.MAP_TYPE_NORMAL){
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                else
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                return true;
            }
        });

        data = v.findViewById(R.id.data);
        parsedData = v.findViewById(R.id.parsedData);

        // Each change reparses the whole text into wykaz, lists the result in parsedData and
        // redraws the map.
        data.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs of CR and LF split the lines, so blank lines between entries are dropped;
                // only the first limit lines are read.
                String[] result = s.toString().split("[\\r\\n]+");
                wykaz.clear();

                List<Double> azimuth_br = new ArrayList<Double>();
                List<Double> range_br = new ArrayList<Double>();
                List<Double> result_azymuth = new ArrayList<Double>();

                for (int i = 0; i < result.length; i++) {
                    if (i < limit) {
                        azimuth_br.clear();
                        range_br.clear();
                        result_azymuth.clear();

                        // With a colon, the numbers left of it are azimuths and the first number
                        // right of it is the range: "120 60 : 5" gives {120, 60, -1, 5}. One
                        // azimuth with no number on the right, as in "120 : far", falls back to
                        // distance. Two or more azimuths without a range add nothing, and neither
                        // does text ending at the colon, since split drops the empty part.
                        if (result[i].contains(":")) {
                            String[] temp = result[i].split(":");
                            if (temp.length > 1) {
                                // The pattern has no minus sign, so "-30" is read as 30; an
                                // optional plus and exponent are accepted.
                                Pattern p = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
                                Matcher m_azimuth = p.matcher(temp[0]);
                                Matcher m_range = p.matcher(temp[1]);

                                while (m_azimuth.find()) {
                                    azimuth_br.add(Double.parseDouble(m_azimuth.group()));
                                }

                                while (m_range.find()) {
                                    range_br.add(Double.parseDouble(m_range.group()));
                                }

                                int dlugosc_azimuth = azimuth_br.size(),
                                        dlugosc_range = range_br.size();


                                if (dlugosc_azimuth == 1 && dlugosc_range == 0) {
                                    wykaz.add(new Double[]{azimuth_br.get(0), -1D, -1D, distance});
                                } else if (dlugosc_azimuth == 1 && dlugosc_range > 0) {
                                    wykaz.add(new Double[]{azimuth_br.get(0), -1D, -1D, range_br.get(0)});
                                } else if (dlugosc_azimuth == 2 && dlugosc_range > 0) {
                                    wykaz.add(new Double[]{azimuth_br.get(0), azimuth_br.get(1), -1D, range_br.get(0)});
                                } else if (dlugosc_azimuth >= 3 && dlugosc_range > 0) {
                                    wykaz.add(new Double[]{azimuth_br.get(0), azimuth_br.get(1), azimuth_br.get(2), range_br.get(0)});
                                }
                            }
                        } else {
                            // Without a colon, up to the first three numbers are taken and the
                            // range is always distance: "120 60" gives {120, 60, -1, 10}.
                            String str = result[i];
                            Pattern p = Pattern.compile("[+]?\\d*\\.?\\d+([eE][+]?\\d+)?");
                            Matcher m = p.matcher(str);
                            while (m.find()) {
                                result_azymuth.add(Double.parseDouble(m.group()));
                            }

                            int dlugosc = result_azymuth.size();

                            if (dlugosc != 0) {
                                if (dlugosc == 1) {
                                    wykaz.add(new Double[]{result_azymuth.get(0), -1D, -1D, distance});
                                } else if (dlugosc == 2) {
                                    wykaz.add(new Double[]{result_azymuth.get(0), result_azymuth.get(1), -1D, distance});
                                } else if (dlugosc > 2) {
                                    wykaz.add(new Double[]{result_azymuth.get(0), result_azymuth.get(1), result_azymuth.get(2), distance});
                                }
                            }
                        }
                    }
                }

                // Entries are labeled A, B, C and so on by index through (char)(65+i). A -1 third
                // value with a non-negative second is shown as a width, two -1 values as a bare
                // azimuth, and anything else as a start-stop pair.
                if(s.length() != 0 && wykaz.size() != 0){
                    int lim = wykaz.size();
                    if(lim >=limit){
                        lim = limit;
                    }

                    if(lim!=0){
                        for (int i =0; i<lim; i++) {
                            Double[] wykaz_tmp = wykaz.get(i);
                            if(wykaz_tmp.length == 4){
                                if(i == 0){
                                    if(wykaz_tmp[1]>=0 && wykaz_tmp[2]<0){
                                        parsedData.setText("sector "
                                                + (char)(65+i) + ": "
                                                + wykaz_tmp[0]+"° "
                                                + new utils().opis_sektora(wykaz_tmp[0], wykaz_tmp[1], wykaz_tmp[2], true)
                                                + " @ " + wykaz_tmp[3]+" km");
                                    }
                                    else if(wykaz_tmp[1]<0 && wykaz_tmp[2]<0){
                                        parsedData.setText("sector "  + (char)(65+i) + ": " + wykaz_tmp[0]+"° @ " + wykaz_tmp[3]+" km");
                                    }
                                    else {
                                        parsedData.setText("sector "  + (char)(65+i) + ": "
                                                + wykaz_tmp[0]+"° "
                                                + new utils().opis_sektora(wykaz_tmp[0], wykaz_tmp[1], wykaz_tmp[2], false)
                                                + " @ " + wykaz_tmp[3]+" km");
                                    }
                                }
                                else if(i > 0){
                                    if(wykaz_tmp[1]>=0 && wykaz_tmp[2]<0){
                                        parsedData.setText(parsedData.getText() + "\nsector "  + (char)(65+i) + ": "
                                                + wykaz_tmp[0]+"° "
                                                + new utils().opis_sektora(wykaz_tmp[0], wykaz_tmp[1], wykaz_tmp[2], true)
                                                + " @ " + wykaz_tmp[3]+" km");
                                    }
                                    else if(wykaz_tmp[1]<0 && wykaz_tmp[2]<0){
                                        parsedData.setText(parsedData.getText() + "\nsector " + (char)(65+i) + ": " + wykaz_tmp[0]+"° @ " + wykaz_tmp[3]+" km");
                                    }
                                    else {
                                        parsedData.setText(parsedData.getText() + "\nsector "  + (char)(65+i) + ": "
                                                + wykaz_tmp[0]+"° "
                                                + new utils().opis_sektora(wykaz_tmp[0], wykaz_tmp[1], wykaz_tmp[2], false)
                                                + " @ " + wykaz_tmp[3]+" km");
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Empty text or nothing parsed shows foundNothing; wykaz is then empty, so the
                    // redraw below removes every sector of the edited entry.
                    parsedData.setText(getString(R.string.foundNothing));
                }

                // Redraws at the current zoom; this does nothing until the map is ready.
                checkLatLng(false, 10);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        data.setText(vadilation);

        // A picked color changes only the edited entry's drawing, and it is saved with the entry.
        sectorColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                        .setDialogId(1)
                        .setColor(sector_color)
                        .setShowAlphaSlider(true)
                        .create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {

                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        sector_color = color;
                        sektory();
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }
                });
                dialog.show(getFragmentManager(), "ColorPicker");
            }
        });

        sectorInteriorColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                        .setDialogId(1)
                        .setColor(sector_interior_color)
                        .setShowAlphaSlider(true)
                        .create();
                dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {

                    @Override
                    public void onColorSelected(int dialogId, int color) {
                        sector_interior_color = color;
                        sektory();
                    }

                    @Override
                    public void onDialogDismissed(int dialogId) {
                    }
                });
                dialog.show(getFragmentManager(), "ColorPicker");
            }
        });


        return v;
    }

    /**
     * Takes the coordinates chosen in the geocoder dialog, moves the marker at the current zoom
     * and then fills both text forms. The decimal fields are written while unfocused, so their
     * watchers do not move the map a second time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Jeżeli wywołano fragment geocoding service wyślij do markera współrzędne
        if (requestCode == GEOCODER_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                latitude_dec = extras.getDouble("FromLatitude");
                longitude_dec = extras.getDouble("FromLongitude");

                checkLatLng(false,15);

                latitude.setText(String.format("%.6f", latitude_dec));
                longitude.setText(String.format("%.6f", longitude_dec));

                longitude_hex();
                latitude_hex();
            }
        }
    }


    /**
     * Stored entries are drawn first, the other markers then load in the background, and only
     * after that is the edited entry loaded or the marker placed.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setOnMapLongClickListener(this);

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(false);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // From API 23 on, location access is a runtime permission, so the my-location layer is
        // enabled only when it has already been granted; it is not requested here.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);
            }
        }
        else {
            mMap.setMyLocationEnabled(true);
        }

        drawActiveSectorsOnMap();

        LoadMarkers();

        // drawActiveSectorsOnMap leaves the last stored row's sectors in wykaz; clearing it stops
        // them from being drawn as the edited entry's sectors.
        wykaz.clear();
        if(mode==2){
            LoadEntry(ID);
        }

        if (mMap != null){

            // A start position with either coordinate exactly 0 places no marker; otherwise the
            // camera moves to the marker at zoom 10.
            if(latitude_dec != 0 && longitude_dec != 0) {
                checkLatLng(true, 10);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Besides forwarding to MapView, this closes both databases, which the save button may already
     * have closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        myDb.close();
        myDbX.close();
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


    /**
     * Places the marker at the pressed point after a 50 ms vibration. The fields are filled while
     * unfocused, so only the checkLatLng call at the end moves the map, keeping the current zoom.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        Vibrator vibe = (Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE) ;
        vibe.vibrate(50);
        latitude.setText(String.format("%.6f", latLng.latitude));
        longitude.setText(String.format("%.6f", latLng.longitude));

        latitude_dec = latLng.latitude;
        longitude_dec = latLng.longitude;

        longitude_hex();
        latitude_hex();

        checkLatLng(false, 10);
    }

    /**
     * Reverse-geocodes one result and copies its first address line into the address field.
     * IOException, such as when there is no network, and IllegalArgumentException for out-of-range
     * coordinates are caught, leaving the field as it was. It runs on the calling thread, which
     * here is the UI thread.
     */
    void geocoder(double lat, double lon){
        List<Address> addresses = null;
        try {
            addresses = new Geocoder(getActivity(), Locale.ROOT).getFromLocation(lat,lon,1);
        } catch (IOException | IllegalArgumentException e) {

        }

        if(addresses != null && addresses.size() != 0) {
            Address result = addresses.get(0);

            List<String> listResult = new ArrayList<>();

            address.setText(result.getAddressLine(0));

            for (int i = 0; i <= result.getMaxAddressLineIndex(); i++) {
                listResult.add(result.getAddressLine(i));
            }

        }
    }

    /**
     * Replaces the red marker with one at latitude_dec and longitude_dec, refills the address,
     * moves the camera and redraws the sectors. Out-of-range coordinates change nothing. When
     * animate is false, zoom is replaced by the current camera zoom, so only onMapReady's call
     * with true sets zoom 10.
     */
    void checkLatLng(boolean animate, float zoom) {
        if (mMap != null) {

            if(latitude_dec>=-90 && latitude_dec<=90 && longitude_dec>=-180 && longitude_dec<=180){

                if(localisation!=null){
                    localisation.remove();
                }

                localisation = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .position(new LatLng(latitude_dec, longitude_dec))
                        .draggable(true));

                // Each move overwrites the address field whenever the geocoder finds a result,
                // including an address that LoadEntry has just loaded.
                geocoder(latitude_dec, longitude_dec);

                LatLng coordinate = new LatLng(latitude_dec, longitude_dec);
                if(!animate){
                    zoom = mMap.getCameraPosition().zoom;
                }

                CameraUpdate cam;
                if(zoom != 5){
                    cam = CameraUpdateFactory.newLatLngZoom(coordinate, zoom);
                } else {
                    cam = CameraUpdateFactory.newLatLngZoom(coordinate, 5);
                }
                mMap.animateCamera(cam);

                sektory();
            }



        }
    }

    /**
     * Fills the form from the stored row with the given ID, using columns 1 to 5 for the position,
     * address, description and sector text and columns 7 to 9 for the two colors and the
     * visibility flag. Setting the data text runs the data watcher, which rebuilds wykaz and calls
     * checkLatLng, placing the marker before the colors are read; the sektory call below then
     * repaints the sectors in the loaded colors.
     */
    void LoadEntry(String ID_tmp) {

        Cursor res = myDb.getEntry(ID_tmp);
        if (res.getCount() == 0) {
            res.close();
            return;
        }

        // Only an ID that matches exactly one row is loaded; zero or several matches leave the
        // form unchanged.
        if(res.getCount()==1){
            while (res.moveToNext()) {
                latitude_dec = res.getDouble(1);
                longitude_dec = res.getDouble(2);
                latitude.setText(String.format("%.6f",  latitude_dec));
                longitude.setText(String.format("%.6f",  longitude_dec));
                latitude_hex();
                longitude_hex();
                address.setText(res.getString(3));
                description.setText(res.getString(4));
                data.setText(res.getString(5));
                sector_color = res.getInt(7);
                sector_interior_color = res.getInt(8);
                show = res.getInt(9);

                LatLng coordinate = new LatLng(latitude_dec, longitude_dec);
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 10));

                sektory();

            }
        }

        res.close();
    }

    /**
     * Removes the edited entry's overlays and draws one red end marker and line per wykaz entry,
     * plus a wedge where the entry has a width or a start-stop pair. End points come from
     * utils.destLat and destLon, applied to the marker position with the entry's azimuth and
     * range. Nothing happens until the marker exists.
     */
    void sektory() {
        if(localisation!=null) {

            // Skasuj zaznaczenie nadajnika
            if (MarkerTowerMulti != null) {

                MarkerTowerMulti.remove();
            }

            // Skasuj dotychczasowe polilinie nadajników
            if (lineMulti != null) {
                lineMulti.remove();
            }

            // Usuń z mapy i z tabeli utworzone poprzednio sektory
            for (Polygon poly : list_polygon) {
                poly.remove();
            }

            list_polygon.clear();

            // Usuń także polilinie
            for (Polyline poly : list_polylines) {
                poly.remove();
            }

            list_polylines.clear();

            // Kasowanie markerów sektorów
            for (Marker marker : list_marker) {
                marker.remove();
            }

            list_marker.clear();

            for (int i = 0; i < wykaz.size(); i++) {
                Double[] temp = wykaz.get(i);

                TowerLatitude_kontrola = new utils().destLat(localisation.getPosition().latitude, localisation.getPosition().longitude, temp[0], temp[3]);
                TowerLongitude_kontrola = new utils().destLon(localisation.getPosition().latitude, localisation.getPosition().longitude, temp[0], temp[3]);
                antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);

                MarkerTowerMulti = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .position(antena)
                        .title(getString(R.string.sector) + " "+ (char)(65+i) )
                        .snippet(String.format("%s: %.1f°, %s: %.1f km", getString(R.string.azimuth), temp[0], getString(R.string.distance), temp[3]))
                        .draggable(false));

                lineMulti = mMap.addPolyline(new PolylineOptions()
                        .geodesic(true)
                        .add(antena)
                        .add(new LatLng(latitude_dec, longitude_dec))
                        .width(5)
                        .clickable(true)
                        .geodesic(true)
                        .color(sector_color)
                        .zIndex((float) 0.5));

                list_marker.add(MarkerTowerMulti);
                list_polylines.add(lineMulti);

                // {120, 60, -1, 5} draws a wedge from 90 to 150, half the width on each side of
                // the azimuth; {100, 60, 140, 5} draws from 60 to 140 with the line at 100; {120,
                // -1, -1, 5} draws only the line.
                if (!(temp[1] < 0 && temp[2] < 0)) {
                    if (temp[2] < 0 && temp[1] >= 0) {           // rysuj sektor
                        rysuj_sektor(temp[0] - temp[1] / 2, temp[0] + temp[1] / 2, temp[3]);
                    } else if (temp[1] >= 0 && temp[2] >= 0) {
                        rysuj_sektor(temp[1], temp[2], temp[3]);
                    }
                }

            }
        }
    }

    /**
     * Draws a wedge from the marker: the apex, arc points at one-degree steps from start, then
     * back to the apex. From 60 to 120 that is 61 arc points. The arc always steps clockwise from
     * start, so from 320 to 20 it crosses north and takes 61 points.
     */
    void rysuj_sektor(double start, double stop, double distance){
        // The wedge uses the editor's colors and zIndex 0.4, so it lies below the entry's lines at
        // 0.5.
        LatLng nadajnik = localisation.getPosition();
        PolygonOptions sektor = new PolygonOptions()
                .geodesic(true)
                .clickable(true)
                .fillColor(sector_interior_color)
                .strokeColor(sector_color)
                .strokeWidth(5)
                .geodesic(true)
                .zIndex((float) 0.4);

        // Punkt bazowy (localizaction marker)
        sektor.add(new LatLng(nadajnik.latitude, nadajnik.longitude));

        // Początek sektora
        sektor.add(new LatLng(
                new utils().destLat(nadajnik.latitude, nadajnik.longitude, start, distance),
                new utils().destLon(nadajnik.latitude, nadajnik.longitude, start, distance)));

        // Obrys (od początku sektora do jego położenia)
        for (int i = 0; i < utils.arc(start, stop) + 1; i++) {
            sektor.add(new LatLng(
                    new utils().destLat(nadajnik.latitude, nadajnik.longitude, start + i, distance),
                    new utils().destLon(nadajnik.latitude, nadajnik.longitude, start + i, distance)));
        }

        // Punkt bazowy (localizaction marker)
        sektor.add(new LatLng(nadajnik.latitude, nadajnik.longitude));

        // Kept in list_polygon so the next sektory call removes it.
        activeSector = mMap.addPolygon(sektor);

        list_polygon.add(activeSector);

    }

    /**
     * Draws each visible stored entry in blue, skipping the one being edited in mode 2, because
     * sektory draws that one. These overlays are not tracked and stay for the life of the dialog.
     * Column 6 holds the "#"-joined sector text, which is decoded into wykaz.
     */
    void drawActiveSectorsOnMap(){

        Cursor res = myDb.getVisible();

        if(res.getCount()!=0){

            while (res.moveToNext()){

                if (!(mode == 2 && res.getString(0).equals(ID))) {

                    double TowerLatitude = res.getDouble(1);
                    double TowerLongitude = res.getDouble(2);

                    String towerName = res.getString(3);
                    String towerDescription = res.getString(4);

                    MultiAzimuthDecodeString(res.getString(6));
                    // The tower marker below stands at this row's position, with or without sectors.
                    nadajnik = new LatLng(TowerLatitude, TowerLongitude);

                    for(int i = 0; i<wykaz.size(); i++) {
                        Double[] temp = wykaz.get(i);

                        // Ends are computed from the stored tower position, not from the edited
                        // marker.
                        TowerLatitude_kontrola = new utils().destLat(TowerLatitude, TowerLongitude, temp[0], temp[3]);
                        TowerLongitude_kontrola = new utils().destLon(TowerLatitude, TowerLongitude, temp[0], temp[3]);

                        antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);

                        mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                                .position(antena)
                                .title(getString(R.string.sector) + " "+ (char)(65+i) )
                                .snippet(String.format("%s: %.1f°, %s: %.1f km", getString(R.string.azimuth), temp[0], getString(R.string.distance), temp[3]))
                                .draggable(false));


                        mMap.addPolyline(new PolylineOptions()
                                .geodesic(true)
                                .add(antena)
                                .add(nadajnik)
                                .width(5)
                                .clickable(true)
                                .geodesic(true)
                                .color(Color.BLUE)
                                .zIndex((float) 0.2));


                        if (!(temp[1] < 0 && temp[2] < 0)) {
                            if (temp[2] < 0 && temp[1] >= 0) {           // rysuj sektor
                                // Same wedge rule as in sektory, drawn around the stored tower.
                                rysuj_sektor_db(temp[0] - temp[1] / 2, temp[0] + temp[1] / 2, temp[3], TowerLatitude, TowerLongitude);

                            } else if (temp[1] >= 0 && temp[2] >= 0) {       // rysuj sektor
                                rysuj_sektor_db(temp[1], temp[2], temp[3], TowerLatitude, TowerLongitude);
                            }
                        }
                    }

                    if(nadajnik!=null){
                        // zIndex 1 keeps the tower marker above its lines and wedges.
                        mMap.addMarker(new MarkerOptions()
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
                                .position(nadajnik)
                                .title(getString(R.string.tower) + ": " + towerName)
                                .snippet("")
                                .draggable(false)
                                .zIndex((float) 1));

                    }
                }
            }
        }
        res.close();
    }

    /**
     * Reads the format the save button writes: entries joined by "#", each with four numbers
     * joined by ";". For example, "90.0;60.0;-1.0;10.0#200.0;-1.0;-1.0;5.0" gives two entries.
     * Blank input leaves wykaz empty. Every entry needs four numeric parts, or the indexing or
     * parseDouble throws.
     */
    void MultiAzimuthDecodeString(String sektor_tmp){
        wykaz.clear();
        if(!sektor_tmp.trim().isEmpty()){
            String[] temp = sektor_tmp.split("#");

            for(int i = 0; i<temp.length; i++){

                String[] temp2 = temp[i].split(";");

                wykaz.add(new Double[]{
                        Double.parseDouble(temp2[0]),
                        Double.parseDouble(temp2[1]),
                        Double.parseDouble(temp2[2]),
                        Double.parseDouble(temp2[3])});
            }
        }
    }

    /**
     * Builds the same wedge shape as rysuj_sektor around a stored tower, with a blue stroke, on a
     * new thread. Only the addPolygon call is posted back, since map objects are changed on the UI
     * thread. Each call starts its own thread, so several wedges can be built at once.
     */
    void rysuj_sektor_db(double start, double stop, double distance, double TowerLatitude, double TowerLongitude){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                PolygonOptions sektor_tlo = new PolygonOptions()
                        .geodesic(true)
                        .clickable(true)
                        .fillColor(0x100000ee)
                        .strokeColor(Color.BLUE)
                        .strokeWidth(5)
                        .geodesic(true)
                        .zIndex((float) 0.4);

                // Punkt bazowy (localizaction marker)
                sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));

                // Początek sektora
                sektor_tlo.add(new LatLng(
                        new utils().destLat(TowerLatitude, TowerLongitude, start, distance),
                        new utils().destLon(TowerLatitude, TowerLongitude, start, distance)));

                // Every point of the wedge is also appended to lista_sektorow, and nothing here
                // removes them.
                lista_sektorow.add(new LatLng(TowerLatitude, TowerLongitude));
                lista_sektorow.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, start, distance), new utils().destLon(TowerLatitude, TowerLongitude, start, distance)));

                // Obrys (od początku sektora do stopnia czyli jego położenia)
                for (int i = 0; i < utils.arc(start, stop) + 1; i++) {

                    sektor_tlo.add(new LatLng(
                            new utils().destLat(TowerLatitude, TowerLongitude, start + i, distance),
                            new utils().destLon(TowerLatitude, TowerLongitude, start + i, distance)));

                    lista_sektorow.add(new LatLng(new utils().destLat(TowerLatitude, TowerLongitude, start + i, distance), new utils().destLon(TowerLatitude, TowerLongitude, start + i, distance)));
                }

                // Punkt bazowy (localizaction marker)
                sektor_tlo.add(new LatLng(TowerLatitude, TowerLongitude));

                lista_sektorow.add(new LatLng(TowerLatitude, TowerLongitude));

                // The options are complete before they are posted, and the worker does not touch
                // them afterward.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMap.addPolygon(sektor_tlo);
                    }
                });
            }
        };
        new Thread(r).start();

    }

    /**
     * Reads every visible databaseMarker row on a worker thread into four parallel lists, one
     * index per row, then adds them on the UI thread as fixed markers. Column 5 is passed to
     * defaultMarker, which takes a hue in degrees. With no rows, nothing is posted.
     */
    void LoadMarkers(){
        List<String> title_marker = new ArrayList<String>();
        List<String> desc_marker = new ArrayList<String>();

        List<Integer> color_marker = new ArrayList<Integer>();

        List<LatLng> LatLng_marker = new ArrayList<>();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                Cursor res_marker = myDbX.getVisible();

                if (res_marker.getCount() == 0) {
                    res_marker.close();
                    return;
                }

                while (res_marker.moveToNext()) {
                    LatLng_marker.add(new LatLng(res_marker.getDouble(1), res_marker.getDouble(2)));
                    title_marker.add(res_marker.getString(3));
                    desc_marker.add(res_marker.getString(4));
                    color_marker.add(res_marker.getInt(5));
                }

                if (LatLng_marker.size() != 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The map reference is checked again on the UI thread when the markers
                            // are finally added.
                            if(mMap != null){
                                for(int i =0; i<LatLng_marker.size(); i++){
                                    mMap.addMarker(new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.defaultMarker(color_marker.get(i)))
                                            .position(LatLng_marker.get(i))
                                            .draggable(false)
                                            .title(title_marker.get(i))
                                            .snippet(desc_marker.get(i)));
                                }
                            }
                        }
                    });
                }

                res_marker.close();
            }
        };
        new Thread(r).start();
    }

    /**
     * Either +1 or -1, multiplied into the value by toDec and kept in step with the radio buttons
     * by their listeners.
     */
    int lat_sign;
    int lon_sign;
    /**
     * Last degree, minute and second parts for each axis, shared by toDec and the *_hex methods.
     */
    int lat_stopnie = 0;
    int lat_minuty = 0;
    int lat_sekundy = 0;
    int lon_stopnie = 0;
    int lon_minuty = 0;
    int lon_sekundy = 0;

    /**
     * Turns masked text into signed decimal degrees for latitude (who 0) or longitude (who 1) and
     * writes the result to the decimal field. The text is split on non-word characters;
     * underscores are word characters, so unfilled slots stay in their group and are stripped, and
     * an empty group counts as 0. The text must yield at least three groups.
     */
    void toDec(int who, String number){

        if(who == 0){
            String[] lat_masked_array = number.split("\\W");
            if(!lat_masked_array[0].replace("_", "").equals("")){
                lat_stopnie = Integer.parseInt(lat_masked_array[0].replace("_",""));
            }
            else {
                lat_stopnie = 0;
            }
            if(!lat_masked_array[1].replace("_", "").equals("")){
                lat_minuty =Integer.parseInt(lat_masked_array[1].replace("_", "").replace("'",""));
            }
            else {
                lat_minuty = 0;
            }
            if(!lat_masked_array[2].replace("_", "").equals("")){
                lat_sekundy =Integer.parseInt(lat_masked_array[2].replace("_", ""));
            }
            else {
                lat_sekundy = 0;
            }
            // Groups 52, 13 and 05 give 52 + 13/60 + 5/3600 = 52.218056, which is negated when
            // lat_sign is -1. The decimal field is unfocused while the mask is typed in, so its
            // watcher neither redraws nor writes back to the mask.
            latitude_dec = lat_stopnie + ((double)lat_minuty/60) + ((double)lat_sekundy/3600);
            latitude_dec = lat_sign * latitude_dec;
            latitude.setText(String.format(Locale.ROOT, "%6f", latitude_dec));
        }
        else if(who == 1){

            String[] long_masked_array = number.split("\\W");

            if(!long_masked_array[0].replace("_", "").equals("")){
                lon_stopnie =Integer.parseInt(long_masked_array[0].replace("_", ""));
            }
            else {
                lon_stopnie = 0;
            }
            if(!long_masked_array[1].replace("_", "").equals("")){
                lon_minuty =Integer.parseInt(long_masked_array[1].replace("_", ""));
            }
            else {
                lon_minuty = 0;
            }
            if(!long_masked_array[2].replace("_", "").equals("")){
                lon_sekundy =Integer.parseInt(long_masked_array[2].replace("_", ""));
            }
            else {
                lon_sekundy = 0;
            }
            longitude_dec = lon_stopnie + ((double)lon_minuty/60) + ((double)lon_sekundy/3600 );

            longitude_dec = lon_sign * longitude_dec;
            longitude.setText(String.format(Locale.ROOT, "%6f", longitude_dec));
        }

    }

    /**
     * Works the other way from toDec: selects the hemisphere from the sign, with 0 counting as
     * south, and rewrites the mask. If this changes the checked button, the latitude_sign listener
     * runs, setting lat_sign and redrawing once the map exists.
     */
    void latitude_hex(){
        if(latitude_dec>0){
            north.setChecked(true);
            south.setChecked(false);
        }
        else{
            north.setChecked(false);
            south.setChecked(true);
        }

        lat_stopnie = (int)abs(latitude_dec);
        double lat_min = ((abs(latitude_dec))-lat_stopnie)*60;
        lat_minuty = (int)lat_min;
        lat_sekundy = (int) ((lat_min - lat_minuty)*60);
        // The parts are truncated, so a round trip can lose up to a second: 52.218 gives 0.218*60
        // = 13.08, then 0.08*60 = 4.8, stored as 4.
        latitude_masked.setMaskedText(String.format("%02d%02d%02d", lat_stopnie, lat_minuty, lat_sekundy));
    }

    /**
     * Same as latitude_hex for longitude, with three degree digits and 0 counting as west.
     */
    void longitude_hex(){
        if(longitude_dec>0){
            east.setChecked(true);
            west.setChecked(false);
        }
        else{
            east.setChecked(false);
            west.setChecked(true);
        }

        lon_stopnie = (int)abs(longitude_dec);
        double lon_min = ((abs(longitude_dec))-lon_stopnie)*60;
        lon_minuty = (int)lon_min;
        lon_sekundy = (int)((lon_min - lon_minuty)*60);
        longitude_masked.setMaskedText(String.format("%03d%02d%02d", lon_stopnie, lon_minuty, lon_sekundy));
    }
}
