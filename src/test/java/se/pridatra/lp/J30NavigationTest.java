package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J30 turn-by-turn navigation, J31 simulated drive, J34 arrival summary (issues 6, 14): the phone's GPS stands at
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
        // 59.913 degrees in 1e-5 degree units, the value set in setUp.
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
        // Metres along the route, which must fit the roughly 260 m to Karl Johans gate.
        assertTrue("route length " + first, first > 200 && first < 320);

        press('1', DOWN, FIRE);                  // "Søk" › "Nærmeste spisested": along the route
        waitForReply();
        waitFor("the café on the route (scr 6)", () -> screen() == 6 && "Kafé Karl Johan".equals(Lightpilot.currentScreen.title));
        press(SOFT_RIGHT);
        waitFor("back to the navigation", () -> screen() == 4);

        press(STAR, FIRE);                       // Verktøy › "Simulere"
        waitFor("simulated drive", () -> Lightpilot.gpsTracker.isDriveThreadAlive());
        // The distance must fall more than 50 m below its start, so the position has really moved
        // along the route.
        waitFor("guidance follows the moving position", () -> nav.getState() == 3 && nav.getDistance() < first - 50);
        assertEquals(4, screen());
        // What scr 4 shows of it: the ground of the route's map tiles, the route, and roads (white edged by the
        // outline the map draws along them; the turn boxes are white too, but without that outline).
        se.pridatra.lp.gui.VectorMapDisplay map = (se.pridatra.lp.gui.VectorMapDisplay) field(Lightpilot.getScreen(4), "mapView");
        int[] px = shown(map.originX, map.originY, map.width, map.height);
        int ground = 0, route = 0, road = 0, ahead = 0;
        // Starts at 1 and stops one short of the end so px[i - 1] and px[i + 1] stay in bounds.
        // Rows run on into each other, so a neighbour may lie on the next row.
        for (int i = 1; i < px.length - 1; i++) {
            ground += px[i] == Palette.colors[132] ? 1 : 0;
            route += px[i] == Palette.colors[137] ? 1 : 0;
            // The first half of the array is the upper half of the view, which is ahead of the
            // vehicle.
            ahead += px[i] == Palette.colors[137] && i < px.length / 2 ? 1 : 0;
            // A white pixel counts as road only beside the outline colour, which tells roads from
            // the white turn boxes.
            road += px[i] == Palette.colors[142] && (px[i - 1] == Palette.colors[148] || px[i + 1] == Palette.colors[148]) ? 1 : 0;
        }
        assertTrue("map ground " + ground + ", route " + route + ", road edges " + road, ground > px.length / 5 && route > 100 && road > 50);
        assertTrue("the route runs up the screen, ahead of the vehicle: " + ahead + " of " + route, ahead > route / 3);
        // Allows up to 45 s for the simulated drive to reach the goal.
        waitFor("arrival summary (scr 17)", 45000, () -> screen() == 17);
        assertEquals(5, nav.getState());
        assertEquals("Destinasjonen nådd", Lightpilot.currentScreen.title);
        assertEquals("Karl Johans gate", ((se.pridatra.lp.util.Destination) field(se.pridatra.lp.gui.Guidance.class, null, "destination")).getName());
        assertEquals(0, nav.getDistanceToGoal());
        // Legible: its text (colour 3) on its background (colour 2), not rows of smeared text over what was there.
        se.pridatra.lp.widget.Widget text = (se.pridatra.lp.widget.Widget) field(Lightpilot.currentScreen, "content");
        // Gives the summary a second to be painted before its pixels are read.
        Thread.sleep(1000);
        px = shown(text.x, text.y, text.width, text.height);
        int back = 0, ink = 0;
        for (int p : px) {
            back += p == Palette.colors[2] ? 1 : 0;
            ink += p == Palette.colors[3] ? 1 : 0;
        }
        // Background must be over half, and text between 1% and 20% of the pixels.
        assertTrue("background " + back + ", text " + ink + " of " + px.length, back > px.length / 2 && ink > px.length / 100 && ink < px.length / 5);
        int time = (Integer) field(se.pridatra.lp.gui.Guidance.class, null, "travelTime");
        assertTrue("Kjøretid " + time, time < 120);                // counted from the route's start

        press(STAR, DOWN, DOWN, FIRE);           // Verktøy › "Start turrapport" (after "Ring samtale", "Slå på GPS")
        J20PlaceServicesTest.closePopup("En turrapporten er startet.");
        J06ContextMenuTest.openMenu();           // the summary's own item leads the menu
        assertTrue(J06ContextMenuTest.labels(), J06ContextMenuTest.labels().startsWith("Avslutt turrapport|"));
    }

    /** The RGB pixels of a part of the screen as MainCanvas last painted it (its GameCanvas buffer). */
    static int[] shown(int x, int y, int w, int h) throws Exception {
        int[] px = new int[w * h];
        ((javax.microedition.lcdui.Image) field(current(), "offscreenBuffer")).getRGB(px, 0, w, x, y, w, h);
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xffffff;
        return px;
    }
}
