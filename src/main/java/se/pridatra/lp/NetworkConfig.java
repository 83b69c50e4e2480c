package se.pridatra.lp;

/**
 * Network set-up help for the device.
 */
public class NetworkConfig
{
    /** Extra text shown after the message about wrong internet settings; null when none. */
    public static String message = null;
}
