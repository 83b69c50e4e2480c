package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;
import static se.pridatra.lp.J47ServicesTest.labels;
import static se.pridatra.lp.J47ServicesTest.select;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

import se.pridatra.lp.widget.ChoiceWidget;

/**
 * J49 settings menu (scr 29), J50 general settings (scr 30), J51 speed-camera alerts (scr 33), J52 backlight
 * control, J53 roaming warning.
 */
public class J49SettingsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    static String text() throws Exception {
        return String.valueOf(overlayText());
    }

    /** Leaves a settings screen with Back; its change (if any) is confirmed by a "saved" popup. */
    static void back(boolean saved) throws Exception {
        // Back returns to screen 29; a saved change also shows a popup, which a second Back
        // closes.
        press(SOFT_RIGHT);
        waitFor("settings menu again", () -> screen() == 29);
        assertEquals(saved, text().contains("Dine endringer er lagret."));
        if (saved)
            press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }

    static long lightOnTime() throws Exception {
        return (Long) field(Lightpilot.class, null, "lightOnTime");
    }

    static int lights() throws Exception {
        // The stub's private level, read by reflection since it has no getter.
        return (Integer) field(DeviceControl.class, null, "lights");
    }

    @Test
    public void settingsMenuGeneralAndSpeedCameras() throws Exception {
        // Holds only while record 4 has not been written, that is, before this test saves
        // anything.
        assertTrue("no record 4 existed at this first run", Settings.isFirstRun());
        select("Innstillinger");
        waitFor("scr 29", () -> screen() == 29);
        assertEquals("Generelt|Hastighetsvarslinger|Navigasjon|Kart|GPS|", labels());

        select("Generelt");
        waitFor("scr 30", () -> screen() == 30);
        back(false);                                    // nothing changed: nothing saved
        // The focus is still on Generelt, so FIRE opens it again.
        press(FIRE);
        waitFor("scr 30", () -> screen() == 30);
        ChoiceWidget light = (ChoiceWidget) field(Lightpilot.currentScreen, "backlightChoice");
        assertEquals("Automatisk", light.getText());
        press(DOWN);
        assertSame(light, Lightpilot.currentScreen.getFocusedWidget());
        // FIRE opens the choice list, UP moves to "Alltid på", and FIRE takes it.
        press(FIRE, UP, FIRE);                          // "Alltid på"
        waitFor("choice made", () -> "Alltid på".equals(light.getText()));
        back(true);
        assertTrue(Settings.backlightAlwaysOn);
        // Reloading record 4 shows the value was written to storage, not only kept in memory.
        Settings.load(Lightpilot.readRecord(4));        // the stored record holds it too
        assertTrue(Settings.backlightAlwaysOn);

        select("Hastighetsvarslinger");
        waitFor("scr 33", () -> screen() == 33);
        press(FIRE);                                    // "Fotoboksadvarsler" on
        back(true);
        assertTrue(Settings.photoBoxAlerts);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
    }

    @Test
    public void backlightFollowsKeysOnTheMapUnlessAlwaysOn() throws Exception {
        boolean before = Settings.backlightAlwaysOn;
        // Set directly, without the settings screen, and restored at the end.
        Settings.backlightAlwaysOn = false;             // "Automatisk"
        select("Vis kart");
        waitFor("scr 3", () -> screen() == 3);
        // Automatic: on the map the lights go off 10 s after they were last lit.
        waitFor("lights off on the map", 25000, () -> lights() == 0 && lightOnTime() > 0);
        long off = lightOnTime();
        press('0');                                     // a key: lit again at the next fix
        // 100 is the level for lit, 0 for off.
        waitFor("lights on after a key", () -> lights() == 100 && lightOnTime() > off);
        Settings.backlightAlwaysOn = true;              // always on: kept lit at every fix, no key
        long lit = lightOnTime();
        waitFor("lights kept on", () -> lights() == 100 && lightOnTime() > lit);
        Settings.backlightAlwaysOn = before;
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0 && Lightpilot.overlay == null);
    }

    @Test
    public void roamingWarnedOnceAbroadAndAgainAfterHome() throws Exception {
        // The main menu checks 60 s after start-up and every 60 s after; later checks are run here directly.
        System.setProperty("com.sonyericsson.net.cmnc", "24001");     // a visited network
        System.clearProperty("com.sonyericsson.net.isonhomeplmn");
        // 65 s leaves room for the first check, which runs 60 s after start-up.
        waitFor("roaming warning", 65000, () -> text().contains("Du befinner dig inte längre i Sverige"));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        // Command 116 runs the roaming check at once instead of waiting 60 s.
        command(116);
        assertNull("warned only once", Lightpilot.overlay);

        System.setProperty("com.sonyericsson.net.isonhomeplmn", "true");  // home again
        command(116);
        assertNull(Lightpilot.overlay);
        // Being home clears the flag, which lets the next stay abroad warn again.
        assertFalse(Settings.roamingWarningShown);
        System.clearProperty("com.sonyericsson.net.isonhomeplmn");
        command(116);
        waitFor("warned again on the next stay abroad", () -> text().contains("Sverige"));
        press(SOFT_RIGHT);
        // Cleared so later tests see the home network.
        System.clearProperty("com.sonyericsson.net.cmnc");
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }
}
