/*
 * Represents one search hit read from a server response, extending Destination with a label, a
 * description, a selected flag and an icon taken from its parent result's shared image table.
 * read() keeps the previous name, label, description, website and phone whenever the stream omits
 * them. paint falls back to Destination's type icons when there is no image.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.RequestLoader;

public class ResultItem extends Destination {

    public ResultItem() {
        parent = null;
        label = null;
        description = null;
        icon = null;
        selected = false;
        // Runs after Destination's constructor has set kind to 1.
        kind = 0;
    }

    public ResultItem(SearchResult parent, DataInputStream in, DataReader reader, Image images[]) throws IOException {
        this.parent = null;
        label = null;
        description = null;
        icon = null;
        selected = false;
        this.parent = parent;
        read(in, reader, images);
    }

    public void read(DataInputStream in, DataReader reader, Image images[]) throws IOException {
        // A true flag gives kind 0, false gives 1.
        kind = in.readBoolean() ? (byte) 0 : (byte) 1;
        key = reader.readString(in);
        String newName = reader.readOptionalString(in);
        name = newName != null ? newName : name;
        // in.read() returns -1 at the end of the stream, and like any out-of-range index that
        // leaves the icon null.
        int iconIndex = in.read();
        if (images != null)
            icon = iconIndex >= 0 && iconIndex < images.length ? images[iconIndex] : null;
        String newLabel = reader.readOptionalString(in);
        label = newLabel != null ? newLabel : label;
        String newDesc = reader.readOptionalString(in);
        description = newDesc != null ? newDesc : description;
        String newWebsite = reader.readOptionalString(in);
        website = newWebsite != null ? newWebsite : website;
        // The type is read as a short and narrowed to a byte.
        type = (byte) in.readShort();
        String newPhone = reader.readOptionalString(in);
        phone = newPhone != null ? newPhone : phone;
        address = reader.readString(in);
        if (in.readBoolean())
            locationRef = new Address(in, reader);
        if (in.readBoolean()) {
            int lat = in.readInt();
            int lon = in.readInt();
            position = new GeoPoint(lat, lon);
            RequestLoader.bytesTransferred += 8;
        }
        selected = in.readBoolean();
        // 7 counts the fixed bytes: kind (1), icon index (1), type (2), and the three booleans for
        // Address, position and selected.
        RequestLoader.bytesTransferred += 7;
    }

    public void paint(Graphics g, int x, int y, int anchor) {
        if (icon != null)
            g.drawImage(icon, x, y, anchor);
        else
            super.paint(g, x, y, anchor);
    }

    public int getLevel() {
        // An item with no parent reports 0.
        return parent != null ? parent.count : 0;
    }

    private SearchResult parent;
    public String label;
    public String description;
    private Image icon;
    public boolean selected;
}
