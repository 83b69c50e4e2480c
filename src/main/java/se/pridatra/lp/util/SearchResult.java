/*
 * Builds a group of search results from a server response. The response holds an image table, an
 * optional header with icon items, paging numbers, the ResultItems (which share the image table)
 * and a footer. read() fills the items and the inherited fields, sets sortOrder to 2 and re-sorts
 * through setSortOrder(0) when sortOnLoad is set. buildIndex computes and caches the bounding box
 * of the item positions in index. read() clears index, so each new load is measured again.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.com.RequestLoader;

public class SearchResult extends ResultGroup {

    public SearchResult(String title, String typeLabel, String query, int type, int count) {
        this.title = null;
        subtitle = null;
        this.typeLabel = null;
        extra = null;
        this.query = null;
        detail = null;
        info = null;
        note = null;
        point = null;
        origin = null;
        code = null;
        header = null;
        iconItems = null;
        footer = null;
        sortOnLoad = true;
        timestamp = 0;
        totalCount = 0;
        page = 0;
        pageCount = 0;
        this.title = title;
        this.typeLabel = typeLabel;
        this.query = query;
        this.type = type;
        this.count = count;
    }

    /**
     * Copies the descriptive fields, type and count, but not the items, images or paging numbers,
     * which keep their defaults until read() runs.
     */
    public SearchResult(SearchResult copy, String origin) {
        title = null;
        subtitle = null;
        typeLabel = null;
        extra = null;
        query = null;
        detail = null;
        info = null;
        note = null;
        point = null;
        this.origin = null;
        code = null;
        header = null;
        iconItems = null;
        footer = null;
        sortOnLoad = true;
        timestamp = 0;
        totalCount = 0;
        page = 0;
        pageCount = 0;
        title = copy.title;
        subtitle = copy.subtitle;
        typeLabel = copy.typeLabel;
        extra = copy.extra;
        query = copy.query;
        detail = copy.detail;
        info = copy.info;
        note = copy.note;
        point = copy.point;
        type = copy.type;
        count = copy.count;
        code = copy.code;
        this.origin = origin;
    }

    public void read(DataInputStream in, DataReader reader) throws IOException {
        // low bits of the load time serve as the hash code
        timestamp = (int) (0xffffL & System.currentTimeMillis());
        index = null;
        // in.read() returns -1 at the end of the stream, which becomes an EOFException. The local
        // count hides the inherited field.
        int count = in.read();
        if (count < 0)
            throw new EOFException();
        Image images[] = new Image[count];
        for (int i = 0; i < count; i++) {
            // Each image is a length-prefixed byte block, and each adds 2 plus its length to the
            // transfer count.
            int length = in.readShort();
            if (length < 0)
                throw new IOException("Invalid image length: " + length);
            byte data[] = new byte[length];
            in.readFully(data);
            images[i] = Image.createImage(new ByteArrayInputStream(data));
            RequestLoader.bytesTransferred += 2 + data.length;
        }

        // The index is a signed byte, and any value outside the image table gives no icon.
        int iconIndex = in.readByte();
        icon = iconIndex >= 0 && iconIndex < images.length ? images[iconIndex] : null;
        code = reader.readString(in);
        // A count of zero or less skips the header and icon items, leaving iconItems null, so callers
        // must check for null.
        count = in.readShort();
        if (count > 0) {
            header = reader.readOptionalString(in);
            iconItems = new IconItem[count];
            for (int i = 0; i < count; i++)
                iconItems[i] = new IconItem(in, reader, images);

        }
        sortOnLoad = in.readBoolean();
        // Set before any sorting. getMapLabel shows the count text only while sortOrder is 2.
        sortOrder = 2;
        totalCount = in.readShort();
        page = in.readShort();
        pageCount = in.readShort();
        // The item count must not be negative, since it sizes the item array.
        count = in.readShort();
        if (count < 0)
            throw new IOException("Invalid item count: " + count);
        items = new ResultItem[count];
        for (int i = 0; i < count; i++)
            items[i] = new ResultItem(this, in, reader, images);

        footer = reader.readString(in);
        // Sorting happens only after every item and the footer have been read.
        if (sortOnLoad)
            setSortOrder(0);
        // 13 counts the fixed fields: image count (1), icon index (1), icon item count (2),
        // sortOnLoad (1), and four shorts for totalCount, page, pageCount and the item count (8).
        RequestLoader.bytesTransferred += 13;
    }

    public int hashCode() {
        return timestamp;
    }

    /**
     * Builds a text such as "42 bedrifter funnet" from totalCount. Type 7 uses the server's typeLabel;
     * any other type, or a null label, gives just "42 funnet".
     */
    private String buildCountText() {
        String targetName = Integer.toString(totalCount);
        String typeText = null;
        if (type == 1)
            typeText = "bedrifter";
        else
        if (type == 0)
            typeText = "personer";
        else
        if (type == 7)
            typeText = typeLabel;
        if (typeText == null)
            return MathUtil.fillPlaceholder("%1 funnet", targetName);
        else
            return MathUtil.fillPlaceholders("%1 %2 funnet", targetName, typeText);
    }

    public String getMapLabel() {
        // While sortOrder is 2 the label is the count text, and other orders use the parent's
        // label.
        if (sortOrder == 2)
            return buildCountText();
        else
            return super.getMapLabel();
    }

    public BoundingBox buildIndex() {
        // The box is computed once and cached. A result without any positioned item caches
        // nothing, so each call scans again.
        if (index == null) {
            BoundingBox result = new BoundingBox();
            int validCount = 0;
            int skippedCount = 0;
            int itemCount = items.length;
            for (int i = 0; i < itemCount; i++) {
                ResultItem item = (ResultItem) items[i];
                GeoPoint position = item.position;
                if (position != null) {
                    result.includePoint(position);
                    validCount++;
                } else
                if (item.selected) {
                    skippedCount++;
                    if (skippedCount > itemCount / 2)
                        return null;
                }
            }

            if (validCount > 0)
                index = result;
        }
        return index;
    }

    private int timestamp;
    public int totalCount;
    public int page;
    public int pageCount;
    public String title;
    public String subtitle;
    public String typeLabel;
    public String extra;
    public String query;
    public String detail;
    public String info;
    public String note;
    public GeoPoint point;
    public String origin;
    public String code;
    public String header;
    public IconItem iconItems[];
    public String footer;
    public boolean sortOnLoad;
}
