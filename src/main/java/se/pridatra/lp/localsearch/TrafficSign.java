/*
 * Reads one traffic sign result from a server stream. The version byte decides which fields are
 * read, and useEPD adds a signed distance. The sign then serves as a Destination for labels,
 * details, sorting and drawing. Position-based distance text depends on the live GPS position and
 * the parent group's site.
 */
package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;

public class TrafficSign extends Destination {

    public byte signType;
    public short distance;
    private String label;
    private ResultGroup parent;
    private Image icon;
    
    /**
     * The fields must be read in exactly this order, because the layout has no tags. An icon index
     * outside the icons array throws ArrayIndexOutOfBoundsException before any later field is
     * read.
     */
    public TrafficSign(ResultGroup parent, DataInputStream in, DataReader reader, boolean useEPD, byte version, Image[] icons) throws IOException {

        // text, parent site
        this.label = null;      
        this.parent = null;
        this.icon = null;
        
        // type
        this.signType = 0;

        // signed distance
        this.distance = -1;
        
        // signs have icon 
        setName(reader.readString(in));
        this.icon = icons[in.readByte()];
        
        this.signType = in.readByte();
        // A true flag maps to kind 0 and false maps to kind 1.
        this.kind = in.readBoolean() ? (byte) 0 : (byte) 1;
        this.key = reader.readOptionalString(in);
        this.parent = parent;
        this.type = 7;

        // read only full signs
        if(version != 1) {
            this.label = reader.readString(in);
            this.phone = reader.readString(in);
            this.website = reader.readString(in);
            this.sortRank = in.readInt();
            
            // bytes 4
            RequestLoader.bytesTransferred += 4; 
        }

        // Only version 0 carries a free-text address.
        if(version==0) {
            this.address = reader.readOptionalString(in);
        }
        
        // read only entire signs
        if(version != 1) {
            if(in.readBoolean()) {
                this.locationRef = new Address(in, reader);
            }
        }
        
        // form speed limit text
        if(this.signType==1 && key!=null) {
            if(this.address!=null) {
                this.address = formatSignText(this.key) + "\n\n" + this.address;
            } else {
                this.address = formatSignText(this.key);
            }
        }
        
        // coordinates, selected flag
        int x = in.readInt();
        int y = in.readInt();
        this.selectedFlag = (in.readByte() == 1);
        this.position = new GeoPoint(x, y);
        
        // signed distance
        if(useEPD) {
            this.distance = in.readShort();
            
            // skip trailing byte
            in.readByte();
            
            // bytes 3
            RequestLoader.bytesTransferred += 3; 
        }
        
        // bytes 8 + 4
        RequestLoader.bytesTransferred += 12; 
    }

    /**
     * With a signed distance, the label shows the live distance from the last GPS position, then
     * the signed distance in brackets. Otherwise it falls back to the base label.
     */
    public String getLabel() {
        if(hasDistance()) {
            
            // full label
            String s1 = MathUtil.formatDistanceUnits(Lightpilot.gpsTracker.lastPosition.distanceTo(position), false);
            String s2 = MathUtil.formatDistanceUnits(distance, false);
            return "Avstand: " + s1 + " (" + s2 + ")";
        }
        return super.getLabel();
    }

    public String getDetail() {
        // Returns null when there is no position, or when there is neither a GPS fix nor a parent
        // site.
        if(position==null || !(Lightpilot.gpsTracker.hasFix || parent.parent!=null)) {
            return null;
        }
        return MathUtil.formatDistanceUnits(getDistance(), false);
    }
    
    public boolean hasDistance() {
        return distance != -1;
    }
    
    /**
     * Returns the parent group's site position, not this sign's own coordinates. It returns null
     * when the group has no site.
     */
    public GeoPoint getPosition() {
        Destination site = parent.parent;
        return site!=null ? site.position : null;
    }
    
    public String getLabel2() {
        return label;
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        g.drawImage(icon, x, y, anchor);
    }

    /**
     * Method 0 uses the base ordering. Any other method sorts by ascending distance. The cast
     * throws ClassCastException if the other object is not a TrafficSign.
     */
    public int compareBy(Object dest, int method) {
        Destination dest1 = (TrafficSign) dest;
        if(method == 0) {
            return super.compareBy(dest, method);
        }
        return getDistance() - dest1.getDistance();
    }

    public void open(int option, boolean register) {
        super.open(option, register);
    }
    
    /**
     * The key is split on '#'. The first number must be 1 or 2, or the key is returned unchanged.
     * Next come a speed (default 0) and a skipped value, then comma-separated direction and limit
     * pairs. Each pair with a limit other than 180 adds a direction line. For example,
     * "1#50#500#90,45" gives a speed line for 50 and one direction line for 90. Any parse error
     * returns the raw key.
     */
    private String formatSignText(String speedLimit) {
        try {
            AddressList list = new AddressList(speedLimit, '#');
            int l1 = list.nextInt();
            if(l1!=1 && l1 != 2) {
                return speedLimit;
            }
            int speed = list.nextIntOrDefault(0);
            list.nextIntOrDefault(500);

            StringBuffer buf = new StringBuffer();
            if(speed != 0) {
                buf.append("Fartsgrense");
                buf.append(": ");
                buf.append(MathUtil.formatSpeedRounded(speed, true));
            }

            AddressList angles = new AddressList(list.remaining(), ',');
            while(angles.hasMoreTokens()) {
                int direction = angles.nextInt();
                int limit = angles.nextInt();

                if(limit != 180) {
                    buf.append("\n");
                    buf.append("Kj\u00f8reretning");
                    buf.append(": ");
                    buf.append(MathUtil.compassPoint(direction));
                }
            }
            return buf.toString();
        } catch(Exception e) {
        }
        return speedLimit;
    }
}
