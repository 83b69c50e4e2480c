package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.widget.MenuItem;

/** J06 context menu ("Alt."), J07 help, J08 free phone call, J04 exit (last: it ends the app). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J06ContextMenuTest {
    /** URLs the MIDlet handed to platformRequest (tel:, http:), and "destroyed" once it called notifyDestroyed. */
    static final List<String> platform = new CopyOnWriteArrayList<String>();

    /** Puts a recorder in front of MicroEmulator's platformRequest / notifyDestroyed (the device side). */
    static void recordPlatform() {
        // The real emulator is kept so every other call is forwarded to it.
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] { MicroEmulator.class }, (p, m, a) -> {
                // Recorded and answered true, but not forwarded, so no call or browser is started.
                if (m.getName().equals("platformRequest")) {
                    platform.add((String) a[0]);
                    return true;
                }
                // Recorded, then still forwarded, so the MIDlet really ends.
                if (m.getName().equals("notifyDestroyed"))
                    platform.add("destroyed");
                return m.invoke(real, a);
            }));
    }

    /** Labels of the open menu (the open sub-menu when there is one). */
    static String labels() throws Exception {
        WidgetScreen menu = Lightpilot.overlay;
        // Follows the sub-menu chain to the innermost menu that is open.
        while (field(PopupMenu.class, menu, "subMenu") != null)
            menu = (WidgetScreen) field(PopupMenu.class, menu, "subMenu");
        StringBuilder b = new StringBuilder();
        for (Object w : (Object[]) field(WidgetScreen.class, menu, "widgets"))
            if (w != null)
                b.append(((MenuItem) w).label).append('|');
        return b.toString();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        // Installed after startLicensed, so only platform calls made later are recorded.
        recordPlatform();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** The lines of a text panel popup (PopupScreen with a TextPanel), joined by spaces. */
    static String panelText() throws Exception {
        Object panel = field(field(Lightpilot.overlay, "messageList"), "content");
        StringBuilder b = new StringBuilder();
        // The lines are Strings or TextSegment objects; anything else is left out of the joined
        // text.
        for (Object line : (java.util.Vector<?>) field(panel, "lines"))
            if (line instanceof String || line.getClass().getSimpleName().equals("TextSegment"))
                b.append(line instanceof String ? line : field(line, "text")).append(' ');
        return b.toString();
    }

    /** Opens "Alt." on the current screen and waits for the menu. */
    static void openMenu() throws Exception {
        press(SOFT_LEFT);
        waitFor("context menu", () -> Lightpilot.overlay instanceof PopupMenu);
    }

    /**
     * Name order runs contextMenu…, freePhoneCall, helpAndAbout, then z_exit, which ends the
     * MIDlet.
     */
    @Test
    public void contextMenuOnMainMenuAndSettings() throws Exception {
        openMenu();
        assertEquals("Mitt abonnement|Verktøy (*)|Hjelp|Innstillinger|Avslutt|", labels());
        press(DOWN, FIRE);                  // "Verktøy (*)"
        waitFor("tools sub-menu", () -> labels().startsWith("Ring samtale|"));
        // The first press closes the sub-menu and the second closes the context menu.
        press(SOFT_RIGHT, SOFT_RIGHT);      // "Lukk" both
        waitFor("menu closed", () -> Lightpilot.overlay == null);
        assertEquals(0, screen());

        // STAR opens the tools sub-menu from the main menu without going through "Alt.".
        press(STAR);                        // '*' opens the tools at once
        waitFor("tools sub-menu by '*'", () -> Lightpilot.overlay instanceof PopupMenu && labels().startsWith("Ring samtale|"));
        press(SOFT_RIGHT, SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);

        openMenu();
        press(DOWN, DOWN, DOWN, FIRE);      // "Innstillinger"
        waitFor("settings (scr 29)", () -> screen() == 29);
        // The context menu here lacks the settings entry, so "Hjelp" is directly followed by
        // "Avslutt".
        openMenu();                         // the settings screen leaves out its own entry
        assertFalse(labels(), labels().contains("Innstillinger|"));
        assertTrue(labels(), labels().endsWith("Hjelp|Avslutt|"));
        press(SOFT_RIGHT);
        waitFor("menu closed", () -> Lightpilot.overlay == null);
        press(SOFT_RIGHT);
        waitFor("main menu", () -> screen() == 0);
    }

    /** J07: "Hjelp" > "Om Veifinner" shows the version; "Online-hjelp" opens the help page of this screen. */
    @Test
    public void helpAndAbout() throws Exception {
        openMenu();
        press(DOWN, DOWN, FIRE);            // "Hjelp"
        waitFor("help sub-menu", () -> labels().equals("Om Veifinner|Online-hjelp|Min web-portal|"));
        press(FIRE);
        waitFor("about popup", () -> String.valueOf(overlayText()).startsWith("Om "));
        String about = panelText();
        assertTrue(about, about.contains("versjon " + Lightpilot.appVersion) && about.contains("Mottatte data:"));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);

        // Cleared so that exactly one request can be expected.
        platform.clear();
        openMenu();
        // DOWN, DOWN, FIRE opens "Hjelp"; DOWN, FIRE then picks its second item.
        press(DOWN, DOWN, FIRE, DOWN, FIRE); // "Hjelp" > "Online-hjelp"
        waitFor("help page opened", () -> platform.size() == 1);
        // Parentheses in the version are percent-encoded as %28 and %29.
        assertEquals("http://help.example/portal/help.jsp?lang=no&version=41_2.1%2821944%29&con=3", platform.get(0));
    }

    /** J08: Verktøy > "Ring samtale": the number typed is dialled (only its digits); "Avbryt" dials nothing. */
    @Test
    public void freePhoneCall() throws Exception {
        platform.clear();
        // FIRE picks the first tools item, "Ring samtale".
        press(STAR, FIRE);                  // "Ring samtale"
        // Cancelling with an empty number places no call and returns to the canvas.
        enterText("", "Avbryt");
        waitFor("back on the canvas", () -> current() == Lightpilot.getMainCanvas());
        press(STAR, FIRE);
        // Only a leading '+' and the digits are dialled: "+47 22-33 44x55" becomes "+4722334455".
        enterText("+47 22-33 44x55", "Ring");
        waitFor("call placed", () -> platform.size() == 1);
        assertEquals("tel:+4722334455", platform.get(0));
        assertEquals(0, screen());
    }

    /** J04: "Avslutt" asks first; "Nei" keeps the app, "Ja" saves and ends it. */
    @Test
    public void z_exit() throws Exception {
        platform.clear();
        // On the main menu the right soft key is "Avslutt", not "Back".
        press(SOFT_RIGHT);                  // "Avslutt"
        waitFor("exit question", () -> "Avslutt\nVil du avslutte Kartvenn?".equals(overlayText()));
        press(SOFT_RIGHT);                  // "Nei"
        waitFor("question closed", () -> Lightpilot.overlay == null);
        assertEquals(0, screen());
        assertTrue(platform.isEmpty());
        openMenu();
        press(DOWN, DOWN, DOWN, DOWN, FIRE); // "Alt." > "Avslutt"
        waitFor("exit question", () -> String.valueOf(overlayText()).startsWith("Avslutt\n"));
        // A changed setting makes the record written on exit differ from what the start stored.
        Settings.gpsName = "Exit check GPS";   // changed, not yet stored: exit must write record 4
        try {
            press(SOFT_LEFT);               // "Ja"
        } catch (NullPointerException | AssertionError ended) {
            // the MIDlet ended before the key's release (or the harness's queue check) reached it
        }
        waitFor("MIDlet destroyed", () -> platform.contains("destroyed"));
        assertTrue("settings saved", Lightpilot.exiting);
        // Compares the exact bytes of record 4 with the settings serialized now.
        assertArrayEquals("settings stored on exit (record 4)", Settings.serialize(), Lightpilot.readRecord(4));
    }
}
