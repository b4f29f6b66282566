// Stand-in for ticofab's GPX parser domain class Gpx: the tracks and waypoints of one file.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Gpx {
    private final List<Track> tracks;
    private final List<WayPoint> wayPoints;

    public Gpx(List<Track> tracks, List<WayPoint> wayPoints) {
        this.tracks = tracks;
        this.wayPoints = wayPoints;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public List<WayPoint> getWayPoints() {
        return wayPoints;
    }
}
