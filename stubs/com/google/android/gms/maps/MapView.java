// Stand-in for Google Play services' MapView: a plain view in a solid colour, with no tiles. The
// real map renderer lives in the Play services host program and is not available here. Like the
// real view it holds the map's own buttons in a RelativeLayout: ids 1 (map type), 2 (my location),
// 4 (compass) and 5 (another button), which the app moves. Each MapView has one GoogleMap.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xDA));

        RelativeLayout buttons = new RelativeLayout(context);
        int[] ids = {1, 2, 4, 5};
        for (int id : ids) {
            ImageView button = new ImageView(context);
            button.setId(id);
            buttons.addView(button, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Hands this view's map to callback later, on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** A map that is destroyed no longer reports itself ready. */
    public void onDestroy() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }
}
