// Stand-in for Google Play services' PatternItem: one step (dash or gap, with its length in
// pixels) of a line's stroke pattern. The real map renderer that strokes lines lives in the Play
// services host program and is not available here.
package com.google.android.gms.maps.model;

public class PatternItem {
    final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
