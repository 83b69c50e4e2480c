/*
 * Holds the user's favourite destinations in memory and in record 3 of the record store. It keeps
 * a sorted list of live items, a list of pending deletes for items the server knows, and a recent
 * list capped at 20. Every method that changes the lists saves the whole record at once; load
 * reads the same layout back, and both do nothing unless ownerName is null. getChangedItems,
 * mergeFromServer and markSynced carry the exchange with a server: local edits and pending deletes
 * go out, the server's answer is merged and summed up as text, and pendingSync is set by a merge
 * and cleared by markSynced.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;

public class DestinationList {
    
    private Vector items;                                       // Destination
    /**
     * Items removed locally while shared. They are written with visible set, so load sorts them
     * back here; getChangedItems sends them, and the next merge clears them.
     */
    private Vector deletedItems;                                // Destination
    /**
     * Newest first, at most 20 entries; on load, entries with id 0 are placed here with type 5.
     */
    public Vector recentItems;                                  // Destination
    
    /**
     * Set by mergeFromServer, cleared by markSynced, and stored in the record header.
     */
    private boolean pendingSync;
    
    // The next id to use for new items
    private int nextId;
    
    // NOTE: If non-null, the list is neither loaded from nor saved to the record store
    public String ownerName;
    
    public DestinationList() {
        this.items = new Vector();
        this.deletedItems = new Vector();
        this.recentItems = new Vector();
        this.pendingSync = false;
        this.nextId = 1;
        this.ownerName = null;
    }
    
    /**
     * Record layout: "DIS", one version digit, pendingSync, nextId, a short count, the entries,
     * then an optional received section. Versions 5 to 7 use a different DataReader. A wrong
     * header or a version below 5 throws inside the try, which leaves items empty and pendingSync
     * false. A missing record returns with items empty.
     */
    public void load() throws IOException {
        if(this.ownerName == null) {
            this.items = new Vector();
            byte[] data = Lightpilot.readRecord(3);
            if(data == null) return;
            try {
                DataInputStream in = 
                    new DataInputStream(new ByteArrayInputStream(data));
                DataReader dr = new DataReader(false);
                byte[] headerBytes = new byte[3];
                in.readFully(headerBytes);
                String header = new String(headerBytes, "ISO-8859-1");
                // The version is a single ASCII digit, so '8' gives 8.
                int version = in.read() - '0';
                if(header.equals("DIS") && version >= 5) {
                    if(version < 8) dr = new DataReader(false, false);
                } else {
                    throw new IOException("Wrong header in destinations file");
                }
                this.pendingSync = in.readBoolean();
                this.nextId = in.readInt();
                int n = in.readShort();
                for(int i = 0; i < n; i++) {
                    Destination dest = new Destination(in, dr, 0, version);
                    // Nonzero ids are favourites: received ones get type 6, the rest type 4, and a
                    // set visible flag marks a pending delete.
                    if(dest.id != 0) {
                        if("@@received".equals(dest.category)) {
                            dest.type = 6;
                        } else {
                            dest.type = 4;
                        }
                        (dest.visible ? this.deletedItems : this.items).addElement(dest);
                    } else {
                        // Recent list: convert to special type
                        dest.type = 5;
                        this.recentItems.addElement(dest);
                    }
                }
                // Read received destinations
                try {
                    // save never writes this section, so on a record it wrote this read hits the
                    // end of the data and the catch ends loading. Entries that are read go through
                    // addItem, which keeps only those with id 0, gives them the next id and saves.
                    int m = in.readShort();
                    for(int j = 0; j < m; j++) {
                        Destination dest = new Destination(in, dr, 0, version);
                        dest.type = 6;
                        dest.category = "@@received";
                        addItem(dest);
                    }
                } catch(Exception e) {
                    // Ignore a missing or truncated received section
                }
            } catch(IOException e) {
                // Any read failure drops the partial item list; deletedItems and recentItems keep
                // what was read before the failure.
                this.items = new Vector();
                this.pendingSync = false; 
            }
        }
    }
    
    public boolean isPendingSync() {
        return this.pendingSync;
    }
    
    public int size() {
        return this.items.size(); 
    }
    
    public Destination getItem(int idx) {
        return (Destination)this.items.elementAt(idx); 
    }

    /**
     * Only items without an id (0) are added: each gets nextId and a fresh timestamp, is sorted
     * into place, and is taken out of the recent list if it was there. Items that already have an
     * id are ignored.
     */
    public void addItem(Destination dest) throws IOException {
        if(dest.id == 0) {
            dest.id = this.nextId++;
            dest.touchTimestamp();
            this.items.addElement(dest);
            MathUtil.sortVector(this.items, 0);
            this.recentItems.removeElement(dest);
            this.save();
        }
    }
    
    /**
     * Unshared items are simply dropped; shared ones are kept as pending deletes so
     * getChangedItems still reports them to the server.
     */
    public void moveToDeleted(Destination dest) throws IOException {
        this.items.removeElement(dest);
        if(dest.shared) {
            // Keep as pending delete
            dest.visible = true;
            dest.touchTimestamp();
            this.deletedItems.addElement(dest);
        }
        this.save();
    }

    // Removes all destinations in the given folder
    public void removeFolder(String folder) throws IOException {
        int n = this.size();
        for(int i = 0; i < n; i++) {
            Destination dest = this.getItem(i);
            if(folder.equals(dest.category)) {
                this.items.removeElementAt(i);
                if(dest.shared) {
                    // Keep as pending delete
                    dest.visible = true;
                    dest.touchTimestamp();
                    this.deletedItems.addElement(dest);
                }
                // Removing an item shifts the later ones down one place, so the index and the
                // bound both step back to check the item now at i. Example: removing index 2 of 5
                // makes the old index 3 the new index 2, checked next with n = 4.
                i--;
                n--;
            }
        }
        this.save();
    }
    
    public int recentCount() {
        return this.recentItems.size(); 
    }
    
    /**
     * Stores a type-5 copy at the front. When 20 entries are present, the oldest (index 19) is
     * dropped first, so the size stays at 20. The contains check compares dest against the stored
     * copies, so spotting a repeat depends on Destination.equals.
     */
    public void addRecent(Destination dest) throws IOException {
        if(!this.recentItems.contains(dest)) {
            Destination copy = new Destination(dest, (byte) 5);
            int maxsize = 20;
            if(this.recentItems.size() < maxsize) {
                this.recentItems.insertElementAt(copy, 0);
            } else {
                this.recentItems.removeElementAt(maxsize - 1);
                this.recentItems.insertElementAt(copy, 0);
            }
            this.save();
        }
    }

    public void removeRecent(Destination dest) throws IOException {
        this.recentItems.removeElement(dest);
        this.save();
    }
    
    public void clearRecent() throws IOException {
        this.recentItems = new Vector();
        this.save();
    }
    
    /**
     * Writes version 8 and every entry in the order items, recent, deleted under a single count;
     * load splits them again by id and the visible flag.
     */
    public void save() throws IOException {
        if(this.ownerName == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.write("DIS".getBytes("ISO-8859-1"));
            out.write('0' + 8);
            out.writeBoolean(this.pendingSync);
            out.writeInt(this.nextId);
            int n = this.items.size();
            int r = this.recentItems.size();
            int d = this.deletedItems.size();
            // The count is written as a short because load reads it with readShort.
            out.writeShort(n + r + d);
            for(int i = 0; i < n; i++) {
                Destination dest = (Destination)this.items.elementAt(i);
                dest.write(out, 0, true);
            }
            for(int i = 0; i < r; i++) {
                Destination dest = (Destination)this.recentItems.elementAt(i);
                dest.write(out, 0, true);
            }
            for(int i = 0; i < d; i++) {
                Destination dest = (Destination)this.deletedItems.elementAt(i);
                dest.write(out, 0, true);
            }
            byte[] data = baos.toByteArray();
            Lightpilot.writeRecord(3, data, true);
        }
    }
    
    /**
     * A nonzero time marks a local edit, and merges reset it to 0; pending deletes are always
     * included.
     */
    public Vector getChangedItems() {
        Vector changedItems = new Vector();
        for(int i = 0; i < this.items.size(); i++) {
            Destination dest = (Destination)this.items.elementAt(i);
            // Only locally changed items
            if(dest.time != 0) {
                changedItems.addElement(dest);
            }
        }
        // Include pending deletes
        for(int i = 0; i < this.deletedItems.size(); i++) {
            Destination dest = (Destination)this.deletedItems.elementAt(i);
            changedItems.addElement(dest);
        }
        return changedItems;
    }

    // Returns a summary of the changes
    public String mergeFromServer(boolean replaceAll, String name, int created, int updated, int deleted, Destination[] newItems) throws IOException {
        
        // NOTE: Pending deletes are always cleared.
        this.deletedItems.removeAllElements();
        
        // Because ownerName is set first, the save calls below write the record only when name is
        // null. With replaceAll, the list becomes the server's items and nextId becomes one above
        // the highest id, so ids 3 and 7 give 8. Otherwise each server item with visible set is a
        // delete, an item whose id exists here is an update, and any other item is new. The
        // created, updated and deleted arguments appear only in the first part of the summary; the
        // second part counts what changed on the phone.
        this.ownerName = name;
        
        if(replaceAll) {
            int n = newItems.length;
            this.items.removeAllElements(); // Discard all current items
            this.nextId = 1;                // Start with id 1
            this.pendingSync = true;
            for(int i = 0; i < n; i++) {
                Destination newItem = newItems[i];
                if(newItem.id >= this.nextId) {
                    this.nextId = newItem.id + 1;
                }
                // Items from the server count as unchanged
                newItem.time = 0;
                this.items.addElement(newItem);
            }
            MathUtil.sortVector(this.items, 0);
            this.save();
            return "New list from server with " + n + " favourites received";
        } else {
            int nChanged = 0, nNew = 0, nDeleted = 0;
            for(int i = 0; i < newItems.length; i++) {
                Destination newItem = newItems[i];
                // Linear search by id; -1 means the phone has no such item.
                int idx = indexOfId(newItem.id);
                if(newItem.visible) {
                    // Delete
                    if(idx != -1) {
                        this.items.removeElementAt(idx);
                        nDeleted++;
                    }
                } else if(idx != -1) {
                    // Update
                    Destination item = this.getItem(idx);
                    // Fields are copied into the existing object, so references held elsewhere see
                    // the new values; id and type stay as they were.
                    item.setName(newItem.getName());
                    item.locationRef = newItem.locationRef;
                    item.position = newItem.position;
                    item.phone = newItem.phone;
                    item.website = newItem.website;
                    item.address = newItem.address;
                    item.category = newItem.category;
                    item.fromPhone = false;
                    nChanged++;
                } else {
                    // New destination
                    // If the item belongs to the received list,
                    // adjust the type to show the right icon.
                    if("@@received".equals(newItem.category)) newItem.type = 6;
                    // Keep nextId above the server's ids, as for a full list
                    if(newItem.id >= this.nextId) this.nextId = newItem.id + 1;
                    this.items.addElement(newItem);
                    nNew++;
                }
            }
            
            // Reset the changed flag on all items and mark them as known to the server
            int n = this.size();
            // Every remaining item is marked unchanged and shared, so a later moveToDeleted keeps
            // it as a pending delete.
            for(int i = 0; i < n; i++) {
                this.getItem(i).time = 0;
                this.getItem(i).shared = true;
            }
            this.pendingSync = true;
            MathUtil.sortVector(this.items, 0);
            this.save();
            StringBuffer buf = new StringBuffer();
            // If the flag stays false, "Ingen endringer" is appended instead.
            boolean written = false;
            buf.append("På portalen");
            buf.append(':');
            // The written flag is passed through all three calls, so "Ingen endringer" is added
            // only when all three counts are 0.
            written = this.appendCountLine(buf, deleted, "destinasjon fjernet", "destinasjoner fjernet", written);
            written = this.appendCountLine(buf, updated, "destinasjon oppdatert", "destinasjoner oppdatert", written);
            written = this.appendCountLine(buf, created, "destinasjon lagt til", "destinasjoner lagt til", written);
            if(!written) {
                buf.append("\n   ");
                buf.append("Ingen endringer");
            }
            buf.append("\n\n");
            buf.append("På telefonen");
            buf.append(':');
            // Passing false starts a new chain for the phone section.
            written = this.appendCountLine(buf, nDeleted, "destinasjon fjernet", "destinasjoner fjernet", false);
            written = this.appendCountLine(buf, nChanged, "destinasjon oppdatert", "destinasjoner oppdatert", written);
            written = this.appendCountLine(buf, nNew, "destinasjon lagt til", "destinasjoner lagt til", written);
            if(!written) {
                buf.append("\n   ");
                buf.append("Ingen endringer");
            }
            return buf.toString();
        }
    }
    
    /**
     * For n > 0, appends an indented line with n and the singular or plural text, and returns
     * true; otherwise it returns the flag it was given. Example: n = 1 gives "1 destinasjon
     * fjernet", n = 3 gives "3 destinasjoner fjernet".
     */
    private boolean appendCountLine(StringBuffer buf, int n, String singular, String plural, boolean written) {
        if(n > 0) {
            buf.append("\n   ");
            buf.append(n);
            buf.append(' ');
            buf.append(n == 1 ? singular : plural);
            written = true;
        }
        return written;
    }

    private int indexOfId(int id) {
        int n = this.size();
        for(int i = 0; i < n; i++) {
            if(this.getItem(i).id == id) return i;
        }
        return -1;
    }
    
    /**
     * Sorts with the same key 0 that addItem and the merge use.
     */
    public void sortItems() {
        MathUtil.sortVector(this.items, 0);
    }
    
    /**
     * Items with id 0 or above keep their id; every item gets a fresh timestamp before pendingSync
     * is cleared and the list saved.
     */
    public void markSynced() throws IOException {
        // Assign ids to items with a negative id
        int n = this.size();
        for(int i = 0; i < n; i++) {
            Destination dest = this.getItem(i);
            if(dest.id < 0) {
                dest.id = this.nextId++;
            }
            dest.touchTimestamp();
        }
        this.pendingSync = false;
        this.save();
    }
    
    /**
     * Checksum of positions that depends on order: each item's lat + lon is weighted by its
     * 1-based index, and items without a position add nothing. Example: (10, 20) then (1, 2) gives
     * 1·30 + 2·3 = 36; swapped, they give 3 + 60 = 63.
     */
    public int hashCode() {
        int checksum = 0;
        int n = this.size();
        for(int i = 0; i < n; i++) {
            GeoPoint c = this.getItem(i).position;
            if(c != null) {
                checksum += (i + 1) * (c.lat + c.lon);
            }
        }
        return checksum;
    }
    
    /**
     * Moves every item of the folder to newName and stamps each one, then sorts and saves once.
     */
    public void renameItems(String oldName, String newName) throws IOException {
        int n = this.size();
        for(int i = 0; i < n; i++) {
            Destination dest = this.getItem(i);
            if(oldName.equals(dest.category)) {
                dest.category = newName;
                dest.touchTimestamp();
            }
        }
        this.sortItems();
        this.save();
    }
    
}
