/*
 * Holds one place: name, phone numbers, website, category, address text, an optional Address and a
 * position, with a saved id and a timestamp. It reads and writes that record on Data streams,
 * paints an icon chosen by type, and sorts either by a category/name key or by distance. open()
 * builds the context menu with buildMenu, shows it on a MapScreen or an ItemDetailScreen, and then
 * runs refresh(). The command ids placed in the menu come back through onMenuAction, and request
 * replies come back through onEvent. Sharing runs in steps: menu 148 opens a popup, its answer 133
 * asks for phone numbers under id 44, and onValueChanged sends the request.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.gui.FavouriteEditForm;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.GpsWaitScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MapScreen2;
import se.pridatra.lp.gui.MenuItem;
import se.pridatra.lp.gui.NearbySearchScreen;
import se.pridatra.lp.gui.PopupDialog;
import se.pridatra.lp.gui.RoutePlanScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.ValueListener;
import se.pridatra.lp.widget.WidgetItem;

public class Destination implements Sortable, WidgetItem, ResponseListener,
		ValueListener {

	/**
	 * Each constructor first resets every field to the same defaults: id 0 (unsaved), type 4,
	 * shown true, kind 1 and priority -1.
	 */
	public Destination() {
		id = 0;
		type = 4;
		time = 0;
		visible = false;
		shared = false;
		shown = true;
		key = null;
		kind = 1;
		name = null;
		flags = 0;
		phone = null;
		website = null;
		category = null;
		address = null;
		locationRef = null;
		position = null;
		selectedFlag = false;
		sortRank = 0;
		image = null;
		iconIndex = 0;
		extraInfo = null;
		extraText = null;
		customName = null;
		priority = -1;
	}

	/**
	 * Copies the place data but not id, time or flags, so the copy is unsaved. Position,
	 * locationRef and image are shared references, not new objects.
	 */
	public Destination(Destination source, byte type) {
		id = 0;
		this.type = 4;
		time = 0;
		visible = false;
		shared = false;
		shown = true;
		key = null;
		kind = 1;
		name = null;
		flags = 0;
		phone = null;
		website = null;
		category = null;
		address = null;
		locationRef = null;
		position = null;
		selectedFlag = false;
		sortRank = 0;
		image = null;
		iconIndex = 0;
		extraInfo = null;
		extraText = null;
		customName = null;
		priority = -1;
		this.type = type;
		name = source.getName();
		phone = source.phone;
		website = source.website;
		category = source.category;
		address = source.address;
		locationRef = source.locationRef;
		position = source.position;
		sortRank = source.sortRank;
		image = source.image;
		iconIndex = source.iconIndex;
	}

	/**
	 * Reads in the order that write() uses. Streams with a version below 6 lack sortRank, and
	 * those below 7 lack category.
	 */
	public Destination(DataInputStream in, DataReader reader, int time0,
			int ver) throws IOException {
		id = 0;
		type = 4;
		time = 0;
		visible = false;
		shared = false;
		shown = true;
		key = null;
		kind = 1;
		name = null;
		flags = 0;
		phone = null;
		website = null;
		category = null;
		address = null;
		locationRef = null;
		position = null;
		selectedFlag = false;
		sortRank = 0;
		image = null;
		iconIndex = 0;
		extraInfo = null;
		extraText = null;
		customName = null;
		priority = -1;
		// 13 counts the fixed-size bytes that are always present: the id (4), flags (1) and the
		// two coordinates (8). A saved entry adds 7 for the time int and three booleans, and
		// sortRank adds 4.
		int bytesRead = 13;
		id = in.readInt();
		if (id != 0) {
			// The stored time is relative to time0, so it is added back here.
			time = time0 + in.readInt();
			visible = in.readBoolean();
			shared = in.readBoolean();
			shown = in.readBoolean();
			bytesRead += 7;
		}
		name = reader.readOptionalString(in);
		flags = in.readByte();
		phone = reader.readOptionalString(in);
		website = reader.readOptionalString(in);
		if (ver >= 6) {
			sortRank = in.readInt();
			bytesRead += 4;
		}
		if (ver >= 7)
			category = reader.readOptionalString(in);
		address = reader.readString(in);
		if (in.readBoolean())
			locationRef = new Address(in, reader);
		// The two ints are latitude and longitude. A position is always created here, even when
		// both are 0.
		int lat = in.readInt();
		int lon = in.readInt();
		position = new GeoPoint(lat, lon);
		if (reader.countBytes)
			RequestLoader.bytesTransferred += bytesRead;
	}

	public Destination(byte type, String name, Address locationRef,
			GeoPoint position) {
		id = 0;
		this.type = 4;
		time = 0;
		visible = false;
		shared = false;
		shown = true;
		key = null;
		kind = 1;
		this.name = null;
		flags = 0;
		phone = null;
		website = null;
		category = null;
		address = null;
		this.locationRef = null;
		this.position = null;
		selectedFlag = false;
		sortRank = 0;
		image = null;
		iconIndex = 0;
		extraInfo = null;
		extraText = null;
		customName = null;
		priority = -1;
		this.type = type;
		this.name = name;
		this.locationRef = locationRef;
		this.position = position;
	}

	public void write(DataOutputStream out, int time0, boolean saveInfo)
			throws IOException {
		out.writeInt(id);
		if (id != 0) {
			// Only a saved entry (id not 0) writes the time and flag block, the same condition the
			// reader uses.
			out.writeInt(time0 != 0 ? Math.min(0, time - time0) : time);
			out.writeBoolean(visible);
			out.writeBoolean(shared);
			if (saveInfo)
				out.writeBoolean(shown);
		}
		DataReader.writeOptionalString(out, getName());
		out.writeByte(flags);
		DataReader.writeOptionalString(out, phone);
		DataReader.writeOptionalString(out, website);
		out.writeInt(sortRank);
		DataReader.writeOptionalString(out, category);
		DataReader.writeString(out, address);
		out.writeBoolean(locationRef != null);
		if (locationRef != null)
			locationRef.write(out);
		// A missing position is written as 0, 0.
		out.writeInt(position != null ? position.lat : 0);
		out.writeInt(position != null ? position.lon : 0);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void touchTimestamp() {
		// Seconds since the epoch, which fits an int.
		time = (int) (System.currentTimeMillis() / 1000L);
	}

	public boolean isSaved() {
		return id != 0;
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		switch (type) {
		case 0:
		// Type 0 and any type without its own case draw the plain address icon.
		default:
			MathUtil.drawIcon(g, x, y, "address", anchor);
			break;

		case 4:
			MathUtil.drawIcon(g, x, y, "favourite", anchor);
			break;

		case 5:
			MathUtil.drawIcon(g, x, y, "addressSearch", anchor);
			break;

		case 6:
			MathUtil.drawIcon(g, x, y, "addressReceived", anchor);
			break;

		case 8:
			MathUtil
					.drawIconImage(g, x, y, "weather", false, anchor);
			break;
		}
	}

	public void paintFlag(Graphics g, int x, int y, int anchor, boolean destination) {
		String iconName = destination ? "destinationFlag" : "viaFlag";
		MathUtil.drawIcon(g, x, y, iconName, anchor);
	}

	public boolean isFocusable() {
		return false;
	}

	public int compareBy(Object other, int sortMode) {
		Destination otherDest = (Destination) other;
		// Mode 0 compares the lowercase category/name keys. Any other mode subtracts distances, so
		// nearer entries come first.
		if (sortMode == 0) {
			String key1 = sortKey();
			String key2 = otherDest.sortKey();
			return key1.compareTo(key2);
		} else {
			return getDistance() - otherDest.getDistance();
		}
	}

	private String sortKey() {
		String name2 = getName();
		// Without a category the key starts with '/', which sorts before categories that begin
		// with a letter or digit.
		String key = category != null ? category + '/' + name2 : '/' + name2;
		return key.toLowerCase();
	}

	public GeoPoint getPosition() {
		// Here this always returns null, so getDistance measures from the GPS tracker's last
		// position.
		return null;
	}

	public final int getDistance() {
		GeoPoint pos = getPosition();
		if (pos == null)
			pos = Lightpilot.gpsTracker.lastPosition;
		// An entry without a position gets the fixed large distance 0x5f5e100, so in distance
		// order it comes after the positioned entries.
		return position != null ? pos.distanceTo(position) : 0x5f5e100;
	}

	public boolean equals(Object obj) {
		// Only name, locationRef and position are compared. id, type and phone play no part.
		if (obj instanceof Destination) {
			Destination dest = (Destination) obj;
			return MathUtil.valuesEqual(dest.getName(), getName())
					&& MathUtil.valuesEqual(dest.locationRef, locationRef)
					&& MathUtil.valuesEqual(dest.position, position);
		} else {
			return false;
		}
	}

	public String toString() {
		return getName();
	}

	public String getLabel() {
		// Order of choice: customName, then the Address, then the formatted coordinates "lat,
		// lon", and null when none exists. When the name equals the Address text, the Address's
		// displayName is shown instead.
		if (customName != null)
			return customName;
		if (locationRef != null) {
			String text = getName();
			if (text != null && text.equals(locationRef.getText()))
				return locationRef.displayName;
			else
				return locationRef.getText();
		}
		if (position != null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(position.formatLatitude());
			buffer.append(", ");
			buffer.append(position.formatLongitude());
			return buffer.toString();
		} else {
			return null;
		}
	}

	public String getDetail() {
		// With no position or no GPS fix there is no distance to show.
		return position == null || !Lightpilot.gpsTracker.hasFix ? null
				: MathUtil.formatDistanceUnits(getDistance(), false);
	}

	public boolean isActive() {
		return !shown;
	}

	public short getKind() {
		return 13;
	}

	public boolean hasAddress() {
		// Only short single-line text counts as an address: under 40 characters and with no
		// newline (character 10).
		return address != null && address.length() < 40
				&& address.indexOf(10) == -1;
	}

	public Vector buildMenu(int sourceScreen) {
		Vector menu = new Vector();
		// Screen 6 is handled as the detail screen: the weather check casts the current screen to
		// ItemDetailScreen.
		boolean fromRouteScreen = sourceScreen == 6;
		boolean hasPosition = position != null;
		Route route = Lightpilot.navigator.getRoute();
		boolean onActiveRoute = route != null && route.containsItem(this);
		boolean hasPhone = false;
		if (!fromRouteScreen)
			menu.addElement(new MenuItem("Detaljer", (short) 13,
					Palette.ICON_DETAILS));
		if (hasPosition) {
			// The else belongs to the isNavigating test, so an entry already on the active route
			// gets no route item at all. Route type 7 selects the walking label for the via item.
			if (!onActiveRoute)
				if (Lightpilot.navigator.isNavigating()) {
					if (Lightpilot.navigator.getRoute().getRouteType() == 7)
						menu.addElement(new MenuItem("Gå via", (short) 150,
								Palette.ICON_GO));
					else
						menu.addElement(new MenuItem("Kjør via", (short) 150,
								Palette.ICON_DRIVE));
				} else {
					menu.addElement(new MenuItem("Kjør hit", (short) 2,
							Palette.ICON_DRIVE));
					menu.addElement(new MenuItem("Gå hit", (short) 140,
							Palette.ICON_GO));
				}
			// The map item is left out on screen 3, and also when screen 6 was opened with screen
			// 3 at the top of the history.
			if (sourceScreen != 3
					&& (!fromRouteScreen || Lightpilot.peekHistory() != 3))
				menu.addElement(new MenuItem("Vis kart", (short) 3, "map"));
			menu.addElement(new MenuItem("Finn i nærheten", (short) 20,
					"findNearby"));
			if (!fromRouteScreen
					|| !((ItemDetailScreen)Lightpilot.currentScreen).hasImage())
				menu.addElement(new MenuItem("Værmelding", (short) 110, "weather"));
			if (canSetAsStart())
				menu.addElement(new MenuItem("Sett som start", (short) 23,
						Palette.ICON_START));
		}
		// Up to five ';'-separated numbers become items 142 to 146. onMenuAction splits phone the
		// same way to map an id back to its number.
		if (phone != null && !hasPhone) {
			AddressList numbers = new AddressList(phone, ';');
			for (int count = 0; numbers.hasMoreTokens() && count < 5; count++)
				menu.addElement(new MenuItem(MathUtil.fillPlaceholder("Ring %1",
						numbers.nextToken()), (short) (142 + count), Palette.ICON_CALL));

		}
		// Saved entries (id not 0) get "Endre info" instead of "Lagre".
		if (hasPosition)
			if (!isSaved())
				menu.addElement(new MenuItem("Lagre", (short) 8, "save"));
		if (hasPosition && isSaved())
			menu.addElement(new MenuItem("Endre info", (short) 94, "editInfo"));
		// Only types 4, 5 and 6 can be deleted, and not while they are on the active route.
		if (hasPosition && (type == 4 || type == 5 || type == 6)
				&& !onActiveRoute)
			menu.addElement(new MenuItem("Slette", (short) 12,
					Palette.ICON_REMOVE));
		if (hasPosition) {
			menu.addElement(new MenuItem("Del denne", (short) 148,
					Palette.ICON_DELETE));
		} else if (fromRouteScreen && locationRef != null) {
			menu.addElement(new MenuItem("Søk posisjon", (short) 18,
					"findPosition"));
		}
		if (website != null)
			menu.addElement(new MenuItem("Åpne webadresse", (short) 25,
					Palette.ICON_WEB));
		return menu;
	}

	public void open(int sourceScreen, boolean fromPopup) {
		// Entries with a position, and every entry opened from screen 6, get the map form with the
		// menu. Other entries go straight to the detail screen. refresh() runs in both cases.
		if (position != null || sourceScreen == 6) {
			Vector menu = buildMenu(sourceScreen);
			MapScreen form = new MapScreen(this, getName(),
					Palette.ICON_TITLE, menu, 0, false);
			// Index 1 focuses the second menu entry, the first one after "Detaljer".
			if (position != null && sourceScreen != 6)
				form.setFocusIndex(1);
			// When opened from a popup without an address, the address is looked up from the
			// position; the answer arrives in onEvent().
			if (fromPopup && locationRef == null)
				form.pendingRequest = RequestLoader.createPositionRequest(position,
						this);
			Lightpilot.showOverlay(form);
		} else {
			ItemDetailScreen.showItem(this, false, 0);
		}
		refresh();
	}

	public int getIndex() {
		// 1 with a position, otherwise 2.
		return position != null ? 1 : 2;
	}

	public void onEvent(RequestLoader sender, int command, Object param) {
		// Command 24 is the share reply. data[0] is an optional message, data[1] the SMS text,
		// data[2] the recipient and data[3] an Integer passed to sendSms.
		if (command == 24) {
			Object data[] = (Object[]) param;
			String result = (String) data[0];
			if (result != null)
				Lightpilot.showMessage("Informasjon", result, null);
			else
				Lightpilot.hideOverlay();
			String recipient = (String) data[2];
			if (recipient != null) {
				boolean success = MathUtil.sendSms((String) data[1], recipient,
						((Integer) data[3]).intValue());
				if (!success)
					Lightpilot.showMessage("Informasjon",
							"Failed to send SMS",
							Lightpilot.overlay);
			}
		} else {
			// Any other command is taken as an address lookup: param is used as the new Address,
			// and the open MapScreen's title is set to it, formatted for the map's current zoom.
			locationRef = (Address) param;
			WidgetScreen overlay = Lightpilot.overlay;
			if (overlay != null && (overlay instanceof MapScreen)) {
				MapScreen2 mapScreen = (MapScreen2) Lightpilot.getScreen(3);
				int zoom = mapScreen.getMapZoom();
				overlay.title = locationRef.getFormatted(zoom);
				// An entry still named "Kartposisjon" takes the looked-up title as its name.
				if ("Kartposisjon".equals(getName()))
					name = overlay.title;
				Lightpilot.getMainCanvas().requestRepaint(true, false);
			}
		}
	}

	public void forwardEvent(RequestLoader sender, int command, int stage,
			Object param) {
		// A refused share or address lookup shows its error text, as on the screens, and so closes
		// the request dialog.
		Lightpilot.handleCommand(stage, param);
	}

	public void onCommand(short commandId) {
		onMenuAction(commandId);
	}

	public void onMenuAction(short commandId) {
		switch (commandId) {
		// Ids not handled here go to the current screen.
		default:
			Lightpilot.currentScreen.onCommand(commandId);
			break;

		case 13:
			ItemDetailScreen.showItem(this, false, 0);
			break;

		case 3:
			((MapScreen2) Lightpilot.getScreen(3)).setPointSelected(this,
					true);
			break;

		case 2:
			GpsWaitScreen.routeToPoint(this, Settings.routeType);
			break;

		case 23:
			// Moves the GPS tracker's fix to this position with fix type 0. The menu offers this
			// only when canSetAsStart allows it.
			Lightpilot.gpsTracker.hasFix = true;
			Lightpilot.gpsTracker.setLastPosition(new GpsFix(position.lat,
					position.lon, 0));
			String title = "Sett som start";
			String text = "Startposisjonen har blitt flyttet.";
			Lightpilot.showMessage(title, text, null).setTimeout(5000L);
			break;

		case 110:
			// The detail screen is shown first when it is not current, so screen 6 can take
			// command 110.
			if (Lightpilot.getCurrentScreen() != 6)
				ItemDetailScreen.showItem(this, true, 1);
			Lightpilot.getScreen(6).onCommand((short) 110);
			break;

		case 20:
			NearbySearchScreen.open(0, this, null, "Finn i nærheten");
			break;

		case 140:
			GpsWaitScreen.routeToPoint(this, 7);
			break;

		case 8:
			FavouriteEditForm.edit(this, "Lagre", "save", 0);
			break;

		case 148:
			Lightpilot.showOverlay(new PopupDialog("Del denne",
					"Vil du dele denne posisjonen med en venn ved å sende den som SMS?",
					"Ja", "Nei", this, (short) 133, (short) -1, (short) -1,
					null));
			break;

		case 12:
			Lightpilot.showOverlay(new PopupDialog("Slett destinasjon",
					MathUtil.fillPlaceholder("Vil du slette destinasjonen %1?",
							getName()), "Ja", "Nei", this, (short) 38,
					(short) -1, (short) -1, null));
			break;

		case 150:
			RoutePlanScreen.addWaypoint(true, this);
			break;

		case 25:
			String url = website;
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://" + url;
			MathUtil.openUrl(url);
			break;

		case 38:
			try {
				MapScreen2 mapScreen = (MapScreen2) Lightpilot
						.getScreen(3);
				mapScreen.addPoint(this);
				// Type 5 entries are removed from the recent list, and all others move to the
				// deleted favourites. Command 159 then goes to the current screen, and any
				// exception is logged rather than thrown.
				if (type == 5)
					FavouritesScreen.getFavourites().removeRecent(
							this);
				else
					FavouritesScreen.getFavourites().moveToDeleted(
							this);
				Lightpilot.currentScreen.onCommand((short) 159);
				Lightpilot.showMessage("Informasjon",
						"Destinasjonen har blitt slettet.", null).setTimeout(
						5000L);
			} catch (Exception ex) {
				Lightpilot.logError("Remove", ex);
			}
			break;

		case 94:
			FavouriteEditForm.edit(this, "Endre info", "editInfo", 0);
			break;

		case 142:
		case 143:
		case 144:
		case 145:
		case 146:
			AddressList numbers = new AddressList(phone, ';');
			// Counts tokens up to commandId - 142, so id 144 dials the third number.
			for (int i = 0; numbers.hasMoreTokens(); i++) {
				String number = numbers.nextToken();
				if (i == commandId - 142) {
					MathUtil.dialNumber(number);
					break;
				}
			}

			break;

		case 133:
			// 133 is the "Ja" answer from the share popup. It asks for phone numbers under id 44,
			// which onValueChanged handles.
			Lightpilot.showNotice(this, (short) 44, "Telefonnummer",
					ChoiceWidget.MODE_MULTI, 80, "Send", null, "");
			break;
		}
	}

	public void onValueChanged(short commandId, String value) {
		if (commandId == 44)
			Lightpilot.createDialogDefault(
					"Henter data",
					RequestLoader.createTransferSendRequest(this, this, value));
	}

	public boolean canSetAsStart() {
		boolean hasPosition = position != null;
		// Only fix types 1 and 2 count. gpsTracker.lastPosition must not be null here.
		boolean hasAccurateSignal = Lightpilot.gpsTracker.lastPosition.fixType == 2
				|| Lightpilot.gpsTracker.lastPosition.fixType == 1;
		return hasAccurateSignal && hasPosition
				&& !Lightpilot.navigator.isNavigating();
	}

	public void refresh() {
		// A non-empty address value is stored under its key and the settings are saved. Positioned
		// entries that are unsaved and not of type 6 are added to the favourites screen cache.
		if (locationRef != null) {
			if (locationRef.addressValue != null
					&& locationRef.addressValue.length() > 0) {
				AddressFormatter.storeAddress(locationRef.addressKey,
						locationRef.addressValue);
				Lightpilot.saveSettings();
			}
			if (position != null && type != 6 && !isSaved())
				((FavouritesScreen) Lightpilot
						.getScreen(2)).addToCache(this);
		}
	}

	/**
	 * 0 means unsaved, and isSaved and write() depend on it.
	 */
	public int id;
	/**
	 * Selects the icon in paint() and the rules for deleting: 4 is the default, 5 goes to the
	 * recent list on delete, and 6 is never cached by refresh().
	 */
	public byte type;
	/**
	 * Seconds since the epoch; it is stored relative to time0.
	 */
	public int time;
	public boolean visible;
	public boolean shared;
	/**
	 * isActive returns the inverse of this.
	 */
	public boolean shown;
	public String key;
	public byte kind;
	protected String name;
	private byte flags;
	public String phone;
	public String website;
	public String category;
	public String address;
	public Address locationRef;
	public GeoPoint position;
	public boolean selectedFlag;
	/** Set while the entry holds edits made on the phone; a server update clears it. */
	public boolean fromPhone;
	public int sortRank;
	public Image image;
	public int iconIndex;
	public String extraInfo;
	public String extraText;
	public String customName;
	public int priority;
}
