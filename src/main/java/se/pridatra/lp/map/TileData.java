/*
 * Holds one map tile. The constructor reads the tile's bounding box and an opaque block of bytes.
 * loadSegments decodes those bytes into polygons once, and release frees both. Points are stored
 * as a 16-bit offset from the tile's minimum corner, followed by variable-length deltas.
 */
package se.pridatra.lp.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.GeoPoint;

public class TileData{
    public MapPolygon[] segments;
    public short segmentCount;
    
    public BoundingBox bounds;
    private byte[] rawData;
    
    public TileData(DataInputStream in) throws IOException {
        this.segments = null;
        this.segmentCount = 0;
        this.bounds = null;
        this.rawData = null;
        
        int minX = in.readInt();
        int minY = in.readInt();
        int maxX = in.readInt();
        int maxY = in.readInt();
        this.bounds = new BoundingBox(minX, minY, maxX, maxY);
        
        // read raw data
        int len = readLength(in);
        rawData = readBytes(in, len);
        
        // allocated 16 (bounding box), 2 (length) bytes and array 
        RequestLoader.bytesTransferred += 18 + len;
    }

    /**
     * The low bit of the first byte chooses the form. If it is clear, the value is the signed byte
     * shifted right by one, so 0x06 gives 3 and 0xFC gives -2. If it is set, that bit is dropped
     * and the next unsigned byte fills the low 7 bits, so 0x03 then 0x10 gives (2<<7)|16 = 272.
     */
    private int readVarInt(DataInputStream in) throws IOException {
        byte len = in.readByte();
        if((len & 1)==1) {
            return ((len & ~1) << 7) | in.read();
        } else {
            return len >> 1;
        }
    }
    
    /**
     * A short of -1 means the real length follows as a 32-bit int. Any other negative length is
     * rejected.
     */
    private int readLength(DataInputStream in) throws IOException {
        int len = in.readShort();
        if(len==-1) {
            len = in.readInt();
        }
        if(len < 0) {
            throw new IOException("Invalid tile data length: " + len);
        }
        return len;
    }

    /**
     * read may return fewer bytes than asked for, so the loop repeats until len bytes arrive. End
     * of stream throws EOFException. A len of 0 gives an empty array.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while(remaining > 0) {
            int n = in.read(buf, 0, Math.min(remaining, buf.length));
            if(n < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    /**
     * rawData is cleared before parsing, so a second call does nothing.
     */
    public void loadSegments() {
        DataInputStream in = null;
        if(rawData != null) {
            try {
                in = new DataInputStream(new ByteArrayInputStream(rawData));
                this.rawData = null;
                this.segmentCount = in.readShort();
                this.segments = new MapPolygon[segmentCount];
        
                int x2;
                int y2;

                // The box's minimum corner is the origin for each segment's first point.
                int x1 = this.bounds.minLat;
                int y1 = this.bounds.minLon;

        		for(int i=0; i<segmentCount; i++) {
        			byte type1 = in.readByte();
        			byte type2 = in.readByte();
        			// A count of 0 makes points[0] throw. The catch below then turns the whole
        			// tile into no segments.
        			int limit = readVarInt(in);

                    // first point is relative to the tile origin
                    GeoPoint points[] = new GeoPoint[limit];
                    x2 = in.readShort() + x1;
                    y2 = in.readShort() + y1;
                    points[0] = new GeoPoint(x2, y2);
                    
                    // read the remaining points (delta encoded)            
        			for(int j=1; j<limit; j++) {
        				// For example, origin (1000, 2000) with offsets 5 and -3 gives (1005,
        				// 1997). Deltas 3 and 2 then give (1008, 1999).
        				x2 += readVarInt(in);
        				y2 += readVarInt(in);
                        points[j] = new GeoPoint(x2, y2);
                    }
        			// A first type byte of 2 marks a closed shape. The second byte becomes the
        			// polygon type.
        			segments[i] = new MapPolygon(points, type2, type1==2);
        		}
            } catch(Exception e) {
                // Any decode error leaves an empty but non-null array, so drawing code can still
                // loop over it.
                this.segments = new MapPolygon[0];
                this.segmentCount = 0;
                Lightpilot.logError("hatch", e);
            } finally {
                if(in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Lightpilot.logError("hatch2", e);
                    }
                }
            }
            this.rawData = null;
        }
    }
    
    /**
     * Clears every polygon's points as well as the arrays themselves. After this, bounds is null,
     * so loadSegments must not be called again.
     */
    public void release() {
        this.rawData = null;
        this.bounds = null;
        
        if(this.segments != null) {
            for(int i=0; i<segments.length; i++) {
                if(segments[i]!=null) {
                    segments[i].clearPoints();
                    segments[i] = null;
                }
            }
            this.segments = null;
        }
    }
}
