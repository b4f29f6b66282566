// Stand-in for Google Play services' Marker: a marker held by a GoogleMap. It keeps its position,
// texts, icon, rotation, visibility and info-window state; nothing is drawn, since the real map
// renderer lives in the Play services host program and is not available here.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> holder;
    private LatLng position;
    private final String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float rotation;
    private boolean visible = true;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker; holder is the map's list of markers, which remove() leaves. As
     * on the real map, a marker without a position is refused.
     */
    public Marker(String id, MarkerOptions options, List<Marker> holder) {
        if (options.position == null) {
            throw new IllegalArgumentException("A marker needs a position");
        }
        this.id = id;
        this.holder = holder;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** Takes the marker off its map; removing it again does nothing. */
    public void remove() {
        holder.remove(this);
        infoWindowShown = false;
    }
}
