/*
 * Runs an Android service that logs the device's track and reports whether each fix lies inside
 * antenna coverage sectors. When started, it builds one list of polygon vertices from one of three
 * sources, chosen by tab: the intent's antenna and sector string, the visible rows of
 * databaseSector, or the visible tracks of databaseGPX. Fused location updates are requested at
 * one-second intervals and feed onNewLocation, which tests the fix against that list, updates the
 * notification and appends a line to a text log. A timer beeps at the configured period whenever
 * the last result was outside. On destroy, the text log becomes a GPX file holding the track and
 * the sector outlines, and the log is renamed with a leading underscore.
 */
package com.garmelin.antennatool2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Instant;

public class logowanieTrasy extends Service {

    private static final String PACKAGE_NAME = "com.garmelin.antennatool2";

    private static final String TAG = logowanieTrasy.class.getSimpleName();

    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";

    /**
     *  интервал в милисекундах процесса (не гарантировано)
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    /**
     * Самый короткий из возможных интервалов обновления (не гарантировано)
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 10;

    /**
     * Идентификатор нашего сервиса для нотификации.
     */
    private static final int NOTIFICATION_ID = 1234;


    /**
     * file is this run's text log, appended to on every fix; _file is the same name with a leading
     * "_" in the txt folder, which the log is renamed to once GPX conversion succeeds.
     */
    File file,_file;

    ToneGenerator toneGen;

    Context context;

    final static String ACTION_BROADCAST = "com.garmelin.antennatool2.broadcast";
    final static String EXTRA_LOCATION = "com.garmelin.antennatool2.location";

    /**
     * Selects the sector source. 1 takes the antenna and sector string from the start intent, 2
     * takes every visible databaseSector row and 3 takes every visible databaseGPX track; any
     * other value leaves the polygon empty. convertFileToGPS uses the same value to choose which
     * outlines to export.
     */
    int selectedTab;//пригодится в конвертации

    NotificationCompat.Builder builder;

    /**
     * The notification is posted and reposted under this id, and onDestroy cancels the same id.
     */
    int notificationID = 12345;

    NotificationManager notificationManager;
    Timer timer_turn_off;
    private NotificationManager mNotificationManager;
    private Handler mServiceHandler;

    private boolean mChangingConfiguration = false;


    /**
     *  ос обновления местоположения
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     *  обратный вызов для изменения местоположения
     */
    private LocationCallback mLocationCallback;

    /**
     *  для параметров запроса местоположения.
     */
    private LocationRequest mLocationRequest;

    protected Location mCurrentLocation;

    private Location mLocation;
    private String mLastUpdateTime;
    /**
     * Decoded sector entries of four doubles each. [0] is a centre bearing used with an aperture,
     * [1] is the aperture or a start bearing, [2] is a stop bearing or negative, and [3] is the
     * distance passed to utils.destLat/destLon. Decoding a new string clears the list, so it holds
     * only the last string decoded.
     */
    public List<Double[]> wykaz = new ArrayList<Double[]>();

    /**
     * Both start at 0.0, which onStartCommand reads as "not configured yet".
     */
    Double AntennaLatitude= 0.0;
    Double AntennaLongitude= 0.0;
    /**
     * Flat vertex list that onNewLocation tests as one polygon. Each sector adds a closed outline
     * that starts and ends at its antenna, and GPX tracks add their raw points in file order.
     */
    List<com.google.android.gms.maps.model.LatLng> lista_sektorow = new ArrayList<com.google.android.gms.maps.model.LatLng>();
    Double FromLatitude, FromLongitude;
    String towerVadilation;

    File path;
    File path_txt;

    String fileName ="";
    /**
     * CzyWsektorze holds the localized inside/outside text for the notification. wSektorze holds
     * the same result as a flag: location callbacks write it and checkSector reads it on the Timer
     * thread. It starts false, so any check before the first fix counts as outside.
     */
    String CzyWsektorze ="";
    Boolean wSektorze = false;

    Boolean GPXpath = false;

    /**
     * Returned for every bind, so all bound clients reach this same instance through LocalBinder.
     */
    private final IBinder mBinder = new LocalBinder();

    String fileNameBR ="";

    /**
     * vadilation_beep is the beep-check period in seconds, read from preferences.
     * ogranicznik_czasu counts turn_off runs, starting at 0.
     */
    int vadilation_beep,ogranicznik_czasu;

    /**
     * Created only when the beep period is nonzero, so onDestroy checks it for null before
     * cancelling.
     */
    Timer timer;
    TimerTask task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extras are read only while both antenna coordinates are still 0.0, so later start
        // commands keep the first configuration. A start that leaves them at 0.0 lets the next
        // start reapply its extras and rebuild the sectors. A restart by the system brings no
        // intent, and the service then logs without sectors.
        if (intent != null && AntennaLatitude == 0.0 && AntennaLongitude == 0.0) {
            AntennaLatitude = intent.getDoubleExtra("AntennaLatitude", 0.0);
            AntennaLongitude = intent.getDoubleExtra("AntennaLongitude", 0.0);
            towerVadilation = intent.getStringExtra("towerVadilation");
            GPXpath = intent.getBooleanExtra("GPXpath", false);
            selectedTab = intent.getIntExtra("selectedTab",1);

            MultiAzimuthDecodeString(towerVadilation);
            okresl_sektory();
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // The pattern yyyy-MM-dd_HH-mm-ss gives each run its own log at second resolution: the
        // .txt goes in AntennaPointer/txt, and the GPX later uses the same base name in
        // AntennaPointer/gpx.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        fileName = df.format(new Date())+".txt";
        fileNameBR = df.format(new Date());
        path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/gpx");
        path_txt = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/txt");
        file = new File(path_txt,fileName);
        _file = new File(path_txt,"_"+fileName);

        // The folders must exist before the first append; writeStringAsFile checks again before
        // every write in case they were removed.
        checkFolders();

        context=this.getApplicationContext();

        Intent mainIntent = new Intent(context, MainActivity.class);
        PendingIntent stopPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action stoprecording = new NotificationCompat.Action.Builder(R.mipmap.ic_launcher, getString(R.string.logTrackStop), stopPendingIntent).build();

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8 and later need a channel before notifying. IMPORTANCE_LOW with vibration off
        // keeps the per-fix reposts quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel("ID", "Name", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // The small icon and tap action are set before the first notify. onNewLocation reuses this
        // same builder, so every later update keeps them and only changes title and text.
        builder = builder
                .setSmallIcon(R.drawable.ic_public_black_24dp)
                .setAutoCancel(true);

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pi);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, builder.build());

        // Only the newest location of each delivered result is forwarded, so earlier fixes batched
        // in the same result are not logged.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onNewLocation(locationResult.getLastLocation());
            }
        };
        // Called from onCreate, so the callback runs on the main looper, the same thread that runs
        // onDestroy.
        requestLocationUpdates();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference stores seconds as text; the default "30" schedules a check every 30000
        // ms. A value of "0" creates neither tone generator nor timer, which also silences the
        // closing tone in onDestroy. A non-numeric value makes parseInt throw during onCreate.
        vadilation_beep = Integer.parseInt(settings.getString("vadilation_beep", "30"));
        if(vadilation_beep!=0) {
            // Android 8 and later play on the music stream, earlier versions on the notification
            // stream, both at full volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            } else
                toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            timer = new Timer();
            // A delay of 0 runs the first check at once, before any fix arrives, so it beeps
            // because wSektorze is still false.
            timer.schedule(new checkSector(), 0,vadilation_beep * 1000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }


    @Override
    public void onDestroy() {
        // Updates are removed and the beep timer cancelled before conversion, so no new fix or
        // beep check runs while the GPX is being written from the log.
        notificationManager.cancel(notificationID);
        removeLocationUpdates();
        if (timer != null) {
            timer.cancel();
        }
        // Converts this run's log, using fileNameBR (the timestamp without ".txt") as the GPX base
        // name.
        convertFileToGPS(file,fileNameBR);

        if (toneGen != null) {
            toneGen.startTone(93, 1000);
            // The generator is released once the closing tone has played.
            final ToneGenerator tone = toneGen;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tone.release();
                }
            }, 1000);
        }

        super.onDestroy();
    }


    /**
     * Makes a request for location updates. If a {@link SecurityException} is thrown,
     * the requesting flag is reset.
     */
    public void requestLocationUpdates() {
        // Asks for 1000 ms updates, accepts them as often as every 100 ms, at high accuracy; the
        // real timing is up to the provider.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The flag is set before the request so it already reads true when the first callback
        // arrives.
        utils.setRequestingLocationUpdates(context,true);
        try {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException unlikely) {
            utils.setRequestingLocationUpdates(context,false);
        }
    }

    /**
     * остановка обновлений
     */
    public void removeLocationUpdates() {
        try {
            // After removing the callback this also stops the service. If removal throws
            // SecurityException, stopSelf is not reached and the flag is set back to true.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            utils.setRequestingLocationUpdates(context,false);
            stopSelf();
        } catch (SecurityException unlikely) {
            utils.setRequestingLocationUpdates(context,true);
        }
    }


    /**
     * обработка нового местоположения: уведомление и запись в файл
     */
    private void onNewLocation(Location location) {
        mLocation = location;

        mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());

        // Geodesic test against the whole vertex list; an empty list (no intent, or an empty
        // sector string) gives outside. Example: with one sector from 60 to 120 at 500 m, a fix
        // 300 m east of the antenna (bearing 90) is inside, while one 300 m north (bearing 0) is
        // outside.
        if (PolyUtil.containsLocation(new com.google.android.gms.maps.model.LatLng(mLocation.getLatitude(), mLocation.getLongitude()), lista_sektorow, true)) {
            CzyWsektorze = getString(R.string.insideSector);
            wSektorze=true;
        } else {
            CzyWsektorze = getString(R.string.outsideSector);
            wSektorze=false;
        }
        // The title uses the device locale, e.g. "52.229700, 21.012200 ± 4.0 m" in an English
        // locale, whereas the log line below is written with Locale.ROOT.
        builder.setContentTitle(String.format("%.6f, %.6f ± %.1f m",
                mLocation.getLatitude(), mLocation.getLongitude(), mLocation.getAccuracy()));
        // Every fix reposts the notification under the same id, so it shows only the latest time
        // and inside/outside state.
        builder.setContentText(mLastUpdateTime + ", " + CzyWsektorze);
        notificationManager.notify(notificationID, builder.build());


        // Locale.ROOT writes ASCII digits and '.', whatever the device's language. Fields are
        // split on ';'. Each line is
        // lat;lon;altitude;instant;accuracy, e.g. 52.229700;21.012200;110.0;<instant>;4.0, and
        // convertFileToGPS reads these five fields by position.
        String txt = String.format(Locale.ROOT, "%.6f;%.6f;%.1f;%s;%.1f\n",mLocation.getLatitude(),mLocation.getLongitude(),mLocation.getAltitude(),Instant.now().toString(),mLocation.getAccuracy());
        writeStringAsFile(txt,file);


    }


    /**
     * Splits on '#' into entries and each entry on ';' into four numbers. Example:
     * "90;60;-1;500#10;30;80;1000" gives [90,60,-1,500] and [10,30,80,1000]. An empty string
     * leaves wykaz empty. An entry with fewer than four fields, or a field that is not a number,
     * throws.
     */
    void MultiAzimuthDecodeString(String MA_string){
        wykaz.clear();
        if(MA_string.length()>0) {
            String[] sektory = MA_string.split("#");
            for (int i = 0; i < sektory.length; i++) {
                String[] opcje = sektory[i].split(";");
                Double[] tmp = new Double[4];
                tmp[0] = Double.parseDouble(opcje[0]);
                tmp[1] = Double.parseDouble(opcje[1]);
                tmp[2] = Double.parseDouble(opcje[2]);
                tmp[3] = Double.parseDouble(opcje[3]);
                wykaz.add(tmp);
            }
        }
    }

    void okresl_sektory() {

        // The list is rebuilt from scratch, so calling this again replaces the polygon instead of
        // adding to it.
        lista_sektorow.clear();
        if(selectedTab==1) {
            for (int i = 0; i < wykaz.size(); i++) {
                Double[] tmp = wykaz.get(i);
                // Entries are sorted by sign. If [1] and [2] are both negative, the entry is
                // skipped. If only [2] is negative, [0] is the centre and [1] the aperture, so
                // 90;60;-1 spans 60 to 120. If both are non-negative, [1] and [2] are the start
                // and stop, so 10;30;80 spans 30 to 80. If [1] is negative and [2] is not, no
                // branch matches and nothing is drawn.
                if (!(tmp[1] < 0 && tmp[2] < 0)) {
                    if (tmp[2] < 0 && tmp[1] >= 0) { //azimuth with aperture
                        rysuj_sektor(tmp[0] - tmp[1] / 2, tmp[0] + tmp[1] / 2, tmp[3]);
                    } else {
                        if (tmp[1] >= 0 && tmp[2] >= 0) {
                            rysuj_sektor(tmp[1], tmp[2], tmp[3]);
                        }
                    }
                }


            }
        }else if(selectedTab==3)

        {
            // visible GPX tracks
            databaseGPX db = new databaseGPX(this);
            // Column 2 of each visible row is the GPX file path. Every point of every segment of
            // every track is appended in order. A file that fails to open or parse only prints the
            // exception, and the remaining rows still load.
            Cursor res = db.getVisible();

            if (res.getCount() > 0) {
                while (res.moveToNext()) {
                    String gpxPath = res.getString(2);
                    String label = res.getString(1);
                    String[] split = label.split("/");
                    String gpxName = split[split.length - 1];



                    GPXParser mParser = new GPXParser();
                    Gpx parsedGpx = null;
                    try {
                        File gpxFile = new File(gpxPath);
                        parsedGpx = mParser.parse(new FileInputStream(gpxFile));
                        if (parsedGpx != null) {

                            List<Track> tracks = parsedGpx.getTracks();

                            for (int i = 0; i < tracks.size(); i++) {
                                Track track = tracks.get(i);

                                List<TrackSegment> segments = track.getTrackSegments();
                                for (int j = 0; j < segments.size(); j++) {
                                    TrackSegment segment = segments.get(j);
                                    List<TrackPoint> trackPoints = segment.getTrackPoints();
                                    for (int k = 0; k < trackPoints.size(); k++) {
                                        lista_sektorow.add(new LatLng(trackPoints.get(k).getLatitude(), trackPoints.get(k).getLongitude()));
                                    }
                                }

                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            res.close();
            db.close();
        }else if(selectedTab == 2)

        {
            // visible sectors
            databaseSector db = new databaseSector(this);
            // Columns 1 and 2 hold the row's antenna position and column 6 its sector string, in
            // the same '#'/';' format. Each decode replaces wykaz, so after the loop it holds the
            // last row's entries. The position is read into locals that shadow the fields, leaving
            // the service's own antenna unchanged.
            Cursor res = db.getVisible();

            if (res.getCount() > 0) {
                while (res.moveToNext()) {
                    Double AntennaLatitude = res.getDouble(1);
                    Double AntennaLongitude = res.getDouble(2);



                    String name = res.getString(3);
                    String vadilation = res.getString(4);
                    String sektor = res.getString(6);

                    MultiAzimuthDecodeString(sektor);
                    for (int i = 0; i < wykaz.size(); i++) {
                        Double[] tmp = wykaz.get(i);
                        if (!(tmp[1] < 0 && tmp[2] < 0)) {
                            if (tmp[2] < 0 && tmp[1] >= 0) {
                                // The database variant is used because the antenna position comes
                                // from the row, not from the fields.
                                rysuj_sektor_db(tmp[0] - tmp[1] / 2, tmp[0] + tmp[1] / 2, tmp[3], AntennaLatitude, AntennaLongitude);

                            } else {
                                if (tmp[1] >= 0 && tmp[2] >= 0) {
                                    rysuj_sektor_db(tmp[1], tmp[2], tmp[3], AntennaLatitude, AntennaLongitude);
                                }
                            }
                        }
                    }




                }
            }

            res.close();
            db.close();
        }
    }

    /**
     * Appends one closed outline for a sector, with bearings in degrees: the antenna centre, the
     * point at the start bearing and the given distance, the one-degree arc points, then the
     * centre again.
     */
    void rysuj_sektor(double start,double stop,double meters)//wszystko w stopniach
    {
        PolylineOptions polylineOptions = new PolylineOptions()
                .geodesic(true)
                .width(5)
                .clickable(true)
                .geodesic(true)
                .color(Color.RED)
                .zIndex(0.5f);

        PolygonOptions polylineOptionslSector = new PolygonOptions()
        .geodesic(true)
        .clickable(true)
        .fillColor(Color.argb(55, 255, 0, 0)).strokeColor(Color.YELLOW).strokeWidth(5).geodesic(true).zIndex(0.5f);
        // Starting at the centre makes the polygon edge run from the antenna out to the arc start.
        LatLng AntennaCentre = new LatLng(AntennaLatitude,AntennaLongitude);
        lista_sektorow.add(AntennaCentre);

        lista_sektorow.add(new LatLng(new utils().destLat(AntennaLatitude,AntennaLongitude,start,meters), new utils().destLon(AntennaLatitude,AntennaLongitude,start,meters)));
        // Arc points step one degree clockwise from start to stop. So start = 60, stop = 120 adds
        // bearings 60 through 120 (61 points), and start's point also appears twice because it was
        // added just above. When stop < start the arc crosses north, so 320 to 20 adds 61 points too.
        for(int a = 0; a<utils.arc(start, stop)+1; a++)
        {
            lista_sektorow.add(new LatLng(new utils().destLat(AntennaLatitude,AntennaLongitude,start+a,meters), new utils().destLon(AntennaLatitude,AntennaLongitude,start+a,meters)));

        }
        // Closing at the centre means each following sector also begins at a centre, so the
        // sectors in the flat list are joined through that vertex.
        lista_sektorow.add(new LatLng(AntennaLatitude,AntennaLongitude));
    }
    /**
     * Runs on the Timer thread every vadilation_beep seconds and plays a 250 ms beep whenever the
     * last result was outside or no fix has arrived yet.
     */
    class checkSector extends TimerTask {
        @Override
        public void run() {
            if (!wSektorze) {
                toneGen.startTone(93, 250);
            }

        }
    }
    /**
     * getService hands a bound component in the same process this running instance, so it can call
     * methods such as getFileName directly.
     */
    public class LocalBinder extends Binder {
        logowanieTrasy getService() {
            return logowanieTrasy.this;
        }
    }
    /**
     * The first run raises ogranicznik_czasu from 0 to 1; the second run drops foreground state
     * and stops the service. Shutdown therefore comes on the second tick of whatever timer
     * schedules this task.
     */
    class turn_off extends TimerTask {
        @Override
        public void run() {
            if (ogranicznik_czasu >= 1) {
                stopForeground(true);
                stopSelf();
            } else {
                ogranicznik_czasu++;
            }
        }
    }
    /**
     * Opens in append mode and closes after every fix, so each line is on disk as soon as it is
     * written. checkFolders runs first, to recreate folders removed while logging. An IOException
     * is ignored, and that line is lost; the file is still closed.
     */
    public void writeStringAsFile(final String txt, File target) {
        FileWriter fileWriter = null;
        try {
            checkFolders();
            fileWriter = new FileWriter(target,true);
            fileWriter.write(txt);
            fileWriter.close();
        } catch (IOException e) {
            try {
                if (fileWriter != null) fileWriter.close();
            } catch (IOException ignored) {
            }
        }
    }
    /**
     * The returned File keeps the original log path, which no longer exists once onDestroy has
     * renamed the log to _file.
     */
    public File getFileName()
    {
        return file;
    }
    /**
     * Writes gpxBaseName.gpx in GPX 1.1, opened in append mode. It holds a tower waypoint (tab 1),
     * the recorded track, one track per sector outline for the selected tab, and then the closing
     * root. After an IOException, the reader and writer are closed and the text log keeps its
     * name, because the rename comes only after all writes.
     */
    void convertFileToGPS(File txtFile,String gpxBaseName){
        // With no fix logged there is no text log, and no GPX is written.
        if (!txtFile.exists()) {
            return;
        }
        path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AntennaPointer/gpx");
        File gpxOut = new File(path,gpxBaseName+".gpx");
        FileWriter fileWriter = null;
        BufferedReader br = null;
        try {
            checkFolders();
            fileWriter = new FileWriter(gpxOut,true);
            fileWriter.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n");
            fileWriter.write("<gpx version=\"1.1\" creator=\"Antenna Pointer\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
            if(selectedTab==1){
                // Double concatenation writes '.' decimals, so the waypoint needs no comma
                // replacement.
                fileWriter.write("  <wpt lat=\""+ AntennaLatitude +"\" lon=\""+ AntennaLongitude +"\">\n");
                fileWriter.write("    <name>tower</name>\n");
                fileWriter.write("  </wpt>\n");
            }
            fileWriter.write("  <trk>\n");
            fileWriter.write("    <name>track</name>\n");
            fileWriter.write("    <desc>track</desc>\n");
            fileWriter.write("    <trkseg>\n");

            // Each log line becomes one trkpt: its fields give lat, lon, ele and time, and the
            // accuracy in metres is written into hdop as is.
            br = new BufferedReader(new FileReader(txtFile));
            String line;
            // Each line must hold the five ';' fields written by onNewLocation, with '.' decimals;
            // a decimal comma would be turned into a dot here.
            while ((line = br.readLine()) != null) {
                line = line.replace(",", ".");
                String[] els = line.split(";");
                fileWriter.write("        <trkpt lat=\"" + els[0] + "\" lon=\"" + els[1] + "\">\n");
                fileWriter.write( "        <ele>" + els[2] + "</ele>\n");
                fileWriter.write( "        <time>" + els[3] + "</time>\n");
                fileWriter.write( "        <hdop>" + els[4] + "</hdop>\n");
                fileWriter.write( "      </trkpt>\n");
            }
            br.close();
            fileWriter.write("  </trkseg>\n");
            fileWriter.write("  </trk>\n");
            // Tab 1 outlines come from wykaz as decoded in onStartCommand, all around the antenna
            // from the intent.
            if(selectedTab==1){

                // values persist across sectors that are skipped
                double startAt = 0.0;
                double stopAt = 0.0;

                for (int i = 0; i < wykaz.size(); i++) {

                    Double[] tmp = wykaz.get(i);
                    if (!(tmp[1] < 0 && tmp[2] < 0)) {
                        if (tmp[2] < 0 && tmp[1] >= 0) { //azimuth with aperture
                            startAt = tmp[0] - tmp[1] / 2;
                            stopAt = tmp[0] + tmp[1] / 2;
                        } else {
                            if (tmp[1] >= 0 && tmp[2] >= 0) {
                                startAt = tmp[1];
                                stopAt = tmp[2];

                            }
                        }
                    }


                    fileWriter.write("  <trk>\n");

                    // The letter comes from the entry's position in wykaz: index 0 gives 'A' and
                    // index 2 gives 'C', so skipped entries still use up a letter.
                    char c = (char)(65 + i);
                    fileWriter.write("    <name>sector " + c + "</name>\n");
                    fileWriter.write("    <desc>sector " + c + "</desc>\n");
                    fileWriter.write("  <trkseg>\n");
                    // Each outline repeats the in-memory shape in order: centre, start point, arc
                    // points, centre. Every point gets fixed values: elevation 0, the epoch time
                    // and hdop 0.
                    String s = "        <trkpt lat=\"" + AntennaLatitude + "\" lon=\"" + AntennaLongitude + "\">\n" +
                            "        <ele>0</ele>\n" +
                            "        <time>1970-01-01T00:00:00Z</time>\n" +
                            "        <hdop>0</hdop>\n" +
                            "        </trkpt>\n" +
                            "        <trkpt lat=\"" + new utils().destLat(AntennaLatitude, AntennaLongitude, startAt, tmp[3]) + "\" lon=\"" + new utils().destLon(AntennaLatitude, AntennaLongitude, startAt, tmp[3]) + "\">\n" +
                            "        <ele>0</ele>\n" +
                            "        <time>1970-01-01T00:00:00Z</time>\n" +
                            "        <hdop>0</hdop>\n" +
                            "      </trkpt>\n";
                    s= s.replace(",",".");
                    fileWriter.write(s);

                    for (int a = 0; a < utils.arc(startAt, stopAt) + 1; a++) {
                        s = "        <trkpt lat=\"" + new utils().destLat(AntennaLatitude, AntennaLongitude, startAt + a, tmp[3]) + "\" lon=\"" + new utils().destLon(AntennaLatitude, AntennaLongitude, startAt + a, tmp[3]) + "\">\n" +
                                "        <ele>0</ele>\n" +
                                "        <time>1970-01-01T00:00:00Z</time>\n" +
                                "        <hdop>0</hdop>\n" +
                                "        </trkpt>\n";
                        s= s.replace(",",".");
                        fileWriter.write(s);
                    }
                    s = "        <trkpt lat=\"" + AntennaLatitude + "\" lon=\"" + AntennaLongitude + "\">\n" +
                            "        <ele>0</ele>\n" +
                            "        <time>1970-01-01T00:00:00Z</time>\n" +
                            "        <hdop>0</hdop>\n" +
                            "        </trkpt>\n";
                    s= s.replace(",",".");
                    fileWriter.write(s);
                    fileWriter.write(s);
                    fileWriter.write("  </trkseg>\n");
                    fileWriter.write("  </trk>\n");
                }
            } else  if(selectedTab==3){
                // Each visible GPX file is parsed again. Each of its tracks becomes one output
                // track named after the label's last '/' segment plus a letter, so
                // "maps/north.gpx" with two tracks gives "north.gpx: sector A" and "north.gpx:
                // sector B". All segments of a track merge into one trkseg, and letters restart
                // for each file.
                databaseGPX dbGPX = new databaseGPX(this);
                Cursor resGPX = dbGPX.getVisible();

                if (resGPX.getCount() > 0) {
                    while (resGPX.moveToNext()) {
                        String gpxPath = resGPX.getString(2);
                        String label = resGPX.getString(1);
                        String[] split = label.split("/");
                        String gpxName = split[split.length - 1];

                        GPXParser mParser = new GPXParser();
                        Gpx parsedGpx = null;
                        try {
                            File gpxFile = new File(gpxPath);
                            parsedGpx = mParser.parse(new FileInputStream(gpxFile));

                            if (parsedGpx != null) {
                                List<Track> tracks = parsedGpx.getTracks();

                                for (int i = 0; i < tracks.size(); i++) {
                                    fileWriter.write("  <trk>\n");

                                    Track track = tracks.get(i);
                                    char c = (char)(65 + i);
                                    fileWriter.write("    <name>" + gpxName + ": sector " + c + "</name>\n");
                                    fileWriter.write("    <desc>" + gpxName + ": sector " + c + "</desc>\n");
                                    fileWriter.write("  <trkseg>\n");

                                    List<TrackSegment> segments = track.getTrackSegments();
                                    for (int j = 0; j < segments.size(); j++) {
                                        TrackSegment segment = segments.get(j);
                                        List<TrackPoint> trackPoints = segment.getTrackPoints();
                                        for (int k = 0; k < trackPoints.size(); k++) {
                                            String s = "        <trkpt lat=\"" + trackPoints.get(k).getLatitude() + "\" lon=\"" + trackPoints.get(k).getLongitude() + "\">\n" +
                                                    "        <ele>0</ele>\n" +
                                                    "        <time>1970-01-01T00:00:00Z</time>\n" +
                                                    "        <hdop>0</hdop>\n" +
                                                    "        </trkpt>\n";
                                            s= s.replace(",",".");
                                            fileWriter.write(s);
                                        }

                                    }
                                    fileWriter.write("  </trkseg>\n");
                                    fileWriter.write("  </trk>\n");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                resGPX.close();
                dbGPX.close();
            }
            else  if(selectedTab==2){
                // Each visible row's sectors are written around that row's own antenna, decoded
                // from column 6 into wykaz.
                databaseSector dbSector = new databaseSector(this);
                Cursor res = dbSector.getVisible();

                if (res.getCount() > 0) {
                    while (res.moveToNext()) {
                        // startAt and stopAt reset for every row but carry over across skipped
                        // entries within it, as the startAt/stopAt of tab 1 do above. Letters
                        // restart at A for each row.
                        double startAt = 0;
                        double stopAt = 0;

                        Double AntennaLatitude = res.getDouble(1);
                        Double AntennaLongitude = res.getDouble(2);

                        String name = res.getString(3);
                        String vadilation = res.getString(4);
                        String sektor = res.getString(6);

                        MultiAzimuthDecodeString(sektor);


                        for (int i = 0; i < wykaz.size(); i++) {
                            Double[] tmp = wykaz.get(i);



                            if (!(tmp[1] < 0 && tmp[2] < 0)) {
                                if (tmp[2] < 0 && tmp[1] >= 0) { //azimuth with aperture
                                    startAt = tmp[0] - tmp[1] / 2;
                                    stopAt = tmp[0] + tmp[1] / 2;


                                } else {
                                    if (tmp[1] >= 0 && tmp[2] >= 0) {
                                        startAt = tmp[1];
                                        stopAt = tmp[2];

                                    }
                                }
                            }
                            fileWriter.write("  <trk>\n");
                            char c = (char)(65 + i);
                            fileWriter.write("    <name>sector " + c + "</name>\n");
                            fileWriter.write("    <desc>sector " + c + "</desc>\n");
                            fileWriter.write("  <trkseg>\n");
                            String s = "        <trkpt lat=\"" + AntennaLatitude + "\" lon=\"" + AntennaLongitude + "\">\n" +
                                    "        <ele>0</ele>\n" +
                                    "        <time>1970-01-01T00:00:00Z</time>\n" +
                                    "        <hdop>0</hdop>\n" +
                                    "        </trkpt>\n" +
                                    "        <trkpt lat=\"" + new utils().destLat(AntennaLatitude, AntennaLongitude, startAt, tmp[3]) + "\" lon=\"" + new utils().destLon(AntennaLatitude, AntennaLongitude, startAt, tmp[3]) + "\">\n" +
                                    "        <ele>0</ele>\n" +
                                    "        <time>1970-01-01T00:00:00Z</time>\n" +
                                    "        <hdop>0</hdop>\n" +
                                    "      </trkpt>\n";
                            s= s.replace(",",".");
                            fileWriter.write(s);

                            for (int a = 0; a < utils.arc(startAt, stopAt) + 1; a++) {
                                s = "        <trkpt lat=\"" + new utils().destLat(AntennaLatitude, AntennaLongitude, startAt + a, tmp[3]) + "\" lon=\"" + new utils().destLon(AntennaLatitude, AntennaLongitude, startAt + a, tmp[3]) + "\">\n" +
                                        "        <ele>0</ele>\n" +
                                        "        <time>1970-01-01T00:00:00Z</time>\n" +
                                        "        <hdop>0</hdop>\n" +
                                        "        </trkpt>\n";
                                s= s.replace(",",".");
                                fileWriter.write(s);
                            }
                            s = "        <trkpt lat=\"" + AntennaLatitude + "\" lon=\"" + AntennaLongitude + "\">\n" +
                                    "        <ele>0</ele>\n" +
                                    "        <time>1970-01-01T00:00:00Z</time>\n" +
                                    "        <hdop>0</hdop>\n" +
                                    "        </trkpt>\n";
                            s= s.replace(",",".");
                            fileWriter.write(s);
                            fileWriter.write(s);
                            fileWriter.write("  </trkseg>\n");
                            fileWriter.write("  </trk>\n");
                        }
                    }


                }
                res.close();
                dbSector.close();
            }
            // The root is closed and the writer closed before the rename, so the GPX is complete
            // by the time the text log takes the "_" name.
            fileWriter.write("</gpx>");
            fileWriter.close();
            if (txtFile.exists()) {
                txtFile.renameTo(this._file);
            }
        } catch (IOException e) {
            try {
                if (br != null) br.close();
                if (fileWriter != null) fileWriter.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Creates AntennaPointer and then its gpx and txt subfolders, each only when it is not already
     * a directory; the parent comes first because mkdir creates a single level. mkdir results are
     * not checked, so a folder that could not be made shows up as an IOException when a file is
     * opened in it.
     */
    void checkFolders(){
        File Folder = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer");
        boolean folderFound = false;
        boolean created = false;
        if (Folder.isDirectory()) {
            folderFound = true;
        }

        if (!folderFound) {
            String path = Environment.getExternalStorageDirectory().toString();
            File dir = new File(path + "/AntennaPointer");
            created = dir.mkdir();
        }
        Folder = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/gpx");
        folderFound = false;

        if (Folder.isDirectory()) {
            folderFound = true;
        }

        if (!folderFound) {
            String path = Environment.getExternalStorageDirectory().toString();
            File dir = new File(path + "/AntennaPointer/gpx");
            created = dir.mkdir();
        }
        Folder = new File(Environment.getExternalStorageDirectory() + "/AntennaPointer/txt");
        folderFound = false;

        if (Folder.isDirectory()) {
            folderFound = true;
        }

        if (!folderFound) {
            String path = Environment.getExternalStorageDirectory().toString();
            File dir = new File(path + "/AntennaPointer/txt");
            created = dir.mkdir();
        }
    }

    /**
     * Draws the same outline as rysuj_sektor, but around the antenna position given as arguments,
     * so each database row uses its own antenna while the fields stay untouched.
     */
    void rysuj_sektor_db(double start,double stop,double meters,double AntennaLatitude, double AntennaLongitude )//wszystko w stopniach
    {
        LatLng AntennaCentre = new LatLng(AntennaLatitude,AntennaLongitude);
        lista_sektorow.add(AntennaCentre);

        lista_sektorow.add(new LatLng(new utils().destLat(AntennaLatitude,AntennaLongitude,start,meters), new utils().destLon(AntennaLatitude,AntennaLongitude,start,meters)));
        for(int a = 0; a<utils.arc(start, stop)+1; a++)
        {
            lista_sektorow.add(new LatLng(new utils().destLat(AntennaLatitude,AntennaLongitude,start+a,meters), new utils().destLon(AntennaLatitude,AntennaLongitude,start+a,meters)));

        }
        lista_sektorow.add(new LatLng(AntennaLatitude,AntennaLongitude));
    }
    /**
     * Stops this service itself before forwarding the stop request for the given intent to the
     * base implementation.
     */
    @Override
    public boolean stopService(Intent name) {
        stopSelf();
        return super.stopService(name);
    }
}
