/*
 * Holds one group of Destination results in the order set by sortOrder. Groups come from a Vector,
 * from a stream of traffic signs (type 7, with shared icons, an optional center and radius, and an
 * expiry), or from a stream of address matches (type 3). Each stream constructor sorts before
 * building anything that depends on order. findNearby checks the visible signs against a GPS fix,
 * and buildIndex caches their bounding box.
 */
package se.pridatra.lp.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.localsearch.TrafficSign;

public class ResultGroup
{
	public int type = 0;
	public String name = null;
	protected Destination[] items = null;
	public long expiresAt = 0; // 0 or absolute expiry time in ms
	protected BoundingBox index = null;
	public Destination parent = null;
	public int sortOrder = 0;
	public int ownerId = -1;
	/**
	 * Signs whose signType is 1: the items array itself when all are, a compacted copy when only
	 * some are, and null when none are or when the group was not read as signs.
	 */
	private Destination[] visibleItems = null;
	public GeoPoint center = null;
	public int radius = 0;
	public boolean wideRange = false;
	public int count = 0;
	public int version = 0;
	public Destination selected = null;
	public String description = null;
	protected Image icon = null;
	
	public ResultGroup() {}
	
	public ResultGroup(int type, Vector items) {
		this.type = type;
		int n = items.size();
		this.items = new Destination[n];
		for (int i = 0; i < n; i++) {
			this.items[i] = (Destination)items.elementAt(i);
		}
	}
	
	public ResultGroup(Destination parent, DataInputStream stream, DataReader dr) throws IOException {
		this.parent = parent;
		// read returns -1 at end of stream, so a missing icon count is rejected before any
		// allocation.
		int n = stream.read();
		if (n < 0) throw new IOException("unexpected end of stream");
		Image[] icons = new Image[n];
		for (int i = 0; i < n; i++) {
			int length = stream.readShort();
			if (length < 0) throw new IOException("invalid icon length: " + length);
			byte[] bytes = new byte[length];
			stream.readFully(bytes);
			icons[i] = Image.createImage(new ByteArrayInputStream(bytes));
			RequestLoader.bytesTransferred += 2 + bytes.length;
		}
		// -1 means the group has no icon; any other value must index an icon just read.
		byte iconIndex = stream.readByte();
		if (iconIndex != -1 && (iconIndex < 0 || iconIndex >= n)) {
			throw new IOException("invalid icon index: " + iconIndex);
		}
		this.icon = iconIndex == -1 ? null : icons[iconIndex];
		
		int total = stream.readShort();
		if (total < 0) throw new IOException("invalid item count: " + total);
		this.ownerId = stream.readInt();
		// Passed as the camera flag to each TrafficSign read below.
		boolean camera = this.ownerId != -1;
		byte hasCenter = stream.readByte();
		// 1 reads center and radius; 2 or more also sets wideRange.
		if (hasCenter > 0) {
			this.wideRange = hasCenter > 1;
			int lat = stream.readInt();
			int lon = stream.readInt();
			this.center = new GeoPoint(lat, lon);
			this.radius = stream.readInt();
			RequestLoader.bytesTransferred += 12;
		}
		byte flags = stream.readByte();
		this.expiresAt = stream.readShort();
		// The stream gives seconds from now and 0 means no expiry. Example: 60 becomes current
		// time plus 60000 ms.
		if (this.expiresAt != 0) this.expiresAt = System.currentTimeMillis() + this.expiresAt * 1000;
		this.name = dr.readString(stream);
		this.description = dr.readText(stream);
		this.items = new TrafficSign[total];
		this.type = 7;
		boolean allVisible = true;
		int nVisible = 0;
		for (int i = 0; i < total; i++) {
			TrafficSign sign = new TrafficSign(this, stream, dr, camera, flags, icons);
			this.items[i] = sign;
			boolean visible = sign.signType == 1;
			allVisible &= visible;
			if (visible) nVisible++;
		}
		
		// Sorting before the visible copy is built keeps that copy in sorted order; later
		// setSortOrder calls re-sort a shared array but not a compacted copy.
		setSortOrder(Settings.sortOrder);
		// With zero signs allVisible stays true, so visibleItems becomes the empty items array,
		// not null.
		if (allVisible) {
			this.visibleItems = this.items;
		} else if (nVisible > 0) {
			this.visibleItems = new Destination[nVisible];
			int k = 0;
			for (int i = 0; i < total; i++) {
				TrafficSign ts = (TrafficSign)this.items[i];
				// Copied by the same test (signType) they were counted by, so the array is full.
				if (ts.signType == 1) this.visibleItems[k++] = ts;
			}
		}
		RequestLoader.bytesTransferred += 10;
	}
	
	public ResultGroup(DataInputStream stream) throws IOException {
		DataReader r = new DataReader(true, true);
		int total = stream.readShort();
		if (total < 0) throw new IOException("invalid item count: " + total);
		this.type = 3;
		this.version = stream.readShort();
		int preSelected = stream.readShort();
		this.description = r.readText(stream);
		this.items = new Destination[total];
		for (int i = 0; i < total; i++) {
			Address address = new Address(stream, r);
			String phone = r.readString(stream);
			String matchName = r.readString(stream);
			int lat = stream.readInt();
			int lon = stream.readInt();
			this.items[i] = new Destination((byte) 3, phone, address, new GeoPoint(lat, lon));
			this.items[i].customName = matchName;
		}
		// Selection is held as an object, so the sort below does not move it; an out-of-range
		// index such as -1 leaves nothing selected.
		this.selected = (preSelected >= 0 && preSelected < total) ? this.items[preSelected] : null;
		setSortOrder(this.sortOrder);
		RequestLoader.bytesTransferred += 6 + total * 8;
	}
	
	public int size() {
		return this.items.length;
	}
	
	public Destination getItem(int index) {
		return this.items[index];
	}
	
	public BoundingBox buildIndex() {
		// Computed once; items without a position are skipped, and if none has one the index stays
		// null and the loop runs again on the next call.
		if (this.index == null) {
			BoundingBox b = new BoundingBox();
			boolean empty = true;
			for (int i = 0, n = this.items.length; i < n; i++) {
				GeoPoint p = this.items[i].position;
				if (p != null) {
					b.includePoint(p);
					empty = false;
				}
			}
			if (!empty) this.index = b;
		}
		return this.index;
	}
	
	public void setSortOrder(int order) {
		this.sortOrder = order;
		MathUtil.sortArray(this.items, order);
	}
	
	public String toString() {
		// Sign groups always show the count, with their name as suffix when set; other named
		// groups show just the name, and unnamed types 0 and 1 add their word as suffix.
		if (this.name != null && this.type != 7) return this.name;
		String n = Integer.toString(this.items.length);
		String suffix = null;
		if (this.type == 1) {
			suffix = "bedrifter";
		} else if (this.type == 0) {
			suffix = "personer";
		} else if (this.type == 7) {
			suffix = this.name;
		}
		return suffix == null ? MathUtil.fillPlaceholder("%1 funnet", n) : MathUtil.fillPlaceholders("%1 %2 funnet", n, suffix);
	}
	
	public String getMapLabel() {
		return this.sortOrder == 1 ? "Vis på kartet" :
				this.sortOrder == 0 ? "Vis på kartet" : "Vis kart";
	}
	
	public int remainingRadius(GeoPoint myPosition) {
		// Needs center, which only the sign stream sets, and only when its center flag is
		// positive; gives -1 once outside the radius.
		int r = this.radius - myPosition.distanceTo(this.center);
		return r < 0 ? -1 : r;
	}
	
	public int[] findNearby(GpsFix myPosition) {
		if (this.visibleItems == null) return null;
		
        // The deltas are signed, so this quick filter only skips signs at least this far north or
        // east of the fix; the radius check below limits the rest.
        int maxLonDiff = 2000;
        int maxLatDiff = 500;
        for (int i = 0; i < this.visibleItems.length; i++) {
            Destination ts = this.visibleItems[i];
            int dLat = ts.position.lat - myPosition.lat;
            int dLon = ts.position.lon - myPosition.lon;
            if (dLat >= maxLatDiff || dLon >= maxLonDiff) continue;
            String carea = ts.key;
            if (carea == null) continue;
            try {
                // key layout: type#accuracy#radius#angle pairs separated by ','
                AddressList parts = new AddressList(carea, '#');
                int type = parts.nextInt();
                // Only key types 1 and 2 can match; a key that fails to parse is logged and
                // skipped without stopping the scan.
                if (type == 1 || type == 2) {
					int minAccuracy = parts.nextIntOrDefault(30);
					// Speed is divided by 10 and compared against the key's accuracy less 3;
					// with the default 30 speed must exceed 270.
					if (myPosition.speed / 10 > minAccuracy - 3) {
						int maxRadius = parts.nextIntOrDefault(500);
						int myRadius = myPosition.distanceTo(ts.position);
						if (myRadius < maxRadius) {
							String angleData = parts.nextToken();
							AddressList angleList = new AddressList(angleData, ',');
							boolean found = false;
							// For each from/to pair, the fix's angle distance to from must be
							// under to, and its angle distance to the bearing toward the sign must
							// be under the smaller of to and 90.
							while (angleList.hasMoreTokens()) {
								int fromAngle = angleList.nextInt();
								int toAngle = angleList.nextInt();
								int diff = myPosition.angleDistance(fromAngle);
								if (diff < toAngle) {
									diff = myPosition.angleDistance(myPosition.rawBearingTo(ts.position));
									if (diff < Math.min(toAngle, 90)) {
										found = true;
										break;
									}
								}
							}
							if (found) {
								// The first match ends the scan, returning key type, the accuracy
								// value from the speed check, and the distance in meters.
								return new int[] {type, minAccuracy, myRadius};
							}
						}
					}
                }
            } catch (Exception e) {
            	Lightpilot.logError("cam", e);
            }
        }
        return null;
	}
	
	public String getTypeName() {
		// A name overrides the type words; types other than 0 and 1 share one fixed label.
		if (this.name != null) return this.name;
		switch (this.type) {
			case 0: return MathUtil.capitalize("personer");
			case 1: return MathUtil.capitalize("bedrifter");
			default: return "POIer";
		}
	}
}
