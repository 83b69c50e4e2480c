/*
 * Shared base for GPS receivers that parses NMEA RMC, GGA and GSV sentences into scaled integer
 * GpsFix values and hands them to the host PositionTracker. RMC sentences give position, speed and
 * course; GGA sentences store HDOP and satellite count for later RMC fixes and, when asked, derive
 * a fix from successive positions; GSV pages build an average signal-to-noise ratio. setState
 * mirrors the receiver state into PositionTracker.enabled, and subclasses override hooks such as
 * search, select, checkTimeout and deliver.
 */
package se.pridatra.lp.gps;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.GpsScreen2;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;

/**
 * Abstract superclass for GPS receivers. Each GPS receiver is associated
 * with a PositionTracker instance that receives the parsed positions.
 */
public abstract class GpsReceiver {
    /**
     * The tracker that receives parsed fixes; null for a discovery-only receiver.
     */
    protected PositionTracker host = null;
    /**
     * Polled by subclass threads to end their loops.
     */
    protected boolean stopped = false;

    public String deviceName = null;
    public int state = 0;
    public int fixIndex = -1;
    /**
     * HDOP in tenths and satellite count from the latest GGA sentence, copied into each later fix.
     */
    private int satellites = 0;
    private int hdop = 0;

    /**
     * Previous GGA-derived position, kept apart from the tracker's own last position, used for the
     * next GGA fix's speed and heading.
     */
    public GpsFix lastPosition = null;

    /**
     * Starts at 50 and is replaced after the first complete GSV group.
     */
    public int averageSnr = 50;
    private int snrSum = 0;
    private int snrCount = 0;

    /**
     * Comma tokenizer reused by every handleSentence call, so sentences must be handled one at a
     * time.
     */
    private AddressList tokenizer = new AddressList(',');

    /**
     * providerId that marks the built-in GPS entry in a device list.
     */
    public static String internalAddress = "INTERNAL_GPS_ADDRESS";

    GpsReceiver(PositionTracker host) {
        this.host = host;
    }

    public void stop() {
        stopped = true;
    }

    public void start() throws Exception {
    }

    public boolean search() {
        return false;
    }

    /**
     * Acts only on a change: state 1 enables the tracker, any other value disables it, and the
     * canvas repaints when the current screen is 5.
     */
    protected void setState(int state) {
        if (this.state != state) {
            this.state = state;
            PositionTracker.enabled = state == 1;
            if (Lightpilot.getCurrentScreen() == 5) {
                Lightpilot.getMainCanvas().requestRepaint(false, false);
            }
        }
    }

    /**
     * Turns an NMEA ddmm.mmmm field into 1/100000 degrees; "5930.1234" gives b=5930, c=1234, so
     * 5900000 + 300000/6 + 1237/6 = 5950206. An empty field gives 0.
     */
    private int parseCoordinate(String coordinateStr) throws Exception {
        int result = 0;
        int coordinateLength = coordinateStr.length();
        try {
            if (coordinateLength > 0) {
                int i = coordinateStr.indexOf('.');
                if (coordinateLength - i < 5) {
                    // Pads a three-decimal field such as "5930.123" to four fraction digits.
                    coordinateStr += '0';
                }
                // result is in 1/100000 degrees
                int b = Integer.parseInt(coordinateStr.substring(0, i));
                int c = Integer.parseInt(coordinateStr.substring(i + 1, i + 5));
                int degrees = b / 100;
                int minutes = b - degrees * 100;
                // minutes*10000/6 is minutes/60 in these units, and (c+3)/6 rounds the
                // ten-thousandths of a minute to the nearest unit.
                result = degrees * 100000 + (minutes * 10000 / 6) + ((c + 3) / 6);
            }
            return result;
        } catch (Exception e) {
            Lightpilot.logError("parsePos " + coordinateStr, e);
            throw (e);
        }
    }

    /**
     * Returns tenths, keeping only the first decimal digit: "12.34" gives 123, "5" gives 50, and
     * "" gives 0.
     */
    private int parseTenths(String tenthsStr) {
        int result = 0;
        if (tenthsStr.length() > 0) {
            int i = tenthsStr.indexOf('.');
            if (i == -1) {
                result = Integer.parseInt(tenthsStr) * 10;
            } else {
                result = Integer.parseInt(tenthsStr.substring(0, i)) * 10 + Integer.parseInt(tenthsStr.substring(i + 1, i + 2));
            }
        }
        return result;
    }

    /**
     * XORs every character between the leading '$' and the '*' and compares the result with the
     * two hex digits after it, in either case; sentences of 10 characters or fewer, or with '*'
     * not third from the end, fail.
     */
    protected boolean verifyChecksum(String sentence) {
        int length = sentence.length();
        if (length > 10 && sentence.charAt(length - 3) == '*') {

            int checksum = 0;
            for (int i = 1; i < length - 3; i++) {
                checksum ^= sentence.charAt(i);
            }

            char c = Character.toLowerCase(sentence.charAt(length - 2));
            char d = Character.toLowerCase(sentence.charAt(length - 1));

            int checksumControl = (16 * (c - (c >= 'a' ? 'a' - 10 : '0')) + (d - (d >= 'a' ? 'a' - 10 : '0')));
            return (checksum == checksumControl);
        } else {
            return false;
        }
    }

    /**
     * validFix decides whether GGA sentences produce a fix, deliver is passed to the tracker, and
     * only an RMC sentence returns true.
     */
    protected boolean handleSentence(String sentence, boolean validFix, boolean deliver) {
        GpsFix gpsFix = host.lastPosition;
        try {
            if (sentence.startsWith("$GPRMC")) {
                tokenizer.setInput(sentence);
                GpsFix pos = null;
                String date = null;
                String time = null;
                tokenizer.nextToken();
                time = tokenizer.nextToken();
                if (tokenizer.nextToken().equals("A")) { // Status
                    int lat = parseCoordinate(tokenizer.nextToken());
                    if (tokenizer.nextToken().equals("S")) { // N/S indicator
                        lat = -lat;
                    }
                    int lon = parseCoordinate(tokenizer.nextToken());
                    if (tokenizer.nextToken().equals("W")) { // E/W indicator
                        lon = -lon;
                    }
                    int speedTenths = parseTenths(tokenizer.nextToken());
                    // Multiplies by 1.852, scaling knots to km/h and keeping tenths: 100 (10.0
                    // knots) gives 185.
                    int speed = speedTenths * 1852 / 1000;

                    // Turns the course into an angle counted from east: course 45 gives 45, course
                    // 180 gives -90 and then 270.
                    int heading = 90 - parseTenths(tokenizer.nextToken()) / 10;
                    if (heading < 0) {
                        heading += 360;
                    }
                    date = tokenizer.nextToken();
                    pos = new GpsFix(lat, lon, heading);
                    // knotTenths holds the speed in tenths of a knot, speed holds the derived
                    // speed, precision holds HDOP in tenths, and satellites holds the satellite
                    // count.
                    pos.knotTenths = speedTenths;
                    pos.speed = speed;
                    pos.precision = hdop;
                    pos.satellites = satellites;

                    // At speed 30 or below, the heading from a near-standstill fix is not kept,
                    // and the previous heading is used.
                    if (pos.speed <= 30) {
                        pos.heading = gpsFix.heading;
                    } else {
                        applyCorrection(pos);
                    }
                    pos.resetTimestamp();
                } else { // not any kind of valid fix for last sentence!
                    time = null;
                    // On a void status the tracker's last fix object itself is re-stamped and
                    // marked fix type 1, with the time dropped.
                    pos = gpsFix;
                    pos.resetTimestamp();
                    pos.fixType = 1;
                }
                // Any drive thread is halted before the fix is handed on.
                if (host.driveThread != null) {
                    host.driveThread.halt(false);
                }
                host.handlePositionInternal(pos, time, date, deliver);
                return true;

            } else if (sentence.startsWith("$GPGGA")) {
                tokenizer.setInput(sentence);
                tokenizer.nextToken();
                tokenizer.nextToken();
                String latStr = tokenizer.nextToken();
                String latSenseStr = tokenizer.nextToken();
                String lonStr = tokenizer.nextToken();
                String lonSenseStr = tokenizer.nextToken();
                String validStr = tokenizer.nextToken();
                String satellitesStr = tokenizer.nextToken();
                String hdopStr = tokenizer.nextToken();

                if (hdopStr.length() > 0) {
                    int i = hdopStr.indexOf('.');
                    // HDOP needs a decimal point: "1.2" gives 12 and "0.9" gives 9.
                    hdop = 10 * Integer.parseInt(hdopStr.substring(0, i)) + (hdopStr.charAt(i + 1) - '0');
                } else {
                    hdop = 0;
                }

                if (satellitesStr.length() > 0) {
                    satellites = Integer.parseInt(satellitesStr);
                } else {
                    satellites = 0;
                }

                // BluetoothGpsReceiver always passes false here, so from it GGA sentences only
                // update HDOP and satellites.
                if (validFix) {
                    GpsFix pos = null;
                    // Fix quality "0" means no fix in NMEA GGA.
                    if (!validStr.equals("0")) {
                        int lat = parseCoordinate(latStr);
                        if (latSenseStr.equals("S")) { // N/S indicator
                            lat = -lat;
                        }
                        int lon = parseCoordinate(lonStr);
                        if (lonSenseStr.equals("W")) { // E/W indicator
                            lon = -lon;
                        }
                        pos = new GpsFix(lat, lon, 0);
                        pos.precision = hdop;
                        pos.satellites = satellites;

                        if (lastPosition != null) {
                            if (lastPosition.hasFix()) {
                                // Speed is 36 times the distance from the previous GGA position
                                // and heading is the bearing to it, moved into 0..359.
                                pos.speed = 36 * pos.distanceTo(lastPosition);
                                pos.heading = lastPosition.bearingTo(pos);
                                if (pos.heading < 0) {
                                    pos.heading += 360;
                                }
                            } else {
                                pos.speed = 0;
                                pos.heading = lastPosition.heading;
                            }
                        }

                        // Stored before correction so the next speed and heading are measured from
                        // the raw position.
                        lastPosition = new GpsFix(lat, lon, pos.heading);
                        lastPosition.speed = pos.speed;

                        if (pos.speed <= 30) {
                            pos.heading = gpsFix.heading;
                        } else {
                            applyCorrection(pos);
                        }

                        pos.resetTimestamp();

                    } else { // not any kind of valid fix for last sentence!
                        pos = gpsFix;
                        pos.resetTimestamp();
                        pos.fixType = 1;
                        if (lastPosition != null) {
                            lastPosition.fixType = 1;
                        }
                    }
                    if (host.driveThread != null) {
                        host.driveThread.halt(false);
                    }
                    host.handlePositionInternal(pos, null, null, deliver);
                }

            } else if (sentence.startsWith("$GPGSV")) {
                // Strips "*hh" so the last SNR field parses as a plain number.
                sentence = sentence.substring(0, sentence.length() - 3); // remove checksum
                tokenizer.setInput(sentence);
                tokenizer.nextToken(); // type
                int totalMessages = tokenizer.nextInt();
                int messageNumber = tokenizer.nextInt();
                int satellitesOnPage = tokenizer.nextInt();
                // Rows on this page: 10 satellites on page 3 gives min(4, 10 - 8) = 2.
                int rowsOnPage = Math.min(4, satellitesOnPage - 4 * (messageNumber - 1));
                // skip number, elevation and azimuth of the first satellite
                tokenizer.nextToken();
                tokenizer.nextToken();
                tokenizer.nextToken();

                // Each pass reads one SNR, skipping empty ones, then the next satellite's number,
                // elevation and azimuth, except after the last row.
                for (int i = 0; i < rowsOnPage; i++) {
                    String snrStr = tokenizer.nextToken();
                    if (!snrStr.equals("")) {
                        snrCount++;
                        int snr = Integer.parseInt(snrStr);
                        snrSum += snr;
                    }
                    if (i < rowsOnPage - 1) {
                        tokenizer.nextToken();
                        tokenizer.nextToken();
                        tokenizer.nextToken();
                    }
                }
                // Averages only on the last page of a GSV group; with no SNR seen the average is 0.
                if (totalMessages == messageNumber) {
                    averageSnr = snrCount == 0 ? 0 : (snrSum / snrCount);
                    snrSum = 0;
                    snrCount = 0;
                }
            }
        } catch (Exception e) {
            Lightpilot.logError(sentence, e);
        }
        return false;
    }

    /**
     * Moves the position along its heading by a distance scaled from its
     * speed.
     */
    protected void applyCorrection(GpsFix pos) {
        // Moves the fix by 10/3 of its speed: speed 60 gives distance 200, split into latitude by
        // cosDeg(heading)/12700 and longitude by sinDeg(heading) over 100 times
        // MathUtil.sinFromScaled(lat).
        int distance = 10 * pos.speed / 3;
        int latCos = 100 * MathUtil.sinFromScaled(pos.lat);
        int latAdjustment = distance * MathUtil.cosDeg(pos.heading) / 12700;
        int lonAdjustment = distance * MathUtil.sinDeg(pos.heading) / latCos;
        pos.lat += latAdjustment;
        pos.lon += lonAdjustment;
    }

    protected GpsScreen2 getScreen() {
        // Screen 16 is cast to GpsScreen2, which receives the device list.
        return (GpsScreen2) Lightpilot.getScreen(16);
    }

    public boolean isEnabled() {
        return true;
    }

    public void select(Object selected) {
    }

    public void checkTimeout() {
    }

    public void deliver() {
        // The base version hands on the tracker's last position at once, on the caller's thread.
        host.handlePositionInternal(host.lastPosition, null, null, false);
    }

    public int getStatus() {
        return 0;
    }

    public void setPriority(int priority) {
    }
}
