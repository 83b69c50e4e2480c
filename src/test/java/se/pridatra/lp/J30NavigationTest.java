package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J30 turn-by-turn navigation, J31 simulated drive, J34 arrival summary (issue 6): the phone's GPS stands at
 * 59.913, 10.743; the user switches it off, picks Karl Johans gate (about 260 m west), "Kjør hit" from the last
 * known position, the route comes from the portal stand-in, a one-tap search finds the café on it (J15),
 * "Simulere" drives it to the arrival summary.
 */
public class J30NavigationTest {
    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("location.latitude", "59.91300");   // GPS stand-in: standing still here
        System.setProperty("location.longitude", "10.74300");
        System.setProperty("location.speed", "0");
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** From the main menu: GPS off, Karl Johans gate, "Kjør hit" from the last known position; ends on scr 4. */
    static void routeToKarlJohan() throws Exception {
        Context nav = Lightpilot.navigator;
        waitFor("GPS fix", () -> Lightpilot.gpsTracker.lastPosition.lat == 5991300);
        press(STAR, DOWN, FIRE);                 // Verktøy › "Slå av GPS" (a real fix would end a simulation)
        waitFor("GPS off", () -> Lightpilot.gpsTracker.lastPosition.fixType == 2);

        press(FIRE);                             // Søk › Adresse
        waitFor("search menu", () -> screen() == 35);
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor("address search form", () -> screen() == 1);
        waitForReply();
        J10AddressSearchTest.fill("By eller postnummer", "Oslo");
        J10AddressSearchTest.fill("Gateadresse", "Karl Johans gate");
        J10AddressSearchTest.search();
        waitFor("details", () -> screen() == 6);
        press(FIRE, FIRE);                       // action menu › "Kjør hit"
        waitFor("no-GPS question", () -> String.valueOf(overlayText()).contains("siste kjente posisjon"));
        press(SOFT_LEFT);                        // "Ok": route from the last known position
        waitForReply();
        waitFor("navigation screen (scr 4)", () -> screen() == 4 && nav.getRoute() != null);
    }

    @Test
    public void drivesToTheDestination() throws Exception {
        Context nav = Lightpilot.navigator;
        routeToKarlJohan();
        assertEquals(44, nav.getNextTurn().getCode());          // next instruction: the destination
        int first = nav.getDistanceToGoal();
        assertTrue("route length " + first, first > 200 && first < 320);

        press('1', DOWN, FIRE);                  // "Søk" › "Nærmeste spisested": along the route
        waitForReply();
        waitFor("the café on the route (scr 6)", () -> screen() == 6 && "Kafé Karl Johan".equals(Lightpilot.currentScreen.title));
        press(SOFT_RIGHT);
        waitFor("back to the navigation", () -> screen() == 4);

        press(STAR, FIRE);                       // Verktøy › "Simulere"
        waitFor("simulated drive", () -> Lightpilot.gpsTracker.isDriveThreadAlive());
        waitFor("guidance follows the moving position", () -> nav.getState() == 3 && nav.getDistance() < first - 50);
        assertEquals(4, screen());
        waitFor("arrival summary (scr 17)", 45000, () -> screen() == 17);
        assertEquals(5, nav.getState());
        assertEquals("Destinasjonen nådd", Lightpilot.currentScreen.title);
        assertEquals("Karl Johans gate", ((se.pridatra.lp.util.Destination) field(se.pridatra.lp.gui.Guidance.class, null, "destination")).getName());
        assertEquals(0, nav.getDistanceToGoal());
    }
}
