/*
 * A selectable list entry for one GPS device, identified by a provider id, that checks whether the
 * address saved in Settings refers to it and draws an internal-receiver or Bluetooth icon.
 * updateDisplayName has to run before the entry is shown. It sets displayName from the id, with
 * null for the internal receiver, and refreshes current. A current entry reports itself inactive
 * and shows a fixed label instead of its name.
 */
package se.pridatra.lp.gps;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Settings;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.WidgetItem;

/**
 * A selectable GPS source.
 */
public class GpsSource implements WidgetItem {

    protected String label;
    public String displayName;
    public String providerId = null;
    public boolean current = false;

    protected GpsSource() {
    }

    public GpsSource(String displayName, String providerId) {
        this.label = displayName;
        this.providerId = providerId;
    }

    public boolean isSelected() {
        // The saved address may be the id itself, as for the built-in GPS.
        return Settings.gpsAddress != null && providerId != null && Settings.gpsAddress.indexOf(providerId) >= 0;
    }

    public boolean isInternal() {
        return GpsReceiver.internalAddress.equals(providerId);
    }

    public void paint(Graphics g, int x, int y, int totalWidth) {
        MathUtil.drawIcon(g, x, y, isInternal() ? "internalGps" : "bluetooth", totalWidth);
    }

    public boolean isFocusable() {
        return false;
    }

    public short getKind() {
        return -1;
    }

    public String getLabel() {
        return current ? "Nåværende GPS" : displayName;
    }

    public String getDetail() {
        return null;
    }

    public boolean isActive() {
        return !current;
    }

    public void updateDisplayName() {
        try {
            if (providerId != null && providerId.equals(GpsReceiver.internalAddress)) {
                displayName = null;
            } else {
                displayName = providerId;
            }
            this.current = isSelected();
        } catch (Exception e) {
            // On failure only the label returned by toString is cleared; displayName and current
            // keep their earlier values.
            label = null;
        }
    }

    public String toString() {
        return label;
    }

    public int getIndex() {
        return 2;
    }
}
