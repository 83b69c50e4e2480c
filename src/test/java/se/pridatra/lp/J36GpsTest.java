/*
 * Drives the running app through its GPS settings against an emulated Bluetooth GPS device that
 * streams fixes at a Bergen position, distinct from the built-in GPS's Oslo track. Setup starts
 * the device and the app, then navigates to the GPS information screen (scr 5). The name-ordered
 * tests share that app state: a_ toggles GPS power and leaves focus on the power button, which b_
 * relies on when it moves down to "Bytt GPS". b_ connects the Bluetooth device, then checks that
 * its fixes reach the tracker, the navigator, the stored position record and the speed statistics.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import gpsdevice.GpsDevice;
import se.pridatra.lp.gps.BluetoothGpsReceiver;
import se.pridatra.lp.gps.GpsReceiver;
import se.pridatra.lp.gps.GpsSource;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.widget.ActionMenuItem;
import se.pridatra.lp.widget.ItemList;

/** J36 connect a Bluetooth GPS, J37 GPS power on/off, J38 fixes reaching Lightpilot.deliverPosition. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J36GpsTest {
    static GpsDevice device;

    @BeforeClass
    public static void setUp() throws Exception {
        // The emulator stack must be chosen before the device or the app touches Bluetooth, so
        // these properties come first.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        // The device reports this latitude, which the tracker holds in hundred-thousandths of a
        // degree: 60.3913 becomes 6039130, the value the later checks compare against.
        System.setProperty("gps.lat", "60.3913");       // Bergen: apart from the built-in GPS's Oslo track
        System.setProperty("gps.lon", "5.3221");
        device = new GpsDevice();
        device.start();
        startLicensed();
        press(DOWN, DOWN, DOWN, DOWN, FIRE);            // "Innstillinger"
        waitFor("settings menu", () -> screen() == 29);
        // Steps down at most six times until the focused menu item is labelled "GPS", so a
        // reordered menu still lands on it.
        for (int i = 0; i < 6 && !"GPS".equals(((ActionMenuItem) Lightpilot.currentScreen.getFocusedWidget()).label); i++)
            press(DOWN);
        press(FIRE);
        waitFor("GPS information (scr 5)", () -> screen() == 5);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
        device.stop();
    }

    static String focusedButton() throws Exception {
        // Reads the focused button's label through the harness's reflective field access.
        return (String) field(Lightpilot.currentScreen.getFocusedWidget(), "text");
    }

    @Test
    public void a_powerOffAndOn() throws Exception {
        // A fixType of 0 means a fix is present; turning GPS off should change it to 2.
        waitFor("built-in GPS fix", () -> Lightpilot.gpsTracker.lastPosition.fixType == 0);
        assertEquals("Slå av GPS", focusedButton());
        press(FIRE);                                    // (98) off
        waitFor("offers power on", () -> "Slå på GPS".equals(focusedButton()));
        assertEquals(2, Lightpilot.gpsTracker.getProviderState());
        waitFor("no GPS marked", () -> Lightpilot.gpsTracker.lastPosition.fixType == 2);
        press(FIRE);                                    // (97) on
        waitFor("offers power off", () -> "Slå av GPS".equals(focusedButton()));
        waitFor("fixes again", () -> Lightpilot.gpsTracker.lastPosition.fixType == 0);
        // The expected value follows from 13.9 m/s × 1.94384 ≈ 27.0 knots, which is 270 tenths,
        // with a tolerance of 1.
        assertEquals("13.9 m/s in tenths of a knot", 270, Lightpilot.gpsTracker.lastPosition.knotTenths, 1);
    }

    @Test
    public void b_connectBluetoothGps() throws Exception {
        press(DOWN, FIRE);                              // "Bytt GPS"
        waitFor("GPS connect screen (scr 16) with its prompt", () -> screen() == 16 && Lightpilot.overlay != null);
        press(SOFT_RIGHT);                              // "Avbryt": back to scr 5, nothing searched
        waitFor("back on scr 5", () -> screen() == 5 && Lightpilot.overlay == null);
        press(DOWN, FIRE);
        waitFor("prompt again", () -> screen() == 16 && Lightpilot.overlay != null);
        // Naming the built-in GPS in the setting makes the device search list it first, as the
        // current GPS.
        Settings.gpsAddress = GpsReceiver.internalAddress;   // the setting names the built-in GPS
        press(SOFT_LEFT);                               // "Fortsett": device search (~11 s)
        waitFor("device list", 40000, () -> Lightpilot.overlay == null && Lightpilot.currentScreen.title.equals("Velg enhet"));
        GpsSource builtIn = (GpsSource) ((ItemList) field(Lightpilot.currentScreen, "deviceList")).getItem(0);
        assertEquals("the built-in GPS listed as the current one", "Nåværende GPS", builtIn.getLabel());
        // Moves past the built-in entry at index 0 to the Bluetooth device.
        press(DOWN, SOFT_LEFT, FIRE);                   // the Bluetooth device, "Alt." > "Koble til"
        waitFor("connected to the device, Bergen fixes", 30000, () -> Lightpilot.gpsTracker.provider instanceof BluetoothGpsReceiver
            && Lightpilot.gpsTracker.lastPosition.fixType == 0 && Math.abs(Lightpilot.gpsTracker.lastPosition.lat - 6039130) < 2000);
        // The stored setting becomes the emulated device's btspp serial-port URL.
        assertTrue(Settings.gpsAddress, Settings.gpsAddress.startsWith("btspp://0B1000000042"));
        assertEquals("Oslo GPS", Lightpilot.gpsTracker.getProviderName());
        assertTrue(device.sentences > 0);
        // J38: each fix goes on through Lightpilot.deliverPosition to the navigator (Context.updatePosition).
        waitFor("device fix delivered to the navigator", () -> {
            GpsFix f = (GpsFix) field(Lightpilot.navigator, "lastFix");
            return f != null && Math.abs(f.lat - 6039130) < 2000;
        });
        // J38: the pipeline stores the last position (record 2, every 20 s) and keeps speed statistics.
        waitFor("stored position from the device", 30000, () -> Math.abs(new GpsFix(Lightpilot.readRecord(2)).lat - 6039130) < 3000);
        // The expected value of about 500 (±30) corresponds to about 50 km/h, as the assertion
        // message states.
        assertTrue("max speed ~50 km/h: " + PositionTracker.maxSpeed, Math.abs(PositionTracker.maxSpeed - 500) < 30);
        assertTrue(PositionTracker.getAverageSpeed() > 400);
    }
}
