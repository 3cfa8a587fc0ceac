/*
 * Collects GPX route points and track points while a SAX parser streams a document through it. The
 * end result is an itinerary built as JSON. startElement opens a container flag or starts a new
 * point, and characters gathers text into currentValue. endElement stores that text in the open
 * point, or closes the container and adds the point to its list. Each rtept becomes a Bundle of
 * string fields in rteptList, and each trkpt becomes a Location in locationList. getItinerary
 * turns both lists into JSON, so call it only after the parse has ended.
 */
package com.evdara.vectrum.ua.utils;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

public class GpxFileContentHandler implements ContentHandler {

    /**
     * Track point being built between a trkpt start and end tag; it is added to locationList when
     * the trkpt closes.
     */
    private Location location;
    /**
     * Route point fields held as strings between a rtept start and end tag, keyed by the names
     * getItinerary reads back.
     */
    private Bundle rtept;
    /**
     * This is one formatter per handler, because SimpleDateFormat is not thread-safe. Only the
     * exact pattern with a literal 'Z' parses, and the time is read as UTC, as GPX writes it.
     */
    private final SimpleDateFormat GPXTIME_SIMPLEDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    { GPXTIME_SIMPLEDATEFORMAT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Text of the latest element; every startElement resets it to empty, so an end handler sees
     * only text written after the last start tag.
     */
    private String currentValue;
    /**
     * These flags record which GPX containers are open, and each handler checks them; for example,
     * an extensions element outside a rtept is ignored, and so is a time or ele outside a trkpt.
     */
    private boolean rte_open = false;
    private boolean rtept_open = false;
    private boolean ext_open = false;
    private boolean trkseg_open = false;
    private boolean trkpt_open = false;
    /**
     * Becomes true once any ele parses, and from then on getItinerary writes ele for every point;
     * a point with no ele then reports Location's default altitude, 0.
     */
    private boolean use_ele = false;
    private Locator locator = new LocatorImpl();
    private List<Bundle> rteptList = new ArrayList<Bundle>();
    private List<Location> locationList = new ArrayList<Location>();
    
    /**
     * Allow an application to request a locator for events. The locator knows the XML document 
     * document where events occurred and can be used to indicate the origin of individual SAX 
     * document events.
     * Parameters:
        locator - Object locator for the document
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }
    
    /**
     * path_distance is always 0. Waypoint fields stay the strings as read; a key missing from the
     * Bundle gives null, and JSONObject.put with a null value leaves that key out. Returns null if
     * any put throws.
     */
    public JSONObject getItinerary() {
        JSONObject itinerary = new JSONObject();
        
        try {
            itinerary.put("path_distance", 0);
            
            JSONArray waypointArray = new JSONArray();
            for (Bundle rtept : rteptList) {
                JSONObject rte=new JSONObject();
                rte.put("hint", rtept.getString("hint"));                
                rte.put("lat", rtept.getString("lat"));
                rte.put("lon", rtept.getString("lon"));
                rte.put("street_name", rtept.getString("street_name"));
                rte.put("sign", rtept.getString("sign"));
                rte.put("distance", rtept.getString("distance"));
                rte.put("interval", rtept.getString("interval"));
                rte.put("time", rtept.getString("time"));
                waypointArray.put(rte);
            }
            itinerary.put("waypoints", waypointArray);
            
            JSONArray pointArray=new JSONArray();
            for (Location location : locationList) {
                JSONObject trkpt=new JSONObject();
                trkpt.put("lat", location.getLatitude());
                trkpt.put("lon", location.getLongitude());
                if (use_ele) {
                    trkpt.put("ele", location.getAltitude());
                }
                // Milliseconds since the epoch, or 0 when no time parsed for this point.
                trkpt.put("time", location.getTime());
                pointArray.put(trkpt);
            }
            itinerary.put("points", pointArray);
            
            return itinerary;
        } catch(JSONException e) {
            return null;
        }
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        currentValue = "";
        if (localName.equalsIgnoreCase("rte")) {
            rte_open = true;
            return;
        }

        if (rte_open && localName.equalsIgnoreCase("rtept")) {
            rtept_open = true;
            rtept = new Bundle();
            // Route point coordinates are kept as trimmed text and not parsed, unlike track
            // points.
            rtept.putString("lat", atts.getValue("lat").trim());
            rtept.putString("lon", atts.getValue("lon").trim());
            return;
        }

        if (rtept_open && localName.equalsIgnoreCase("extensions")) {
            ext_open = true;
            return;
        }

        if (localName.equalsIgnoreCase("trkseg")) {
            trkseg_open = true;
            return;
        }

        // A trkpt counts only while a trkseg is open; trkseg_open does not depend on any enclosing
        // trk element.
        if (trkseg_open && localName.equalsIgnoreCase("trkpt")) {
            trkpt_open = true;
            location = new Location("gpxImport");
            // If lat or lon fails to parse, the stack trace is printed and the point is still
            // added at its end tag, with whatever coordinates were set before the failure.
            try {
                location.setLatitude(Double.parseDouble(atts.getValue("lat").trim()));
                location.setLongitude(Double.parseDouble(atts.getValue("lon").trim()));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A desc anywhere inside the open rtept becomes its hint.
        if (rtept_open && localName.equalsIgnoreCase("desc")) {
            rtept.putString("hint", currentValue.trim());
            return;
        }
        
        // Route extension fields are read only in this namespace, and only while an extensions
        // block inside a rtept is open. Other cases fall through, so a track time in this
        // namespace still reaches the trkpt branch below.
        if ("https://evdara.com/public/schema/gpx/1.1".equals(uri)) {
            if (ext_open && localName.equalsIgnoreCase("street_name")) {
                rtept.putString("street_name", currentValue.trim());
                return;
            }

            if (ext_open && localName.equalsIgnoreCase("distance")) {
                rtept.putString("distance", currentValue.trim());
                return;
            }

            if (ext_open && localName.equalsIgnoreCase("sign")) {
                rtept.putString("sign", currentValue.trim());
                return;
            }

            if (ext_open && localName.equalsIgnoreCase("interval")) {
                rtept.putString("interval", currentValue.trim());
                return;
            }

            if (ext_open && localName.equalsIgnoreCase("time")) {
                rtept.putString("time", currentValue.trim());
                return;
            }
        }
        
        if (ext_open && localName.equalsIgnoreCase("extensions")) {
            ext_open = false;
            return;
        }

        if (rtept_open && localName.equalsIgnoreCase("rtept")) {
            rtept_open = false;
            // The Bundle object itself is stored; the next rtept start creates a fresh one, so
            // entries are not shared.
            rteptList.add(rtept);
            return;
        }

        if (rte_open && localName.equalsIgnoreCase("rte")) {
            rte_open = false;
            return;
        }

        if (localName.equalsIgnoreCase("trkseg")) {
            trkseg_open = false;
            return;
        }

        if (trkpt_open && localName.equalsIgnoreCase("ele")) {
            try {
                // If the text does not parse, the altitude stays unset, use_ele is left as it was,
                // and only a debug line is logged.
                location.setAltitude(Double.parseDouble(currentValue.trim()));
                use_ele = true;
            } catch(Exception e) { 
                logDebug("ele - error: " + e.getMessage());
            }
            return;
        }

        if (trkpt_open && localName.equalsIgnoreCase("time")) {
            try {
                // If parsing throws a ParseException, the point's time stays unset.
                location.setTime(GPXTIME_SIMPLEDATEFORMAT.parse(currentValue.trim()).getTime());
            } catch (ParseException e) { }
            return;
        }

        if (trkpt_open && localName.equalsIgnoreCase("trkpt")) {
            trkpt_open = false;
            locationList.add(location);
            return;
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may hand an element's text in several calls (around an escaped "&", say):
        // currentValue gathers them since the element started, and the end handlers read it as
        // the element's text.
        currentValue += new String(ch, start, length);
    }

    private void logDebug(String debug) {
        Log.d("maptool", " ### XMLimp  ###  " + debug);
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }
    

}
