/*
 * Takes in every position through handlePositionInternal, which replaces a stale fix with a
 * route-interpolated estimate when it can, updates the speed statistics, records a simplified
 * track, saves the position to record 2 and passes it to Lightpilot. Providers feed real positions
 * in, and the drive thread feeds simulated ones along the navigator's route once a second.
 * Recording state is split between static fields here (the run of recent points, the
 * pending-segment flag, the segment list) and Settings, so one trip needs startRecording, then
 * pauseRecording or stopRecording, then saveSegments. Fix type 0 counts as a valid fix, 1 as
 * stale, 4 as an estimate; 2 marks a stored position and 3 a simulated one.
 */
package se.pridatra.lp.gps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;

/**
 * Holds the latest position, keeps speed and recording statistics, records track segments, and
 * can drive a simulated position along the route.
 */
public class PositionTracker {

    /**
     * Receiver chosen by initProvider; the provider methods below return defaults or do nothing
     * while it is null.
     */
    public GpsReceiver provider = null;
    /**
     * Simulated provider created once in initProvider and otherwise used only by stop.
     */
    protected GpsReceiver fallbackProvider = null;
    public boolean hasFix = false;
    public GpsFix lastPosition = null;
    /** The user accepted routing from the last known position; GpsWaitScreen asks no more. */
    public boolean useLastKnown = false;
    /**
     * Time of the last record-2 load or write; handlePositionInternal writes again only once 20 s
     * have passed since it.
     */
    private long lastFixTime = 0;
    public long lastValidTime = 0;
    public long lastUpdateTime = 0;
    protected boolean stopped = false;
    /**
     * Counts consecutive stale (type 1) fixes; a type 0 fix resets it, and isLocked needs 3.
     */
    private int staleCount = 0;
    protected DriveThread driveThread = null;
    /**
     * Session statistics, reset by resetStatistics and kept apart from the trip totals in
     * Settings.
     */
    public static int maxSpeed = 0;
    private static long totalSpeed = 0;
    private static int sampleCount = 0;
    private static long startTime = 0;
    /**
     * The current straight run of recorded points, with its start at index 0. It never exceeds 100
     * entries, because a full run is flushed before the next point far enough away is added.
     */
    private static GeoPoint[] recentPoints = new GeoPoint[100];
    private static int recentCount = 0;
    /**
     * Set when recording pauses, so that the next recorded point opens a new segment with type 2.
     */
    private static boolean pendingSegment = false;
    public static boolean enabled = false;
    /**
     * Recorded segments for the trip; each SegmentList holds int[]{lat, lon} pairs and a type
     * byte.
     */
    private static Vector segments = new Vector();

    /**
     * Thread that moves the position along the current route.
     */
    protected abstract class DriveThread extends Thread {

        public abstract void halt(boolean temporary);

        public abstract boolean isRunning();
    }

    public PositionTracker() {
        loadPosition();
    }

    /**
     * Picks Bluetooth when a saved address exists and is not the internal id, and otherwise the
     * internal receiver.
     */
    public void initProvider() throws Exception {
        if (fallbackProvider == null) {
            fallbackProvider = new SimulatedProvider(this);
        }
        if (Settings.gpsAddress != null && !GpsReceiver.internalAddress.equals(Settings.gpsAddress)) {
            provider = new BluetoothGpsReceiver(this);
        } else {
            provider = new InternalGps(this);
        }
        if (provider == null) {
            provider = new BluetoothGpsReceiver(this);
        }
        if (provider == null) {
            provider = new InternalGps(this);
        }
    }

    /**
     * Restores the last position from record 2; if reading fails, a fixed coordinate marked type 2
     * is used, so lastPosition is set either way.
     */
    protected void loadPosition() {
        try {
            lastPosition = new GpsFix(Lightpilot.readRecord(2));
            lastFixTime = System.currentTimeMillis();
        } catch (Exception e) {
            lastPosition = new GpsFix(5991228, 1074998, 0);
            lastPosition.fixType = 2;
        }
    }

    public boolean searchDevices() {
        return provider == null ? false : provider.search();
    }

    public void sendToProvider(Object data) {
        if (provider != null) {
            provider.select(data);
        }
    }

    /**
     * After stopping both providers, wakes any thread waiting on this tracker and cuts short the
     * drive thread's one-second wait.
     */
    public void stop() {
        if (provider != null) {
            provider.stop();
        }
        if (fallbackProvider != null) {
            fallbackProvider.stop();
        }
        stopped = true;
        synchronized (this) {
            notify();
        }
        DriveThread dt = driveThread;
        if (dt != null) {
            synchronized (dt) {
                dt.notify();
            }
        }
    }

    /**
     * True while the simulation runs or while the last position has type 1 or 2.
     */
    public boolean hasValidFix() {
        return (driveThread != null && driveThread.isRunning() || lastPosition.fixType == 2) || lastPosition.fixType == 1;
    }

    public void startDriveThread() {
        // Starts only when the last position is stored or stale, or when a simulation already
        // runs; the previous thread is halted permanently, and the replacement starts itself from
        // its initializer.
        if (lastPosition.fixType == 2 || isDriveThreadAlive() || lastPosition.fixType == 1) {

            if (driveThread != null) {
                driveThread.halt(false);
            }
            driveThread = new DriveThread() {

                private Route route = null;
                private boolean active = false;
                private int index = 0;
                private int remaining = 0;

                {

                    // Starts from the navigator's current point and its remaining distance; index
                    // 0 becomes 1 because every step also reads node index-1.
                    Context ctx = Lightpilot.navigator;
                    route = ctx.getRoute();
                    index = ctx.getPointIndex();
                    if (index == 0) {
                        index = 1;
                    }
                    active = true;
                    remaining = ctx.getRemainingDistance();
                    start();
                }

                // Either form ends the thread: with route null, the next pass publishes
                // lastPosition as type 2 and clears active. A permanent halt also clears active at
                // once, so isRunning turns false immediately.
                public void halt(boolean temporary) {
                    route = null;
                    if (!temporary) {
                        active = false;
                    }
                }

                public boolean isRunning() {
                    return active;
                }

                public void run() {
                    long timeStart;
                    long elapsed;
                    Route localRoute;
                    while (active) {
                        try {
                            timeStart = 0;
                            GpsFix fix = null;
                            localRoute = route;
                            if (localRoute != null) {
                                int speed = Lightpilot.navigator.getSpeed();
                                // Converts the navigator speed into the distance for one
                                // one-second step; a speed of 72 gives 20.
                                int traveled = (speed * 10) / 36;
                                remaining -= traveled;
                                int length = 0;
                                // remaining is the distance left to node index; while a step
                                // overshoots it, index moves on and that segment's length is
                                // added. For example, remaining 5 less 20 gives -15, and a next
                                // segment of 40 brings it to 25.
                                while (true) {
                                    length = localRoute.getNode(index).position - localRoute.getNode(index - 1).position;
                                    if (remaining >= 0) {
                                        break;
                                    }

                                    index++;
                                    // Passing the last node ends the run on the final node, with
                                    // speed 0 and the last segment's heading; clearing route makes
                                    // the next pass take the stop branch.
                                    if (index == localRoute.getNodeCount()) {
                                        GeoPoint p1 = localRoute.getNode(index - 2);
                                        GeoPoint p2 = localRoute.getNode(index - 1);
                                        fix = new GpsFix();
                                        fix.lon = p2.lon;
                                        fix.lat = p2.lat;
                                        fix.speed = 0;
                                        fix.heading = p1.bearingTo(p2);
                                        fix.fixType = 3;

                                        localRoute = null;
                                        route = null;
                                        break;

                                    } else {
                                        traveled = localRoute.getNode(index).position - localRoute.getNode(index - 1).position;
                                        remaining += traveled;
                                    }
                                }

                                if (localRoute != null) {
                                    // The destination has not been reached, calculate 
                                    // a new interpolated point.
                                    if (length == 0) {
                                        length = 1;
                                    }
                                    // p is the percentage of the segment already covered; with
                                    // length 40 and remaining 10, p is 75, three quarters of the
                                    // way from node index-1.
                                    int p = 100 * (length - remaining) / length;
                                    GeoPoint p1 = localRoute.getNode(index - 1);
                                    GeoPoint p2 = localRoute.getNode(index);
                                    fix = new GpsFix();
                                    fix.lat = p1.lat + (p2.lat - p1.lat) * p / 100;
                                    fix.lon = p1.lon + (p2.lon - p1.lon) * p / 100;
                                    fix.heading = p1.bearingTo(p2);
                                    fix.speed = speed * 10;
                                    fix.fixType = 3;
                                }
                                timeStart = System.currentTimeMillis();
                                handlePosition(fix);

                            } else {
                                timeStart = System.currentTimeMillis();
                                lastPosition.fixType = 2;
                                lastPosition.timestamp = timeStart;
                                handlePosition(lastPosition);
                                active = false;
                            }

                            if (active) {
                                try {
                                    // Waits out what is left of one second after the handling
                                    // started, so positions come about once a second.
                                    elapsed = 1000 + timeStart - System.currentTimeMillis();
                                    if (elapsed > 0) {
                                        synchronized (this) {
                                            wait(elapsed);
                                        }
                                    }
                                } catch (InterruptedException ex) {
                                }
                            }
                        } catch (NullPointerException npe) {
                            // Any null pointer reloads the route state from the navigator and
                            // retries after one second.
                            Lightpilot.logMessage("Reset drivethread");
                            Context ctx = Lightpilot.navigator;
                            route = ctx.getRoute();
                            index = ctx.getPointIndex();
                            if (index == 0) {
                                index = 1;
                            }
                            active = true;
                            remaining = ctx.getRemainingDistance();
                            try {
                                synchronized (this) {
                                    wait(1000);
                                }
                            } catch (Exception e) {
                            }


                        } catch (Throwable e) {
                            // Other errors drop the route, so the next pass ends the thread
                            // through the stop branch.
                            Lightpilot.logError("Drivethread", e);
                            route = null;
                        }
                    }
                    active = false;
                    route = null;
                    // After the loop, the last position reverts to a stored (type 2) position.
                    lastPosition.fixType = 2;
                }
            };
        }
    }

    public boolean isDriveThreadAlive() {
        return driveThread != null && driveThread.isRunning();
    }

    public void stopDriveThread() {
        if (driveThread != null) {
            driveThread.halt(true);
        }
    }

    /**
     * Returns -1 before any sample; otherwise the integer mean of all counted speeds since
     * resetStatistics.
     */
    public static int getAverageSpeed() {
        if (sampleCount == 0) {
            return -1;
        }
        return (int) (totalSpeed / sampleCount);
    }

    public static int getElapsedSeconds() {
        // Uses the current time while the trip is open (trackEndTime 0); a nonzero whole-second
        // count gets one added, so 2500 ms gives 3.
        int elapsed = (int) ((((Settings.trackEndTime == 0 ? System.currentTimeMillis() : Settings.trackEndTime) - Settings.trackStartTime) / 1000));
        return elapsed == 0 ? 0 : elapsed + 1;
    }

    public static int getSecondsSinceStart() {
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public static int getTotalDistance() {
        // trackDistance holds distances multiplied by 36; the open run adds the straight line from
        // its first point to its last.
        int total = Settings.trackDistance / 36;
        if (recentCount > 1) {
            total += recentPoints[0].distanceTo(recentPoints[recentCount - 1]);
        }
        return total;
    }

    /**
     * Clears the trip totals, the run and the segments; a start coordinate of 0,0 tells
     * handlePositionInternal that the next accepted point is the first.
     */
    public static void startRecording(boolean isRoute) {
        Settings.trackIsRoute = isRoute;
        Settings.tripReportActive = true;
        Settings.tripPaused = false;
        Settings.trackStartLat = 0;
        Settings.trackStartLon = 0;
        Settings.trackMaxSpeed = 0;
        Settings.trackStaleFixes = 0;
        Settings.trackPoorFixes = 0;
        Settings.trackDistance = 0;
        recentCount = 0;
        pendingSegment = false;
        clearSegments();
        Settings.trackStartTime = System.currentTimeMillis();
        Settings.trackEndTime = 0;
        GpsFix fix = Lightpilot.gpsTracker.lastPosition;
        if (fix.hasFix()) {
            Settings.trackSpeedCount = 1;
            Settings.trackSpeedSum = fix.speed;
        } else {
            Settings.trackSpeedCount = 0;
            Settings.trackSpeedSum = 0;
        }
    }

    public static void stopRecording() {
        Settings.trackEndTime = System.currentTimeMillis();
        Settings.trackEndPosition = Lightpilot.gpsTracker.lastPosition;
        Settings.tripReportActive = false;  // Do not record any more
        pauseRecording();  // flushes the straight run; saveSegments then adds the end position
    }

    /**
     * Ends the current straight run. Its span is added to the distance, its end point is appended
     * to the newest segment, and pendingSegment makes the next point open a new segment. Further
     * calls do nothing until resumeRecording.
     */
    public static void pauseRecording() {
        if (!Settings.tripPaused) {
            Settings.tripPaused = true;
            pendingSegment = true;
            if (recentCount > 0) {
                GeoPoint start = recentPoints[0];
                GeoPoint end = recentPoints[recentCount - 1];
                recentCount = 0;
                Settings.trackDistance += start.distanceTo(end) * 36;
                addSegmentPoint(end, (byte) 3);
            }
        }
    }

    public static void resumeRecording() {
        Settings.tripPaused = false;
    }

    /**
     * Leaves the segments and pendingSegment as they are; startRecording clears those.
     */
    public static void resetRecording() {
        Settings.tripReportActive = false;
        Settings.tripPaused = false;
        Settings.trackStartTime = 0;
        Settings.trackEndTime = 0;
        Settings.trackData = null;
        Settings.trackIndex = -1;
        Settings.trackDistance = 0;
        recentCount = 0;
    }

    /**
     * Restarts the session statistics, seeding the average with the current speed when
     * lastPosition has a fix.
     */
    public static void resetStatistics() {
        maxSpeed = 0;
        startTime = System.currentTimeMillis();

        GpsFix fix = Lightpilot.gpsTracker.lastPosition;
        if (fix.hasFix()) {
            sampleCount = 1;
            totalSpeed = fix.speed;
        } else {
            sampleCount = 0;
            totalSpeed = 0;
        }
    }

    /**
     * Marks the position as stored (type 2) and saves it to record 2; a write failure is only
     * logged.
     */
    public void setLastPosition(GpsFix fix) {
        fix.fixType = 2;
        lastPosition = fix;
        try {
            Lightpilot.writeRecord(2, lastPosition.toBytes(), false);
        } catch (IOException ex) {
            Lightpilot.logError("setLastPostion", ex);
        }
    }

    /**
     * Without a provider, the current position goes through the normal handling again, so it is
     * still published.
     */
    public void requestUpdate() {
        if (provider != null) {
            provider.deliver();
        } else {
            handlePositionInternal(lastPosition, null, null, false);
        }
    }

    /**
     * A stored position counts as locked at once, and a stale one only after 3 consecutive stale
     * fixes; any other type does not.
     */
    public boolean isLocked() {
        byte type = lastPosition.fixType;
        if (type == 2) {
            return true;
        } else if (type == 1) {
            return staleCount >= 3;
        } else {
            return false;
        }
    }

    /**
     * Estimates the position on the route timeDiff ms after the last update, only in navigator
     * state 3. It applies only near a type 1 segment: either the segment before the point's cost
     * is type 1, or the current one is and remaining + its speed - the point position is below 70.
     * Speed is taken as at least 700, so 2000 ms at 1800 covers 2000*1800/36000 = 100.
     */
    private GpsFix findInterpolatedPosition(long timeDiff) {
        Context ctx = Lightpilot.navigator;
        if (ctx.getState() == 3) {
            Route route = ctx.getRoute();
            int index = ctx.getPointIndex();
            int remaining = ctx.getRemainingDistance();
            RoutePoint point = route.getNode(index);
            short cost = point.cost;
            RouteSegment segment = route.getSegment(cost);
            boolean hasRoute = false;
            if (cost > 0) {
                RouteSegment prev = route.getSegment(cost - 1);
                if (prev.type == 1) {
                    hasRoute = true;
                }
            }
            if (!hasRoute) {
                if (segment.type == 1) {
                    if (remaining + segment.speed - point.position < 70) {
                        hasRoute = true;
                    }
                }
            }

            if (hasRoute) {
                int speed = Math.max(lastPosition.speed, 700);
                int traveled = (int) (remaining - timeDiff * speed / 36000);

                int total = route.getNodeCount();
                // Moves past nodes while the covered distance overshoots, stopping at the last
                // node; there traveled is clamped to 0, so the fix lands on that node.
                while (traveled < 0 && index < total - 1) {
                    index++;
                    int pos = point.position;
                    point = route.getNode(index);
                    traveled += point.position - pos;
                }
                if (traveled < 0) {
                    traveled = 0;
                }
                RoutePoint prevPoint = route.getNode(index - 1);
                int len = point.position - prevPoint.position;
                if (len == 0) {
                    // Avoids division by zero when two points share a position.
                    len = 1;
                }
                // traveled is still the distance left to point, so len 50 with traveled 10 gives p
                // 80, close to point.
                int p = 100 * (len - traveled) / len;
                GpsFix fix = new GpsFix();
                fix.lat = prevPoint.lat + (point.lat - prevPoint.lat) * p / 100;
                fix.lon = prevPoint.lon + (point.lon - prevPoint.lon) * p / 100;
                fix.heading = prevPoint.bearingTo(point);
                fix.speed = lastPosition.speed;
                fix.fixType = 4;
                return fix;
            }
        }
        return null;
    }

    /**
     * Central path for every position: counts stale and poor fixes for the trip, swaps a stale fix
     * for a route estimate, keeps a still-stale fix as lastPosition marked type 1, feeds type 0
     * and 4 fixes into the statistics and the track, then publishes. quality is the fix speed, and
     * only values from 0 up to below 300000 are counted.
     */
    protected void handlePositionInternal(GpsFix fix,
            String nmeaTime, String nmeaDate, boolean isDeadReckoning) {

        int quality = fix.speed;
        long currentTime = System.currentTimeMillis();
        if (Settings.tripReportActive) {
            if (fix.fixType == 1) {
                Settings.trackStaleFixes++;
            } else if (fix.fixType == 0 && fix.precision >= 100) {
                Settings.trackPoorFixes++;
            }
        }
        if (fix.hasFix()) {
            hasFix = true;
        }
        if (fix.fixType == 1) {
            // timeDiff runs from the previous call, whatever type that call had.
            GpsFix dr = findInterpolatedPosition(currentTime - lastUpdateTime);
            if (dr != null) {
                dr.resetTimestamp();
                fix = dr;
            }
        }
        lastUpdateTime = currentTime;
        // A still-stale fix is not adopted; the previous position is reused and marked stale, and
        // the fix != lastPosition test then keeps it out of the statistics.
        if (fix.fixType == 1) {
            staleCount++;
            lastPosition.fixType = 1;
            fix = lastPosition;
        } else if (fix.fixType == 0) {
            staleCount = 0;
        }
        if ((fix.fixType == 0 || fix.fixType == 4)
                && quality >= 0 && quality < 300000 && fix != lastPosition) {

            maxSpeed = Math.max(quality, maxSpeed);
            totalSpeed += quality;
            sampleCount++;
            if (Settings.tripReportActive && !Settings.tripPaused) {
                Settings.trackMaxSpeed = Math.max(quality, Settings.trackMaxSpeed);
                Settings.trackSpeedSum += quality;
                Settings.trackSpeedCount++;
                // Only points with precision below 100 enter the track.
                if (fix.precision < 100) {
                    if (Settings.trackStartLat == 0 && Settings.trackStartLon == 0) {
                        // First point to record
                        Settings.trackStartLat = fix.lat;
                        Settings.trackStartLon = fix.lon;
                        recentPoints[0] = fix;
                        recentCount = 1;
                        addSegmentPoint(fix, (byte) 3);
                    } else if (pendingSegment) {
                        pendingSegment = false;
                        recentPoints[0] = fix;
                        recentCount = 1;
                        addSegmentPoint(fix, (byte) 2);
                    } else if (recentPoints[recentCount - 1].distanceTo(fix) > 5) {
                        GeoPoint start = recentPoints[0];
                        for (int i = 1; i < recentCount; i++) {
                            int devDistance = recentPoints[i].distanceToSegment(start, fix);
                            if (devDistance > 15 || recentCount == 100) {
                                // Flush recent points up till the last one
                                GeoPoint end = recentPoints[recentCount - 1];
                                int distance = start.distanceTo(end);
                                // Adds the flushed span plus 15, multiplied by 36; a span of 200
                                // adds 7740.
                                Settings.trackDistance += (distance + 15) * 36;
                                // After a stale or imprecise previous position, the run's end is
                                // appended and the new fix opens a new segment. Otherwise the end
                                // stays in the segment and becomes the next run's start.
                                if (lastPosition.fixType == 1 || lastPosition.precision > 100) {
                                    addSegmentPoint(end, (byte) 3);
                                    addSegmentPoint(fix, (byte) 2);
                                    recentPoints[0] = fix;
                                } else {
                                    addSegmentPoint(end, (byte) 3);
                                    recentPoints[0] = end;
                                }
                                recentCount = 1;
                                break;  // Enough points added
                            }
                        }
                        // The new fix always joins the run, right after the new start when a flush
                        // just happened.
                        recentPoints[recentCount] = fix;
                        recentCount++;
                    }
                }
            }
            if (fix.fixType == 0) {
                // Only type 0 fixes refresh lastValidTime and are saved to record 2.
                lastValidTime = currentTime;
                if (currentTime > lastFixTime + 20000) {
                    // Save the position at most every 20 seconds.
                    lastFixTime = currentTime;
                    try {
                        Lightpilot.writeRecord(2, fix.toBytes(), false);
                    } catch (IOException ex) {
                        Lightpilot.logError("parseString", ex);
                    }
                }
            }
        }
        // Night mode is checked only when an NMEA date, and with it a time, is supplied.
        if (nmeaDate != null) {
            updateNightMode(fix, nmeaTime, nmeaDate);
        }

        lastPosition = fix;

        // Copies the final type back to the provider's own last position, so the provider also
        // sees the stale or estimated state.
        if (provider != null && provider.lastPosition != null) {
            provider.lastPosition.fixType = lastPosition.fixType;
        }
        // Dead-reckoning calls update the state without publishing.
        if (!isDeadReckoning) {
            Lightpilot.deliverPosition(lastPosition);
        }
    }

    /**
     * Switches night mode when the sun state at the given position and time changes.
     */
    public void updateNightMode(GpsFix fix, String nmeaTime, String nmeaDate) {
        // Runs at most once a minute and only with auto night mode on; settings are applied and
        // saved only when the day or night state flips. Parse errors from malformed time or date
        // strings are caught and printed.
        try {
            long now = System.currentTimeMillis();
            if (Settings.autoNightMode && now - lastCheckTime > 60000) {
                lastCheckTime = now;
                boolean isNight = isNight(fix, nmeaTime, nmeaDate);
                if (Settings.nightMode != isNight) {
                    Settings.nightMode = isNight;
                    Settings.applyNightMode();
                    Lightpilot.saveSettings();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Time of the last night-mode check, used for the one-minute spacing in updateNightMode.
     */
    public long lastCheckTime = 0;

    /**
     * Reads hhmmss and ddmm from the starts of the strings, with coordinates in 1/100000 degree.
     * It computes the equation of time and the solar declination from series in the year angle,
     * then the sunrise hour angle, and compares the seconds of the given time of day with the
     * sunrise and sunset seconds. Longitude is negated to fit the 720 + 4*(longitude ± hourAngle)
     * form.
     */
    private static boolean isNight(GeoPoint point, String timeStamp, String dateStamp) {
        int hours = Integer.parseInt(timeStamp.substring(0, 2));
        int minutes = Integer.parseInt(timeStamp.substring(2, 4));
        int seconds = Integer.parseInt(timeStamp.substring(4, 6));
        int day = Integer.parseInt(dateStamp.substring(0, 2));
        int month = Integer.parseInt(dateStamp.substring(2, 4));

        float longitude = point.lon / -100000f;
        float latitude = MathUtil.toRadians(point.lat / 100000f);

        int monthDays[] = new int[]{
            0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
        };

        // Zero-based day of the year: 5 March gives 59 + 4 = 63.
        int dayNumber = monthDays[month - 1] + (day - 1);
        float hourFactor = (hours - 12) / 24f;

        // Fraction of the year in radians (2 * PI / 365 per day)
        float angle = 0.017214207f * (dayNumber + hourFactor);
        float angle0 = -0.01453808f;

        float cos1 = MathUtil.cosine(angle);
        float sin1 = MathUtil.sine(angle);

        float cos2 = MathUtil.cosine(2 * angle);
        float sin2 = MathUtil.sine(2 * angle);

        float cos3 = MathUtil.cosine(3 * angle);
        float sin3 = MathUtil.sine(3 * angle);

        float eqTime = 229.18f * (7.5e-05f + 0.001868f * cos1 - 0.032077f * sin1 - 0.014615f * cos2 - 0.040849f * sin2);

        float declination = 0.006918f - 0.399912f * cos1 + 0.070257f * sin1 - 0.006758f * cos2 + 0.000907f * sin2 - 0.002697f * cos3 + 0.00148f * sin3;

        float hourAngle = MathUtil.toDegrees(
                (float) MathUtil.arcCos(
                (angle0 / (MathUtil.cosine(latitude) * MathUtil.cosine(declination)) - MathUtil.tangent(latitude) * MathUtil.tangent(declination))));

        // Minutes converted to seconds of the day: longitude 0, hourAngle 90 and eqTime 0 give
        // sunrise at 360 min (21600 s) and sunset at 1080 min (64800 s).
        int sunrise = (int) (60 * (720 + 4 * (longitude - hourAngle) - eqTime));
        int sunset = (int) (60 * (720 + 4 * (longitude + hourAngle) - eqTime));
        int current = seconds + 60 * minutes + 3600 * hours;

        return current < sunrise || current > sunset;
    }

    /**
     * Used by the drive thread; always publishes the position.
     */
    protected void handlePosition(GpsFix fix) {
        handlePositionInternal(fix, null, null, false);
    }

    public void reset() {
        if (provider != null) {
            provider.checkTimeout();
        }
    }

    /**
     * Type 3 appends to the newest segment, or creates the first one. Type 0 stamps 0 on the
     * newest segment and appends to it. Any other type, such as 2, stamps that type on the newest
     * segment and then opens a new segment holding the point.
     */
    private static void addSegmentPoint(GeoPoint point, byte type) {
        SegmentList seg = null;
        if (segments.size() > 0) {
            seg = (SegmentList) segments.elementAt(segments.size() - 1);
        }
        if (type == 0 && seg != null) {
            seg.type = type;
        } else if (type == 3 && seg != null) {
            // Reuse segment
        } else {
            if (seg != null) {
                seg.type = type;
            }
            seg = new SegmentList();
            segments.addElement(seg);
        }
        seg.addElement(new int[]{point.lat, point.lon});
    }

    private static void clearSegments() {
        segments = null;
        segments = new Vector();
    }

    /**
     * While paused, a final point that differs from the last stored one is appended with type 0.
     * The output is the segment count as a short, then for each segment its type byte and point
     * count as a short, its first point as two ints, and each later point as two shorts holding
     * deltas from the previous point.
     */
    public void saveSegments(DataOutputStream out, GeoPoint finalPoint) throws IOException {
        if (segments.size() > 0) {
            SegmentList last = (SegmentList) segments.elementAt(segments.size() - 1);
            int[] point = (int[]) last.elementAt(last.size() - 1);
            if (Settings.tripPaused && (finalPoint.lat != point[0] || finalPoint.lon != point[1])) {
                addSegmentPoint(finalPoint, (byte) 0);
            }
        }
        int segNum = segments.size();
        out.writeShort(segNum);
        for (int j = 0; j < segNum; j++) {
            SegmentList seg = (SegmentList) segments.elementAt(j);
            int pointNum = seg.size();
            int lastLat = 0;
            int lastLon = 0;

            out.writeByte(seg.type);
            out.writeShort(pointNum);
            for (int i = 0; i < pointNum; i++) {
                int[] point = (int[]) seg.elementAt(i);
                // lastLat and lastLon start at 0, so the first point's delta is its absolute
                // coordinate.
                int deltaLat = point[0] - lastLat;
                int deltaLon = point[1] - lastLon;
                if (i == 0) {
                    out.writeInt(deltaLat);
                    out.writeInt(deltaLon);
                } else {
                    out.writeShort(deltaLat);
                    out.writeShort(deltaLon);
                }
                lastLat = point[0];
                lastLon = point[1];
            }
        }
    }

    public String getProviderName() {
        return provider == null ? null : provider.deviceName;
    }

    public boolean isConnected() {
        return (provider == null ? false : provider.isEnabled());
    }

    public void startProvider() throws Exception {
        if (provider != null) {
            provider.start();
        }
    }

    public int getProviderQuality() {
        return provider == null ? 0 : provider.state;
    }

    public int getProviderState() {
        return provider == null ? 0 : provider.getStatus();
    }

    /**
     * A cell-based position is adopted only while lastPosition has no fix, and it triggers a
     * repaint.
     */
    public void setCellPosition(GpsFix fix) {
        Lightpilot.logMessage("Cell position " + fix);
        if (!lastPosition.hasFix()) {
            lastPosition.resetTimestamp();
            lastPosition.fixType = 2;
            hasFix = true;
            lastPosition = fix;
            Lightpilot.getMainCanvas().requestRepaint(false, false);
        }
    }
}
