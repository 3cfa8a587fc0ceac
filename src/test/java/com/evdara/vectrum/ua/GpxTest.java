/*
 * Checks the GPX round trip: GpxExport writes a route and a track to a file, and the read helper
 * parses it with a namespace-aware SAX reader feeding GpxFileContentHandler, whose itinerary holds
 * the route as "waypoints" and the track as "points". The first test also covers the two cases
 * where saving is refused. The second parses a hand-written GPX string while the default time zone
 * is set to Kyiv, and restores the zone afterwards.
 */
package com.evdara.vectrum.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdara.vectrum.ua.utils.GpxExport;
import com.evdara.vectrum.ua.utils.GpxFileContentHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class GpxTest {

    @Test
    public void routeAndTrackExportedAndReadBack() throws Exception {
        File file = new File(TestSupport.context().getCacheDir(), "walk.gpx");
        // Every waypoint value is a string, including odd ones such as the comma in "0,3" and the
        // ampersand in the street name, which XML has to escape and which must come back
        // unchanged.
        JSONObject turn = new JSONObject().put("lat", "50.45").put("lon", "30.52").put("hint", "Turn left")
                .put("street_name", "Khreshchatyk & Co").put("distance", "120").put("sign", "-2")
                .put("interval", "0,3").put("time", "15000");
        // The second waypoint has only coordinates, so it shows that no extra keys are added on
        // reading.
        JSONArray route = new JSONArray().put(turn).put(new JSONObject().put("lat", "50.451").put("lon", "30.523"));
        // Only the middle track point has an elevation, which shows how a missing "ele" is read
        // before and after a given one.
        JSONArray track = new JSONArray().put(new JSONObject().put("lat", "50.45").put("lon", "30.52"))
                .put(new JSONObject().put("lat", "50.4505").put("lon", "30.521").put("ele", "170.5"))
                .put(new JSONObject().put("lat", "50.451").put("lon", "30.523"));
        // no file yet, then no track points
        assertFalse(new GpxExport(file, route, track, "Walk").saveGpxData());
        // The file now exists but stays empty, so the next refusal can only come from the empty
        // track.
        assertTrue(file.createNewFile());
        assertFalse(new GpxExport(file, route, new JSONArray(), "Walk").saveGpxData());
        // A refused save writes nothing, so the length is still zero.
        assertEquals(0, file.length());
        assertTrue(new GpxExport(file, route, track, "Walk").saveGpxData());

        JSONObject itinerary = read(new FileInputStream(file));
        JSONArray waypoints = itinerary.getJSONArray("waypoints");
        assertEquals(2, waypoints.length());
        for (String key : new String[]{"lat", "lon", "hint", "street_name", "distance", "sign", "interval", "time"})
            assertEquals(key, turn.getString(key), waypoints.getJSONObject(0).optString(key, null));
        // Compared as JSON text, so an extra key, even an empty one, would fail the test.
        assertEquals("{\"lat\":\"50.451\",\"lon\":\"30.523\"}", waypoints.getJSONObject(1).toString());
        JSONArray points = itinerary.getJSONArray("points");
        // Three track points go in, and three come back.
        assertEquals(3, points.length());
        // an elevation, once given, is written for every later point
        assertEquals("0.0 170.5 170.5", points.getJSONObject(0).getDouble("ele") + " "
                + points.getJSONObject(1).getDouble("ele") + " " + points.getJSONObject(2).getDouble("ele"));
        // The coordinate comes back as a number that can be read as a double, not only as the
        // string that went in.
        assertEquals(30.521, points.getJSONObject(1).getDouble("lon"), 1e-9);
    }

    /** A track as other apps write it: times in UTC (read here in Kyiv), elevation on some points. */
    @Test
    public void trackPointsReadWithElevationAndTime() throws Exception {
        // The previous default zone is kept so the finally block can restore it, which keeps the
        // Kyiv zone from leaking into other tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kyiv"));
        try {
            String gpx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                    + "<trk><trkseg><trkpt lat=\"50.45\" lon=\"30.52\"><time>2024-05-01T10:00:00Z</time></trkpt>"
                    + "<trkpt lat=\"50.46\" lon=\"30.53\"><ele>182.4</ele><time>2024-05-01T10:01:30Z</time></trkpt></trkseg></trk></gpx>";
            JSONArray points = read(new ByteArrayInputStream(gpx.getBytes(StandardCharsets.UTF_8))).getJSONArray("points");
            // The times are read as UTC whatever the default zone is: 2024-05-01T10:00:00Z is
            // 1714557600000 ms, and 90 s later is 1714557690000. Read as Kyiv local time (UTC+3 in
            // May), both would be 10800000 ms smaller.
            assertEquals("[1714557600000, 1714557690000]", "[" + points.getJSONObject(0).getLong("time") + ", "
                    + points.getJSONObject(1).getLong("time") + "]");
            // Only the second point is checked here, because the first point has no elevation in
            // the source.
            assertEquals(182.4, points.getJSONObject(1).getDouble("ele"), 1e-9);
            assertEquals(50.46, points.getJSONObject(1).getDouble("lat"), 1e-9);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Parses a whole GPX stream and returns the handler's itinerary, with "waypoints" and "points"
     * arrays as the tests above read them.
     */
    private static JSONObject read(InputStream in) throws Exception {
        GpxFileContentHandler handler = new GpxFileContentHandler();
        // a namespace-aware SAX reader, as Android's Xml.parse gives (its Expat is native)
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        // try-with-resources closes the stream even when parsing throws.
        try (InputStream s = in) {
            reader.parse(new InputSource(s));
        }
        return handler.getItinerary();
    }
}
