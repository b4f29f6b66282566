// Stand-in for ticofab's android GPX parser: reads tracks (name, segments of trkpt lat/lon) and
// waypoints (lat/lon, name) with the platform's XmlPullParser; other elements are skipped.
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

/**
 * Walks a GPX document with an XmlPullParser, descending from gpx into trk, trkseg and trkpt and
 * into wpt, and returns the tracks and waypoints it found as a Gpx; every other element is skipped
 * whole.
 */
public class GPXParser {

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "gpx");
            List<Track> tracks = new ArrayList<>();
            List<WayPoint> wayPoints = new ArrayList<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if (parser.getName().equals("trk")) tracks.add(readTrack(parser));
                else if (parser.getName().equals("wpt")) wayPoints.add(readWayPoint(parser));
                else skip(parser);
            }
            return new Gpx(tracks, wayPoints);
        } finally {
            in.close();
        }
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<TrackSegment> segments = new ArrayList<>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("name")) name = parser.nextText();
            else if (parser.getName().equals("trkseg")) segments.add(readSegment(parser));
            else skip(parser);
        }
        return new Track(name, segments);
    }

    private TrackSegment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<TrackPoint> points = new ArrayList<>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("trkpt")) {
                // Only lat and lon are read and each child of a trkpt is skipped, unlike the
                // library, which also reads elevation and time.
                points.add(new TrackPoint(attribute(parser, "lat"), attribute(parser, "lon")));
            }
            skip(parser);
        }
        return new TrackSegment(points);
    }

    private WayPoint readWayPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        Double lat = attribute(parser, "lat");
        Double lon = attribute(parser, "lon");
        String name = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("name")) name = parser.nextText();
            else skip(parser);
        }
        return new WayPoint(lat, lon, name);
    }

    private static Double attribute(XmlPullParser parser, String name) {
        return Double.valueOf(parser.getAttributeValue(null, name));
    }

    /** Skips the element the parser is on, with everything inside it. */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
