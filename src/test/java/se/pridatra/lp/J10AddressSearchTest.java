package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.widget.ChoiceWidget;

/** J10 Address search (scr 1): empty input and an unknown street show errors; a street of the stand-in is found. */
public class J10AddressSearchTest {
    /**
     * All checks run on the one address form opened here.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
        press(FIRE);                        // main menu "Søk"
        waitFor("search menu", () -> screen() == 35);
        press(DOWN, DOWN, DOWN, FIRE);      // "Adresse"
        waitFor("address search form", () -> screen() == 1);
        waitForReply();                     // the form loads the place lists on first show
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** Moves the focus down to the text field with this label and types the text. */
    static void fill(String label, String text) throws Exception {
        // At most five DOWN presses. It stops at the field whose label matches, and the assertion
        // below catches a miss.
        for (int i = 0; i < 5 && !label.equals(((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).label); i++)
            press(DOWN);
        type(text);
        // Case is ignored because text entry may return the typed text in another case.
        assertEquals(text.toLowerCase(), ((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).getText().toLowerCase());
    }

    /** "Alt." menu, first item "Søk"; waits for the reply and returns the popup text, if any. */
    static String search() throws Exception {
        press(SOFT_LEFT, FIRE);
        waitForReply();
        return overlayText();
    }

    @Test
    public void searches() throws Exception {
        String shown = search();
        assertTrue(shown, shown.contains("Legg inn en gyldig adresse."));
        press(SOFT_RIGHT);                  // "Ok"
        waitFor("popup closed", () -> Lightpilot.overlay == null);

        // Empty text only moves the focus to the field.
        fill("By eller postnummer", "");
        press('2', LEFT, '2', RIGHT);       // "a", back to the start, the same key at once: a new letter first
        // "aa", not "b": after the cursor moved, the same key started a new letter instead of
        // cycling.
        assertEquals("aa", ((ChoiceWidget) Lightpilot.currentScreen.getFocusedWidget()).getText().toLowerCase());
        // Two CLEARs delete "aa".
        press(CLEAR, CLEAR);
        fill("By eller postnummer", "Oslo");
        fill("Gateadresse", "Xyzgata");
        shown = search();
        assertTrue(shown, shown.startsWith("Informasjon\nGatenavn ikke funnet."));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        assertEquals(1, screen());

        // Seven CLEARs, one per character of "Xyzgata".
        press(CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR, CLEAR);
        type("Karl Johans gate 12");        // as the form's hint: the number after the street
        search();
        waitFor("one hit: its details (scr 6)", () -> screen() == 6);
        assertTrue(Lightpilot.currentScreen instanceof ItemDetailScreen);
        assertEquals("Karl Johans gate 12", Lightpilot.currentScreen.title);

        press(SOFT_RIGHT);
        waitFor("back on the form", () -> screen() == 1);
        press(SOFT_LEFT, DOWN, FIRE);       // "Tøm"
        // A postal code may stand where the town goes.
        fill("By eller postnummer", "0154");
        fill("Gateadresse", "Karl Johans gate");
        search();
        waitFor("found in the postal area: its details", () -> screen() == 6);
        assertEquals("Karl Johans gate", Lightpilot.currentScreen.title);
    }
}
