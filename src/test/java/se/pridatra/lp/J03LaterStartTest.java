package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.util.Vector;
import org.junit.*;
import org.junit.runners.MethodSorters;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.PopupDialog;
import se.pridatra.lp.util.*;

/**
 * J03 later start, behind the licence check (a stored valid code cannot be made here): the EULA request
 * Lightpilot.initialize issues while the terms are not accepted, and the offer to resume a saved route.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J03LaterStartTest {
    /**
     * Methods run in name order (a_ to d_). The EULA comes first, while the terms are still
     * unaccepted, and d_ comes last because it ends the MIDlet.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        // Read as the phone's position. 59.91300 degrees shows up below as lat 5991300, that is,
        // degrees × 100000.
        System.setProperty("location.latitude", "59.91300");   // GPS stand-in: standing here
        System.setProperty("location.longitude", "10.74300");
        System.setProperty("location.speed", "0");
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception { stop(); }

    /** The EULA request as initialize issues it (terms not accepted), under its request dialog. */
    static void requestEula() throws Exception {
        // Attached to screen 0 and shown under a "Henter data" dialog, as initialize does, so
        // waitForReply can see the answer.
        onEventThread(() -> Lightpilot.createDialog("Henter data",
            RequestLoader.createEulaRequest(Lightpilot.getScreen(0)), false, (short) -1, null));
        waitForReply();
    }

    /** Settings.savedRoute to Karl Johans gate and initialize's offer to resume it (same popup). */
    static void offerSavedRoute() throws Exception {
        Vector route = new Vector();
        route.addElement(new Destination((byte) 4, "Karl Johans gate", new Address(), new GeoPoint(5991110, 1075020)));
        Settings.savedRoute = route;
        // The same type as the current route type, so the saved route matches the present
        // settings.
        Settings.savedRouteType = Settings.routeType;
        onEventThread(() -> Lightpilot.showOverlay(new PopupDialog("Navigere", MathUtil.fillPlaceholder(
            "Vil du gjenoppta tidligere rute til '%1'?", ((Destination) Settings.savedRoute.lastElement()).getName()),
            "Ja", "Nei", Lightpilot.getScreen(0), (short) 76, (short) 77, (short) 77, null)));
        // The %1 placeholder is filled with the destination name.
        assertEquals("Navigere\nVil du gjenoppta tidligere rute til 'Karl Johans gate'?", overlayText());
    }

    @Test
    public void a_eulaShownAndAccepted() throws Exception {
        assertFalse("a first run leaves the terms unaccepted", Settings.termsAccepted);
        requestEula();
        waitFor("EULA popup", () -> String.valueOf(overlayText()).startsWith("Velkommen\nLokal stand-in for portalserveren."));
        press(SOFT_LEFT);                        // "Akseptere vilkår"
        waitFor("terms accepted", () -> Settings.termsAccepted && Lightpilot.overlay == null);
    }

    @Test
    public void b_savedRouteDiscarded() throws Exception {
        offerSavedRoute();
        press(SOFT_RIGHT);                       // "Nei" (77)
        waitFor("saved route dropped", () -> Settings.savedRoute == null && Lightpilot.overlay == null);
        assertEquals(0, screen());
    }

    @Test
    public void c_savedRouteResumed() throws Exception {
        // Waits until the tracker reports the latitude set in setUp before the route is resumed.
        waitFor("GPS fix", () -> Lightpilot.gpsTracker.lastPosition.lat == 5991300);
        // Counted first, so exactly one new route request can be asserted.
        int routes = portal.state.routes.size();
        offerSavedRoute();
        press(SOFT_LEFT);                        // "Ja" (76)
        waitForReply();
        waitFor("navigation screen (scr 4)", () -> screen() == 4 && Lightpilot.navigator.getRoute() != null);
        assertEquals("the route was asked from the portal", routes + 1, portal.state.routes.size());
        assertEquals("Karl Johans gate", ((Destination) Settings.savedRoute.lastElement()).getName());
    }

    @Test
    public void d_eulaFailureExits() throws Exception {
        // Only the next "eula" request fails, with code 71.
        portal.state.failNext.put("eula", 71);
        requestEula();
        waitFor("failure popup", () -> String.valueOf(overlayText()).startsWith("Informasjon\nTjenesten er midlertidig nede"));
        // its only button "Ok" (62) ends the app: pressed only, no release reaches a destroyed MIDlet
        Lightpilot app = Lightpilot.instance;
        // Only the press is sent and the queue is not drained: press() would touch the MIDlet
        // after it is destroyed.
        org.microemu.MIDletBridge.getMIDletAccess(app).getDisplayAccess().keyPressed(SOFT_RIGHT);
        // After destroy the display is null and MicroEmulator holds no context for the MIDlet.
        waitFor("app destroyed", () -> app.display == null && org.microemu.MIDletBridge.getMIDletContext(app) == null);
    }
}
