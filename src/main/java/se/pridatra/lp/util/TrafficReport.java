/*
 * Holds the traffic messages for either an area, given by a bounding box, or a route, given by an
 * id, and loads them from a data stream in read. The accessors, type filter and alerting all work
 * on the list that read builds. checkAlerts takes the distance travelled along the route, drops
 * passed messages, sets selectedMessage to the closest one ahead and may show one popup. Expired
 * messages are pruned on read, checkAlerts and hashCode, so the count can shrink between calls.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gui.BaseMenu;
import se.pridatra.lp.gui.PopupDialog;
import se.pridatra.lp.gui.WidgetScreen;

public class TrafficReport {
    public static long HOUR_MS = 3600000;
    public static long SHORT_MS = 120000;
    public static long MINUTE_MS = 60000;

    private Vector messages = null;

    public TrafficMessage selectedMessage = null;

    private int types = 0;
    private long loadedAt = 0;
    private long pruneAt = 0;
    /**
     * Left at -1 by the area constructor; read treats any other value as a route report.
     */
    public int id = -1;
    public RouteSegment[] segments = null;
    public int routeId = -1;
    public long validUntil = 0;
    private BoundingBox owner = null;
    public int region = 0;

    public String title = null;
    public String description = null;
    public byte level = 0;
    public String location = null;
    public String source = null;
    public int delayMinutes = 0;
    public int priority = 0;
    public int lengthMeters = 0;
    public int extraCount = 0;

    public TrafficReport(BoundingBox owner, int region, int types) {
	this.owner = owner;
	this.region = region;
	this.types = types;
    }

    public TrafficReport(int routeId, int types) {
	this.id = routeId;
	this.types = types;
    }

    /**
     * A leading flag is handed to each message. Route reports then carry route id, validity,
     * segments and an optional detail block before the shared message count, while area reports go
     * straight to the count.
     */
    public void read(DataInputStream stream, DataReader reader) throws IOException {
	boolean oldProtocol = stream.readBoolean();
	boolean isRoute = id != -1;
	loadedAt = System.currentTimeMillis();

	if(isRoute) {
	    this.routeId = stream.readInt();
	    short validity = stream.readShort();
	    // Validity is in seconds with a floor of 60: a value of 30 is logged and used as 60,
	    // giving validUntil = loadedAt + 60000.
	    if(validity < 60) {
		Lightpilot.logMessage("Wrong validity " + validity);
		validity = 60;
	    }

	    this.validUntil = loadedAt + 1000 * validity;
	    short cnt = stream.readShort();
	    this.segments = new RouteSegment[cnt];
	    for(int c = 0; c < cnt; c++)
		this.segments[c] = new RouteSegment(stream);

	    if(stream.readBoolean()) {
		this.title = reader.readText(stream);
		this.description = reader.readString(stream);
		this.level = stream.readByte();
		this.location = reader.readString(stream);
		this.source = reader.readString(stream);
		this.delayMinutes = stream.readInt();
		this.priority = stream.readShort();
		this.lengthMeters = stream.readInt();
		this.extraCount = stream.readInt();
		RequestLoader.bytesTransferred += 15;
	    }

	    RequestLoader.bytesTransferred += 9;
	} else {
	    // Area reports stay valid for 24 hours.
	    this.validUntil = loadedAt + 24 * 60 * 60 * 1000;
	}

	short count = stream.readShort();
	RequestLoader.bytesTransferred += 3;
	messages = new Vector(count);
	if(count > 0) {
	    for(int c = 0; c < count; c++)
		messages.addElement(new TrafficMessage(stream, reader, loadedAt, oldProtocol, isRoute));

	}

	pruneExpired();
    }

    public int getCount() {
	return messages.size();
    }

    public TrafficMessage messageAt(int index) {
	return (TrafficMessage) messages.elementAt(index);
    }

    public TrafficMessage messageById(int id) {
	int cnt = messages.size();
	for(int c = 0; c < cnt; c++) {
	    TrafficMessage msg = messageAt(c);
	    if(msg.messageId == id)
		return msg;
	}

	return null;
    }

    /**
     * A route box grows from each message's locations and the last GPS position, so with no
     * messages it holds only that position.
     */
    public BoundingBox getBounds() {
	if(owner != null)
	    return owner;

	BoundingBox routeBox = new BoundingBox();
	int msgCount = getCount();
	for(int c = 0; c < msgCount; c++)
	    routeBox.includeBox(messageAt(c).toLocationSet());

	routeBox.includePoint(Lightpilot.gpsTracker.lastPosition);
	return routeBox;
    }

    public int getTypes() {
	return types;
    }

    /**
     * Narrows to a subset of the loaded types by removing non-matching messages; a request with
     * any bit not already loaded fails and changes nothing. With 0x6 loaded, requesting 0x2
     * filters and requesting 0x8 returns false.
     */
    public boolean restrictTypes(int types) {
	if(this.types == types)
	    return true;
	if((types & (~this.types)) > 0)
	    return false;
	int cnt = getCount();
	for(int c = 0; c < cnt; c++) {
	    if(!messageAt(c).matchesType(types)) {
		messages.removeElementAt(c);
		c--;
	    }

	    this.types = types;
	}

	return true;
    }

    public boolean isFresh() {
	// Any type bit inside this mask shortens freshness from an hour to two minutes.
	long timeout = (types & 0xffed) > 0 ? TrafficReport.SHORT_MS : HOUR_MS;
	return System.currentTimeMillis() - loadedAt < timeout;
    }

    /**
     * An expiry of 0 means the message never expires; others at or before now are removed, and the
     * index steps back so the element shifted into slot c is still checked.
     */
    private boolean pruneExpired() {
	long time = System.currentTimeMillis();
	if(time > pruneAt) {
	    int cnt = getCount();
	    long newPrune = Long.MAX_VALUE;
	    for(int c = 0; c < cnt; c++) {
		long validTill = messageAt(c).expiry;
		if(validTill != 0) {
		    if(validTill <= time) {
			messages.removeElementAt(c);
			c--;
			cnt--;
		    } else {
			if(newPrune > validTill)
			    newPrune = validTill;
		    }
		}

	    }

	    return false;
	}

	return true;
    }

    public boolean checkAlerts(int travelled) {
	// Expired messages are dropped before the count is taken, so the loop's count stays right.
	pruneExpired();
	int cnt = getCount();
	cnt = Math.min(cnt, 3);
	boolean shownAlert = false;
	TrafficMessage closest = null;
	for(int c = 0; c < cnt; c++) {
	    TrafficMessage msg = messageAt(c);
	    // Only the first three messages are examined; one whose endDist is behind travelled has
	    // been passed and is removed.
	    if(msg.endDist < travelled) {
		messages.removeElementAt(c);
		c--;
		cnt--;
	    } else {
		// With startDist 5000 and travelled 4200, dist is 800, so an xOffset above 800 makes it
		// the closest and a yOffset above 800 triggers the alert.
		int dist = msg.startDist - travelled;
		if(dist < msg.xOffset && closest == null)
		    closest = msg;
		if(msg.yOffset != 0 && dist < msg.yOffset) {
		    // Only one popup is shown per call, but every message in alert range has yOffset
		    // cleared so it does not alert again on later calls.
		    if(!shownAlert) {
			Lightpilot.alerter.sendRequest((byte) 55, (byte) 0);
			PopupDialog dialog = new PopupDialog(msg.getTypeName(), msg.summary, "Vis", "Avbryt",
				Lightpilot.getScreen(0), (short) 91, (short) -1,
				(short) -1, null);
			dialog.subtitle = "popupInfo";
			dialog.payload = msg;
			dialog.setTimeout(10000L);
			TextPanel content = new TextPanel(WidgetScreen.textFont, BaseMenu.getDefaultWidth()
				- 10 - WidgetScreen.scrollbarThickness);
			int color = Palette.colors[8];
			int pad = 10;
			content.wrapText("Avstand:", WidgetScreen.boldFont, color, 0);
			content.addCentered("car", pad);
			content.addMessage(msg);
			content.addSpacing(10);
			content.wrapText("Beskrivelse:", WidgetScreen.boldFont, color, 0);
			content.addText(msg.summary, pad);
			content.centered = false;

			dialog.addContent(content, 0);
			Lightpilot.showOverlay(dialog);

			shownAlert = true;
		    }
		    msg.yOffset = 0;
		}

	    }
	}

	selectedMessage = closest;
	return shownAlert;
    }

    public int hashCode() {
	pruneExpired();

	// Changes when the report is reloaded or its types change; a pruneAt of Long.MAX_VALUE counts
	// as zero.
	return (int) (loadedAt + types + (pruneAt == Long.MAX_VALUE ? 0 : pruneAt));
    }

    public String toString() {
	return MathUtil.fillPlaceholder("%1 trafikkmeldinger", Integer.toString(getCount()));
    }

    public String getMapLabel() {
	return "Vis på kartet";
    }

    /**
     * read must run again before getCount or any message accessor, since the list is dropped.
     */
    public void clear() {
	messages = null;
	selectedMessage = null;
    }

}
