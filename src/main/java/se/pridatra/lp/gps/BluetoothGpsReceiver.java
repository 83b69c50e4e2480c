/*
 * Connects to a Bluetooth GPS over a serial-port service, reads NMEA data and passes positions to
 * the tracker through two threads sharing a queue. The reader thread (run) waits for a pending URL
 * or search request, opens the connection, splits bytes into lines and queues checksum-valid RMC
 * and GGA sentences. A second thread drains the queue into handleSentence or the tracker. Inquiry
 * and service search run through the DiscoveryListener callbacks, which fill the device list,
 * report it to the GPS screen, and on a found service store the URL and wake the reader. The
 * searching flag keeps a connect or new search from overlapping a running inquiry or service
 * search.
 */
package se.pridatra.lp.gps;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.GpsFix;

/**
 * Class to receive BT (Bluetooth) GPS position data and hand the
 * positions to the position tracker.
 */
public class BluetoothGpsReceiver extends GpsReceiver implements DiscoveryListener, Runnable {

    /**
     * Both stay null if the local Bluetooth device cannot be obtained; startInquiry and select
     * then fail inside their Throwable handlers.
     */
    private LocalDevice localDevice = null;
    private DiscoveryAgent discoveryAgent = null;

    /**
     * Rebuilt by each startInquiry with the built-in GPS entry first; deviceDiscovered appends one
     * item per found device.
     */
    private Vector devices = new Vector();
    /**
     * True while an inquiry or service search runs; the reader thread neither connects nor starts
     * a search while it is set.
     */
    private boolean searching = false;

    /**
     * Held between select and serviceSearchCompleted: the name to save and the URL found by
     * servicesDiscovered.
     */
    private String pendingDeviceName = null;
    private String serviceUrl = null;
    private StreamConnection connection = null;
    /**
     * Request for the reader thread, either a connection URL or the marker "SEARCH"; the reader
     * clears it when it takes it.
     */
    private String pendingUrl = null;

    private DataInputStream input = null;
    /**
     * Time the connection opened or the last valid sentence arrived; checkTimeout measures from
     * it.
     */
    private long lastDataTime = 0;

    /**
     * Holds sentence strings, the "DELIVER" marker or GpsFix objects; its monitor guards it and
     * wakes the processing thread.
     */
    private Vector queue = new Vector();

    /**
     * RMC sentences queued but not yet processed; the reader raises it and the processing thread
     * lowers it, both under the queue lock.
     */
    private int sentenceCount = 0;

    /**
     * Creates a receiver used only for device discovery.
     */
    private BluetoothGpsReceiver() throws BluetoothStateException, IOException {
        // Discovery-only instance with no tracker: its threads are never started, so it only runs
        // inquiry and the listener callbacks.
        super(null);
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the receiver and starts the reading and processing threads.
     */
    BluetoothGpsReceiver(PositionTracker host) throws BluetoothStateException, IOException {
        super(host);

        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
        } catch (Exception e) {
        }

        // The reader thread runs at maximum priority; the processing thread below keeps the
        // default priority.
        Thread t = new Thread(this);
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

        (new Thread() {
            public void run() {
                try {
                    // Waits only when the queue is empty and checks the size again after waking,
                    // because stop() notifies without adding anything and the loop then ends on
                    // stopped.
                    while (!stopped) {
                        Object sentence = null;
                        synchronized (queue) {
                            if (queue.size() == 0) {
                                queue.wait();
                            }
                            if (queue.size() != 0) {
                                sentence = queue.firstElement();
                                queue.removeElementAt(0);
                            }
                        }

                        if (sentence != null) {
                            try {
                                if (sentence instanceof String) {
                                    String sentenceStr = (String) sentence;
                                    // The marker hands the tracker's current last position on
                                    // again with deliver false.
                                    if (sentenceStr.equals("DELIVER")) {
                                        host.handlePositionInternal(host.lastPosition, null, null, false);
                                    } else {
                                        boolean validFix = false;

                                        // true while more RMC sentences are still queued
                                        if ((sentenceStr.startsWith("$GPRMC"))) {
                                            synchronized (queue) {
                                                // Two RMC sentences queued gives a count of 2: the
                                                // first decrements to 1 and gets true, the second
                                                // decrements to 0 and gets false.
                                                BluetoothGpsReceiver.this.sentenceCount--;
                                                validFix = (BluetoothGpsReceiver.this.sentenceCount > 0);
                                            }
                                        }

                                        // The second argument is false, so GGA sentences only
                                        // update HDOP and satellite count; the queued-RMC flag
                                        // goes in as the deliver argument.
                                        handleSentence(sentenceStr, false, validFix);
                                    }
                                } else if (sentence instanceof GpsFix) {
                                    GpsFix gpsFix = (GpsFix) sentence;
                                    host.handlePositionInternal(gpsFix, null, null, false);
                                }
                            } catch (Exception e) {
                                // An error in one item is logged with the item and the loop goes
                                // on; an error outside the per-item handler ends the thread.
                                Lightpilot.logError("[" + sentence + "]", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Lightpilot.logError("ExecThread", e);
                }
            }
        }).start();
    }

    /**
     * Walks the devices field, refreshes each entry's names, passes it to the GPS screen with its
     * selected state and reports progress i+1 of the list size; a final null entry marks the end
     * of the list.
     */
    private void reportDevices(Vector devices) {
        for (int i = 0; i < this.devices.size(); i++) {
            GpsSource gpsSource = (GpsSource) this.devices.elementAt(i);
            gpsSource.updateDisplayName();
            getScreen().onDeviceFound(gpsSource, gpsSource.isSelected());
            Lightpilot.handleDialogEvent(i + 1, this.devices.size());
        }
        getScreen().onDeviceFound(null, false);
    }

    /**
     * Starts a Bluetooth device discovery sequence.
     */
    public static boolean discover() throws BluetoothStateException, IOException {
        // Returns true when inquiry started, in which case the listener callbacks report the
        // devices later; if it fails, the list holding only the built-in entry is reported at
        // once.
        BluetoothGpsReceiver discoveryReceiver = new BluetoothGpsReceiver();
        if (!discoveryReceiver.startInquiry()) {
            discoveryReceiver.reportDevices(discoveryReceiver.devices);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks the reader thread to start a device search.
     */
    public boolean search() {
        // Returns false without acting when a search is already running; otherwise sets the SEARCH
        // marker and wakes the reader thread, which waits on this object.
        boolean discovering = false;
        if (!searching) {
            pendingUrl = "SEARCH";
            discovering = true;
            synchronized (this) {
                this.notify();
            }
        }
        return discovering;
    }

    /**
     * Starts device inquiry, i.e. finding devices.
     */
    private boolean startInquiry() {
        // Search devices
        searching = true;
        devices = new Vector();

        // The built-in entry carries internalAddress as its providerId, which select checks to
        // switch to the internal GPS.
        devices.addElement(new GpsSource("Innebygd GPS", internalAddress));
        try {
            // A false return from startInquiry is turned into an exception so it is logged and
            // handled like any other failure.
            if (!discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this)) {
                throw new Exception("Failed to start inquiry");
            } else {
                return true;
            }
        } catch (Throwable t) {
            // Both callers report the devices when this returns false, so they are not reported
            // here as well (that listed the built-in GPS twice).
            Lightpilot.logError("BT Error 2", t);
            searching = false;
        }
        return false;
    }

    /**
     * Sets the receiver basing on the selected device item in
     * the device list.
     */
    public void select(Object selected) {
        // Choosing the built-in entry stops this receiver, which ends both of its threads, clears
        // the saved address and name and installs InternalGps as the tracker's provider.
        final GpsSource gpsSource = (GpsSource) selected;
        if (internalAddress.equals(gpsSource.providerId)) {
            stop();
            try {
                Settings.gpsAddress = null;
                Settings.gpsName = null;
                host.provider = new InternalGps(host);
            } catch (Exception pe) {
                Lightpilot.logError("connect", pe);
            }

            return;

        } else {
            // Every entry other than the built-in one comes from deviceDiscovered, so it is a
            // BluetoothDeviceItem.
            final BluetoothDeviceItem item = (BluetoothDeviceItem) selected;
            try {
                // Skips reconnecting when this item is the saved device, a stream is open and the
                // last fix type is not 2, the value run sets when the link is lost or idle.
                if (item.isSelected() && input != null && host.lastPosition.fixType != 2) {
                    Lightpilot.logError("Already connected", null);
                } else if (searching) {
                    Lightpilot.logError("Already searching", null);
                } else {
                    setState(1);
                    RemoteDevice remoteDevice = item.device;
                    // Searches the device for the Serial Port Profile service class, short UUID
                    // 0x1101; null attribute IDs asks only for the default attributes.
                    UUID[] uuidSet = new UUID[]{new UUID(0x1101)};
                    int[] attrIDs = null;
                    serviceUrl = null;
                    pendingDeviceName = item.toString();
                    // Set first: the completion callback, which clears it, may come before
                    // searchServices returns.
                    searching = true;
                    discoveryAgent.searchServices(attrIDs, uuidSet, remoteDevice, this);
                }
            } catch (Throwable t) {
                // On any failure the search flag and state are reset; errors whose message starts
                // with "Busy" are not logged.
                searching = false;
                setState(0);
                if (t.getMessage() == null || !t.getMessage().startsWith("Busy")) {
                    Lightpilot.logError("BT Error 3", t);
                }
            }
        }
    }

    /**
     * Sets the connection URL, starts automatic reconnect sequence.
     */
    private void setConnectionUrl(String url, String deviceName) {
        // Settings are written only when the URL differs from the saved one, then the waiting
        // reader thread is woken to connect.
        setState(1);
        pendingUrl = url;
        if (!url.equals(Settings.gpsAddress)) {
            Settings.gpsAddress = url;
            Settings.gpsName = deviceName;
            this.deviceName = deviceName;
            Lightpilot.saveSettings();
        }
        synchronized (this) {
            this.notify();
        }
    }

    /**
     * Callback method when service is discovered (part of DiscoveryListener).
     */
    public void servicesDiscovered(int transId, ServiceRecord[] records) {

        try {
            // Only the first record is used, with a URL requiring neither authentication nor
            // encryption and not requiring the master role; a later callback overwrites an earlier
            // one.
            serviceUrl = records[0].getConnectionURL(0, false);
        } catch (Throwable e) {
            Lightpilot.logError("servicesDiscovered", e);
        }
    }

    /**
     * Callback method when service discovery is completed (part of DiscoveryListener).
     */
    public void serviceSearchCompleted(int transId, int respCode) {

        // Cleared before setConnectionUrl so the reader thread, once woken, is free to act on the
        // new URL.
        searching = false;

        if (serviceUrl != null) {
            setConnectionUrl(serviceUrl, pendingDeviceName);
            serviceUrl = null;
            pendingDeviceName = null;
        } else {
            try {
                // With no service found the device list is shown again so the user can pick
                // another device.
                reportDevices(devices);
            } catch (Exception e) {
                Lightpilot.logError("serviceSearchCompleted", e);
            }
            Lightpilot.showMessage("Informasjon", "No service found", null);
        }
    }

    /**
     * Callback method when device is discovered (part of DiscoveryListener).
     */
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        try {

            BluetoothDeviceItem deviceItem = new BluetoothDeviceItem(device);
            devices.addElement(deviceItem);
            // Progress is capped at 9 of 10 until inquiryCompleted reports; with 12 devices found
            // it still shows 9.
            Lightpilot.handleDialogEvent(Math.min(devices.size(), 9), 10);
        } catch (Throwable t) {
            Lightpilot.logError("BT Error 6", t);
        }
    }

    /**
     * Callback method when device discovery is completed (part of DiscoveryListener).
     */
    public void inquiryCompleted(int discType) {

        // Reported before searching is cleared, so the reader thread cannot start another search
        // while the list is still being sent.
        reportDevices(devices);

        searching = false;
    }

    /**
     * Main method of thread. Receives GPS position data, splits data into sentences
     * adds the sentences in a queue for processing.
     */
    public void run() {
        StringBuffer sentence = null;
        // The first pass skips the wait, so the saved device is tried as soon as the thread
        // starts.
        boolean connectWait = true;
        byte[] data = new byte[1024];
        while (!stopped) {
            try {
                if (input == null) {
                    if (connectWait) {
                        connectWait = false;
                    } else {
                        synchronized (this) {
                            // Sleeps up to 10 seconds or until search or setConnectionUrl calls
                            // notify.
                            this.wait(10000);
                        }
                    }
                    if (stopped) {
                        return;
                    }
                    if (input == null && pendingUrl == null && !searching) {
                        // Idle reconnect to the saved device; if no address is saved, pendingUrl
                        // stays null and the loop waits again.
                        pendingUrl = Settings.gpsAddress;
                        deviceName = Settings.gpsName;
                        // With no drive thread running, the lost link is shown by marking the last
                        // position as fix type 2 and queueing a delivery.
                        if (host.driveThread == null || !host.driveThread.isRunning()) {
                            host.lastPosition.fixType = 2;
                            synchronized (queue) {
                                queue.addElement("DELIVER");
                                queue.notify();
                            }
                        }
                    }
                }

                if (pendingUrl != null && !searching) {
                    // Any old stream and connection are closed before a new request; a close that
                    // throws, including on a null input, is ignored.
                    if (connection != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                        }

                        try {
                            connection.close();
                        } catch (Exception e) {
                        }

                        input = null;
                        connection = null;
                    }
                    try {
                        if (pendingUrl.equals("SEARCH")) {
                            pendingUrl = null;
                            if (!startInquiry()) {
                                reportDevices(devices);
                            }
                        } else {
                            setState(1);
                            String url = pendingUrl;
                            // Cleared before opening, so a failed open is not retried until the
                            // next idle round reads the saved address again.
                            pendingUrl = null;

                            connection = (StreamConnection) Connector.open(url);
                            // Starts the 10-second timeout window at connect time, before any data
                            // arrives.
                            lastDataTime = System.currentTimeMillis();

                            input = new DataInputStream(((InputConnection) connection).openInputStream());
                            // A fresh buffer per connection drops any partial line from an earlier
                            // stream.
                            sentence = new StringBuffer(200);
                        }
                    } catch (Exception e) {
                        Lightpilot.logError("Failed to connect", e);
                        setState(0);
                    }
                }
                if (input != null) {
                    int byteCount = input.read(data, 0, 1024);
                    if (byteCount == -1 || byteCount == 0) {
                        // End of stream and empty reads both become an IOException whose message
                        // the handler below logs as a shutdown.
                        throw new IOException("SymbianOS error = -36");
                    }
                    for (int i = 0; i < byteCount; i++) {
                        // Each byte is taken as one character, carriage returns are dropped, and a
                        // line feed ends a sentence only when the buffer is not empty.
                        char c = (char) data[i];
                        if (c != '\r') {
                            if (c == '\n' && sentence.length() > 0) {
                                String sentenceStr = sentence.toString();
                                // Only RMC and GGA sentences are queued; other types, including
                                // GSV, are dropped here.
                                if (sentenceStr.startsWith("$GPRMC") || sentenceStr.startsWith("$GPGGA")) {
                                    if (verifyChecksum(sentenceStr)) {
                                        // Only a valid sentence renews lastDataTime, so a device
                                        // sending bad data still times out.
                                        lastDataTime = System.currentTimeMillis();
                                        synchronized (queue) {
                                            if (sentenceStr.startsWith("$GPRMC")) {
                                                sentenceCount++;
                                            }
                                            queue.addElement(sentenceStr);
                                            queue.notify();
                                        }
                                    } else {
                                        Lightpilot.logMessage("Checksum failed:" + sentenceStr);
                                    }
                                }
                                sentence = new StringBuffer(100);
                            } else {
                                // A line longer than 200 characters is discarded; the character
                                // that found the buffer full is dropped too.
                                if (sentence.length() > 200) {
                                    Lightpilot.logError("Buffer overflow", null);
                                    sentence = new StringBuffer();
                                } else {
                                    sentence.append(c);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                try {
                    // Any failure marks the fix lost, queues a delivery, closes and nulls the
                    // stream and connection, so the next pass goes back to waiting and
                    // reconnecting.
                    host.lastPosition.fixType = 2;
                    synchronized (queue) {
                        queue.addElement("DELIVER");
                        queue.notify();
                    }
                } catch (Throwable e) {
                    Lightpilot.logError("GPS Error 2", e);
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable e) {
                        Lightpilot.logError("GPS Error 3", e);
                    }
                    input = null;
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (Throwable e) {
                        Lightpilot.logError("GPS Error 3", e);
                    }
                    connection = null;
                }
                String msg = t.getMessage();
                if (msg != null && msg.startsWith("SymbianOS error = -36")) {
                    Lightpilot.logError("BT shutdown", null);
                } else {
                    Lightpilot.logError("GPS Error", t);
                }
            }
        }
        // After stop the handles are closed; a null handle throws inside the try and is ignored.
        try {
            input.close();
            input = null;
        } catch (Throwable t) {
        }
        try {
            connection.close();
            connection = null;
        } catch (Throwable t) {
        }
    }

    /**
     * Checks if the connection has timed out.
     */
    public void checkTimeout() {
        // Needs to be called periodically from outside; more than 10 seconds since the last valid
        // sentence closes the link, and with input null the reader falls back to waiting and
        // reconnecting.
        if (input != null && (System.currentTimeMillis() - lastDataTime > 10000)) {
            closeConnection();
        }
    }

    /**
     * Closes the connection.
     */
    private void closeConnection() {
        Lightpilot.logError("close connection", null);
        try {
            input.close();
        } catch (Exception e) {
        }
        input = null;
        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    /**
     * Queues a delivery of the last position.
     */
    public void deliver() {
        // Queued instead of handed to the tracker directly, so the delivery runs on the processing
        // thread in order with pending sentences.
        synchronized (queue) {
         queue.addElement("DELIVER");
         queue.notify();
        }
    }

    /**
     * Stops the receiver
     */
    public void stop() {
        // Notifies the queue so the processing thread wakes and sees stopped; the reader thread
        // stops after its current wait or read.
        super.stop();
        synchronized (queue) {
            queue.notify();
        }
    }

}
