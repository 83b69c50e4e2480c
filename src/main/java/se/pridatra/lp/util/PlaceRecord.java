/*
 * Holds a place's kind, name, address and contact fields, either decoded from a binary stream or
 * built from given values; toString shows the name.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.com.RequestLoader;

public class PlaceRecord {
    public String name = null;
    public String street = null;
    public String postalCode = null;
    
    public int kind = 0;

    public String phone = null;
    public String url = null;
    public String email = null;
    public String note = null;
    
    public String info = null;

    
    public PlaceRecord(DataInputStream din, DataReader reader) throws IOException {
        // The field order on the stream is fixed: a signed kind byte, a required name, then seven
        // optional strings from street through info. Only the kind byte is added to the transfer
        // counter here.
        this.kind = din.readByte();
        this.name = reader.readString(din);
        this.street = reader.readOptionalString(din);
        this.postalCode = reader.readOptionalString(din);
        this.phone = reader.readOptionalString(din);
        this.url = reader.readOptionalString(din);
        this.email = reader.readOptionalString(din);
        this.note = reader.readOptionalString(din);
        this.info = reader.readOptionalString(din);        
        RequestLoader.bytesTransferred += 1;
    }
    
    /**
     * Builds a record from values already at hand, with no stream decoding or transfer counting.
     */
    public PlaceRecord(int kind, String name, String street, String postalCode,
            String phone, String url, String email, String note, String info) {
        this.kind = kind;
        this.name = name;
        this.street = street;
        this.postalCode = postalCode;
        this.phone = phone;
        this.url = url;
        this.email = email;
        this.note = note;
        this.info = info;
    }
    
    public String toString() {
        return name;
    }
}
