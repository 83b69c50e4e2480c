/*
 * Drives the crossing form (screen 36) and the position form (screen 34) from the search menu. It
 * then builds address groups byte by byte and checks how ResultGroup reads them. Both UI tests
 * share one app and run in name order. j13 ends on the search menu with the focus on "Finn kryss",
 * so j14 needs only one DOWN to reach "Posisjon". The shared search() presses the "Alt." menu's
 * "Søk" and returns the popup text, and closePopup dismisses that popup.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;
import static se.pridatra.lp.J09SearchMenuTest.closePopup;
import static se.pridatra.lp.J10AddressSearchTest.search;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.ResultGroup;

/** J13 crossing search (scr 36, crossing3) and J14 coordinate search (scr 34, coord). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J13CrossingSearchTest {
    @BeforeClass
    public static void setUp() throws Exception {
        // The app is started once and the search menu opened once, for both tests.
        startLicensed();
        press(FIRE);                        // main menu "Søk"
        waitFor("search menu", () -> screen() == 35);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** The open form's first field and its label (a line above it) lie below the form's title bar. */
    static void assertBelowTitle(String name) throws Exception {
        // Reads the widget by reflection. Its y, less one line height for the label above it, must
        // be at least the screen's scrollbarInset; for example, y 40 with a 14-pixel line leaves
        // 26 to compare.
        int y = ((se.pridatra.lp.widget.Widget) field(Lightpilot.currentScreen, name)).y;
        assertTrue(name + " at " + y, y - se.pridatra.lp.gui.WidgetScreen.textFont.lineHeight >= Lightpilot.currentScreen.scrollbarInset);
    }

    @Test
    public void j13Crossing() throws Exception {
        // Four DOWNs move from "Nær meg" to the fifth item of the menu.
        press(DOWN, DOWN, DOWN, DOWN, FIRE); // "Finn kryss"
        waitFor("crossing form", () -> screen() == 36);
        waitForReply();
        // An empty form gives the address error without a search.
        String shown = search();
        assertTrue(shown, shown.contains("Legg inn en gyldig adresse."));
        closePopup();
        // Fills the three fields in their order on the form: town, street, then the crossing
        // street.
        type("Oslo");
        press(DOWN);
        type("Akersgata");
        press(DOWN);
        type("Xyzgata");
        shown = search();
        assertTrue(shown, shown.startsWith("Informasjon\nGatenavn ikke funnet."));
        closePopup();
        // Seven CLEARs remove the seven characters of "Xyzgata", leaving the crossing street
        // empty.
        press(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        search();                           // no cross street: every street crossing Akersgata
        waitFor("several crossings: the result list (scr 9)", () -> screen() == 9);
        // Each list row must be named "Akersgata / " followed by a crossing street.
        ResultGroup found = (ResultGroup) field(Lightpilot.getScreen(9), "source");
        assertTrue(found.size() > 1);
        for (int i = 0; i < found.size(); i++)
            assertTrue(found.getItem(i).getName(), found.getItem(i).getName().startsWith("Akersgata / "));
        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 36);
        press(DOWN, DOWN);                  // the form focuses the town again: on to "Kryss gatenavn"
        type("Karl Johans gate");
        search();
        waitFor("one crossing: its details (scr 6)", () -> screen() == 6);
        // With a single crossing, the detail title joins the two street names with " / ".
        assertEquals("Akersgata / Karl Johans gate", Lightpilot.currentScreen.title);
        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 36);
        // Leaving by SOFT_RIGHT keeps the menu's focus on "Finn kryss" for j14.
        press(SOFT_RIGHT);
        waitFor("search menu", () -> screen() == 35);
    }

    @Test
    public void j14Coordinates() throws Exception {
        press(DOWN, FIRE);                  // "Posisjon"
        waitFor("position form", () -> screen() == 34);
        assertBelowTitle("longitudeField");
        // An empty position gives the format error.
        String shown = search();
        assertTrue(shown, shown.contains("Posisjonen er ikke oppgitt i et kjent format."));
        closePopup();
        type("abc");                        // longitude without a number
        press(DOWN);
        type("59.9");
        // A longitude that is not a number gives the same error even with a valid latitude.
        shown = search();
        assertTrue(shown, shown.contains("Posisjonen er ikke oppgitt i et kjent format."));
        closePopup();
        // UP returns to the longitude field, and three CLEARs remove "abc".
        press(UP, CLEAR, CLEAR, CLEAR);
        type("10.75");
        search();
        waitFor("the position's details (scr 6)", () -> screen() == 6);
        Destination item = (Destination) ((java.util.Vector<?>) field(Lightpilot.currentScreen, "items")).elementAt(0);
        // Degrees are stored as integers scaled by 100000: 59.9 becomes 5990000 and 10.75 becomes
        // 1075000.
        assertEquals(5990000, item.position.lat);
        assertEquals(1075000, item.position.lon);
    }

    // ---- rules: the address group of adr3/crossing3 replies (ResultGroup(DataInputStream)) ----

    /** An address group: refine flag, preselected index, message, one item per street (its name). */
    static ResultGroup group(int refine, int preselected, String message, String... streets) throws Exception {
        // Writes the item count, the refine flag, the preselected index and an optional message,
        // then for each street an Address record followed by the shown name, a postal line and two
        // ints.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(streets.length);
        out.writeShort(refine);
        out.writeShort(preselected);
        DataReader.writeOptionalString(out, message);
        for (String street : streets) {
            Address a = new Address();
            a.countryCode = "NO";
            a.city = "Oslo";
            a.street = street;
            a.write(out);
            DataReader.writeString(out, street);    // shown name
            DataReader.writeString(out, "0150 Oslo");
            out.writeInt(5991000);
            out.writeInt(1075000);
        }
        return new ResultGroup(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    }

    @Test
    public void addressGroups() throws Exception {
        // With no streets, the message is kept as the description, and nothing is selected or
        // indexed.
        ResultGroup none = group(0, -1, "Ingen treff.");
        assertEquals(0, none.size());
        assertNull(none.selected);
        assertNull(none.buildIndex());
        assertEquals("Ingen treff.", none.description);

        ResultGroup one = group(0, 0, null, "Grensen");
        assertEquals(1, one.size());
        // Index 0 selects the very object held as item 0, not a copy.
        assertSame(one.getItem(0), one.selected);
        assertEquals("Oslo", one.getItem(0).locationRef.city);
        assertNotNull(one.buildIndex());

        // The preselected index is the stream's order, before the items are sorted by name.
        ResultGroup many = group(1, 0, null, "Storgata", "Akersgata", "Grensen");
        assertEquals(3, many.size());
        // The refine flag is read into version.
        assertEquals(1, many.version);              // "narrow the search"
        assertEquals("Akersgata", many.getItem(0).getName());
        // Index 0 refers to "Storgata" in the written order; after sorting by name (Akersgata,
        // Grensen, Storgata), that item sits at position 2.
        assertEquals("Storgata", many.selected.getName());
        assertSame(many.getItem(2), many.selected);
        // Index 3 is past the last of three items (0 to 2), so selected stays null.
        assertNull(group(0, 3, null, "A", "B", "C").selected);  // out of range: nothing preselected
    }
}
