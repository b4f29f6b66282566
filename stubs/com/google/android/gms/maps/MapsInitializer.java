// Stand-in for Google Play services' MapsInitializer, which loads the maps library from the Play
// services host program (not available here). The stand-in classes need no loading, so there is
// nothing to do.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static void initialize(Context context) {
    }
}
