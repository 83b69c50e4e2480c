/*
 * Drives the licensed app through harness key presses to check the subscription screen, the
 * upgrade menu item and a licence key pushed by the server. The app starts once per class and its
 * state carries over between tests. Each test therefore ends with the overlay closed, so the next
 * one can open the context menu from the main menu. setUp puts a proxy in front of the emulator
 * bridge, and the proxy logs platformRequest URLs into urls. choose and menuLabels read the popup
 * menus' private fields by reflection to find and select items.
 */
package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.widget.MenuItem;

/** J43 my subscription, J44 upgrade link, J45 licence key pushed by the server / client licence state. */
public class J43SubscriptionTest {
    /**
     * A concurrent list, because the proxy adds to it from whichever thread calls platformRequest
     * while the test thread polls it in waitFor.
     */
    static final List<String> urls = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        // Runs after startLicensed, so the proxy wraps the emulator that is installed once the app
        // is up.
        recordUrls();
    }

    /** Keeps the URLs the program hands to platformRequest in urls, instead of opening them. */
    static void recordUrls() {
        final MicroEmulator real = MIDletBridge.getMicroEmulator(); // records platformRequest URLs
        // The handler returns the result of urls.add, which for a list is always true, as
        // platformRequest's boolean. Every other method is forwarded to the wrapped emulator
        // unchanged.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("platformRequest")
                ? Boolean.valueOf(urls.add((String) a[0])) : m.invoke(real, a)));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** In the open (sub-)menu, moves down to the item with this label and selects it. */
    static void choose(String label) throws Exception {
        // Starts at the top popup and follows PopupMenu's private subMenu field down to the
        // deepest open submenu. That lets choose("Hjelp") followed by choose("Min web-portal") act
        // on the submenu the first call opened.
        WidgetScreen menu = Lightpilot.overlay;
        while (field(PopupMenu.class, menu, "subMenu") != null)
            menu = (WidgetScreen) field(PopupMenu.class, menu, "subMenu");
        // Gives up after 12 DOWN presses; the assertion below then fails with the label that was
        // actually focused. The focused widget must be a MenuItem or the cast throws.
        for (int i = 0; i < 12 && !label.equals(((MenuItem) menu.getFocusedWidget()).label); i++)
            press(DOWN);
        assertEquals(label, ((MenuItem) menu.getFocusedWidget()).label);
        press(FIRE);
    }

    static String text() throws Exception {
        // String.valueOf turns a missing popup text into "null", so contains and equals checks
        // inside waitFor return false instead of throwing.
        return String.valueOf(overlayText());
    }

    @Test
    public void subscriptionShowsNothingPaidAndCodesAreRefused() throws Exception {
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
        choose("Mitt abonnement");
        waitFor("scr 15", () -> screen() == 15);
        waitForReply();
        waitFor("reply shown", () -> "Ingen betalte tjenester er aktive.".equals(field(Lightpilot.currentScreen, "description")));
        // Kept so the test can show that the refused extension code left the user level unchanged.
        byte level = Settings.userLevel;

        press(FIRE);                                    // "Legg inn kode" (the stand-in's one action)
        enterText("12345", "Send");                     // an extension code: upgrade2
        waitForReply();
        waitFor("upgrade refused by the stand-in", () -> text().contains("Lisens og registrering finnes ikke"));
        assertEquals(level, Settings.userLevel);
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);

        press(FIRE);
        enterText("ABCDE FGHIJ KLMNO PQRST", "Send");  // 20 characters: a licence key, malformed
        waitFor("wrong key refused", () -> text().contains("feil lisensnøkkel"));
        assertFalse(RequestLoader.isUserValid());
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        press(SOFT_RIGHT);
        waitFor("back on the main menu", () -> screen() == 0);
    }

    @Test
    public void upgradeOfferedOnlyWithUpgradesAndOpensTheirAddress() throws Exception {
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
        // Each label ends with '|', so "Oppgradere|" matches only that exact item and not a longer
        // label that merely starts with it.
        assertFalse(menuLabels().contains("Oppgradere|"));
        press(SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);

        // A server message of type 2 brings them: fetched after the next reply, shown on the main menu.
        portal.state.messages.add(new String[] { "Oppgradering", "Ny versjon er klar.", "2", "1", "http://portal.example/upgrade?p=1" });
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
        choose("Mitt abonnement");
        // Opening the subscription screen sends a request; the queued server message is fetched
        // after its reply and lands in RequestLoader.messages.
        waitFor("message fetched", () -> RequestLoader.messages.size() == 1);
        press(SOFT_RIGHT);
        waitFor("message popup", () -> screen() == 0 && text().equals("Oppgradering\nNy versjon er klar."));
        // Left soft key on the message popup; the URL goes through platformRequest and is only
        // logged in urls.
        press(SOFT_LEFT);                               // "Oppgradere"
        waitFor("upgrade address opened", () -> urls.contains("http://portal.example/upgrade?p=1"));
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
        assertTrue(menuLabels().contains("Oppgradere|"));
        press(SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);
    }

    @Test
    public void keyPushedByServerIsRegisteredOrRefused() throws Exception {
        // Error 67 carries {key, message}; the key goes through showLicenseStatus to register3.
        onEventThread(() -> Lightpilot.handleCommand(67, new String[] { "ABCDE-FGHIJ-KLMNO-PQRS", "Ny nøkkel" }));
        waitFor("malformed pushed key refused", () -> text().contains("feil lisensnøkkel"));
        assertFalse(RequestLoader.isUserValid());
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        assertEquals(0, screen());
    }

    static String menuLabels() throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads WidgetScreen's private widgets array of the open popup and keeps only MenuItems.
        // Items labelled A and B give "A|B|".
        for (Object w : (Object[]) field(WidgetScreen.class, Lightpilot.overlay, "widgets"))
            if (w instanceof MenuItem)
                b.append(((MenuItem) w).label).append('|');
        return b.toString();
    }
}
