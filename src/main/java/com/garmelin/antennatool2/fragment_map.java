/*
 * Shows a map that draws, from a stored From point, a single bearing and distance, several
 * azimuths, a point-to-point line or sector wedges, and turns a heading indicator with the
 * filtered compass. The mode argument picks the drawing, the menu and which screen results apply;
 * onActivityResult applies those results by request code, updates fields and calls draw_map, which
 * clears the map and rebuilds it from the fields. GPS fixes move the indicator, test the position
 * against the drawn sectors and, while a track is logged, extend it. Two long-pressed points fetch
 * an elevation profile for the chart, cached in a private file. Points and modes are kept in the
 * settings store between onPause and onResume.
 */
package com.garmelin.antennatool2;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.PolyUtil;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID;
import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL;
import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE;
import static com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN;

/**
 * Serves as its own listener for the map, the two sensors and the location API client, so every
 * callback works on the shared fields below. Callbacks run on the UI thread. GPX files, stored
 * markers, sector wedges, addresses and the elevation request are handled on worker threads that
 * post their map and text changes back with runOnUiThread.
 */
public class fragment_map extends Fragment implements OnMapReadyCallback, SensorEventListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMapClickListener, GoogleMap.OnPolylineClickListener, GoogleMap.OnPolygonClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GoogleMap.OnCameraIdleListener {

    MapView mapView;
    private GoogleMap googleMap;
    private GoogleMap mMap;
    GoogleMap mGoogleMap;
    /**
     * Markers that handlers compare by id: MarkerTo and MarkerFrom move the two points when
     * dragged, oznacznik is the single user marker from a long press, MarkerKompas shows the
     * heading, and MarkerTower/MarkerTowerMulti are the tower and sector markers drawn last.
     */
    Marker oznacznik, MarkerAntenna, MarkerAntennaMulti, MarkerTower, MarkerTowerMulti, MarkerTo, MarkerKompas, MarkerFrom, empty;
    /**
     * height is the measured height of the top bar, used as the top margin for the map's own
     * buttons; TypMapy is the map type index from the preferences, applied by setMapType.
     */
    int height, width, TypMapy;
    double bearing, CurrentLatitude, CurrentLongitude;
    /**
     * antena holds the latest fix in POSITION mode and the sector end point while loading stored
     * towers; nadajnik is the tower being drawn; From and To are built from the double fields just
     * before drawing.
     */
    LatLng antena, nadajnik, From, To;
    RelativeLayout layout;
    GroundOverlay wskaznik;
    GroundOverlayOptions wskaznik_opcje;
    /**
     * kompas shows the rounded heading, opis the description line, from and to the point texts,
     * and the last two the speed and logged distance, which are only visible in POSITION mode.
     */
    TextView kompas, opis, from, to, opis_speed, opis_distance;
    Polyline line, lineMulti;
    CameraUpdate yourLocation;
    DatabaseHelper myDb;
    databaseGPX myDbGPX;
    databaseSector myDbSector;
    databaseMarker myDbX;
    FloatingActionMenu materialDesignFAM;
    FloatingActionButton lock_transmitter, lock_position_on_map, log_track, terrain_profile, not, transmitterPosiion;
    CameraPosition currentPlace;
    private SensorManager mgr;
    SensorManager m_sensorManager;
    private Sensor accel, compass;
    ArrayList<LatLng> markerPoints;
    /**
     * Entries decoded by MultiAzimuthDecodeString, four numbers each. Every decode replaces the
     * whole list, so draw_map and loadSectorsFromDb only ever see the entries of the last string
     * decoded.
     */
    public List<Double[]> wykaz = new ArrayList<>();
    /**
     * Elevation profile rows [lat, lng, cumulative km, elevation m] in order along the profile
     * line. getElevation and readProfilefromTemp fill it; draw_chart, the chart tap listener and
     * saveProfileToTemp read it.
     */
    public List<double[]> wyniki_all = new ArrayList<>();
    /**
     * Camera zoom and tilt, copied into the settings store on pause and on camera idle so redraws
     * and restarts keep the user's zoom.
     */
    float ZoomLevel = 10, MapTilt = 0;
    double AntennaLatitude = 0.0, AntennaLongitude = 0.0;
    double TowerLatitude = 0, TowerLongitude = 0, TowerLatitude_kontrola = 0, TowerLongitude_kontrola = 0;
    /**
     * Screen variant from the fragment argument, one of the *_FRAGMENT codes. It selects the
     * options menu, the branch of draw_map, the layout of the buttons and which result fields
     * onActivityResult uses.
     */
    int mode = 0;
    /**
     * Distance in km along the bearing in single-azimuth mode; in point-to-point mode draw_map
     * overwrites it with the From–To distance.
     */
    double distance = 100;
    boolean useCluster = false;
    /**
     * Filtered sensor vectors; each stays null until the first event of its sensor, and the
     * heading is only computed once both exist.
     */
    float[] m_lastAccels;
    float[] m_lastMagFields;
    float[] m_lastOrients;
    float[] m_prevPitch = new float[AVERAGE_BUFFER];
    float m_lastPitch = 0.0f;
    float m_lastYaw = 0.0f;
    int m_pitchIndex = 0;
    float[] m_prevRoll = new float[AVERAGE_BUFFER];
    float m_lastRoll = 0.0f;
    int m_rollIndex = 0;
    /**
     * Weight of each new reading in the sensor low-pass filter, taken from the lowPassFilter
     * preference in onResume. Values near 0 smooth more and follow changes more slowly; 1 passes
     * readings unfiltered.
     */
    float cLPF = 0.1f;
    /**
     * azymutOK is the target bearing the heading readout is compared with; compassOffset is a user
     * correction in degrees added to every heading.
     */
    double orient_compass = 0, orient_compass_last = 0, azymutOK = 0, elewacjaOK = 0, compassOffset = 0;
    boolean useGPS = true, showCompass = true;
    /**
     * Magnetic declination in degrees at From, added to every compass heading and shown in the
     * description line; onPause stores it.
     */
    float declination = 0;
    /**
     * Name and description of a point loaded from a file. draw_map labels the point-to-point
     * target with them when the name is not empty; most results and any marker drag clear them.
     */
    String description = "", name_tower = "", multiAzimuth = "", towerVadilation = "";
    /**
     * Reverse-geocoded address text of From and To, set by adresy once its lookups finish.
     */
    String opisFrom, opisTo;
    /**
     * Polyline id to the index of its wykaz entry; cleared and refilled on every draw_map, since
     * clear removes the lines it refers to.
     */
    HashMap<String, Integer> linie = new HashMap<String, Integer>();
    /**
     * Marker id to the azimuth that marker stands for. onMarkerClick looks a tapped marker up here
     * to make its azimuth the compass target.
     */
    HashMap<String, Double> markery = new HashMap<String, Double>();
    /**
     * Points of every drawn sector outline in one list, tested as a single polygon on each fix.
     * Wedge threads append to it while the UI thread reads it, hence the synchronized wrapper and
     * the lock used in rysuj_sektor_db.
     */
    List<LatLng> lista_sektorow= Collections.synchronizedList(new ArrayList<LatLng>());

    /**
     * lastLatitude/lastLongitude hold the previous fix, or the last point of a replayed track, and
     * start each new track segment. lastLat/lastLong keep the last known location as a fallback
     * for an unset From.
     */
    Double lastLatitude = null, lastLongitude = null, lastLat = null, lastLong = null;
    Polyline sladNaMapie;
    Polyline sladGPX;
    /**
     * Segments of the logged track, kept so they can be removed when logging restarts or the track
     * file is replayed.
     */
    List<Polyline> logowanySlad = new ArrayList<Polyline>();
    List<Polyline> logowanyGPX = new ArrayList<Polyline>();
    /**
     * Set by mConnection when the logging service binds; mService is only used behind a check of
     * mBound.
     */
    logowanieTrasy mService;
    boolean mBound = false;
    boolean BylResume = false;
    boolean gotPosition = false;
    /**
     * nadajnikZablokowany makes a long press in POSITION mode drop a user marker instead of moving
     * From. sledzeniePozycji makes the camera follow the fix. logowanieTrasy is true while a track
     * is logged. terrain_profile_on makes long presses set profile end points.
     */
    Boolean nadajnikZablokowany = false, sledzeniePozycji = true, logowanieTrasy = false, terrain_profile_on = false;
    /**
     * When true, the names of the drawn GPX files replace the From text on every fix in POSITION
     * mode; loaded in onResume and stored by the GPX result.
     */
    Boolean GPXpath;
    ImageButton rotate, toogle;
    /**
     * Colours from the preferences, read in onResume; the line colours start at -1 until then.
     */
    int track_color, sector_color, sector_interior_color, main_line_color = -1, secondary_line_color = -1;
    /**
     * compass_rotation is subtracted from the heading when the indicator is turned; GPS_bearing
     * and GPS_speed come from the last fix, the speed in km/h.
     */
    double compass_rotation = 0, GPS_bearing = 0, GPS_speed = 0;
    Boolean bylResume = false;
    SupportMapFragment mapFragment;
    /**
     * Profile end markers and the marker shown for a tapped chart point; draw_map drops all three
     * references because clear removes the markers.
     */
    Marker profile_1, profile_2, profile_selected;
    Polyline profile_line;
    double profile_1_latitude, profile_1_longitude, profile_2_latitude, profile_2_longitude;
    /**
     * true keeps the map north-up and turns only the indicator; false turns the camera to the
     * heading on each update. Loaded from the north_on_top preference and flipped by the rotate
     * button.
     */
    boolean NorthOnTop = true;
    /**
     * Length of the logged track in metres, summed segment by segment.
     */
    double totalDistance = 0;
    /**
     * Camera target used by RotateMapAndCompassIndicator: the fix while following it, otherwise
     * the current camera target.
     */
    Double NowLatitude, NowLongitude;
    Boolean profile_ok = false;
    /**
     * Which profile end the next long press sets: 0 for the first, 1 for the second. It flips
     * after each press, so a third press moves the first end again.
     */
    int profile_enum = 0;
    List<Entry> entries = new ArrayList<>();
    LineChart chart;
    LineDataSet dataSet;
    LineData lineData;
    /**
     * Latest compass heading in degrees, 0 up to 360, with declination and offset already added.
     */
    double azimuthFromCompass = 0;
    LinearLayout t_left, t_right;
    long lastTime = 0;
    /**
     * 4x4 form of the rotation matrix; getRotationMatrix accepts 9 or 16 elements and
     * getOrientation reads either.
     */
    private float[] m_rotationMatrix = new float[16];
    private float[] m_orientation = new float[4];
    private boolean ready = false;
    /**
     * From the hide_compass_indicator preference; when true draw_map and the location callback
     * never add the heading marker.
     */
    boolean hide_compass_indicator = false;
    /**
     * Comma-separated names of the GPX files drawn by parseGPXtoMap.
     */
    String plikiGPXopis = "";
    /**
     * selectedTab picks the POSITION drawing: 1 sectors from the vadilation string around From, 2
     * stored towers from the sector table, 3 GPX files. azimuth_mode is 1 for one bearing and
     * distance, 2 for several azimuths.
     */
    int selectedTab = 0, azimuth_mode = 1;
    /**
     * From and To coordinates; a point with both values 0 counts as unset in several checks below.
     */
    double FromLatitude = 0, FromLongitude = 0, ToLatitude = 0, ToLongitude = 0;
    /**
     * max caps the rows taken from the GPX, sector and marker tables; -1 removes the cap. Both are
     * set in onCreateView from the app name.
     */
    Boolean limit_function = false;
    /**
     * With the cap of 3, a table with five visible rows gives only its first three.
     */
    int max = 3;

    /**
     * From the screen_always_on preference; when set the keep-screen-on flag is never cleared by
     * this fragment.
     */
    boolean screenAlwaysOn = false;
    /**
     * azimuth_old_dec holds the last rounded heading drawn, so updateCompassIndicator redraws only
     * when the whole degree changes.
     */
    int intAzimuthInDegress = 0, azimuth_old_dec = 0;
    private SettingsClient mSettingsClient;
    private LocationSettingsRequest mLocationSettingsRequest;
    protected Location mCurrentLocation;
    protected LocationRequest mLocationRequest;
    protected GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderClient FusedLocationClient;
    private FusedLocationProviderClient mFusedLocationClient;
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private Boolean mRequestingLocationUpdates;

    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    protected PowerManager.WakeLock mWakeLock;
    private String mLastUpdateTime;
    Boolean noGPS = false;
    private LocationManager mLocationManager;

    /**
     * Each code serves both as a mode value and as the request code given with setTargetFragment,
     * so onActivityResult can tell which screen answered.
     */
    public static final int AZIMUTH_FRAGMENT = 1;
    public static final int GEOCODER_FRAGMENT = 2;
    public static final int FROM_FILE = 3;
    public static final int POSITION_FRAGMENT = 4;
    public static final int MULTIAZIMUTH_FRAGMENT = 5;
    public static final int TOWERVADILATION_FRAGMENT = 6;
    public static final int GPX_FRAGMENT = 7;
    public static final int FROM_MARKER = 8;
    public static final int SECTORS_FRAGMENT = 9;
    /**
     * Request code for the storage permission asked by the log button; onRequestPermissionsResult
     * here only acts on REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1001;


    protected static final String TAG = "location-updates-sample";
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 0;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 1;
    static final int AVERAGE_BUFFER = 50;
    private static final int REQUEST_CHECK_SETTINGS = 101;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflates the layout, forwards creation to the MapView and asks for the map asynchronously,
     * so onMapReady runs later and holds all map setup. Also wires the buttons and the chart.
     * Saved values are not read here; onResume loads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        getActivity().setTitle(getString(R.string.app_name));

        // The app name decides the row cap: when it matches the fixed string the tables are
        // limited to three rows each, any other name lifts the cap with -1.
        if(getString(R.string.app_name).equals("Antenna Pointer"))
        {
            limit_function = true;
            max = 3;
        }
        else
        {
            limit_function = false;
            max = -1;
        }

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded; this fragment calls onCreate, onResume, onPause,
        // onDestroy and onLowMemory on it from the matching callbacks.
        mapView.onCreate(savedInstanceState);
        // The fused client is created here and again in onResume and on a permission grant, so it
        // exists before any update request.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        MapsInitializer.initialize(getActivity().getApplicationContext());
        mapView.getMapAsync(this);

        // Without a mode argument the default 0 matches no *_FRAGMENT code, so draw_map draws
        // nothing and no options menu is inflated.
        mode = getArguments().getInt("mode", 0);

        kompas = (TextView) rootView.findViewById(R.id.kompas);
        opis = (TextView) rootView.findViewById(R.id.TXTopis);
        from = (TextView) rootView.findViewById(R.id.TXTfrom);
        to = (TextView) rootView.findViewById(R.id.TXTto);
        t_left = (LinearLayout) rootView.findViewById(R.id.t_left);
        t_right = (LinearLayout) rootView.findViewById(R.id.t_right);
        opis_speed = (TextView) rootView.findViewById(R.id.speed);
        opis_distance = (TextView) rootView.findViewById(R.id.distance);
        chart = (LineChart) rootView.findViewById(R.id.chart);
        // The chart stays hidden until the terrain profile button turns profile mode on.
        chart.setVisibility(View.GONE);

        rotate = (ImageButton) rootView.findViewById(R.id.rotate);
        toogle = (ImageButton) rootView.findViewById(R.id.toogle);
        rotate.setVisibility(View.GONE);
        toogle.setVisibility(View.GONE);

        // Only the manager and the two sensors are kept here; listening starts in onResume and
        // stops in onPause, so the compass is idle while the screen is paused.
        mgr = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accel = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        compass = mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        materialDesignFAM = (FloatingActionMenu) rootView.findViewById(R.id.fap_menu);
        lock_transmitter = (FloatingActionButton) rootView.findViewById(R.id.lock_transmitter);
        lock_position_on_map = (FloatingActionButton) rootView.findViewById(R.id.lock_location);
        log_track = (FloatingActionButton) rootView.findViewById(R.id.log_track);
        terrain_profile = (FloatingActionButton) rootView.findViewById(R.id.terrain_profile);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        YAxis yAxis = chart.getAxisLeft();
        // Lets the elevation axis start near the lowest value instead of at 0, so small height
        // changes stay visible.
        yAxis.setStartAtZero(false);
        YAxis yAxisRight = chart.getAxisRight();
        yAxisRight.setEnabled(false);
        chart.getDescription().setEnabled(true);
        chart.getDescription().setText(getString(R.string.distance) + " [km]");
        // A tap on the chart finds the profile row whose cumulative distance equals the tapped x
        // within 0.001 km and shows that spot on the map. With 512 samples over 20 km the rows are
        // about 0.039 km apart, so at most one row can match and the loop stops there.
        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                // Rows are searched in order; an x with no row within 1 m leaves the map
                // unchanged.
                for(int i = 0; i < wyniki_all.size(); i++){
                    double[] temp = wyniki_all.get(i);
                    if(Math.abs(e.getX() - temp[2]) <= 0.001){
                        // The marker is reused: its info window is closed before the move so it
                        // does not stay open over the old spot, and its snippet shows the new
                        // coordinates to six decimals.
                        if(profile_selected != null){
                            if(profile_selected.isInfoWindowShown()){profile_selected.hideInfoWindow();}
                            profile_selected.setPosition(new LatLng(temp[0], temp[1]));
                            profile_selected.setSnippet(String.format("[%.6f;%.6f]",temp[0], temp[1]));
                        }
                        else{
                            // Created on the first tap; draw_map and the profile long press drop
                            // or remove it, so the next tap creates it again.
                            profile_selected = mMap.addMarker(
                                    new MarkerOptions()
                                            .icon(BitmapDescriptorFactory.defaultMarker(270))
                                            .position(new LatLng(temp[0], temp[1]))
                                            .title(getString(R.string.user_marker))
                                            .snippet(String.format("[%.6f;%.6f]",temp[0], temp[1]))
                                            .zIndex(0.5f)
                                            .draggable(true));
                        }
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected() {

            }
        });
        // Asks for fine location early; a grant is handled in onRequestPermissionsResult, which
        // starts location updates.
        if (!checkPermissions()) {
            requestPermissions();
        }

        // POSITION mode gets the action menu and the rotate button; other modes only get the
        // map-type toggle.
        if(mode == POSITION_FRAGMENT){
            materialDesignFAM.setVisibility(View.VISIBLE);
            rotate.setVisibility(View.VISIBLE);
            toogle.setVisibility(View.GONE);
        }
        else{
            materialDesignFAM.setVisibility(View.GONE);
            rotate.setVisibility(View.GONE);
            toogle.setVisibility(View.VISIBLE);
        }

        // Toggles profile mode and the chart. While it is on, long presses on the map set profile
        // end points instead of moving From or placing a user marker.
        terrain_profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!terrain_profile_on) {
                    terrain_profile_on = true;
                    chart.setVisibility(View.VISIBLE);
                    materialDesignFAM.close(true);
                } else {
                    terrain_profile_on = false;
                    chart.setVisibility(View.GONE);
                    materialDesignFAM.close(true);
                }
            }
        });

        // Long press clears the profile completely: rows, end markers, line, chart and the temp
        // file. Emptying the file stops readProfilefromTemp from bringing the old profile back on
        // the next resume.
        terrain_profile.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // wyniki_all is cleared first so a chart tap during the clean-up finds no rows.
                if(wyniki_all.size() > 0){wyniki_all.clear();}
                if(mMap != null){
                    if(profile_1 != null){  profile_1.remove(); profile_1 = null;   }
                    if(profile_2 != null){  profile_2.remove(); profile_2 = null;   }
                    if(profile_line != null){   profile_line.remove();  }
                    if(profile_selected != null){   profile_selected.remove();  profile_selected = null;    }
                }
                if (chart != null) {
                    chart.clear();
                }

                // profile_ok is reset together with the rest of the profile state.
                profile_ok = false;
                // Writes an empty temp file rather than leaving the old rows on disk.
                CleanProfileToTemp();

                Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);


                return true;
            }
        });

        // The label names the action the next press will take: unlock while locked, lock while
        // unlocked.
        lock_transmitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (nadajnikZablokowany) {
                    nadajnikZablokowany = false;
                    lock_transmitter.setLabelText(getString(R.string.lockTransmitter));
                } else {
                    nadajnikZablokowany = true;
                    lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));
                }
            }
        });

        // When following is off, RotateMapAndCompassIndicator keeps the camera on its own target
        // instead of jumping to each fix.
        lock_position_on_map.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sledzeniePozycji) {
                    sledzeniePozycji = false;
                    lock_position_on_map.setLabelText(getString(R.string.lockLocation));
                } else {
                    sledzeniePozycji = true;
                    lock_position_on_map.setLabelText(getString(R.string.unlockLocation));
                }
            }
        });

        // Starts or stops track logging. Logging needs both storage and fine location; without
        // them a snackbar is shown and storage permission may be asked for.
        log_track.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both permissions are checked on every press, so a permission revoked in the
                // system settings stops a new start.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (!logowanieTrasy) {
                        logowanieTrasy = true;
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        log_track.setLabelText(getString(R.string.logTrackStop));

                        // A new log starts at zero distance; readFileAsString also resets it when
                        // the file is replayed.
                        totalDistance = 0;

                        // Logging locks the transmitter, so long presses in POSITION mode drop a
                        // marker and do not move the sector origin mid-track.
                        nadajnikZablokowany = true;
                        lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));

                        // Segments drawn during an earlier log are removed before the new one
                        // starts.
                        for (Polyline line : logowanySlad) line.remove();
                        logowanySlad.clear();

                        // The service gets From as the antenna point, the sector string, the GPX
                        // flag and the tab, so it can work with the same scene the map shows.
                        Intent i = new Intent(v.getContext(), logowanieTrasy.class);
                        i.putExtra("AntennaLatitude", FromLatitude);
                        i.putExtra("AntennaLongitude", FromLongitude);
                        i.putExtra("towerVadilation", towerVadilation);
                        i.putExtra("GPXpath", GPXpath);
                        i.putExtra("selectedTab", selectedTab);
                        // Binding lets the fragment reach the service for its track file through
                        // mService; mConnection sets mBound once the bind completes.
                        getActivity().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
                        // Starting the service as well keeps it running after the fragment unbinds
                        // on stop or destroy, so logging survives leaving the screen.
                        getActivity().startService(i);
                        Snackbar.make(getView(), getString(R.string.startLog), Snackbar.LENGTH_LONG).show();

                    } else {
                        logowanieTrasy = false;
                        log_track.setLabelText(getString(R.string.logTrack));
                        // The keep-screen-on flag set for logging stays when the screen_always_on
                        // preference asks for it.
                        if(!screenAlwaysOn) {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                        // Unbinds only when bound, since unbinding a connection that is not bound
                        // throws.
                        if (mBound) {
                            getActivity().unbindService(mConnection);
                            mBound = false;
                        }

                        Intent i = new Intent(v.getContext(), logowanieTrasy.class);
                        // stopService ends the service once no binding holds it.
                        getActivity().stopService(i);
                        Snackbar.make(getView(), getString(R.string.stopLog), Snackbar.LENGTH_LONG).show();

                    }
                } else {
                    Snackbar.make(getView(), getString(R.string.noPermission), Snackbar.LENGTH_LONG).show();

                    // Asks again only when the system reports that no rationale is due; otherwise
                    // the snackbar is the only feedback.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                    }
                }
            }
        });



        // Switching back to north-up turns the camera to bearing 0 at once. Switching away takes
        // effect on the next compass or GPS update, which then turns the camera to the heading.
        rotate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NorthOnTop = !NorthOnTop;
                if (NorthOnTop) RotateMapAndCompassIndicator(true);
            }
        });
        // A long press switches between the normal and hybrid map types; any other current type
        // becomes normal.
        rotate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v)
            {
                if(mMap.getMapType() == MAP_TYPE_NORMAL){mMap.setMapType(MAP_TYPE_HYBRID);}
                else{   mMap.setMapType(MAP_TYPE_NORMAL);    }
                return true;
            }
        });

        // Same switch as the rotate button's long press, for the modes where the rotate button is
        // hidden.
        toogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mMap.getMapType() == MAP_TYPE_NORMAL){mMap.setMapType(MAP_TYPE_HYBRID);}
                else{   mMap.setMapType(MAP_TYPE_NORMAL);    }
            }
        });
        // Kept for location services; location updates come from the fused client.
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs once the map exists: registers this fragment for map events, moves the map's own
     * buttons below the top bar, applies the map type, draws the stored scene when From is set,
     * starts location services and restores any cached profile.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        // Every map event is routed to this fragment's handlers, which branch on mode and the
        // profile flag.
        mMap.setOnMapLongClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraIdleListener(this);
        if (mode == POSITION_FRAGMENT) {
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        } else {
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
        }
        mMap.setOnMarkerDragListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnPolylineClickListener(this);
        mMap.setOnPolygonClickListener(this);

        // The map toolbar stays only in POSITION mode.
        if(mode != POSITION_FRAGMENT) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
        }

        // The layout and my-location setup needs fine location, so it only runs when the
        // permission is already granted.
        if (!checkPermissions()) {
            requestPermissions();
        }
        else {
            // row0 is the bar at the top of the screen; its height sets how far the map's buttons
            // are pushed down.
            layout = (RelativeLayout) getActivity().findViewById(R.id.row0);

            // Runs at the first layout pass, when the top bar's height is known, and removes
            // itself so the buttons are moved only once. The map's own buttons are found by fixed
            // numeric ids under the map view and placed by top margins.
            layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // move the map buttons below the top layout
                    width = layout.getMeasuredWidth();
                    height = layout.getMeasuredHeight();

                    // setMyLocationEnabled requires fine location; this listener is only added
                    // after checkPermissions succeeded.
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setZoomControlsEnabled(true);

                    // Before Jelly Bean the removal method has the older name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // GET the GPS LOCATION button
                    final View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).
                            getParent()).findViewById(Integer.parseInt("2"));

                    // get the RELATIVE LAYOUT PARAM of the location button
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();


                    // set ALIGN PARENT TOP
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                    // Right & Top Margin
                    rlp.setMargins(0, height + 20, 20, 0);

                    // Now finally set the new Relative Layout Params to the LOC BUTTON of map
                    locationButton.setLayoutParams(rlp);

                    // Posted so it runs after the button has been laid out and has a real height;
                    // a height of 0 falls back to 110 pixels.
                    locationButton.post(new Runnable() {
                        @Override
                        public void run() {

                            // on below line we get height of the location button
                            int buttonHeight = locationButton.getHeight();
                            // Fallback used when the button has not been measured yet.
                            int locationHeight = 110;

                            // set the height as margin of the button
                            if (buttonHeight != 0) {
                                locationHeight = buttonHeight;
                            }

                            // Only these three modes move the further buttons and size the rotate
                            // button.
                            if (mode == POSITION_FRAGMENT || mode == AZIMUTH_FRAGMENT || mode == GEOCODER_FRAGMENT) {

                                final View mapTypeBtn = ((View) mapView.findViewById(Integer.parseInt("1")).
                                        getParent()).findViewById(Integer.parseInt("1"));

                                RelativeLayout.LayoutParams mapTypeBtnParams = (RelativeLayout.LayoutParams) mapTypeBtn.getLayoutParams();

                                mapTypeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                                // The next button goes below the first: with a bar 120 pixels high
                                // and a 110 pixel button, the top margin is 120 + 110 + 20 + 20 =
                                // 270.
                                mapTypeBtnParams.setMargins(0, height + locationHeight + 20 + 20, 20, 0);

                                // The rotate button is first sized like the found button and then,
                                // below, to the square of the location button's height.
                                rotate.setMaxHeight(mapTypeBtn.getHeight());
                                rotate.setMaxWidth(mapTypeBtn.getWidth());


                                final View compassBtn = ((View) mapView.findViewById(Integer.parseInt("1")).
                                        getParent()).findViewById(Integer.parseInt("4"));

                                RelativeLayout.LayoutParams compassBtnParams = (RelativeLayout.LayoutParams) compassBtn.getLayoutParams();

                                compassBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                                // set the margin way from the map top and right side.
                                compassBtnParams.setMargins(0, height + 20, 20, 0);

                                compassBtn.setLayoutParams(compassBtnParams);


                                // the rotate button placed at the top of the screen
                                View rotateBtn = getView().findViewById(R.id.rotate);

                                /// get the layout params for the rotate button.
                                RelativeLayout.LayoutParams rotateBtnParams = (RelativeLayout.LayoutParams) rotateBtn.getLayoutParams();

                                rotateBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                                // set the margin from the TOP of the view.
                                rotateBtnParams.setMargins(20, height + 20, 0, 0);

                                rotateBtn.setLayoutParams(rotateBtnParams);
                                // set max height and width for rotate button.
                                rotate.setMaxHeight(locationHeight);
                                rotate.setMaxWidth(locationHeight);

                                final View normalviewBtn = ((View) mapView.findViewById(Integer.parseInt("1")).
                                        getParent()).findViewById(Integer.parseInt("5"));

                                RelativeLayout.LayoutParams normalviewBtnParams = (RelativeLayout.LayoutParams) normalviewBtn.getLayoutParams();

                                normalviewBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

                                normalviewBtnParams.setMargins(0, height + 20, 0, 0);

                                normalviewBtn.setLayoutParams(normalviewBtnParams);
                            }
                        }
                    });
                }
            });
        }

        // TypMapy is loaded in onResume; setMapType ignores the call while the map is null.
        setMapType(TypMapy);

        // Draws only when a From point was loaded; otherwise getLastKnowLoc or a later long press
        // supplies one and draws.
        if(FromLatitude != 0.0 || FromLongitude != 0.0) {
            From = new LatLng(FromLatitude, FromLongitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
            draw_map();
        }

        // From Android 6 fine location is checked at run time. Without it noGPS stays true, and
        // updateCompassIndicator then neither turns nor shows the indicator in POSITION mode.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
                noGPS = false;
            }
            else{
                noGPS = true;
            }
        }
        else{
            // Below Android 6 the permission is granted at install, so the client and the
            // my-location layer are started directly.
            buildGoogleApiClient();
            mMap.setMyLocationEnabled(true);
        }

        // In POSITION mode a bound logging service's file is replayed so the track reappears on
        // the new map; other modes look up the last known location to fill an unset From.
        if(mode == POSITION_FRAGMENT){
            if(logowanieTrasy && mBound)
            {
                File plik = mService.getFileName();
                readFileAsString(plik);
            }
        }
        else {
            getLastKnowLoc();
        }
        // Restores the cached profile now that the map exists; onResume does the same when the map
        // is already there.
        readProfilefromTemp();
    }

    /**
     * Loads the preferences and the settings store into fields, decodes the sector string for the
     * mode, reattaches to a running logging service and restarts location updates. Values written
     * by onPause come back here.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // Both sensors report at the UI delay rate; each event updates the filter and, for
        // magnetic events, the heading.
        mgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        mgr.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as a string preference; the default 3 selects hybrid in setMapType.
        TypMapy = Integer.parseInt(SP.getString("TypMapy", "3"));
        NorthOnTop = SP.getBoolean("north_on_top", true);
        hide_compass_indicator = SP.getBoolean("hide_compass_indicator", false);
        // The filter weight defaults to 0.3, so each reading moves the filtered value 30% of the
        // way toward it.
        cLPF = (float) Double.parseDouble(SP.getString("lowPassFilter", "0.3"));
        // Added to every heading in computeOrientation together with the declination.
        compassOffset = Double.parseDouble(SP.getString("compassOffset", "0.0"));
        track_color = SP.getInt("track_color", Color.BLUE);
        sector_color = SP.getInt("sector_color", Color.RED);
        sector_interior_color = SP.getInt("sector_interior_color", 285147136);
        main_line_color = SP.getInt("main_line_color", Color.RED);
        secondary_line_color = SP.getInt("secondary_line_color", Color.YELLOW);
        screenAlwaysOn = SP.getBoolean("screen_always_on", false);




        // Coordinates are stored as floats, which near 52° latitude step by 2^-18 degrees, about
        // 0.4 m on the ground.
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        TowerLatitude = settings.getFloat("TowerLatitude", 0);
        TowerLongitude = settings.getFloat("TowerLongitude", 0);
        AntennaLatitude = settings.getFloat("AntennaLatitude", 0);
        AntennaLongitude = settings.getFloat("AntennaLongitude", 0);

        FromLatitude = settings.getFloat("FromLatitude", 0);
        FromLongitude = settings.getFloat("FromLongitude", 0);
        ToLatitude = settings.getFloat("ToLatitude", 0);
        ToLongitude = settings.getFloat("ToLongitude", 0);

        // Defaults for a first start: 10 km along bearing 90, tab 1, single-azimuth mode.
        distance = settings.getFloat("distance", 10);
        bearing = settings.getFloat("bearing", 90);
        selectedTab = settings.getInt("SectorsMode", 1);
        azimuth_mode = settings.getInt("azimuth_mode", 1);
        // Both defaults hold three entries at 0°, 120° and 240°. In the vadilation default each
        // entry has a width of 60, an end of -1 and a distance of 10, so tab 1 draws three 60°
        // wedges of 10 km centred on those bearings.
        multiAzimuth = settings.getString("multiAzimuth", "0.0;-1;10.0;10.0#120.0;-1;10;10.0#240.0;-1;10;10.0");
        towerVadilation = settings.getString("vadilation", "0.0;60.0;-1.0;10.0#120.0;60.0;-1.0;10.0#240.0;60.0;-1.0;10.0");
        description = settings.getString("description", "");
        name_tower = settings.getString("name_tower", "");
        ZoomLevel = settings.getFloat("ZoomLevel", 10f);
        GPXpath = settings.getBoolean("GPXpath",false);

        // Tab 1 draws sectors around From, so long presses move From; tab 2 shows stored towers,
        // so From is locked.
        if(selectedTab == 1){ nadajnikZablokowany = false;}
        else if(selectedTab == 2){ nadajnikZablokowany = true;}

        // wykaz is filled from the string the mode's drawing reads: multiAzimuth for several
        // azimuths, the vadilation string in POSITION mode.
        if(mode == AZIMUTH_FRAGMENT && azimuth_mode == 2)
        {
            MultiAzimuthDecodeString(multiAzimuth);
        }
        else if(mode == POSITION_FRAGMENT)
        {
            MultiAzimuthDecodeString(towerVadilation);
        }

        // Declination is computed at the stored From point, at altitude 0 and for the current
        // time, and is added to every compass heading. A long press on the map recomputes it at
        // the new From point.
        takeDeclination();

        // When the logging service kept running while the fragment was away, the logging state and
        // labels are restored and the service is rebound.
        if(isMyServiceRunning(logowanieTrasy.class))
        {
            logowanieTrasy = true;
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            log_track.setLabelText(getString(R.string.logTrackStop));
            nadajnikZablokowany = true;
            lock_transmitter.setLabelText(getString(R.string.unlockTransmitter));

            if (!mBound) {
                // bylResume makes onServiceConnected replay the track file once the bind
                // completes, since mService is not set before then.
                bylResume = true;
                Intent intent = new Intent(getActivity(), logowanieTrasy.class);
                intent.putExtra("AntennaLatitude", TowerLatitude);
                intent.putExtra("AntennaLongitude", TowerLongitude);
                intent.putExtra("towerVadilation", towerVadilation);
                getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                getActivity().startService(intent);
            }
        }

        // Speed and distance boxes exist only in POSITION mode and show dashes until the first
        // fix.
        if(mode == POSITION_FRAGMENT) {
            t_left.setVisibility(View.VISIBLE);
            t_right.setVisibility(View.VISIBLE);
            opis_speed.setText("---");
            opis_distance.setText("---");
        } else {
            t_left.setVisibility(View.GONE);
            t_right.setVisibility(View.GONE);
        }


        // While logging, no new request is made here; onPause leaves the existing request running
        // while logging, so it is still active.
        if(!logowanieTrasy && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            requestGpsUpdates();
        }

        // The user preference wins; otherwise the flag is only cleared when no track is being
        // logged.
        if(screenAlwaysOn) { getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        else if(!logowanieTrasy){getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

        // When the map already exists, on return from another screen, the cached profile is
        // restored now; on a first start onMapReady does it.
        if(mMap != null){
            readProfilefromTemp();
        }
    }

    /**
     * Stops the sensors, keeps location updates only while logging, and saves camera, points and
     * modes to the settings store. commit writes synchronously, so the values are stored before
     * the fragment goes.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        mgr.unregisterListener(this, accel);
        mgr.unregisterListener(this, compass);

        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Camera values are only read when the map exists; otherwise the last stored zoom stays.
        if(mMap != null){
            ZoomLevel = mMap.getCameraPosition().zoom;
            MapTilt = mMap.getCameraPosition().tilt;
            editor.putFloat("ZoomLevel", ZoomLevel);
            editor.putFloat("MapTilt", MapTilt);
        }
        // While logging the callback stays registered, so fixes keep extending the track after the
        // screen is paused.
        if(!logowanieTrasy){
            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }
        }
        // Doubles are narrowed to float for storage; onResume reads them back with the same
        // precision loss.
        editor.putFloat("AntennaLatitude", (float) AntennaLatitude);
        editor.putFloat("AntennaLongitude", (float) AntennaLongitude);
        editor.putFloat("bearing", (float) bearing);
        editor.putFloat("distance", (float) distance);
        editor.putFloat("TowerLatitude", (float) TowerLatitude);
        editor.putFloat("TowerLongitude", (float) TowerLongitude);

        editor.putFloat("FromLatitude", (float) FromLatitude);
        editor.putFloat("FromLongitude", (float) FromLongitude);
        editor.putFloat("ToLatitude", (float) ToLatitude);
        editor.putFloat("ToLongitude", (float) ToLongitude);

        editor.putFloat("declination", declination);
        editor.putString("name_tower", name_tower);
        editor.putString("description", description);
        editor.putInt("mode", mode);
        editor.putInt("azimuth_mode", azimuth_mode);
        // multiAzimuth and the vadilation string are not in this editor; they are stored where
        // their results arrive.
        editor.commit();
    }

    /**
     * Releases the map, location updates, the API client and the service binding. A logging
     * service that was also started keeps running after the unbind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Unbinds only when bound, as unbinding an unbound connection throws.
        if (mBound) {
            getActivity().unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * True when fine location is granted; coarse location alone does not count.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks only when the system reports that no rationale is due; when one is due nothing happens
     * here.
     */
    private void requestPermissions() {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (!shouldProvideRationale) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * On a grant of fine location, fetches the last known location and starts updates, which the
     * earlier permission checks skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
                    getLastKnowLoc();
                    requestGpsUpdates();
                }
            }
        }
    }


    /**
     * Moves the map's button found by fixed ids to the top with a 140 pixel top margin.
     */
    public void setButton(int value) {
        // Get the location button of the map view
        View view = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The rule is cleared with 0 before being set again.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        rlp.setMargins(0, 140, 0, 0);
    }

    /**
     * Binding callbacks for the logging service. They set mService and mBound, which the track
     * replay in onMapReady and the GPX result check.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get its instance
            logowanieTrasy.LocalBinder binder = (logowanieTrasy.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // bylResume is cleared before replaying, so a later reconnect does not replay the file
            // a second time.
            if (bylResume) {
                bylResume = false;

                if (logowanieTrasy && mBound) {
                    File plik = mService.getFileName();
                    readFileAsString(plik);
                }
            }
        }

        // Only clears the flag; mService keeps the old reference but is no longer used behind
        // mBound.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Each accelerometer or magnetometer event updates its filtered vector; a magnetic event then
     * recomputes the heading. Both types are checked separately because one listener serves both
     * sensors.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accel(event);
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mag(event);
        }
        if (!ready)
            return;
        
    }

    /**
     * Exponential low-pass filter on the accelerometer. The vector starts at zero, so early values
     * ramp up: with cLPF 0.3 and a steady reading of 10, the filtered value goes 3.0, 5.1, 6.57.
     */
    private void accel(SensorEvent event) {
        if (m_lastAccels == null) {
            m_lastAccels = new float[3];
        }

        float[] filteredValues = m_lastAccels;
        float alpha = cLPF;

        filteredValues[0] = filteredValues[0] + alpha * (event.values[0] - filteredValues[0]);
        filteredValues[1] = filteredValues[1] + alpha * (event.values[1] - filteredValues[1]);
        filteredValues[2] = filteredValues[2] + alpha * (event.values[2] - filteredValues[2]);
    }


    /**
     * Same filter for the magnetic field. The heading is only computed after an accelerometer
     * vector exists, because getRotationMatrix needs both.
     */
    private void mag(SensorEvent event) {
        if (m_lastMagFields == null) {
            m_lastMagFields = new float[3];
        }

        float[] filteredValues = m_lastMagFields;
        float alpha = cLPF;

        filteredValues[0] = filteredValues[0] + alpha * (event.values[0] - filteredValues[0]);
        filteredValues[1] = filteredValues[1] + alpha * (event.values[1] - filteredValues[1]);
        filteredValues[2] = filteredValues[2] + alpha * (event.values[2] - filteredValues[2]);

        // Heading updates follow the magnetometer's rate; accelerometer events only refresh the
        // filter.
        if (m_lastAccels != null) {
            computeOrientation();
        }
    }


    /**
     * Turns the filtered vectors into azimuth, pitch and roll in degrees and passes the heading
     * on. When getRotationMatrix cannot form a rotation it returns false and nothing changes.
     */
    private void computeOrientation() {
        if (SensorManager.getRotationMatrix(m_rotationMatrix, null, m_lastAccels, m_lastMagFields)) {
            SensorManager.getOrientation(m_rotationMatrix, m_orientation);

            /* 1 radian = 57.2957795 degrees */
            float yaw = m_orientation[0] * 57.2957795f;
            float pitch = m_orientation[1] * 57.2957795f;
            float roll = m_orientation[2] * 57.2957795f;

            WindowManager w = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            int rotation = d.getRotation();
            // Every display rotation takes the same path, so the heading is that of the device in
            // its natural orientation.
            switch (rotation) {
                default:
                    // getOrientation gives the azimuth in -180..180 degrees; adding 360 before the
                    // modulo keeps it positive. Example: yaw -30, declination 5 and offset 0 give
                    // (-30 + 360 + 5) % 360 = 335.
                    m_lastYaw = ((float) (yaw + 360f + declination + compassOffset)) % 360f;
                    m_lastPitch = pitch;
                    m_lastRoll = roll;
                    break;
            }
            // Stored for RotateMapAndCompassIndicator, which may still prefer the GPS course when
            // moving fast.
            azimuthFromCompass = m_lastYaw;
            // false means a sensor event alone does not recentre the camera while north is on top;
            // with north not on top the method forces a move anyway.
            RotateMapAndCompassIndicator(false);
        }
    }

    /**
     * Rounds the heading to whole degrees and redraws the indicator and text only when that value
     * changes, so the UI is touched at most once per degree.
     */
    void updateCompassIndicator(double compass) {
        intAzimuthInDegress = ((int) (Math.round(compass)));  // rounded

        // Example: 89.4 and then 89.6 round to 89 and 90, so the second reading redraws; 89.4 and
        // then 89.3 both give 89 and the second is skipped.
        if (intAzimuthInDegress != azimuth_old_dec) {
            azimuth_old_dec = intAzimuthInDegress;

            // In POSITION mode the indicator is turned and shown only when location permission was
            // granted (noGPS false); other modes show it in any case.
            if(MarkerKompas != null && (!noGPS || mode != POSITION_FRAGMENT)){
                MarkerKompas.setRotation((float) (intAzimuthInDegress - compass_rotation));
                MarkerKompas.setVisible(true);
            }

            kompas.setText(intAzimuthInDegress + "°");

            // Outside POSITION mode the heading turns green within 5 degrees of the target
            // azymutOK, either way round north. With a target of 90, a heading of 93 is green and
            // 95 is white; with a target of 0, 358 is green.
            if(mode != POSITION_FRAGMENT && Math.abs(((intAzimuthInDegress - azymutOK) % 360 + 540) % 360 - 180) < 5){
                kompas.setTextColor(Color.GREEN);
            }
            else{
                kompas.setTextColor(Color.WHITE);
            }
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called
     * for this fragment.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Each mode gets its own menu; modes without a case, such as 0, show none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        switch (mode){
            case AZIMUTH_FRAGMENT:
                inflater.inflate(R.menu.menu_azimuth, menu);
                break;
            case GEOCODER_FRAGMENT:
                inflater.inflate(R.menu.menu_ptp, menu);
                break;
            case FROM_FILE:
                inflater.inflate(R.menu.menu_multiazimuth, menu);
                break;
            case POSITION_FRAGMENT:
                inflater.inflate(R.menu.menu_tower_validation, menu);
                break;
            default:
                break;
        }
    }

    /**
     * Each item opens another screen with setTargetFragment and one of the request codes, so
     * onActivityResult can apply its answer. Dialogs open over this fragment; the file, marker and
     * sector screens replace it in flContent and go on the back stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The point dialog receives the mode; its answer is read as From or To according to the
        // mode.
        if (item.getItemId() == R.id.antennaLocation) {
            DialogFragment newFragment = new fragment_geokoder();
            Bundle args = new Bundle();
            args.putInt("mode", mode);
            newFragment.setArguments(args);
            newFragment.setTargetFragment(this, GEOCODER_FRAGMENT);
            newFragment.show(getFragmentManager().beginTransaction(), "MyProgressDialog");
            return true;
        }
        else if(item.getItemId() == R.id.azimuth_to_tower){
            // The azimuth dialog starts from the current distance, bearing, mode and multi-azimuth
            // string.
            DialogFragment newFragment = new fragment_select_azimuth();
            Bundle args = new Bundle();
            args.putDouble("distance", distance);
            args.putDouble("bearing", bearing);
            args.putInt("azimuth_mode", azimuth_mode);
            args.putString("multiAzimuth", multiAzimuth);
            newFragment.setArguments(args);
            newFragment.setTargetFragment(this, AZIMUTH_FRAGMENT);
            newFragment.show(getFragmentManager().beginTransaction(),"MyProgressDialog");
            return true;
        }
        else if(item.getItemId() == R.id.fromFile2) {
            // The file screen gets From as its starting tower coordinates.
            Fragment fragment = new fragment_new_fromFile();
            Bundle args = new Bundle();
            args.putDouble("TowerLatitude", FromLatitude);
            args.putDouble("TowerLongitude", FromLongitude);
            args.putInt("mode", mode);
            fragment.setArguments(args);
            fragment.setTargetFragment(this, FROM_FILE);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.addToBackStack("fromFile");
            fragmentTransaction.commit();
            return true;
        }
        else if (item.getItemId() == R.id.towerLocation)
        {
            // The tower dialog starts from the current From point.
            DialogFragment newFragment = new fragment_tower();
            Bundle args = new Bundle();
            args.putDouble("FromLatitude", FromLatitude);
            args.putDouble("FromLongitude", FromLongitude);
            args.putInt("mode", mode);
            newFragment.setArguments(args);
            newFragment.setTargetFragment(this, POSITION_FRAGMENT);
            newFragment.show(getFragmentManager().beginTransaction(),"MyProgressDialog");
            return true;
        }
        else if(item.getItemId() == R.id.markers){
            // Profile mode is switched off before the marker list replaces this screen.
            fragment_marker fragment = new fragment_marker();
            terrain_profile_on = false;
            fragment.setTargetFragment(this, FROM_MARKER);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.addToBackStack("marker");
            fragmentTransaction.commit();
            return true;
        }
        else if(item.getItemId() == R.id.insertSectors){

            // The sector screen always gets mode 1, whatever this fragment's mode is.
            fragment_sectors fragment = new fragment_sectors();
            Bundle args = new Bundle();
            args.putInt("mode", 1);
            fragment.setArguments(args);
            fragment.setTargetFragment(this, SECTORS_FRAGMENT);
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.addToBackStack("fromFile");
            fragmentTransaction.commit();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies a screen's answer to the fields, stores part of it in the settings store and redraws
     * with draw_map. A result other than RESULT_OK changes nothing. Fields not committed here are
     * saved by onPause.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // In single-azimuth mode the new distance and bearing are kept in fields and stored by
            // onPause; in multi-azimuth mode the string is decoded and committed at once.
            case AZIMUTH_FRAGMENT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    azimuth_mode = extras.getInt("azimuth_mode");
                    editor.putInt("azimuth_mode", azimuth_mode);

                    // Any other azimuth_mode value only stores the mode and redraws.
                    if(azimuth_mode == 1){
                        distance = extras.getDouble("distance");
                        bearing = extras.getDouble("bearing");
                    }
                    else if(azimuth_mode == 2){
                        multiAzimuth = extras.getString("multiAzimuth");
                        description = "";
                        name_tower = "";
                        MultiAzimuthDecodeString(multiAzimuth);
                        editor.putString("multiAzimuth", multiAzimuth);
                    }
                    editor.commit();
                    draw_map();
                }
                break;
            // Point dialog result; the point always comes back under the From keys, and its use
            // depends on the mode.
            case GEOCODER_FRAGMENT: //select tower/to location
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    description = "";
                    name_tower = "";

                    // POSITION mode always takes the point as From and leaves profile mode.
                    if(mode != POSITION_FRAGMENT){
                        switch (mode){
                            case AZIMUTH_FRAGMENT:
                                FromLatitude = extras.getDouble("FromLatitude");
                                FromLongitude = extras.getDouble("FromLongitude");
                                editor.putFloat("FromLatitude", (float) FromLatitude);
                                editor.putFloat("FromLongitude", (float) FromLongitude);
                                break;
                            case GEOCODER_FRAGMENT:
                                // In point-to-point mode isFrom greater than 0 sets From,
                                // otherwise the point becomes To.
                                if(extras.getInt("isFrom")>0)
                                {
                                    FromLatitude = extras.getDouble("FromLatitude");
                                    FromLongitude = extras.getDouble("FromLongitude");
                                    editor.putFloat("FromLatitude", (float) FromLatitude);
                                    editor.putFloat("FromLongitude", (float) FromLongitude);
                                }
                                else{
                                    ToLatitude = extras.getDouble("FromLatitude");
                                    ToLongitude = extras.getDouble("FromLongitude");
                                    editor.putFloat("ToLatitude", (float) ToLatitude);
                                    editor.putFloat("ToLongitude", (float) ToLongitude);
                                }
                                break;
                        }
                    }
                    else{
                        // Profile mode is switched off because the scene moves to a new origin.
                        FromLatitude = extras.getDouble("FromLatitude");
                        FromLongitude = extras.getDouble("FromLongitude");
                        editor.putFloat("FromLatitude", (float) FromLatitude);
                        editor.putFloat("FromLongitude", (float) FromLongitude);
                        terrain_profile_on = false;
                    }
                    editor.commit();
                    draw_map();
                }
                break;
            // File result: the loaded name and description are kept for the target label.
            case FROM_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    name_tower = extras.getString("name");
                    description = extras.getString("description");
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // These modes take the file's tower as From; other modes, such as
                    // point-to-point, take the antenna position as To and store the name and
                    // description so the target marker is labelled with them.
                    if(mode == POSITION_FRAGMENT || mode == FROM_FILE || mode == AZIMUTH_FRAGMENT) {
                        FromLatitude = extras.getDouble("TowerLatitude");
                        FromLongitude = extras.getDouble("TowerLongitude");

                        editor.putFloat("FromLatitude", (float) FromLatitude);
                        editor.putFloat("FromLongitude", (float) FromLongitude);
                        terrain_profile_on = false;
                    }
                    else {
                        ToLatitude = extras.getDouble("AntennaLatitude");
                        ToLongitude = extras.getDouble("AntennaLongitude");

                        editor.putFloat("ToLatitude", (float) ToLatitude);
                        editor.putFloat("ToLongitude", (float) ToLongitude);
                        editor.putString("name_tower", name_tower);
                        editor.putString("description", description);
                    }
                    editor.commit();
                    draw_map();
                }
                break;
            // Tower dialog result: not committed here; onPause writes From and To.
            case POSITION_FRAGMENT:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    description = "";
                    name_tower = "";

                    // Point-to-point mode uses isFrom to choose between From and To, as in the
                    // point dialog result.
                    if(mode == POSITION_FRAGMENT || mode == AZIMUTH_FRAGMENT) {
                        FromLatitude = extras.getDouble("FromLatitude");
                        FromLongitude = extras.getDouble("FromLongitude");
                        terrain_profile_on = false;
                    }

                    else if(mode == GEOCODER_FRAGMENT){
                        if (extras.getInt("isFrom") > 0) {
                            FromLatitude = extras.getDouble("FromLatitude");
                            FromLongitude = extras.getDouble("FromLongitude");
                        } else {
                            ToLatitude = extras.getDouble("FromLatitude");
                            ToLongitude = extras.getDouble("FromLongitude");
                        }
                    }

                    // Redrawn with the new point; a mode not matched above redraws unchanged.
                    draw_map();
                }
                break;

            // Decodes the returned string into wykaz and redraws.
            case MULTIAZIMUTH_FRAGMENT:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    multiAzimuth = extras.getString("multiAzimuth");
                    description = "";
                    name_tower = "";
                    MultiAzimuthDecodeString(multiAzimuth);
                    draw_map();
                }
                break;
            // Decodes the new sector string, commits the coordinates and mode, leaves profile mode
            // and redraws.
            case TOWERVADILATION_FRAGMENT:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    towerVadilation = extras.getString("vadilation");
                    description = "";
                    name_tower = "";

                    MultiAzimuthDecodeString(towerVadilation);

                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("AntennaLatitude", (float) AntennaLatitude);
                    editor.putFloat("AntennaLongitude", (float) AntennaLongitude);
                    editor.putFloat("TowerLatitude", (float) TowerLatitude);
                    editor.putFloat("TowerLongitude", (float) TowerLongitude);
                    editor.putInt("mode", mode);
                    editor.commit();
                    terrain_profile_on = false;
                    draw_map();
                }
                break;
            // Stores the GPX flag and redraws. The track file is then replayed when a logging
            // service is bound, because draw_map cleared every line including the logged track.
            case GPX_FRAGMENT:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    GPXpath = extras.getBoolean("GPXpath");
                    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("GPXpath", GPXpath).commit();

                    terrain_profile_on = false;
                    draw_map();

                    // Only with a bound service is there a file to read back.
                    if(mBound) {
                        File plik = mService.getFileName();
                        readFileAsString(plik);
                    }
                }
                break;
            // Stores SectorsMode and the sector string, so onResume restores the same tab and
            // sectors.
            case SECTORS_FRAGMENT:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    selectedTab = extras.getInt("SectorsMode");
                    towerVadilation = extras.getString("vadilation");
                    description = "";
                    name_tower = "";
                    // Tab 1 needs the string decoded for drawing; tab 2 reads towers from the
                    // table and locks From.
                    if(selectedTab == 1){
                        nadajnikZablokowany = false; MultiAzimuthDecodeString(towerVadilation);
                    }
                    else if(selectedTab == 2) {
                        nadajnikZablokowany = true;
                    }
                    SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat("AntennaLatitude", (float) AntennaLatitude);
                    editor.putFloat("AntennaLongitude", (float) AntennaLongitude);
                    editor.putFloat("TowerLatitude", (float) TowerLatitude);
                    editor.putFloat("TowerLongitude", (float) TowerLongitude);
                    editor.putInt("mode", mode);
                    editor.putInt("SectorsMode", selectedTab);
                    editor.putString("vadilation", towerVadilation);
                    editor.commit();
                    terrain_profile_on = false;
                    draw_map();
                }
        }
    }

    /**
     * Clears the map and rebuilds everything from the fields for the current mode. clear removes
     * every marker, line and polygon, so the profile marker references are dropped and the id maps
     * emptied to match. Each mode ends by setting the text views and starting the address lookups.
     */
    void draw_map() {
        // Also removes the logged track lines; callers that need the track replay the file
        // afterwards.
        mMap.clear();
        linie.clear();
        markery.clear();
        profile_selected = null;
        profile_1 = null;
        profile_2 = null;


        // Fills an unset From from the last fix before anything is placed at it.
        checkPermissionAfterPermission();

        switch (mode) {
            // POSITION mode: the indicator starts at the last fix or at From and stays hidden
            // until a heading or fix shows it.
            case POSITION_FRAGMENT:
                compass_rotation = 0.0;
                // Stored user markers are added asynchronously and may appear after the rest.
                showMarkers();
                if (lastLatitude != null && lastLongitude != null) {
                    if (mMap != null && !hide_compass_indicator) {
                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                        MarkerOptions markerOpt = new MarkerOptions().position(new LatLng(lastLatitude, lastLongitude)).zIndex(0.1f).icon(markerIcon).flat(true);
                        MarkerKompas = mMap.addMarker(markerOpt);
                        MarkerKompas.setVisible(false);
                    }
                } else {
                    if (!hide_compass_indicator) {
                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                        MarkerOptions markerOpt = new MarkerOptions().position(new LatLng(FromLatitude, FromLongitude)).zIndex(0.1f).icon(markerIcon).flat(true);
                        MarkerKompas = mMap.addMarker(markerOpt);
                        MarkerKompas.setVisible(false);
                    }
                }

                // Tabs 1 and 2 rebuild the sector point list from scratch; tab 3 clears it inside
                // parseGPXtoMap.
                if (selectedTab == 1 || selectedTab == 2) {lista_sektorow.clear(); From = new LatLng(FromLatitude, FromLongitude); }


                // Tab 1: for each entry a red marker value[3] km along value[0] from From, a line
                // to it and, when a width or start and end are given, a filled wedge.
                if (selectedTab == 1) {
                    String sectorsText = "";
                    for (int i = 0; i< wykaz.size(); i++) {
                        Double[] value = wykaz.get(i);
                        // The entry's end point is computed twice, once per coordinate.
                        TowerLatitude_kontrola = new utils().destLat(FromLatitude, FromLongitude, value[0], value[3]);
                        TowerLongitude_kontrola = new utils().destLon(FromLatitude, FromLongitude, value[0], value[3]);
                        To = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);

                        // Markers are lettered from A in entry order, (char) (65 + i), and their
                        // snippet gives azimuth and distance.
                        MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(To).title(getString(R.string.sector) + " " + (char) (65 + i)).snippet(String.format("%s: %.1f°, %s: %.1f km", getString(R.string.azimuth), value[0], getString(R.string.distance), value[3])).draggable(false));
                        lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).clickable(true).geodesic(true).color(main_line_color).zIndex(0.2f));
                        // Records which entry each clickable line belongs to.
                        linie.put(lineMulti.getId(), i);
                        // Three cases: width and end both negative draw the line only; a width
                        // with a negative end draws a wedge of that width centred on value[0]; a
                        // start and end draw that span. With the default entry 0.0;60.0;-1.0;10.0
                        // the wedge runs from -30 to 30 and the text reads 0.0° (330.0° - 30.0°).
                        if (value[1] < 0 && value[2] < 0) {
                            if (sectorsText == "") {
                                sectorsText = String.format("%s°@%s%s", value[0], value[3], "km");
                            } else {
                                sectorsText += ", " + value[0] + "° @ " + value[3] + "km";
                            }
                        } else {
                            if (value[2] < 0 && value[1] >= 0) {
                                rysuj_sektor_db(value[0] - value[1] / 2, value[0] + value[1] / 2, value[3], FromLatitude, FromLongitude, sector_color, sector_interior_color);

                                if (sectorsText == "") {
                                    sectorsText = opis_sektora(value[0], value[1], value[2], value[3], true);
                                } else {
                                    sectorsText += String.format(", %s", opis_sektora(value[0], value[1], value[2], value[3], true));
                                }
                            } else {
                                if(value[1] >= 0 && value[2] >= 0) {
                                    rysuj_sektor_db(value[1], value[2], value[3], FromLatitude, FromLongitude, sector_color, sector_interior_color);

                                    if (sectorsText == "") {
                                        sectorsText = opis_sektora(value[0], value[1], value[2], value[3], false);
                                    } else {
                                        sectorsText += String.format(", %s", opis_sektora(value[0], value[1], value[2], value[3], false));
                                    }
                                }
                            }
                        }
                    }
                    // The combined sector text goes in the description and in the tower marker's
                    // snippet.
                    opis.setText(sectorsText);
                    from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                    adresy();
                    // The tower marker at From sits above the others at zIndex 1.
                    MarkerTower = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.tower)).snippet(sectorsText).draggable(false).zIndex(1));
                    // The current zoom is kept while the camera centres on From.
                    ZoomLevel = mMap.getCameraPosition().zoom;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
                }
                else if (selectedTab == 2){
                    // Tab 2 clears the From text because the origins are the stored towers.
                    loadSectorsFromDb();
                    from.setText("");
                }
                else if (selectedTab == 3){
                    // Tab 3 draws the visible GPX files; the From text is filled from their names
                    // on each fix when GPXpath is set.
                    parseGPXtoMap();
                    from.setText("");
                }
                break;

            // Single bearing: the target lies distance km along bearing from From, and azymutOK
            // becomes the bearing, so the heading readout turns green when the device points along
            // it.
            case AZIMUTH_FRAGMENT:
                if(azimuth_mode == 1) {
                    azymutOK = bearing;
                    // With From unset at (0, 0) nothing is drawn and the texts keep their old
                    // values.
                    if (FromLongitude != 0 || FromLatitude != 0) {
                        ToLatitude = new utils().destLat(FromLatitude, FromLongitude, bearing, distance);
                        ToLongitude = new utils().destLon(FromLatitude, FromLongitude, bearing, distance);
                        From = new LatLng(FromLatitude, FromLongitude);
                        To = new LatLng(ToLatitude, ToLongitude);
                        ZoomLevel = mMap.getCameraPosition().zoom;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                        if (mMap != null && !hide_compass_indicator) {
                            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);

                            MarkerOptions markerOpt = new MarkerOptions().position(From).zIndex(0.1f).icon(markerIcon);
                            if (lastLongitude != null && lastLatitude != null && mode == POSITION_FRAGMENT) {
                                markerOpt = new MarkerOptions().position(new LatLng(lastLatitude, lastLongitude)).zIndex(0.1f).icon(markerIcon).flat(true);
                            }
                            MarkerKompas = mMap.addMarker(markerOpt);
                            MarkerKompas.setVisible(false);

                        }

                        // With north not on top the camera is turned to the bearing, so the line
                        // to the target points up the screen.
                        if (!NorthOnTop) {
                            CameraPosition temp = new CameraPosition.Builder().target(From).zoom(ZoomLevel).bearing((float) bearing).tilt(0).build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(temp));
                            compass_rotation = bearing;
                        } else {
                            CameraPosition temp = new CameraPosition.Builder().target(From).zoom(ZoomLevel).bearing(0).tilt(0).build();
                            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(temp));
                            compass_rotation = 0;
                        }

                        // Neither point is draggable in this mode; long presses move From instead.
                        MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(getString(R.string.target)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(false).zIndex(1));
                        MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(String.format("%s: %.1f°", getString(R.string.azimuth), bearing)).draggable(false));


                        line = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).geodesic(true).color(main_line_color).zIndex(0.4f));
                        opis.setText(String.format("%s: %.1f°, %s: %.2f km, %s: %.1f°", getString(R.string.bearing), azymutOK, getString(R.string.distance), distance, getString(R.string.declination), declination));
                        to.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.to), ToLatitude, ToLongitude));
                        from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));

                        adresy();
                    }
                }
                else if(azimuth_mode == 2) {
                    // Several azimuths: the legend, one marker at From and a pair of lines per
                    // entry with a second azimuth, one line otherwise.
                    compass_rotation = 0.0;
                    String legenda = getString(R.string.azimuths) + ": ";
                    boolean not_first = false;
                    // Legend rule: an entry with a negative second value adds value[0]; one with a
                    // different second value adds value[1]. With the default string
                    // 0.0;-1;10.0;10.0#120.0;-1;10;10.0#240.0;-1;10;10.0 the legend is 0.0°,
                    // 120.0°, 240.0°.
                    for (int i = 0; i < wykaz.size(); i++) {
                        Double[] value = wykaz.get(i);
                        Log.d("wpis", value[0] + ", " + value[1] + ", " + value[2] + ", " + value[3]);
                        // Entries whose second value equals the first add nothing to the legend.
                        if(value[0] >= 0 && value[1] < 0) { if(!not_first){ legenda += value[0] + "°"; not_first = true;} else legenda += ", " + value[0] + "°";   }
                        else if(value[0] >= 0 && value[0] != value[1]){ if(!not_first){ legenda += value[1] + "°"; not_first = true;} else legenda += ", " + value[1] + "°";}
                    }
                    From = new LatLng(FromLatitude, FromLongitude);
                    MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(legenda).draggable(false).zIndex(1));
                    ZoomLevel = mMap.getCameraPosition().zoom;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                    if (mMap != null && !hide_compass_indicator) {
                        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                        MarkerOptions markerOpt = new MarkerOptions().position(From).zIndex(0.1f).icon(markerIcon).flat(true);
                        MarkerKompas = mMap.addMarker(markerOpt);
                        MarkerKompas.setVisible(false);
                    }

                    // Second pass over the same entries for the markers and lines.
                    for(int i = 0; i < wykaz.size(); i++)
                    {
                        Double[] value = wykaz.get(i);

                        ToLatitude = new utils().destLat(FromLatitude, FromLongitude, value[0], value[2]);
                        ToLongitude = new utils().destLon(FromLatitude, FromLongitude, value[0], value[2]);
                        To = new LatLng(ToLatitude, ToLongitude);

                        // A second azimuth that differs and is not negative draws two lines:
                        // value[0] over value[2] km in the secondary colour with a yellow marker,
                        // and value[1] over value[3] km in the main colour with a red marker.
                        // Otherwise one main line along value[0] is drawn.
                        if(!value[0].equals(value[1])  && !(value[1]<0))
                        {
                            MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)).position(To).title(getString(R.string.sector) + " " + (char) (65 + i)).snippet(String.format("%s: %.1f km, %.1f° => %.1f°", getString(R.string.distance), value[2], value[0], value[1])).draggable(false));
                            // Both markers of a pair are recorded with their own azimuth, so
                            // tapping either makes it the compass target.
                            markery.put(MarkerTowerMulti.getId(), value[0]);
                            lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).clickable(true).geodesic(true).color(secondary_line_color).zIndex(0.5f));
                            linie.put(lineMulti.getId(),i);

                            MarkerTowerMulti = mMap.addMarker( new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(new LatLng(new utils().destLat(FromLatitude, FromLongitude, value[1], value[3]), new utils().destLon(FromLatitude, FromLongitude, value[1], value[3]))  ).title(getString(R.string.sector) + " " + (char) (65+i)).snippet(String.format("%s: %.1f km, %.1f°", getString(R.string.distance), value[3], value[1])).draggable(false));
                            markery.put(MarkerTowerMulti.getId(), value[1]);

                            //BOK PRZECIWNY
                            ToLatitude = new utils().destLat(FromLatitude, FromLongitude, value[1], value[3]);
                            ToLongitude = new utils().destLon(FromLatitude, FromLongitude, value[1], value[3]);
                            To = new LatLng(ToLatitude, ToLongitude);

                            lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).clickable(true).geodesic(true).color(main_line_color).zIndex(0.5f));
                            linie.put(lineMulti.getId(), i);
                        }
                        else{
                            MarkerTowerMulti = mMap.addMarker( new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(To).title(getString(R.string.sector) + " " + (char) (65+i)).snippet(String.format("%s: %.1f km, %.1f°", getString(R.string.distance), value[2], value[0])).draggable(false));
                            markery.put(MarkerTowerMulti.getId(), value[0]);

                            lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).clickable(true).geodesic(true).color(main_line_color).zIndex(0.5f));
                            linie.put(lineMulti.getId(), i);

                            // A second value that is not negative here equals value[0], so the
                            // dashed secondary line lies over the main one.
                            if(!(value[1]<0)){
                                List<PatternItem> pattern = Arrays.<PatternItem>asList( new Dash(60), new Gap(60));
                                lineMulti= mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).clickable(true).pattern(pattern).color(secondary_line_color).geodesic(true).zIndex(0.5f));
                                linie.put(lineMulti.getId(), i);
                            }
                        }
                    }
                    if(lineMulti != null) lineMulti.setClickable(true);

                    // Text of all entries for the description: an entry 30;60;10;10 reads 30.0° =>
                    // 60.0°, one with a negative or equal second value reads just its first
                    // azimuth.
                    String title2 = "";
                    for(int i = 0; i < wykaz.size(); i++){
                        Double[] value = wykaz.get(i);
                        if(i == 0){
                            if(!value[0].equals(value[1]) && !(value[1]<0)){
                                title2 = value[0] + "° => " + value[1] + "°";
                            }
                            else{
                                title2 = value[0] + "°";
                            }
                        }
                        else{
                            if(!value[0].equals(value[1]) && !(value[1]<0)){
                                title2 += ", " + value[0] + "° => " + value[1] + "°";
                            }
                            else{
                                title2 += ", " + value[0] + "°";
                            }
                        }
                    }
                    // The To text is emptied because this mode has no single target.
                    opis.setText(String.format("%s: %s, %s: %.1f°", getString(R.string.bearing), title2, getString(R.string.declination), declination));
                    from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                    to.setText("");
                    adresy();
                }
                break;

            // Point to point: bearing and distance are derived from From and To, and both points
            // are draggable.
            case GEOCODER_FRAGMENT:
                // When To is unset and both From coordinates are non-zero, To defaults to 10 km
                // along bearing 135 from From, so a first start shows a line to drag.
                if (ToLatitude == 0 && ToLongitude == 0) {
                    if (FromLatitude != 0 && FromLongitude != 0) {
                        ToLatitude = new utils().destLat(FromLatitude, FromLongitude, 135, 10);
                        ToLongitude = new utils().destLon(FromLatitude, FromLongitude, 135, 10);
                    }
                }
                // The computed bearing becomes the compass target, so the readout turns green when
                // the device points at To.
                azymutOK = new utils().getBearing(FromLatitude, FromLongitude, ToLatitude, ToLongitude);
                distance = new utils().getDistance(FromLatitude, FromLongitude, ToLatitude, ToLongitude);
                To = new LatLng(ToLatitude, ToLongitude);
                From = new LatLng(FromLatitude, FromLongitude);
                ZoomLevel = mMap.getCameraPosition().zoom;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));

                if (mMap != null && !hide_compass_indicator) {
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                    MarkerOptions markerOpt = new MarkerOptions().position(From).zIndex(0.1f).icon(markerIcon).flat(true);
                    MarkerKompas = mMap.addMarker(markerOpt);
                    MarkerKompas.setVisible(false);

                }

                // With north not on top the camera turns to the stored bearing.
                if (!NorthOnTop) {
                    CameraPosition temp = new CameraPosition.Builder().target(From).zoom(ZoomLevel).bearing((float) bearing).tilt(0).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(temp));
                    compass_rotation = bearing;
                } else {
                    CameraPosition temp = new CameraPosition.Builder().target(From).zoom(ZoomLevel).bearing(0).tilt(0).build();
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition(temp));
                    compass_rotation = 0;
                }

                // The target is labelled with the loaded name and description when a name is set,
                // otherwise with the distance.
                if (name_tower.equals("")) {
                    MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(getString(R.string.target)).snippet(String.format("%s: %.1f km", getString(R.string.distance), distance)).draggable(true).zIndex(1));
                } else {
                    MarkerTo = mMap.addMarker(new MarkerOptions().position(To).title(name_tower).snippet(description).draggable(true).zIndex(1));
                }

                // The From snippet repeats the bearing to the target and the distance.
                MarkerFrom = mMap.addMarker(new MarkerOptions().position(From).title(getString(R.string.from)).snippet(String.format("%s: %.1f°, %s: %.1f km", getString(R.string.azimuthToTower), azymutOK, getString(R.string.distance), distance)).draggable(true));

                line = mMap.addPolyline(new PolylineOptions().geodesic(true).add(From).add(To).width(5).geodesic(true).color(main_line_color).zIndex(0.4f));
                opis.setText(String.format("%s: %.1f°, %s: %.2f km, %s: %.1f°", getString(R.string.bearing), azymutOK, getString(R.string.distance), distance, getString(R.string.declination), declination));
                to.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.to), ToLatitude, ToLongitude));
                from.setText(String.format("%s: [%.6f; %.6f]", getString(R.string.from), FromLatitude, FromLongitude));
                adresy();

        }
    }

    /**
     * Index to map type: 0 normal, 1 satellite, 2 terrain, 3 hybrid. Other values and a missing
     * map leave the map type unchanged.
     */
    void setMapType(int mapType) {
        if (mMap != null) {
            switch (mapType) {
                case 0:
                    mMap.setMapType(MAP_TYPE_NORMAL);
                    break;
                case 1:
                    mMap.setMapType(MAP_TYPE_SATELLITE);
                    break;
                case 2:
                    mMap.setMapType(MAP_TYPE_TERRAIN);
                    break;
                case 3:
                    mMap.setMapType(MAP_TYPE_HYBRID);
                    break;
            }
        }
    }

    /**
     * Three behaviours by state. In profile mode it sets profile end points; in POSITION mode with
     * the transmitter locked it drops one draggable user marker, replacing the previous one;
     * otherwise it moves From there, recomputes the declination, stores both and redraws. Each
     * path gives a 50 ms vibration.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if(terrain_profile_on)
        {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);

            // Presses alternate: the first sets point 1, the second point 2, the third moves point
            // 1 again. Once both exist each press redraws the line and fetches a new profile.
            if(profile_enum == 0){
                if(profile_1 == null){
                    profile_1 = mMap.addMarker(
                            new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.defaultMarker(30))
                                    .position(latLng)
                                    .title(getString(R.string.profile_marker_1))
                                    .snippet(getString(R.string.profile_marker_1))
                                    .draggable(true)
                                    .zIndex(0.4f));
                }
                else{
                    profile_1.setPosition(latLng);
                }
                // Each end's position is stored in the settings store as soon as it is set.
                saveProfileMarker(1);
                profile_enum++;
                profile_draw_line();
            }
            else if(profile_enum == 1){
                if(profile_2 == null){
                    profile_2 = mMap.addMarker(
                            new MarkerOptions()
                                    .icon(BitmapDescriptorFactory.defaultMarker(30))
                                    .position(latLng)
                                    .title(getString(R.string.profile_marker_2))
                                    .snippet(getString(R.string.profile_marker_2))
                                    .draggable(true)
                                    .zIndex(0.4f));
                }
                else{
                    profile_2.setPosition(latLng);
                }
                saveProfileMarker(2);
                profile_enum = 0;
                profile_draw_line();
            }
        }
        else if (mode == POSITION_FRAGMENT && nadajnikZablokowany) {
            // The previous user marker is removed first, so at most one exists.
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            if (oznacznik != null) oznacznik.remove();
            oznacznik = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(120)).position(latLng).title(getString(R.string.user_marker)).snippet(String.format("[%.6f;%.6f]", latLng.latitude, latLng.longitude)).draggable(true));
        } else {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            // Any long press outside the two cases above moves From, in every mode.
            FromLatitude = latLng.latitude;
            FromLongitude = latLng.longitude;

            // Recomputed before saving because computeOrientation adds the declination to every
            // heading from now on.
            takeDeclination();

            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("declination", declination);
            editor.putFloat("FromLatitude", (float) FromLatitude);
            editor.putFloat("FromLongitude", (float) FromLongitude);
            editor.commit();

            // Redraws the whole scene around the new From.
            draw_map();
        }
    }

    /**
     * In multi-azimuth mode a tap on a sector marker makes its azimuth the compass target and
     * shows it as the active sector. Markers without a snippet return true, so their tap does
     * nothing more.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker != null) {
            // Only markers recorded in markery carry an azimuth; other markers skip this step.
            if (mode == AZIMUTH_FRAGMENT && azimuth_mode == 2 && markery.get(marker.getId()) != null) {
                azymutOK = markery.get(marker.getId());
                to.setText(getString(R.string.active_sector) + ": " + String.format("%s, %s", marker.getTitle(), marker.getSnippet()));
            }

            // false lets the map carry on with its default handling after the info window is
            // shown.
            if (marker.getSnippet() != null) {
                marker.showInfoWindow();
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    /**
     * Clearing the loaded name makes the redrawn target marker show the distance again after a
     * drag.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        name_tower = "";
        description = "";
        if (marker.isInfoWindowShown()) marker.hideInfoWindow();
        if (MarkerAntenna != null && MarkerAntenna.isInfoWindowShown()) MarkerAntenna.hideInfoWindow();
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /**
     * Applies a finished drag. Only the From and To markers of point-to-point mode, the user
     * marker and the profile ends are draggable. Moving From or To redraws, which recomputes
     * bearing and distance; they are stored later by onPause.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Markers are matched by id because the handler receives the map's own marker object.
        if (MarkerTo != null && MarkerTo.getId().equals(marker.getId())) {
            ToLatitude = marker.getPosition().latitude;
            ToLongitude = marker.getPosition().longitude;
            draw_map();
        }

        else if (MarkerFrom != null && MarkerFrom.getId().equals(marker.getId())) {
            FromLatitude = marker.getPosition().latitude;
            FromLongitude = marker.getPosition().longitude;
            draw_map();
        } else if (oznacznik != null && oznacznik.getId().equals(marker.getId())) {
            // The user marker only gets its new coordinates in the snippet; nothing is redrawn.
            oznacznik.setPosition(marker.getPosition());
            oznacznik.setSnippet(String.format("[%.6f;%.6f]", marker.getPosition().latitude, marker.getPosition().longitude));
        }
        else if (profile_1 != null && profile_1.getId().equals(marker.getId())) {
            // Moving a profile end redraws the line, fetches a new profile and stores the end.
            profile_1.setPosition(marker.getPosition());
            profile_draw_line();
            saveProfileMarker(1);
        }
        else if (profile_2 != null && profile_2.getId().equals(marker.getId())) {
            profile_2.setPosition(marker.getPosition());
            profile_draw_line();
            saveProfileMarker(2);
        }
    }

    /**
     * Needs both ends; replaces the old line and requests 512 samples, so rows are about
     * length/511 apart: 10 km gives about 19.6 m between samples.
     */
    void profile_draw_line()
    {
        if(profile_1 != null && profile_2 != null){
            if(profile_line != null){
                profile_line.remove();
            }

            profile_line = mMap.addPolyline(new PolylineOptions().geodesic(true).add(profile_1.getPosition()).add(profile_2.getPosition()).width(5).clickable(true).geodesic(true).color(Color.parseColor("#ffa500")).zIndex(0.5f));

            // The sample count is also the size of the result array in getElevation.
            int samples = 512;
            getElevation(profile_1.getPosition().latitude, profile_1.getPosition().longitude, profile_2.getPosition().latitude, profile_2.getPosition().longitude, samples);
        }
    }

    /**
     * Reverse-geocodes From, and To in single-bearing and point-to-point modes, each on its own
     * thread because Geocoder lookups block, then writes the address into the text views on the UI
     * thread. Each thread reads the point's fields when it runs.
     */
    void adresy() {
        new Thread(new Runnable() {
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });

                // Runs off the UI thread; the list is final so the UI runnable can read it.
                final List<String> zwrotka = ConvertPointToLocation(FromLatitude, FromLongitude);
                final int ileAdresuZwrocono = zwrotka.size();

                // In POSITION mode with tab 2 or 3 draw_map cleared the From text, and it stays
                // clear.
                if (mode != POSITION_FRAGMENT || (selectedTab != 2 && selectedTab != 3)) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (ileAdresuZwrocono == 0) opisFrom = "";
                            if (ileAdresuZwrocono == 1) {
                                from.setText(String.format("%s: [%.6f; %.6f], %s", getString(R.string.from), FromLatitude, FromLongitude, zwrotka.get(0)));
                                opisFrom = zwrotka.get(0);
                            }

                            if (ileAdresuZwrocono > 1) {
                                from.setText(String.format("%s: [%.6f; %.6f], %s, %s", getString(R.string.from), FromLatitude, FromLongitude, zwrotka.get(1), zwrotka.get(0)));
                                opisFrom = zwrotka.get(1) + ", " + zwrotka.get(0);
                            }
                        }
                    });
                }
            }
        }).start();

        // Only these modes have a single target to look up.
        if((mode == AZIMUTH_FRAGMENT && azimuth_mode == 1) || mode == GEOCODER_FRAGMENT){
            new Thread(new Runnable() {
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                    final List<String> zwrotka = ConvertPointToLocation(ToLatitude, ToLongitude);
                    final int ileAdresuZwrocono = zwrotka.size();

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (ileAdresuZwrocono == 0) opisTo = "";
                            if (ileAdresuZwrocono == 1) {
                                to.setText(String.format("%s: [%.6f; %.6f], %s", getString(R.string.to), ToLatitude, ToLongitude, zwrotka.get(0)));
                                opisTo = zwrotka.get(0);
                            }

                            if (ileAdresuZwrocono > 1) {
                                to.setText(String.format("%s: [%.6f; %.6f], %s, %s", getString(R.string.to), ToLatitude, ToLongitude, zwrotka.get(1), zwrotka.get(0)));
                                opisTo = zwrotka.get(1) + ", " + zwrotka.get(0);
                            }
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Returns the address lines of the first match, indexes 0 to getMaxAddressLineIndex. No match
     * gives an empty list; an IOException gives two "---" entries, so callers show "---, ---".
     */
    public List<String> ConvertPointToLocation(double lat, double lng) {
        List<String> akt = new ArrayList<>();
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            // Asks for one result only.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses.size() > 0) {
                for (int index = 0; index < addresses.get(0).getMaxAddressLineIndex() + 1; index++) akt.add(addresses.get(0).getAddressLine(index));
            }
        } catch (IOException e) {
            // Two entries make callers take their several-line branch.
            akt.add("---");
            akt.add("---");
        }

        return akt;
    }


    /**
     * Parses "a;b;c;d#a;b;c;d" into wykaz, one Double[4] per '#' part. A part with a non-number is
     * skipped; null or an empty string leave wykaz empty. Example: "0.0;60.0;-1.0;10.0" becomes
     * {0.0, 60.0, -1.0, 10.0}.
     */
    void MultiAzimuthDecodeString(String multi) {
        wykaz.clear();
        if (multi != null) {
            String[] MultiSplit = multi.split("#");

            for (int i = 0; i < MultiSplit.length; i++) {
                String wartosci = MultiSplit[i];
                String[] oddz = wartosci.split(";");

                // A bad part only drops itself; the remaining parts are still read.
                try {
                    wykaz.add(new Double[] {Double.parseDouble(oddz[0]), Double.parseDouble(oddz[1]), Double.parseDouble(oddz[2]), Double.parseDouble(oddz[3])});
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
    }

    /**
     * Replays the logged track file, one "lat;lon..." line per point, as consecutive segments in
     * track_color, and counts them into totalDistance. The first segment joins the first point to
     * itself. Lines are only drawn while logging.
     */
    public void readFileAsString(File plik)
    {
        // Collects every line, drawn or not.
        StringBuilder text = new StringBuilder();
        Double lat = null, lon = null;

        // Old segments and the distance are reset so a replay never doubles the track.
        for (Polyline line : logowanySlad) line.remove();
        logowanySlad.clear();
        totalDistance = 0;

        try{
            BufferedReader br = new BufferedReader(new FileReader(plik));
            String line;
            int lineIndex = 0;
            while ((line = br.readLine()) != null){
                // lat and lon carry the previous point from one line to the next.
                if(logowanieTrasy){
                    String[] cords = line.split(";");

                    if(lineIndex == 0) {lat = Double.parseDouble(cords[0]); lon = Double.parseDouble(cords[1]);}

                    // Segments are added to the map directly, on the calling thread.
                    sladNaMapie = mMap.addPolyline(new PolylineOptions().add(new LatLng(lat, lon), new LatLng(Double.parseDouble(cords[0]), Double.parseDouble(cords[1]))).width(5).zIndex(0.5f).color(track_color));

                    logowanySlad.add(sladNaMapie);
                    // Adds the segment length in metres: two points 0.001 degrees of latitude
                    // apart add about 111 m.
                    totalDistance = calculateTotalDistance(lat, lon, Double.parseDouble(cords[0]), Double.parseDouble(cords[1]), totalDistance);

                    lat = Double.parseDouble(cords[0]);
                    lon = Double.parseDouble(cords[1]);
                }

                // Every line is counted, so lineIndex is 0 only for the first line of the file.
                text.append(line);
                lineIndex++;
            }
            br.close();

            // The last point becomes the start of the next live segment. An empty file leaves
            // null here, so the next fix starts the track.
            lastLatitude = lat;
            lastLongitude = lon;
        }
        catch(FileNotFoundException e) {}
        catch (IOException e) {
        }
    }

    /**
     * Adds the distance in metres between the two points, as Location.distanceTo measures it on
     * the ellipsoid, to value and returns the sum.
     */
    protected double calculateTotalDistance(double previous_lat, double previous_lng, double current_lat, double current_lng, double value) {

        Location locationA = new Location("currLocation");
        locationA.setLatitude(current_lat);
        locationA.setLongitude(current_lng);
        Location locationB = new Location("lastLocation");
        locationB.setLatitude(previous_lat);
        locationB.setLongitude(previous_lng);

        // The argument order only swaps which point is measured from; the length is the same.
        return value + locationB.distanceTo(locationA);
    }

    /**
     * Text of one sector: its bearing and start and end bearings normalised to 0..360. In
     * multiazimuth form the second argument is a width centred on the bearing; otherwise from and
     * to are the bounds. The distance does not appear in the returned text.
     */
    String opis_sektora(double bearing, double from, double to, double distance, boolean multiazimuth){
        double start, end;

        // in multiazimuth mode "from" is the sector width centred on the bearing
        if(multiazimuth){ start = bearing - from/2; end = bearing + from/2;}
        else { start = from; end = to; }

        // Example: bearing 0 and width 60 give start -30 and end 30; (-30 + 360) % 360 turns -30
        // into 330, so the text is 0.0° (330.0° - 30.0°).
        double from2 = (start + 360) % 360;
        double to2 = (end + 360) % 360;

        String opis2 = bearing + "°(" + from2 + "° - " + to2 + "°)@" + distance + "km";
        opis2 = bearing + "° " + "(" + from2 + "° - " + to2 + "°)";

        return opis2;
    }

    /**
     * True when a running service has the same class name as the given class; used to find a
     * logging service that outlived the fragment.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws every visible GPX file. Track names decide polygons, outlines or lines; waypoints
     * become red markers titled with their names and carrying the file name. Parsing runs on a
     * worker thread and map calls are posted to the UI thread.
     */
    void parseGPXtoMap(){
        opis.setText(getString(R.string.sectors_from_gpx));

        // Without storage permission only the description changes; the rows are still read.
        if(Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=  PackageManager.PERMISSION_GRANTED)
        {
            opis.setText(getString(R.string.noPermissionToReadFiles));
        }

        // The whole table read and parse runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {

                plikiGPXopis = "";

                // Cleared here because GPX sectors replace any wedge points in the inside test.
                lista_sektorow.clear();

                for (Polyline line : logowanyGPX) line.remove();
                logowanyGPX.clear();

                // The helper is opened on the worker thread and closed after the loop.
                myDbGPX = new databaseGPX(getActivity());
                Cursor res = myDbGPX.getVisible();

                int i = 0;
                while (res.moveToNext()) {

                    // Once max files are taken, continue skips the rest; the counter only grows
                    // after a row that was used.
                    if(max != -1 && i >= max) continue;
                    String path = res.getString(2);
                    String visible = res.getString(1);

                    // The display name is the last '/' part of column 1: a value ending in
                    // /gpx/route.gpx gives route.gpx.
                    String[] split_plik = visible.split("/");
                    String plik = split_plik[split_plik.length - 1];

                    // Names are joined with ", " for the From text.
                    if(plikiGPXopis != "") plikiGPXopis += ", " + plik;
                    else plikiGPXopis = plik;

                    Boolean bylSektorTlo = false;
                    Boolean bylSektorLinia = false;
                    Boolean bylTrackLinia = false;

                    GPXParser parser = new GPXParser();
                    Gpx parsedGpx;

                    // Any failure opening or parsing a file is caught below, and the next row is
                    // read.
                    try {
                        File gpxFile = new File(path);
                        InputStream in = new FileInputStream(gpxFile);
                        parsedGpx = parser.parse(in);

                        if (parsedGpx != null) {
                            List<Track> tracks = parsedGpx.getTracks();
                            // The tower point comes from the stored tower coordinates.
                            nadajnik = new LatLng(TowerLatitude, TowerLongitude);

                            for (int i2 = 0; i2 < tracks.size(); i2++) {
                                Track track = tracks.get(i2);
                                List<TrackSegment> segments = track.getTrackSegments();
                                for (int i3 = 0; i3 < segments.size(); i3++) {
                                    TrackSegment tempSegments = segments.get(i3);
                                    List<TrackPoint> points = tempSegments.getTrackPoints();

                                    // Fresh options per segment, so each segment is drawn as its
                                    // own shape.
                                    final PolylineOptions sektor = new PolylineOptions().geodesic(true).width(5).clickable(false).geodesic(true).color(main_line_color).zIndex(0.4f);
                                    PolygonOptions sektor_tlo = new PolygonOptions().geodesic(true).clickable(true).fillColor(sector_interior_color).strokeColor(sector_color).strokeWidth(5).geodesic(true).zIndex(0.4f);
                                    final PolylineOptions options = new PolylineOptions().width(5).color(track_color).geodesic(true);

                                    for (int i4 = 0; i4 < points.size(); i4++) {
                                        // The track name decides the drawing. Names containing
                                        // "sector" become filled polygons, names containing
                                        // "track" become plain lines, and anything else becomes a
                                        // sector outline. "sector" is checked first, so a name
                                        // containing both is a sector, and a track without a name
                                        // is an outline. Sector points also feed lista_sektorow.
                                        String trackName = tracks.get(i2).getTrackName() == null ? "" : tracks.get(i2).getTrackName();
                                        if (trackName.contains("sector")) {
                                            lista_sektorow.add(new LatLng(points.get(i4).getLatitude(), points.get(i4).getLongitude()));
                                            sektor_tlo.add(new LatLng(points.get(i4).getLatitude(), points.get(i4).getLongitude()));
                                            bylSektorTlo = true;
                                        } else if (trackName.contains("track")) {
                                            options.add(new LatLng(points.get(i4).getLatitude(),points.get(i4).getLongitude()));
                                            bylTrackLinia = true;
                                        }
                                        else{
                                            lista_sektorow.add(new LatLng(points.get(i4).getLatitude(), points.get(i4).getLongitude()));
                                            sektor.add(new LatLng(points.get(i4).getLatitude(), points.get(i4).getLongitude()));
                                            bylSektorLinia = true;
                                        }
                                    }

                                    // Copies into finals so the UI runnable can capture them; each
                                    // segment is posted separately.
                                    final Boolean bylSektorTlo_final = bylSektorTlo;
                                    final Boolean bylSektorLinia_final = bylSektorLinia;
                                    final Boolean bylTrackLinia_final = bylTrackLinia;
                                    final PolygonOptions sektor_tlo_final = sektor_tlo;

                                    // Only shapes that received points are added.
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            if(bylSektorTlo_final) { mMap.addPolygon(sektor_tlo_final);  }
                                            if(bylSektorLinia_final) { mMap.addPolyline(sektor);  }
                                            if(bylTrackLinia_final) { mMap.addPolyline(options);  }
                                        }
                                    });
                                }
                            }

                            // Waypoints are added per file, after its tracks.
                            final List<WayPoint> waypoints_final = parsedGpx.getWayPoints();

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    for (int i5 = 0; i5 < waypoints_final.size(); i5++) {
                                        mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(new LatLng(waypoints_final.get(i5).getLatitude(), waypoints_final.get(i5).getLongitude())).title(waypoints_final.get(i5).getName()).snippet(plik).draggable(false));
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // A failed file is only logged; the loop continues with the next row.
                        e.printStackTrace();
                    }
                    i++;
                }
                // Cursor and helper are closed once every row was read.
                res.close();
                myDbGPX.close();
            }
        }).start();
    }

    /**
     * Fetches sampleCount evenly spaced elevation samples along the segment from the elevation
     * service in XML form, on a worker thread. Each result row is [lat, lng, cumulative km,
     * elevation m].
     */
    void getElevation(double lat1, double lng1, double lat2, double lng2, final int sampleCount) {
        // The service's base address is a setting, so that it can point at another server.
        final String urlElevation = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("elevation_url", "https://maps.googleapis.com/maps/api/elevation/xml") + "?path=" + lat1 +"," + lng1 + "%7C"+ lat2 +"," + lng2 + "&samples=" + sampleCount +"&key=YOUR_API_KEY";
        // Filled by the worker and read later by the UI runnable, which only runs once every
        // sample arrived.
        final double[][] points = new double[sampleCount][4];
        // Old rows are cleared at once, so a failed request leaves no stale profile rows.
        wyniki_all.clear();

        new Thread() {
            public void run() {
                try {
                    // A null stream, from a non-200 answer or a network error, ends the request
                    // with the profile rows already cleared.
                    InputStream inputStream = openHttpConnection(urlElevation);
                    if (inputStream == null) {
                        return;
                    }
                    final String responseBody = convertStreamToString(inputStream);

                    // Read line by line: a line with <lat> sets the current sample's latitude,
                    // <lng> its longitude, <elevation> its height, which then moves to the next
                    // sample. This relies on each value sitting on its own line.
                    String[] separated = responseBody.split("\n");
                    int cur_point = 0;

                    for (int i = 0; i < separated.length; i++) {
                        String pojedynczy = separated[i];

                        if (pojedynczy.contains("<lat>")) {
                            pojedynczy = pojedynczy.replace("<lat>", "");
                            pojedynczy = pojedynczy.replace("</lat>", "");
                            points[cur_point][0] = Double.parseDouble(pojedynczy);
                        } else if (pojedynczy.contains("<lng>")) {
                            pojedynczy = pojedynczy.replace("<lng>", "");
                            pojedynczy = pojedynczy.replace("</lng>", "");
                            points[cur_point][1] = Double.parseDouble(pojedynczy);
                        } else if (pojedynczy.contains("<elevation>")) {
                            pojedynczy = pojedynczy.replace("<elevation>", "");
                            pojedynczy = pojedynczy.replace("</elevation>", "");
                            points[cur_point][3] = Double.parseDouble(pojedynczy);
                            // cur_point counts complete samples, since only an elevation line
                            // advances it.
                            cur_point++;
                        }
                    }

                    // An answer without all the samples (a status other than OK) leaves the
                    // profile empty, as a failed request does.
                    if (cur_point < sampleCount) {
                        inputStream.close();
                        return;
                    }

                    // The results, the chart and the temp file are filled on the UI thread, which
                    // reads them. Only the latest answer stays, when two requests overlap.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Cleared again on the UI thread just before filling, so only this
                            // answer's rows remain.
                            wyniki_all.clear();
                            for (int i = 0; i < sampleCount; i++) {
                                if (i == 0) {
                                    points[i][2] = 0;
                                    wyniki_all.add(new double[]{points[i][0], points[i][1], points[i][2], points[i][3]});
                                } else {
                                    // Column 2 accumulates the km between neighbouring samples:
                                    // samples 0.001 degrees of latitude apart add about 0.111 km
                                    // each.
                                    points[i][2] = points[i - 1][2] + distance(points[i - 1][0], points[i - 1][1], points[i][0], points[i][1]);
                                    wyniki_all.add(new double[]{points[i][0], points[i][1], points[i][2], points[i][3]});
                                }
                            }

                            // Redraws the chart from the new rows.
                            draw_chart();

                            // Caches the rows so readProfilefromTemp can restore them later.
                            saveProfileToTemp();
                        }
                    });

                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Reads the whole stream as text with '\n' after every line, so getElevation can split on it,
     * and closes the stream in every case. A read error returns the text read up to that point.
     */
    private String convertStreamToString(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // The line break removed by readLine is added back.
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally frees the connection even after a read error.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns the response body stream only when the response code is 200. Any other code, a
     * malformed address or an I/O error returns null after printing the stack trace.
     */
    private InputStream openHttpConnection(String urlString) throws IOException {
        InputStream inputStream = null;
        URL url;

        try {
            url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            // Connect timeouts of 15 s bound how long a request can hang before it fails.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setDoOutput(true);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            HttpURLConnection.setFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
            connection.connect();

            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("URL is not an Http URL");
            }

            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            httpURLConnection.setAllowUserInteraction(false);
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();

            // Any code other than 200 leaves the returned stream null.
            if(responseCode == 200){
                inputStream = connection.getInputStream();
                httpURLConnection.disconnect();
            }
        }
        catch(MalformedURLException e){
            e.printStackTrace();
        }
        catch(IOException e){
            e.printStackTrace();
        }

        return inputStream;
    }


    /**
     * Great-circle distance in km by the spherical law of cosines, used for the profile's
     * cumulative distance.
     */
    double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        // acos gives the central angle, turned into degrees.
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        // One degree is 60 nautical miles, times 1.1515 statute miles per nautical mile; (0, 0) to
        // (1, 0) gives 69.09 miles.
        dist = dist * 60 * 1.1515;

        // Miles to km: 69.09 × 1.609344 gives about 111.19 km.
        dist = dist * 1.609344;

        return (dist);
    }

    /**
     * Replaces any earlier client, disconnecting it first; once connected, onConnected requests
     * location updates on mLocationCallback.
     */
    protected synchronized void buildGoogleApiClient() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }
    /**
     * Requests fixes every 1000 ms, accepting them as often as every 100 ms, at balanced power,
     * delivered on the looper of the thread running this callback.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // The permission is checked again because it can be revoked between building the client
        // and this callback.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }



    /**
     * Stores the zoom only when it changed, so panning alone does not write to the settings store.
     */
    @Override
    public void onCameraIdle() {
        //This is Called when the camera stops moving
        if(ZoomLevel != mMap.getCameraPosition().zoom){
            ZoomLevel = mMap.getCameraPosition().zoom;

            SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("ZoomLevel", ZoomLevel);
            // Tilt is written with the last value read into MapTilt.
            editor.putFloat("MapTilt", MapTilt);
            editor.commit();
        }
    }


    /**
     * Same request as onConnected; used from onResume and after a permission grant.
     */
    void requestGpsUpdates() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(100);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    /**
     * Fills an unset From from the last known location, outside POSITION mode, then draws and
     * centres at zoom 10. A null location, when none is known, changes nothing.
     */
    void getLastKnowLoc() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        // A From already set is kept; POSITION mode uses live fixes instead.
                        if (mode != POSITION_FRAGMENT && FromLatitude == 0 && FromLongitude == 0) {
                            //update current location
                            FromLatitude = location.getLatitude();
                            FromLongitude = location.getLongitude();
                            // Kept as the fallback read by checkPermissionAfterPermission.
                            lastLat = FromLatitude;
                            lastLong = FromLongitude;
                            // The declination taken at the unset From is taken again here.
                            takeDeclination();
                            // draw_map sees the new From; the camera is then set to zoom 10 there.
                            draw_map();
                            From = new LatLng(FromLatitude, FromLongitude);
                            ZoomLevel = 10f;
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
                        }
                    }
                }
            });
        }
    }

    /**
     * Fallback order for an unset From: the last live or logged fix first, then the last known
     * location. If neither exists, From stays (0, 0) and the camera goes there at zoom 10. The
     * declination is taken at the From found.
     */
    void checkPermissionAfterPermission(){
        if(FromLatitude == 0 && FromLongitude == 0)
        {
            if (lastLatitude != null && lastLatitude != null){
                FromLatitude = lastLatitude; FromLongitude = lastLongitude;
            }
            else if (lastLat  != null && lastLong != null){
                FromLatitude = lastLat; FromLongitude = lastLong;
            }
            takeDeclination();
            From = new LatLng(FromLatitude, FromLongitude);
            ZoomLevel = 10f;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(From, ZoomLevel));
        }
    }

    /** The magnetic declination at From, at altitude 0 and for the current time. */
    void takeDeclination() {
        declination = new GeomagneticField((float) FromLatitude, (float) FromLongitude, 0, System.currentTimeMillis()).getDeclination();
    }


    /**
     * Runs for each batch of fixes and uses the newest. In POSITION mode it moves the indicator,
     * tests the fix against the sectors, extends the logged track and shows speed and distance; in
     * every mode it stores the fix as the last position.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // getLastLocation gives the newest fix of the batch.
            mCurrentLocation = locationResult.getLastLocation();
            GPS_bearing = mCurrentLocation.getBearing();
            // getSpeed is in m/s; × 3.6 gives km/h, so 5 m/s shows as 18.0 km/h.
            GPS_speed = mCurrentLocation.getSpeed() * 3.6;
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            gotPosition = true;

            // Other modes only record the fix at the end.
            if(mode == POSITION_FRAGMENT) {
                AntennaLatitude = mCurrentLocation.getLatitude();
                AntennaLongitude = mCurrentLocation.getLongitude();
                antena = new LatLng(AntennaLatitude, AntennaLongitude);

                // The indicator follows each fix; without one, it is created here unless the
                // preference hides it.
                if(MarkerKompas != null) {
                    MarkerKompas.setPosition(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
                    MarkerKompas.setVisible(true);
                } else if (mMap != null && !hide_compass_indicator) {
                    BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.new_compass_indicator);
                    MarkerOptions markerOpt = new MarkerOptions().position(antena).zIndex(0.1f).icon(markerIcon).flat(true);
                    MarkerKompas = mMap.addMarker(markerOpt);
                    MarkerKompas.setVisible(true);
                }

                // The first fix seeds the previous position, so the first logged segment starts
                // and ends at it.
                if (lastLatitude == null && lastLongitude == null) {
                    lastLatitude = mCurrentLocation.getLatitude();
                    lastLongitude = mCurrentLocation.getLongitude();
                    CurrentLatitude =  lastLatitude;
                    CurrentLongitude = lastLongitude;
                }

                try {
                    String isInsideTheSeactor = "";

                    // The sector list is the chained outline of every drawn wedge or GPX sector.
                    if(lista_sektorow != null) {
                        final LatLng poi = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                        // true makes the test follow geodesic edges, matching the geodesic
                        // outlines drawn.
                        boolean inside = PolyUtil.containsLocation(poi, lista_sektorow, true);

                        if (inside) {
                            isInsideTheSeactor = getString(R.string.insideSector);
                        } else {
                            isInsideTheSeactor = getString(R.string.outsideSector);
                        }
                    }

                    // Accuracy is shown in metres after the coordinates, followed by inside or
                    // outside.
                    to.setText(String.format("%s: [%.6f; %.6f ± %.1f m]", getString(R.string.actualPosition), mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getAccuracy()) + ", " + isInsideTheSeactor);
                }
                catch(ConcurrentModificationException | NullPointerException e){}

                // While logging, one segment from the previous fix to this one is drawn and its
                // length in metres added.
                if (logowanieTrasy) {
                    sladNaMapie = mMap.addPolyline(new PolylineOptions().add(new LatLng(lastLatitude, lastLongitude), new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())).width(5).color(track_color));
                    logowanySlad.add(sladNaMapie);
                    totalDistance = calculateTotalDistance(lastLatitude, lastLongitude, mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), totalDistance);

                    // With GPXpath set the From text shows the GPX file names, logging or not.
                    if (GPXpath) {
                        from.setText(plikiGPXopis);
                    }
                } else if (GPXpath) {
                    from.setText(plikiGPXopis);
                }

                // Speed to one decimal in km/h.
                opis_speed.setText(String.format("%.1f km/h", GPS_speed));
                // Distance is kept in metres and shown in km: 2500 m shows as 2.5 km.
                opis_distance.setText(String.format("%.1f km", totalDistance / 1000));

                // true lets the camera follow this fix.
                RotateMapAndCompassIndicator(true);

            }

            // Stored after drawing, so the next segment starts at this fix.
            lastLatitude = mCurrentLocation.getLatitude();
            lastLongitude = mCurrentLocation.getLongitude();
            CurrentLatitude =  lastLatitude;
            CurrentLongitude = lastLongitude;
        }
    };


    /**
     * Turns the camera and indicator to the current orientation. defaultZoom allows a camera move:
     * true from GPS fixes and the rotate button, false from sensor events, but forced true when
     * north is not on top so the map follows the heading. The camera keeps its zoom and tilt.
     */
    void RotateMapAndCompassIndicator(Boolean defaultZoom) {

        if(mMap != null)
        {
            // With north not on top even sensor events move the camera.
            if(!NorthOnTop){defaultZoom = true;}

            // Targets the fix while following it, otherwise the camera's own target, so the camera
            // is never pulled away from where the user left it.
            if(sledzeniePozycji){ NowLatitude = CurrentLatitude; NowLongitude = CurrentLongitude;   }
            else {  NowLatitude = mMap.getCameraPosition().target.latitude; NowLongitude = mMap.getCameraPosition().target.longitude; }

            // In POSITION mode at 5 km/h or more the GPS course replaces the compass: 2 m/s (7.2
            // km/h) uses the course, 1 m/s (3.6 km/h) the compass.
            float orientation = (float) azimuthFromCompass;

            // when moving fast, use the GPS course instead of the compass
            if(GPS_speed >= 5.0 && mode == POSITION_FRAGMENT)
            {
                orientation = (float) GPS_bearing;
            }

            // North-up: the indicator alone turns.
            if(NorthOnTop){
                compass_rotation = 0;

                // The camera only moves while following the fix or when the map has been turned
                // away from north, which resets it to bearing 0.
                if(sledzeniePozycji || mMap.getCameraPosition().bearing != 0){

                    if(defaultZoom) {
                        ZoomLevel = mMap.getCameraPosition().zoom;
                        MapTilt = mMap.getCameraPosition().tilt;
                        currentPlace = new CameraPosition.Builder().target(new LatLng(NowLatitude, NowLongitude)).tilt(MapTilt).zoom(ZoomLevel).bearing(0).build();
                        // The 1 ms duration makes each move practically instant.
                        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1, null);
                    }
                    compass_rotation = 0;
                    updateCompassIndicator(orientation);
                }
                else{
                    updateCompassIndicator(orientation);
                }
            }
            else {
                // Heading-up: the camera bearing follows the orientation, while the indicator is
                // still drawn with compass_rotation 0.
                if (defaultZoom) {
                    ZoomLevel = mMap.getCameraPosition().zoom;
                    MapTilt = mMap.getCameraPosition().tilt;
                    currentPlace = new CameraPosition.Builder().target(new LatLng(NowLatitude, NowLongitude)).tilt(MapTilt).zoom(ZoomLevel).bearing(orientation).build();
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1, null);

                }
                // Reset before the indicator is turned, so it shows the raw orientation.
                compass_rotation = 0;
                updateCompassIndicator(orientation);
            }
        }

    }


    /**
     * Stores the position of profile end 1 or 2 in the settings store. Any other number, or a
     * missing marker, stores nothing new.
     */
    void saveProfileMarker(int number) {
        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if(number == 1){
            if(profile_1 != null){
                editor.putFloat("profile_1_latitude", (float) profile_1.getPosition().latitude);
                editor.putFloat("profile_1_longitude", (float) profile_1.getPosition().longitude);
            }
        }
        else if(number == 2){
            if(profile_2 != null){
                editor.putFloat("profile_2_latitude", (float) profile_2.getPosition().latitude);
                editor.putFloat("profile_2_longitude", (float) profile_2.getPosition().longitude);
            }
        }
        // commit writes synchronously on the calling thread.
        editor.commit();
    }


    /**
     * Writes the profile to the private file temp_elevation, one row per line as lat;lng;km;m,
     * replacing its previous content. Example row: 52.1;21.0;0.0;110.0.
     */
    void saveProfileToTemp() {
        String geoLocationList = "";

        try {
            for(int i = 0; i < wyniki_all.size(); i++){
                double[] temp = wyniki_all.get(i);
                geoLocationList += Double.toString(temp[0]);
                geoLocationList += ";" + Double.toString(temp[1]);
                geoLocationList += ";" + Double.toString(temp[2]);
                geoLocationList += ";" + Double.toString(temp[3]);
                geoLocationList += "\n";
            }
            // MODE_PRIVATE overwrites the file rather than appending.
            FileOutputStream fOut = getActivity().openFileOutput("temp_elevation", Context.MODE_PRIVATE);
            fOut.write(geoLocationList.getBytes());
            fOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    /**
     * Writes an empty temp_elevation, so readProfilefromTemp finds no rows and restores nothing.
     */
    void CleanProfileToTemp() {
        String geoLocationList = "";

        try {
            FileOutputStream fOut = getActivity().openFileOutput("temp_elevation", Context.MODE_PRIVATE);
            fOut.write(geoLocationList.getBytes());
            fOut.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds wyniki_all from temp_elevation. With at least two rows it places the end markers at
     * the first and last rows and draws the line and chart, without fetching a new profile. A
     * missing or empty file leaves wyniki_all empty. Needs the map, so callers run it after
     * onMapReady.
     */
    void readProfilefromTemp() {
        File dir = getActivity().getFilesDir();
        // The app's files directory normally exists; the check guards the read only.
        if(dir.exists()){

            // Cleared first so an empty file gives an empty profile.
            wyniki_all.clear();
            try {
                FileInputStream fIn = getActivity().openFileInput("temp_elevation");
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader buffreader = new BufferedReader(isr);

                String readString = "";
                StringBuilder buffer = new StringBuilder();

                while ((readString = buffreader.readLine()) != null) {
                    buffer.append(readString);

                    String[] cords = readString.split(";");
                    // Columns follow saveProfileToTemp: lat, lng, km, elevation.
                    wyniki_all.add(new double[] {Double.parseDouble(cords[0]), Double.parseDouble(cords[1]), Double.parseDouble(cords[2]), Double.parseDouble(cords[3])});
                }

                // A single row cannot give two ends, so nothing is drawn.
                if(wyniki_all.size() > 1)
                {
                    double[] start = wyniki_all.get(0);
                    double[] end =  wyniki_all.get(wyniki_all.size() - 1);

                    LatLng point_1 = new LatLng(start[0], start[1]);
                    LatLng point_2 = new LatLng(end[0], end[1]);

                    if(profile_1 == null){
                        profile_1 = mMap.addMarker(
                                new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.defaultMarker(30))
                                        .position(point_1)
                                        .title(getString(R.string.profile_marker_1))
                                        .snippet(getString(R.string.profile_marker_1))
                                        .draggable(true)
                                        .zIndex(0.4f));
                    }
                    else{
                        profile_1.setPosition(point_1);
                    }

                    if(profile_2 == null){
                        profile_2 = mMap.addMarker(
                                new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.defaultMarker(30))
                                        .position(point_2)
                                        .title(getString(R.string.profile_marker_2))
                                        .snippet(getString(R.string.profile_marker_2))
                                        .draggable(true)
                                        .zIndex(0.4f));
                    }
                    else{
                        profile_2.setPosition(point_2);
                    }

                    if(profile_2 != null && profile_2 != null){
                        if(profile_line != null){
                            profile_line.remove();
                        }

                        profile_line = mMap.addPolyline(new PolylineOptions().geodesic(true).add(profile_1.getPosition()).add(profile_2.getPosition()).width(5).clickable(true).geodesic(true).color(Color.parseColor("#ffa500")).zIndex(0.5f));
                    }

                    // The chart is redrawn from the restored rows.
                    draw_chart();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Plots column 2 (km) as x and column 3 (m) as y, filled, without circles or values. setData
     * runs on the calling thread; the redraw is posted to the UI thread.
     */
    void draw_chart() {
        entries.clear();

        for(int i = 0; i < wyniki_all.size(); i++){
            double[] temp = wyniki_all.get(i);
            // Rows are added in order, so x rises along the profile.
            entries.add(new Entry((float)temp[2], (float)temp[3]));
        }

        dataSet = new LineDataSet(entries, getString(R.string.altitude) + " [m]");
        lineData = new LineData(dataSet);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.LTGRAY);
        dataSet.setColor(Color.DKGRAY);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);


        // Replaces the chart's previous data.
        chart.setData(lineData);

        // Refresh the chart on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chart.invalidate();
            }
        });
    }

    /**
     * Reads the visible stored markers on a worker thread: columns 1 and 2 give the position, 3
     * the title, 4 the description, 5 the hue. The lists are filled there and read by the UI
     * runnable only after the cursor is closed; markers are added only if the map exists by then.
     */
    void showMarkers(){

        final List<LatLng> LatLng_marker = new ArrayList<>();
        final List<String> title_marker = new ArrayList<>();
        final List<String> desc_marker = new ArrayList<>();
        final List<Integer> color_marker = new ArrayList<>();



        // The table read runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                myDbX = new databaseMarker(getActivity());
                Cursor res = myDbX.getVisible();

                // An empty table skips the loop; the cursor is still closed below.
                if (res.getCount() != 0) {

                    int i = 0;
                    while (res.moveToNext()) {

                        // Once max rows are taken, continue skips the rest while the cursor still
                        // advances.
                        if(max != -1 && i >= max) continue;

                        // The four lists stay index-aligned, one entry per row.
                        LatLng_marker.add(new LatLng(res.getDouble(1), res.getDouble(2)));
                        title_marker.add(res.getString(3));
                        desc_marker.add(res.getString(4));
                        color_marker.add(res.getInt(5));

                        i++;
                    }
                }

                res.close();
                myDbX.close();

                // Nothing is posted when no row was taken.
                if (LatLng_marker.size() != 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The map is checked again because the runnable runs later.
                            if(mMap != null)
                            {
                                for (int i = 0; i < LatLng_marker.size(); i++) {
                                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color_marker.get(i))).position(LatLng_marker.get(i)).draggable(false).title(title_marker.get(i)).snippet(desc_marker.get(i)));
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread. For each visible tower row it decodes the azimuth string in
     * column 6 into wykaz, replacing the previous row's entries, and draws sector markers, lines
     * and wedges around the tower in the row's colours: column 7 for lines, 8 for fills. Titles
     * are joined with "; " into the description, and the camera ends centred on the last tower.
     */
    void loadSectorsFromDb() {

        myDbSector = new databaseSector(getActivity());

        Cursor res = myDbSector.getVisible();
        String sum_title = "";

        int i = 0;
        while (res.moveToNext()) {

            // Once max rows are taken, the remaining rows are skipped.
            if(max != -1 && i >= max) continue;

            double tower_lat = res.getDouble(1);
            double tower_lon = res.getDouble(2);
            String tower_title = res.getString(3);
            String tower_desc = res.getString(4);
            String tower_azimuths = res.getString(6);
            int line_color = res.getInt(7);
            int sector_color = res.getInt(8);
            String title = "";

            // The row's string replaces wykaz, so the entries drawn below belong to this tower
            // only.
            MultiAzimuthDecodeString(tower_azimuths);
            // The tower marker below stands at this row's position, with or without sectors.
            nadajnik = new LatLng(tower_lat, tower_lon);

            for (int i2= 0; i2 < wykaz.size(); i2++) {
                Double[] value = wykaz.get(i2);
                // Each entry's end point lies value[3] km along value[0] from the tower.
                TowerLatitude_kontrola = new utils().destLat(tower_lat, tower_lon, value[0], value[3]);
                TowerLongitude_kontrola = new utils().destLon(tower_lat, tower_lon, value[0], value[3]);

                antena = new LatLng(TowerLatitude_kontrola, TowerLongitude_kontrola);

                MarkerTowerMulti = mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)).position(antena).title(getString(R.string.sector) + " " + (char) (65 + i2)).snippet(String.format("%s: %.1f°, %s: %.1f km", getString(R.string.azimuth), value[0], getString(R.string.distance), value[3])).draggable(false));
                lineMulti = mMap.addPolyline(new PolylineOptions().geodesic(true).add(antena).add(nadajnik).width(5).clickable(true).geodesic(true).color(line_color).zIndex(0.5f));
                linie.put(lineMulti.getId(),i2);

                // Same three cases as tab 1 in draw_map: line only, width centred on the azimuth,
                // or start and end.
                if (value[1] < 0 && value[2] < 0) {
                    if (title == "") {
                        title = String.format("%s°@%s%s", value[0], value[3], "km");
                    } else {
                        title += ", " + value[0] + "° @ " + value[3] + "km";
                    }
                } else {
                    if (value[2] < 0 && value[1] >= 0) {
                        rysuj_sektor_db(value[0] - value[1] / 2, value[0] + value[1] / 2, value[3], tower_lat, tower_lon, line_color, sector_color);

                        if (title == "") {
                            title = opis_sektora(value[0], value[1], value[2], value[3], true);
                        } else {
                            title += String.format(", %s", opis_sektora(value[0], value[1], value[2], value[3], true));
                        }
                    }
                    else if(value[1] >= 0 && value[2] >= 0) {
                        rysuj_sektor_db(value[1], value[2], value[3], tower_lat, tower_lon, line_color, sector_color);
                        if (title == "") {
                            title = opis_sektora(value[0], value[1], value[2], value[3], false);
                        } else {
                            title += String.format(", %s", opis_sektora(value[0], value[1], value[2], value[3], false));
                        }
                    }
                }
            }

            // The first tower's title starts the summary; later ones are joined with "; ".
            if(sum_title == ""){
                sum_title = title;
            }
            else{
                sum_title = sum_title + "; " + title;
            }

            // The camera moves to each tower in turn and ends on the last.
            if(nadajnik != null) {
                MarkerTower = mMap.addMarker(new MarkerOptions().position(nadajnik).title(getString(R.string.tower) + ": " + tower_title).snippet(title).draggable(false).zIndex(1));
                ZoomLevel = mMap.getCameraPosition().zoom;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(nadajnik, ZoomLevel));
            }

            i++;
        }

        res.close();
        myDbSector.close();

        // The summary of all towers becomes the description.
        opis.setText(sum_title);
        from.setText("");
        // Starts the address lookups; the From text stays clear for this tab.
        adresy();
    }

    /**
     * Builds a wedge polygon on a worker thread: tower, the point at angle1, arc points in
     * one-degree steps, back to the tower, then adds it on the UI thread. Example: a 60° width
     * around 0 gives angle1 -30; with an arc of 60 the loop adds 61 points from -30° to 30°.
     */
    void rysuj_sektor_db(final double angle1, final double angle2, final double distance, final double tower_lat, final double tower_lon, final int sector_color, final int sector_inside_color){

        new Thread(new Runnable() {
            public void run() {
                // Options are built off the UI thread; only addPolygon runs on it.
                final PolygonOptions sektor_tlo = new PolygonOptions().geodesic(true).clickable(true).fillColor(sector_inside_color).strokeColor(sector_color).strokeWidth(5).geodesic(true).zIndex(0.4f);
                // The polygon starts and ends at the tower, so its outline closes through the
                // origin.
                sektor_tlo.add(new LatLng(tower_lat, tower_lon));

                sektor_tlo.add(new LatLng(new utils().destLat(tower_lat, tower_lon, angle1, distance), new utils().destLon(tower_lat, tower_lon, angle1, distance)));
                // The same points are appended to lista_sektorow, which the location callback
                // treats as one polygon for the inside/outside test. Each sector starts and ends
                // at the tower point, so several sectors chain through it. Sectors are drawn on
                // threads of their own, so each appends its points in one piece.
                synchronized (lista_sektorow) {
                    lista_sektorow.add(new LatLng(tower_lat, tower_lon));
                    lista_sektorow.add(new LatLng(new utils().destLat(tower_lat, tower_lon, angle1, distance), new utils().destLon(tower_lat, tower_lon, angle1, distance)));

                    // arc of the sector in one-degree steps, clockwise from angle1 to angle2
                    for (int i = 0; i < utils.arc(angle1, angle2) + 1; i++) {
                        sektor_tlo.add(new LatLng(new utils().destLat(tower_lat, tower_lon, angle1 + i, distance), new utils().destLon(tower_lat, tower_lon, angle1 + i, distance)));
                        lista_sektorow.add(new LatLng(new utils().destLat(tower_lat, tower_lon, angle1 + i, distance), new utils().destLon(tower_lat, tower_lon, angle1 + i, distance)));
                    }
                    sektor_tlo.add(new LatLng(tower_lat, tower_lon));
                    lista_sektorow.add(new LatLng(tower_lat, tower_lon));
                }

                // The polygon appears once the UI thread runs this; several wedges may land in any
                // order.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        mMap.addPolygon(sektor_tlo);
                    }
                });
            }
        }).start();
    }

}
