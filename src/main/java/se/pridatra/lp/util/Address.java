package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Postal address of a place. Read from and written to streams as seven strings in the order of
 * the address lookup query: country, region, city, district, postal code, street, house number.
 * Every field is "" rather than null, so callers can use them directly; an unknown country
 * is an empty countryCode.
 */
public class Address {

    public String countryCode = "";
    public String region = "";
    public String city = "";
    public String district = "";
    public String postalCode = "";
    public String street = "";
    public String houseNumber = "";

    /** Extra line shown in brackets under the street: the region (kommune) of the place. */
    public String note = "";
    /** Short name used when the address names a place: the street line, else the city. */
    public String displayName = "";
    /** Country and place handed to AddressFormatter.storeAddress when the place is opened. */
    public String addressKey = null;
    public String addressValue = null;

    public Address() {
    }

    /**
     * Reads the seven fields in the fixed order that write uses. The derived fields are set only
     * after all seven are read, because getDisplayName looks at street, city, district and postal
     * code.
     */
    public Address(DataInputStream in, DataReader reader) throws IOException {
        countryCode = notNull(reader.readString(in));
        region = notNull(reader.readString(in));
        city = notNull(reader.readString(in));
        district = notNull(reader.readString(in));
        postalCode = notNull(reader.readString(in));
        street = notNull(reader.readString(in));
        houseNumber = notNull(reader.readString(in));
        note = region;
        displayName = getDisplayName();
        addressKey = countryCode;
        addressValue = city;
    }

    /**
     * readString returns null for an empty string, so this keeps every field read from a stream as
     * "".
     */
    private static String notNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Writes the fields in the order the read constructor reads them.
     */
    public void write(DataOutputStream out) throws IOException {
        // The order must match the read constructor. The derived fields are not written; they are
        // rebuilt when the address is read.
        DataReader.writeString(out, countryCode);
        DataReader.writeString(out, region);
        DataReader.writeString(out, city);
        DataReader.writeString(out, district);
        DataReader.writeString(out, postalCode);
        DataReader.writeString(out, street);
        DataReader.writeString(out, houseNumber);
    }

    /**
     * @return street and house number, or "" when there is no street
     */
    public String getLine() {
        if (street.length() == 0)
            return "";
        // For example, street "Storgatan" with house number "5" gives "Storgatan 5".
        return houseNumber.length() > 0 ? street + " " + houseNumber : street;
    }

    /**
     * @return the street line, or the city (district, postal code) when there is no street
     */
    public String getDisplayName() {
        String line = getLine();
        if (line.length() > 0)
            return line;
        if (city.length() > 0)
            return city;
        return district.length() > 0 ? district : postalCode;
    }

    /**
     * @return the full one-line address: street line, then postal code and city
     */
    public String getText() {
        // trim drops the joining space when one part is empty: "" and "Lund" give "Lund", not "
        // Lund".
        String place = (postalCode + " " + city).trim();
        if (place.length() == 0)
            place = district;
        String line = getLine();
        if (line.length() == 0)
            return place;
        return place.length() > 0 ? line + ", " + place : line;
    }

    /**
     * Text for the map title. Below street level zoom only the place is named; closer in, the
     * street line comes first.
     *
     * @param zoom map scale, larger is closer
     */
    public String getFormatted(int zoom) {
        // The place falls back from city to district to region.
        String place = city.length() > 0 ? city : district.length() > 0 ? district : region;
        String line = getLine();
        if (zoom < STREET_ZOOM || line.length() == 0)
            return place.length() > 0 ? place : getText();
        return place.length() > 0 ? line + ", " + place : line;
    }

    /** Map scale from which single streets are named in the map title. */
    private static final int STREET_ZOOM = 262144;

    /**
     * @return true when the country is known, which the address lookup needs
     */
    public boolean isValid() {
        return countryCode != null && countryCode.length() > 0;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Address))
            return false;
        Address a = (Address) obj;
        // Only the seven stored fields are compared; the derived fields play no part. This needs
        // the fields to be non-null, as the constructors leave them.
        return countryCode.equals(a.countryCode) && region.equals(a.region)
                && city.equals(a.city) && district.equals(a.district)
                && postalCode.equals(a.postalCode) && street.equals(a.street)
                && houseNumber.equals(a.houseNumber);
    }

    public int hashCode() {
        // Uses only fields that equals also compares, so equal addresses get equal hashes.
        return (street + houseNumber + city).hashCode();
    }
}
