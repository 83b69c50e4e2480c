package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.com.Command2;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.DataReader;

/**
 * J40 server message delivery, J46 communication test, and the server's error codes: envelope status
 * bytes as RequestLoader and Lightpilot.handleCommand show them, Command2 message types.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J40ServerMessageTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startPortal();
        // Fields: title, text, type, then fields for that type. This type 2 gives one upgrade and
        // its URL.
        portal.state.messages.add(new String[] { "Oppgradering", "Ny versjon er klar.", "2", "1", "http://portal.example/up" });
        portal.state.messages.add(new String[] { "Nyhet", "Nye kart er lagt ut." });
        portal.state.messages.add(new String[] { "", "", "3" });   // a type 3 without a command does nothing
        // Runs as soon as it is fetched: b_ expects a 30 s interval.
        portal.state.messages.add(new String[] { "", "reportPos|30", "3" });
        portal.state.messages.add(new String[] { "Kode", "Rabattkoden din er KV24.", "4", "KV24", "Kopier" });
        startLicensed();
        // Set to 0 so b_ can tell that the type 3 command changed it.
        Settings.reportInterval = 0;
        press(FIRE);                        // "Søk"
        waitFor("search menu", () -> screen() == 35);
        // The request's reply carries 'A', which makes the app fetch the messages above.
        press(DOWN, DOWN, DOWN, FIRE);      // "Adresse": its first request is answered with 'A'
        waitFor("address search form", () -> screen() == 1);
        waitForReply();
        J10AddressSearchTest.fill("By eller postnummer", "Oslo");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** The address search with the stand-in answering it with this envelope status; returns the popup shown. */
    static String searchFailing(int status) throws Exception {
        // Only the next "adr3" request is answered with this status.
        portal.state.failNext.put("adr3", status);
        String shown = J10AddressSearchTest.search();
        // Only a PopupDialog has a primary command; its number is appended for the checks.
        if (Lightpilot.overlay instanceof se.pridatra.lp.gui.PopupDialog)
            shown += "\n(" + field(Lightpilot.overlay, "primaryCommand") + ")";
        press(SOFT_RIGHT);                  // "Ok" / "Avbryt"
        waitFor("popup closed", () -> Lightpilot.overlay == null);
        assertEquals(1, screen());
        return shown;
    }

    /** Envelope status: 'F' shows the server's text, '=' the "Kjøp" popup, a plain code its own text. */
    @Test
    public void a_serverErrorCodes() throws Exception {
        // The char statuses widen to int.
        assertEquals("Informasjon\nStand-in: adr3 er avvist.", searchFailing('F'));
        String shown = searchFailing('=');
        assertTrue(shown, shown.startsWith("Informasjon\nTjenesten Veifinner er ikke aktiv."));
        // 45 is the screen the popup's "Kjøp" opens.
        assertTrue("its \"Kjøp\" opens the subscription (45): " + shown, shown.endsWith("\n(45)"));
        assertEquals("Informasjon\nTjenesten er midlertidig nede for vedlikehold.\n\nVennligst prøv igjen senere.",
            searchFailing(71));
    }

    /**
     * J40: messages fetched after a reply with 'A'; type 3 ran at once (one without a command is passed over), the rest pop up on the main menu, the
     * newest first: type 4 copies its text; a type 2 (upgrades, J44) loses none that follow it.
     */
    @Test
    public void b_messagesDeliveredOnTheMainMenu() throws Exception {
        assertEquals("type 3 runs at once: interval set", 30000L, Settings.reportInterval);
        // The empty type 3 and the reportPos one are not queued, leaving types 2, 1 and 4.
        assertEquals("types 2, 1 and 4 wait in the queue", 3, RequestLoader.messages.size());
        press(SOFT_RIGHT);
        waitFor("search menu", () -> screen() == 35);
        press(SOFT_RIGHT);
        // Newest first: the type 4 message was added last.
        waitFor("message popup on the main menu", () -> screen() == 0 && "Kode\nRabattkoden din er KV24.".equals(overlayText()));
        assertEquals("shown messages leave the queue", 0, RequestLoader.messages.size());
        press(SOFT_LEFT);                   // "Kopier"
        waitFor("next popup", () -> "Nyhet\nNye kart er lagt ut.".equals(overlayText()));
        // A null instance reads the static field.
        assertEquals("KV24", field(se.pridatra.lp.util.MathUtil.class, null, "clipboard"));
        press(SOFT_RIGHT);
        waitFor("last popup", () -> "Oppgradering\nNy versjon er klar.".equals(overlayText()));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }

    /** Type 3 commands: "reportPos|N" sets the interval in seconds, 0 turns reporting off, a bad number is ignored. */
    @Test
    public void reportPosCommand() {
        // Starting from 5000 shows that "x" leaves the interval unchanged.
        Settings.reportInterval = 5000;
        new Command2(null, "reportPos|x").execute();
        assertEquals(5000L, Settings.reportInterval);
        new Command2(null, "reportPos|45").execute();
        // Seconds × 1000: 45 gives 45000 ms.
        assertEquals(45000L, Settings.reportInterval);
        new Command2(null, "reportPos|0").execute();
        // 0 gives Long.MAX_VALUE, the same as no reporting.
        assertEquals(Long.MAX_VALUE, Settings.reportInterval);
    }

    /** J40: a waiting type 2 message is stored (record 7) as it is read back at the next start, with the one after it. */
    @Test
    public void storedUpgradeMessageReadsBack() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] { 2, 0, 0, 1 });       // type 2, one upgrade
        out.writeUTF("Ny versjon er klar.");
        out.writeUTF("Oppgradering");
        out.writeUTF("http://portal.example/up");
        // Reading a type 2 message also sets Settings.upgradeUrl and availableUpgrades, as
        // asserted below.
        Command2 upgrade = new Command2(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new DataReader(false));
        // Cleared so the buffer holds only what write() produces.
        bytes.reset();
        upgrade.write(out);
        new Command2("Nyhet", "Nye kart er lagt ut.").write(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Command2 back = new Command2(in, new DataReader(false));
        assertEquals("Ny versjon er klar.", back.command);
        assertEquals("Oppgradering", back.argument);
        assertEquals("http://portal.example/up", Settings.upgradeUrl);
        assertEquals(1, Settings.availableUpgrades);
        // The next message reads correctly only if write() and the read take exactly the same
        // bytes.
        assertEquals("Nye kart er lagt ut.", new Command2(in, new DataReader(false)).command);
    }

    /** J46: hidden keys 1-2-3-4 on the main menu, "Test datakom." > "Ja": the check passes; a server fault is shown. */
    @Test
    public void c_communicationTest() throws Exception {
        // Must run on the main menu, where b_ leaves the app.
        press('1', '2', '3', '4');
        waitFor("question", () -> String.valueOf(overlayText()).startsWith("Test datakom.\nVil du teste"));
        press(SOFT_LEFT);                   // "Ja"
        waitForReply();
        waitFor("result", () -> String.valueOf(overlayText()).contains("Kommunikasjonen med serveren fungerer."));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);

        // Only the next "comcheck2" request fails, with the same code 71 as in a_.
        portal.state.failNext.put("comcheck2", 71);
        press('1', '2', '3', '4');
        waitFor("question", () -> String.valueOf(overlayText()).startsWith("Test datakom."));
        press(SOFT_LEFT);
        waitForReply();
        waitFor("fault shown", () -> String.valueOf(overlayText()).contains("midlertidig nede"));
        press(SOFT_RIGHT);
        waitFor("popup closed", () -> Lightpilot.overlay == null);
    }
}
