package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.gui.GpsScreen;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.widget.ChoiceWidget;

/** J39a position reporting (scr 20, reportPos), J39b trip report (scr 21, tripReport5), on the built-in GPS. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J39ReportingTest {
    /**
     * The portal files reports and trips under this user string.
     */
    static final String USER = "00000001" + TEST_USER_CODE;

    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        // Reporting needs a position, so the tests start only once the built-in GPS has a fix.
        waitFor("GPS fix", () -> Lightpilot.gpsTracker.lastPosition.fixType == 0);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** The focused widget's label (menu items, choice fields) or text (buttons). */
    static Object focused() throws Exception {
        Object w = Lightpilot.currentScreen.getFocusedWidget();
        // Buttons carry their caption in "text", other widgets in "label".
        return w instanceof se.pridatra.lp.widget.Button ? field(w, "text") : field(w, "label");
    }

    /** Moves the focus down (then up) to the item with this label. */
    static void focus(String label) throws Exception {
        // The first 8 presses go down, the next 8 up, so labels on either side are reached. After
        // 16 presses the assert fails.
        for (int i = 0; i < 16 && !label.equals(focused()); i++)
            press(i < 8 ? DOWN : UP);
        assertEquals(label, focused());
    }

    /** Main menu "Mer" (services, scr 19), then the service with this name. */
    static void openService(String name, int screen) throws Exception {
        focus("Mer");
        press(FIRE);
        waitFor("services", () -> screen() == 19);
        // The services list comes from the server, so its reply must arrive before an item can be
        // focused.
        waitForReply();
        focus(name);
        press(FIRE);
        waitFor("service screen " + screen, () -> screen() == screen);
    }

    static List<int[]> reported() {
        // Null until the portal has received a report for USER.
        return portal.state.positions.get(USER);
    }

    @Test
    public void a_positionReporting() throws Exception {
        openService("Posisjonsrapportering", 20);                         // "Posisjonsrapportering"
        ChoiceWidget interval = (ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget();
        assertEquals(0, interval.getSelectedIndex()); // "Ingen rapportering"
        press(DOWN, DOWN, FIRE);                    // "Lagre" unchanged: nothing is reported
        waitFor("back to services", () -> screen() == 19);
        // Long.MAX_VALUE means no reporting.
        assertEquals(Long.MAX_VALUE, Settings.reportInterval);
        waitForReply();                             // the services screen refreshes its list
        focus("Posisjonsrapportering");
        press(FIRE);
        waitFor("report settings", () -> screen() == 20);
        focus("Rapportintervall");                  // the focus stayed on "Lagre"
        // FIRE opens the choice list, DOWN moves to the second entry, FIRE picks it.
        press(FIRE, DOWN, FIRE);                    // choice list: "30 sek."
        waitFor("30 sek. chosen", () -> interval.getSelectedIndex() == 1 && "30 sek.".equals(interval.getValue()));
        press(LEFT);                                // back with an unsaved change: warned
        waitFor("unsaved warning", () -> overlayText() != null && overlayText().contains("ikke er lagret"));
        press(SOFT_RIGHT);                          // "Nei": stay
        waitFor("warning closed", () -> overlayText() == null && screen() == 20);
        focus("Lagre");
        press(FIRE);
        waitFor("back to services", () -> screen() == 19);
        // "30 sek." is stored as 30000 ms.
        assertEquals(30000, Settings.reportInterval);
        waitFor("a position reported to the portal", () -> reported() != null && reported().size() > 0);
        int[] p = reported().get(0);
        // The first report comes from the built-in GPS track, checked within 5000 units on each
        // axis.
        assertTrue(p[0] + "," + p[1], Math.abs(p[0] - 5991228) < 5000 && Math.abs(p[1] - 1074998) < 5000);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
    }

    /** Reports only after the interval and beyond 150 m of the last report; the queue keeps the newest 26. */
    @Test
    public void b_reportRules() throws Exception {
        Lightpilot.gpsTracker.provider.setPriority(2);  // GPS off: only the fixes below
        // A 1 ms interval, then 1.5 s of sleep, so the interval since the last report from a_ has
        // passed. Only the 150 m rule decides below.
        Settings.reportInterval = 1;
        Thread.sleep(1500);
        int before = reported().size();
        // Worked: 90 units of latitude is 0.0009°, about 100 m, within 150 m of a. 180 units is
        // about 200 m, beyond it.
        GpsFix a = new GpsFix(6965000, 1895000, 0), near = new GpsFix(6965090, 1895000, 0), far = new GpsFix(6965180, 1895000, 0);
        for (GpsFix f : new GpsFix[] { a, near, far }) {
            // Delivered on the event thread, like fixes from the tracker.
            onEventThread(() -> Lightpilot.deliverPosition(f));
            Thread.sleep(20);
            waitForReply();
        }
        // a and far are reported, near is skipped.
        waitFor("two reports", () -> reported().size() == before + 2);
        assertEquals(6965180, reported().get(before + 1)[0]);
        Settings.reportInterval = Long.MAX_VALUE;
        GpsScreen gps = (GpsScreen) Lightpilot.getScreen(5);
        Vector<?> queue = (Vector<?>) field(gps, "repPosData");
        // Held so no other thread locking the queue can change it between the 30 adds and the
        // checks.
        synchronized (queue) {
            for (int i = 0; i < 30; i++)
                gps.addRepPos(new GpsFix(6000000 + i * 1000, 1000000, 0), i);
            // 30 added and 26 kept: the 4 oldest are dropped and the entry with index 29 is last.
            assertEquals(26, queue.size());
            assertEquals(29, ((Integer) ((Object[]) queue.lastElement())[1]).intValue());
        }
        // Turns the GPS back on for the tests that follow.
        Lightpilot.gpsTracker.provider.setPriority(1);
        // the send ends by saving what is left in record 10, which the next GPS screen reads back
        waitFor("send done", () -> (Integer) field(gps, "pendingSends") == 0);
        GpsScreen[] again = new GpsScreen[1];
        // Built on the event thread. Its constructor fills repPosData from record 10.
        onEventThread(() -> again[0] = new GpsScreen(Lightpilot.getMainCanvas()));
        Vector<?> read = (Vector<?>) field(again[0], "repPosData");
        // The read-back queue must match the saved one in size, last index and last timestamp.
        assertEquals(queue.size(), read.size());
        Object[] last = (Object[]) read.lastElement();
        assertEquals(29, ((Integer) last[1]).intValue());
        assertEquals(((GpsFix) ((Object[]) queue.lastElement())[0]).timestamp, ((GpsFix) last[0]).timestamp);
    }

    @Test
    public void c_tripReport() throws Exception {
        openService("Kjørebok", 21);                         // "Kjørebok"
        focus("Start");
        press(FIRE);                                // start recording
        waitFor("trip running", () -> Settings.tripReportActive);
        assertEquals("Avslutt", focused());
        waitFor("distance recorded", 20000, () -> se.pridatra.lp.gps.PositionTracker.getTotalDistance() > 50);
        focus("Pause");
        press(FIRE);
        waitFor("paused", () -> Settings.tripPaused && "Gjenoppta".equals(focused()));
        // Baseline taken while paused; after the resume at least 50 more must be recorded.
        int before = se.pridatra.lp.gps.PositionTracker.getTotalDistance();
        press(FIRE);                                // "Gjenoppta"
        waitFor("recorded after the resume", 20000, () -> se.pridatra.lp.gps.PositionTracker.getTotalDistance() > before + 50);
        focus("Avslutt");
        press(FIRE);                                // "Avslutt" -> save prompt
        waitFor("save prompt", () -> overlayText() != null && overlayText().contains("web-kontoen"));
        press(SOFT_LEFT);                           // "Ja"
        waitForReply();
        waitFor("saved message", () -> overlayText() != null && overlayText().contains("Turen har blitt lagret"));
        List<byte[]> trips = portal.state.trips.get(USER);
        assertEquals(1, trips.size());
        assertTrue(trips.get(0).length > 20);
        assertFalse(Settings.tripReportActive);
        // The pause splits the track into two segments.
        assertEquals(2, segments(trips.get(0)));    // before the pause and after the resume
    }

    /** A tripReport5 payload's track: it runs the trip's distance and ends at its end; returns its segment count. */
    static int segments(byte[] trip) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(trip));
        // Unchecked fields are skipped by size. The offsets must match the tripReport5 layout
        // exactly, or every later read is misaligned.
        in.skipBytes(25);
        in.readUTF();
        in.skipBytes(4);
        int distance = in.readInt(), length = 0;
        in.skipBytes(8);
        GeoPoint end = new GeoPoint(in.readInt(), in.readInt()), last = null;
        in.skipBytes(5);                            // end time, no destination
        int count = in.readShort();
        for (int s = count; s > 0; s--) {           // segments: type, points (the first absolute, then steps)
            in.readByte();
            int n = in.readShort();
            last = new GeoPoint(in.readInt(), in.readInt());
            for (int i = 1; i < n; i++) {
                // After the first absolute point, each point is a signed short step added to the
                // previous one.
                GeoPoint p = new GeoPoint(last.lat + in.readShort(), last.lon + in.readShort());
                length += last.distanceTo(p);
                last = p;
            }
        }
        // The summed track length must equal the stated distance within 10.
        assertEquals("the track is the distance", distance, length, 10);
        assertTrue("the track ends at the end", last.distanceTo(end) < 10);
        return count;
    }

    /** Declining the save keeps the trip unsaved: "Start" then warns before discarding it, "Lagre" still sends it. */
    @Test
    public void d_unsavedTrip() throws Exception {
        // Continues from the popup c_tripReport leaves open; NAME_ASCENDING keeps that order.
        press(SOFT_RIGHT);                          // "Ok" on the saved message
        waitFor("services", () -> overlayText() == null && screen() == 19);
        focus("Kjørebok");
        press(FIRE);
        waitFor("trip report", () -> screen() == 21);
        focus("Start");
        press(FIRE);
        waitFor("trip running", () -> Settings.tripReportActive);
        waitFor("distance recorded", 20000, () -> se.pridatra.lp.gps.PositionTracker.getTotalDistance() > 50);
        // After Start the focus sits on "Avslutt", as c_tripReport asserts.
        press(FIRE);                                // "Avslutt"
        waitFor("save prompt", () -> overlayText() != null && overlayText().contains("web-kontoen"));
        press(SOFT_RIGHT);                          // "Nei"
        waitFor("prompt closed", () -> overlayText() == null);
        // A nonzero end time marks a finished trip that is not saved yet; saving resets it to 0.
        assertTrue(Settings.trackEndTime > 0);
        focus("Start");
        press(FIRE);                                // a new trip would discard the unsaved one
        waitFor("overwrite warning", () -> overlayText() != null && overlayText().contains("uten å ha lagret"));
        press(SOFT_RIGHT);                          // "Nei"
        waitFor("warning closed", () -> overlayText() == null);
        assertFalse(Settings.tripReportActive);
        focus("Lagre");
        press(FIRE);
        waitForReply();
        waitFor("saved message", () -> overlayText() != null && overlayText().contains("Turen har blitt lagret"));
        assertEquals(2, portal.state.trips.get(USER).size());
        // No pause this time, so one segment.
        assertEquals(1, segments(portal.state.trips.get(USER).get(1)));
        assertEquals(0, Settings.trackEndTime);
    }
}
