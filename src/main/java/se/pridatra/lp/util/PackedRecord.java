/*
 * Reads one record from a stream: a kind byte (0..255, or -1 at end of stream), then big-endian
 * int start and end indexes.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class PackedRecord {
    public int kind;
    public int startIndex;
    public int endIndex;

    public PackedRecord(DataInputStream dis) throws IOException {
        this.kind = dis.read();
        this.startIndex = dis.readInt();
        this.endIndex = dis.readInt();
    }
}
