package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.widget.MenuItem;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.ListBox;

/**
 * While navigating to Karl Johans gate (set up as J30NavigationTest): J34 route as text (scr 37), J18/J32 a via
 * point and the route plan (scr 38), J35 route type changed in the navigation settings (scr 31) -> new route,
 * J30 "Stopp navigasjon", J33 speed and compass (scr 13) for the compass route type, J21 there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J32RoutePlanTest {
    static Context nav;

    @BeforeClass
    public static void setUp() throws Exception {
        // Must match the fix that routeToKarlJohan waits for, which is 5991300.
        System.setProperty("location.latitude", "59.91300");
        System.setProperty("location.longitude", "10.74300");
        System.setProperty("location.speed", "0");
        startLicensed();
        nav = Lightpilot.navigator;
        // Tests run in name order and each continues from the screen the previous one left. a and
        // b end on scr 4, and d ends on the main menu.
        J30NavigationTest.routeToKarlJohan();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    static String names(Vector<?> items) {
        StringBuilder b = new StringBuilder();
        for (Object d : items)
            b.append(((Destination) d).getName()).append('|');
        return b.toString();
    }

    /** Picks the entry with this label in the open menu overlay. */
    static void pick(String label) throws Exception {
        // Waits until the overlay's focus is a menu entry, so that DOWN moves within the menu.
        waitFor("menu", () -> Lightpilot.overlay != null && Lightpilot.overlay.getFocusedWidget() instanceof MenuItem);
        // At most 15 DOWNs. If the label is never reached, the assert below fails with it.
        for (int i = 0; i < 15 && !label.equals(((MenuItem) Lightpilot.overlay.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((MenuItem) Lightpilot.overlay.getFocusedWidget()).label);
        press(FIRE);
    }

    /** The rows of the route plan once its routeInfo1 reply is in: "name:distance" each. */
    static String rows() throws Exception {
        ListBox list = (ListBox) field(Lightpilot.getScreen(38), "waypointList");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++)
            b.append(((Destination) field(list.getItem(i), "item")).getName()).append(':').append(field(list.getItem(i), "distance")).append('|');
        return b.toString();
    }

    @Test
    public void a_routeAsText() throws Exception {
        press('5');                              // navigation menu entry 5 "Rute som tekst"
        Object route = nav.getRoute();
        waitFor("route as text (scr 37): one line per instruction", () -> screen() == 37
            && ((Vector<?>) field(route, "instructions")).size() == nav.getRoute().getStepCount());
        assertEquals(1, field(route, "currentIndex"));  // the next instruction: the destination
        press(UP);                               // back to the start instruction
        waitFor("previous instruction", () -> (Integer) field(route, "currentIndex") == 0);
        press(SOFT_RIGHT);
        waitFor("back on scr 4", () -> screen() == 4);
    }

    @Test
    public void b_viaPointAndRoutePlan() throws Exception {
        J16PlaceDetailsTest.openStreet("Storgata");
        J16PlaceDetailsTest.menu("Kjør via");
        waitFor("via question", () -> String.valueOf(overlayText()).contains("mellomstopp"));
        press(SOFT_LEFT);                        // "Ok": new route via Storgata
        waitFor("no-GPS question", () -> String.valueOf(overlayText()).contains("siste kjente posisjon"));
        press(SOFT_LEFT);
        waitForReply();
        // The visible items list the stops in driving order, the via point first.
        waitFor("route via Storgata", () -> screen() == 4 && names(nav.getRoute().getVisibleItems()).equals("Storgata|Karl Johans gate|"));

        press('6');                              // "Vis reiserute"
        // Each distance must be a nonzero integer, which shows the routeInfo1 reply has filled
        // them.
        waitFor("route plan with routeInfo1 distances", () -> screen() == 38 && rows().matches("Storgata:[1-9]\\d*\\|Karl Johans gate:[1-9]\\d*\\|"));
        String before = rows();
        press(FIRE);                             // row 1 › "Flytt ned"
        pick("Flytt ned");
        // Waits for the new order and new distances, none of them 0.
        waitFor("reordered, new distances", () -> rows().startsWith("Karl Johans gate:") && !rows().equals(before) && !rows().contains(":0|"));
        press(SOFT_RIGHT);                       // "Avbryt" with changes: warned, "Avbryt" keeps them
        waitFor("warning", () -> String.valueOf(overlayText()).contains("ignorert"));
        press(SOFT_RIGHT);
        waitFor("still on the plan", () -> Lightpilot.overlay == null && screen() == 38);

        press(FIRE);                             // row 2 (Storgata) › "Slette" › "Ja"
        pick("Slette");
        waitFor("delete question", () -> String.valueOf(overlayText()).contains("Storgata"));
        press(SOFT_LEFT);
        waitFor("deleted", () -> rows().matches("Karl Johans gate:\\d+\\|"));
        press(CLEAR);                            // the delete key, as the menu, leaves the last waypoint
        // Half a second for any popup to show before asserting there is none.
        Thread.sleep(500);
        assertNull(overlayText());
        press(DOWN, FIRE);                       // button "Endre rute"
        waitFor("no-GPS question", () -> String.valueOf(overlayText()).contains("siste kjente posisjon"));
        press(SOFT_LEFT);
        waitForReply();
        waitFor("new route without the via point", () -> screen() == 4 && names(nav.getRoute().getVisibleItems()).equals("Karl Johans gate|"));
    }

    @Test
    public void c_routeTypeChangedInSettings() throws Exception {
        // Kept so the new route can be told from the old one by identity.
        Object old = nav.getRoute();
        press(SOFT_LEFT);                        // "Alt." › "Innstillinger" › "Navigasjon" (preset from scr 4)
        pick("Innstillinger");
        waitFor("settings menu", () -> screen() == 29);
        press(FIRE);
        waitFor("navigation settings (scr 31)", () -> screen() == 31);
        press(FIRE, DOWN, FIRE);                 // "Type rute": Raskeste -> Enkleste
        waitFor("choice made", () -> "Enkleste".equals(((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).getText()));
        press(SOFT_LEFT);                        // "Lagre"
        waitFor("reroute question", () -> String.valueOf(overlayText()).contains("Rutemodus er endret"));
        // routeType is already saved before the question is answered: 1 for "Enkleste".
        assertEquals(1, Settings.routeType);
        press(SOFT_LEFT);                        // "Ja" (600): the same destinations, the new type
        waitForReply();
        waitFor("new route", () -> nav.getRoute() != old && nav.getRoute().getRouteType() == 1 && screen() == 4);
        assertEquals("Karl Johans gate|", names(nav.getRoute().getVisibleItems()));
    }

    @Test
    public void d_stopNavigation() throws Exception {
        press(SOFT_RIGHT);                       // "Stopp" › "Nei": still navigating
        waitFor("stop question", () -> String.valueOf(overlayText()).startsWith("Stopp navigasjon"));
        press(SOFT_RIGHT);
        waitFor("closed", () -> Lightpilot.overlay == null);
        assertTrue(nav.isNavigating());
        press(SOFT_RIGHT);                       // "Stopp" › "Ja" (113)
        waitFor("stop question", () -> String.valueOf(overlayText()).startsWith("Stopp navigasjon"));
        press(SOFT_LEFT);
        // Stopping may pass through the arrival summary (scr 17), so either screen is accepted.
        waitFor("navigation stopped", () -> nav.getRoute() == null && (screen() == 0 || screen() == 17));
        assertEquals(0, nav.getState());
        if (screen() == 17)
            press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
    }

    @Test
    public void e_speedAndCompass() throws Exception {
        J47ServicesTest.select("Innstillinger"); // route type "Kompasstilling" (-1), last in the navigation settings
        waitFor("settings menu", () -> screen() == 29);
        J47ServicesTest.select("Navigasjon");
        waitFor("navigation settings (scr 31)", () -> screen() == 31);
        // Five DOWNs from the first choice reach "Kompasstilling".
        press(FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        waitFor("choice made", () -> "Kompasstilling".equals(((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).getText()));
        J49SettingsTest.back(true);
        assertEquals(-1, Settings.routeType);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
        J16PlaceDetailsTest.openStreet("Storgata");
        J16PlaceDetailsTest.menu("Kjør hit");
        waitFor("no-GPS question", () -> String.valueOf(overlayText()).contains("siste kjente posisjon"));
        press(SOFT_LEFT);
        waitFor("speed and compass (scr 13)", () -> screen() == 13);
        assertEquals("Storgata", ((Destination) field(Lightpilot.currentScreen, "target")).getName());
        // With route type -1 no route is requested.
        assertNull(nav.getRoute());              // no route request
        // The arrow points at the target: turned from screen-up as far as the target lies left of the heading. Its
        // two shades (colours 117, 118) lie either side of its axis, so their centres give the direction drawn.
        se.pridatra.lp.util.GpsFix fix = Lightpilot.gpsTracker.lastPosition;
        int diff = fix.bearingDelta(fix.bearingTo(((Destination) field(Lightpilot.currentScreen, "target")).position));
        Thread.sleep(1000);
        int w = Lightpilot.currentScreen.width, h = Lightpilot.currentScreen.height;
        // The region is w / 2 wide. w is halved next so that i % w and i / w give column and row.
        int[] px = J30NavigationTest.shown(0, h / 2, w / 2, h / 2);   // the compass box's left half
        w /= 2;
        double[] sum = new double[6];
        for (int i = 0; i < px.length; i++)
            for (int c = 0; c < 2; c++)
                if (px[i] == (Palette.colors[117 + c] & 0xffffff) && px[i - i % w] != px[i]) {   // not the box's edge
                    sum[c * 3] += i % w;
                    sum[c * 3 + 1] += i / w;
                    sum[c * 3 + 2]++;
                }
        // Angle of the line from shade 118's centre to shade 117's, with screen y flipped so that
        // up is positive.
        double drawn = Math.toDegrees(Math.atan2(sum[4] / sum[5] - sum[1] / sum[2], sum[0] / sum[2] - sum[3] / sum[5]));
        // Wraps the difference into -180..180 before the 10-degree check. For example, drawn 350
        // and diff -5 give 355, and (355 + 540) % 360 - 180 = -5.
        assertEquals("arrow for a target " + diff + " degrees left", 0, ((drawn - diff) % 360 + 540) % 360 - 180, 10);
        boolean units = Settings.nauticalUnits;
        press('2');                              // other units
        waitFor("units switched", () -> Settings.nauticalUnits != units);
        press('5');                              // J21 "Alt. koordinater" of the fix
        J20PlaceServicesTest.closePopup("Alt. koordinater\nN 59°54'");
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
    }
}
