/*
 * A GPS reading built on GeoPoint that adds heading, speed, fix type, precision, satellite count
 * and a timestamp. The short stream form holds coordinates, heading and speed; with timepoint set,
 * the long form also holds fixType and timestamp. The byte-array constructor reads the short form
 * and marks the fix with fixType 2. Predicates classify fixType, bearing helpers compare headings
 * on a 360 circle, and drawIndicator paints a status-bar indicator using the GUI font, palette and
 * images.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;

public class GpsFix extends GeoPoint {
    public int heading = 0;
    public int knotTenths = 0;
    public int speed = 0;
    /**
     * fixType drives isUsable, hasFix, isPrecise, the position label and the indicator. Types 0,
     * 1, 3 and 4 draw signal bars, and any other value draws a cross.
     */
    public byte fixType = 0;
    public int precision = 0;
    public int satellites = 0;
    /**
     * Holds System.currentTimeMillis from resetTimestamp. The stream constructor sets it only when
     * timepoint is true.
     */
    public long timestamp = 0;

    public GpsFix() {
        this.resetTimestamp();
    }

    public GpsFix(byte[] arr) throws IOException {
        // Only coordinates, heading and speed come from the bytes. The timestamp is then reset to
        // now, fixType is set to 2 and the decoded speed is overwritten with 0.
        this(new DataInputStream(new ByteArrayInputStream(arr)), false);
        this.resetTimestamp();
        this.fixType = 2;
        this.speed = 0;
    }

    /**
     * Layout: int lat, int lon, short heading, short speed, then byte fixType and long timestamp
     * only when timepoint is set.
     */
    public GpsFix(DataInputStream ds, boolean timepoint) throws IOException {
        // Must mirror write's field order. Heading and speed travel as 16-bit shorts, so values
        // outside -32768..32767 come back wrapped.
        this.lat = ds.readInt();
        this.lon = ds.readInt();
        this.heading = ds.readShort();
        this.speed = ds.readShort();
        if (timepoint) {
            this.fixType = ds.readByte();
            this.timestamp = ds.readLong();
        }
    }

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bao);
        // Writes the short form only, which the GpsFix(byte[]) constructor reads back. fixType,
        // timestamp, precision and satellites are not stored.
        this.write(ds, false);
        return bao.toByteArray();
    }

    public void write(DataOutputStream ds, boolean timepoint) throws IOException {
        ds.writeInt(this.lat);
        ds.writeInt(this.lon);
        ds.writeShort(this.heading);
        ds.writeShort(this.speed);
        if (timepoint) {
            ds.writeByte(this.fixType);
            ds.writeLong(this.timestamp);
        }
    }

    public GpsFix(int lat, int lon, int heading) {
        super(lat, lon);
        this.heading = heading;
    }

    public boolean isUsable() {
        // Any other fixType, including 2 and values outside 0..4, counts as usable unless the
        // type-0 precision test below fails.
        if (this.fixType == 1) return false;
        // A fixType 0 fix becomes unusable once precision goes above 100.
        if (this.fixType == 0 && this.precision > 100) return false;
        return true;
    }

    public final boolean hasFix() {
        // Unlike isUsable, this ignores precision and rejects fixType 2.
        return (this.fixType == 0 || this.fixType == 3 || this.fixType == 4);
    }

    public final boolean isPrecise() {
        return (this.fixType == 3 || this.fixType == 4);
    }

    public void resetTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    public int bearingDelta(int v) {
        // For headings in 0..359 the result folds into -180..180. For example, heading 350 and v =
        // 10 give -340 + 360 = 20.
        int delta = v - this.heading;
        if (delta < -180) delta += 360;
        else if (delta > 180) delta -= 360;
        return delta;
    }

    public int angleDistance(int v) {
        return Math.abs(this.bearingDelta(v));
    }

    public int angleToEast() {
        // Measures the angle the other way round from the 90 mark. Heading 0 gives 90, and heading
        // 180 gives -90, which wraps to 270.
        int a = 90 - this.heading;
        if (a < 0) {
            a += 360;
        }
        return a;
    }

    public boolean isMoving() {
        // Compares the raw speed field: 70 or less counts as not moving.
        return (this.speed > 70);
    }

    public static int computeBarX(int x, boolean emulation) {
        // The bar sits 25 pixels left of x in total. In full-screen emulation, MathUtil.getZero is
        // subtracted as well.
        x -= 18;
        if (Lightpilot.getMainCanvas().fullScreen && emulation) {
            x -= MathUtil.getZero();
        }
        return (x - 7);
    }

    private void drawLabel(Graphics g, int x, String text) {
        TextRenderer ft = WidgetScreen.boldFont;
        int tw = ft.measureWidth(text);
        Image img = MathUtil.loadImage("/barCam.png");
        int bw = img.getWidth();
        int bh = img.getHeight();
        // The box fits the barCam image and the text: its width is image + text + 10 and its
        // height is the taller of the two plus 8. It is placed so its right edge lies one pixel
        // left of x.
        int w = bw + tw + 10;
        int h = Math.max(bh, ft.lineHeight) + 8;
        x -= w + 1;
        g.setColor(Palette.colors[221]);
        // Three nested rectangles form a 3-pixel frame. The two lines below shade the bottom and
        // right edges, and the fill covers the interior.
        g.drawRect(x, 1, w, h);
        g.drawRect(x + 1, 2, w - 2, h - 2);
        g.drawRect(x + 2, 3, w - 4, h - 4);
        g.setColor(Palette.colors[222]);
        g.drawLine(x + 1, h + 2, x + w, h + 2);
        g.drawLine(x + w + 1, 2, x + w + 1, h + 2);
        g.setColor(Palette.colors[212]);
        g.fillRect(x + 3, 4, w - 5, h - 5);
        int y = (h - bh) / 2;
        g.drawImage(img, x + 4, y + 1, 0);
        g.setColor(Palette.colors[217]);
        ft.drawText(g, text, x + bw + 6, (h - ft.lineHeight) / 2 + 4);
    }

    public void drawIndicator(Graphics g, boolean emulation, int dx, int y, boolean alarm, String alarmText, boolean gps, boolean border) {
        int u = 5;
        int v = 16;
        int x = computeBarX(dx, border);
        g.setColor(Palette.colors[217]);
        this.drawDigits(g, x - 9, y + (26 + BaseScreen.titleBarTop - 11) / 2 - u);
        if (gps) {
            this.drawIcon(g, x - 18, y + u, v);
        }
        // Alarm text takes precedence over the alarm image. The image is /barCam.png, or
        // /barCam_n.png under emulation, shifted further left when the GPS icon is shown.
        if (alarmText != null) {
            this.drawLabel(g, x - 12, alarmText);
        } else if (alarm) {
            String path = "/barCam";
            if (emulation) {
                path += "_n";
            }
            int xx = x - (gps ? 19 : 11);
            g.drawImage(MathUtil.loadImage(path + ".png"), xx, y, 16 | 8);
        }
        if (this.fixType == 1 || this.fixType == 0 || this.fixType == 3 || this.fixType == 4) {
            // signal strength bars
            int count = 6;
            int gx = x - 5;
            int incr = 5;
            int base = 3;
            int step = 2;
            if (this.fixType == 0) {
                g.setColor(Palette.colors[218]);
                // For fixType 0 the lit-bar count is the satellite count. Other types keep incr 5
                // but draw all six bars in one colour, each 1 pixel tall because step is 0.
                incr = this.satellites;
                // With no satellite count given, the bar count is derived from precision; 25 gives
                // 100/25 = 4 bars.
                if (incr == 0 && this.precision > 0) {
                    incr = 100 / this.precision;
                }
            } else {
                g.setColor(Palette.colors[219]);
                step = 0;
                base = 2;
            }
            // Clamped to 1..6. For example, a precision above 100 gives 100/precision = 0, which
            // is raised to 1.
            if (incr < 1) {
                incr = 1;
            } else if (incr > count) {
                incr = count;
            }
            int y1 = y + 26 - 3;
            for (int i = 0; i < count; i++) {
                // Bars from index incr onward switch to the unlit colour. Each bar is 3 pixels
                // wide on a 5-pixel pitch, and for fixType 0 bar i is 2 + 2i pixels tall.
                if (i == incr) {
                    g.setColor(Palette.colors[219]);
                }
                int x1 = gx + i * 5;
                int h = base + i * step - 1;
                for (int lu = 0; lu < 3; lu++) {
                    g.drawLine(x1 + lu, y1, x1 + lu, y1 - h);
                }
            }
        } else {
            // no fix: draw a cross
            int dm = 7;
            // An 11-pixel X whose diagonals are each drawn three times with one-pixel offsets,
            // with its top 12 pixels below the incoming y.
            x += dm;
            y += 26 - 2 * dm;
            int d = 11;
            g.setColor(Palette.colors[220]);
            g.drawLine(x, y, x + d, y + d);
            g.drawLine(x + 1, y, x + d, y + d - 1);
            g.drawLine(x, y + 1, x + d - 1, y + d);
            g.drawLine(x + d, y, x, y + d);
            g.drawLine(x + d - 1, y, x, y + d - 1);
            g.drawLine(x + d, y + 1, x + 1, y + d);
        }
    }

    private void drawIcon(Graphics g, int x, int y, int h) {
        g.setColor(Palette.colors[218]);
        int bottom = y + h;
        g.fillRect(x + 1, bottom - 3, 5, 3);
        g.drawLine(x, bottom - 2, x + 6, bottom - 2);
        g.fillRect(x + 2, y, 3, h - 5);
        g.drawLine(x, bottom - 8, x + 6, bottom - 8);
        g.drawLine(x + 1, bottom - 7, x + 5, bottom - 7);
        g.drawLine(x + 3, bottom - 5, x + 3, bottom - 5);
    }

    private void drawDigits(Graphics g, int x, int y) {
        x += 2;
        // Three fixed glyphs in 11-pixel cells, built from filled rectangles rather than a font.
        g.fillRect(x + 1, y + 0, 8, 2);
        g.fillRect(x + 0, y + 1, 2, 6);
        g.fillRect(x + 1, y + 6, 8, 2);
        g.fillRect(x + 7, y + 5, 2, 1);
        g.fillRect(x + 4, y + 3, 5, 2);

        x += 11;
        g.fillRect(x + 0, y + 0, 8, 2);
        g.fillRect(x + 0, y + 0, 2, 8);
        g.fillRect(x + 2, y + 4, 6, 2);
        g.fillRect(x + 7, y + 1, 2, 4);

        x += 11;
        g.fillRect(x + 1, y + 0, 7, 2);
        g.fillRect(x + 0, y + 1, 2, 3);
        g.fillRect(x + 1, y + 3, 6, 2);
        g.fillRect(x + 6, y + 4, 2, 3);
        g.fillRect(x + 0, y + 6, 7, 2);
    }

    public String getPositionLabel() {
        // fixType 2, which the byte-array constructor sets, selects the last-known-position text;
        // every other type gets the current-position text.
        if (this.fixType == 2) {
            return "Siste kjente posisjon";
        }
        return "Nåværende posisjon";
    }

    public boolean hasValidCoordinates() {
        // Latitude bounds are exclusive and longitude bounds inclusive. In the hundred-thousandths
        // of a degree that mercatorY assumes, they are ±85 and ±180 degrees.
        if (this.lat > -8500000 && this.lat < 8500000 && this.lon >= -18000000 && this.lon <= 18000000) {
            return true;
        }
        return false;
    }
}
