package se.pridatra.lp.gps;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.GpsFix;

/**
 * The phone's own GPS, read through the location API (JSR-179). It is the provider used when no
 * Bluetooth receiver is stored. Each location the phone reports is handed to the position tracker
 * in the same form as a parsed NMEA fix.
 */
public class InternalGps extends GpsReceiver implements LocationListener {

    /**
     * Key for getExtraInfo; the phone returns its NMEA sentences for it, or null when it adds
     * none.
     */
    private static final String NMEA_MIME = "application/X-jsr179-location-nmea";

    /**
     * The phone's location provider, or null when the phone has none; then this receiver only
     * offers the search for Bluetooth receivers.
     */
    private LocationProvider locationProvider = null;

    /**
     * 1 while the phone's GPS is on, 2 while the user has switched it off.
     */
    private int powerState = 1;

    /**
     * Asks the phone for a location provider that reports speed and course and starts position
     * updates every second.
     */
    InternalGps(PositionTracker host) {
        super(host);
        try {
            Criteria criteria = new Criteria();
            // Only a provider that reports speed and course is accepted; when none fits,
            // locationProvider stays null and this receiver offers only the Bluetooth search.
            criteria.setSpeedAndCourseRequired(true);
            locationProvider = LocationProvider.getInstance(criteria);
        } catch (Exception e) {
            // LocationException when no location method fits, SecurityException when refused.
            Lightpilot.logError("InternalGps", e);
        }
        if (locationProvider != null) {
            deviceName = "Innebygd GPS";
            // Must follow the assignment above, since setPriority does nothing while
            // locationProvider is null; it registers this listener with a one-second interval.
            setPriority(1);
        }
    }

    /**
     * Called by the phone with each new location, or with an invalid one while there is no fix.
     */
    public void locationUpdated(LocationProvider provider, Location location) {
        if (stopped || powerState != 1) {
            return;
        }
        GpsFix pos = null;
        String time = null;
        String date = null;
        if (location != null && location.isValid()) {
            QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
            // Degrees to 1/100000 degree, rounded to nearest.
            int lat = (int) Math.floor(coordinates.getLatitude() * 100000 + 0.5);
            int lon = (int) Math.floor(coordinates.getLongitude() * 100000 + 0.5);

            // As for NMEA: the compass course becomes an angle counter-clockwise from east, e.g.
            // course 0 gives 90 and course 180 gives 270. An unknown course keeps the last heading.
            float course = location.getCourse();
            int heading = host.lastPosition.heading;
            if (!Float.isNaN(course)) {
                // (int) truncates the course, e.g. 359.7 gives -269, which wraps to 91.
                heading = 90 - (int) course;
                if (heading < 0) {
                    heading += 360;
                }
            }
            pos = new GpsFix(lat, lon, heading);

            // Metres per second to 1/10 km/h, e.g. 10 m/s gives 360, and, as GpsReceiver fills
            // knotTenths, to 1/10 knot, e.g. 10 m/s gives 194.
            float speed = location.getSpeed();
            pos.speed = Float.isNaN(speed) ? 0 : (int) (speed * 36);
            pos.knotTenths = Float.isNaN(speed) ? 0 : (int) (speed * 19.4384f);
            // precision holds the horizontal accuracy in metres; satellites holds the
            // satellite count when the phone adds NMEA data.
            float accuracy = coordinates.getHorizontalAccuracy();
            pos.precision = Float.isNaN(accuracy) ? 0 : (int) accuracy;
            pos.satellites = readSatellites(location.getExtraInfo(NMEA_MIME));

            // At speed 30 or below the heading of a near-standstill fix is not kept.
            if (pos.speed <= 30) {
                pos.heading = host.lastPosition.heading;
            } else {
                applyCorrection(pos);
            }
            pos.resetTimestamp();

            // The UTC time and date as NMEA hhmmss and ddmmyy, for the night mode check.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            cal.setTime(new Date(location.getTimestamp()));
            time = twoDigits(cal.get(Calendar.HOUR_OF_DAY)) + twoDigits(cal.get(Calendar.MINUTE))
                    + twoDigits(cal.get(Calendar.SECOND));
            // Calendar.MONTH counts from 0, hence the +1; YEAR % 100 keeps the last two digits.
            date = twoDigits(cal.get(Calendar.DAY_OF_MONTH)) + twoDigits(cal.get(Calendar.MONTH) + 1)
                    + twoDigits(cal.get(Calendar.YEAR) % 100);
        }
        // The simulation check must come before the no-fix fallback below, so that a fix-less
        // update never interrupts a running simulation.
        if (host.isDriveThreadAlive()) {
            // A running simulation goes on while the phone has no fix; a real fix ends it.
            if (pos == null) {
                return;
            }
            host.driveThread.halt(false);
        }
        if (pos == null) {
            // No fix: the previous position is resent marked with fixType 1.
            pos = host.lastPosition;
            pos.resetTimestamp();
            pos.fixType = 1;
        }
        host.handlePositionInternal(pos, time, date, false);
    }

    /**
     * Called by the phone when its GPS becomes available or goes out of service.
     */
    public void providerStateChanged(LocationProvider provider, int newState) {
        if (newState == LocationProvider.OUT_OF_SERVICE) {
            // State 0 is set before markNoGps delivers the position.
            setState(0);
            markNoGps();
        } else if (newState == LocationProvider.AVAILABLE) {
            setState(1);
        }
    }

    /**
     * Switches the phone's GPS on (1, "Slå på GPS") or off (2, "Slå av GPS").
     */
    public void setPriority(int priority) {
        if (locationProvider != null) {
            powerState = priority;
            if (priority == 1) {
                // Connecting until the first fix arrives.
                setState(1);
                // Timeout and maximum age of -1 use the provider's defaults.
                locationProvider.setLocationListener(this, 1, -1, -1);
            } else {
                // A null listener stops the updates; powerState 2 also makes locationUpdated
                // ignore late calls.
                locationProvider.setLocationListener(null, -1, -1, -1);
                setState(0);
                markNoGps();
            }
        }
    }

    /**
     * 1 when the GPS is on (GpsScreen offers "Slå av GPS"), 2 when off ("Slå på GPS"), 0 when
     * the phone has no location provider.
     */
    public int getStatus() {
        return locationProvider == null ? 0 : powerState;
    }

    /**
     * Searches for Bluetooth receivers; the list shown also holds this built-in GPS.
     */
    public boolean search() {
        try {
            return BluetoothGpsReceiver.discover();
        } catch (Exception e) {
            Lightpilot.logError("discover", e);
            return false;
        }
    }

    /**
     * A Bluetooth receiver picked from the device list replaces the phone's GPS and connects to
     * the device. Picking the built-in GPS again changes nothing.
     */
    public void select(Object selected) {
        GpsSource gpsSource = (GpsSource) selected;
        // The equals call is made on internalAddress, so a null providerId counts as a Bluetooth
        // receiver rather than throwing.
        if (!internalAddress.equals(gpsSource.providerId)) {
            try {
                // The receiver is built before stop(), so if construction throws, this GPS keeps
                // running as the provider.
                BluetoothGpsReceiver receiver = new BluetoothGpsReceiver(host);
                stop();
                host.provider = receiver;
                receiver.select(selected);
            } catch (Exception e) {
                Lightpilot.logError("connect", e);
            }
        }
    }

    public void stop() {
        super.stop();
        if (locationProvider != null) {
            locationProvider.setLocationListener(null, -1, -1, -1);
        }
    }

    /**
     * Marks the position as having no GPS (fixType 2) and delivers it, unless a simulation runs.
     */
    private void markNoGps() {
        // During a simulation the simulated position is left unchanged.
        if (!host.isDriveThreadAlive()) {
            host.lastPosition.fixType = 2;
            deliver();
        }
    }

    /**
     * The satellite count from the $GPGGA sentence in the NMEA data, or 0 when there is none.
     */
    private static int readSatellites(String nmea) {
        int satellites = 0;
        if (nmea != null) {
            // Only the first $GPGGA sentence in the data is read.
            int start = nmea.indexOf("$GPGGA");
            if (start != -1) {
                try {
                    AddressList tokenizer = new AddressList(',');
                    tokenizer.setInput(nmea.substring(start));
                    // Skips type, time, latitude, N/S, longitude, E/W and fix quality.
                    for (int i = 0; i < 7; i++) {
                        tokenizer.nextToken();
                    }
                    // Field 8 of GGA is the satellite count; an empty or missing field makes
                    // parseInt or nextToken throw, which gives 0.
                    satellites = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception e) {
                    satellites = 0;
                }
            }
        }
        return satellites;
    }

    private static String twoDigits(int n) {
        // e.g. 7 gives "07"; values of 10 and above are unchanged.
        return n < 10 ? "0" + n : Integer.toString(n);
    }
}
