package se.pridatra.lp.util;

/**
 * Names of the resources that come in one size per screen size.
 */
public class Resources
{
    /**
     * Returns the path of the splash image for a screen of the given size.
     */
    public static String getSplashPath(int width, int height)
    {
        // Uses the same size suffix as the background images, so 240x320 gives "/splash_240.png".
        return "/splash" + ImageNames.sizeSuffix(width, height) + ".png";
    }
}
