/*
 * Drives the running, licensed app through key presses to check the search menu, the person and
 * company search forms and the paged, sortable result list. It then checks the byte rules of
 * DataReader strings and SearchResult.read on hand-built replies. The UI tests share one app,
 * started once in setUp, and run in name order. Each starts where the previous one left the
 * screens: j09a ends on the main menu, and j09j11 ends on a detail screen that j12 backs out of.
 * Renaming or reordering them breaks the chain. The stream tests need no app state.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;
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
import java.io.IOException;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.widget.ActionMenuItem;

/** J09 search menu, J11 person/company search (ywp5), J12 result lists (sort, paging). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J09SearchMenuTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        // Starts recording the URLs the app opens, so that j12 can later find the "tel:" call in
        // J43SubscriptionTest.urls.
        J43SubscriptionTest.recordUrls();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /**
     * SOFT_RIGHT answers the popup, and the wait for Lightpilot.overlay to become null keeps the
     * next key presses from going to the popup instead of the screen beneath it.
     */
    static void closePopup() throws Exception {
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }

    /** The result list's group (scr 9). */
    static SearchResult shownResult() throws Exception {
        // Reads the private "source" field of screen 9 by reflection; the cast fails if the list
        // shows another kind of group. Checks call it again each time, so waits see the current
        // page and order.
        return (SearchResult) field(Lightpilot.getScreen(9), "source");
    }

    /** A search before the list of directories has come (the favourites' first sync is still under way). */
    @Test
    public void j09aSearchBeforeDirectoryList() throws Exception {
        // Replies stay held back while this lock is held, so the checks inside the block run while
        // the favourites' sync is still pending.
        synchronized (portal.state) {           // the stand-in answers nothing until the search is sent
            press(DOWN, FIRE);                  // main menu "Favoritter": its first sync, silent
            waitFor("favourites", () -> screen() == 2);
            press(SOFT_RIGHT);
            waitFor("main menu", () -> screen() == 0);
            press(UP, FIRE, DOWN, FIRE);        // "Søk" › "Person"
            waitFor("person search form", () -> screen() == 11);
            // The directory list is still null at this point, which is the case this test exists
            // for.
            assertNull(se.pridatra.lp.util.AddressFormatter.list);
            type("Ola Nordmann");
            press(SOFT_LEFT, FIRE);             // "Søk"
            // Only the progress dialog is awaited here; the reply can arrive only after the
            // synchronized block ends, which is why waitForReply comes after it.
            waitFor("search sent", () -> Lightpilot.isDialogShown());
        }
        waitForReply();
        // A search with a single hit skips the list and opens detail screen 6 directly.
        waitFor("one hit: its details (scr 6)", () -> screen() == 6 && "Ola Nordmann".equals(Lightpilot.currentScreen.title));
        // A footer popup may or may not cover the details, so it is closed only if present.
        if (Lightpilot.overlay != null)
            closePopup();
        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 11);
        press(SOFT_LEFT, DOWN, FIRE);       // "Tøm"
        press(SOFT_RIGHT, UP, SOFT_RIGHT);  // the search menu's focus back on "Nær meg"
        // Ends on the main menu, with the focus on "Søk", which j09j11 opens with a plain FIRE.
        waitFor("main menu", () -> screen() == 0);
    }

    @Test
    public void j09j11PersonSearch() throws Exception {
        press(FIRE);                        // main menu "Søk"
        waitFor("search menu", () -> screen() == 35);
        String[] labels = { "Nær meg", "Person", "Bedrift", "Adresse", "Finn kryss", "Posisjon" };
        // The menu's items are read by reflection and compared label by label, in order; the six
        // labels must match exactly.
        java.util.Vector<?> items = (java.util.Vector<?>) field(Lightpilot.currentScreen, "searchItems");
        assertEquals(labels.length, items.size());      // no "Favoritter" when opened from the main menu
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], ((ActionMenuItem) items.elementAt(i)).label);
        press(DOWN, FIRE);                  // "Person"
        waitFor("person search form", () -> screen() == 11);
        // Waits out any reply still pending from opening the form, so the first search's reply is
        // not confused with it.
        waitForReply();
        // An empty name gives a validation popup; the shown text doubles as the assertion message.
        String shown = search();
        assertTrue(shown, shown.contains("Vennligst angi et gyldig navn."));
        closePopup();
        type("Xyz");
        shown = search();
        assertTrue(shown, shown.contains("Ingen person funnet."));
        closePopup();
        // Three CLEARs remove the three characters of "Xyz", one each.
        press(CLEAR, CLEAR, CLEAR);
        type("Ola Nordmann");
        search();
        waitFor("one hit: its details (scr 6)", () -> screen() == 6);
        assertEquals("Ola Nordmann", Lightpilot.currentScreen.title);
            if (Lightpilot.overlay != null)
            closePopup();                   // the server's footer text
        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 11);
        // Twelve CLEARs remove the twelve-character name typed earlier (3 letters, a space and 8
        // letters).
        press(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        type("Nordmann");
        search();
        // Two hits open the result list instead of a detail screen, and the group's text is "2
        // personer funnet".
        waitFor("two hits: the result list (scr 9)", () -> screen() == 9);
        assertEquals(2, shownResult().size());
        assertEquals("2 personer funnet", shownResult().toString());

        // Here the footer popup is expected over the list, so it is closed without a check.
        closePopup();                       // the server's footer text
        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 11);
        // SOFT_LEFT opens the "Alt." menu, and two DOWNs move from its first item to the third.
        press(SOFT_LEFT, DOWN, DOWN, FIRE); // "Angi telefonnummer"
        enterText("90000001");
        search();
        // A phone-number lookup also ends on the single owner's detail screen.
        waitFor("the number's owner (scr 6)", () -> screen() == 6);
        assertEquals("Ola Nordmann", Lightpilot.currentScreen.title);
    }

    @Test
    public void j12CompanyListPagedAndSorted() throws Exception {
        // Starts on the detail screen left by j09j11; two SOFT_RIGHTs then step back to the form
        // and the search menu.
        if (Lightpilot.overlay != null)
            closePopup();
        press(SOFT_RIGHT);
        waitFor("person form", () -> screen() == 11);
        press(SOFT_RIGHT);
        waitFor("search menu", () -> screen() == 35);
        press(DOWN, FIRE);                  // focus was on "Person": "Bedrift"
        waitFor("company search form", () -> screen() == 11);
        waitForReply();
        press(SOFT_LEFT, DOWN, FIRE);       // "Tøm"
        type("Håndverker");                 // a trade with trades under it: they are offered first (scr 12)
        search();
        // Both conditions must hold together: the trades list is shown and the footer popup lies
        // over it.
        waitFor("the trades (scr 12) under the footer", () -> screen() == 12 && Lightpilot.overlay != null);
        closePopup();
        // FIRE opens the trade that has the focus in the list.
        press(FIRE);                        // "Rørlegger"
        waitForReply();
        waitFor("its one business (scr 6)", () -> screen() == 6 && "Rørlegger Hansen AS".equals(Lightpilot.currentScreen.title)
            && Lightpilot.overlay != null);
        closePopup();
        press(SOFT_RIGHT);
        waitFor("the trades", () -> screen() == 12);
        press(SOFT_RIGHT);
        waitFor("company form", () -> screen() == 11);
        press(UP, FIRE, DOWN, FIRE);        // "Land": Frankrike, a directory reached by phone only
        press(SOFT_LEFT, FIRE);             // "Ring"
        // Pressing "Ring" opens a tel: URL, which the recorder started in setUp collects; the wait
        // polls that list.
        waitFor("118000 called", () -> J43SubscriptionTest.urls.contains("tel:118000"));
        // Switches the country back, so the next search goes to the online directory instead of
        // the phone-only one.
        press(FIRE, UP, FIRE, DOWN);        // Norge again

        press(SOFT_LEFT, DOWN, FIRE);       // "Tøm"
        type("a");
        search();
        // A one-letter name matches enough businesses to need two pages.
        waitFor("result list (scr 9)", () -> screen() == 9);
        if (Lightpilot.overlay != null)
            closePopup();
        SearchResult first = shownResult();
        assertEquals(1, first.type);
        assertEquals(1, first.page);    // current page
        assertEquals(2, first.pageCount);  // pages
        // With 2 pages and more than 10 hits, page 1 holds 10 items and page 2 holds the rest.
        assertTrue(first.totalCount > 10);
        press('1');                         // no page before the first: nothing is asked
        // Checked at once after the press: no dialog means no request was sent for a page before
        // page 1.
        assertFalse(Lightpilot.isDialogShown());
        press('3');                         // next page
        waitForReply();
        waitFor("page 2", () -> shownResult().page == 2);
        // Page 2 holds the remainder; for example, 14 hits leave 4 items on it.
        assertEquals(first.totalCount - 10, shownResult().size());
        press('1');
        waitForReply();
        waitFor("page 1 again", () -> shownResult().page == 1 && shownResult().size() == 10);

        // The first item of the "Alt." menu switches the order, and its label changes with it.
        // Both the global Settings.sortOrder and the shown group's sortOrder must follow.
        press(SOFT_LEFT, FIRE);             // "Sorter etter avstand"
        waitFor("sorted by distance", () -> Settings.sortOrder == 1 && shownResult().sortOrder == 1);
        // Compares the ten items of the page pairwise (item 0 with 1, up to 8 with 9); each
        // distance must be no greater than the next.
        for (int i = 1; i < 10; i++)
            assertTrue(shownResult().getItem(i - 1).getDistance() <= shownResult().getItem(i).getDistance());
        press(SOFT_LEFT, FIRE);             // now "Sorter etter navn"
        waitFor("sorted by name", () -> Settings.sortOrder == 0 && shownResult().sortOrder == 0);
        for (int i = 1; i < 10; i++)
            assertTrue(shownResult().getItem(i - 1).compareBy(shownResult().getItem(i), 0) <= 0);

        press(DOWN, FIRE);                  // open the second row: its action menu
        waitFor("the item's menu", () -> Lightpilot.overlay != null);
        // DOWN moves the focus to row index 1, and the action menu that opens must be titled with
        // that item's name.
        assertEquals(shownResult().getItem(1).getName(), Lightpilot.overlay.title);

    }

    // ---- rules: strings both ways (DataReader), ywp5 replies (SearchResult.read) ----

    static DataInputStream in(ByteArrayOutputStream b) {
        // Wraps a snapshot of the bytes written so far; writes made after the call are not seen by
        // the returned stream.
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    @Test
    public void stringsBothWays() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        // Holds characters outside ASCII, so a wrong character set would change the string on the
        // way back.
        String odd = "Bærum – Ødegård €";
        for (String s : new String[] { null, "", odd })
            DataReader.writeString(out, s);
        for (String s : new String[] { null, "", odd })
            DataReader.writeOptionalString(out, s);
        // A marker byte after the six strings, used to prove that reading stops exactly at the end
        // of them.
        out.writeByte(42);
        // The reader built with true decodes what writeString produced, odd characters included;
        // the reader built with false, false below reads the one-byte format instead.
        DataReader reader = new DataReader(true);
        DataInputStream in = in(b);
        // RequestLoader.bytesTransferred is a static counter advanced by the reader; the
        // difference must equal every byte except the marker.
        long before = RequestLoader.bytesTransferred;
        assertNull(reader.readString(in));          // null and "" both read back as null
        assertNull(reader.readString(in));
        assertEquals(odd, reader.readString(in));
        // Optional strings keep the difference between absent and empty, which the plain strings
        // lose.
        assertNull(reader.readOptionalString(in));  // absent stays null, present "" stays ""
        assertEquals("", reader.readOptionalString(in));
        assertEquals(odd, reader.readText(in));
        // The marker is read with the raw stream, so a reader that read too far or too little
        // would fail here.
        assertEquals(42, in.readByte());            // nothing left over or missing
        assertEquals(b.size() - 1, RequestLoader.bytesTransferred - before);

        // Files before format 8: one byte per character (ISO-8859-1), no UTF-8.
        b.reset();
        // After reset, out still writes into b: a two-byte length of 5, then five Latin-1 bytes.
        // "æ" is a single byte here, where it would take two in UTF-8.
        out.writeShort(5);
        out.write("Bærum".getBytes("ISO-8859-1"));
        assertEquals("Bærum", new DataReader(false, false).readString(in(b)));
    }

    /** A ywp5 reply with these item names (positioned), the paging values and a footer. */
    static DataInputStream ywpReply(boolean sortOnLoad, int page, int pages, String... names) throws IOException {
        // Writes the fields in the order SearchResult.read consumes them: header bytes, code, an
        // empty sub-list, the sort flag, the total, page, pages, the item count, one record per
        // name, then the footer.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(0);                           // no images
        out.writeByte(-1);                          // no icon
        DataReader.writeString(out, "code");
        out.writeShort(0);                          // no sub-list
        out.writeBoolean(sortOnLoad);
        // The total is the item count plus 20, so a single name gives 21, which reappears as "21
        // bedrifter funnet".
        out.writeShort(names.length + 20);
        out.writeShort(page);
        out.writeShort(pages);
        out.writeShort(names.length);
        for (String name : names) {
            out.writeBoolean(false);
            DataReader.writeString(out, "key-" + name);
            DataReader.writeOptionalString(out, name);
            out.writeByte(0);
            for (int i = 0; i < 3; i++)
                DataReader.writeOptionalString(out, null);
            out.writeShort(1);
            DataReader.writeOptionalString(out, "22000000");
            DataReader.writeString(out, "Gate 1, Oslo");
            out.writeBoolean(false);
            out.writeBoolean(true);
            // Every item gets the same position, so any reply with items has something to map.
            out.writeInt(5991000);
            out.writeInt(1075000);
            out.writeBoolean(false);
        }
        // The footer is written as null when there are no names, which is why the empty reply
        // reads back with a null footer.
        DataReader.writeString(out, names.length == 0 ? null : "footer");
        return in(b);
    }

    @Test
    public void ywpRepliesNoneOneMany() throws Exception {
        SearchResult none = new SearchResult("NO", "Xyz", "", 1, 0);
        none.read(ywpReply(true, 1, 1), new DataReader(true));
        assertEquals(0, none.size());
        assertNull(none.iconItems);
        assertNull(none.footer);
        // With no items, buildIndex returns null instead of an empty index.
        assertNull(none.buildIndex());              // nothing to put on a map

        SearchResult one = new SearchResult("NO", "Kafé", "", 1, 0);
        one.read(ywpReply(false, 1, 1, "Kafé"), new DataReader(true));
        assertEquals(1, one.size());
        assertEquals("Kafé", one.getItem(0).getName());
        assertEquals("22000000", one.getItem(0).phone);
        assertEquals("footer", one.footer);
        assertEquals("code", one.code);
        // The label uses the total from the reply (1 + 20), not the single item read.
        assertEquals("21 bedrifter funnet", one.getMapLabel());   // the server's total, kept unsorted
        assertNotNull(one.buildIndex());

        // sortOnLoad: sorted by name on arrival; without it the server's order stays
        SearchResult many = new SearchResult("NO", "a", "", 1, 0);
        // Because of sortOnLoad, "Cc", "Aa", "Bb" are read back as "Aa", "Bb", "Cc", and sortOrder
        // is 0, meaning by name.
        many.read(ywpReply(true, 2, 3, "Cc", "Aa", "Bb"), new DataReader(true));
        assertEquals("Aa", many.getItem(0).getName());
        assertEquals("Cc", many.getItem(2).getName());
        assertEquals(2, many.page);
        assertEquals(3, many.pageCount);
        assertEquals(0, many.sortOrder);
        // Reading into the same object replaces its items and page; without sortOnLoad, "Cc" stays
        // first as sent.
        many.read(ywpReply(false, 3, 3, "Cc", "Aa"), new DataReader(true));   // the next page replaces the items
        assertEquals(2, many.size());
        assertEquals("Cc", many.getItem(0).getName());
        assertEquals(3, many.page);
    }
}
