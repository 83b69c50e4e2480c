package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.gui.GpsWaitScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.MenuItem;

/**
 * J16 place details (destDetails5), J19 show on map, J17 drive here (GPS wait screen without a fix, route4,
 * navigation screen), J18 add a via point while navigating: one place found by address search, its action menu
 * (fire key on scr 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J16PlaceDetailsTest {
    /**
     * The tests run in name order on this one app session, and each one starts where the one
     * before left the app. Renaming a test can reorder them and break the next one.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        openStreet("Karl Johans gate");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** Search menu "Adresse", street name alone (the town field may stay empty), one hit: scr 6. */
    static void openStreet(String street) throws Exception {
        command(18);                        // "Søk" (main menu item / navigation menu)
        waitFor("search menu", () -> screen() == 35);
        while (!"Adresse".equals(((MenuItem) Lightpilot.currentScreen.getFocusedWidget()).label))
            press(DOWN);                    // the menu keeps its focus from the last visit
        press(FIRE);
        waitFor("address search form", () -> screen() == 1);
        waitForReply();
        while (!"Gateadresse".equals(((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).label))
            press(DOWN);
        // The length is read once, so CLEAR is pressed exactly as many times as the field held
        // characters. The town field is not touched.
        for (int i = ((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).getText().length(); i > 0; i--)
            press(CLEAR);
        type(street);
        press(SOFT_LEFT, FIRE);             // "Alt." > "Søk"
        // A search with one hit goes straight to the details, so both the screen and a title equal
        // to the street name are required.
        waitFor(street + " details (scr 6)", () -> screen() == 6 && street.equals(Lightpilot.currentScreen.title));
    }

    /**
     * This is the first entry of whatever screen is current, so it is only the place while scr 6
     * is shown.
     */
    static Destination item() throws Exception {
        return (Destination) ((java.util.Vector<?>) field(Lightpilot.currentScreen, "items")).elementAt(0);
    }

    /** Fire key on scr 6 opens the place's action menu; picks the entry with this label. */
    static void menu(String label) throws Exception {
        press(FIRE);
        waitFor("action menu", () -> Lightpilot.overlay instanceof MapScreen);
        // The loop stops after 15 presses so a missing entry cannot loop forever. The assert below
        // then names the label instead of firing whatever entry has focus.
        for (int i = 0; i < 15 && !label.equals(((MenuItem) Lightpilot.overlay.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((MenuItem) Lightpilot.overlay.getFocusedWidget()).label);
        press(FIRE);
    }

    @Test
    public void a_detailsAreFetched() throws Exception {
        Destination d = item();
        // The Destination is taken before the reply arrives, and the destDetails5 reply fills in
        // this same object later.
        waitFor("destDetails5 reply: map picture and address text", () -> d.image != null && d.address != null);
        assertTrue(d.address, d.address.contains("Karl Johans gate"));
        assertNotNull(d.position);
    }

    @Test
    public void b_showOnMap() throws Exception {
        Destination d = item();
        menu("Vis kart");
        waitFor("map (scr 3)", () -> screen() == 3);
        // This is a same-object check: the map must show the very Destination held by scr 6.
        assertSame(d, field(Lightpilot.getScreen(3), "selectedItem"));
        press(SOFT_RIGHT);
        waitFor("back on the details", () -> screen() == 6);
    }

    @Test
    public void c_driveHere() throws Exception {
        System.setProperty("location.accuracy", "none");  // the phone's GPS loses its fix
        // The fix has to be lost before the menu is opened, because "Kjør hit" only offers the
        // wait screen without a fix.
        waitFor("no fix", () -> Lightpilot.gpsTracker.lastPosition.fixType == 1);
        menu("Kjør hit");
        waitFor("GPS wait screen", () -> Lightpilot.overlay instanceof GpsWaitScreen);
        se.pridatra.lp.gui.BaseMenu wait = Lightpilot.overlay;   // J17: a framed "Kjør hit" dialog over the details
        // The pause gives the dialog time to be drawn before its pixels are read.
        Thread.sleep(1000);
        int[] px = J30NavigationTest.shown(wait.left, wait.top, wait.width, wait.height);
        int back = 0;
        for (int p : px)
            back += p == ((Integer) field(se.pridatra.lp.gui.BaseMenu.class, wait, "backgroundColor") & 0xffffff) ? 1 : 0;
        // More than half of the frame's pixels must be the dialog background. For example, 600 of
        // 1000 passes and 500 does not.
        assertTrue("the dialog's own background under its message: " + back + " of " + px.length, back > px.length / 2);
        press(SOFT_LEFT);                   // "Fortsett": from the last known position
        // The fix is restored once "Fortsett" has been chosen, so later steps have a position
        // again.
        System.setProperty("location.accuracy", "10");
        waitFor("navigation (scr 4)", () -> screen() == 4);
        assertTrue(Lightpilot.navigator.isNavigating());
        // The current screen is now scr 4, so the place is read from scr 6 directly rather than
        // through item().
        assertTrue(Lightpilot.navigator.getRoute().containsItem(item6()));
        assertEquals("driving, not walking", Settings.routeType, Lightpilot.navigator.getRoute().getRouteType());
    }

    static Destination item6() throws Exception {
        return (Destination) ((java.util.Vector<?>) field(Lightpilot.getScreen(6), "items")).elementAt(0);
    }

    @Test
    public void d_addViaPoint() throws Exception {
        // The goal is read before the new search, which replaces scr 6's entry with Grensen.
        Destination goal = item6();
        openStreet("Grensen");
        Destination via = item();
        menu("Kjør via");
        waitFor("via question", () -> overlayText() != null && overlayText().contains("Grensen i reiseruten som et mellomstopp"));
        press(SOFT_LEFT);                   // "Ok": the route is calculated anew through both
        // Scr 4 alone could be the old route, so the wait also needs the via point in the route.
        waitFor("new route through Grensen", () -> screen() == 4 && Lightpilot.navigator.getRoute().containsItem(via));
        assertTrue(Lightpilot.navigator.getRoute().containsItem(goal));
    }
}
