package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.WidgetScreen;

public abstract class MathUtil
{   
    /** One value per degree, scaled to -127..127. */
    static final byte[] SINE_TABLE = new byte[] {127, 127, 127, 127, 127, 126, 126, 126, 126, 125, 125, 124, 124, 123, 123, 122, 122, 121, 120, 120, 119, 118, 117, 116, 116, 115, 114, 113, 112, 111, 109, 108, 107, 106, 105, 103, 102, 101, 99, 98, 97, 95, 94, 92, 91, 89, 87, 86, 84, 82, 81, 79, 77, 76, 74, 72, 70, 68, 66, 64, 63, 61, 59, 57, 55, 53, 51, 49, 47, 44, 42, 40, 38, 36, 34, 32, 30, 27, 25, 23, 21, 19, 17, 14, 12, 10, 8, 6, 3, 0, 0, -3, -6, -8, -10, -12, -14, -17, -19, -21, -23, -25, -27, -30, -32, -34, -36, -38, -40, -42, -44, -47, -49, -51, -53, -55, -57, -59, -61, -63, -64, -66, -68, -70, -72, -74, -76, -77, -79, -81, -82, -84, -86, -87, -89, -91, -92, -94, -95, -97, -98, -99, -101, -102, -103, -105, -106, -107, -108, -109, -111, -112, -113, -114, -115, -116, -116, -117, -118, -119, -120, -120, -121, -122, -122, -123, -123, -124, -124, -125, -125, -126, -126, -126, -126, -127, -127, -127, -127, -127, -127, -127, -127, -127, -127, -126, -126, -126, -126, -125, -125, -124, -124, -123, -123, -122, -122, -121, -120, -120, -119, -118, -117, -116, -116, -115, -114, -113, -112, -111, -109, -108, -107, -106, -105, -103, -102, -101, -99, -98, -97, -95, -94, -92, -91, -89, -87, -86, -84, -82, -81, -79, -77, -76, -74, -72, -70, -68, -66, -64, -63, -61, -59, -57, -55, -53, -51, -49, -47, -44, -42, -40, -38, -36, -34, -32, -30, -27, -25, -23, -21, -19, -17, -14, -12, -10, -8, -6, -3, 0, 0, 3, 6, 8, 10, 12, 14, 17, 19, 21, 23, 25, 27, 30, 32, 34, 36, 38, 40, 42, 44, 47, 49, 51, 53, 55, 57, 59, 61, 63, 64, 66, 68, 70, 72, 74, 76, 77, 79, 81, 82, 84, 86, 87, 89, 91, 92, 94, 95, 97, 98, 99, 101, 102, 103, 105, 106, 107, 108, 109, 111, 112, 113, 114, 115, 116, 116, 117, 118, 119, 120, 120, 121, 122, 122, 123, 123, 124, 124, 125, 125, 126, 126, 126, 126, 127, 127, 127, 127, 127};
    
    
    private static class CachedImage
    {   
        Image image = null;
        long timestamp = 0;
        
        CachedImage(Image image)
        {
            this.image = image;
            timestamp = System.currentTimeMillis();
        }
        
        void touch()
        {
            timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Returns the user-facing message for an error code.
     */
    public static String getErrorMessage(int errorCode)
    {
        switch (errorCode)
        {
            case 11: return "Ruten er for lang.";
            
            // Route calculation failed.
            case 12: return "Ruten kan ikke beregnes.\n\nDestinasjonen ligger ikke p\u00e5 en gyldig vei. Vennligst kontroller at destinasjonen er p\u00e5 en navigerbar vei.";
            case 13: return "Ruten kan ikke beregnes.\n\nStartpunktet ligger ikke n\u00e6r en gyldig vei eller GPSens posisjonsangivelse er feil.\nKontroller bilens posisjon eller fors\u00f8k igjen senere.";
            case 14: return "Ruten kan ikke beregnes.\n\nDet finnes ingen navigerbar kobling mellom start og destinasjon. V\u00e6r vennlig \u00e5 kontrollere posisjonen for n\u00e5v\u00e6rende startpunkt og destinasjon.";
            case 15: return "Ruten kan ikke beregnes.\n\nDet finnes ingen navigerbar forbindelse mellom startpunktet og destinasjonen. Vennligst kontroller posisjonene for ditt startpunkt og din destinasjon.";
            
            case 20: return "Ingen adresse funnet.\n\nKontroller stavem\u00e5ten. Spar tid og \u00f8k dine sjanser til \u00e5 finne adresser ved \u00e5 bruke postnummeret eller ved \u00e5 taste bare de f\u00f8rste bokstavene i bynavnet eller gateadressen. F.eks. Amst istedenfor Amsterdam, og 25 suth istedenfor 25 Sutherland Street.";
            case 21: return "Ingen adresse funnet.\n\nKontroller stavem\u00e5ten. Spar tid og \u00f8k dine sjanser til \u00e5 finne adresser ved \u00e5 bruke postnummeret eller ved \u00e5 taste bare de f\u00f8rste bokstavene i bynavnet eller gateadressen. F.eks. Amst istedenfor Amsterdam, og 25 suth istedenfor 25 Sutherland Street.";
            case 22: return "Gatenavn ikke funnet.\n\nKontroller stavem\u00e5ten. Spar tid og \u00f8k dine sjanser til \u00e5 finne adresser ved \u00e5 taste inn bare noen av de f\u00f8rste bokstavene i gatenavnet. F.eks. Suth istedenfor Sutherland Street.";
            
            case 30: return "Ingen adresse finnes.";
            case 40: return "Posisjonen er ikke oppgitt i et kjent format.";
            
            case 60: return "Du har skrevet inn en feil lisensn\u00f8kkel. Vennligst kontroller innleggingen din."; 
            
            case 61: 
               	return "Tjenesten Veifinner er ikke aktiv.\n\n" +
                       fillPlaceholder("Velg Kj\u00f8p for \u00e5 se p\u00e5 dine abonnementsalternativer.", "Kj\u00f8p");
                
            case 62: return "Registrering ikke tillatt.\nVennligst kontakt helpdesk for mer informasjon.";
            case 63: return "Et problem oppstod ved autentiseringen.\nVennligst pr\u00f8v igjen.";
            
            case 68: return
                fillPlaceholder("F\u00f8r du kan begynne \u00e5 bruke Veifinner m\u00e5 lisensen din aktiveres ved \u00e5 sende en SMS med din aktiveringskode til %1.", "+447700900123") +
                "\n\nVeifinner kan sende dette pr. SMS automatisk. Vil du tillate dette?";
            
            case 69: return "Kunne ikke forlenge ditt abonnement. Feil forlengingskode!";
            
            case 71: return "Tjenesten er midlertidig nede for vedlikehold.\n\nVennligst pr\u00f8v igjen senere.";
            
            case 72: return "Denne versjonen er for gammel. Vennligst oppgrader!";
            
            case 1000:
            case 1001:
            {
                String message;
                if (errorCode == 1000)
                {
                    message = "Kommunikasjonsfeil.\n\nVennligst fors\u00f8k igjen senere.";
                }
                else
                {
                    message = "Dine internettinnstillinger er ikke korrekte for Veifinner.";
    
                    String details = se.pridatra.lp.NetworkConfig.message;
                    if (details != null) message += "\n\n" + details;
                    
                    message +=
                        "\n\nMer informasjon om hvordan du stiller inn internett for Veifinner finner du p\u00e5 veifinner.example.";
                }
                return message;
            }
            
            case 1002: return "Mangler rettigheter for \u00e5 etablere kontakt med navigasjonsserveren.\n\nKontroller innstillingene dine for java.";
            
            case 2000:
                System.gc();
                Lightpilot.logMessage("Util out of mem: " + (Runtime.getRuntime().freeMemory()/1024));
                return "Finnes ikke tilstrekkelig ledig minne for Java";

            default: return "Tjenesten er midlertidig utilgjengelig.\n\nVennligst pr\u00f8v igjen senere!";
        }
    }
    
    /**
     * X offsets of each glyph in the text strip images, followed by the end of the last glyph.
     */
    
    private static final int[] GLYPH_OFFSETS_TINY = {0, 8, 13, 21, 29, 37, 45, 53, 61, 69, 77, 79, 81, 88, 98, 104, 106, 113, 119, 125, 131, 137, 141, 144};
    
    private static final int[] GLYPH_OFFSETS_SMALL = {0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 120, 130, 137, 139, 146, 153, 159, 166, 173, 177, 181};
        
    private static final int[] GLYPH_OFFSETS_LARGE = {0, 11, 18, 29, 40, 52, 63, 74, 85, 96, 107, 110, 113, 123, 138, 148, 151, 163, 173, 182, 192, 202, 208, 214};
    
    private static final int[] GLYPH_OFFSETS_SMALL_SPEED = {0, 6, 9, 15, 21, 28, 34, 40, 46, 52, 58, 59, 63};
        
    private static final int[] GLYPH_OFFSETS_LARGE_SPEED = {0, 25, 40, 66, 91, 118, 143, 169, 195, 220, 245, 250, 265};

    
    private static final String[] TEXT_IMAGES = new String[] 
                                                           {
                                                               "/largeTextImage.png",
                                                               "/smallTextImage.png",
                                                               "/tinyTextImage.png",
                                                               "/largeSpeedTextImage.png",
                                                               "/smallSpeedTextImage.png", 
                                                           };
    
    private static final String[] TEXT_IMAGES_NIGHT = new String[] 
                                                                {
                                                                    "/largeTextImage_n.png",
                                                                    "/smallTextImage_n.png",
                                                                    "/tinyTextImage_n.png",
                                                                    "/largeSpeedTextImage.png",
                                                                    "/smallSpeedTextImage.png",  
                                                                };
    
    private static long timeOffset = 0;
    
    private static boolean unusedFlag = false;
    
    private static long radToDeg = FixedMath.divide(FixedMath.fromInt(180), FixedMath.PI);
    
    private static long lastTick = 0;
    
    /** Text last copied with copyToClipboard; MIDP has no system clipboard. */
    private static String clipboard = null;
    
    private static Hashtable imageCache = new Hashtable();
    
    // Set temporarily while an image is being loaded.
    private static Image loadingImage = null;
    
    private static int guidanceWidth = 0;
    
    public static Image getMirroredImage(String name, int background)
    {   
        String key = "F#" + name;
        CachedImage entry = (CachedImage)imageCache.get(key);
        Image image = null;
        
        if (entry == null)
        {
            synchronized (imageCache)
            {
                if ((entry = (CachedImage)(imageCache.get(key))) == null)
                {   
                    loadingImage = loadImage(name);
                    final int w = loadingImage.getWidth();
                    final int h = loadingImage.getHeight();
                    image = Image.createImage(w, h);
                    final Graphics g = image.getGraphics();
                    g.setColor(background);
                    g.fillRect(0, 0, w, h);
                    g.drawRegion(loadingImage, 0, 0, w, h, Sprite.TRANS_MIRROR, 0, 0, 0);
                    loadingImage = null;
                    imageCache.put(key, new CachedImage(image));
                }
                else
                {
                    image = entry.image;
                }
            }
        }
        else
        {
            entry.touch();
            image = entry.image;
        }
        
        return image;
    }
    
    public static Image loadImage(String name)
    {
        CachedImage entry = (CachedImage)imageCache.get(name);
        Image image = null;
        
        if (entry == null)
        {
            synchronized (imageCache)
            {
                if ((entry = (CachedImage)(imageCache.get(name))) == null)
                {
                    try
                    {
                        synchronized (Lightpilot.imageLock)
                        {
                            loadingImage = image = Image.createImage(name);
                        }
                        loadingImage = null;
                        imageCache.put(name, new CachedImage(image));
                    }
                    catch (Throwable t)
                    {
                        Lightpilot.logError("getImage " + name, t);
                    }
                }
                else
                {
                    image = entry.image;
                }
            }
        }
        else
        {
            entry.touch();
            image = entry.image;
        }
        
        return image;
    }
    
    public static void clearOldImages()
    {   
        synchronized (imageCache)
        {   
            Enumeration keys = imageCache.keys();
            Object key = null;
            CachedImage image = null;
            long lastUsed = System.currentTimeMillis() - 7000;
            
            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                
                if ((image = (CachedImage)(imageCache.get(key))).timestamp < lastUsed)
                {
                    image.image = null;
                    imageCache.remove(key);
                    image = null;
                    key = null;
                }
            }
        }
    }
    
    /**
     * Called once per painted frame; sweeps the image cache at most every 7 seconds.
     */
    public static void tick()
    {
        long now = System.currentTimeMillis();
        if (now - lastTick > 7000)
        {
            lastTick = now;
            clearOldImages();
        }
    }
    
    public static void removeCachedImage(String url)
    {
        imageCache.remove(url);
    }
    
    /**
     * Draws the traffic badge to the left of x and above y. Returns the top of the badge.
     */
    public static int drawTrafficBadge(Graphics g, int distance, int x, int y)
    {   
        //Background texture
        final Image trafficImage = loadImage(Palette.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
        final int h = trafficImage.getHeight();
        final int borderW = 1;
        final int w = trafficImage.getWidth() / 4;
        final int margin = 5;
        
        if (guidanceWidth == 0)
        {
            guidanceWidth = Math.max(measureText("188", 1), w) + borderW + margin * 2;
        }
        
        final String distanceString = MathUtil.formatSpeed(distance, false, false);
        
        final int fontHeight = fontHeight(1);
        final int imgH = Math.max(h, 16);
        final int spriteW = guidanceWidth;
        final int spriteH = imgH + fontHeight + margin * 3 + borderW * 2;
        final int spriteY = y - spriteH;
        final int spriteX = x - spriteW;
        final int cx = spriteX + (spriteW + borderW + 1) / 2;
        
        final Image shadowImage = loadImage(Palette.nightMode ? "/trafficCorner_n.png" : "/trafficCorner.png");
        final int midpos = shadowImage.getHeight() / 2;
        // draw shadowed corners
        drawImageRegion(g, shadowImage, 0, 0, midpos, midpos, spriteX, spriteY, 0); // NV
        drawImageRegion(g, shadowImage, 0, midpos, midpos, midpos, spriteX, spriteY + spriteH - midpos, 0); // SV
        g.setColor(Palette.colors[129]);
        g.fillRect(spriteX + borderW, spriteY + midpos, midpos, spriteH - midpos * 2); // VÄSTRA KANT
        g.fillRect(spriteX + midpos, spriteY + borderW, spriteW - midpos, spriteH - borderW * 2); // HUVUDCENTRUM 

        // draw frame
        g.setColor(Palette.colors[127]); // border color
        for (int i = 0; i < borderW;i++)
        {
           g.drawLine(spriteX + midpos, spriteY + i, spriteX + spriteW, spriteY + i); // TOP
           g.drawLine(spriteX + midpos, spriteY + spriteH - 1 - i, spriteX + spriteW, spriteY + spriteH - 1 - i); // BOTTOM
           g.drawLine(spriteX + i, spriteY + midpos, spriteX + i , spriteY + spriteH - midpos); // LEFT
        }
        // draw the traffic icon
        drawAnimationFrame(g, trafficImage, 2, w, 0, cx - w / 2, spriteY + borderW + margin + (imgH - h) / 2, 0);
        drawText(g, distanceString, cx, spriteY + spriteH - borderW - fontHeight - margin, 1, true);
        
        return spriteY;
    }
    
    /**
     * Draws a panel with rounded right corners, a fill that changes color at splitY and a border of borderW
     * pixels on the top, bottom and right side.
     */
    public static void drawCornerPanel(Graphics g, int x, int y, int w, int h, int splitY, int borderW, int borderColor, int topColor, int bottomColor, String cornerSprite)
    {   
        // draw shadowed corners
        Image shadowImage = loadImage(cornerSprite);
        int midpos = shadowImage.getHeight() / 2;
        
        drawImageRegion(g, shadowImage, midpos, 0, midpos, midpos, x + w - midpos, y, 0); // NO
        drawImageRegion(g, shadowImage, midpos, midpos, midpos, midpos, x + w - midpos, y + h - midpos, 0); // SO 

        g.setColor(Palette.colors[topColor]);
        
        if (topColor == bottomColor)
        {
            g.fillRect(x, y + midpos, w - borderW, h - midpos * 2); // HUVUDCENTRUM 
            g.fillRect(x, y + borderW, w - midpos  , midpos - borderW); // NORTH
            g.fillRect(x, y + h - midpos , w - midpos , midpos - borderW); // SOUTH
        }
        else
        {   
            g.fillRect(x, y + midpos, w - borderW, splitY - midpos); // ÖVRE HUVUDCENTRUM 
            g.fillRect(x, y + borderW, w - midpos, midpos - borderW); // NORTH
            
            g.setColor(Palette.colors[bottomColor]);
            g.fillRect(x, y + splitY, w - borderW, (h - splitY) - midpos); // UNDRE HUVUDCENTRUM
            g.fillRect(x, y + h - midpos, w - midpos, midpos - borderW); // SOUTH
        }
        
        // draw frame
        borderColor = Palette.colors[borderColor];
        g.setColor(borderColor);
        
        for (int i=0; i<borderW; i++)
        {
           g.drawLine(x, y + i, x + w - midpos, y + i); // TOP
           g.drawLine(x, y + (h - 1) - i, x + w - midpos, y + (h - 1) - i); // BOTTOM
           g.drawLine(x + w - 1 - i, y + midpos, x + w - 1 - i, y + h - midpos); // RIGHT
        }
    }
    
    /**
     * Draws a vertical gradient from color1 to splitColor over the top third and from splitColor to color2 below it.
     * 
     * @param g Graphics to draw into
     * @param x Target x
     * @param y Target y
     * @param w Target width
     * @param h Target height
     * @param color1 1st color
     * @param splitColor The splitting color
     * @param color2 2nd color
     */
    public static void drawSegmentedGradient(Graphics g, int x, int y, int w, int h, int color1, int splitColor, int color2)
    {      
        int splitH = h / 3;
        drawGradientRect(g, x, y, w, splitH, color1, splitColor);
        drawGradientRect(g, x, y + splitH, w, h - splitH, splitColor, color2);
    }
    
    public static void drawGradientRect(Graphics g, int x, int y, int w, int h, int fromColor, int toColor)
    {   
        fromColor = Palette.colors[fromColor];
        toColor = Palette.colors[toColor];
        
        int x1 = x + w;
        int y1 = h - 1;
        int a = fromColor & 0xFF0000;
        int r = a >> 16;
        a = fromColor & 0xFF00;
        int gr = a >> 8;
        a = fromColor & 0xFF;
        int b = a;
        
        int xVektor = toColor & 0xFF0000;
        int rx = (xVektor >> 16) - r;
        int gx = ((toColor & 0xFF00) >> 8) - gr;
        int bx = (toColor & 0xFF) - b;
        
        // Draw gradient
        for (int i = 0; i < h; i++)
        {
            int b1Col = (r + rx * i / y1) << 16 | (gr + gx * i / y1) << 8 | (b + bx * i / y1);
            g.setColor(b1Col);
            g.drawLine(x, y + i, x1, y + i);
        }
    }
    
    public static void drawDiagonalGradient(
            Graphics g, 
            int x, 
            int y, 
            int w, 
            int h, 
            int corner, 
            int fromColor, 
            int toColor)
    {   
        fromColor = Palette.colors[fromColor];
        toColor = Palette.colors[toColor];
        
        int x1 = x + w - 1;
        int y1 = y + h - 1;
        int y2 = corner - 1;
        int a = fromColor & 0xFF0000;
        int r = a >> 16;
        a = fromColor & 0xFF00;
        int gr = a >> 8;
        a = fromColor & 0xFF;
        int b = a;
        int xVektor = toColor & 0xFF0000;
        int rx = (xVektor >> 16) - r;
        int gx = ((toColor & 0xFF00) >> 8) - gr;
        int bx = (toColor & 0xFF) - b;

        // Draw gradient
        for (int i = 0; i < corner; i++)
        {
            int b1Col = (r + rx * i / y2) << 16 | (gr + gx * i / y2) << 8 | (b + bx * i / y2);

            g.setColor(b1Col);
            g.drawLine(x + i, y + i, x1, y + i);
            g.drawLine(x +i, y + i, x + i, y1);
        }

        //   draw color box
        g.setColor(toColor);
        g.fillRect(x + corner, y + corner, w - corner, h - corner);
    }
    
    /**
     * Draws a horizontally symmetric gradient shaped by the sine table. The colors are RGB values.
     */
    public static void drawSineShade(Graphics g, int x, int y, int w, int h, int fromColor, int toColor)
    {      
        int y1 = y + h;
        int mWidth = (w + 1)/ 2;
        int x2 = x + mWidth - 1; // the x axis in canvas gradient
        int tempColor = fromColor;
        int a = tempColor & 0xFF0000;
        int r = a >> 16;
        a = tempColor & 0xFF00;
        int gr = a >> 8;
        a = tempColor & 0xFF;
        int b = a;
        int xVektor = (toColor & 0xFF0000);
        int rx = (xVektor >> 16) - r;
        int gx = ((toColor & 0xFF00) >> 8) - gr;
        int bx = (toColor & 0xFF) - b;
        int b1Col;
        int z = SINE_TABLE[0];
        int mWidth1 = mWidth-1;
        int n = 0;

        // Drawing half first... symetric
        for (int i = 0; i < mWidth; i++)
        {
            n = SINE_TABLE[90 * i / mWidth1];
            b1Col = (r + rx * n / 127) << 16 | (gr + gx * n / z) << 8 | (b + bx * n / z);
            g.setColor(b1Col);
            g.drawLine(x2 + i, y, x2 + i, y1);

            if (i > 0)
            {
                g.drawLine(x2 - i, y, x2 - i, y1);
            }
        }
    }
    
    /**
     * Draws a filled box with a one pixel border, cut corners and an optional shadow.
     * 
     * @param g The graphics object to draw on
     * @param x Target X
     * @param y Target Y
     * @param w Target Width
     * @param h Target Height
     * @param borderColor Color of the border
     * @param fillColor Fill color
     * @param outerHaloColor Color of the shadow on the right and bottom side, or -1 for none.
     */
    public static void drawBevelBox(
            Graphics g, 
            int x, 
            int y, 
            int w, 
            int h, 
            int borderColor,
            int fillColor,
            int outerHaloColor)
    {   
        g.setColor(Palette.colors[fillColor]);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        
        g.setColor(Palette.colors[borderColor]);
        
        // Border
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        
        // Corner pixels
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + 1, y + h - 1, x + 1, y + h - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + 1);
        g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
        
        // Shadow
        if (outerHaloColor != -1 && Palette.colors[outerHaloColor] != -1)
        {
            g.setColor(Palette.colors[outerHaloColor]);
            g.drawLine(x + w + 1, y + 2, x + w + 1, y + h);
            g.drawLine(x + 2, y + h + 1, x + w, y + h + 1);
            g.drawLine(x + w, y + h, x + w, y + h);
        }
    }
    
    /**
     * Draw a rounded rect filled with a single color.
     * 
     * @param g Graphics to draw in
     * @param x Target x
     * @param y Target y
     * @param w Target width
     * @param h Target height
     * @param borderSize Width of the border in pixels
     * @param borderColor Color of the border
     * @param fillColor Fill color
     * @param cornerSprite The sprite to use for corners
     */
    public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int borderSize, int borderColor, int fillColor, String cornerSprite)
    {
        drawRoundedFrame(g, x, y, w, h, h / 2, borderSize, borderColor, fillColor, fillColor, cornerSprite);
    }
    
    
    /**
     * Draw a rounded rect whose fill changes color at splitY.
     * 
     * @param g Graphics to draw in
     * @param x Target x
     * @param y Target y
     * @param w Target width
     * @param h Target height
     * @param splitY Offset from y where the fill changes from fillColor to bottomColor
     * @param borderSize Width of the border in pixels
     * @param borderColor Color of the border
     * @param fillColor Color of the upper part
     * @param bottomColor Color of the lower part
     * @param cornerSprite The sprite to use for corners
     */
    public static void drawRoundedFrame(Graphics g, int x, int y, int w, int h, int splitY, int borderSize, int borderColor, int fillColor, int bottomColor, String cornerSprite)
    {    
        // draw shadowed corners
        Image  shadowImage = loadImage(cornerSprite);
        int midpos = shadowImage.getHeight() / 2;
        int border_size = midpos * 2;
        int background_size = borderSize * 2;
          
          drawImageRegion(g, shadowImage, 0, 0, midpos, midpos, x, y, 0); // NV
          drawImageRegion(g, shadowImage, midpos, 0, midpos, midpos, x + w - midpos, y, 0); // NO
  
          drawImageRegion(g, shadowImage, 0, midpos, midpos, midpos, x, y + h - midpos, 0); // SV
          drawImageRegion(g, shadowImage, midpos, midpos, midpos, midpos, x + w - midpos, y + h - midpos, 0); // SO 
          
        g.setColor(Palette.colors[fillColor]);
        
        if (fillColor == bottomColor)
        {
              g.fillRect(x + borderSize, y + midpos, w - background_size, h - border_size); // HUVUDCENTRUM 
              g.fillRect(x + midpos, y + borderSize, w - border_size, midpos - borderSize); // NORTH
              g.fillRect(x + midpos, y + h - midpos, w - border_size, midpos - borderSize); // SOUTH
        }
        else
        {
              g.fillRect(x + borderSize, y + midpos, w - background_size, splitY - midpos); // ÖVRE HUVUDCENTRUM 
              g.fillRect(x + midpos, y + borderSize, w - border_size, midpos - borderSize); // NORTH
              g.setColor(Palette.colors[bottomColor]);
              g.fillRect(x + borderSize, y + splitY, w - background_size, (h - splitY) - midpos); // UNDRE HUVUDCENTRUM
              g.fillRect(x + midpos, y + h - midpos, w - border_size, midpos - borderSize); // SOUTH
        }
        
          // draw frame
          g.setColor(Palette.colors[borderColor]);
          int i=0;
          for (i = 0; i < borderSize; i++)
          {
             g.drawLine(x + midpos, y + i, x + w - midpos, y + i); // TOP
             g.drawLine(x + midpos, y + (h - 1) - i, x + w - midpos, y + (h - 1) - i); // BOTTOM
             
             g.drawLine(x + i, y + midpos, x + i , y + h - midpos); // LEFT
             g.drawLine(x + w - 1 - i, y + midpos, x + w - 1 - i, y + h - midpos); // RIGHT
          }
    }
    
    
    /**
     * Draw a frame with rounded top corners and an open bottom.
     * 
     * @param g Graphics to draw in
     * @param x Target x
     * @param y Target y
     * @param w Target width
     * @param h Target height
     * @param borderColor Color of the border
     * @param fillColor Fill color
     * @param cornerSprite The sprite to use for corners
     */
    public static void drawCappedFrame(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor, String cornerSprite)
    {
          Image shadowImage = loadImage(cornerSprite);    
          int midpos = shadowImage.getHeight() / 2;  
          int borderSize = midpos * 2;
          
          // draw shadowed corners
          drawImageRegion(g, shadowImage, 0, 0, midpos, midpos, x, y, 0); // NV
          drawImageRegion(g, shadowImage, midpos, 0, midpos, midpos, x + w - midpos, y, 0); // NO

          // start drawing inner box  
        g.setColor(Palette.colors[fillColor]);
        g.fillRect(x + 1, y + midpos, w - 2 ,  (h - midpos) + 1); // A
        g.fillRect(x + midpos, y + 1, w - borderSize , midpos - 1 ); // C  
        g.setColor(Palette.colors[borderColor]);
        g.drawLine(x + midpos, y, x + w - midpos, y);          // top
        g.drawLine(x, y + midpos, x, y + h );    // left
        g.drawLine(x + w - 1, y + midpos, x + w -1, y + h );   // right
    }
    
    public static String encodeUrl(String urlString)
    {
        return percentEncode(urlString);
    }
    
    public static int identity(int i)
    {
        return i;
    }
    
    /**
     * Percent-encodes the UTF-8 form of a string. Spaces become '+' and '#' characters are dropped.
     */
    private static String percentEncode(String urlString)
    {
        StringBuffer buffer = new StringBuffer();
        
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            (new DataOutputStream(baos)).writeUTF(urlString); // Use Java's UTF-8 encoder.
            
            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            bais.read(); // Skip the first two bytes, telling the length of the data.
            bais.read();
            int b = bais.read();

            while (b >= 0)
            {   
                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '.' || b == '-' || b == '*' || b == '_')
                {
                    buffer.append((char)b);
                }
                else if (b == ' ')
                {
                    buffer.append('+');
                }
                else if (b != 35) // '#' is dropped
                {
                    if (b < 128) // One byte
                    {
                        appendPercent(b, buffer);
                    }
                    else if (b < 224) // Two bytes
                    {
                        appendPercent(b, buffer);
                        appendPercent(bais.read(), buffer);
                    }
                    else if (b < 240) // Three bytes
                    {
                        appendPercent(b, buffer);
                        appendPercent(bais.read(), buffer);
                        appendPercent(bais.read(), buffer);
                    }
                }
                b = bais.read();
            }
        }
        catch (IOException e)
        {
            // This is very strange, you should not get these if writing/reading to a byte array buffer!
        }
        
        return buffer.toString();
    }

    private static void appendPercent(int n, StringBuffer buffer)
    {
        buffer.append('%');
        if (n < 16) buffer.append('0');
        buffer.append(Integer.toHexString(n));
    }
    
    /**
     * Looks up the table with an angle scaled by 100000, ignoring its sign.
     */
    public static final int sinFromScaled(int angle)
    {
        if (angle < 0)
        {
            angle = -angle;
        }
        return SINE_TABLE[angle / 100000];
    }
    
    public static final int sinDeg(int degree)
    {
        if (degree < 0)
        {
            degree += 360;
        }
        else if (degree >= 360)
        {
            degree -= 360;
        }

        return SINE_TABLE[degree];
    }
    
    public static final int cosDeg(int degree)
    {
        return degree < 0 ? sinDeg(degree + 270) : sinDeg(degree - 90);
    }
    
    public static final int atan2Degrees(int y, int x)
    {
        int deg = (int)FixedMath.roundToInt(FixedMath.multiply(FixedMath.atan2(FixedMath.fromInt(y), FixedMath.fromInt(x)), radToDeg));
        if (y < 0 && x < 0)
        {
            return 360 + deg;
        }
        return deg;
    }
    
    public static final boolean objectsEqual(Object obj1, Object obj2)
    {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }
    
    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1+1, y1, x2+1, y2);
        g.drawLine(x1, y1+1, x2, y2+1);
        g.drawLine(x1+1, y1+1, x2+1, y2+1);
    }
    
    /**
     * Draws a vertical line from scrollBarY over scrollBarH pixels with a gradient marker at valueY.
     */
    public static final void drawMarkerLine(Graphics g, int scrollBarY, int scrollBarH, int x, int valueY, int lineSize,
            int color1, int color2, int borderColor)
    {  
        lineSize++;
        valueY = Math.min(valueY, scrollBarH - lineSize);
        
        final int barWidth = WidgetScreen.scrollbarThickness;
        final int y2 = scrollBarY + valueY;
        final int y1 = y2 + lineSize;
        final int x1 = x + ((barWidth - 1) / 2);

        g.setColor(Palette.colors[borderColor]);

        // top ?
        if (y2 - 3 >= scrollBarY)
        {
           g.drawLine(x1, scrollBarY, x1, y2 - 3);
        }
        
        // bottom
        if (scrollBarY + scrollBarH >= y1 + 3)
        {
           g.drawLine(x1, y1 + 3, x1, scrollBarY + scrollBarH);
        }
        
        drawColumnGradient(g, x, y2, barWidth, lineSize, color1, color2);
    }
    
    private static void drawColumnGradient(Graphics g, int x, int y, int width, int height, int color1, int color2)
    {  
        color1 = Palette.colors[color1];
        color2 = Palette.colors[color2];
        
        int x2 = width - 1;
        int y2 = y + height;
        int a = color1 & 0xFF0000;
        int r = a >> 16;
        
        a = color1 & 0xFF00;
        int gr = a >> 8;
        
        a = color1 & 0xFF;
        int b = a;

        int xVektor = color2 & 0xFF0000;
        int rx = (xVektor >> 16) - r;
        int gx = ((color2 & 0xFF00) >> 8) - gr;
        int bx = (color2 & 0xFF) - b;

        // Draw gradient
        for (int i = 0; i < width; i++)
        {
            g.setColor((r + rx * i / x2) << 16 | (gr + gx * i / x2) << 8 | (b + bx * i / x2));

            if (i == 0 || i == width - 1)
            {
                g.drawLine(x + i, y + 1, x + i, y2 - 1);
            }
            else
            {
                g.drawLine(x + i, y, x + i, y2);
            }
        }
    }
    
    public static final String compassPoint(int angle)
    {
        String pt;
        
        if (angle < 0) angle += 360;
        
        if (angle > 22 && angle < 67)
        {
            pt = "Nord\u00f8st";
        }
        else if (angle >= 67 && angle <= 112)
        {
            pt = "Nord";
        }
        else if (angle > 112 && angle < 157)
        {
            pt = "Nordvest";
        }
        else if (angle >= 157 && angle <= 202)
        {
            pt = "Vest";
        }
        else if (angle > 202 && angle < 247)
        {
            pt = "S\u00f8rvest";
        }
        else if (angle >= 247 && angle <= 292)
        {
            pt = "S\u00f8r";
        }
        else if (angle > 292 && angle < 337)
        {
            pt = "S\u00f8r\u00f8st";
        }
        else
        {
            pt = "\u00d8st";
        }
        
        return pt;
    }
    
    public static void sortVector(Vector vector, int key)
    {
        int i, j;
        Object value = null;

        final int size = vector.size();

        for (i = 1; i < size; i++)
        {
           value = vector.elementAt(j = i);

           while ((j != 0) && (((Sortable)value).compareBy(vector.elementAt(j - 1), key) < 0))
           {
              vector.setElementAt(vector.elementAt(j - 1), j--);
           }
              vector.setElementAt(value, j);
        }
    }
    
    public static void sortArray(Sortable[] array, int key)
    {
        int i, j;
        Sortable value = null;

        final int size = array.length;

        for (i = 1; i < size; i++)
        {
           value = array[j = i];

           while ((j != 0) && ((value).compareBy(array[j - 1], key) < 0))
           {
              array[j] = array[j - 1];
              j--;
           }
           array[j] = value;
        }
    }
    
    /**
     * Draws a button background, enlarged by one pixel on each side when selected.
     */
    public static final void drawButton(Graphics g, boolean isSelected, int x, int y, int buttonW, int buttonH)
    {   
        // make room for border
        if (isSelected)
        {
            x--;
            y--;
            buttonW += 2;
            buttonH += 2;
                drawRoundedFrame(g, x, y, buttonW, buttonH, buttonH / 2, 2, 29, 25, 26, "/selectedButtonCorner.png");
        }
        else
        {
                drawRoundedFrame(g, x, y, buttonW, buttonH, buttonH / 2, 1, 24, 20, 21, "/normalButtonCorner.png");
        }
    }
      
    public static final void drawHeadingArrow(Graphics g, int centerX, int centerY, int radius, int heading)
    {
        // triangle method
        int arrowAngle = 143;
        
        // Calculate corner positions, scaled by radius
        int BackX = centerX - (cosDeg(heading) * radius / 127);
        int BackY = centerY - (sinDeg(heading) * radius / 127);
        
        int LX = centerX - (cosDeg(heading - arrowAngle) * radius / 127);
        int LY = centerY - (sinDeg(heading - arrowAngle) * radius / 127);
        
        int TX = centerX;
        int TY = centerY;
        
        int RX = centerX - (cosDeg(heading + arrowAngle) * radius / 127);
        int RY = centerY - (sinDeg(heading + arrowAngle) * radius / 127);
        
        // Draw shaded triangles
        g.setColor(Palette.colors[117]);
        g.fillTriangle(BackX, BackY, LX, LY, TX, TY);
        
        g.setColor(Palette.colors[118]);
        g.fillTriangle(BackX, BackY, RX, RY, TX, TY);
        
        // Draw outline
        g.setColor(Palette.colors[114]);
        g.drawLine(BackX, BackY, LX, LY);
        g.drawLine(LX, LY, TX, TY);
        g.drawLine(TX, TY, RX, RY);
        g.drawLine(RX, RY, BackX, BackY);   
    }

    
    public static final String formatDistance(int distance)
    {
        if (Settings.imperialUnits)
        {
            final int miles = distance / 1609;
            
            if (miles > 10)
            {
                return Integer.toString(miles) + " mi";
            }
            else if (miles >= 1)
            {
                final int tenthsOfMiles = distance / 161;
                final int ones = tenthsOfMiles / 10;
                final int tenths = tenthsOfMiles - 10 * ones;
                return Integer.toString(ones) + "." + tenths + " mi";
            }
            else
            {
                final int yards = distance * 1094 / 1000;
                
                if (yards > 400)
                {
                    return Integer.toString(yards / 100) + "00 yds";
                }
                else if (yards > 100)
                {
                    return Integer.toString(50 * (yards / 50)) + " yds";
                }
                else if (yards >= 10)
                {
                    return Integer.toString(yards / 10) + "0 yds";
                }
                else
                {
                    return "0 yds";
                }
            }
        }
        else
        {
            if (distance > 10000)
            {
                return Integer.toString(distance / 1000) + " km";
            }
            else if (distance > 1000)
            {            
                final int km = distance / 1000;
                final int hundreds = (distance - km * 1000) / 100;
                
                return Integer.toString(km) + "." + hundreds + " km";
            }
            else if (distance > 400)
            {
                return Integer.toString(distance / 100) + "00 m";
            }
            else if (distance > 100)
            {
                return Integer.toString(50 * (distance / 50)) + " m";
            }
            else if (distance >= 10)
            {
                return Integer.toString(distance / 10) + "0 m";
            }
            else
            {
                return "0 m";
            }
        }
    }
    
    public static String describeReportInterval()
    {
        String str = null;
        if (Settings.reportInterval < Long.MAX_VALUE && Settings.reportInterval > 0)
        {
            str = "GPS position reported to server every: ";
            if (Settings.reportInterval >= 60000)
            {
                str += "" + (Settings.reportInterval / 60000) + " min";
            }
            else
            {
                str += "" + (Settings.reportInterval / 1000) + " sec";
            }
        }
        return str;
    }
    
    public static final String formatDistanceUnits(int distance, boolean nautical)
    {   
        StringBuffer buffer = new StringBuffer(20);
        
        if (nautical)
        {
            // one nautical mile is 1852 meters. 
            final int oneAndOneDecimals = distance / 185; // Tenths of a nautical mile.
            final int wholeMiles = oneAndOneDecimals / 10;
            buffer.append(wholeMiles);

            if (oneAndOneDecimals < 1000) // at 100 miles we do not do fraction
            {
                final int tenths = oneAndOneDecimals % 10;
                buffer.append(".");
                buffer.append(tenths);
            }
            
            buffer.append(" nm");
        }
        else if (Settings.imperialUnits)
        {
            final int miles = distance / 1609;
            
            if (miles > 10)
            {
                buffer.append(miles);
                buffer.append(" mi");
            }
            else if (miles >= 1)
            {
                final int tenthsOfMiles = distance / 161;
                
                final int ones = tenthsOfMiles / 10;
                final int tenths = tenthsOfMiles - 10 * ones;
                buffer.append(ones);
                buffer.append(".");
                buffer.append(tenths);
                buffer.append(" mi");
            }
            else
            {   
                buffer.append(distance * 1094 / 1000);
                buffer.append(" yds");
            }
        }
        else
        {
            if (distance > 10000)
            {
                buffer.append(distance / 1000);
                buffer.append(" km");
            }
            else if (distance >= 1000)
            {   
                final int km = distance / 1000;
                final int hundreds = (distance - km * 1000) / 100;
                
                buffer.append(km);
                buffer.append(".");
                buffer.append(hundreds);
                buffer.append(" km");
            }
            else
            {
                buffer.append(distance);
                buffer.append(" m");
            }
        }
        
        return buffer.toString();
    }
    
    public static String formatSpeed(int speed, boolean decimals, boolean unit)
    {
        String speedStr;

        if (speed == -1)
        {
            speedStr = "-";
        }
        else
        {
            if (Settings.imperialUnits)
            {
                speed = (speed * 62) / 100;
            }
    
            if (speed < 100 && decimals)
            {
                final int ones = speed / 10;
                final int tenths = speed - 10 * ones;
                speedStr = ones + "." + tenths;
            }
            else
            {
                speedStr = Integer.toString((speed + 5) / 10);
            }
        }
        
        if (unit)
        {
            speedStr += (Settings.imperialUnits ? " mph" : " km/h");
        }

        return speedStr;
    }
    
    public static String formatSpeedRounded(int speed, boolean unit)
    {
        String speedStr;

        if (Settings.imperialUnits)
        {
            speed = (speed * 62) / 100;
        }
        speedStr = Integer.toString(((speed + 2) / 5) * 5);
        
        if (unit)
        {
            speedStr += (Settings.imperialUnits ? " mph" : " km/h");
        }

        return speedStr;
    }
    
    public static final String formatDuration(int seconds, boolean shortFormat, int mode)
    {
        final int minutes = seconds / 60;
        final int hours = minutes / 60;
        seconds -= minutes * 60;
        
        // Convert minutes to minutes of current hour.
        int minutesOfHour = minutes - hours * 60;
        
        StringBuffer buffer = new StringBuffer(6);
        
        if (hours != 0 || mode == 0 || shortFormat)
        {
            buffer.append(hours);
            buffer.append(minutesOfHour < 10 ? ":0" : ":");
            buffer.append(minutesOfHour);
    
            if (((minutesOfHour == 0 && hours == 0) || mode == 0) && mode != 1)
            {
                buffer.append(seconds < 10 ? ":0" : ":");
                buffer.append(seconds);
            }
        }
        else
        {
            buffer.append(minutesOfHour);
            buffer.append(" ");
            buffer.append("min");
        }
        
        return buffer.toString();
    }
    
    public static final String formatTimeOffset(int offset)
    {
        Calendar c = Calendar.getInstance();
        
        if (c != null)
        {
            long currentTimestamp = c.getTime().getTime();
            long offsetTimestamp = getTimeOffset();
            c.setTime(new Date(currentTimestamp + offsetTimestamp + offset * 1000L));
            return formatTime(c);
        }
        return "";
    }
    
    public static long getTimeOffset()
    {   
        Calendar c = Calendar.getInstance();
        
        if (c != null)
        {
            c.getTime().getTime();
            return timeOffset;
        }
        else
        {
            return 0l;
        }
    }
    
    /**
     * The current time corrected by the server time offset, in milliseconds.
     */
    public static long currentTimeMillis()
    {
        return System.currentTimeMillis() + getTimeOffset();
    }
    
    /**
     * Formats a calendar object to a string in format YYYY-MM-DD hh:mm
     */
    public static final String formatDate(Calendar c, boolean time)
    {
        final int month = c.get(Calendar.MONTH) + 1;
        final int day = c.get(Calendar.DATE);
        String ms = (month < 10 ? "0" : "") + month;
        String ds = (day < 10 ? "0" : "") + day;
        String out = c.get(Calendar.YEAR) + "-" + ms + "-" + ds;
        
        if (time)
        {
            out += " " + formatTime(c);
        }
        
        return out;
    }
    
    public static final String formatTime(Calendar c)
    {
        final int min = c.get(Calendar.MINUTE);
        int h;  
        StringBuffer buffer = new StringBuffer(8);
        
        if (Settings.twelveHourClock)
        {
            h = c.get(Calendar.HOUR);
            
            if (h == 0)
            {
                h = 12;
            }
        }
        else
        {
            h = c.get(Calendar.HOUR_OF_DAY);
        }
        
        buffer.append(h);
        buffer.append(min < 10 ? ":0" : ":");
        buffer.append(min);
        
        // Append am/pm description if using 12 hour clock.
        if (Settings.twelveHourClock)
        {
            buffer.append(c.get(Calendar.AM_PM) == Calendar.AM ? " am" : " pm");
        }
        
        return buffer.toString();
    }
    
    public static String capitalize(String s)
    {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
    
    public static String replaceFirst(String source, String search, String replace)
    {
        int pos = source.indexOf(search);
        
        if (pos != -1)
        {
            return source.substring(0, pos) + replace + source.substring(pos + search.length());
        } 
        else
        {
            return source;
        }
    }
    
    public static String fillPlaceholder(String source, String value)
    {
        return replaceFirst(source, "%1", value);
    }
    
    public static String fillPlaceholders(String source, String value1, String value2)
    {
        return replaceFirst(replaceFirst(source, "%1", value1), "%2", value2);
    }
    
    public static String emptyIfDigit(int c)
    {
        return (c >= '0' && c <= '9') ? "" : null;
    }
    
    // The character a digit key types, or null for any other key.
    public static String keyToChar(int c)
    {
        return (c >= '0' && c <= '9') ? String.valueOf((char) c) : null;
    }
    
    // Upper-cases ASCII, Cyrillic and Polish letters.
    public static String toUpperCaseLocale(String s)
    {
    	char[] chars = s.toCharArray();
    	
    	for (int p = 0; p < chars.length; ++p)
    	{
    		if (chars[p] < 128)
    		{
    			chars[p] = Character.toUpperCase(chars[p]);
    		}
    		else if (chars[p] >= 0x430 && chars[p] <= 0x44F) // Cyrillic
    		{
    			chars[p] -= 32;
    		}
    		else if (chars[p] >= 0x450 && chars[p] <= 0x45F) // Cyrillic
    		{
    			chars[p] -= 80;
    		}
    		else 
    		{
    			switch (chars[p])
    			{
    				case 0xF3: chars[p] = (char)0xD3; break; // ó
    				case 0x105: chars[p] = (char)0x104; break; // ą
    				case 0x107: chars[p] = (char)0x106; break; // ć
    				case 0x119: chars[p] = (char)0x118; break; // ę
    				case 0x142: chars[p] = (char)0x141; break; // ł
    				case 0x144: chars[p] = (char)0x143; break; // ń
    				case 0x15B: chars[p] = (char)0x15A; break; // ś
    				case 0x17A: chars[p] = (char)0x179; break; // ź
    				case 0x17C: chars[p] = (char)0x17B; break; // ż
    				default: chars[p] = Character.toUpperCase(chars[p]);
    			}
    		}
    	}
    	
    	return new String(chars);
    }
    
    /**
     * Converts 1st - 7th to a string representing that number like "first", "third", etc.
     */
    public static String ordinalWord(int i)
    {
        String ordinal;
        
        switch (i)
        {
            case 1: ordinal = "f\u00f8rste"; break;
            case 2: ordinal = "andre"; break;
            case 3: ordinal = "tredje"; break;
            case 4: ordinal = "fjerde"; break;
            case 5: ordinal = "femte"; break;
            case 6: ordinal = "sjette"; break;
            case 7: ordinal = "sjuende"; break;
            
            default: ordinal = "\u00e5ttende"; break;
        }
        
        return ordinal;
    }
    
    /**
     * Returns a copy of a region of an image. The transform argument is ignored.
     */
    public static Image cropImage(Image originalImage, int x, int y, int width, int height, int transform)
    {
        return Image.createImage(originalImage, x, y, width, height, 0);
    }
    
    /**
     * Draws the image "/name.png", or "/name_selected.png" when selected.
     */
    public static final void drawIconImage(Graphics g, int x, int y, String name, boolean selected, int anchor)
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("/");
        buffer.append(name);
        
        if (selected)
        {
            buffer.append("_selected.png");
        }
        else
        {
            buffer.append(".png");
        }
        
        final Image img = loadImage(buffer.toString());
        g.drawImage(img, x, y, anchor);
    }
    
    /**
     * Draws the image "/name.png".
     */
    public static final void drawIcon(Graphics g, int x, int y, String name, int anchor)
    {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("/");
        buffer.append(name);
        buffer.append(".png");
        
        final Image img = loadImage(buffer.toString());
        g.drawImage(img, x, y, anchor);
    }
    
    /**
     * Draws one frame of an image made of equally wide frames placed from left to right.
     * 
     * @param g The graphics object to render with
     * @param imageName The name of the image to animate
     * @param frameNumber The frame to display, counting from left to right
     * @param frameWidth The width of each frame
     * @param srcXOffset Horizontal offset in the image where the first frame starts
     * @param destX Target location
     * @param destY Target location
     * @param anchor Anchor of the object
     */
    public static final void drawAnimationFrame(
            Graphics g, 
            String imageName, 
            int frameNumber,
            int frameWidth,
            int srcXOffset,
            int destX,
            int destY,
            int anchor)
    {
        drawAnimationFrame(g, loadImage(imageName), frameNumber, frameWidth, srcXOffset, destX, destY, anchor);
    }
    
    
    /**
     * Draws one frame of an image made of equally wide frames placed from left to right.
     * 
     * @param g The graphics object to render with
     * @param image The image to animate.
     * @param frameNumber The frame to display, counting from left to right
     * @param frameWidth The width of each frame
     * @param srcXOffset Horizontal offset in the image where the first frame starts
     * @param destX Target location
     * @param destY Target location
     * @param anchor Anchor of the object
     */
    public static final void drawAnimationFrame(
            Graphics g, 
            Image image, 
            int frameNumber,
            int frameWidth,
            int srcXOffset, 
            int destX,
            int destY,
            int anchor)
    {
        drawImageRegion(g, image, srcXOffset + frameNumber * frameWidth, 0, frameWidth, image.getHeight(), destX, destY, anchor);
    }

    /**
     * Draws an image as a region.
     */
    public static final void drawImageRegion(
            Graphics g, 
            Image image,
            int srcX1,
            int srcY1, 
            int srcWidth, 
            int srcHeight, 
            int destX, 
            int destY, 
            int anchor)
    {
        g.drawRegion(image, srcX1, srcY1, srcWidth, srcHeight, Sprite.TRANS_NONE, destX, destY, anchor);
    }
    
    /**
     * Send an SMS.
     * @param message The message to send
     * @param telephoneNumber The destination telephone number
     * @param port The destination port, or 0 for none
     * @return True if sending succeeded
     */
    public static boolean sendSms(String message, String telephoneNumber, int port)
    {    
        Lightpilot.logMessage("send SMS to " + telephoneNumber + (port > 0 ? (":" + port) : ""));
        boolean success = false;
        
        try
        {
            if (port > 0)
            {
                telephoneNumber += ":" + port;
            }
            MessageConnection conn = (MessageConnection)Connector.open("sms://" + telephoneNumber);
            
            TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(message);
            conn.send(msg);
            success = true;
        }
        catch (Throwable t)
        {
            Lightpilot.logError("Could not send SMS", t);
        }
        
        return success;
    }
    
    /**
     * Starts a phone call, keeping only the digits and a leading '+' of the number.
     */
    public static void dialNumber(String number)
    {   
        StringBuffer buffer = null;
        
        try
        {
            final int length = number.length();
            buffer = new StringBuffer(length);
            
            for (int i = 0; i < length; i++)
            {   
                final char currentChar = number.charAt(i);
                
                if (Character.isDigit(currentChar) || buffer.length() == 0 && currentChar == '+')
                {
                    buffer.append(currentChar);
                }
            }
            
            String urlString = "tel:" + buffer.toString();
            Lightpilot.instance.platformRequest(urlString);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("Call", t);
        }
    }
    
    public static void openUrl(String urlString)
    {
        try
        {
            Lightpilot.instance.platformRequest(urlString);
        }
        catch (Throwable t)
        {
            Lightpilot.logError("Open " + urlString, t);
        }     
    }
    
    /**
     * Keeps text for pasting. MIDP has no system clipboard, so the text is kept in the
     * application and logged.
     */
    public static void copyToClipboard(String text)
    {
        clipboard = text;
        Lightpilot.logMessage("clipboard: " + clipboard);
    }
    
    public static String stripPhoneFormatting(String number)
    {
        final int length = number.length();
        StringBuffer buffer = new StringBuffer(length);
        
        for (int i = 0; i < length; i++)
        {
            final char currentChar = number.charAt(i);
            
            switch (currentChar)
            {   
                case ' ':
                case '-':
                case '\n':
                case '\u000b':
                case '\r': continue;
                
                default: buffer.append(currentChar);
            }
        }
        
        return buffer.toString();
    }
    
    public static final boolean valuesEqual(Object valueA, Object valueB)
    {
        return valueA == null ? valueB == null : valueA.equals(valueB);
    }
    
    public static final void attachCanvas(Canvas payModeCanvas)
    {   
        // Do nothing
    }
    
    public static final void attachCanvas(Canvas payModeCanvas, String threadName)
    {   
        // Do nothing
    }
    
    public static void drawPosition(Graphics g, int heading, int x, int y, int size, boolean walking, boolean decentTriangle)
    {   
        // Check if we are walking with the pedestrian sprite
        if (walking)
        {
            if (decentTriangle)
            {
                drawIcon(g, x, y, "pedestrian2", Graphics.HCENTER | Graphics.VCENTER);
            }
            else
            {
        final Image image = loadImage("/pedestrian.png");
        final int numImages = 8;
                
                g.drawImage(image, x, y + (image.getHeight() / numImages), Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else if (heading == -1)
        {   
            drawIcon(g, x, y, "mapCar", Graphics.HCENTER | Graphics.VCENTER);
        }
        else if (decentTriangle)
        {
            drawIcon(g, x, y, "car2", Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            int NX = x + (size * sinDeg(heading) / 85); 
            int NY = y - (size * cosDeg(heading) / 85);
            int SX = x - (size * sinDeg(heading) / 400);
            int SY = y + (size * cosDeg(heading) / 400);
            int OX = x + (size * sinDeg(heading + 135) / 127);
            int OY = y - (size * cosDeg(heading + 135) / 127);
            int VX = x + (size * sinDeg(heading - 135) / 127);
            int VY = y - (size * cosDeg(heading - 135) / 127);
            
            if (heading == 90)
            {
                VX = x + (x - OX);
                VY = OY;
            }
            
            g.setColor(Palette.colors[139]);
            g.fillTriangle(NX, NY, VX, VY, SX, SY);
            g.setColor(Palette.colors[138]);
            g.fillTriangle(NX, NY, OX, OY, SX, SY);
            g.setColor(Palette.colors[140]);
    
            g.drawLine(NX, NY, OX, OY);
            g.drawLine(OX, OY, SX, SY);
            g.drawLine(SX, SY, VX, VY);
            g.drawLine(VX, VY, NX, NY);      
        }
    }
    
    /**
     * Draws a string using the glyph strip images.
     */
    public static void drawText(Graphics g, String string, int x, int y, int font, boolean centered)
    {
        final Image textImage = loadImage((Palette.nightMode ? TEXT_IMAGES_NIGHT : TEXT_IMAGES)[font]);
        final int height = textImage.getHeight();
        final int[] offsets = glyphOffsets(font);
        final int myStringLength = string.length();
        int len = 0;
        int currentStringY = y;
        int currentStringX = x;
        char currentChar;
        char lastChar = ' ';
        final String charString = glyphChars(font);
        int charIndex = 0;
        int charW = 0;
        
        if (centered)
        {
            final int width = measureText(string, font);
            currentStringX -= width / 2;
        }
        
        for (int i = 0; i < myStringLength; i++)
         {
           currentChar = string.charAt(i);
           
           if (currentChar == ' ')
           {
               currentStringX += height / 4;
           }
           else if ((charIndex = charString.indexOf(currentChar)) > -1) // we support this one !
           {
               if (lastChar != ' ')
               {
                   currentStringX += height / 10;
               }
              
              charW = offsets[charIndex];
              len = offsets[charIndex + 1] - charW;
              drawImageRegion(g, textImage, charW, 0, len, height, currentStringX, currentStringY, 0);
              currentStringX += len;
           }
           
           lastChar = currentChar;
         }
    }
    
    public static int measureText(String string, int font)
    {
        final int[] offsets = glyphOffsets(font);
        final int myStringLength = string.length();
        int currentStringW = 0;
        char lastChar = ' ';
        char currentChar;
        final int height = fontHeight(font);
        
        final String charString = glyphChars(font);
        
         for (int i = 0; i < myStringLength; i++)
         {
           currentChar = string.charAt(i);
           
           if (currentChar == ' ')
           {
               currentStringW += height / 4;
           }
           else
           {
               final int charIndex = charString.indexOf(string.charAt(i));
               
               if (charIndex > -1)
               {
                   if (lastChar != ' ')
                   {
                       currentStringW += height / 10;
                   }
                   currentStringW += offsets[charIndex + 1] - offsets[charIndex];
               }
           }
           
           lastChar = currentChar;
         }
         
         return currentStringW;
    }
    
    public static int fontHeight(int font)
    {
        final Image textImage = loadImage(TEXT_IMAGES[font]);
        return textImage.getHeight();
    }
    
    private static int[] glyphOffsets(int font)
    {
        int[] offsets = null;
        
        switch (font)
        {
            case 0: offsets = GLYPH_OFFSETS_LARGE; break;
            case 1: offsets = GLYPH_OFFSETS_SMALL; break;
            case 2: offsets = GLYPH_OFFSETS_TINY; break;
            case 3: offsets = GLYPH_OFFSETS_LARGE_SPEED; break;
            case 4: offsets = GLYPH_OFFSETS_SMALL_SPEED; break;
        }
        
        return offsets;
    }
    
    private static String glyphChars(int font)
    {
        switch (font)
        {
        case 3: case 4:
            return "0123456789.-";
        default:
            return "0123456789.:kmhiydspa/-";
        }
    }
    
    public static float toDegrees(float radians) {
       return radians * 180.0f / 3.1415927f;
    }

    public static float toRadians(float degrees) {
       return degrees * 3.1415927f / 180.0f;
    }
    
    public static float sqrtNewton(float x, int iterations)
    {
        if (x == 0)
        {
            return x;
        }
        float z = x / 2;
        
        for (int i = 0; i < iterations; i++)
        {
            z = (z + x/z) / 2;
        }
        
        return z;
    }
    
    public static double sqrtDouble(double x, int iterations)
    {   
        if (x == 0)
        {
            return x;
        }
        
        double z = x / 2;
        
        for (int i = 0; i < iterations; i++)
        {
            z = (z + x / z) / 2;
        }
        
        return z;
    }
    
    public static float cosine(float x)
    {
        return sine(x + 1.570795f);
    }
    
    public static double arcCos(double v)
    {
        return arcTan(-v / sqrtDouble(-v * v + 1, 24)) + Math.PI / 2;
    }

    public static double arcTan(double v)
    {
        boolean invert = false, complement = false;
        int order = 0;
        
        if (v < 0)
        {
            v = -v;
            complement = true;
        }
        
        if (v > 1)
        {
            v = 1 / v;
            invert = true;
        }
        
        while (v > Math.PI / 12)
        {
            v = (v * 1.7320508075688772 - 1) * (1 / (v + 1.7320508075688772));
            order++;
        }
        
        double vv = v * v;
        v = (0.55913709 / (vv + 1.4087812) + 0.60310579 - vv * 0.05160454) * v;
        
        while (order > 0)
        {
            v += Math.PI / 6;
            order--;
        }
        
        if (invert)
        {
            v = Math.PI / 2 - v;
        }
        
        if (complement)
        {
            v = -v;
        }
        
        return v;
    }
    
    public static float sine(float x)
    {
        //Range-check
        while (x > 3.1415927f)
        {
            x -= 6.2831855f;
        }
        
        while (x < -3.1415927f)
        {
            x += 6.2831855f;
        }
        
        //Compute complementary-angle
        if (x > 1.570795f)
        {
            x = 3.1415927f - x;
        }
        else if (x < -1.570795f)
        {
            x = -3.1415927f - x;
        }
        
        //Calculate
        final float x2 = x * x;
        final float x3 = x * x2;
        final float x5 = x3 * x2;
        final float x7 = x5 * x2;
        final float x9 = x7 * x2;
        
        return x - x3 / 6 + x5 / 120 - x7 / 5040 + x9 / 362880;
    }
    
    public static float tangent(float x)
    {
        return sine(x) / cosine(x);
    }
    
    public static float maxFloat(float v1, float v2)
    {
        return v1 > v2 ? v1 : v2; 
    }
    
    public static boolean hasRecentFix()
    {
        return Lightpilot.gpsTracker.lastValidTime > System.currentTimeMillis() - 60l * 15 * 1000;
    }

    public static int getDefaultHeight()
    {
        return 26;
    }
    
    public static int getZero()
    {
        return 0;
    }
    
    public static int getZeroOffset()
    {
       return 0;
    }

    public static void reset()
    {   
    }
}
