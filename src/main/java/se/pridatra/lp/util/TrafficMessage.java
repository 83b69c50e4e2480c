/*
 * Decodes one traffic message from a binary stream and presents it as a widget item with a type
 * icon, a distance label and a validity text. The constructor reads a fixed header and skips
 * validity periods. It optionally reads route distances and offsets, then decodes a point, a line
 * of points or a bounding area according to a location tag. getDistanceText and drawBadge measure
 * distances against the navigator's odometer, so their result depends on the shared navigator
 * state at call time. Two messages compare equal by id alone.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.widget.WidgetItem;

public class TrafficMessage implements WidgetItem {
    public int messageId = 0;
    public String text = null;
    public String summary = null;
    public String description = null;
    public byte type = 0;
    public char locationType = 'P';
    /**
     * Absolute time in milliseconds, or 0 when the message has no expiry.
     */
    public long expiry = 0;
    
    /**
     * Route distances stay -1 unless the message was read with isRoute.
     */
    public int startDist = -1;    
    public int endDist = -1;
    public int xOffset = 0;
    public int yOffset = 0;

    public GeoPoint[] locations = null;
    public BoundingBox area = null;

    /**
     * withSummary and isRoute must match the stream's layout, because each adds or omits fields
     * and a mismatch shifts every later read.
     */
    public TrafficMessage(DataInputStream din, DataReader reader, long baseTime, 
            boolean withSummary, boolean isRoute) throws IOException {
        messageId = din.readInt();
        if (withSummary) {
            summary = reader.readOptionalString(din);
            description = reader.readOptionalString(din);
        }
        type = (byte) din.read();
        
        // This byte, and the one after expiry, are read and dropped so that the later fields line
        // up.
        din.read();
        text = reader.readString(din);
        expiry = din.readInt();
        // The stream gives seconds after baseTime; for example, 3600 becomes baseTime plus 3 600
        // 000 ms.
        if (expiry != 0)
            expiry = baseTime + expiry * 1000L;
        din.read();
        
        // Each validity period is a byte and an int, read and dropped, adding five bytes to the
        // counter.
        int validityPeriods = din.read();
        for (int i = 0; i < validityPeriods; i++) {
            din.read();
            din.readInt();
            RequestLoader.bytesTransferred += 5;
        }

        if (isRoute) {
            startDist = din.readInt();
            // The end lies a short's worth of hundreds past the start, so start 2000 with 15 gives
            // 3500; the offsets are also scaled by 100.
            endDist = startDist + din.readShort() * 100;
            xOffset = din.readShort() * 100;
            yOffset = din.readShort() * 100;
        }
        
        locationType = (char) din.readByte();
        RequestLoader.bytesTransferred += 12;
        switch (locationType) {
            // Each point is two ints and an altitude byte, nine bytes in all, and the altitude is
            // discarded.
            case 'P': 
                locations = new GeoPoint[1];
                int lat = din.readInt();
                int lon = din.readInt();
                byte alt = din.readByte();
                locations[0] = new GeoPoint(lat, lon);
                RequestLoader.bytesTransferred += 9;
                break;
                
            case 'L': {
                int len = din.read();
                locations = new GeoPoint[len];
                for (int i = 0; i < len; i++) {
                    lat = din.readInt();
                    lon = din.readInt();
                    alt = din.readByte();
                    locations[i] = new GeoPoint(lat, lon);
                }
                RequestLoader.bytesTransferred += 1 + len * 9;
                break;
            }
            
            case 'A': 
                int minLat = din.readInt();
                int minLon = din.readInt();
                int maxLat = din.readInt();
                int maxLon = din.readInt();
                area = new BoundingBox(minLat, minLon, maxLat, maxLon);
                RequestLoader.bytesTransferred += 16;
                break;
                
            default:
                // An unknown tag is only logged, leaving both locations and area null.
                Lightpilot.logError("Wrong location type in TrafficMessage contructor:" + locationType, null);                
        }        
    }
    
    public String getTypeName() {
        switch (type) {
            case 1: return "Veiarbeid";
            case 2: return "Ulykke";
            case 3:  return "Kø";
            case 4: return "Veiforhold";
            case 5: return "Viltadvarsel";
            case 6: return "Signalfeil";
            case 7: return "Fartskontroll";
        }
        return "Trafikkopplysninger";
    }
    
    public static String getTypeKey(int type) {
        // Uses the same numbering as getTypeName; the key selects the icon that paint draws.
        switch (type) {
            case 1: return "trafficRoadWork";
            case 2: return "trafficAccident";
            case 3:  return "trafficQueue";
            case 4: return "trafficRoadCondition";
            case 5: return "trafficAnimal";
            case 6: return "trafficLight";
            case 7: return "trafficSpeedControl";
        }
        return "trafficOther";
    }    
    
    public void paint(Graphics g, int x, int y, int dir) {
        MathUtil.drawIcon(g, x, y, getTypeKey(type), dir);
    }
    
    public String getValidityText() {
        if (expiry == 0)
            return null;

        Date date = new Date(expiry);
        Calendar cal = Calendar.getInstance();
        if (cal == null)
            return "";
        cal.setTime(date);
        
        // Counts whole days left, truncated toward zero: 30 hours ahead gives 1, and a message
        // that has already expired gives 0 or less.
        int days = (int) ((expiry - System.currentTimeMillis()) / 86400000L);
        if (days < 2) {
            Calendar today = Calendar.getInstance();
            // Calendar numbers weekdays from 1 (Sunday) to 7 (Saturday), so Saturday to Sunday is
            // caught by the 7-to-1 wrap below.
            int endDay = cal.get(Calendar.DAY_OF_WEEK);
            int todayDay = today.get(Calendar.DAY_OF_WEEK);
            
            if (todayDay == endDay)
                return MathUtil.fillPlaceholder("Gyldig til %1.", 
                        MathUtil.formatTime(cal));
            if (todayDay + 1 == endDay || todayDay == 7 && endDay == 1)
                return MathUtil.fillPlaceholder("Gyldig til i morgen %1.", 
                        MathUtil.formatTime(cal));            
        }
        // Later expiries show a date; the second argument is true when fewer than five days
        // remain.
        return MathUtil.fillPlaceholder("Gyldig til %1.", 
                MathUtil.formatDate(cal, days < 5));
    }

    public boolean isArea() {
        return locationType == 'A';
    }
    
    public boolean isFocusable() {
        return false;
    }

    public boolean matchesType(int typeMask) {
        // Each type owns one bit of the mask; type 3 matches when bit 8 (1 << 3) is set.
        return (typeMask & (1 << type)) > 0;
    }

    public BoundingBox toLocationSet() {
        // An area message returns its stored box; point and line messages get a box grown around
        // every location.
        if (area != null)
            return area;
        BoundingBox locSet = new BoundingBox();
        for (int i = 0; i < locations.length; i++)
            locSet.includePoint(locations[i]);
        return locSet;
    }

    public int getIndex() {
        return 2;
    }
    
    public String getDistanceText() {
        Context nav = Lightpilot.navigator;
        String distStr = "-";
        // Without a known position the label is '-', and it stays '-' once the end is behind the
        // odometer.
        if (nav.isPositionKnown()) {
            int odometer = nav.getDistanceTravelled();
            int start = startDist - odometer;
            int end = endDist - odometer;
            if (end > 0) {
                // A start already passed shows as 0. With startDist 5000, endDist 8000 and
                // odometer 6000, start becomes 0 and end 2000, and the end is appended only when
                // the two formatted strings differ.
                distStr = MathUtil.formatDistanceUnits(start < 0? 0: start, false);
                if (startDist != endDist) {
                    String distStr2 = MathUtil.formatDistanceUnits(end, false);
                    if (!distStr2.equals(distStr))
                        distStr += " - " + distStr2;
                }
            }
        }        
        return distStr;
    }

    public String toString() {
        // Prefers the message text, then a non-empty description, then the type name.
        if (text != null)
            return text;
        if (description != null && description.length() > 0)
            return description;
        return getTypeName();
    }

    public String getLabel() {
        return getDistanceText();
    }

    public String getDetail() {
        return null;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TrafficMessage))
            return false;
        TrafficMessage msg = (TrafficMessage) o;
        // Identity is the message id only, so a re-sent message with changed content equals the
        // earlier one.
        return msg.messageId == messageId;
    }
    
    public boolean isActive() {
        return false;
    }

    public short getKind() {
        return 1;
    }

    public Rect drawBadge(Graphics g, int x, int y, int minWidth) {
        final int imgWidth = 16;
        Context nav = Lightpilot.navigator;
        int distTravelled = nav.getDistanceTravelled();
        // Shows only the distance to the start, clamped to 0 once the start is passed.
        int dist = startDist - distTravelled;
        String distStr = MathUtil.formatDistanceUnits(dist > 0? dist: 0, false);
        int fontSize = 1;
        int bw = 1;
        // The width is the text plus 18 for the icon, three 5-pixel gaps and the border, raised to
        // minWidth if needed; with a 14-pixel font the height is max(16, 14) + 10 + 2 = 28.
        int w = MathUtil.measureText(distStr, fontSize) 
                + 18 + 5 * 3 + bw;
        w = Math.max(minWidth, w);
        int h = Math.max(imgWidth, MathUtil.fontHeight(fontSize)) + 5 * 2 + bw*2;        
        int boxColor = 129;
        int borderColor = 127;        
        
        String imgName = Palette.nightMode? "/trafficCorner_n.png": "/trafficCorner.png";
        // The panel sits with its bottom edge at y, and the returned Rect covers exactly the drawn
        // area.
        MathUtil.drawCornerPanel(g, x, y - h, w, h, h / 2, bw, borderColor, boxColor, 
                boxColor, imgName);        
        paint(g, x+5, y - h + (h - imgWidth)/2, 0);
        g.setColor(Palette.colors[128]);
        MathUtil.drawText(g, distStr, x + 2*5 + 18, y - h + 2 + (h - MathUtil.fontHeight(fontSize))/2, 1, false);
        return new Rect(x, y - h, w, h);
    }
}
