package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.ListBox;

/**
 * Screen for picking and connecting a GPS device; the device list is filled by onDeviceFound calls
 * during discovery.
 */
public class GpsScreen2 extends BaseScreen {
    /**
     * List of available devices.
     */
    private ListBox deviceList = null;

    public GpsScreen2(MainCanvas canvas) {
        super(canvas, 2, 16);
        deviceList = new ListBox(this, 1);
        addWidget(deviceList);
        setTitle("GPS-informasjon", "settingsGps");
    }

    @Override
    public void onShow() {
        boolean hasDevice = Lightpilot.gpsTracker.getProviderName() != null;

        // The title depends on whether a device is already set, so reopening the screen offers to
        // switch devices rather than connect one.
        title = hasDevice ? "Bytt GPS" : "Koble til GPS";
        // The list is cleared on every show so devices from an earlier discovery are not listed
        // twice.
        deviceList.clear();
        Lightpilot.showOverlay(new PopupDialog(title, MathUtil.fillPlaceholder("Slå på GPS-mottaker, kontroller at Bluetooth er aktivert på din telefon og velg deretter '%1'.", "Fortsett"), "Fortsett", "Avbryt", this, (short)18, (short)0, (short)0, null));
    }

    @Override
    public boolean layoutContent() {
        int listTop = scrollbarInset + 1;
        deviceList.setBounds(0, listTop, getInnerWidth(), height - reservedHeight - listTop - 1);
        return true;
    }

    @Override
    public Vector getMenuItems() {
        Vector list = new Vector();
        list.addElement(new MenuItem("Koble til", (short)1));
        return list;
    }

    /**
     * Handles a found device, or the end of device discovery when the device
     * parameter is <code>null</code>.
     * @param device the found device, or <code>null</code> when discovery is done.
     * @param select if <code>true</code> the new device is selected.
     */
    public void onDeviceFound(Object device, boolean select) {
        // Discovery can finish after the user has left, so messages and popScreen are only issued
        // while screen 16 is current.
        boolean isVisible = Lightpilot.getCurrentScreen() == 16;

        if (device != null) {
            if (device.toString() != null) {
                if (deviceList.getItemCount() == 0) {
                    // The title changes on the first device only, when the list goes from empty to
                    // non-empty.
                    setTitle("Velg enhet", "settingsGps");
                }
                deviceList.addItem(device);
                int deviceCount = deviceList.getItemCount();
                // The first device is always selected, so "Koble til" never runs with no selection
                // while at least one device is listed.
                if (select || deviceCount == 1) {
                    deviceList.select(deviceCount - 1);
                }
                refreshDisplay(false);
            }
        } else if (deviceList.getItemCount() == 0) {
            if (isVisible) {
                Lightpilot.showMessage("Informasjon", "Ingen GPS funnet. Kontroller at Bluetooth er påslått", null);
                Lightpilot.popScreen();
            }
        } else if (isVisible) {
            Lightpilot.hideOverlay();
        }
    }

    public void onCommand(short command) {
        switch (command) {
            case 0:
                Lightpilot.popScreen();
                break;

            case 1:
            case 22:
                Lightpilot.showOverlay(new ConnectingPopup("Koble til GPS", null, false, (short)-1, null));
                // Command 30 is scheduled for 5000 ms later and closes the screen, so a connect
                // that hangs still leaves after five seconds.
                Lightpilot.dispatcher.schedule(5000L, (short)30, this);
                Object device = deviceList.getSelectedItem();
                Lightpilot.gpsTracker.sendToProvider(device);
                break;

            // Command 18 comes from the popup shown in onShow when the user picks "Fortsett".
            // searchDevices starts the device search through the provider (the built-in GPS runs
            // BluetoothGpsReceiver.discover) and is true while the search runs.
            case 18:
                if (Lightpilot.gpsTracker.searchDevices()) {
                    Lightpilot.createDialogDefault("Søker", null);
                    Lightpilot.handleDialogEvent(0, 1);
                    refreshDisplay(false);
                }
                break;

            case 30:
                if (Lightpilot.isDialogShown()) {
                    Lightpilot.hideOverlay();
                }
                Lightpilot.popScreen();
                break;

            default:
                break;
        }
    }
}
