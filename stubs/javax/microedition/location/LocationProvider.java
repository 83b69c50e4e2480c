/*
 * Stand-in for the phone's location API (JSR-179, javax.microedition.location), which no
 * registry serves. The location hardware is a device: this plain stand-in yields positions along
 * a straight track computed on this machine, from a start point moving at a fixed speed and
 * course. They are read from system properties, with these defaults:
 *   location.latitude   start latitude in degrees   (59.91228)
 *   location.longitude  start longitude in degrees  (10.74998)
 *   location.speed      speed in metres per second  (13.9, about 50 km/h)
 *   location.course     course in degrees from north (45)
 *   location.accuracy   horizontal accuracy in metres (10), or "none" for a receiver without a
 *                       fix; read at every position, so it may change while the program runs
 * The track starts when getInstance is called. Each position reports the accuracy and 8
 * satellites (in a $GPGGA sentence as the NMEA extra info); without a fix the locations are
 * invalid (no coordinates), as JSR-179 gives them.
 */
package javax.microedition.location;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LocationProvider {
    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private static final double METRES_PER_DEGREE = 111320.0;

    private final double startLatitude = property("location.latitude", 59.91228);
    private final double startLongitude = property("location.longitude", 10.74998);
    private final double speed = property("location.speed", 13.9);
    private final double course = property("location.course", 45.0);
    private final long startTime = System.currentTimeMillis();

    private LocationListener listener = null;
    private Thread updater = null;

    protected LocationProvider() {
    }

    /**
     * Ignores the criteria and always returns a new provider whose track starts now; JSR-179
     * returns null when no location method meets the criteria.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        return new LocationProvider();
    }

    public int getState() {
        // Always AVAILABLE here, even while location.accuracy is "none"; JSR-179 reports the
        // provider's current state.
        return AVAILABLE;
    }

    /**
     * Calls the listener with the current track position every interval seconds (-1: every
     * second); a null listener stops the updates. timeout and maxAge are not used.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        updater = null;
        if (listener == null || interval == 0) {
            return;
        }
        // Any negative interval means one second here; JSR-179 throws IllegalArgumentException for
        // an interval below -1.
        final long period = interval < 0 ? 1000L : interval * 1000L;
        final LocationListener target = listener;
        updater = new Thread() {
            public void run() {
                while (isCurrent(this)) {
                    try {
                        Thread.sleep(period);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (isCurrent(this)) {
                        // Only locationUpdated is ever called; providerStateChanged never is,
                        // though JSR-179 reports state changes through it.
                        target.locationUpdated(LocationProvider.this, locationAt(System.currentTimeMillis()));
                    }
                }
            }
        };
        updater.start();
    }

    private synchronized boolean isCurrent(Thread thread) {
        return updater == thread;
    }

    /** The point reached at the given time, on a flat (equirectangular) straight track. */
    private Location locationAt(long time) {
        double distance = speed * (time - startTime) / 1000.0;
        double radians = Math.toRadians(course);
        double latitude = startLatitude + distance * Math.cos(radians) / METRES_PER_DEGREE;
        double longitude = startLongitude + distance * Math.sin(radians)
                / (METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude)));
        if ("none".equals(System.getProperty("location.accuracy"))) {
            return new Location(null, Float.NaN, Float.NaN, time, null);
        }
        QualifiedCoordinates coordinates = new QualifiedCoordinates(latitude, longitude,
                (float) property("location.accuracy", 10.0));
        return new Location(coordinates, (float) speed, (float) course, time, gga(latitude, longitude, time));
    }

    /** A $GPGGA sentence for the point, with its checksum. */
    private static String gga(double latitude, double longitude, long time) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date(time));
        StringBuffer s = new StringBuffer("$GPGGA,");
        s.append(two(cal.get(Calendar.HOUR_OF_DAY))).append(two(cal.get(Calendar.MINUTE)))
                .append(two(cal.get(Calendar.SECOND))).append(',');
        s.append(nmeaAngle(Math.abs(latitude), 2)).append(latitude < 0 ? ",S," : ",N,");
        s.append(nmeaAngle(Math.abs(longitude), 3)).append(longitude < 0 ? ",W," : ",E,");
        s.append("1,08,1.0,0.0,M,0.0,M,,");
        int checksum = 0;
        for (int i = 1; i < s.length(); i++) {
            checksum ^= s.charAt(i);
        }
        String hex = Integer.toHexString(checksum).toUpperCase();
        return s.append('*').append(hex.length() < 2 ? "0" + hex : hex).toString();
    }

    /** ddmm.mmmm (or dddmm.mmmm) for an angle in degrees. */
    private static String nmeaAngle(double degrees, int degreeDigits) {
        int whole = (int) degrees;
        int minutes10000 = (int) Math.round((degrees - whole) * 600000.0);
        if (minutes10000 >= 600000) {
            whole++;
            minutes10000 -= 600000;
        }
        String d = Integer.toString(whole);
        while (d.length() < degreeDigits) {
            d = "0" + d;
        }
        String frac = Integer.toString(minutes10000 % 10000);
        while (frac.length() < 4) {
            frac = "0" + frac;
        }
        return d + two(minutes10000 / 10000) + "." + frac;
    }

    private static String two(int n) {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    private static double property(String name, double defaultValue) {
        try {
            String value = System.getProperty(name);
            return value == null ? defaultValue : Double.parseDouble(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }
}
