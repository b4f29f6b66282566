// Stand-in for Google Play services' Polyline: a line held by a GoogleMap, keeping its points and
// colour. Nothing is drawn, since the real map renderer lives in the Play services host program and
// is not available here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<Polyline> holder;
    private final List<LatLng> points;
    private final int color;
    private boolean clickable;

    /** Made by GoogleMap.addPolyline; holder is the map's list of lines, which remove() leaves. */
    public Polyline(String id, PolylineOptions options, List<Polyline> holder) {
        this.id = id;
        this.holder = holder;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        clickable = options.clickable;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        holder.remove(this);
    }
}
