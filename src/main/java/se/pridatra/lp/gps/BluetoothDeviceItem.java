/*
 * Wraps a discovered Bluetooth device as a GPS source in the device list. updateDisplayName sets
 * the display name to the device address, the label to its friendly name or else the address, and
 * the current flag from isSelected.
 */
package se.pridatra.lp.gps;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;

import se.pridatra.lp.Settings;

public class BluetoothDeviceItem extends GpsSource {

    public RemoteDevice device;

    public BluetoothDeviceItem(RemoteDevice device)
            throws IOException {
        this.device = device;
    }

    public boolean isSelected() {
        String gpsAddress = device.getBluetoothAddress();
        // The address counts only when found after index 0 of the saved connection URL, so a match
        // at the very start is treated as not selected.
        return (Settings.gpsAddress != null && Settings.gpsAddress.indexOf(gpsAddress) > 0);
    }

    public void updateDisplayName() {
        try {
            this.displayName = device.getBluetoothAddress();
            // Check if selected
            this.current = isSelected();
            // Name from device
            this.label = device.getFriendlyName(false);
            if(this.label == null || this.label.trim().equals("")) {
                this.label = this.displayName;
            }
        } catch (Exception e) {
            // Any failure reading the address or name leaves the label null.
            this.label = null;
        }
    }

}
