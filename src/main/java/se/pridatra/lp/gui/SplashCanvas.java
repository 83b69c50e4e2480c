package se.pridatra.lp.gui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Resources;

/**
 * Canvas that shows a splash image centred on the screen.
 */
public class SplashCanvas extends Canvas {
    // Splash image is shared between instances of the canvas and
    // loaded on the first paint.
    private static Image splashImage = null;

    public void paint(Graphics g)
    {
        try {
            int height = getHeight();
            int width = getWidth();

            // Load the splash image matching the screen size.
            if (splashImage == null) {
                // The lock guards the shared static image while it is loaded.
                synchronized (Lightpilot.imageLock) {
                    String imageData = Resources.getSplashPath(width, height);
                    Lightpilot.logMessage("splash " + width + "x" + height);
                    
                    try {
                        // If loading fails the image stays null and another load is tried on the
                        // next paint.
                        splashImage = Image.createImage(imageData);
                    }
                    catch (IOException e) {
                        // No background available...
                    }
                }
            }

            if (splashImage != null) {
                int xp = (width - splashImage.getWidth()) / 2;
                // Taking the min with height minus image height pins a taller image to the bottom
                // edge instead of letting it overflow it.
                int yp = Math.min((height - splashImage.getHeight()) / 2, height - splashImage.getHeight());
                g.drawImage(splashImage, xp, yp, 0);
            }
        }
        catch (Exception e) {
            Lightpilot.logError("splash", e);
        }
    }

    /**
     * Frees the image cached on the canvas.
     */
    public void clearImage() {
        // The image is static, so this frees it for every instance; the next paint loads it again.
        splashImage = null;
    }
}
