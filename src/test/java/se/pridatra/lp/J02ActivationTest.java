package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.pridatra.lp.AppHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.LicenseActivationForm;
import se.pridatra.lp.widget.Button;

/**
 * J02 First-run activation: the communication check passes against the stand-in, the trial it offers is
 * refused by it with a text that is shown; a wrong key is refused on the phone.
 */
public class J02ActivationTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startPortal();
        portal.state.trialDays = 30;
        start();
        waitForStart();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    @Test
    public void trialRefusedAndWrongKeyRefused() throws Exception {
        LicenseActivationForm form = (LicenseActivationForm) Lightpilot.getScreen(14);
        assertEquals(14, screen());
        // The message switches to the key-entry text only once the communication check is
        // answered, and only then is the trial button the focused widget.
        waitFor("comcheck2 answered: key entry stage", () -> form.message.startsWith("Skriv inn din lisensnøkkel"));
        assertTrue(form.message, form.message.contains("30 dager gratis"));
        Button trial = (Button) Lightpilot.currentScreen.getFocusedWidget();
        assertEquals("30-dags test", trial.text);

        press(FIRE);                        // "30-dags test"
        waitFor("trial question", () -> String.valueOf(overlayText()).contains("gratis i 30 dager?"));
        press(SOFT_LEFT);                   // "Ja": testaccount
        waitForReply();
        waitFor("refusal shown", () -> String.valueOf(overlayText()).contains("Lisens og registrering finnes ikke"));
        assertFalse(RequestLoader.isUserValid());
        press(SOFT_RIGHT);                  // "Ok"
        waitFor("popup closed", () -> Lightpilot.overlay == null);

        // DOWN moves the focus from the trial button to the key button, and this box takes "Send"
        // rather than "Ok".
        press(DOWN, FIRE);                  // "Legg inn nøkkel"
        enterText("ABCDE FGHIJ KLMNO PQRST", "Send");
        waitFor("wrong key refused", () -> String.valueOf(overlayText()).contains("feil lisensnøkkel"));
        assertEquals(14, screen());
    }
}
