/*
 * Runs place-service actions on one favourite through the running app. setUp seeds the portal's
 * favourite store by reflection, starts the app, swaps the emulator for a proxy that records every
 * platformRequest URL, and opens "Favoritter" so the sync brings the favourite to the phone. Each
 * test reaches the favourite's action menu through menu or openActions, then waits for the screen,
 * popup text, recorded URL or SMS outbox entry the action should give. Tests run in name order and
 * share one app instance, so each starts on the screens the previous one left; f_recordRoundTrip
 * runs before g_businessWebSite and touches no app state.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.widget.ItemList;
import se.pridatra.lp.widget.MenuItem;

/**
 * J20 weather, J21 alternative coordinates, J22 set as start position (then J17's "already there"), J23 call a
 * place / open its web site, J24 share it by SMS: a favourite with two phone numbers and a web address, kept by
 * the portal stand-in, opened from "Favoritter" (its action menu opens at once).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J20PlaceServicesTest {
    /**
     * Filled by the proxy installed in setUp and polled by the tests. A copy-on-write list lets
     * appends and polling reads come from different threads without locking.
     */
    static final List<String> urls = new CopyOnWriteArrayList<String>();
    static final String NAME = "Kafe Test";

    @BeforeClass
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void setUp() throws Exception {
        startPortal();
        // Builds one of the portal's favourite records through its nested class. The constructor
        // is made accessible first, so a non-public no-argument constructor can be called.
        Constructor<?> c = Class.forName("portal.Codec$Fav").getDeclaredConstructor();
        c.setAccessible(true);
        Object fav = c.newInstance();
        // Name/value pairs: even indexes hold field names and odd indexes the values set on fav.
        // The phone field holds two numbers split by ';', and c_callAndWebSite expects the second
        // one to get its own "Ring" entry.
        Object[] values = { "id", 7, "name", NAME, "phone", "22000201;22000202", "website", "www.kafe.example",
            "address", "Kafé ved Karl Johan", "lat", 5991330, "lon", 1074180 };
        for (int i = 0; i < values.length; i += 2) {
            Field f = fav.getClass().getDeclaredField((String) values[i]);
            f.setAccessible(true);
            f.set(fav, values[i + 1]);
        }
        // The portal keeps a map from user key to a map from favourite id to record. The user key
        // here is TEST_USER_ID without its first two characters, followed by TEST_USER_CODE.
        Map one = new LinkedHashMap();
        one.put(7, fav);
        ((Map) portal.state.favourites).put(TEST_USER_ID.substring(2) + TEST_USER_CODE, one);
        startLicensed();
        // The proxy implements only the MicroEmulator interface. A platformRequest call is
        // recorded and answered with the result of urls.add (true), so it never reaches the real
        // emulator; every other method is forwarded to the saved instance.
        final MicroEmulator real = MIDletBridge.getMicroEmulator(); // records platformRequest (device side)
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("platformRequest")
                ? Boolean.valueOf(urls.add((String) a[0])) : m.invoke(real, a)));
        press(DOWN, FIRE);                  // main menu "Favoritter"
        waitFor("favourites (scr 2)", () -> screen() == 2);
        waitForReply();                     // the sync brings the favourite
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** Back to the favourites, fire on the favourite (its action menu), then the entry with this label. */
    static void menu(String label) throws Exception {
        // The assertion fails when the label is not within 15 DOWN presses of the menu's first
        // focus. FIRE is pressed only after the focus is confirmed.
        openActions();
        for (int i = 0; i < 15 && !label.equals(((MenuItem) Lightpilot.overlay.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((MenuItem) Lightpilot.overlay.getFocusedWidget()).label);
        press(FIRE);
    }

    static void openActions() throws Exception {
        // Presses Back, with a 200 ms pause after each press, until the favourites list (scr 2) is
        // current.
        while (screen() != 2) {
            press(SOFT_RIGHT);
            Thread.sleep(200);
        }
        // The list may first select an entry that is not a Destination. Up to 10 DOWN presses move
        // the selection to the first Destination, and FIRE then opens its action menu.
        ItemList list = (ItemList) field(Lightpilot.currentScreen, "list");
        for (int i = 0; i < 10 && !(list.getSelectedItem() instanceof Destination); i++)
            press(DOWN);
        press(FIRE);
        waitFor("action menu", () -> Lightpilot.overlay instanceof MapScreen);
    }

    static void closePopup(String expected) throws Exception {
        // Back is pressed only once the expected message shows. The helper then waits until no
        // overlay is left.
        waitFor(expected, () -> overlayText() != null && overlayText().contains(expected));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }

    @Test
    public void a_weather() throws Exception {
        menu("Værmelding");
        // The weather view reuses scr 6. The test waits until that screen's image field is loaded,
        // then expects its mode field to be 1.
        waitFor("weather picture on scr 6", () -> screen() == 6 && field(Lightpilot.currentScreen, "image") != null);
        assertEquals(1, field(Lightpilot.currentScreen, "mode"));
    }

    @Test
    public void b_alternativeCoordinates() throws Exception {
        menu("Detaljer");
        waitFor("details (scr 6)", () -> screen() == 6 && NAME.equals(Lightpilot.currentScreen.title));
        waitForReply();
        command(55);                        // no key reaches it on scr 6 (see the report)
        closePopup("Alt. koordinater\nN 59°54'47.9\" Ø 10°44'30.5\"");
    }

    @Test
    public void c_callAndWebSite() throws Exception {
        // The favourite's second phone number gets its own call entry. The request recorded for it
        // is a tel: URL with that number.
        menu("Ring 22000202");
        waitFor("tel: request", () -> urls.contains("tel:22000202"));
        menu("Åpne webadresse");
        waitFor("web request", () -> urls.contains("http://www.kafe.example"));
    }

    @Test
    public void d_shareBySms() throws Exception {
        menu("Del denne");
        waitFor("share question", () -> overlayText() != null && overlayText().startsWith("Del denne"));
        press(SOFT_LEFT);                   // "Ja"
        enterText("", "Send");              // no number: the portal refuses
        waitForReply();
        assertNotNull(overlayText());
        // The refused attempt must leave the emulated SMS outbox empty, and the portal's refusal
        // text stays in the popup.
        assertTrue(org.microemu.cldc.sms.Connection.outbox.isEmpty());
        assertTrue(overlayText(), overlayText().contains("Ingen adresse finnes.")); // the portal's code 30
        // Back closes the refusal so the action menu can be opened again for the second attempt.
        press(SOFT_RIGHT);
        menu("Del denne");
        waitFor("share question", () -> overlayText() != null && overlayText().startsWith("Del denne"));
        press(SOFT_LEFT);
        enterText("91234567", "Send");      // another phone: the SMS leaves this one, the answer stays
        waitFor("SMS to the recipient's port", () -> org.microemu.cldc.sms.Connection.outbox.size() == 1);
        assertEquals("sms://91234567:12105", ((javax.wireless.messaging.TextMessage) org.microemu.cldc.sms.Connection.outbox.get(0)).getAddress());
        closePopup("Destinasjonen er sendt til 91234567.");
    }

    @Test
    public void e_setAsStartThenAlreadyThere() throws Exception {
        openActions();                      // the live fix (moving stand-in GPS) is no start position
        // labelsOf ends every label with '|', so these checks match a label's end. While there is
        // a live fix, the menu offers "Kjør hit" and leaves out "Sett som start".
        assertTrue(labelsOf(Lightpilot.overlay).contains("Kjør hit|"));
        assertFalse(labelsOf(Lightpilot.overlay).contains("Sett som start|"));
        press(SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);
        press(STAR);                        // '*': tools, "GPS off" (98) - no fix now
        waitFor("tools", () -> Lightpilot.overlay instanceof PopupMenu);
        WidgetScreen tools = Lightpilot.overlay;
        // The tools popup may hold nested submenus. The loop follows subMenu to the innermost one,
        // and then moves the focus to the item with action code 98 in at most 12 presses.
        while (field(PopupMenu.class, tools, "subMenu") != null)
            tools = (WidgetScreen) field(PopupMenu.class, tools, "subMenu");
        for (int i = 0; i < 12 && ((MenuItem) tools.getFocusedWidget()).actionCode != 98; i++)
            press(DOWN);
        press(FIRE);
        waitFor("no fix", () -> Lightpilot.gpsTracker.lastPosition.fixType == 2);
        menu("Sett som start");
        closePopup("Startposisjonen har blitt flyttet.");
        // Setting the favourite as start moves the tracker's last position to the lat and lon
        // seeded in setUp.
        assertEquals(5991330, Lightpilot.gpsTracker.lastPosition.lat);
        assertEquals(1074180, Lightpilot.gpsTracker.lastPosition.lon);
        menu("Kjør hit");                   // J17: no fix, "Ok" to start from the last position...
        waitFor("no-fix question", () -> overlayText() != null && overlayText().contains("Ingen GPS-posisjon"));
        press(SOFT_LEFT);                   // ...which is under 50 m from the place
        closePopup("Du befinner deg allerede ved din destinasjon.");
        // With the start already at the place, the app only reports arrival and starts no route.
        assertFalse(Lightpilot.navigator.isNavigating());
    }

    /** J23 for a business found by company search: destDetails5 brings its web address. */
    @Test
    public void g_businessWebSite() throws Exception {
        command(18);                        // "Søk"
        waitFor("search menu", () -> screen() == 35);
        for (int i = 0; i < 8 && !"Bedrift".equals(((MenuItem) Lightpilot.currentScreen.getFocusedWidget()).label); i++)
            press(DOWN);
        press(FIRE);
        waitFor("company search form", () -> screen() == 11);
        waitForReply();
        type("Hotell Sandvika");
        press(SOFT_LEFT, FIRE);             // "Alt." > "Søk": one hit, its details
        waitFor("details (scr 6)", () -> screen() == 6 && "Hotell Sandvika".equals(Lightpilot.currentScreen.title));
        // A popup left by the search has "treff" in its text; it is closed before the details are
        // read.
        if (Lightpilot.overlay != null)
            closePopup("treff");            // the search's footer text
        // The details reply fills the Destination's website later. The action menu is opened only
        // once website is set, so the web entry can be found.
        waitFor("web address", () -> ((Destination) ((java.util.Vector) field(Lightpilot.currentScreen, "items")).elementAt(0)).website != null);
        press(FIRE);
        waitFor("action menu", () -> Lightpilot.overlay instanceof MapScreen);
        for (int i = 0; i < 15 && !"Åpne webadresse".equals(((MenuItem) Lightpilot.overlay.getFocusedWidget()).label); i++)
            press(DOWN);
        press(FIRE);
        waitFor("web request", () -> urls.contains("http://www.hotellsandvika.example"));
    }

    /** Destination's record layout (RMS record 3, saved route): write then read gives the place back. */
    @Test
    public void f_recordRoundTrip() throws Exception {
        // Fills every optional field of a place, writes it in the record layout and reads it back
        // as format 7. The fields that the equals check below leaves out are compared through one
        // joined string.
        Destination d = new Destination((byte) 4, NAME, null, new se.pridatra.lp.util.GeoPoint(5991330, 1074180));
        d.id = 9;
        d.time = 1234;
        d.shared = true;
        d.shown = false;
        d.phone = "22000201";
        d.website = "www.kafe.example";
        d.category = "Mat";
        d.sortRank = 3;
        d.address = "Kafé ved Karl Johan";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        d.write(new java.io.DataOutputStream(bytes), 0, true);
        Destination r = new Destination(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())),
            new se.pridatra.lp.util.DataReader(false), 0, 7);
        assertEquals(d, r);                 // name, address reference, position
        assertEquals("9 1234 true false 22000201 www.kafe.example Mat 3 Kafé ved Karl Johan",
            r.id + " " + r.time + " " + r.shared + " " + r.shown + " " + r.phone + " " + r.website + " " + r.category
                + " " + r.sortRank + " " + r.address);
        // An unsaved place (id 0) has no time/flags; format 5 data has no sortRank and category.
        d.id = 0;
        // Reuses the buffer, so b holds only the id-0 layout.
        bytes.reset();
        d.write(new java.io.DataOutputStream(bytes), 0, true);
        byte[] b = bytes.toByteArray();
        java.io.ByteArrayOutputStream old = new java.io.ByteArrayOutputStream();
        // Offset where sortRank starts in the id-0 layout: 4 + 3 + 9 ("Kafe Test") + 1 + 11 + 19 =
        // 47.
        int nameEnd = 4 + 3 + NAME.length() + 1 + 11 + 19;          // id, name, flags, phone, website
        old.write(b, 0, nameEnd);
        // Copies everything after bytes 47 to 56, so old is b without those 10 bytes, and reads it
        // as format 5.
        old.write(b, nameEnd + 4 + 6, b.length - nameEnd - 10);     // without sortRank and category
        r = new Destination(new java.io.DataInputStream(new java.io.ByteArrayInputStream(old.toByteArray())),
            new se.pridatra.lp.util.DataReader(false), 0, 5);
        assertEquals(d, r);
        // Fields absent from format 5 come back as defaults: sortRank 0 and a null category, while
        // the address survives.
        assertEquals(0, r.sortRank);
        assertNull(r.category);
        assertEquals(d.address, r.address);
    }

    static String labelsOf(WidgetScreen menu) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads WidgetScreen's private widgets array and widgetCount by reflection. Only the first
        // widgetCount slots are read, and each one must be a MenuItem.
        Object[] widgets = (Object[]) field(WidgetScreen.class, menu, "widgets");
        for (int i = 0; i < (Integer) field(WidgetScreen.class, menu, "widgetCount"); i++)
            b.append(((MenuItem) widgets[i]).label).append('|');
        return b.toString();
    }
}
