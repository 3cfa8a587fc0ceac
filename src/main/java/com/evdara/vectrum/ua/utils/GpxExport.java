/*
 * Writes a route and a track, given as JSON arrays of point objects, to a GPX 1.1 file.
 * saveGpxData builds the body in one string: an optional rte of waypoints with custom il:
 * extension elements, then a trk named gpxname holding every path point. It then overwrites the
 * file with the XML header, that body and the closing tag, passing each text and attribute value
 * through escapeXml. It returns false without writing when there are no path points or the file
 * does not already exist, and also on a write error.
 */
package com.evdara.vectrum.ua.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpxExport {

	private File filePath;
	private JSONArray wayPoints;
	private JSONArray pathPoints;
	private String gpxname;

	public GpxExport(File filePath, JSONArray wayPoints, JSONArray pathPoints,
					 String gpxname) {
		super();
		this.filePath = filePath;
		this.wayPoints = wayPoints;
		this.pathPoints = pathPoints;
		this.gpxname = gpxname;
	}

	public boolean saveGpxData(){
		if(pathPoints==null || pathPoints.length()==0) return false;
		if(filePath ==null || !filePath.exists()) return false;

		JSONObject myObj;
		String currentPath="";
		// lat, lon and elevation keep the last known value for points that lack them
		String lat = "", lon = "", elevat = "";
		// A null waypoint array leaves out the route section; an empty one writes an empty rte
		// element.
		if(wayPoints!=null) {
			currentPath = currentPath + "<rte>\n";
			int len = wayPoints.length();
			for (int index = 0; index < len; index++) {
				try {
					myObj = (JSONObject) wayPoints.get(index);

					// For example, {"lat":"1"} followed by {"lon":"2"} writes the first point with
					// an empty lon and the second as lat 1, lon 2.
					if (myObj.has("lat"))
						lat = myObj.optString("lat");
					if (myObj.has("lon"))
						lon = myObj.optString("lon");

					currentPath = currentPath  + "  <rtept lat=\"" + escapeXml(lat) + "\" lon=\"" + escapeXml(lon)
							+ "\">\n";

					if (myObj.has("hint"))
						currentPath = currentPath  + "    <desc>" + escapeXml(myObj.optString("hint")) + "</desc>\n";
					// The extensions element is written even when the point has none of the
					// extension keys.
					currentPath = currentPath  + "    <extensions>\n";
					if (myObj.has("street_name"))
						currentPath = currentPath  + "      <il:street_name>"
								+ escapeXml(myObj.optString("street_name")) + "</il:street_name>\n";
					if (myObj.has("distance"))
						currentPath = currentPath  + "      <il:distance>"
								+ escapeXml(myObj.optString("distance")) + "</il:distance>\n";
					if (myObj.has("sign"))
						currentPath = currentPath  + "      <il:sign>" + escapeXml(myObj.optString("sign"))
								+ "</il:sign>\n";
					if (myObj.has("interval"))
						currentPath = currentPath  + "      <il:interval>"
								+ escapeXml(myObj.optString("interval")) + "</il:interval>\n";
					if (myObj.has("time"))
						currentPath = currentPath  + "      <il:time>" + escapeXml(myObj.optString("time"))
								+ "</il:time>\n";
					currentPath = currentPath  + "    </extensions>\n";
					currentPath = currentPath  + "  </rtept>\n";

				} catch (JSONException e) {
					// An entry that cannot be read is skipped, and the rest of the route is still
					// written.
					e.printStackTrace();
				}

			}
			currentPath = currentPath + "</rte>\n\n";
		}

		// The track is always written, because path points are required above.
		currentPath = currentPath + "<trk>\n";
		currentPath = currentPath  + "  <name>"+escapeXml(gpxname)+"</name>\n";
		currentPath = currentPath + "  <trkseg>\n";
		int lenp = pathPoints.length();
		for (int index = 0; index < lenp; index++) {
			try {
				myObj = (JSONObject) pathPoints.get(index);

				// lat and lon carry over from the route section too, so a first track point
				// without lat repeats the last waypoint's lat.
				if (myObj.has("lat"))
					lat = myObj.optString("lat");
				if (myObj.has("lon"))
					lon = myObj.optString("lon");
				if (myObj.has("ele"))
					elevat = myObj.optString("ele");

				currentPath = currentPath + "    <trkpt lat=\"" + escapeXml(lat) + "\" lon=\""
						+ escapeXml(lon) + "\">";
				// Elevation is left out until some point supplies one; after that, later points
				// without ele repeat it.
				if(!elevat.isEmpty())
					currentPath = currentPath +"<ele>" + escapeXml(elevat) +"</ele>";
				currentPath = currentPath +"</trkpt>\n";

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		currentPath = currentPath + "  </trkseg>\n";
		currentPath = currentPath + "</trk>\n";
		// Opening with append false replaces the file's contents, and try-with-resources closes
		// the writer when a write fails.
		try (FileWriter fw = new FileWriter(filePath, false)) {
			fw.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>" +
					"<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"TraffiCase\" " +
					"version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:il=\"https://evdara.com/public/schema/gpx/1.1\" " +
					"xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 " +
					"http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
			fw.append(currentPath);
			fw.append("</gpx>");
			fw.flush();
			fw.close();
		} catch (IOException e) {
			// A write error is logged and reported to the caller as false.
			Log.e("appvendor", "Error writing to file", e);
			return false;
		}
		return true;
	}

	// Escapes characters that would break the XML structure
	private static String escapeXml(String value) {
		// "&" is replaced first so the entities added afterwards are not escaped again. For
		// example, a<"b" becomes a&lt;&quot;b&quot;. A null value is written as the text "null".
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void logDebug(String msg) {
		Log.d("appvendor", " ### GPXexp  ###  " + msg);
	}

}
