/*
 * Drives the "Nær meg" search (screen 8) near the last known position and checks the shown
 * messages and result list. It then builds POI groups byte by byte to check how ResultGroup reads,
 * sorts and filters them. The local search() answers a "no GPS position" warning with SOFT_LEFT,
 * so the search runs anyway, and it returns whatever popup text follows. The only UI test starts
 * from the main menu of a freshly started app.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ResultGroup;

/** J15 nearby / POI search (scr 8, localSearch2) near the last known position. */
public class J15NearbySearchTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** "Alt." menu "Søk" (a no-fix warning, if shown, is confirmed: search near the last position). */
    static String search() throws Exception {
        press(SOFT_LEFT, FIRE);
        waitForReply();
        // overlayText is checked for null before contains is called; after confirming, the
        // search's own reply is awaited.
        if (overlayText() != null && overlayText().contains("Ingen GPS-posisjon")) {
            press(SOFT_LEFT);
            waitForReply();
        }
        return overlayText();
    }

    @Test
    public void nearMe() throws Exception {
        press(FIRE);                        // main menu "Søk"
        waitFor("search menu", () -> screen() == 35);
        // The second FIRE opens the first item of the search menu.
        press(FIRE);                        // "Nær meg"
        waitFor("nearby search", () -> screen() == 8);
        J13CrossingSearchTest.assertBelowTitle("categoryField");
        waitForReply();
        // After the reply, the category field's value is the station category, so both searches
        // below look for stations.
        SearchCategory category = (SearchCategory) ((se.pridatra.lp.widget.ChoiceWidget)
            field(Lightpilot.currentScreen, "categoryField")).getValue();
        assertEquals("Bensinstasjon", category.toString());
        type("Xyz");                        // the name field has the focus
        String shown = search();
        // The shown text must have its #destName placeholder replaced, although the group itself
        // keeps it unreplaced, as poiGroups shows.
        assertTrue(shown, shown.startsWith("Informasjon\nIngen treff i nærheten av ") && !shown.contains("#destName"));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        assertEquals(8, screen());

        // Clearing the name makes the search return every station nearby.
        press(SOFT_LEFT, DOWN, FIRE);       // "Tøm"
        search();
        waitFor("the stations nearby (scr 9)", () -> screen() == 9);
        ResultGroup found = (ResultGroup) field(Lightpilot.getScreen(9), "source");
        assertEquals(7, found.type);
        assertTrue(found.size() > 1);
        for (int i = 0; i < found.size(); i++)
            assertTrue(found.getItem(i).getName(), found.getItem(i).getName().endsWith("Bensin"));
        press(SOFT_RIGHT);
        waitFor("back on the nearby search", () -> screen() == 8);

        // Adding a name narrows the search to a single station, which opens its details.
        type("Sandvika");
        search();
        waitFor("one station: its details (scr 6)", () -> screen() == 6);
        assertEquals("Sandvika Bensin", Lightpilot.currentScreen.title);
    }

    // ---- rules: the POI group of localSearch2 replies (ResultGroup(parent, in, reader)) ----

    /** A POI group near a point: one icon, a message, one sign per name with its visibility (signType). */
    static ResultGroup poiGroup(String message, String[] names, int[] signType) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 image of type 2 (TYPE_INT_ARGB), encoded as PNG, serves as the group's one icon.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 2), "png", png);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // One image follows, written as its length as a short and then its bytes.
        out.writeByte(1);
        out.writeShort(png.size());
        out.write(png.toByteArray());
        out.writeByte(0);                           // group icon
        out.writeShort(names.length);
        out.writeInt(-1);                           // not along a route
        out.writeByte(1);                           // centre and radius follow
        out.writeInt(5991000);
        out.writeInt(1075000);
        // The last of the three ints is read back as the group's radius, 25000.
        out.writeInt(25000);
        out.writeByte(0);                           // full signs
        out.writeShort(0);                          // no expiry
        // This name appears in the group's text, such as "0 bensinstasjon funnet".
        DataReader.writeString(out, "bensinstasjon");
        DataReader.writeOptionalString(out, message);
        for (int i = 0; i < names.length; i++) {
            DataReader.writeString(out, names[i]);
            // The middle of these three bytes is the item's signType.
            out.write(new byte[] { 0, (byte) signType[i], 1 });
            // Only items with signType 1 carry this optional string; the others write null.
            DataReader.writeOptionalString(out, signType[i] == 1 ? "1#70#300#0,45" : null);
            DataReader.writeString(out, "Bensinstasjon");
            DataReader.writeString(out, null);
            DataReader.writeString(out, null);
            out.writeInt(0);
            DataReader.writeOptionalString(out, null);
            out.writeBoolean(false);
            // Each item's first int is offset by 100 per index, so no two items share a point.
            out.writeInt(5991000 + i * 100);
            out.writeInt(1075000);
            out.writeByte(0);
        }
        // The group is built without a parent.
        return new ResultGroup(null, new DataInputStream(new ByteArrayInputStream(b.toByteArray())),
            new DataReader(true));
    }

    @Test
    public void poiGroups() throws Exception {
        ResultGroup none = poiGroup("Ingen treff i nærheten av #destName.", new String[0], new int[0]);
        assertEquals(0, none.size());
        assertEquals("Ingen treff i nærheten av #destName.", none.description);
        assertEquals(25000, none.radius);
        // The text is built from the item count and the group's name.
        assertEquals("0 bensinstasjon funnet", none.toString());

        ResultGroup one = poiGroup(null, new String[] { "Sentrum Bensin" }, new int[] { 0 });
        assertEquals(1, one.size());
        assertNull(one.description);
        // With no signType-1 item, visibleItems stays null instead of an empty array.
        assertNull(field(one, "visibleItems"));     // no sign to warn about

        // Several, sorted by name; only the signs with signType 1 (cameras) are kept for warnings.
        ResultGroup many = poiGroup(null, new String[] { "Cc", "Aa", "Bb" }, new int[] { 0, 1, 0 });
        // "Cc", "Aa", "Bb" are sorted to "Aa", "Bb", "Cc". The signType 1 was written for "Aa" at
        // input index 1, and the one kept sign is still "Aa", so the filter follows the item, not
        // its position.
        assertEquals("Aa", many.getItem(0).getName());
        Destination[] visible = (Destination[]) field(many, "visibleItems");
        assertEquals(1, visible.length);
        assertEquals("Aa", visible[0].getName());
    }
}
