package se.pridatra.lp.util;

/**
 * Picks the background images matching the screen size.
 */
public class ImageNames
{
    /**
     * Returns the size part of an image name: the largest supported size not larger than the
     * shorter side of the screen, with "l" added for landscape screens. For example 240x320 gives "_240".
     */
    static String sizeSuffix(int width, int height)
    {
        // Uses the shorter side so portrait and landscape screens of one size share a size.
        // 320x240 gives "_240l", and anything under 240 gets "_176".
        int w = Math.min(width, height);
        String size;
        if (w >= 352)
            size = "_352";
        else if (w >= 240)
            size = "_240";
        else
            size = "_176";
        // A square screen counts as portrait.
        return width > height ? size + "l" : size;
    }

    /**
     * Returns the path of the background image for a screen of the given size; mainPage picks
     * the image of the main menu.
     */
    public static String pick(int width, int height, boolean mainPage)
    {
        return (mainPage ? "/bgMain" : "/bgSub") + sizeSuffix(width, height) + ".png";
    }
}
