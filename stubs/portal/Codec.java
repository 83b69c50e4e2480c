/*
 * Wire codec of the portal server stand-in. Strings and addresses go through the program's own
 * classes (DataReader, Address), so both ends share one format; the rest are the fixed layouts
 * the client parsers read (see /work/shared/protocol.md, the client code wins).
 */
package portal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DataReader;

final class Codec {

    /** Reader for POST payloads: current format, no byte counting. */
    static final DataReader READER = new DataReader(false);

    static void str(DataOutputStream out, String s) throws IOException {
        DataReader.writeString(out, s);
    }

    static void opt(DataOutputStream out, String s) throws IOException {
        DataReader.writeOptionalString(out, s);
    }

    /** Writes each value as an i32. */
    static void ints(DataOutputStream out, int... values) throws IOException {
        for (int v : values)
            out.writeInt(v);
    }

    /** Writes each value as an i16. */
    static void shorts(DataOutputStream out, int... values) throws IOException {
        for (int v : values)
            out.writeShort(v);
    }

    /** Writes each value as a byte. */
    static void bytes(DataOutputStream out, int... values) throws IOException {
        for (int v : values)
            out.writeByte(v);
    }

    /** Presence flag, then the address. */
    static void optAddress(DataOutputStream out, Address a) throws IOException {
        out.writeBoolean(a != null);
        if (a != null)
            a.write(out);
    }

    /** Route shape and tile deltas: one byte for -64..63, else two bytes (-16384..16383). */
    static void varInt(DataOutputStream out, int v) throws IOException {
        if (v >= -64 && v <= 63) {
            out.writeByte((v << 1) & 0xFF);
        } else {
            out.writeByte((((v >> 8) << 1) | 1) & 0xFF);
            out.writeByte(v & 0xFF);
        }
    }

    /** Image with a 16-bit length. */
    static void img16(DataOutputStream out, byte[] png) throws IOException {
        out.writeShort(png.length);
        out.write(png);
    }

    /** Byte block with a 32-bit length; null is written as length 0. */
    static void bytes32(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data == null ? 0 : data.length);
        if (data != null)
            out.write(data);
    }

    /** A favourite or sent destination as the stand-in keeps it. */
    static class Fav {
        int id;
        boolean deleted;
        String name, phone, website, category, address;
        byte flags;
        int sortRank, lat, lon;
        Address place;
    }

    /**
     * Reads a destination in the form Destination.write(out, time0, false) sends it: no "shown"
     * byte; the visible flag marks a deletion.
     */
    static Fav readDest(DataInputStream in) throws IOException {
        Fav f = new Fav();
        f.id = in.readInt();
        if (f.id != 0) {
            in.readInt();
            f.deleted = in.readBoolean();
            in.readBoolean();
        }
        f.name = READER.readOptionalString(in);
        f.flags = in.readByte();
        f.phone = READER.readOptionalString(in);
        f.website = READER.readOptionalString(in);
        f.sortRank = in.readInt();
        f.category = READER.readOptionalString(in);
        f.address = READER.readString(in);
        if (in.readBoolean())
            f.place = new Address(in, READER);
        f.lat = in.readInt();
        f.lon = in.readInt();
        return f;
    }

    /**
     * Writes a destination in the layout Destination(in, reader, time0, ver) reads: version 7
     * (sync) carries the category, version 6 (received lists) does not. The time is 0 (unchanged).
     */
    static void writeDest(DataOutputStream out, Fav f, int id, int ver) throws IOException {
        out.writeInt(id);
        if (id != 0) {
            out.writeInt(0);
            bytes(out, f.deleted ? 1 : 0, 1, 1);
        }
        opt(out, f.name);
        out.writeByte(f.flags);
        opt(out, f.phone);
        opt(out, f.website);
        out.writeInt(f.sortRank);
        if (ver >= 7)
            opt(out, f.category);
        str(out, f.address);
        optAddress(out, f.place);
        ints(out, f.lat, f.lon);
    }
}
