package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * One country of the address and directory searches: its code, display name, the place names
 * offered in the search forms, how its addresses are laid out and which person/company
 * directory serves it. The list arrives in the favourites sync reply (block layout in load) and
 * stays null until then.
 */
public class AddressFormatter {

    /** Version of the loaded list, sent back to the server as couH so it resends only changes. */
    public static int countryHash = 0;
    /** All countries, in server order; null until loaded. */
    public static Vector list = null;
    /** The country selected for address search; null until loaded. */
    public static AddressFormatter current = null;

    // Directory styles by (type << 1 | mode): {background, text, field fill, header w, header h}.
    private static Hashtable styles = new Hashtable();
    /**
     * This one array is returned for every key without a style, so callers must not change it.
     */
    private static final int[] DEFAULT_STYLE = { 0xFFFFFFFF, -1, -1, -1, -1 };

    /** Country code, as stored in Settings.countryCode and sent as country=. */
    public String code;
    /** Name shown in the country choice. */
    public String name;
    /** Country line printed under an address. */
    public String formatted;
    /** Place names offered in the place field of the search forms. */
    public Vector cities = new Vector();
    /** true when the city is written before the postal code. */
    public boolean cityFirst;
    /** true when the district line is not shown. */
    public boolean hideDistrict;
    /** Directory types (1-11) for person and company search; 0 = no such directory. */
    public byte personType;
    public byte companyType;

    /**
     * Reads the country block of the sync reply:
     * <pre>
     * i32 countryHash ; u8 n ; n x { S code ; S name ; OS formatted ; bool cityFirst ;
     *     bool hideDistrict ; i8 personType ; i8 companyType ; i16 m ; m x S place }
     * u8 k ; k x { u8 type ; u8 mode ; i32 background ; i32 text ; i32 fill ; i16 w ; i16 h }
     * </pre>
     * then selects the stored country.
     */
    public static void load(DataInputStream in, DataReader reader) throws IOException {
        // Everything is read into locals first. The statics are replaced only after the whole
        // block has been read, so an IOException partway leaves the old hash, styles and list in
        // place.
        int hash = in.readInt();
        Vector countries = new Vector();
        // Unsigned byte, so at most 255 countries.
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            AddressFormatter f = new AddressFormatter();
            f.code = reader.readString(in);
            f.name = reader.readString(in);
            f.formatted = reader.readOptionalString(in);
            f.cityFirst = in.readBoolean();
            f.hideDistrict = in.readBoolean();
            f.personType = in.readByte();
            f.companyType = in.readByte();
            // readShort is signed, so a negative count reads no places.
            int m = in.readShort();
            for (int j = 0; j < m; j++)
                f.cities.addElement(reader.readString(in));
            countries.addElement(f);
        }
        Hashtable newStyles = new Hashtable();
        int k = in.readUnsignedByte();
        for (int i = 0; i < k; i++) {
            // The type goes above the lowest bit and the mode into it. For example, type 3 in mode
            // 1 gives key 7, the same key getStyle builds.
            int key = in.readUnsignedByte() << 1 | in.readUnsignedByte();
            int[] style = new int[5];
            style[0] = in.readInt();
            style[1] = in.readInt();
            style[2] = in.readInt();
            style[3] = in.readShort();
            style[4] = in.readShort();
            newStyles.put(new Integer(key), style);
        }
        if (reader.countBytes)
            RequestLoader.bytesTransferred += 4 + 1 + n * 6 + 1 + k * 18;
        countryHash = hash;
        styles = newStyles;
        list = countries;
        // Runs after list is replaced, so the stored code is looked up in the new list.
        select(Settings.countryCode);
    }

    /**
     * Makes the country with this code the current one; an unknown code selects the first.
     */
    public static void select(String code) {
        // With no list or an empty list, current becomes null.
        AddressFormatter f = forCountry(code);
        if (f == null && list != null && list.size() > 0) {
            f = (AddressFormatter) list.elementAt(0);
            // The fallback becomes the stored country, which the address search sends.
            Settings.countryCode = f.code;
        }
        current = f;
    }

    /**
     * @return the loaded country with this code, or null
     */
    public static AddressFormatter forCountry(String code) {
        if (list == null || code == null)
            return null;
        for (int i = 0; i < list.size(); i++) {
            AddressFormatter f = (AddressFormatter) list.elementAt(i);
            if (code.equals(f.code))
                return f;
        }
        return null;
    }

    /**
     * @return the loaded country shown under this name, or null
     */
    public static AddressFormatter find(String name) {
        if (list == null || name == null)
            return null;
        for (int i = 0; i < list.size(); i++) {
            AddressFormatter f = (AddressFormatter) list.elementAt(i);
            if (name.equals(f.name))
                return f;
        }
        return null;
    }

    /**
     * Fills a country choice with the loaded countries and selects the current one. The field is
     * enabled only when there is more than one to choose from; choosing sends command 26.
     */
    public static void fillChoices(ChoiceWidget field) {
        if (list == null)
            return;
        if (current == null)
            select(Settings.countryCode);
        // indexOf gives -1 when current is still null.
        field.setItems(list, list.indexOf(current), (short) 26);
        field.enabled = list.size() > 1;
    }

    /**
     * @return the countries with a person (or company) directory, or null before loading
     */
    public static Vector getDirectories(boolean person) {
        if (list == null)
            return null;
        Vector v = new Vector();
        for (int i = 0; i < list.size(); i++) {
            AddressFormatter f = (AddressFormatter) list.elementAt(i);
            if ((person ? f.personType : f.companyType) != 0)
                v.addElement(f);
        }
        return v;
    }

    /**
     * @return {background, text colour, field fill, header width, header height} for a
     *         directory type in person (0) or company (1) mode; 0xFFFFFFFF / -1 mean "default"
     */
    public static int[] getStyle(int type, int mode) {
        // Only the low bit of mode is used, matching the keys built in load.
        int[] style = (int[]) styles.get(new Integer(type << 1 | (mode & 1)));
        return style != null ? style : DEFAULT_STYLE;
    }

    /**
     * Remembers a place of a country that the user has looked at, putting it first in the
     * country's place list.
     */
    public static void storeAddress(String code, String place) {
        AddressFormatter f = forCountry(code);
        if (f == null || place == null || place.length() == 0)
            return;
        // Removing first keeps each place in the list once when it moves to the front.
        f.cities.removeElement(place);
        f.cities.insertElementAt(place, 0);
    }

    /**
     * The choice widget shows this name.
     */
    public String toString() {
        return name;
    }
}
