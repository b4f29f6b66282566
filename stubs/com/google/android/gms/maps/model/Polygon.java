// Stand-in for Google Play services' Polygon: a filled shape held by a GoogleMap, keeping its
// outline points. Nothing is drawn, since the real map renderer lives in the Play services host
// program and is not available here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> holder;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolygon; holder is the map's list of shapes, which remove() leaves. */
    public Polygon(PolygonOptions options, List<Polygon> holder) {
        this.holder = holder;
        points = new ArrayList<LatLng>(options.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void remove() {
        holder.remove(this);
    }
}
