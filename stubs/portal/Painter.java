/*
 * Pictures of the portal server stand-in: map tiles, thumbnails, icons and weather pictures,
 * drawn from the place table as PNGs. Map units follow the client's MapRenderer: x = longitude
 * degrees * scale / 100, y = Mercator degrees of latitude * scale / 100, y growing north.
 */
package portal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Painter {

    static double mapX(int lon, int scale) {
        return lon / 1e5 * scale / 100.0;
    }

    static double mapY(int lat, int scale) {
        double rad = Math.toRadians(lat / 1e5);
        return Math.toDegrees(Math.log((1 + Math.sin(rad)) / Math.cos(rad))) * scale / 100.0;
    }

    static int lonAt(double x, int scale) {
        return (int) Math.round(x * 100.0 / scale * 1e5);
    }

    static int latAt(double y, int scale) {
        double rad = 2 * Math.atan(Math.exp(Math.toRadians(y * 100.0 / scale))) - Math.PI / 2;
        return (int) Math.round(Math.toDegrees(rad) * 1e5);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Graphics2D open(BufferedImage img, Color background) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        return g;
    }

    /**
     * The map around a centre given in map units: streets, towns and, when close in, businesses.
     */
    static BufferedImage map(double cx, double cy, int scale, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = open(img, new Color(0xEEEBE3));
        boolean close = scale >= 131072;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, close ? 11 : 10));
        for (Places.Row r : Places.ROWS) {
            int x = (int) Math.round(mapX(r.lon, scale) - cx + w / 2.0);
            int y = (int) Math.round(cy - mapY(r.lat, scale) + h / 2.0);
            if (r.kind == 'S') {
                int x2 = (int) Math.round(mapX(r.lon2, scale) - cx + w / 2.0);
                int y2 = (int) Math.round(cy - mapY(r.lat2, scale) + h / 2.0);
                g.setStroke(new BasicStroke(close ? 6 : 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.setColor(new Color(0xF6C15B));
                g.drawLine(x, y, x2, y2);
                if (close) {
                    g.setColor(Color.DARK_GRAY);
                    g.drawString(r.name, (x + x2) / 2 + 4, (y + y2) / 2 - 4);
                }
            } else if (r.kind == 'C' && x > -100 && x < w + 100 && y > -20 && y < h + 20) {
                g.setColor(new Color(0x555555));
                g.fillOval(x - 3, y - 3, 7, 7);
                g.drawString(r.name, x + 5, y - 3);
            } else if (r.kind == 'P' && close) {
                g.setColor(new Color(0x3366CC));
                g.fillRect(x - 3, y - 3, 7, 7);
            }
        }
        g.dispose();
        return img;
    }

    /** Tile (col, row) of the client's grid: map x [col*size, (col+1)*size), top edge north. */
    static byte[] tile(int col, int row, int scale, int size) {
        return png(map(col * (double) size + size / 2.0, row * (double) size + size / 2.0, scale, size, size));
    }

    /** A square map detail around a position with a marker in the middle and a border. */
    static byte[] thumb(int lat, int lon, int size, int border) {
        int scale = 262144;
        BufferedImage img = map(mapX(lon, scale), mapY(lat, scale), scale, size, size);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillOval(size / 2 - 4, size / 2 - 4, 9, 9);
        g.setColor(new Color(border));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, size - 3, size - 3);
        g.dispose();
        return png(img);
    }

    /** A 16 x 16 round icon with a letter. */
    static byte[] icon(int color, String letter) {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(color));
        g.fillOval(0, 0, 15, 15);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
        g.drawString(letter, 8 - g.getFontMetrics().stringWidth(letter) / 2, 12);
        g.dispose();
        return png(img);
    }

    /** Weather picture: a symbol coloured by the condition, the temperature, the text, the place. */
    static byte[] weather(String place, String text, int condition, int temperature, int w, int h, int bg) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = open(img, new Color(bg));
        int[] colors = { 0xF5B800, 0xF0D060, 0xB0B6C0, 0x2F6FD0, 0xE0E8F0 };
        int s = Math.min(h - 8, 48);
        g.setColor(new Color(colors[condition]));
        g.fillOval(4, 4, s, s);
        Color c = new Color(bg);
        g.setColor(c.getRed() + c.getGreen() + c.getBlue() > 380 ? Color.BLACK : Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        g.drawString(temperature + "\u00b0C", s + 12, 4 + h / 3);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        g.drawString(text, s + 12, 4 + h / 3 + 16);
        g.drawString(place, s + 12, 4 + h / 3 + 30);
        g.dispose();
        return png(img);
    }
}
