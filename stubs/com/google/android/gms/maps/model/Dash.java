// Stand-in for Google Play services' Dash: a drawn step of a line's stroke pattern, length in
// pixels. The real map renderer lives in the Play services host program and is not available here.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
