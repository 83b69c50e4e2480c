/*
 * Tests favourites in two ways. Tests a to c drive the running app, which setUp starts once and
 * leaves on a place's details (scr 6). There a favourite is saved and edited on scr 7 and synced,
 * so the portal's stored copy and the phone list can be compared; its folder is then renamed,
 * sorted and deleted on scr 2 and 39. Each of these tests starts from the screens and lists the
 * one before left, so the fixed name order matters. Tests r1 to r3 build DestinationList objects
 * directly and check persistence in record 3, merging server changes by id, and the pending
 * deletes that removing a folder leaves.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;
import static se.pridatra.lp.J09SearchMenuTest.closePopup;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.gui.DestinationList;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.MenuItem;

/**
 * J26 save/edit a favourite (scr 7), J27 sync with the portal stand-in (destSync10), J25 favourites list (scr 2/39):
 * one place found by address search is saved, edited, synced, renamed as a folder, sorted and deleted; then the
 * DestinationList rules (record 3 across a restart, server merge by id, folder delete as pending deletes).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J25FavouritesTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        press(FIRE);                                   // "Søk"
        waitFor("search menu", () -> screen() == 35);
        // The fixed count of presses relies on the search menu's first focus being three entries
        // above "Adresse".
        press(DOWN, DOWN, DOWN, FIRE);                 // "Adresse"
        waitFor("address form", () -> screen() == 1);
        waitForReply();
        J10AddressSearchTest.fill("By eller postnummer", "Oslo");
        J10AddressSearchTest.fill("Gateadresse", "Karl Johans gate");
        J10AddressSearchTest.search();
        waitFor("place details (scr 6)", () -> screen() == 6);
        waitForReply();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /**
     * The favourites list held by FavouritesScreen. Assertions read the app's own data through it
     * instead of reading the screen.
     */
    static DestinationList favs() {
        return FavouritesScreen.getFavourites();
    }

    static ChoiceWidget focused() {
        // Returns null when the focused widget is not a ChoiceWidget, so focus keeps moving past
        // other widgets.
        Object w = Lightpilot.currentScreen.getFocusedWidget();
        return w instanceof ChoiceWidget ? (ChoiceWidget) w : null;
    }

    /** Moves the focus of the open menu (overlay) to the item with this label and selects it. */
    static void choose(String label) throws Exception {
        waitFor("menu open", () -> Lightpilot.overlay != null);
        for (int i = 0; i < 20 && !label.equals(((MenuItem) Lightpilot.overlay.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((MenuItem) Lightpilot.overlay.getFocusedWidget()).label);
        press(FIRE);
    }

    /** Focus to the form field with this label. */
    static void focus(String label) throws Exception {
        // The first 8 tries press DOWN and the next 8 press UP, so fields below the start are
        // searched first and then fields above it. If the label is not found in 16 presses, the
        // final assertion fails.
        for (int i = 0; i < 16 && (focused() == null || !label.equals(focused().label)); i++)
            press(i < 8 ? DOWN : UP);
        assertEquals(label, focused().label);
    }

    /** "Alt." menu, "Lagre": returns the popup text shown (or null). */
    static String save() throws Exception {
        press(SOFT_LEFT);
        choose("Lagre");
        // The pause gives a refusal popup time to appear. Callers use the returned text as their
        // assertion message; save runs before the overlayText in the condition.
        Thread.sleep(300);
        return overlayText();
    }

    @Test
    public void a_savesAndEditsAFavourite() throws Exception {
        press(FIRE);                                   // the place's action menu
        choose("Lagre");
        waitFor("favourite form (scr 7)", () -> screen() == 7);
        focus("Navn");
        // CLEAR deletes one character per press until the name is empty, so the first save is
        // refused for the missing name.
        while (focused().getText().length() > 0)
            press(CLEAR);
        assertTrue(save(), overlayText().contains("Legg inn et navn."));
        closePopup();
        type("Kontoret");
        focus("Mappe");
        // In the folder choice, "Ny mappe" is one step above the first entry. Choosing it adds an
        // empty "Ny mappe" field, which must be filled before a save goes through.
        press(FIRE, UP, FIRE);                         // "Ny mappe"
        waitFor("new folder field", () -> "Ny mappe".equals(focused().label));
        assertTrue(save(), overlayText().contains("Vennligst legg inn et mappenavn."));
        closePopup();
        type("Jobb");
        focus("Info");
        press(FIRE);
        enterText("Inngang fra bakgaarden");
        waitFor("info set", () -> "Inngang fra bakgaarden".equals(focused().getText()));
        // The third save passes both checks and returns to the place.
        save();
        waitFor("back on the place (scr 6)", () -> screen() == 6);
        assertEquals(1, favs().size());
        Destination d = favs().getItem(0);
        // Folder and name are compared in lower case, so only their letters are checked.
        assertEquals("jobb", d.category.toLowerCase());
        assertEquals("kontoret", d.getName().toLowerCase());
        assertEquals("Inngang fra bakgaarden", d.address);
        assertTrue(d.isSaved());

        // "Endre info": a change left with Back asks first; "Ja" discards it.
        closePopupIfAny();
        // Opens the action menu again, now on a saved place.
        press(FIRE);
        choose("Endre info");
        waitFor("edit form", () -> screen() == 7);
        focus("Mappe");
        // Now that "Jobb" is in the choice, "Ny mappe" is two steps up, and its new field starts
        // empty.
        press(FIRE, UP, UP, FIRE);                     // from "Jobb" to "Ny mappe": a fresh field
        waitFor("new folder field", () -> "Ny mappe".equals(focused().label));
        assertEquals("", focused().getText());
        focus("Navn");
        type("x");
        press(SOFT_RIGHT);
        waitFor("discard prompt", () -> overlayText() != null && overlayText().contains("endringer som ikke er lagret"));
        press(SOFT_LEFT);                              // "Ja"
        waitFor("form left", () -> screen() == 6);
        // After the discard, the stored name stays "kontoret" although "x" was typed.
        assertEquals("kontoret", favs().getItem(0).getName().toLowerCase());
    }

    static void closePopupIfAny() throws Exception {
        if (Lightpilot.overlay != null)
            closePopup();
    }

    /** The stand-in's stored favourites of the (only) user, keyed by id. */
    @SuppressWarnings("unchecked")
    static Map<Integer, Object> portalFavs() {
        // Takes the first user entry in the portal's favourites map and returns its inner map from
        // id to record. The double cast turns the raw map into a typed one.
        return (Map<Integer, Object>) (Map<?, ?>) portal.state.favourites.values().iterator().next();
    }

    static Object portalFav(String name) throws Exception {
        // Compares the record's reflected name field, ignoring case; returns null when no record
        // matches.
        for (Object f : portalFavs().values())
            if (name.equalsIgnoreCase((String) field(f, "name")))
                return f;
        return null;
    }

    /** Back to the main menu, then "Favoritter" (down from "Søk"; the menu keeps its focus after Back). */
    static void openFavourites(boolean fromSearch) throws Exception {
        // Up to 5 rounds of closing any popup, pressing Back and waiting for the server reply;
        // after that the main menu must show.
        for (int i = 0; i < 5 && screen() != 0; i++) {
            closePopupIfAny();
            press(SOFT_RIGHT);
            waitForReply();
        }
        waitFor("main menu", () -> screen() == 0);
        // After a search the main menu's focus rests on "Søk", one step above "Favoritter";
        // without a search it is already on "Favoritter".
        if (fromSearch)
            press(DOWN);
        press(FIRE);
        waitFor("favourites (scr 2)", () -> screen() == 2);
        waitForReply();
    }

    @Test
    public void b_syncKeepsWhatThePhonePostsAndReturnsThePortalsChanges() throws Exception {
        openFavourites(true);                          // first show: sync (destSync10)
        // The sync runs in the background, so the test polls until the portal holds a record named
        // "Kontoret" before checking its folder.
        waitFor("favourite kept by the portal", () -> !portal.state.favourites.isEmpty() && portalFav("Kontoret") != null);
        assertEquals("jobb", ((String) field(portalFav("Kontoret"), "category")).toLowerCase());
        // After the sync the phone holds the portal's copy: shared is set and time is 0, which
        // means nothing is pending to send (in r3 a rename sets time).
        waitFor("phone list is the portal's copy", () -> favs().size() == 1 && favs().getItem(0).shared && favs().getItem(0).time == 0);

        // A favourite added on the portal arrives with the next sync (Back, then Favoritter again).
        Class<?> favClass = Class.forName("portal.Codec$Fav");
        java.lang.reflect.Constructor<?> c = favClass.getDeclaredConstructor();
        c.setAccessible(true);
        Object hytta = c.newInstance();
        setField(hytta, "id", 50);
        setField(hytta, "name", "Hytta");
        setField(hytta, "lat", 6000000);
        setField(hytta, "lon", 1000000);
        portalFavs().put(50, hytta);
        openFavourites(false);
        waitFor("portal favourite on the phone", () -> favs().size() == 2);
        assertEquals("Hytta", favs().getItem(0).getName()); // no folder: sorts first
        assertEquals(50, favs().getItem(0).id);
    }

    static void setField(Object o, String name, Object v) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    static Object selected() throws Exception {
        return ((se.pridatra.lp.widget.ListBox) field(Lightpilot.currentScreen, "list")).getSelectedItem();
    }

    /** Moves the list selection to the folder with this name. */
    static void selectFolder(String name) throws Exception {
        // Checks the current selection first, then after one UP press and then after each DOWN
        // press, four checks in all. A folder entry is recognised by the simple class name
        // "FolderEntry" and its reflected name field, ignoring case.
        for (int i = 0; i < 4; i++) {
            Object sel = selected();
            if (sel != null && sel.getClass().getSimpleName().equals("FolderEntry") && name.equalsIgnoreCase((String) field(sel, "name")))
                return;
            press(i == 0 ? UP : DOWN);
        }
        fail("no folder " + name);
    }

    @Test
    public void c_listsFoldersRenamesSortsAndDeletes() throws Exception {
        // Starts on the favourites list that b_ left open.
        assertEquals(2, screen());
        selectFolder("jobb");                          // below the search history folder
        press(FIRE);
        waitFor("folder (scr 39)", () -> screen() == 39);
        // Inside the folder (scr 39), the selected entry is the saved favourite.
        assertEquals("kontoret", ((Destination) selected()).getName().toLowerCase());
        press(SOFT_RIGHT);
        waitFor("back to the list", () -> screen() == 2);

        press(SOFT_LEFT);
        choose("D\u00f8p om");
        enterText("", "Ok");                           // empty name: refused
        waitFor("refusal", () -> current() instanceof javax.microedition.lcdui.Alert);
        assertEquals("Legg inn et navn.", ((javax.microedition.lcdui.Alert) current()).getTitle());
        // The Alert is dismissed by calling the display's commandAction with DISMISS_COMMAND
        // directly.
        org.microemu.MIDletBridge.getMIDletAccess(Lightpilot.instance).getDisplayAccess()
            .commandAction(javax.microedition.lcdui.Alert.DISMISS_COMMAND, current()); // "Done"
        enterText("Kontor", "Ok");
        // Index 1 because "Hytta", which has no folder, sorts first; the rename changes the
        // favourite's category.
        waitFor("folder renamed", () -> "Kontor".equals(favs().getItem(1).category));

        press(SOFT_LEFT);
        choose("Sorter etter avstand");
        // Polls the screen's private sortMode field until it is 1.
        waitFor("sorted by distance", () -> ((Integer) field(Lightpilot.currentScreen, "sortMode")) == 1);

        selectFolder("kontor");
        press(SOFT_LEFT);
        choose("Slette");
        waitFor("confirm", () -> overlayText() != null && overlayText().startsWith("Slett mappe"));
        press(SOFT_LEFT);                              // "Ja"
        waitFor("deleted", () -> overlayText() != null && overlayText().contains("Mappen har blitt slettet."));
        // Only "Hytta" is left on the phone.
        assertEquals(1, favs().size());
        // The portal knew the item, so the delete is posted with the next (silent) sync.
        waitFor("delete reached the portal", () -> (Boolean) field(portalFav("Kontoret"), "deleted"));
    }

    static Destination dest(String name, String folder, int id, boolean onServer) {
        // A latitude of 5990000 + id gives each test place its own position; shared marks a place
        // as known to the server.
        Destination d = new Destination((byte) 4, name, null, new se.pridatra.lp.util.GeoPoint(5990000 + id, 1075000));
        d.category = folder;
        d.id = id;
        d.shared = onServer;
        return d;
    }

    @Test
    public void r1_favouritesAreKeptInRecord3AcrossARestart() throws Exception {
        DestinationList list = new DestinationList();
        Destination a = dest("Anna", "Venner", 0, false);
        a.phone = "22334455";
        a.address = "Ring paa";
        // These calls change list without any explicit save, yet the second list below reads them
        // back from record 3.
        list.addItem(a);
        list.addItem(dest("Bod", null, 0, false));
        Destination gone = dest("Gammel", null, 0, false);
        list.addItem(gone);
        // shared is set after addItem, so moveToDeleted treats the place as known to the server
        // and keeps it as a pending delete.
        gone.shared = true;
        list.moveToDeleted(gone);                      // known to the server: kept as a pending delete
        list.addRecent(dest("Sist sokt", null, 0, false));

        DestinationList again = new DestinationList();  // as after a restart
        again.load();
        // size leaves out the pending delete. "Bod", which has no folder, sorts ahead of the
        // favourite in "Venner".
        assertEquals(2, again.size());
        assertEquals("Bod", again.getItem(0).getName());
        Destination a2 = again.getItem(1);
        assertEquals("Anna", a2.getName());
        assertEquals("Venner", a2.category);
        assertEquals("22334455", a2.phone);
        assertEquals("Ring paa", a2.address);
        assertEquals(a.id, a2.id);
        assertEquals(a.position, a2.position);
        // The recent search is restored on its own, apart from the favourites.
        assertEquals(1, again.recentCount());
        java.util.Vector changes = again.getChangedItems();  // both favourites changed + the pending delete
        assertEquals(3, changes.size());
        // The pending delete comes last among the changes and has visible set.
        assertTrue(((Destination) changes.elementAt(2)).visible);
        Destination next = dest("Ny", null, 0, false);
        again.addItem(next);
        // Three places were added before this one, the pending delete included, and the next id
        // follows them at 4.
        assertEquals(4, next.id);                      // ids go on after the stored ones

        // Overwrites record 3 with bytes that do not follow the record layout; load then leaves
        // the list empty.
        Lightpilot.writeRecord(3, "XYZ8garbage".getBytes("ISO-8859-1"), true);
        DestinationList bad = new DestinationList();
        bad.load();
        assertEquals(0, bad.size());
    }

    @Test
    public void r2_serverChangesAreMergedById() throws Exception {
        DestinationList list = new DestinationList();
        // A merge called with true loads the two server places, ids 3 and 7.
        list.mergeFromServer(true, null, 0, 0, 0, new Destination[] { dest("A", null, 3, true), dest("B", null, 7, true) });
        Destination mine = dest("Mitt", null, 0, false);
        list.addItem(mine);
        assertEquals(8, mine.id);                      // above the largest server id

        // update renames A and puts it in "Jobb" under id 3. delete and unknownDelete set visible,
        // the same flag a pending delete carries. Id 77 is not in the list, so only "B" is
        // removed, and added brings the new id 9.
        Destination update = dest("A2", "Jobb", 3, true), delete = dest("B", null, 7, true),
            unknownDelete = dest("X", null, 77, true), added = dest("C", null, 9, true);
        delete.visible = true;
        unknownDelete.visible = true;
        String summary = list.mergeFromServer(false, null, 2, 1, 0, new Destination[] { update, delete, unknownDelete, added });
        // The counts 2 and 1 passed in show in the portal part as 2 added and 1 updated. The phone
        // part counts 1 removed (B), 1 updated (A to A2) and 1 added (C); the unknown id 77 is not
        // counted.
        assertEquals("På portalen:\n   1 destinasjon oppdatert\n   2 destinasjoner lagt til\n\nPå telefonen:"
            + "\n   1 destinasjon fjernet\n   1 destinasjon oppdatert\n   1 destinasjon lagt til", summary);
        assertEquals(3, list.size());
        // "C" and "Mitt", which have no folder, come before "A2" in "Jobb".
        assertEquals("C", list.getItem(0).getName());
        assertEquals("Mitt", list.getItem(1).getName());
        assertEquals("A2", list.getItem(2).getName());
        assertEquals("Jobb", list.getItem(2).category);
        // After the merge even the local "Mitt" is shared and has time 0.
        for (int i = 0; i < 3; i++)
            assertTrue(list.getItem(i).shared && list.getItem(i).time == 0);
        assertTrue(list.getChangedItems().isEmpty());  // nothing left to send
        Destination later = dest("Senere", null, 0, false);
        list.addItem(later);
        // 9, the largest id now, plus 1 gives 10.
        assertEquals(10, later.id);                    // above the id of the merged-in "C"
        // A merge with no places reports no changes for the phone.
        assertTrue(list.mergeFromServer(false, null, 0, 0, 0, new Destination[0]).endsWith("telefonen:\n   Ingen endringer"));
    }

    @Test
    public void r3_deletingAFolderKeepsOnlyServerItemsAsPendingDeletes() throws Exception {
        DestinationList list = new DestinationList();
        // B is in "Jobb" but not shared, so the server never knew it.
        list.mergeFromServer(true, null, 0, 0, 0, new Destination[] { dest("A", "Jobb", 1, true), dest("B", "Jobb", 2, false),
            dest("C", "Jobb", 3, true), dest("D", "Hjem", 4, true) });
        list.renameItems("Hjem", "Hus");
        // D, the only place in "Hjem", sorts first.
        assertEquals("Hus", list.getItem(0).category);
        assertTrue(list.getItem(0).time != 0);          // the rename is a change to send
        list.removeFolder("Jobb");
        assertEquals(1, list.size());
        java.util.Vector send = list.getChangedItems();
        // The changes come in the order D, A, C.
        assertEquals(3, send.size());                   // D renamed, A and C deleted; B never reached the server
        assertEquals("A", ((Destination) send.elementAt(1)).getName());
        assertTrue(((Destination) send.elementAt(1)).visible && ((Destination) send.elementAt(2)).visible);
        assertEquals("C", ((Destination) send.elementAt(2)).getName());
    }
}
