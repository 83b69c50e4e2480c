package se.pridatra.lp.gps;

import javax.microedition.location.LocationProvider;

import se.pridatra.lp.Lightpilot;

/**
 * The fallback receiver the position tracker keeps besides the provider in use. It reads nothing
 * itself; it also tells whether a Sony Ericsson HGE-100 GPS accessory is attached.
 */
public class SimulatedProvider extends GpsReceiver {

    SimulatedProvider(PositionTracker host) {
        super(host);
    }

    /**
     * True when the phone reports a Sony Ericsson platform and its location API an available
     * provider, which is how the attached HGE-100 accessory shows on those phones. Used to add
     * "&hge100Connected=1" to the register, comcheck and testaccount requests.
     */
    public static boolean isHge100Connected() {
        String platform = Lightpilot.platform;
        // A null platform counts as not Sony Ericsson, so no location query is made.
        if (platform == null || !platform.startsWith("SonyEricsson")) {
            return false;
        }
        try {
            // Null criteria accept any location method. Throwable is caught so that an Error from
            // missing location classes also yields false.
            LocationProvider provider = LocationProvider.getInstance(null);
            return provider != null && provider.getState() == LocationProvider.AVAILABLE;
        } catch (Throwable t) {
            // No location API on the phone, or no location method available.
            return false;
        }
    }
}
