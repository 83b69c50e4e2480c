package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.LicenseActivationForm;
import se.pridatra.lp.gui.MainMenu;
import se.pridatra.lp.gui.SplashCanvas;

/** J01 Start application: splash, then (first run, no licence) the activation form; main menu once licensed. */
public class J01StartTest {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    @Test
    public void splashThenActivationFormThenMainMenu() throws Exception {
        // start returns at once, so the splash can still be caught here; after waitForStart only
        // the main canvas is left.
        waitFor("splash shown", () -> current() instanceof SplashCanvas);
        waitForStart();
        assertEquals("no stored licence: activation form", 14, screen());
        assertTrue(Lightpilot.currentScreen instanceof LicenseActivationForm);
        assertFalse("no valid user code at a first run", RequestLoader.isUserValid());

        enterLicensed();
        assertEquals(0, screen());
        assertTrue(Lightpilot.currentScreen instanceof MainMenu);
        assertTrue("engine, GPS and timers started", Lightpilot.navigator != null && Lightpilot.gpsTracker != null);
    }
}
