/*
 * Represents one manoeuvre on a route, decoded from a binary stream: the constructor reads screen
 * offsets, a road name and, for the roundabout and fork codes, exit numbers. The packed code then
 * drives the rest. Its upper bits choose the icon and the instruction text, and its low two bits
 * give the traffic side, which decides mirroring and left or right wording. Static helpers draw
 * boxed pictogram panels, flags and waypoints on a MIDP Graphics, and the panel frame comes from
 * the shared drawCorner. The instruction text, the full sentence with road names and the distance
 * preview to the next turn are all built from the same code and the enclosing Route.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ScreenPoint;

public class TurnInstruction extends RouteSegment {
    private int code = Integer.MIN_VALUE;
    /**
     * exit and exitCount stay -1 unless the code is 32 (exit only) or 36 (both).
     */
    public int exit = -1;
    public int exitCount = -1;
    
    public int xOffset;
    public int yOffset;
    public String roadName = null;
    
    /**
     * The index order must match getIconIndex and the image files that iconPath names.
     */
    private static final String[] iconNames = new String[] {
        "turnRight", "bearRight", "keepRight", "exitRight", "mergeRight",
        "uTurn", "trafficCircle", "fork3_1", "fork3_2", "fork4_1", 
        "fork4_2", "ferry", "destination"
    };
    
    /**
     * The value 1000 marks the offsets as not yet measured; drawWaypoint replaces them on its
     * first call. They are static, so all instances share them.
     */
    public static int waypointOffsetX = 1000;
    public static int waypointOffsetY = 1000;
    
    TurnInstruction(int lat, int lon, String name, int type, int speed, int angle, 
            String[] labels, int segmentIndex, int stepIndex, int destinationIndex, Destination destination, int code, 
            DataReader reader, DataInputStream din) throws IOException {
        super(lat, lon, name, type, speed, angle, labels, segmentIndex, stepIndex, destinationIndex, destination);
        
        // The signed byte is doubled and the unsigned byte tripled, so xOffset spans -256..254 and
        // yOffset 0..765.
        xOffset = din.readByte() * (2);
        yOffset = din.read() * (3);
        roadName = reader.readString(din);

        this.code = code;
        // Only the turn type decides which extra fields follow. Code 32 carries an exit short and
        // code 36 an exit plus an exit count. Each short adds two bytes to the transfer counter on
        // top of the two offset bytes.
        int mainType = code & 0xfc;
        if (mainType == 32) {
            exit = din.readShort();
            RequestLoader.bytesTransferred += 4;
        }
        else if (mainType == 36) {
            exit = din.readShort();
            exitCount = din.readShort();
            RequestLoader.bytesTransferred += 6;
        }
        else {
            RequestLoader.bytesTransferred += 2;
        }
    }
    
    // The upper six bits hold the turn type, the lower two bits the side.
    public int getCode() {
        return (code & 0xfc);
    }
    
    public boolean isRoadTurn() {
        // False only for code 12, whose icon is mergeRight, and code 56, which uses the ferry
        // icon.
        int c = getCode();
        return c != 12 && c != 56;
    }
    
    public boolean isNotLeaveFerry() {
        // Code 60 is the ferry code whose text tells the driver to leave the ferry; both ferry
        // codes share one icon.
        return getCode() != 60;
    }
    
    public int getSide() {
        return code & 3;
    }
    
    public boolean isMotorway() {
        // Codes 20 and 24 share the exitRight icon and are the only codes whose text mentions the
        // motorway.
        int c = getCode();
        return c == 20 || c == 24;
    }
    
    private static String iconPath(int i, boolean small) {
        // Builds '/' + name + size letter + day/night letter + '.png'; for example, index 0,
        // small, in day mode gives /turnRightSD.png.
        StringBuffer b = new StringBuffer();
        b.append('/');
        b.append(iconNames[i]);
        b.append(small? 'S': 'L');
        b.append(Palette.nightMode? 'N': 'D');
        b.append(".png");
        return b.toString();
    }
    
    public static int[] drawLargeBox(Graphics g, int x, int y, int space, int backColor, String lbl) {
        // These sizes match the large branch of drawBox and measureWidth, so a width from
        // measureWidth fits this box; change them together.
        final int ICON_SIZE = 55;
        final int MIN_WIDTH = ICON_SIZE;
        final int p = 4;
        final int bw = 2;
        final int fnt = 0;
        
        int lw = MathUtil.measureText(lbl, fnt);       
        // With a 40-pixel label the width is max(55, 40) + 8 + 2 = 65; the height adds the label's
        // font height and the caller's top space.
        int bwid = Math.max(MIN_WIDTH, lw) + p * 2 + bw;
        int bhei = ICON_SIZE + p * 2 + bw + space + MathUtil.fontHeight(fnt);
        int[] dim = new int[] {bwid, bhei};
        
        String imgName = Palette.nightMode? "/largePictogramCorner_n.png": "/largePictogramCorner.png";
        drawCorner(g, x, y, bwid, bhei, bw, 116, 115, imgName);
        // Draws a heading arrow where drawBox would put the turn pictogram, centred inside the
        // border and in the icon area.
        MathUtil.drawHeadingArrow(g, x + (bwid - bw) / 2, y + space + ICON_SIZE / 2 + p, bw + ICON_SIZE / 2, backColor);
        MathUtil.drawText(g, lbl, x + (bwid - bw - lw) / 2, y + space + ICON_SIZE + p * 2, fnt, false);
        
        return dim;
    }
    
    private static void drawCorner(Graphics g, int cx, int y, int cwid, int chei, int bw, int bcl, int bgcl, String imgName) {
        // Only the region starting at (cw, cw), cw pixels square, is copied, onto the box's lower
        // right corner.
        Image corner = MathUtil.loadImage(imgName);
        int cw = corner.getHeight() / 2;
        MathUtil.drawImageRegion(g, corner, cw, cw, cw, cw, 
                cx + cwid - cw, y + chei - cw, 0);
        // The two fills cover the box minus that corner square and minus the border lines, so the
        // corner image is not painted over.
        g.setColor(Palette.colors[bgcl]);
        g.fillRect(cx, y, cwid - bw, chei - cw);
        g.fillRect(cx, y + chei - cw, cwid - cw, cw - bw);
        g.setColor(Palette.colors[bcl]);
        // Draws bw lines along the bottom and right edges, each stopping where the corner image
        // begins.
        for (int i = 0; i < bw; i++) {
            g.drawLine(cx, y + chei - 1 - i, cx + cwid - cw, y + chei - 1 - i);
            g.drawLine(cx + cwid - 1 - i, y, cx + cwid - 1 - i, y + chei - cw);
        }
    }
    
    public static int measureWidth(String lbl, int minWidth) {
        final int ICON_SIZE = 55;
        final int p = 4;
        final int bw = 2;
        final int fnt = 0;
        
        // A null label counts as zero width, so the result is never below 65, or minWidth if that
        // is larger.
        int lw = lbl == null? 0: MathUtil.measureText(lbl, fnt);
        int bwid = Math.max(ICON_SIZE, lw) + p * 2 + bw;

        return Math.max(minWidth, bwid);
    }

    public int[] drawBox(Graphics g, int x, int y, int space, boolean small, 
            String lbl, int minWidth) {
        
        // Small boxes use a 40-pixel icon, a smaller font and a 1-pixel border; for example, a
        // small box without a label is 40 + 6 + 1 = 47 wide and 47 + space high.
        final int ICON_SIZE = small? 40: 55;
        final int MIN_WIDTH = ICON_SIZE;
        final int fnt = small? 1: 0;
        final String imgName = small? "/smallPictogramCorner.png": "/largePictogramCorner.png";
        final int bw = small? 1: 2;
        final int p = small? 3: 4;
        
        int lw = lbl == null? 0: MathUtil.measureText(lbl, fnt);
        int bwid = Math.max(MIN_WIDTH, lw) + p * 2 + bw;
        // A label adds its font height plus two pixels; without one, the box ends just below the
        // icon.
        int bhei = ICON_SIZE + p * 2 + bw + space + (lbl != null? MathUtil.fontHeight(fnt) + 2: 0);
        
        // Widening to minWidth comes after the content is measured, and the offsets below use the
        // widened bwid, so icon and label stay centred.
        bwid = Math.max(minWidth, bwid);

        drawCorner(g, x, y, bwid, bhei, bw, 116, 115, imgName);
        drawIcon(g, x + (bwid - bw - ICON_SIZE) / 2, y + space + ICON_SIZE / 2 + p, small, 
                Palette.colors[115]);
        if (lbl != null) {
            MathUtil.drawText(g, lbl, x + (bwid - bw - lw) / 2, y + space + ICON_SIZE + p * 2, fnt, false);
        }
        
        return new int[] {bwid, bhei};
    }
    
    public void drawIcon(Graphics g, int x, int y, boolean small, int background) {
        final int iconIndex = getIconIndex();
        if (iconIndex == -1) {
            return;
        }
        // For fork code 36 the icon is mirrored when the exit lies in the lower half, for example
        // exits 0 and 1 of 4 (4 / 2 = 2); other codes mirror when the side bits equal 1.
        final boolean flip = getCode() == 36
                ? exit < exitCount / 2
                : getSide() == 1;
        
        String path = iconPath(iconIndex, small);
        
        // Mirrored icons are drawn mirrored onto the background colour; unmirrored ones load as
        // they are.
        Image img = flip
                ? MathUtil.getMirroredImage(path, background)
                : MathUtil.loadImage(path);

        g.drawImage(img, x, y, Graphics.LEFT | Graphics.VCENTER);

        // Roundabout icons also show the exit number, placed at the icon's left edge plus half the
        // icon size.
        if (getCode() == 32) {
            int iw = small? 40: 55;

            int fnt = small? 2: 0;
            int yOffset = small? 4: 5;
            int ox = x + iw / 2;
            int oy = y - (MathUtil.fontHeight(fnt) - yOffset) / 2;
            MathUtil.drawText(g, Integer.toString(exit), ox, oy, fnt, true);
        }
    }
  
    // Maps the turn type to an index in iconNames, or -1 when there is no icon.
    private int getIconIndex() {
        switch (getCode()) {
            case 4: return 0;
            case 8: return 1;
            case 12: return 4;
            case 16: return 2;
            case 20: 
            case 24: return 3;
            case 28: return 5;
            case 32: return 6;
            case 36: 
                // Forks have icons only for three or four branches; any other count, or an exit
                // outside the range, yields -1.
                if (exitCount == 3) {
                    return exit == 1? 8: (exit == 0 || exit == 2)? 7: -1;
                }
                if (exitCount == 4) {
                    return (exit == 0 || exit == 3)? 9: (exit == 1 || exit == 2)? 10: -1;
                }
                break;
            case 44: return 12;
            case 56: 
            case 60: return 11;
        }
        return -1;
    }
    
    public String getInstructionText() {
        final int code = getCode();
        // Only side value 2 gives the right-hand wording; every other side value falls back to the
        // left-hand wording.
        final boolean rightTraffic = getSide() == 2;
        switch (code) {
            case 4: return rightTraffic? "ta av til høyre": "ta av til venstre";
            case 8: return rightTraffic? "sving mot høyre": "sving mot venstre";
            case 12: return "Glidelås";
            case 16: return rightTraffic? "hold til høyre": "hold til venstre";
            case 28: return "Gjør en u-sving";
            case 20: return rightTraffic?
                "Sving mot høyre av motorveien": "Sving mot venstre av motorveien";
            case 24: return rightTraffic?
                "Hold til høyre for motorveiavkjøring": "Hold til venstre for motorveiavkjøring";
            case 40: return "Fortsett";
            case 52: return "";
            case 32:
                return MathUtil.fillPlaceholder("i rundkjøringen ta %1 avkjøring",
                    MathUtil.ordinalWord(exit));
            case 36: {
                // Exits past the middle are counted from the right. With 4 exits and side 2 the
                // threshold is 4 / 2 = 2, so exit 2 gives 3 > 2 and reads as second from the right
                // (4 - 2), while exit 1 gives 2 and reads as second from the left. With 3 exits
                // the middle exit counts from the right for side 2 (threshold 1) and from the left
                // otherwise (threshold 2).
                boolean rightWay = ((exit + 1) > (exitCount + (rightTraffic? 0: 1)) / 2);
                return MathUtil.fillPlaceholder(rightWay? "ta %1 vei fra høyre": "ta %1 vei fra venstre",
                        MathUtil.ordinalWord(
                            rightWay? exitCount - exit: exit + 1));
                }
            case 44: return "Du har nådd din destinasjon.";
            case 56: return "Kjør på fergen";
            case 60: return "Kjør av fergen";
        }
        return "Unknown turn instruction";
    }
    
    public String getFullText() {
        StringBuffer b = new StringBuffer();
        String txt = getInstructionText();
        // Capitalises only the first character; case 52 has no text of its own.
        if (txt.length() > 0) {
            b.append(txt.substring(0, 1).toUpperCase());
            b.append(txt.substring(1));
        }

        // The segment name is appended first; roadName is added as a second phrase only when both
        // are non-empty and differ.
        String n = name;
        if (n != null && !n.equals(""))   {
            b.append(" ").append("inn på").append(" ").append(n);
            if (roadName != null && !roadName.equals("") && !roadName.equals(n)) {
                b.append(" ").append("inn på").append(" ").append(roadName);
            }
        }
        // Adds a closing period unless the text already ends with one; an empty result stays
        // empty.
        if (b.length() > 0 && b.charAt(b.length() - 1) != '.') {
            b.append(".");
        }
        return b.toString();
    }
    
    public String getPreviewText(Route r) {
        // The last step has no following turn, so there is no preview; the distance is the
        // difference between the two points' route positions.
        if (stepIndex >= r.getStepCount() - 1) {
            return null;
        }
        int d = r.getTurn(stepIndex + 1).position - position;
        // Route type 7 switches the verb to the walking form.
        boolean walking = r.routeType == 7;
        return new StringBuffer().append(MathUtil.fillPlaceholder(walking? "Gå %1": "Kjør %1", 
                MathUtil.formatDistance(d))).append(".").toString();
    }
    
    public static void drawFlag(Graphics g, ScreenPoint p, boolean via) {
        Image img = MathUtil.loadImage(via? "/smallViaFlag.png": "/smallFlag.png");
        // Anchors the flag's bottom-left corner one pixel left of and one pixel below the point.
        g.drawImage(img, p.x - 1, p.y + 1, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawWaypoint(Graphics g, ScreenPoint p) {
        Image img = MathUtil.loadImage("/waypoint.png");
        g.drawImage(img, p.x, p.y + 1, Graphics.HCENTER | Graphics.BOTTOM);
        // Measured only once: with a 38-pixel image the vertical offset becomes -38 * 14 / 19 =
        // -28, above the point.
        if (waypointOffsetX == 1000) {
            waypointOffsetX = 0;
            waypointOffsetY = - img.getHeight() * 14 / 19;
        }
    }
    
    public void reset() {
        // Clears the road name after the segment's own reset, so a reused instance keeps no stale
        // name.
        super.reset();
        this.roadName = null;
    }
}
