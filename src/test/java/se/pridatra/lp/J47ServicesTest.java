/*
 * Tests the services list ("Mer", screen 19) and the web portal screen (screen 40) by pressing
 * keys on the licensed app. labels and select act on ActionMenuItems of the current screen, not on
 * popups; J49SettingsTest reuses both. One test picks a service and checks the answer popup. The
 * other reads the portal screen's private fields and checks them against the portal's stored
 * account.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.widget.ActionMenuItem;

/** J47 services "Mer" (scr 19), J48 my web portal (scr 40). */
public class J47ServicesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** Labels of the screen's menu items. */
    static String labels() throws Exception {
        StringBuilder b = new StringBuilder();
        // Skips widgets that are not ActionMenuItems. The trailing '|' lets callers compare a
        // whole list exactly, as in "Generelt|Hastighetsvarslinger|Navigasjon|Kart|GPS|".
        for (Object w : (Object[]) field(WidgetScreen.class, Lightpilot.currentScreen, "widgets"))
            if (w instanceof ActionMenuItem)
                b.append(((ActionMenuItem) w).label).append('|');
        return b.toString();
    }

    /** Moves down the current screen's items to the one with this label and selects it. */
    static void select(String label) throws Exception {
        // Stops after 12 DOWN presses; the assertion then reports the label that was reached.
        // Every focused widget passed over must be an ActionMenuItem.
        for (int i = 0; i < 12 && !label.equals(((ActionMenuItem) Lightpilot.currentScreen.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((ActionMenuItem) Lightpilot.currentScreen.getFocusedWidget()).label);
        press(FIRE);
    }

    @Test
    public void servicesListedFromSyncAndWhereAmIAnswered() throws Exception {
        select("Mer");
        waitFor("scr 19", () -> screen() == 19);
        waitForReply();                                 // the favourites sync delivers the list
        waitFor("services from sync", () -> labels().contains("Hvor er jeg?|"));
        assertTrue(labels(), labels().contains("Været her|"));
        // Saving the GPS position (type 5) is offered only while the tracker has a fix.
        assertEquals(labels(), Lightpilot.gpsTracker.hasFix, labels().contains("Lagre GPS-posisjon|"));

        select("Hvor er jeg?");                         // type 1: service2 to the stand-in
        waitForReply();
        // String.valueOf keeps the check false, instead of throwing, while no popup is shown.
        waitFor("service answer", () -> String.valueOf(overlayText()).startsWith("Tjeneste\n"));
        assertTrue(overlayText(), overlayText().contains("Oslo\nFart: "));
        press(SOFT_RIGHT);
        waitFor("back on the main menu", () -> screen() == 0 && Lightpilot.overlay == null);
    }

    @Test
    public void webPortalShowsTheAccountText() throws Exception {
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
        J43SubscriptionTest.choose("Hjelp");
        // The first choose opens the help submenu; this one descends into it through subMenu.
        J43SubscriptionTest.choose("Min web-portal");
        waitFor("scr 40", () -> screen() == 40);
        waitForReply();
        waitFor("portal text", () -> "Ingen betalte tjenester er aktive.".equals(field(Lightpilot.currentScreen, "message")));
        assertTrue((String) field(Lightpilot.currentScreen, "info"), ((String) field(Lightpilot.currentScreen, "info")).contains("tar ikke betalt"));
        // The login shown is the test user id without its first two characters.
        assertEquals(TEST_USER_ID.substring(2), field(Lightpilot.currentScreen, "username")); // "Login:" the user number
        assertEquals(portal.state.passwords.get(TEST_USER_ID.substring(2)), field(Lightpilot.currentScreen, "password"));
        // Needed because the assertEquals above would also pass if both passwords were null.
        assertNotNull(field(Lightpilot.currentScreen, "password"));
        press(SOFT_RIGHT);
        waitFor("back on the main menu", () -> screen() == 0);
    }
}
