/*
 * Request handlers of the portal server stand-in, one per request type of RequestLoader.run.
 * Each writes the reply body and returns the status byte (0 = OK, else the client's error code).
 * Answers are computed from the request and the place table; what users post is kept in memory.
 */
package portal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.pridatra.lp.util.Address;

public class Handlers {

    static final int CATEGORY_HASH = 1001;
    static final int COUNTRY_HASH = 2002;
    static final int PAGE_SIZE = 10;

    /** One request: query parameters (first value of each name) and payload. */
    static class Req {
        Map<String, String> q = new HashMap<String, String>();
        byte[] payload;

        String s(String name) {
            String v = q.get(name);
            return v == null ? "" : v;
        }

        boolean has(String name) {
            return q.containsKey(name) && q.get(name).length() > 0;
        }

        int i(String name, int def) {
            return has(name) ? Integer.parseInt(q.get(name).trim()) : def;
        }

        /** The user number: user= without its 10-character code. */
        String userNumber() {
            String u = s("user");
            return u.length() > 10 ? u.substring(0, u.length() - 10) : u;
        }

        DataInputStream body() {
            return new DataInputStream(new ByteArrayInputStream(payload == null ? new byte[0] : payload));
        }
    }

    /** A destination waiting for its recipient. */
    static class Sent {
        String from;
        Codec.Fav dest;
    }

    /**
     * Envelope status byte to answer the next request of a command with (once), instead of its reply:
     * 'F' (with a text), '=', or a plain error code; for tests of the client's error handling.
     */
    public final Map<String, Integer> failNext = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    /**
     * Server messages: {title, text} or {title, text, message type}; type 2 adds the number of
     * upgrades and the upgrade address, type 4 its optional pairs {text to copy, button label} and
     * {phone number, button label}. The id of each is its index + 1.
     */
    public final List<String[]> messages = new ArrayList<String[]>();
    public final Map<String, Map<Integer, Codec.Fav>> favourites = new HashMap<String, Map<Integer, Codec.Fav>>();
    public final Map<String, List<Sent>> inbox = new HashMap<String, List<Sent>>();
    public final Map<String, List<int[]>> positions = new HashMap<String, List<int[]>>();
    public final Map<String, List<byte[]>> trips = new HashMap<String, List<byte[]>>();
    /** Web portal passwords by user number. */
    public final Map<String, String> passwords = new HashMap<String, String>();
    public final Map<Integer, List<int[]>> routes = new HashMap<Integer, List<int[]>>();
    private int lastRoute = 0;
    /** Trial days the comcheck2 reply offers (0: no trial button); the trial itself is refused. */
    public int trialDays = 0;

    Handlers() {
        messages.add(new String[] { "Velkommen",
            "Du er koblet til en lokal stand-in for portalserveren. Søk, kart og ruter beregnes fra en liten tabell over steder rundt Oslo." });
    }

    synchronized boolean hasMessagesAfter(int mid) {
        return mid < messages.size();
    }

    synchronized int handle(int type, Req r, DataOutputStream out) throws IOException {
        switch (type) {
            case 1: return addressLookup(r, out);
            case 2: return coord(r, out);
            case 3: return crossing(r, out);
            case 4: return altPos(r, out);
            case 5: return sync(r, out);
            case 6:
            case 7: return route(r, out);
            case 8: return routeInfo(r, out);
            case 9: return mapComplete(r, out);
            case 10: return traffic(r, out);
            case 11: return trafficDetails(r, out);
            case 13: return message(r, out);
            case 15: return localSearch(r, out);
            case 16: return subscriptionInfo(r, out);
            case 17: return ywp(r, out);
            case 18: return reportPos(r, out);
            case 20: return comCheck(out);
            case 22: return position(r, out);
            case 23: return destDetails(r, out);
            case 24: return transferSend(r, out);
            case 25: return transferGet(r, out);
            case 26: return tripReport(r, out);
            case 29: return eula(out);
            case 30: return service(r, out);
            case 31: return weather(r, out);
            case 32: return tiles(r, out);
            case 33: return notification(r, out);
            default: return 30;
        }
    }

    // ---- searches ----------------------------------------------------------------------------

    /** True when a row lies in the asked town, region or postal area; empty asks match all. */
    private static boolean inTown(Places.Row row, String town, String postal) {
        if (postal.length() > 0 && !row.postal.startsWith(postal.trim()))
            return false;
        return Places.matches(row.town, town) || Places.matches(row.region, town);
    }

    /** Writes an address group: total, refine, preselected, message, items. */
    private static void addrGroup(DataOutputStream out, List<Object[]> hits) throws IOException {
        int total = Math.min(hits.size(), 20);
        Codec.shorts(out, total, hits.size() > 20 ? 1 : 0, total == 1 ? 0 : -1);
        Codec.opt(out, null);
        for (int i = 0; i < total; i++) {
            Object[] h = hits.get(i);
            ((Address) h[0]).write(out);
            Codec.str(out, (String) h[1]);
            Codec.str(out, (String) h[2]);
            Codec.ints(out, (Integer) h[3], (Integer) h[4]);
        }
    }

    private static Object[] hit(Address a, String name, String label, int lat, int lon) {
        return new Object[] { a, name, label, lat, lon };
    }

    /**
     * adr3: streets (with an interpolated house number) or towns matching the form. The form sends
     * a postal code typed in the place field as city= and the house number inside street=.
     */
    private int addressLookup(Req r, DataOutputStream out) throws IOException {
        String town = r.s("city"), street = r.s("street"), number = r.s("number").trim(), postal = r.s("postal");
        if (town.trim().matches("\\d+")) {
            postal = town.trim();
            town = "";
        }
        Matcher typed = Pattern.compile("^(.+?)\\s+(\\d+\\s?[A-Za-z]?)$").matcher(street.trim());
        if (number.isEmpty() && typed.find()) {
            street = typed.group(1);
            number = typed.group(2);
        }
        int nearLat = 0, nearLon = 0;
        boolean near = town.startsWith("__myCurrentLocation,");
        if (near) {
            String[] p = town.split(",");
            nearLat = Integer.parseInt(p[1].trim());
            nearLon = Integer.parseInt(p[2].trim());
            town = "";
        }
        List<Object[]> hits = new ArrayList<Object[]>();
        for (Places.Row row : Places.ROWS) {
            boolean isStreet = street.trim().length() > 0;
            if (row.kind != (isStreet ? 'S' : 'C') || !inTown(row, town, postal))
                continue;
            if (isStreet && !Places.matches(row.name, street))
                continue;
            if (near && Places.dist(nearLat, nearLon, row.lat, row.lon) > 30000)
                continue;
            Address a = row.address();
            int[] p = { row.lat, row.lon };
            if (isStreet) {
                Matcher m = Pattern.compile("^(\\d+)").matcher(number);
                p = Places.numberPoint(row, m.find() ? Integer.parseInt(m.group(1)) : 0);
                a.houseNumber = number;
            }
            Object[] h = hit(a, a.getDisplayName(), (row.postal + " " + row.town).trim(), p[0], p[1]);
            if (row.name.equalsIgnoreCase(isStreet ? street.trim() : town.trim()))
                hits.add(0, h);
            else
                hits.add(h);
        }
        if (hits.isEmpty())
            return street.trim().length() > 0 ? 22 : 20;
        boolean exact = r.has("forceOneHit");
        addrGroup(out, exact ? hits.subList(0, 1) : hits);
        return 0;
    }

    /** crossing3: where two streets of a town cross. */
    private int crossing(Req r, DataOutputStream out) throws IOException {
        List<Object[]> hits = new ArrayList<Object[]>();
        for (Places.Row a : Places.ofKind('S')) {
            if (!Places.matches(a.name, r.s("street1")) || !inTown(a, r.s("city"), ""))
                continue;
            for (Places.Row b : Places.ofKind('S')) {
                if (b == a || !b.town.equals(a.town) || !Places.matches(b.name, r.s("street2")))
                    continue;
                int[] p = meet(a, b);
                if (p == null)
                    continue;
                Address addr = a.address();
                addr.street = a.name + " / " + b.name;
                hits.add(hit(addr, addr.street, (a.postal + " " + a.town).trim(), p[0], p[1]));
            }
        }
        if (hits.isEmpty())
            return 22;
        addrGroup(out, hits);
        return 0;
    }

    /** Where two streets cross, or null. */
    private static int[] meet(Places.Row a, Places.Row b) {
        double k = Math.cos(Math.toRadians(a.lat / 1e5));
        double ax = a.lon * k, ay = a.lat, adx = (a.lon2 - a.lon) * k, ady = a.lat2 - a.lat;
        double bx = b.lon * k, by = b.lat, bdx = (b.lon2 - b.lon) * k, bdy = b.lat2 - b.lat;
        double d = adx * bdy - ady * bdx;
        if (d != 0) {
            double t = ((bx - ax) * bdy - (by - ay) * bdx) / d;
            double u = ((bx - ax) * ady - (by - ay) * adx) / d;
            if (t >= 0 && t <= 1 && u >= 0 && u <= 1)
                return new int[] { (int) (a.lat + t * ady), (int) (a.lon + t * (a.lon2 - a.lon)) };
        }
        return null;
    }

    /** Degrees from free text: "59.91", "59,91", "59 54.8", "59°54'48\"N", "V 10.5" ... */
    static double parseDegrees(String text) {
        String t = text.trim().toUpperCase().replace(',', '.');
        double sign = t.matches(".*[SWV].*") || t.startsWith("-") ? -1 : 1;
        Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(t);
        double value = 0, unit = 1;
        int parts = 0;
        while (m.find() && parts < 3) {
            value += Double.parseDouble(m.group()) / unit;
            unit *= 60;
            parts++;
        }
        return parts == 0 ? Double.NaN : sign * value;
    }

    /** coord: the typed coordinate, x = longitude and y = latitude. */
    private int coord(Req r, DataOutputStream out) throws IOException {
        double lon = parseDegrees(r.s("x")), lat = parseDegrees(r.s("y"));
        if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180)
            return 40;
        Codec.ints(out, (int) Math.round(lat * 1e5), (int) Math.round(lon * 1e5));
        return 0;
    }

    private static String dms(int v, String pos, String neg) {
        double d = Math.abs(v / 1e5);
        int deg = (int) d;
        double min = (d - deg) * 60;
        int whole = (int) min;
        return String.format(Locale.ROOT, "%s %d\u00b0%02d'%04.1f\"", v < 0 ? neg : pos, deg, whole, (min - whole) * 60);
    }

    /** altPos: the position in other notations. */
    private int altPos(Req r, DataOutputStream out) throws IOException {
        int lat = r.i("la", 0), lon = r.i("lo", 0);
        Codec.str(out, dms(lat, "N", "S") + " " + dms(lon, "Ø", "V") + "\n"
            + String.format(Locale.ROOT, "%.5f, %.5f", lat / 1e5, lon / 1e5));
        return 0;
    }

    /** pos: reverse geocoding of a position. */
    private int position(Req r, DataOutputStream out) throws IOException {
        Places.reverse(r.i("la", 0), r.i("lo", 0)).write(out);
        return 0;
    }

    private static final int[] COLORS = { 0x2E7D32, 0xC62828, 0x6A1B9A, 0x1565C0, 0x00838F, 0x2E7D32, 0xD84315, 0x5D4037, 0xB71C1C };

    private static byte[] categoryIcon(int code) {
        int i = Arrays.binarySearch(Places.CATEGORY_CODES, code);
        return i < 0 ? Painter.icon(0x616161, "?") : Painter.icon(COLORS[i], Places.CATEGORY_NAMES[i].substring(0, 1));
    }

    /** Distance along a route to its point nearest a position: {metres off route, metres along}. */
    private static int[] alongRoute(List<int[]> path, int lat, int lon) {
        int[] best = { Integer.MAX_VALUE, 0 };
        int along = 0;
        for (int i = 0; i + 1 < path.size(); i++) {
            int[] a = path.get(i), b = path.get(i + 1);
            int[] p = Places.onSegment(a[0], a[1], b[0], b[1], lat, lon, 0);
            if (p[0] < best[0])
                best = new int[] { p[0], along + Places.dist(a[0], a[1], p[1], p[2]) };
            along += Places.dist(a[0], a[1], b[0], b[1]);
        }
        return best;
    }

    /** localSearch2: businesses (or speed cameras) of a category near a position or a route. */
    private int localSearch(Req r, DataOutputStream out) throws IOException {
        int category = Places.category(r.i("cn", 0));
        List<int[]> path = r.has("sp") ? routes.get(r.i("sp", 0)) : null;
        if (r.has("sp") && path == null)
            return 14;
        int lat = r.i("la", 0), lon = r.i("lo", 0);
        List<Object[]> found = new ArrayList<Object[]>();
        for (Places.Row row : Places.ROWS) {
            if ((row.kind != 'P' && row.kind != 'K') || row.category != category || !Places.matches(row.name, r.s("bn")))
                continue;
            int[] d = path != null ? alongRoute(path, row.lat, row.lon) : new int[] { Places.dist(lat, lon, row.lat, row.lon), 0 };
            if (d[0] <= (path != null ? 500 : 25000))
                found.add(new Object[] { d[path != null ? 1 : 0], row, d[1] });
        }
        Collections.sort(found, (a, b) -> (Integer) a[0] - (Integer) b[0]);
        found = found.subList(0, Math.min(found.size(), 25));
        boolean cameras = category == 5200;
        out.writeByte(1);
        Codec.img16(out, categoryIcon(category));
        out.writeByte(0);
        out.writeShort(found.size());
        out.writeInt(path != null ? r.i("sp", 0) : -1);
        out.writeByte(path != null ? 0 : 1);
        if (path == null)
            Codec.ints(out, lat, lon, 25000);
        out.writeByte(0);
        out.writeShort(600);
        String name = Places.categoryName(category);
        Codec.str(out, name == null ? "treff" : name.toLowerCase());
        Codec.opt(out, found.isEmpty() ? "Ingen treff i nærheten av #destName." : null);
        for (Object[] f : found) {
            Places.Row row = (Places.Row) f[1];
            Codec.str(out, row.name);
            Codec.bytes(out, 0, cameras ? 1 : 0, 1);
            Codec.opt(out, cameras ? "1#" + row.number + "#300#" + row.max + ",45" : null);
            Codec.str(out, cameras ? "Fotoboks" : name);
            Codec.str(out, row.phone);
            Codec.str(out, null);
            out.writeInt(0);
            Codec.opt(out, cameras ? null : row.text());
            Codec.optAddress(out, cameras ? null : row.address());
            Codec.ints(out, row.lat, row.lon);
            out.writeByte(0);
            if (path != null) {
                out.writeShort(Math.min(32767, (Integer) f[2]));
                out.writeByte(0);
            }
        }
        return 0;
    }

    /**
     * ywp5: people (type 0) or businesses (type 1) by name, trade or phone number, town and street;
     * a search for a category with trades (and only its businesses found) first offers the trades,
     * each sent back as qualifier=.
     */
    private int ywp(Req r, DataOutputStream out) throws IOException {
        boolean people = r.i("type", 1) == 0;
        String what = r.s("name") + (r.has("name2") ? " " + r.s("name2") : "");
        String phone = what.replaceAll("\\D", "").replaceFirst("^0", "");    // the form sends "+47..." as "0..."
        List<Places.Row> hits = new ArrayList<Places.Row>();
        for (Places.Row row : Places.ofKind(people ? 'W' : 'P')) {
            String trade = people ? "" : String.valueOf(Places.categoryName(row.category));
            boolean named = Places.matches(row.name, what) || Places.matches(trade, what)
                || (row.name.toLowerCase().contains(what.trim().toLowerCase())) || (phone.length() > 0 && row.phone.equals(phone));
            if (named && Places.matches(trade + " " + row.name, r.s("activity")) && inTown(row, r.s("city"), r.s("postalCode"))
                && Places.matches(row.street, r.s("street")) && (!r.has("number") || row.number.equals(r.s("number").trim()))
                && Places.matches(row.name, r.s("qualifier")))
                hits.add(row);
        }
        List<String[]> trades = new ArrayList<String[]>();
        for (String t : Places.TRADES) {
            String[] ct = t.split("\\|");
            int code = Integer.parseInt(ct[0]);
            if (!people && !r.has("qualifier") && !hits.isEmpty() && Places.matches(Places.categoryName(code), what)
                && hits.stream().allMatch(h -> h.category == code))
                trades.add(ct);
        }
        if (r.has("la")) {
            final int lat = r.i("la", 0), lon = r.i("lo", 0);
            Collections.sort(hits, (a, b) -> Places.dist(lat, lon, a.lat, a.lon) - Places.dist(lat, lon, b.lat, b.lon));
        }
        int pages = Math.max(1, (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, r.i("page", 1)), pages);
        List<Places.Row> shown = hits.subList((page - 1) * PAGE_SIZE, Math.min(hits.size(), page * PAGE_SIZE));
        out.writeByte(1);
        Codec.img16(out, Painter.icon(people ? 0x1565C0 : 0x2E7D32, people ? "P" : "F"));
        out.writeByte(0);
        Codec.str(out, "ywp-" + (people ? "p" : "f") + "-" + Integer.toHexString((what + r.s("city")).hashCode()));
        out.writeShort(trades.size());
        if (!trades.isEmpty())
            Codec.opt(out, "Velg bransje");
        for (String[] t : trades) {
            Codec.str(out, t[1]);
            out.writeByte(0);
            Codec.str(out, hits.stream().filter(h -> Places.matches(h.name, t[1])).count() + " treff");
            Codec.str(out, t[1]);
        }
        out.writeBoolean(!r.has("la"));
        Codec.shorts(out, hits.size(), page, pages, shown.size());
        for (Places.Row row : shown) {
            out.writeBoolean(people);          // kind 0 = person, 1 = company (SearchForm.onEvent)
            Codec.str(out, row.key());
            Codec.opt(out, row.name);
            out.writeByte(0);
            Codec.opt(out, people ? null : Places.categoryName(row.category));
            Codec.opt(out, row.text());
            Codec.opt(out, null);
            out.writeShort(people ? 0 : 1);
            Codec.opt(out, row.phone.length() > 0 ? row.phone : null);
            Codec.str(out, row.text());
            Codec.optAddress(out, row.address());
            out.writeBoolean(true);
            Codec.ints(out, row.lat, row.lon);
            out.writeBoolean(false);
        }
        Codec.str(out, hits.isEmpty() ? "Ingen treff." : hits.size() + " treff i stand-in-katalogen.");
        return 0;
    }

    /** destDetails5: address, phone, a map picture and travel distances for one place. */
    private int destDetails(Req r, DataOutputStream out) throws IOException {
        Places.Row row = r.has("ywpId") ? Places.byKey(r.s("ywpId")) : null;
        boolean hasPos = r.has("la");
        int lat = hasPos ? r.i("la", 0) : row != null ? row.lat : 0;
        int lon = hasPos ? r.i("lo", 0) : row != null ? row.lon : 0;
        hasPos |= row != null;
        Address addr = row != null ? row.address() : hasPos ? Places.reverse(lat, lon) : null;
        out.writeBoolean(true);
        Codec.optAddress(out, addr);
        Codec.opt(out, row != null && row.phone.length() > 0 ? row.phone : null);
        Codec.opt(out, row != null ? row.web() : null);
        out.writeInt(0);
        Codec.str(out, addr != null ? addr.getText() : null);
        int size = r.i("iw", 0);
        out.writeBoolean(hasPos && size > 0);
        if (hasPos && size > 0) {
            out.writeShort(3600);
            Codec.bytes32(out, Painter.thumb(lat, lon, size, (int) Long.parseLong(r.has("borderCol") ? r.s("borderCol") : "0", 16)));
        }
        boolean place = r.has("ga") && hasPos;
        out.writeBoolean(place);
        if (place) {
            Address a = Places.reverse(lat, lon);
            Codec.opt(out, a.getDisplayName().length() > 0 ? a.getDisplayName() : Places.placeName(lat, lon));
            a.write(out);
        }
        Codec.bytes32(out, null);
        boolean from = r.has("fla") && hasPos;
        int d = from ? Places.dist(r.i("fla", 0), r.i("flo", 0), lat, lon) : -1;
        Codec.ints(out, d, from ? seconds(d, carSpeed(d)) : -1, d, from ? seconds(d, 4) : -1);
        return 0;
    }

    // ---- routes --------------------------------------------------------------------------------

    /** Speed in km/h (even, as the wire halves it) for a leg of this length. */
    static int carSpeed(int metres) {
        return metres < 5000 ? 50 : metres < 30000 ? 70 : 90;
    }

    static int seconds(int metres, int kmh) {
        return 36 * metres / (kmh * 10);
    }

    /** The start and destination points of a route request: {lat, lon} each. */
    private static List<int[]> stops(Req r) {
        List<int[]> p = new ArrayList<int[]>();
        p.add(new int[] { r.i("fla", 0), r.i("flo", 0) });
        int n = r.i("ndest", 0);
        for (int i = 0; i < n; i++)
            p.add(new int[] { r.i("la" + i, 0), r.i("lo" + i, 0) });
        return p;
    }

    /** Name of the road towards destination i: its street, the nearest street, or its town. */
    private static String legName(Req r, int i, int[] to) {
        if (r.has("sn" + i))
            return r.s("sn" + i);
        Places.Row s = Places.nearest('S', to[0], to[1]);
        return Places.onStreet(s, to[0], to[1])[0] <= 300 ? s.name : "vei mot " + Places.placeName(to[0], to[1]);
    }

    /** Turn code for a change of bearing at a via point: continue, keep, turn or U-turn, with side. */
    private static int turnCode(int in, int outBearing) {
        int delta = ((outBearing - in) % 360 + 540) % 360 - 180;
        int side = delta > 0 ? 2 : 1;
        int a = Math.abs(delta);
        return a < 20 ? 40 : a < 45 ? 16 | side : a < 150 ? 8 | side : 28 | 1;
    }

    /**
     * route4 / reroute4: straight legs from the start through every destination. Segment i starts
     * at stop i with an instruction (continue, then a turn at each via point, then the
     * destination), shape points split the legs into VarInt steps. The map tiles along the route
     * follow, the first mcs of them (the rest come with mapcompl).
     */
    private int route(Req r, DataOutputStream out) throws IOException {
        List<int[]> p = stops(r);
        int n = p.size() - 1;
        if (n < 1)
            return 12;
        if (n > 100)
            return 11;
        boolean walk = r.i("rm", 0) == 7;
        int id = lastRoute % 127 + 1;
        lastRoute = id;
        List<int[]> path = new ArrayList<int[]>();
        int[] steps = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            int[] a = p.get(i), b = p.get(Math.min(i + 1, n));
            if (Places.dist(a[0], a[1], b[0], b[1]) > 2000000)
                return 11;
            // Shape points at most 0.03 degrees apart, as along a real road: the client's
            // projection on a leg (GeoPoint.projectionPercent) overflows int on longer legs.
            steps[i] = Math.max(1, (Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) + 2999) / 3000);
            for (int j = 0; j < steps[i]; j++)
                path.add(new int[] { a[0] + (int) ((long) (b[0] - a[0]) * j / steps[i]), a[1] + (int) ((long) (b[1] - a[1]) * j / steps[i]) });
        }
        routes.put(id, path);
        out.writeByte(id);
        Codec.str(out, "stand-in");
        out.writeShort(0);
        out.writeByte(n);
        Codec.shorts(out, n + 1, n + 1);
        out.writeInt(path.size());
        int k = 0, prevBearing = 0;
        for (int i = 0; i <= n; i++) {
            int[] a = p.get(i), b = p.get(Math.min(i + 1, n));
            String name = legName(r, Math.min(i, n - 1), b);
            int bearing = Places.bearing(a[0], a[1], b[0], b[1]);
            int code = i == 0 ? 40 : i == n ? 44 : turnCode(prevBearing, bearing);
            prevBearing = bearing;
            Codec.ints(out, a[0], a[1]);
            Codec.str(out, name);
            Codec.bytes(out, 1, (walk ? 4 : carSpeed(Places.dist(a[0], a[1], b[0], b[1]))) / 2, 0, code);
            Codec.str(out, null);
            Codec.str(out, null);
            Codec.bytes(out, i - 1, 0, 0);
            Codec.str(out, name);
            out.writeShort(steps[i] - 1);
            for (int j = k + 1; j < k + steps[i]; j++) {
                Codec.varInt(out, path.get(j)[0] - path.get(j - 1)[0]);
                Codec.varInt(out, path.get(j)[1] - path.get(j - 1)[1]);
            }
            k += steps[i];
        }
        Codec.ints(out, path.stream().mapToInt(q -> q[0]).min().getAsInt(), path.stream().mapToInt(q -> q[1]).min().getAsInt(),
            path.stream().mapToInt(q -> q[0]).max().getAsInt(), path.stream().mapToInt(q -> q[1]).max().getAsInt());
        out.writeBoolean(true);
        maps(out, cells(path), 0, r.i("mcs", 100) - 1);
        return 0;
    }

    /** Map tile size, degrees times 100 000 (about 550 m square at Oslo). */
    static final int TILE_LAT = 500, TILE_LON = 1000;

    /** The tiles along a path in route order, {row, col}: the cells it passes and their neighbours. */
    static List<int[]> cells(List<int[]> path) {
        List<int[]> cells = new ArrayList<int[]>();
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (int i = 0; i < path.size(); i++) {
            int[] a = path.get(i), b = path.get(Math.min(i + 1, path.size() - 1));
            int n = 1 + Math.max(Math.abs(b[0] - a[0]) / (TILE_LAT / 2), Math.abs(b[1] - a[1]) / (TILE_LON / 2));
            for (int j = 0; j <= n; j++) {
                int row = Math.floorDiv(a[0] + (b[0] - a[0]) * j / n, TILE_LAT), col = Math.floorDiv(a[1] + (b[1] - a[1]) * j / n, TILE_LON);
                for (int k = 0; k < 9; k++)
                    if (seen.add((row + k / 3 - 1) + "," + (col + k % 3 - 1)))
                        cells.add(new int[] { row + k / 3 - 1, col + k % 3 - 1 });
            }
        }
        return cells;
    }

    /** Map block (MapBlock) with the tiles first..last of the cells; those after last are left to mapcompl. */
    private static void maps(DataOutputStream out, List<int[]> cells, int first, int last) throws IOException {
        int n = cells.size();
        last = Math.min(last, n - 1);
        Codec.shorts(out, first, last, n, n - 1 - last, 0);
        for (int i = first; i <= last; i++)
            tile(out, cells.get(i)[0], cells.get(i)[1]);
    }

    /**
     * TileData of a cell: its ground as a closed area (style 10), then each street of the place
     * table crossing it as a road line (style 1 for long streets, else 2).
     */
    private static void tile(DataOutputStream out, int row, int col) throws IOException {
        int minLat = row * TILE_LAT, minLon = col * TILE_LON;
        List<Places.Row> streets = new ArrayList<Places.Row>();
        for (Places.Row s : Places.ofKind('S'))
            if (new java.awt.geom.Line2D.Double(s.lon, s.lat, s.lon2, s.lat2).intersects(minLon, minLat, TILE_LON, TILE_LAT))
                streets.add(s);
        java.io.ByteArrayOutputStream blob = new java.io.ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(blob);
        b.writeShort(1 + streets.size());
        Codec.bytes(b, 2, 10);
        Codec.varInt(b, 4);
        Codec.shorts(b, 0, 0);
        for (int[] d : new int[][] { { TILE_LAT, 0 }, { 0, TILE_LON }, { -TILE_LAT, 0 } }) {
            Codec.varInt(b, d[0]);
            Codec.varInt(b, d[1]);
        }
        for (Places.Row s : streets) {
            Codec.bytes(b, 1, s.max >= 150 ? 1 : 2);
            Codec.varInt(b, 2);
            Codec.shorts(b, s.lat - minLat, s.lon - minLon);
            Codec.varInt(b, s.lat2 - s.lat);
            Codec.varInt(b, s.lon2 - s.lon);
        }
        Codec.ints(out, minLat, minLon, minLat + TILE_LAT, minLon + TILE_LON);
        out.writeShort(blob.size());
        blob.writeTo(out);
    }

    /** routeInfo1: distance and time from the start to each destination along the legs. */
    private int routeInfo(Req r, DataOutputStream out) throws IOException {
        List<int[]> p = stops(r);
        boolean walk = r.i("rm", 0) == 7;
        out.writeByte(p.size() - 1);
        int dist = 0, time = 0;
        for (int i = 1; i < p.size(); i++) {
            int[] a = p.get(i - 1), b = p.get(i);
            int d = Places.dist(a[0], a[1], b[0], b[1]);
            dist += d;
            time += seconds(d, walk ? 4 : carSpeed(d));
            out.writeByte(0);
            Codec.ints(out, dist, time);
            Codec.optAddress(out, r.has("ga" + (i - 1)) ? Places.reverse(b[0], b[1]) : null);
        }
        return 0;
    }

    /** mapcompl: the tiles fmid..lmid along the last route. */
    private int mapComplete(Req r, DataOutputStream out) throws IOException {
        List<int[]> path = routes.get(lastRoute);
        if (path == null)
            return 12;
        maps(out, cells(path), r.i("fmid", 0), r.i("lmid", 0));
        return 0;
    }

    // ---- traffic, weather, tiles ---------------------------------------------------------------

    private static final String[] TRAFFIC = { "", "Veiarbeid", "Trafikkulykke", "Kø", "Glatt føre", "Dyr i veibanen",
        "Lyssignal ute av drift", "Fartskontroll" };

    /** Message type of a street today (0 = no message), the same all day for everyone. */
    private static int trafficType(Places.Row s) {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        int h = Math.abs((s.name + day).hashCode());
        return h % 3 == 0 ? 1 + h / 3 % 7 : 0;
    }

    private static String summary(Places.Row s) {
        return TRAFFIC[trafficType(s)] + " i " + s.name + ", " + s.town;
    }

    private static String description(Places.Row s) {
        return TRAFFIC[trafficType(s)] + " meldt i " + s.name + " (" + s.town + "). Beregn ekstra tid.";
    }

    /** traffic5: today's messages for the streets in the asked area or along the asked route. */
    private int traffic(Req r, DataOutputStream out) throws IOException {
        List<int[]> path = r.has("sp") ? routes.get(r.i("sp", 0)) : null;
        if (r.has("sp") && path == null)
            return 14;
        int mask = r.i("tf", -1);
        List<Places.Row> hits = new ArrayList<Places.Row>();
        List<int[]> along = new ArrayList<int[]>();
        for (Places.Row s : Places.ofKind('S')) {
            int type = trafficType(s);
            if (type == 0 || (mask & (1 << type)) == 0)
                continue;
            int lat = (s.lat + s.lat2) / 2, lon = (s.lon + s.lon2) / 2;
            if (path != null) {
                int[] d = alongRoute(path, lat, lon);
                if (d[0] > 500)
                    continue;
                along.add(d);
            } else if (lat < r.i("mila", 0) || lat > r.i("mala", 0) || lon < r.i("milo", 0) || lon > r.i("malo", 0)) {
                continue;
            }
            hits.add(s);
        }
        out.writeBoolean(path != null);
        if (path != null) {
            out.writeInt(r.i("sp", 0));
            Codec.shorts(out, 300, 0);
            out.writeBoolean(false);
        }
        out.writeShort(hits.size());
        for (int i = 0; i < hits.size(); i++) {
            Places.Row s = hits.get(i);
            out.writeInt(1000 + s.index);
            if (path != null) {
                Codec.opt(out, summary(s));
                Codec.opt(out, description(s));
            }
            Codec.bytes(out, trafficType(s), 0);
            Codec.str(out, summary(s));
            out.writeInt(6 * 3600);
            Codec.bytes(out, 0, 0);
            if (path != null) {
                int len = Places.dist(s.lat, s.lon, s.lat2, s.lon2);
                out.writeInt(Math.max(0, along.get(i)[1] - len / 2));
                Codec.shorts(out, Math.max(1, len / 100), 20, 10);
            }
            Codec.bytes(out, 'L', 2);
            Codec.ints(out, s.lat, s.lon);
            out.writeByte(0);
            Codec.ints(out, s.lat2, s.lon2);
            out.writeByte(0);
        }
        return 0;
    }

    /** details: summary and description of the asked message ids. */
    private int trafficDetails(Req r, DataOutputStream out) throws IOException {
        String[] ids = r.s("ids").split(",");
        List<Places.Row> rows = new ArrayList<Places.Row>();
        for (int i = 1; i < ids.length; i++) {
            int index = Integer.parseInt(ids[i].trim()) - 1000;
            if (index >= 0 && index < Places.ROWS.size() && Places.ROWS.get(index).kind == 'S' && trafficType(Places.ROWS.get(index)) > 0)
                rows.add(Places.ROWS.get(index));
        }
        out.writeByte(rows.size());
        for (Places.Row s : rows) {
            out.writeInt(1000 + s.index);
            Codec.str(out, summary(s));
            Codec.str(out, description(s));
        }
        return 0;
    }

    private static final String[] WEATHER = { "Sol", "Lettskyet", "Skyet", "Regn", "Snø" };

    /** weather: a picture of today's weather at the position, worked out from place and date. */
    private int weather(Req r, DataOutputStream out) throws IOException {
        int lat = r.i("la", 0), lon = r.i("lo", 0);
        Calendar now = Calendar.getInstance();
        int h = Math.abs((lat / 10000 * 31 + lon / 10000) * 367 + now.get(Calendar.DAY_OF_YEAR));
        int month = now.get(Calendar.MONTH);
        int temperature = (int) Math.round(6 - 12 * Math.cos((month + 0.5) / 6.0 * Math.PI) - (lat / 1e5 - 59.9) * 1.5) + h % 7 - 3;
        int condition = h % 4;
        if (condition == 3 && temperature <= 0)
            condition = 4;
        String place = Places.placeName(lat, lon);
        int w = Math.max(80, Math.min(r.i("iw", 160), 600));
        Codec.opt(out, r.has("gln") ? place : null);
        Codec.bytes32(out, Painter.weather(place, WEATHER[condition], condition, temperature, w, Math.max(56, w / 3),
            (int) Long.parseLong(r.has("bg") ? r.s("bg") : "ffffff", 16) & 0xFFFFFF));
        return 0;
    }

    /** True when a street with a traffic message today has its middle (where traffic5 places it) in the tile. */
    private static boolean hasTraffic(int col, int row, int scale, int size) {
        for (Places.Row s : Places.ofKind('S'))
            if (trafficType(s) > 0 && Math.floor(Painter.mapX((s.lon + s.lon2) / 2, scale) / size) == col
                && Math.floor(Painter.mapY((s.lat + s.lat2) / 2, scale) / size) == row)
                return true;
        return false;
    }

    /**
     * tiles: the asked tiles (mt=col,row_col,row...) or all tiles covering w x h around the
     * position, drawn at the asked scale; the scale and map type are echoed.
     */
    private int tiles(Req r, DataOutputStream out) throws IOException {
        int size = 256;
        int scale = r.i("z", 0) > 0 ? r.i("z", 0) : 1024;
        List<int[]> keys = new ArrayList<int[]>();
        if (r.has("mt")) {
            for (String k : r.s("mt").split("_")) {
                String[] cr = k.split(",");
                keys.add(new int[] { Integer.parseInt(cr[0].trim()), Integer.parseInt(cr[1].trim()) });
            }
        } else {
            double cx = Painter.mapX(r.i("lo", 0), scale), cy = Painter.mapY(r.i("la", 0), scale);
            int w = r.i("w", 240), h = r.i("h", 320);
            for (int c = (int) Math.floor((cx - w / 2.0) / size); c <= (int) Math.floor((cx + w / 2.0) / size); c++)
                for (int row = (int) Math.floor((cy - h / 2.0) / size); row <= (int) Math.floor((cy + h / 2.0) / size); row++)
                    keys.add(new int[] { c, row });
        }
        if (keys.size() > 40)
            keys = keys.subList(0, 40);
        out.writeShort(keys.size());
        out.writeInt(scale);
        Codec.bytes(out, r.i("type", 0), 1);
        Codec.opt(out, "Portal stand-in");
        out.writeByte(0);
        Codec.opt(out, null);
        Codec.str(out, null);
        Codec.bytes(out, 0, 0, 0);
        Codec.bytes(out, 1, r.i("type", 0));
        Codec.ints(out, 256, 4194304);
        for (int[] k : keys) {
            out.writeInt(k[0]);
            out.writeInt(k[1]);
            out.writeInt(Painter.latAt(k[1] * (double) size + size / 2.0, scale));
            out.writeInt(Painter.lonAt(k[0] * (double) size + size / 2.0, scale));
            out.writeBoolean(hasTraffic(k[0], k[1], scale, size));
            Codec.bytes32(out, Painter.tile(k[0], k[1], scale, size));
        }
        return 0;
    }

    // ---- user data -----------------------------------------------------------------------------

    /** The service list sent with every sync. */
    private static void services(DataOutputStream out) throws IOException {
        Object[][] list = {
            { 1, "hvorerjeg", "Hvor er jeg?", null },
            { 7, "vaer", "Været her", "Værmelding for posisjonen" },
            { 6, "kjorebok", "Kjørebok", "Turen rapporteres til portalen når du avslutter den." },
            { 4, "posisjon", "Posisjonsrapportering", "Posisjonen sendes til portalen med jevne mellomrom." },
            { 9, "100", "Bensinstasjoner i nærheten", null },
            { 5, "lagrepos", "Lagre GPS-posisjon", null },
        };
        out.writeByte(list.length);
        for (Object[] s : list) {
            out.writeShort((Integer) s[0]);
            out.writeBoolean(true);
            Codec.str(out, (String) s[1]);
            Codec.str(out, (String) s[2]);
            Codec.opt(out, (String) s[3]);
            Codec.str(out, null);
            Codec.str(out, null);
            Codec.opt(out, null);
        }
    }

    /**
     * destSync10: applies the posted changes to the user's stored list (new, update, delete by id)
     * and returns the whole list (first sync) or every stored entry with the deletions, then the
     * destinations others have sent the user.
     */
    private int sync(Req r, DataOutputStream out) throws IOException {
        DataInputStream in = r.body();
        boolean first = true;
        Map<Integer, Codec.Fav> stored = favourites.computeIfAbsent(r.s("user"), u -> new LinkedHashMap<Integer, Codec.Fav>());
        int created = 0, updated = 0, deleted = 0;
        if (r.payload != null && r.payload.length > 0) {
            in.skipBytes(8);
            Codec.READER.readString(in);
            Codec.READER.readOptionalString(in);
            Codec.READER.readOptionalString(in);
            first = in.readBoolean();
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                Codec.Fav f = Codec.readDest(in);
                if (f.id == 0)
                    continue;
                Codec.Fav old = stored.get(f.id);
                if (f.deleted)
                    deleted += old != null && !old.deleted ? 1 : 0;
                else if (old != null && !old.deleted)
                    updated++;
                else
                    created++;
                stored.put(f.id, f);
            }
        }
        services(out);
        boolean categories = r.i("catH", 0) != CATEGORY_HASH;
        out.writeBoolean(categories);
        if (categories) {
            out.writeInt(CATEGORY_HASH);
            out.writeByte(Places.CATEGORY_CODES.length - 1);
            for (int i = 0; i < Places.CATEGORY_CODES.length - 1; i++) {
                out.writeShort(Places.CATEGORY_CODES[i]);
                Codec.str(out, Places.CATEGORY_NAMES[i]);
                Codec.bytes(out, 7, 0);         // searchable, selectable, by name (bn=); no children
            }
        }
        boolean countries = r.i("couH", 0) != COUNTRY_HASH;
        out.writeBoolean(countries);
        if (countries) {
            out.writeInt(COUNTRY_HASH);
            out.writeByte(Places.COUNTRIES.length);
            for (String country : Places.COUNTRIES) {
                String[] c = country.split("\\|");
                Codec.str(out, c[0]);
                Codec.str(out, c[1]);
                Codec.opt(out, c[1]);
                Codec.bytes(out, 0, 0, Integer.parseInt(c[2]), Integer.parseInt(c[3]));
                List<Places.Row> towns = country == Places.COUNTRIES[0] ? Places.ofKind('C') : new ArrayList<Places.Row>();
                out.writeShort(towns.size());
                for (Places.Row t : towns)
                    Codec.str(out, t.name);
            }
            out.writeByte(0);
        }
        out.writeBoolean(false);
        out.writeBoolean(first);
        Codec.opt(out, null);
        Codec.bytes(out, Math.min(created, 255), Math.min(updated, 255), Math.min(deleted, 255));
        List<Codec.Fav> back = new ArrayList<Codec.Fav>();
        for (Codec.Fav f : stored.values())
            if (!(first && f.deleted))
                back.add(f);
        back = back.subList(0, Math.min(back.size(), 255));
        out.writeByte(back.size());
        for (Codec.Fav f : back)
            Codec.writeDest(out, f, f.id, 7);
        received(r, out);
        return 0;
    }

    /** Hands over (and forgets) the destinations sent to this user. */
    private void received(Req r, DataOutputStream out) throws IOException {
        List<Sent> list = inbox.remove(r.userNumber());
        out.writeShort(list == null ? 0 : list.size());
        if (list != null) {
            for (Sent s : list) {
                Codec.opt(out, s.from);
                Codec.str(out, "Sendt fra bruker " + s.from);
                Codec.writeDest(out, s.dest, 0, 6);
            }
        }
    }

    /** transferDestSend2: keeps the destination for each recipient user number in to=. */
    private int transferSend(Req r, DataOutputStream out) throws IOException {
        DataInputStream in = r.body();
        in.readShort();
        Codec.Fav dest = Codec.readDest(in);
        List<String> to = new ArrayList<String>();
        for (String t : r.s("to").split("[,;\\s]+")) {
            String digits = t.replaceAll("\\D", "");
            if (digits.length() > 0)
                to.add(digits.length() == 10 ? digits.substring(2) : digits);
        }
        if (to.isEmpty())
            return 30;
        for (String user : to) {
            Sent s = new Sent();
            s.from = r.userNumber();
            s.dest = dest;
            inbox.computeIfAbsent(user, u -> new ArrayList<Sent>()).add(s);
        }
        Codec.str(out, "Destinasjonen er sendt til " + String.join(", ", to) + ".");
        // The phone itself tells the (first) recipient by SMS: text, number, then the port the
        // program listens on, so the recipient's phone fetches what was sent.
        Codec.opt(out, "Du har fått en destinasjon: " + dest.name + " (" + dest.lat / 1e5 + ", " + dest.lon / 1e5 + ")");
        Codec.str(out, r.s("to").trim().split("[,;\\s]+")[0]);
        out.writeShort(12105);
        return 0;
    }

    private int transferGet(Req r, DataOutputStream out) throws IOException {
        received(r, out);
        return 0;
    }

    /** reportPos: keeps the reported positions {lat, lon, age, speed, course, fix, distance}. */
    private int reportPos(Req r, DataOutputStream out) throws IOException {
        DataInputStream in = r.body();
        int n = r.payload == null || r.payload.length < 2 ? 0 : in.readShort();
        List<int[]> kept = positions.computeIfAbsent(r.s("user"), u -> new ArrayList<int[]>());
        for (int i = 0; i < n; i++)
            kept.add(new int[] { in.readInt(), in.readInt(), in.readInt(), in.readShort(), in.readShort(), in.readByte(), in.readInt() });
        return 0;
    }

    /** tripReport5: keeps the report as sent. */
    private int tripReport(Req r, DataOutputStream out) throws IOException {
        trips.computeIfAbsent(r.s("user"), u -> new ArrayList<byte[]>()).add(r.payload == null ? new byte[0] : r.payload);
        return 0;
    }

    /**
     * message: the server messages newer than mid, as Command2 reads them: text and title (type 3:
     * the text only); type 2 with the number of upgrades first and the upgrade address last, type 4
     * with its pairs last.
     */
    private int message(Req r, DataOutputStream out) throws IOException {
        int mid = Math.max(0, r.i("mid", 0));
        out.writeInt(messages.size());
        out.writeShort(Math.max(0, messages.size() - mid));
        for (int i = mid; i < messages.size(); i++) {
            String[] m = Arrays.copyOf(messages.get(i), 7);
            int kind = m[2] != null ? Integer.parseInt(m[2]) : 1;
            Codec.bytes(out, kind, 0);
            if (kind == 2)
                out.writeShort(Integer.parseInt(m[3]));
            Codec.str(out, m[1]);
            if (kind != 3)
                Codec.str(out, m[0]);
            if (kind == 2)
                Codec.str(out, m[4]);
            for (int p = 3; kind == 4 && p < 7; p += 2) {
                Codec.opt(out, m[p]);
                if (m[p] != null)
                    Codec.opt(out, m[p + 1]);
            }
        }
        return 0;
    }

    /** serverNotification: the text of the asked message id, or that there is nothing new. */
    private int notification(Req r, DataOutputStream out) throws IOException {
        String data = r.s("data").trim();
        int id = data.matches("\\d+") ? Integer.parseInt(data) : 0;
        Codec.str(out, id >= 1 && id <= messages.size() ? messages.get(id - 1)[1] : "Ingen nye varsler.");
        return 0;
    }

    /**
     * subscriptioninfo5: nothing is paid, nothing is sold; the one action is code entry (kind 1),
     * whose upgrade2/register3 the stand-in refuses. The web portal's login is the user number,
     * its password one made for the user at the first ask and kept.
     */
    private int subscriptionInfo(Req r, DataOutputStream out) throws IOException {
        Codec.str(out, "Abonnement");
        Codec.str(out, "Ingen betalte tjenester er aktive.");
        out.writeByte(1);
        out.writeByte(1);
        Codec.str(out, "Legg inn kode");
        for (int i = 0; i < 7; i++)
            Codec.opt(out, null);
        Codec.str(out, "Ingen betalte tjenester er aktive.");
        Codec.str(out, "Denne lokale stand-in for portalserveren tar ikke betalt og selger ingen abonnement.");
        Codec.opt(out, r.userNumber());
        Codec.opt(out, passwords.computeIfAbsent(r.userNumber(), u -> String.format("%06d", new java.util.Random().nextInt(1000000))));
        return 0;
    }

    private int comCheck(DataOutputStream out) throws IOException {
        out.writeByte(trialDays);
        return 0;
    }

    private int eula(DataOutputStream out) throws IOException {
        Codec.str(out, "Lokal stand-in for portalserveren.\n\nSvarene beregnes fra en liten tabell over steder rundt Oslo og er bare ment for utvikling og testing. Ingen lisens gis eller kreves her.");
        return 0;
    }

    /** service2: runs a service of the list; "hvorerjeg" tells where the position is. */
    private int service(Req r, DataOutputStream out) throws IOException {
        int lat = r.i("la", 0), lon = r.i("lo", 0);
        String text;
        if (r.s("id").equals("hvorerjeg")) {
            Address a = Places.reverse(lat, lon);
            text = (a.getText().length() > 0 ? a.getText() : Places.placeName(lat, lon))
                + "\nFart: " + r.i("spd", 0) + " km/t, retning " + r.i("dir", 0) + "\u00b0";
        } else {
            text = "Tjenesten \"" + r.s("id") + "\" finnes ikke hos denne stand-in.";
        }
        Codec.opt(out, "Tjeneste");
        Codec.str(out, text);
        Codec.opt(out, null);
        Codec.str(out, null);
        Codec.opt(out, null);
        Codec.str(out, null);
        Codec.opt(out, null);
        return 0;
    }
}
