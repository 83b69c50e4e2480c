/*
 * Place table of the portal server stand-in: a few Norwegian towns, streets, businesses,
 * people and speed cameras around Oslo, with the geometry the stand-in computes its answers
 * from. Coordinates are degrees times 100 000, as on the wire.
 */
package portal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import se.pridatra.lp.util.Address;

public class Places {

    /**
     * Rows: kind|name|category|street|number|postal|town|region|phone|lat|lon|lat2|lon2|max.
     * Kinds: C town, S street (from lat,lon with number 1 to lat2,lon2 with number max),
     * P business, W person, K speed camera (number = speed limit, max = bearing).
     */
    static final String[] TABLE = {
        "C|Oslo||||0150|Oslo|Oslo||59.91273|10.74609",
        "C|Sandvika||||1337|Sandvika|Akershus||59.88896|10.52364",
        "C|Asker||||1383|Asker|Akershus||59.83333|10.43333",
        "C|Lillestrøm||||2000|Lillestrøm|Akershus||59.95600|11.05000",
        "C|Ski||||1400|Ski|Akershus||59.71950|10.83550",
        "C|Jessheim||||2050|Jessheim|Akershus||60.14150|11.17500",
        "C|Gardermoen||||2060|Gardermoen|Akershus||60.19390|11.10040",
        "C|Drammen||||3015|Drammen|Buskerud||59.74390|10.20450",
        "C|Hønefoss||||3510|Hønefoss|Buskerud||60.16800|10.25650",
        "C|Kongsberg||||3616|Kongsberg|Buskerud||59.66850|9.65020",
        "C|Moss||||1530|Moss|Østfold||59.43400|10.65800",
        "C|Fredrikstad||||1606|Fredrikstad|Østfold||59.21810|10.92980",
        "C|Tønsberg||||3110|Tønsberg|Vestfold||59.26750|10.40760",
        "C|Hamar||||2317|Hamar|Innlandet||60.79450|11.06800",
        "C|Lillehammer||||2609|Lillehammer|Innlandet||61.11530|10.46620",
        "S|Karl Johans gate||Karl Johans gate||0154|Oslo|||59.91110|10.75020|59.91700|10.72750|47",
        "S|Akersgata||Akersgata||0158|Oslo|||59.90900|10.74100|59.91800|10.74400|80",
        "S|Grensen||Grensen||0159|Oslo|||59.91380|10.74200|59.91530|10.74950|20",
        "S|Storgata||Storgata||0155|Oslo|||59.91270|10.74970|59.91750|10.76170|60",
        "S|Bogstadveien||Bogstadveien||0355|Oslo|||59.92000|10.73450|59.93000|10.71400|70",
        "S|Kirkeveien||Kirkeveien||0368|Oslo|||59.92200|10.70500|59.93700|10.72500|170",
        "S|Trondheimsveien||Trondheimsveien||0560|Oslo|||59.91780|10.76050|59.94000|10.79500|300",
        "S|Thorvald Meyers gate||Thorvald Meyers gate||0555|Oslo|||59.91970|10.75880|59.92780|10.76010|90",
        "S|Drammensveien||Drammensveien||0271|Oslo|||59.91400|10.72700|59.92100|10.67500|200",
        "S|Jernbanetorget||Jernbanetorget||0154|Oslo|||59.91120|10.74980|59.91200|10.75200|6",
        "S|Stranden||Stranden||0250|Oslo|||59.90980|10.72500|59.91060|10.73000|30",
        "S|Sandviksveien||Sandviksveien||1337|Sandvika|||59.88700|10.51800|59.89200|10.53300|40",
        "S|Bragernes torg||Bragernes torg||3017|Drammen|||59.74330|10.20200|59.74450|10.20550|12",
        "S|Storgata||Storgata||2000|Lillestrøm|||59.95500|11.04600|59.95750|11.05300|60",
        "S|Dronningens gate||Dronningens gate||1530|Moss|||59.43300|10.65600|59.43550|10.66100|40",
        "P|Sentrum Bensin|100|Schweigaards gate|20|0191|Oslo||22000101|59.90900|10.76300",
        "P|Majorstuen Bensin|100|Kirkeveien|64|0364|Oslo||22000102|59.92850|10.71400",
        "P|Sandvika Bensin|100|Sandviksveien|10|1337|Sandvika||67000103|59.88800|10.52200",
        "P|Drammen Bensin|100|Rosenkrantzgata|5|3018|Drammen||32000104|59.74600|10.20000",
        "P|Kafé Karl Johan|200|Karl Johans gate|20|0159|Oslo||22000201|59.91330|10.74180",
        "P|Restaurant Fjorden|200|Stranden|3|0250|Oslo||22000202|59.91020|10.72650",
        "P|Løkka Spiseri|200|Thorvald Meyers gate|40|0555|Oslo||22000203|59.92300|10.75950",
        "P|Hotell Jernbanetorget|300|Jernbanetorget|1|0154|Oslo||22000301|59.91150|10.75050",
        "P|Hotell Sandvika|300|Sandviksveien|26|1337|Sandvika||67000302|59.89000|10.52700",
        "P|Bragernes Hotell|300|Bragernes torg|2|3017|Drammen||32000303|59.74400|10.20350",
        "P|Parkering Aker Brygge|400|Stranden|1|0250|Oslo||22000401|59.91000|10.72900",
        "P|Parkering Sentrum|400|Grensen|10|0159|Oslo||22000402|59.91450|10.74550",
        "P|Minibank Karl Johan|500|Karl Johans gate|5|0154|Oslo|||59.91200|10.74800",
        "P|Minibank Majorstuen|500|Bogstadveien|60|0366|Oslo|||59.92800|10.71700",
        "P|Apotek Jernbanetorget|600|Jernbanetorget|4|0154|Oslo||22000601|59.91200|10.75130",
        "P|Apotek Majorstuen|600|Bogstadveien|62|0366|Oslo||22000602|59.92820|10.71650",
        "P|Oslo legevakt|700|Storgata|40|0182|Oslo||116117|59.91650|10.75800",
        "P|Rørlegger Hansen AS|800|Trondheimsveien|100|0565|Oslo||22000801|59.92500|10.77200",
        "P|Elektriker Berg AS|800|Kirkeveien|120|0370|Oslo||22000802|59.93400|10.72100",
        "W|Ola Nordmann||Karl Johans gate|30|0159|Oslo||90000001|59.91400|10.73900",
        "W|Kari Nordmann||Bogstadveien|20|0355|Oslo||90000002|59.92200|10.73000",
        "W|Per Hansen||Trondheimsveien|50|0560|Oslo||90000003|59.92100|10.76500",
        "W|Anne Olsen||Sandviksveien|30|1337|Sandvika||90000004|59.89000|10.52800",
        "W|Lars Johansen||Bragernes torg|8|3017|Drammen||90000005|59.74420|10.20450",
        "W|Ingrid Berg||Dronningens gate|12|1530|Moss||90000006|59.43400|10.65800",
        "K|E18 Mosseveien|5200||70|||||59.88500|10.77000|||0",
        "K|Ring 3 Ulven|5200||70|||||59.92600|10.81000|||90",
        "K|E18 Sandvika|5200||80|||||59.89200|10.54000|||270",
        "K|E6 Skedsmo|5200||90|||||59.95500|10.96000|||10",
        "K|Rv4 Sinsen|5200||60|||||59.93800|10.78300|||0",
    };

    /** Local search categories: code, name. 5200 (cameras) is asked for along a route only. */
    static final int[] CATEGORY_CODES = { 100, 200, 300, 400, 500, 600, 700, 800, 5200 };
    static final String[] CATEGORY_NAMES = { "Bensinstasjon", "Spisested", "Hotell", "Parkering",
        "Minibank", "Apotek", "Legevakt", "Håndverker", "Fotoboks" };

    /**
     * Countries of the searches: code|name|person directory type|company directory type (SearchForm:
     * type 4 is reached by phone only, 118000). Every town of the table lies in the first.
     */
    static final String[] COUNTRIES = { "NO|Norge|1|2", "FR|Frankrike|4|4" };

    /**
     * Trades a company search for a category is narrowed to (ywp5 sub-list): code|trade; a business
     * is of the trade its name names.
     */
    static final String[] TRADES = { "800|Rørlegger", "800|Elektriker" };

    /**
     * Category codes of the client's one-tap searches along a route (BaseScreen: 3000 fuel, 3500
     * cash machine, 4000 and 4500 food) and the table's category each asks for.
     */
    static final int[][] ONE_TAP = { { 3000, 100 }, { 3500, 500 }, { 4000, 200 }, { 4500, 200 } };

    /** One row of the table; unused fields stay empty or 0. */
    static class Row {
        int index;
        char kind;
        String name = "", street = "", number = "", postal = "", town = "", region = "", phone = "";
        int category, lat, lon, lat2, lon2, max;

        String key() {
            return "" + kind + index;
        }

        Address address() {
            Address a = new Address();
            a.countryCode = "NO";
            a.region = region;
            a.city = town;
            a.postalCode = postal;
            a.street = street;
            a.houseNumber = number;
            return a;
        }

        String text() {
            return address().getText();
        }

        /** A business with a phone number has a web address made from its name; others have none. */
        String web() {
            String n = name.toLowerCase().replace("æ", "ae").replace("ø", "o").replace("å", "aa");
            n = java.text.Normalizer.normalize(n, java.text.Normalizer.Form.NFD).replaceAll("[^a-z0-9]", "");
            return kind == 'P' && phone.length() > 0 ? "www." + n + ".example" : null;
        }
    }

    static final List<Row> ROWS = new ArrayList<Row>();

    static {
        for (int i = 0; i < TABLE.length; i++) {
            String[] f = (TABLE[i] + "|||||||||||||").split("\\|", -1);
            Row r = new Row();
            r.index = i;
            r.kind = f[0].charAt(0);
            r.name = f[1];
            r.category = number(f[2]);
            r.street = f[3];
            r.number = f[4];
            r.postal = f[5];
            r.town = f[6];
            r.region = f[7];
            r.phone = f[8];
            r.lat = deg(f[9]);
            r.lon = deg(f[10]);
            r.lat2 = deg(f[11]);
            r.lon2 = deg(f[12]);
            r.max = number(f[13]);
            ROWS.add(r);
        }
        for (Row r : ROWS) {
            Row town = find('C', r.town);
            if (town != null)
                r.region = town.region;
        }
    }

    static int number(String s) {
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    static int deg(String s) {
        return s.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(s) * 100000);
    }

    static Row find(char kind, String name) {
        return ROWS.stream().filter(r -> r.kind == kind && r.name.equals(name)).findFirst().orElse(null);
    }

    static Row byKey(String key) {
        return ROWS.stream().filter(r -> r.key().equals(key)).findFirst().orElse(null);
    }

    static List<Row> ofKind(char kind) {
        return ROWS.stream().filter(r -> r.kind == kind).collect(Collectors.toList());
    }

    /** Great-circle distance in metres. */
    static int dist(int lat1, int lon1, int lat2, int lon2) {
        double p1 = Math.toRadians(lat1 / 1e5), p2 = Math.toRadians(lat2 / 1e5);
        double dp = p2 - p1, dl = Math.toRadians((lon2 - lon1) / 1e5);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h))));
    }

    /** Compass bearing from the first point to the second, 0..359 clockwise from north. */
    static int bearing(int lat1, int lon1, int lat2, int lon2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2e5));
        double a = Math.toDegrees(Math.atan2(dx, lat2 - lat1));
        return (int) Math.round(a + 360) % 360;
    }

    /**
     * Position of a house number on a street, or of its middle for number 0; numbers run from
     * end 1 to end 2 and are clamped to the street.
     *
     * @return {lat, lon}
     */
    static int[] numberPoint(Row s, int number) {
        double t = number <= 0 ? 0.5 : s.max <= 1 ? 0 : Math.min(1, (number - 1) / (double) (s.max - 1));
        return new int[] { (int) (s.lat + t * (s.lat2 - s.lat)), (int) (s.lon + t * (s.lon2 - s.lon)) };
    }

    /**
     * Nearest point of a street to a position.
     *
     * @return {distance in metres, lat, lon, house number}
     */
    static int[] onStreet(Row s, int lat, int lon) {
        return onSegment(s.lat, s.lon, s.lat2, s.lon2, lat, lon, s.max);
    }

    /** The same for a line from (lat1, lon1) to (lat2, lon2) numbered 1 to max. */
    static int[] onSegment(int lat1, int lon1, int lat2, int lon2, int lat, int lon, int max) {
        double k = Math.cos(Math.toRadians(lat / 1e5));
        double dx = (lon2 - lon1) * k, dy = lat2 - lat1;
        double px = (lon - lon1) * k, py = lat - lat1;
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, (px * dx + py * dy) / len));
        int plat = (int) (lat1 + t * dy), plon = (int) (lon1 + t * (lon2 - lon1));
        return new int[] { dist(lat, lon, plat, plon), plat, plon, 1 + (int) Math.round(t * Math.max(0, max - 1)) };
    }

    /** The town or street of the table nearest to a position. */
    static Row nearest(char kind, int lat, int lon) {
        return ofKind(kind).stream().min(Comparator.comparingInt(
            r -> kind == 'S' ? onStreet(r, lat, lon)[0] : dist(lat, lon, r.lat, r.lon))).get();
    }

    /**
     * Reverse geocoding: the nearest street within 300 m with its house number, else the nearest
     * town within 30 km, else the country only.
     */
    static Address reverse(int lat, int lon) {
        Row s = nearest('S', lat, lon);
        int[] p = onStreet(s, lat, lon);
        if (p[0] <= 300) {
            Address a = s.address();
            a.houseNumber = "" + p[3];
            return a;
        }
        Row town = nearest('C', lat, lon);
        if (dist(lat, lon, town.lat, town.lon) <= 30000) {
            Address a = town.address();
            a.postalCode = "";
            return a;
        }
        Address a = new Address();
        a.countryCode = "NO";
        return a;
    }

    /** The name of the nearest town, with the distance when it is more than 2 km away. */
    static String placeName(int lat, int lon) {
        Row town = nearest('C', lat, lon);
        int d = dist(lat, lon, town.lat, town.lon);
        return d < 2000 ? town.name : (d + 500) / 1000 + " km fra " + town.name;
    }

    /** Case-insensitive prefix match on any word start; an empty pattern matches everything. */
    static boolean matches(String value, String pattern) {
        if (pattern == null || pattern.trim().length() == 0)
            return true;
        String v = value.toLowerCase(), p = pattern.trim().toLowerCase();
        return v.startsWith(p) || v.contains(" " + p) || v.contains("-" + p);
    }

    /** The table's category a category code asks for. */
    static int category(int code) {
        for (int[] c : ONE_TAP)
            if (c[0] == code)
                return c[1];
        return code;
    }

    static String categoryName(int code) {
        int i = Arrays.binarySearch(CATEGORY_CODES, code);
        return i < 0 ? null : CATEGORY_NAMES[i];
    }
}
