package com.evdara.vectrum.stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own servers, which cannot be reached from here: the router
 * (/VectrumG_Router/route), the auth server (/VectrumG_Auth/auth), the groups server
 * (/vgroups/smart/...), the loc server (/VectrumG_Loc/...), the dyn server (/VectrumG_Dyn/...),
 * and the vector tile server of the default tile source (/tiles/{z}/{x}/{y}.json). One HTTP server
 * on 127.0.0.1 serves all of them under one base address, which the router hands out for every
 * server key. Every answer is computed from the request and the data in stubs/server-data.json
 * (groups, alerts, zones, paths near Kyiv); joins and users are kept in memory for the JVM's life.
 * The auth server checks a purchase, so it is a licence server: this stand-in always refuses and
 * never hands out a token.
 * <p>
 * The port comes from the system property vectrum.router (default http://127.0.0.1:18089), the
 * same property that points Utility.ROUTE_SERVER here. Run standalone with main, or call start().
 */
public class StubServer {

    static final String APP_KEY = "com.evdara.vectrum";
    static final String DEFAULT_ROUTER = "http://127.0.0.1:18089";
    /**
     * Set to the base address once a server runs in this JVM. Robolectric loads this class once per
     * sandbox, so a static field alone would not tell a second class loader that the port is taken.
     */
    static final String RUNNING = "vectrum.stub.running";
    static final String DATA_FILE = "server-data.json";

    private static final Pattern TILE = Pattern.compile("/tiles/(?:.*/)?(\\d+)/(\\d+)/(\\d+)\\.json");
    private static final double M_PER_DEG = 111320.0;

    private final String base;
    private final List<JSONObject> groups = new ArrayList<>();
    private final List<JSONObject> alerts = new ArrayList<>();
    private final List<JSONObject> paths = new ArrayList<>();
    private final List<JSONObject> places = new ArrayList<>();
    private final List<JSONObject> water = new ArrayList<>();
    /** Known users (EMAIL), and per user the status of each group joined (group id -> ustatus). */
    private final Set<String> users = new HashSet<>();
    private final Map<String, Map<Long, String>> joins = new HashMap<>();

    StubServer(String base, JSONObject data) {
        this.base = base;
        fill(groups, data.optJSONArray("groups"));
        fill(alerts, data.optJSONArray("alerts"));
        fill(paths, data.optJSONArray("paths"));
        fill(places, data.optJSONArray("places"));
        fill(water, data.optJSONArray("water"));
        for (JSONObject g : groups) {
            JSONObject members = g.optJSONObject("members");
            if (members == null) continue;
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                String email = it.next();
                users.add(email);
                joinsOf(email).put(g.optLong("id"), members.optString(email));
            }
        }
    }

    /**
     * Starts the stand-in once per JVM and returns its base address (http://127.0.0.1:port). A
     * second call, from this or another class loader, returns the same address.
     */
    public static synchronized String start() {
        String running = System.getProperty(RUNNING);
        if (running != null) return running;

        int port = URI.create(System.getProperty("vectrum.router", DEFAULT_ROUTER)).getPort();
        if (port < 0) port = 80;
        final String base = "http://127.0.0.1:" + port;
        try {
            final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            final StubServer handler = new StubServer(base, loadData());
            final java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "vectrum-stub");
                t.setDaemon(true);
                return t;
            });
            // A daemon accept loop, so a test JVM is never kept alive by the stand-in.
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        pool.execute(() -> handler.serve(socket));
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "vectrum-stub-accept");
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (BindException e) {
            // The port is taken: an instance started by another class loader of this JVM (or a
            // standalone one) already serves it.
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
        System.setProperty(RUNNING, base);
        return base;
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("Vectrum stand-in server at " + start());
        Thread.currentThread().join();
    }

    /** Reads the data file from the class path, else from stubs/ under the working directory. */
    static JSONObject loadData() throws IOException, JSONException {
        InputStream in = StubServer.class.getResourceAsStream("/" + DATA_FILE);
        if (in == null) in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/" + DATA_FILE));
        try {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    /** One request: the path, query and form body in, a status, type and body out. */
    static class Exchange {
        String path, query;
        byte[] body, out;
        int code;
        String type;
    }

    /**
     * Plain HTTP/1.1, one request per connection. Written by hand because the map library's HTTP
     * client reads the body length only from a header spelled exactly "Content-Length".
     */
    void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            String[] request = line(in).split(" ");
            int length = 0;
            for (String header = line(in); !header.isEmpty(); header = line(in))
                if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            Exchange ex = new Exchange();
            URI uri = URI.create(request[1]);
            ex.path = uri.getPath();
            ex.query = uri.getRawQuery();
            ex.body = in.readNBytes(length);
            handle(ex);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + ex.code + (ex.code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + ex.type
                    + "\r\nContent-Length: " + ex.out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(ex.out);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    void handle(Exchange ex) throws IOException {
        String path = ex.path;
        try {
            if (path.startsWith("/tiles/")) {
                tile(ex, path);
                return;
            }
            Map<String, String> p = params(ex);
            JSONObject answer;
            switch (path) {
                case "/VectrumG_Router/route":
                case "/VectrumG_Auth/auth":
                case "/vgroups/smart/getgroups":
                case "/vgroups/smart/getgroupsbb":
                case "/vgroups/smart/getfavorites":
                case "/vgroups/smart/joingroup":
                case "/vgroups/smart/getpaths":
                case "/vgroups/smart/getpathsbb":
                case "/VectrumG_Loc/getalerts":
                case "/VectrumG_Loc/getalertsbb":
                case "/VectrumG_Dyn/getdyndatabb":
                case "/VectrumG_Dyn/updatedyndata":
                    answer = APP_KEY.equals(p.get("AUTH")) ? answer(path, p) : reply(false, "UNAUTHORIZED");
                    break;
                default:
                    send(ex, 404, "application/json", reply(false, "NOT_FOUND").toString().getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "application/json", ("{\"STATUS\":false,\"REASON\":\"SERVER_ERROR\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        switch (path) {
            case "/VectrumG_Router/route": return route(p);
            case "/VectrumG_Auth/auth": return auth(p);
            case "/vgroups/smart/getgroups": return groups(p, false);
            case "/vgroups/smart/getgroupsbb": return groups(p, true);
            case "/vgroups/smart/getfavorites": return favorites(p);
            case "/vgroups/smart/joingroup": return join(p);
            case "/vgroups/smart/getpaths": return paths(p, false);
            case "/vgroups/smart/getpathsbb": return paths(p, true);
            case "/VectrumG_Loc/getalerts": return alerts(p, false, true);
            case "/VectrumG_Loc/getalertsbb": return alerts(p, true, true);
            case "/VectrumG_Dyn/getdyndatabb": return alerts(p, true, false);
            default: return update(p);
        }
    }

    /** STATUS, REASON and SERVER_TIME, the keys every caller reads. */
    private static JSONObject reply(boolean status, String reason) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("STATUS", status);
        j.put("REASON", reason);
        j.put("SERVER_TIME", System.currentTimeMillis());
        return j;
    }

    private static JSONObject invalidAddr() throws JSONException {
        return reply(true, "INVALID_ADDR").put("FOUND", false);
    }

    // Router: every server key gets this stand-in's own base address.
    private JSONObject route(Map<String, String> p) throws JSONException {
        double[] ll = latLon(p);
        if (ll == null) return reply(false, "INVALID_ADDR");
        JSONObject j = reply(true, "");
        String location = "";
        double best = Double.MAX_VALUE;
        for (JSONObject pl : places) {
            double d = metres(ll[0], ll[1], pl.optDouble("lat"), pl.optDouble("lon"));
            if (d < best) {
                best = d;
                location = pl.optString("name");
            }
        }
        j.put("LOCATION", location);
        j.put("com.evdara.vectrum.AUTH_SERVER", base);
        j.put("com.evdara.vectrum.LOC_SERVER", base);
        j.put("com.evdara.vectrum.ITINERARY_SERVER", base);
        j.put("com.evdara.vectrum.GROUPS_SERVER", base);
        return j;
    }

    // Licence server: the purchase is never verified and no token is handed out. CredActivity reads
    // CHECKED and FOUND true with VERIFIED false (and no INVALIDATED) as "not verified".
    private static JSONObject auth(Map<String, String> p) throws JSONException {
        // No purchase payload: not found. A payload: found, never verified.
        boolean found = !p.getOrDefault("PAYLOAD", "").isEmpty();
        JSONObject j = reply(false, found ? "NOT_VERIFIED" : "PAYLOAD_NOT_FOUND");
        j.put("CHECKED", true);
        j.put("FOUND", found);
        j.put("VERIFIED", false);
        return j;
    }

    // getgroups / getgroupsbb: FILTER ('#'-separated names or search text), DEGBBOX
    // (south,west,north,east as BoundingBox.format() writes it, empty for none), GROUPID (JSON
    // array of the caller's favourites, left out of the list), RLIMIT.
    private JSONObject groups(Map<String, String> p, boolean bb) throws JSONException {
        double[] box = null;
        if (bb && !p.getOrDefault("DEGBBOX", "").trim().isEmpty()) {
            double[] v = numbers(p.get("DEGBBOX"), ",");
            if (v == null) return invalidAddr();
            box = box(v[0], v[1], v[2], v[3]);
            if (box == null) return invalidAddr();
        }
        Set<Long> favourites = ids(p.get("GROUPID"));
        int limit = (int) number(p.get("RLIMIT"), Integer.MAX_VALUE);
        if (limit <= 0) limit = Integer.MAX_VALUE;
        List<String> terms = new ArrayList<>();
        for (String t : p.getOrDefault("FILTER", "").split("#"))
            if (!t.trim().isEmpty()) terms.add(t.trim().toLowerCase(Locale.ROOT));

        JSONArray found = new JSONArray();
        for (JSONObject g : groups) {
            if (found.length() >= limit) break;
            if (favourites.contains(g.optLong("id"))) continue;
            if (!terms.isEmpty() && !matches(g, terms)) continue;
            if (box != null) {
                double[] ext = extent(g.optString("name"));
                if (ext == null || !intersects(ext, box)) continue;
            }
            found.put(groupJson(g));
        }
        JSONObject j = reply(true, "");
        j.put("FOUND", found.length() > 0);
        j.put("GROUPS", found);
        return j;
    }

    private static boolean matches(JSONObject g, List<String> terms) {
        String name = g.optString("name").toLowerCase(Locale.ROOT);
        String text = name + " " + g.optString("desc").toLowerCase(Locale.ROOT) + " "
                + g.optString("desclong").toLowerCase(Locale.ROOT);
        for (String t : terms)
            if (name.equals(t) || text.contains(t)) return true;
        return false;
    }

    // getfavorites: EMAIL, GROUPID (JSON array of ids). Answers the groups asked for plus those the
    // user joined, each with its ustatus; an id the server does not know comes back DISABLED.
    private JSONObject favorites(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("EMAIL", "").trim();
        if (email.isEmpty()) return reply(true, "NO_EMAIL").put("CHECKED", false);
        boolean known;
        Set<Long> asked = new LinkedHashSet<>(ids(p.get("GROUPID")));
        synchronized (users) {
            known = !users.add(email);
            asked.addAll(joinsOf(email).keySet());
        }
        JSONArray list = new JSONArray();
        for (long id : asked) {
            JSONObject g = groupById(id);
            if (g == null) {
                list.put(new JSONObject().put("id", id).put("ustatus", "DISABLED"));
                continue;
            }
            JSONObject gj = groupJson(g);
            gj.put("ustatus", ustatus(email, g));
            list.put(gj);
        }
        JSONObject j = reply(true, "");
        j.put("CHECKED", true);
        j.put("FOUND", known);
        j.put("CREATEDUSER", known ? "" : email);
        j.put("GROUPS", list);
        return j;
    }

    // joingroup: EMAIL, GROUPID (one id), COMMENT. STATUS is the user's status in the group:
    // Allowed for public groups and extensions, Pending for a private group the user was not
    // admitted to (or the status the data file gives a member, e.g. SUSPENDED).
    private JSONObject join(Map<String, String> p) throws JSONException {
        String email = p.getOrDefault("EMAIL", "").trim();
        if (email.isEmpty()) return reply(true, "NO_EMAIL").put("JOINT", false);
        JSONObject g = groupById((long) number(p.get("GROUPID"), -1));
        if (g == null) return reply(true, "GROUP_NOT_FOUND").put("JOINT", false);
        boolean known;
        String status;
        synchronized (users) {
            known = !users.add(email);
            Map<Long, String> mine = joinsOf(email);
            status = mine.get(g.optLong("id"));
            if (status == null) status = g.optBoolean("ispublic") ? "Allowed" : "Pending";
            mine.put(g.optLong("id"), status);
        }
        JSONObject j = reply(true, "");
        j.put("STATUS", status);
        j.put("JOINT", true);
        j.put("FOUND", known);
        j.put("CREATEDUSER", known ? "" : email);
        return j;
    }

    private String ustatus(String email, JSONObject g) {
        if (g.optBoolean("ispublic") && !g.optBoolean("isextension")) return "Allowed";
        synchronized (users) {
            String s = joinsOf(email).get(g.optLong("id"));
            return s != null ? s : "DISABLED";
        }
    }

    private Map<Long, String> joinsOf(String email) {
        return joins.computeIfAbsent(email, k -> new HashMap<>());
    }

    // getalerts: LATITUDE, LONGITUDE, PERIMETER (half-width of the box in degrees: the caller sends
    // its RADIUS, e.g. 0.2, which DataCache.getAlerts reads the same way), ALERTORIGIN.
    // getalertsbb / getdyndatabb: DEGBBOX west#north#east#south, ALERTORIGIN.
    // loc answers leave out alerts whose ttl (minutes) has run out; dyn answers hold them all.
    private JSONObject alerts(Map<String, String> p, boolean bb, boolean loc) throws JSONException {
        double[] box;
        if (bb) {
            double[] v = numbers(p.get("DEGBBOX"), "#");
            box = v == null ? null : box(v[3], v[0], v[1], v[2]);
        } else {
            double[] ll = latLon(p);
            double per = number(p.get("PERIMETER"), Double.NaN);
            box = ll == null || !(per > 0) ? null : new double[]{ll[0] - per, ll[1] - per, ll[0] + per, ll[1] + per};
        }
        if (box == null) return invalidAddr();

        long now = System.currentTimeMillis();
        JSONArray address = new JSONArray();
        int count = 0;
        for (String[] gl : origins(p.get("ALERTORIGIN"))) {
            JSONArray list = new JSONArray();
            for (JSONObject a : alerts) {
                if (!a.optString("groupname").equals(gl[0]) || !a.optString("layername").equals(gl[1])) continue;
                if (!inside(box, a.optDouble("lat"), a.optDouble("lon"))) continue;
                if (loc && a.optLong("age") >= a.optLong("ttl")) continue;
                list.put(alertJson(a, now - a.optLong("age") * 60000L));
            }
            count += list.length();
            address.put(layerEntry(gl, list));
        }
        return reply(true, "").put("FOUND", count > 0).put("ADDRESS", address);
    }

    // updatedyndata: PRIMARYKEYS as DataCache.getIdList builds it,
    // [{"extension": group, "layername": layer, "pks": [ids]}]. The data asked for is read afresh,
    // so its localtime is the server's time now.
    private JSONObject update(Map<String, String> p) throws JSONException {
        JSONArray keys;
        try {
            keys = new JSONArray(p.getOrDefault("PRIMARYKEYS", ""));
        } catch (JSONException e) {
            return reply(true, "INVALID_KEYS").put("FOUND", false);
        }
        long now = System.currentTimeMillis();
        JSONArray address = new JSONArray();
        int count = 0;
        for (int i = 0; i < keys.length(); i++) {
            JSONObject k = keys.optJSONObject(i);
            if (k == null) continue;
            String[] gl = {k.optString("extension"), k.optString("layername")};
            Set<String> pks = new HashSet<>();
            JSONArray ids = k.optJSONArray("pks");
            for (int n = 0; ids != null && n < ids.length(); n++) pks.add(ids.optString(n));
            JSONArray list = new JSONArray();
            for (JSONObject a : alerts) {
                if (a.optString("groupname").equals(gl[0]) && a.optString("layername").equals(gl[1])
                        && pks.contains(a.optString("id")))
                    list.put(alertJson(a, now));
            }
            count += list.length();
            address.put(layerEntry(gl, list));
        }
        return reply(true, "").put("FOUND", count > 0).put("ADDRESS", address);
    }

    private static JSONObject layerEntry(String[] gl, JSONArray list) throws JSONException {
        JSONObject layer = new JSONObject();
        layer.put("layername", gl[1]);
        layer.put("alerts", list);
        return new JSONObject().put("groupname", gl[0]).put("layer", layer);
    }

    /** One alert as DataCache.storeData parses it: every value a string. */
    private static JSONObject alertJson(JSONObject a, long localtime) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "kind", "alertname", "status", "cc", "country", "megapolis", "zip",
                "city", "street_addr", "lat", "lon"})
            o.put(k, a.optString(k));
        o.put("localtime", String.valueOf(localtime));
        for (String k : new String[]{"ttl", "comment", "locale", "data"})
            o.put(k, a.optString(k));
        return o;
    }

    // getpaths: LATITUDE, LONGITUDE, PERIMETER (metres), PATHORIGIN. getpathsbb: DEGBBOX
    // west#south#east#north, PATHORIGIN. A zone or path is in when any part of it is within the
    // perimeter (a zone holding the point is at distance 0), or when it overlaps the box.
    private JSONObject paths(Map<String, String> p, boolean bb) throws JSONException {
        double[] box = null;
        double[] ll = null;
        double per = 0;
        if (bb) {
            double[] v = numbers(p.get("DEGBBOX"), "#");
            if (v != null) box = box(v[1], v[0], v[3], v[2]);
            if (box == null) return invalidAddr();
        } else {
            ll = latLon(p);
            per = number(p.get("PERIMETER"), Double.NaN);
            if (ll == null || !(per >= 0)) return invalidAddr();
        }
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (String[] gl : origins(p.get("PATHORIGIN"))) {
            for (JSONObject z : paths) {
                if (!z.optString("groupname").equals(gl[0]) || !z.optString("layername").equals(gl[1])) continue;
                double[][] pts = coords(z.optString("coord"));
                boolean in = bb ? intersects(bounds(pts), box) : distance(ll[0], ll[1], pts, z.optBoolean("polygon")) <= per;
                if (in) list.put(pathJson(z, pts, now));
            }
        }
        JSONObject j = reply(true, "");
        j.put("FOUND", list.length() > 0);
        j.put("PATHS", list);
        return j;
    }

    /** One zone or path as GEOLocator.find_path_perim_ws parses it. */
    private static JSONObject pathJson(JSONObject z, double[][] pts, long now) throws JSONException {
        JSONObject o = new JSONObject(z.toString());
        int n = z.optBoolean("polygon") && pts.length > 1 ? pts.length - 1 : pts.length;
        double lat = 0, lon = 0;
        for (int i = 0; i < n; i++) {
            lat += pts[i][0] / n;
            lon += pts[i][1] / n;
        }
        double length = 0, area = 0;
        for (int i = 1; i < pts.length; i++) {
            length += metres(pts[i - 1][0], pts[i - 1][1], pts[i][0], pts[i][1]);
            double[] a = local(pts[0][0], pts[0][1], pts[i - 1]), b = local(pts[0][0], pts[0][1], pts[i]);
            area += a[0] * b[1] - b[0] * a[1];
        }
        o.put("pcenter", Math.round(lat * 1e6) / 1e6 + "#" + Math.round(lon * 1e6) / 1e6);
        o.put("plength", Math.round(length));
        o.put("area", z.optBoolean("polygon") ? Math.round(Math.abs(area) / 2) : 0);
        o.put("created", now);
        return o;
    }

    // Tiles: gzip'd JSON whose keys are layer names, each a GeoJSON FeatureCollection (lon/lat)
    // built from the data in the tile: the tile box as "earth", zones as "landuse", water as
    // "water", paths as "roads", places and alerts as "places".
    private void tile(Exchange ex, String path) throws IOException, JSONException {
        Matcher m = TILE.matcher(path);
        int z = -1;
        long x = 0, y = 0;
        if (m.matches() && m.group(1).length() < 3) {
            z = Integer.parseInt(m.group(1));
            x = Long.parseLong(m.group(2));
            y = Long.parseLong(m.group(3));
        }
        long n = 1L << Math.max(0, Math.min(z, 30));
        if (z < 0 || z > 22 || x >= n || y >= n) {
            send(ex, 404, "application/json", reply(false, "NOT_FOUND").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        double west = x * 360.0 / n - 180, east = (x + 1) * 360.0 / n - 180;
        double north = tileLat(y, n), south = tileLat(y + 1, n);
        double[] box = {south, west, north, east};

        JSONObject tile = new JSONObject();
        add(tile, "earth", feature("Polygon", ring(new double[][]{{south, west}, {south, east}, {north, east},
                {north, west}, {south, west}}), "earth", ""));
        for (JSONObject w : water) {
            double[][] pts = coords(w.optString("coord"));
            if (intersects(bounds(pts), box))
                add(tile, "water", feature("Polygon", ring(pts), w.optString("kind"), w.optString("name")));
        }
        for (JSONObject p : paths) {
            double[][] pts = coords(p.optString("coord"));
            if (!intersects(bounds(pts), box)) continue;
            if (p.optBoolean("polygon"))
                add(tile, "landuse", feature("Polygon", ring(pts), "zone", p.optString("pname")));
            else
                add(tile, "roads", feature("LineString", line(pts), "minor_road", p.optString("pname")));
        }
        for (JSONObject pl : places) {
            if (inside(box, pl.optDouble("lat"), pl.optDouble("lon")))
                add(tile, "places", feature("Point", point(pl.optDouble("lat"), pl.optDouble("lon")),
                        pl.optString("kind"), pl.optString("name")));
        }
        for (JSONObject a : alerts) {
            if (inside(box, a.optDouble("lat"), a.optDouble("lon")))
                add(tile, "places", feature("Point", point(a.optDouble("lat"), a.optDouble("lon")),
                        "alert", a.optString("alertname")));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(tile.toString().getBytes(StandardCharsets.UTF_8));
        }
        send(ex, 200, "application/json", bytes.toByteArray());
    }

    private static double tileLat(long y, long n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n))));
    }

    private static void add(JSONObject tile, String layer, JSONObject feature) throws JSONException {
        JSONObject fc = tile.optJSONObject(layer);
        if (fc == null) {
            fc = new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray());
            tile.put(layer, fc);
        }
        fc.getJSONArray("features").put(feature);
    }

    private static JSONObject feature(String type, JSONArray coordinates, String kind, String name) throws JSONException {
        JSONObject geometry = new JSONObject().put("type", type).put("coordinates", coordinates);
        JSONObject properties = new JSONObject().put("kind", kind);
        if (!name.isEmpty()) properties.put("name", name);
        return new JSONObject().put("type", "Feature").put("geometry", geometry).put("properties", properties);
    }

    private static JSONArray point(double lat, double lon) throws JSONException {
        return new JSONArray().put(lon).put(lat);
    }

    private static JSONArray line(double[][] pts) throws JSONException {
        JSONArray a = new JSONArray();
        for (double[] pt : pts) a.put(point(pt[0], pt[1]));
        return a;
    }

    private static JSONArray ring(double[][] pts) throws JSONException {
        JSONArray a = line(pts);
        double[] first = pts[0], last = pts[pts.length - 1];
        if (first[0] != last[0] || first[1] != last[1]) a.put(point(first[0], first[1]));
        return new JSONArray().put(a);
    }

    // --- data helpers

    private static void fill(List<JSONObject> list, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
    }

    private JSONObject groupById(long id) {
        for (JSONObject g : groups)
            if (g.optLong("id") == id) return g;
        return null;
    }

    /** A fresh copy of the group as the app reads it (GroupsCache.userGroupFromJson). */
    private static JSONObject groupJson(JSONObject g) throws JSONException {
        JSONObject j = new JSONObject(g.toString());
        j.remove("members");
        return j;
    }

    /** Box {south, west, north, east} around a group's alerts, zones and paths, null for none. */
    private double[] extent(String group) {
        double[] e = null;
        for (JSONObject a : alerts)
            if (a.optString("groupname").equals(group))
                e = grow(e, a.optDouble("lat"), a.optDouble("lon"));
        for (JSONObject p : paths)
            if (p.optString("groupname").equals(group))
                for (double[] pt : coords(p.optString("coord"))) e = grow(e, pt[0], pt[1]);
        return e;
    }

    private static double[] grow(double[] e, double lat, double lon) {
        if (e == null) return new double[]{lat, lon, lat, lon};
        return new double[]{Math.min(e[0], lat), Math.min(e[1], lon), Math.max(e[2], lat), Math.max(e[3], lon)};
    }

    private static double[] bounds(double[][] pts) {
        double[] e = null;
        for (double[] pt : pts) e = grow(e, pt[0], pt[1]);
        return e;
    }

    /** "group:layer#group:layer#" into {group, layer} pairs. */
    private static List<String[]> origins(String s) {
        List<String[]> list = new ArrayList<>();
        if (s == null) return list;
        for (String part : s.split("#")) {
            String[] gl = part.split(":", 2);
            if (gl.length == 2 && !gl[0].isEmpty()) list.add(gl);
        }
        return list;
    }

    /** "lat,lon lat,lon ..." as the app's coord strings hold them. */
    private static double[][] coords(String s) {
        String[] parts = s.trim().split(" +");
        double[][] pts = new double[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] ll = parts[i].split(",");
            pts[i] = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        return pts;
    }

    private static Set<Long> ids(String s) {
        Set<Long> set = new LinkedHashSet<>();
        if (s == null || s.trim().isEmpty()) return set;
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) set.add(a.optLong(i));
        } catch (JSONException e) {
            // not an array: no ids
        }
        return set;
    }

    private static double number(String s, double fallback) {
        if (s == null) return fallback;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? fallback : d;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Four numbers separated by sep, or null. */
    private static double[] numbers(String s, String sep) {
        if (s == null) return null;
        String[] parts = s.split(sep);
        if (parts.length != 4) return null;
        double[] v = new double[4];
        for (int i = 0; i < 4; i++) {
            v[i] = number(parts[i], Double.NaN);
            if (Double.isNaN(v[i])) return null;
        }
        return v;
    }

    /** {south, west, north, east} when those are coordinates in range and in order, else null. */
    private static double[] box(double south, double west, double north, double east) {
        if (!validLat(south) || !validLat(north) || !validLon(west) || !validLon(east)) return null;
        if (south > north || west > east) return null;
        return new double[]{south, west, north, east};
    }

    private static double[] latLon(Map<String, String> p) {
        double lat = number(p.get("LATITUDE"), Double.NaN);
        double lon = number(p.get("LONGITUDE"), Double.NaN);
        return validLat(lat) && validLon(lon) ? new double[]{lat, lon} : null;
    }

    private static boolean validLat(double v) {
        return v >= -90 && v <= 90;
    }

    private static boolean validLon(double v) {
        return v >= -180 && v <= 180;
    }

    private static boolean inside(double[] box, double lat, double lon) {
        return lat >= box[0] && lat <= box[2] && lon >= box[1] && lon <= box[3];
    }

    private static boolean intersects(double[] a, double[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    // --- distances in metres, on a plane tangent at the first point (fine at these scales)

    private static double[] local(double lat0, double lon0, double[] pt) {
        return new double[]{(pt[1] - lon0) * M_PER_DEG * Math.cos(Math.toRadians(lat0)), (pt[0] - lat0) * M_PER_DEG};
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double[] d = local(lat1, lon1, new double[]{lat2, lon2});
        return Math.hypot(d[0], d[1]);
    }

    /** Distance from the point to the line (or to the zone: 0 inside it). */
    private static double distance(double lat, double lon, double[][] pts, boolean polygon) {
        double[][] q = new double[pts.length][];
        for (int i = 0; i < pts.length; i++) q[i] = local(lat, lon, pts[i]);
        if (polygon) {
            boolean in = false;
            for (int i = 0, j = q.length - 1; i < q.length; j = i++) {
                if ((q[i][1] > 0) != (q[j][1] > 0) && 0 < (q[j][0] - q[i][0]) * (0 - q[i][1]) / (q[j][1] - q[i][1]) + q[i][0])
                    in = !in;
            }
            if (in) return 0;
        }
        double best = q.length == 1 ? Math.hypot(q[0][0], q[0][1]) : Double.MAX_VALUE;
        for (int i = 1; i < q.length; i++) {
            double[] a = q[i - 1], b = q[i];
            double dx = b[0] - a[0], dy = b[1] - a[1];
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len));
            best = Math.min(best, Math.hypot(a[0] + t * dx, a[1] + t * dy));
        }
        return best;
    }

    // --- HTTP

    /** Query and form body (application/x-www-form-urlencoded, as loopj's RequestParams posts). */
    private static Map<String, String> params(Exchange ex) {
        Map<String, String> p = new HashMap<>();
        decode(ex.query, p);
        decode(new String(ex.body, StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(Exchange ex, int code, String type, byte[] body) {
        ex.code = code;
        ex.type = type;
        ex.out = body;
    }
}
