/*
 * Runs MainActivity under Robolectric once for each stored "mode" value from 1 to 4, with location
 * and storage permissions granted and one GPS fix simulated before any activity is built. Each
 * pass writes the mode to the "settings" preferences, builds and sets up a fresh activity, and
 * waits with settle. It then prints the title, four text views and every marker and polyline of
 * the map, and renders the decor view into a PNG under target/. The activity is torn down before
 * the next mode is written, so only one is alive at a time.
 */
package com.garmelin.antennatool2;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Launches MainActivity in each of the four modes, prints the
 * texts on screen and what the map holds, and saves a screenshot of each screen under target/.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants the permissions, and the device's GPS knows where it is.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.2297);
        here.setLongitude(21.0122);
        here.setAccuracy(5);
        // The fix is sent once, before the loop; no new fix reaches any of the four activities.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        for (int mode = 1; mode <= 4; mode++) {
            // commit() finishes the write before the activity below is built and reads it.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("mode", mode).commit();
            // setup() runs create, start, postCreate, resume and visible, and visible attaches the
            // window so the decor view gets a real size for the bitmap below.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("=== mode " + mode + ": " + activity.getTitle());
            // getResourceEntryName turns each id back into its name, so R.id.TXTto prints as
            // "TXTto".
            for (int id : new int[]{R.id.kompas, R.id.TXTopis, R.id.TXTfrom, R.id.TXTto}) {
                System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) root.findViewById(id)).getText());
            }
            GoogleMap map = MapScreen.map(root);
            for (Marker m : map.getMarkers()) {
                System.out.println("marker " + m.getPosition() + " " + m.getTitle() + " | " + m.getSnippet());
            }
            for (Polyline l : map.getPolylines()) {
                System.out.println("line " + l.getPoints());
            }
            // At w360dp-h640dp-xhdpi (2 px per dp) the screen is 720 x 1280 px; a decor view with
            // zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The bitmap gets real pixels only because the class runs with GraphicsMode.NATIVE.
            root.draw(new Canvas(bitmap));
            // A relative path, resolved against the working directory, so the target folder must
            // already exist there or FileOutputStream throws.
            File png = new File("target/screen-mode" + mode + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
            controller.pause().stop().destroy();
        }
    }

    /** Lets the main looper and the screen's worker threads settle. */
    static void settle() throws InterruptedException {
        // Ten rounds of idle then a 50 ms sleep, about half a second: the sleep lets worker
        // threads post results, which the next idle runs; anything posted during the last sleep is
        // left queued.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
