package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.widget.ActionMenuItem;

/** J05 Main menu (scr 0): its five items, each opened with the keypad, Back returning to the menu. */
public class J05MainMenuTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    @Test
    public void itemsOpenTheirScreens() throws Exception {
        // The entries are in on-screen order, which the arrays below follow.
        ActionMenuItem[] items = (ActionMenuItem[]) field(Lightpilot.getScreen(0), "menuEntries");
        String[] labels = { "Søk", "Favoritter", "Vis kart", "Mer", "Innstillinger" };
        int[] commands = { 18, 50, 3, 108, 31 };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], items[i].label);
            assertEquals(commands[i], items[i].actionCode);
        }
        // Fire on each item in turn, then Back (the menu keeps its focus; DOWN moves it on).
        int[] opens = { 35, 2, 3, 19, 29 };
        for (int i = 0; i < opens.length; i++) {
            // Back keeps the focus on the last item, so one DOWN reaches the next one.
            if (i > 0)
                press(DOWN);
            press(FIRE);
            final int target = opens[i];
            waitFor(labels[i] + " opens scr " + target, () -> screen() == target);
            // Returns quickly when the screen loads nothing.
            waitForReply();                 // some screens load their data first
            press(SOFT_RIGHT);
            waitFor("back on the main menu", () -> screen() == 0 && Lightpilot.overlay == null);
        }
    }
}
