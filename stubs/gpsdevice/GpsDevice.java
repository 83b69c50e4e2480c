/*
 * Stand-in for a Bluetooth GPS receiver (a device beside the phone, which cannot be had here).
 * It lives on BlueCove's emulated stack (bluecove-emu, bluecove.stack=emulator) as its own
 * Bluetooth device with a fixed address and a friendly name, offers a Serial Port Profile
 * service (UUID 0x1101) and streams NMEA 0183 sentences ($GPGGA, $GPGSV, $GPRMC, with checksums)
 * once a second for a straight track from a start point at a constant speed and heading.
 *
 * Settings (system properties, or main's arguments lat lon speed heading):
 *   gps.lat, gps.lon   start point in degrees (default 59.9139, 10.7522: Oslo)
 *   gps.speed          km/h (default 50), gps.heading  degrees clockwise from north (default 45)
 *   gps.name           friendly name (default "Oslo GPS"), gps.address  Bluetooth address
 *                      (default 0B1000000042; fixed, so a stored btspp URL works on the next start)
 *   gps.interval       ms between fixes (default 1000)
 * The emulated stack's device names come from the emulator server's configuration; when that
 * server runs in this JVM and bluecove.emulator.properties is not set, start() writes one naming
 * this device, so start the device before any other emulated stack in the JVM.
 *
 * In-process (tests, with -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=0, the server
 * then in this JVM): new GpsDevice().start() ... stop(); the device runs on its own thread-local
 * stack, the phone's code on the default one. Standalone: java gpsdevice.GpsDevice [lat lon speed
 * heading]; with no bluecove.emu.* properties it hosts the emulator server itself on port 8090,
 * where the phone's JVM (-Dbluecove.stack=emulator) finds it.
 */
package gpsdevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class GpsDevice implements Runnable {

    /** Serial Port Profile. */
    public static final String SPP_UUID = "1101";

    public final double startLat;
    public final double startLon;
    public final double speedKmh;
    public final double heading;
    public final String name;
    public final String address;
    public final long interval;

    /** Satellites in view: PRN, elevation, azimuth, SNR. */
    private static final int[][] SATELLITES = {
        {2, 62, 110, 44}, {5, 41, 250, 40}, {7, 33, 62, 38}, {13, 25, 300, 35},
        {15, 71, 180, 46}, {20, 12, 20, 28}, {24, 50, 140, 42}, {29, 18, 330, 31},
    };

    /** Whether the phone's stack was made the default for threads without a stack of their own. */
    private static boolean phoneStackShared;

    private volatile boolean running;
    private Thread thread;
    private StreamConnectionNotifier notifier;
    private StreamConnection connection;
    private long startTime;
    private Exception startError;
    private boolean started;
    /** Sentences written so far, over all connections. */
    public volatile int sentences;

    public GpsDevice() {
        this(prop("gps.lat", 59.9139), prop("gps.lon", 10.7522), prop("gps.speed", 50), prop("gps.heading", 45));
    }

    public GpsDevice(double lat, double lon, double speedKmh, double heading) {
        this.startLat = lat;
        this.startLon = lon;
        this.speedKmh = speedKmh;
        this.heading = heading;
        this.name = System.getProperty("gps.name", "Oslo GPS");
        this.address = System.getProperty("gps.address", "0B1000000042").toUpperCase(Locale.ROOT);
        this.interval = (long) prop("gps.interval", 1000);
    }

    private static double prop(String key, double def) {
        String v = System.getProperty(key);
        return v == null ? def : Double.parseDouble(v);
    }

    /** Switches the device on: its stack, the SPP service, then streaming to whoever connects. */
    public synchronized void start() throws IOException {
        if (System.getProperty("bluecove.emulator.properties") == null) {
            File f = File.createTempFile("gpsdevice", ".properties");
            f.deleteOnExit();
            FileWriter w = new FileWriter(f);
            w.write(address + ".deviceName=" + name + "\n");
            w.close();
            System.setProperty("bluecove.emulator.properties", f.getPath());
        }
        running = true;
        startTime = System.currentTimeMillis();
        thread = new Thread(this, "GpsDevice " + name);
        thread.setDaemon(true);
        thread.start();
        try {
            while (!started) {
                wait();
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
        if (startError != null) {
            running = false;
            throw new IOException("GPS device did not start: " + startError, startError);
        }
    }

    /** Switches the device off: the link and the service are closed. */
    public void stop() {
        running = false;
        close(connection);
        close(notifier);
        if (thread != null) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void close(javax.microedition.io.Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // already closed, or the stack is gone
        }
    }

    private synchronized void started(Exception error) {
        startError = error;
        started = true;
        notifyAll();
    }

    public void run() {
        try {
            // The device's own stack, apart from the phone's in the same JVM. Once BlueCove keeps
            // stacks per thread, every other thread would get a stack of its own, so the first
            // device makes one stack the default for them all: the single stack the phone already
            // has, or the one it makes on first use.
            synchronized (GpsDevice.class) {
                BlueCoveImpl.useThreadLocalBluetoothStack();
                if (!phoneStackShared) {
                    phoneStackShared = true;
                    BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getCurrentThreadBluetoothStackID());
                    BlueCoveImpl.setThreadBluetoothStackID(null);
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                }
            }
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + SPP_UUID
                    + ";name=" + name + ";authenticate=false;encrypt=false");
        } catch (Exception e) {
            started(e);
            return;
        }
        started(null);
        try {
            while (running) {
                StreamConnection c;
                try {
                    c = notifier.acceptAndOpen();
                } catch (IOException e) {
                    break; // the service was closed by stop()
                }
                connection = c;
                try {
                    stream(c.openOutputStream());
                } catch (IOException e) {
                    // the phone closed the link; wait for the next one
                } finally {
                    close(c);
                    connection = null;
                }
            }
        } finally {
            close(notifier);
            BlueCoveImpl.shutdownThreadBluetoothStack();
        }
    }

    private void stream(OutputStream out) throws IOException {
        while (running) {
            long now = System.currentTimeMillis();
            StringBuffer b = new StringBuffer();
            for (String s : sentencesAt(now)) {
                b.append(s).append("\r\n");
                sentences++;
            }
            out.write(b.toString().getBytes("US-ASCII"));
            out.flush();
            try {
                Thread.sleep(interval - (System.currentTimeMillis() - now) % interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Position in degrees at the given time, on the straight track from the start point. */
    public double[] positionAt(long time) {
        double metres = speedKmh / 3.6 * (time - startTime) / 1000.0;
        double h = Math.toRadians(heading);
        // The position follows a flat-earth straight line at constant speed (111320 m per degree),
        // not a measured track.
        double lat = startLat + metres * Math.cos(h) / 111320.0;
        double lon = startLon + metres * Math.sin(h) / (111320.0 * Math.cos(Math.toRadians(startLat)));
        return new double[] {lat, lon};
    }

    /** One second's sentences: GGA, the GSV pages, RMC. */
    public String[] sentencesAt(long time) {
        double[] p = positionAt(time);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        String utc = String.format(Locale.US, "%02d%02d%02d.%03d", c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
        String date = String.format(Locale.US, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
        String lat = coordinate(p[0], 2) + (p[0] < 0 ? ",S" : ",N");
        String lon = coordinate(p[1], 3) + (p[1] < 0 ? ",W" : ",E");
        int pages = (SATELLITES.length + 3) / 4;
        String[] out = new String[pages + 2];
        // Every cycle reports a valid position (GGA quality 1, RMC status A) with a fixed HDOP,
        // altitude and satellite table; a real receiver sends quality 0 or status V without a fix,
        // and these values vary.
        out[0] = nmea(String.format(Locale.US, "GPGGA,%s,%s,%s,1,%02d,0.9,94.0,M,39.4,M,,",
                utc, lat, lon, SATELLITES.length));
        for (int page = 0; page < pages; page++) {
            StringBuffer s = new StringBuffer(String.format(Locale.US, "GPGSV,%d,%d,%02d",
                    pages, page + 1, SATELLITES.length));
            for (int i = page * 4; i < Math.min(SATELLITES.length, page * 4 + 4); i++) {
                int[] sat = SATELLITES[i];
                s.append(String.format(Locale.US, ",%02d,%02d,%03d,%02d", sat[0], sat[1], sat[2], sat[3]));
            }
            out[1 + page] = nmea(s.toString());
        }
        out[pages + 1] = nmea(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,,A",
                utc, lat, lon, speedKmh / 1.852, heading, date));
        return out;
    }

    /** ddmm.mmmm (or dddmm.mmmm) of the absolute value. */
    private static String coordinate(double degrees, int degreeDigits) {
        long t = Math.round(Math.abs(degrees) * 600000.0); // ten-thousandths of a minute
        return String.format(Locale.US, "%0" + degreeDigits + "d%02d.%04d", t / 600000, (t % 600000) / 10000, t % 10000);
    }

    /** '$' + body + '*' + the XOR of the body's characters as two hex digits. */
    public static String nmea(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format("%02X", sum);
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("bluecove.emu.rmiRegistryHost") == null
                && System.getProperty("bluecove.emu.rmiRegistryPort") == null
                && System.getProperty("bluecove.emu.rmiRegistry") == null) {
            System.setProperty("bluecove.emu.rmiRegistry", "true");
        }
        GpsDevice d = args.length >= 4
                ? new GpsDevice(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                        Double.parseDouble(args[2]), Double.parseDouble(args[3]))
                : new GpsDevice();
        d.start();
        System.out.println("GPS device '" + d.name + "' " + d.address + ": SPP service up, from "
                + d.startLat + "," + d.startLon + " at " + d.speedKmh + " km/h heading " + d.heading);
        Thread.currentThread().join();
    }
}
