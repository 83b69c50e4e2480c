package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.pridatra.lp.com.RequestLoader;

/**
 * Reads and writes the strings of server replies, POST payloads and stored records. One codec is
 * used both ways:
 * <ul>
 * <li>string: u16 length, then that many bytes in the writeUTF form; length 0 reads as null, and
 * null is written as length 0</li>
 * <li>optional string: one presence byte (0 = null), then a string; an empty present string reads
 * back as ""</li>
 * </ul>
 * Files written before format 8 hold one byte per character (ISO-8859-1) instead of UTF-8.
 */
public class DataReader {

    /** Adds the bytes of every string read to RequestLoader.bytesTransferred (network data). */
    public boolean countBytes;

    /** Strings are UTF-8; false only for destination files older than version 8. */
    public boolean isNewFormat;

    /**
     * A reader for the current string format.
     */
    public DataReader(boolean countBytes) {
        this(countBytes, true);
    }

    public DataReader(boolean countBytes, boolean isNewFormat) {
        this.countBytes = countBytes;
        this.isNewFormat = isNewFormat;
    }

    /**
     * Reads a string; an empty one is returned as null.
     */
    public String readString(DataInputStream in) throws IOException {
        String s = readChars(in);
        // Because of this, an empty string and null cannot be told apart when read.
        return s.length() == 0 ? null : s;
    }

    /**
     * Reads an optional string: null when the presence byte is 0.
     */
    public String readOptionalString(DataInputStream in) throws IOException {
        int present = in.readUnsignedByte();
        // The presence byte is counted here, so callers' fixed byte counts leave it out.
        if (countBytes)
            RequestLoader.bytesTransferred++;
        return present == 0 ? null : readChars(in);
    }

    /**
     * Reads an optional text; same form as {@link #readOptionalString(DataInputStream)}.
     */
    public String readText(DataInputStream in) throws IOException {
        return readOptionalString(in);
    }

    /**
     * Skips a header block: u16 length, then that many bytes, all discarded.
     */
    public void skipHeader(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        // readFully throws EOFException when the stream holds fewer bytes than the length says.
        in.readFully(new byte[len]);
        if (countBytes)
            RequestLoader.bytesTransferred += 2 + len;
    }

    private String readChars(DataInputStream in) throws IOException {
        int len = in.readUnsignedShort();
        // The length prefix is kept in front so readUTF can decode the buffer in the form writeUTF
        // wrote it. For example, length 5 gives data[0] = 0 and data[1] = 5.
        byte[] data = new byte[len + 2];
        data[0] = (byte) (len >> 8);
        data[1] = (byte) len;
        in.readFully(data, 2, len);
        if (countBytes)
            RequestLoader.bytesTransferred += 2 + len;
        // Empty comes back as "" here; readString turns it into null, while readOptionalString
        // keeps "".
        if (len == 0)
            return "";
        if (isNewFormat)
            return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = (char) (data[i + 2] & 0xFF);
        return new String(chars);
    }

    /**
     * Writes a string; null is written as an empty string and reads back as null.
     */
    public static void writeString(DataOutputStream out, String s) throws IOException {
        // writeUTF writes the u16 length that readChars expects. It throws UTFDataFormatException
        // when the encoding is over 65535 bytes.
        out.writeUTF(s == null ? "" : s);
    }

    /**
     * Writes an optional string with its presence byte, so null reads back as null.
     */
    public static void writeOptionalString(DataOutputStream out, String s) throws IOException {
        // A present "" still writes presence 1, so it reads back as "", not null.
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }
}
