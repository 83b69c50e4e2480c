package se.pridatra.lp;

import static org.junit.Assert.*;
import static se.pridatra.lp.AppHarness.*;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;

/** J41 an SMS on port 12105 fetches destinations sent to this user; J42 SMS licence activation. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class J41SmsTest {
    @BeforeClass
    public static void setUp() throws Exception {
        startLicensed();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /** Another phone's SMS to this one (its default number, sms.ownNumber), through the sms:// stand-in. */
    static void sms(String text) throws Exception {
        // Port 12105 is the one the program listens on for destination fetches; a message to
        // another port would not reach it.
        MessageConnection c = (MessageConnection) Connector.open("sms://+4700000000:12105");
        TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText(text);
        c.send(m);
        c.close();
    }

    /**
     * The a_ and b_ prefixes set the run order under NAME_ASCENDING: the SMS fetch runs before
     * licence activation.
     */
    @Test
    public void a_smsFetchesSentDestination() throws Exception {
        // Control case: with nothing waiting the screen must stay 0, so reaching screen 6 later is
        // due to the sent destination.
        sms("nothing waits");                   // nothing sent to this user: stays on the main menu
        Thread.sleep(500);
        waitForReply();
        assertEquals(0, screen());
        // A destination sent to this user (to=<user id>) through the portal's transferDestSend2.
        Destination d = new Destination();
        d.setName("Bryggen");
        d.position = new GpsFix(6039740, 532430, 0);
        // A one-element array, since the anonymous listener can only capture final locals.
        final boolean[] sent = new boolean[1];
        RequestLoader.createTransferSendRequest(new ResponseListener() {
            public void onEvent(RequestLoader src, int type, Object result) { sent[0] = true; }
            public void forwardEvent(RequestLoader src, int type, int code, Object result) { }
            public void onCommand(short cmd) { }
        }, d, TEST_USER_ID);
        // The portal must hold the destination before the SMS arrives, or the fetch it triggers
        // finds nothing.
        waitFor("destination sent", () -> sent[0]);
        sms("Du har mottatt en destinasjon");
        waitFor("received destination shown (scr 6)", () -> screen() == 6);
        assertEquals("Bryggen", Lightpilot.currentScreen.title);
    }

    @Test
    public void b_smsLicenceActivation() throws Exception {
        // Counted first because the outbox keeps every message sent so far.
        int before = org.microemu.cldc.sms.Connection.outbox.size();
        onEventThread(() -> Lightpilot.handleCommand(68, null)); // the server's 'D' reply: not activated
        waitFor("activation prompt", () -> overlayText() != null && overlayText().startsWith("Lisensaktivering"));
        press(SOFT_LEFT);                       // "Ja": the SMS is sent; nothing answers
        waitFor("SMS kept in the outbox", () -> org.microemu.cldc.sms.Connection.outbox.size() == before + 1);
        TextMessage m = (TextMessage) org.microemu.cldc.sms.Connection.outbox.lastElement();
        assertEquals("sms://+447700900000", m.getAddress());
        assertTrue(m.getPayloadText(), m.getPayloadText().contains(":reg "));
    }
}
