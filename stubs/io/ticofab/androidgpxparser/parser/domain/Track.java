// Stand-in for ticofab's GPX parser domain class Track: a <trk> with its name and segments.
package io.ticofab.androidgpxparser.parser.domain;

import java.util.List;

public class Track {
    private final String trackName;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackSegments = trackSegments;
    }

    public String getTrackName() {
        return trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
