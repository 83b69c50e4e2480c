package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.gui.MapScreen2;
import se.pridatra.lp.gui.ZoomMenu;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.MapRenderer;

/**
 * J28 map view (scr 3): tiles asked from the stand-in and drawn; keys pan, zoom (3 + fire) and centre on the
 * position (0). J29 map settings (key 5, scr 32): a changed layer is saved and confirmed, an unchanged visit is not.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J28MapTest {
    /**
     * Shared by all tests, which run in name order on one running app. Each test starts on the
     * screen the previous one left.
     */
    static MapScreen2 map;

    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        press(DOWN, DOWN, FIRE);                       // "Vis kart"
        waitFor("map (scr 3)", () -> screen() == 3);
        map = (MapScreen2) Lightpilot.currentScreen;
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /**
     * Reads an int field of the map by name. The cast unboxes, so a null field ends in a
     * NullPointerException.
     */
    static int int_(String name) throws Exception {
        return (Integer) field(map, name);
    }

    /** Waits until tiles at the map's zoom have arrived from the stand-in. */
    static void waitForTiles() throws Exception {
        // Passes only when a tile drawn at the current zoom is present and no tile request is
        // outstanding. Tiles of the old zoom alone keep it waiting.
        waitFor("tiles at the map's zoom", () -> {
            for (Object t : (Vector<?>) field(map, "tiles"))
                if (((MapRenderer) t).scale == map.getMapZoom())
                    return field(map, "tileRequest") == null;
            return false;
        });
    }

    @Test
    public void a_showsTilesPansZoomsAndCentres() throws Exception {
        waitForTiles();
        assertEquals("Portal stand-in", field(map, "copyright"));
        int x = int_("targetX"), y = int_("targetY");
        press(RIGHT, RIGHT);
        assertTrue(int_("targetX") > x);
        // DOWN lowers targetY, so y grows northwards.
        press(DOWN);
        assertTrue(int_("targetY") < y);
        press('0');                                    // back to the position
        waitFor("centred", () -> int_("targetX") == x && int_("targetY") == y);

        int zoom = map.getMapZoom();
        press('3');
        waitFor("zoom bar", () -> Lightpilot.overlay instanceof ZoomMenu);
        press(FIRE);                                   // apply
        // One step of the zoom bar doubles getMapZoom, for example 4 becomes 8. The overlay must
        // also be gone.
        waitFor("zoom applied", () -> map.getMapZoom() == zoom * 2 && Lightpilot.overlay == null);
        waitForTiles();                                // new tiles asked at the new zoom
    }

    /** J28 car-follow: "Alt." offers it, key 6 turns it on and the map follows the moving GPS position. */
    @Test
    public void ab_carFollowsThePosition() throws Exception {
        J06ContextMenuTest.openMenu();
        assertTrue(J06ContextMenuTest.labels(), J06ContextMenuTest.labels().contains("Vis nåværende posisjon|Bilfølging på|"));
        press(SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);
        int x = int_("targetX"), y = int_("targetY");
        press('6');
        waitFor("the map follows the position north-east", () -> int_("targetX") > x && int_("targetY") > y);
        press('6');                                    // car-follow off again
        assertFalse(Settings.navigationMode);
    }

    @Test
    public void b_mapSettingsAreSavedOnlyWhenChanged() throws Exception {
        press('5');
        waitFor("map settings (scr 32)", () -> screen() == 32);
        // With nothing changed, leaving the settings shows no popup.
        press(SOFT_RIGHT);                             // nothing changed: no message
        waitFor("back on the map", () -> screen() == 3);
        assertNull(overlayText());

        boolean before = Settings.showFavourites;
        press('5');
        waitFor("map settings (scr 32)", () -> screen() == 32);
        // Three DOWNs from the form's first widget reach "Favoritter". The assert below catches a
        // changed layout.
        press(DOWN, DOWN, DOWN);
        assertEquals("Favoritter", field(Lightpilot.currentScreen.getFocusedWidget(), "text"));
        press(FIRE);
        press(SOFT_RIGHT);
        waitFor("saved", () -> overlayText() != null && overlayText().contains("Dine endringer er lagret."));
        assertEquals(3, screen());
        assertEquals(!before, Settings.showFavourites);
        press(SOFT_RIGHT);                             // "Ok"
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        press('8');                                    // key 8 leaves the map
        waitFor("main menu", () -> screen() == 0);
    }

    /** The tiles show where traffic messages lie: with "Trafikkinfo" on, the map asks traffic5 for them. */
    @Test
    public void c_trafficOverlay() throws Exception {
        // Test b ended on the main menu with "Vis kart" still focused, so FIRE alone opens the
        // map.
        press(FIRE);                                   // main menu "Vis kart" (its focus is kept)
        waitFor("map (scr 3)", () -> screen() == 3);
        press('5');
        waitFor("map settings (scr 32)", () -> screen() == 32);
        // At most five UPs. If "Trafikkinfo" is not reached, the FIRE below toggles whatever is
        // focused.
        for (int i = 0; i < 5 && !"Trafikkinfo".equals(field(Lightpilot.currentScreen.getFocusedWidget(), "text")); i++)
            press(UP);                                 // the form keeps its focus from the last visit
        press(FIRE, SOFT_RIGHT);                       // "Trafikkinfo" on
        waitFor("saved", () -> overlayText() != null && overlayText().contains("Dine endringer er lagret."));
        press(SOFT_RIGHT);
        waitFor("traffic messages of the view", () -> field(map, "track") != null);
    }

    /** A tile's route is drawn within its box widened by a margin in metres; 30 km is 0.27 degrees of latitude. */
    @Test
    public void d_boxWidenedByMetres() {
        // Coordinates are in 1e-5 degrees. 30000 m divided by about 111.12 km per degree is
        // 0.26997 degrees, which is 26997 units added on each side.
        BoundingBox b = new BoundingBox(5990000, 1070000, 6000000, 1080000);
        b.expandByMeters(30000);
        assertEquals(5990000 - 26997, b.minLat);
        assertEquals(6000000 + 26997, b.maxLat);
    }
}
