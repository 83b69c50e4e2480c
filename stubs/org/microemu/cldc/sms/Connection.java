/*
 * Stand-in for the phone's sms:// transport. microemu-jsr-120 serves the WMA
 * API, but its sms:// connection does nothing; MicroEmulator loads this class
 * for sms:// URLs instead. Messages travel inside this machine: a message sent
 * to this phone's own number (sms.ownNumber) and a port reaches the connection
 * open on that port here ("sms://:port"); one for another number, or for a port
 * with no listener, is kept in the outbox as sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Open server connections by port. */
    private static final Hashtable servers = new Hashtable();

    /** Messages sent to another number, or to a port with no connection listening here. */
    public static final Vector outbox = new Vector();

    /** This phone's number: it sends from it and receives what is sent to it. */
    private static final String OWN_NUMBER = System.getProperty("sms.ownNumber", "+4700000000");

    private String address;

    private String port;

    private final Vector inbox = new Vector();

    private MessageListener listener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name.substring(name.indexOf("//") + 2);
        int colon = address.lastIndexOf(':');
        port = colon >= 0 ? address.substring(colon + 1) : null;
        if (colon == 0) {
            servers.put(port, this);
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + address);
    }

    public Message newMessage(String type, String to) {
        // Only text messages; WMA also makes binary ones, which this throws for.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        String text = ((TextMessage) message).getPayloadText();
        // Counts 160 characters to every segment; real SMS fits 153 per part once a text is split.
        return text == null ? 1 : 1 + Math.max(0, text.length() - 1) / 160;
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        String to = message.getAddress();
        int colon = to.lastIndexOf(':');
        Connection server = colon > 5 && isOwn(to.substring(6, colon)) ? (Connection) servers.get(to.substring(colon + 1)) : null;
        Text copy = new Text();
        copy.setAddress("sms://" + OWN_NUMBER);
        copy.setPayloadText(((TextMessage) message).getPayloadText());
        if (server == null) {
            copy.setAddress(to);
            outbox.addElement(copy);
            return;
        }
        server.deliver(copy);
    }

    /** True when a number is this phone's own, with or without its country code (+47 / 0047). */
    private static boolean isOwn(String number) {
        String digits = number.replaceAll("\\D", ""), own = OWN_NUMBER.replaceAll("\\D", "");
        return digits.length() >= 8 && (own.endsWith(digits) || digits.endsWith(own));
    }

    private void deliver(Message message) {
        MessageListener notify;
        synchronized (inbox) {
            inbox.addElement(message);
            inbox.notifyAll();
            notify = listener;
        }
        if (notify != null) {
            notify.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        synchronized (inbox) {
            try {
                while (inbox.isEmpty()) {
                    inbox.wait();
                }
            } catch (InterruptedException ex) {
                throw new InterruptedIOException();
            }
            Message message = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        synchronized (inbox) {
            this.listener = listener;
        }
    }

    /**
     * Does not wake a receive waiting on this connection; in WMA, closing ends such a receive with
     * InterruptedIOException.
     */
    public void close() throws IOException {
        if (port != null && servers.get(port) == this) {
            servers.remove(port);
        }
    }

    /** A text message. */
    static class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
