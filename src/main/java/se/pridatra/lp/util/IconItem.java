/*
 * Reads a list entry with a title, an icon and two texts from a binary stream. It exposes the
 * entry through the widget item interface as a non-focusable, inactive item. The icon comes from a
 * one-byte index into a shared image array, and paint draws nothing when no image is set.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.widget.WidgetItem;

public class IconItem implements WidgetItem {
    public String title;
    public Image icon;
    public String subtitle;
    public String detail;
    
    public IconItem(DataInputStream din, DataReader reader, Image[] icons) throws IOException {
        title = reader.readString(din);
        // This is an unsigned byte, 0..255, and must be a valid index whenever icons is non-null;
        // only this byte is added to the transfer counter.
        int iconIndex = din.read();
        icon = icons == null? null: icons[iconIndex];
        subtitle = reader.readString(din);
        detail = reader.readString(din);        
        RequestLoader.bytesTransferred += 1;
    }

    public void paint(Graphics g, int x, int y, int dir) {
        if (icon != null)
            g.drawImage(icon, x, y, dir);
    }

    public int getIndex() {
        return 2;
    }

    public short getKind() {
        return 1;
    }

    public boolean isFocusable() {
        return false;
    }

    public String toString() {
        return title;
    }

    public String getLabel() {
        return subtitle;
    }

    public String getDetail() {
        return null;
    }

    public boolean isActive() {
        return false;
    }
}
