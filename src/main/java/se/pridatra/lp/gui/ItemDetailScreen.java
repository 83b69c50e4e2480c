/*
 * Shows the details of one item from a group of destinations or traffic messages, with a choice
 * box for stepping between items when there are several. The static entry points fill the shared
 * screen 6 instance, reset its caches and switch to it. selectItem then rebuilds the title,
 * subtitle and a TextPanel inside the scroll panel for the item at index, and starts RequestLoader
 * calls for data that is still missing. Replies arrive in onEvent and failures in forwardEvent;
 * both store what they got and call selectItem again. refreshPending and pendingRequest keep this
 * to one details request per selection at a time.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.localsearch.TrafficSign;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AddressFormatter;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.ResultItem;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ScrollWidget;

public class ItemDetailScreen extends BaseScreen {
	
	private Vector items; // all the items in this item group
	private int index; // the current item in the group
	/**
	 * Display mode: 1 turns off details requests, distance rows and auto scrolling, and pops the
	 * screen when its image load is aborted; 0 and 2 show coordinates, and 2 paints the item's
	 * flag in the header.
	 */
	private int mode;
	/**
	 * Screen the item was opened from: the history top when rebuilding from a reply, else the
	 * current screen. A value of 3 turns off auto scroll and the map overlay for messages.
	 */
	private int pageState;
	private ChoiceBox itemList;
	/**
	 * Set whenever a new item is shown or selected, and cleared by the first selectItem or
	 * buildMessageDetails that sends a request, so rebuilds after replies do not request again.
	 */
	private boolean refreshPending;
	/**
	 * Outstanding details request; while it is set, selectItem starts no other. The type 23 reply
	 * or its failure clears it.
	 */
	private RequestLoader pendingRequest;
	/**
	 * Screen areas of the phone number rows, filled by selectItem and placed again after the
	 * header layout.
	 */
	private Rect phoneRows[], webRow;
	/**
	 * Height of the panel content above the Posisjon section, which the type 31 reply uses as its
	 * scroll target.
	 */
	private int heightBeforePosition;
	/**
	 * lastPosition is where the current image was fetched for, and fetchedPosition is where the
	 * distance strings were fetched for; selectItem discards each one when the item is too far
	 * from it.
	 */
	private GeoPoint lastPosition, fetchedPosition = null;
	private Image image;
	/**
	 * Route distance and time texts from the type 23 reply; they are null until received or after
	 * selectItem discards them.
	 */
	private String carDistance = null;
	private String carTime = null;
	private String pedestrianDistance = null;
	private String pedestrianTime = null;
	/**
	 * Read only by paintHeader, and only in mode 2, where it is passed to paintFlag.
	 */
	private boolean showPosition = true;
	
	private TextPanel textLayout;
	private ScrollWidget scrollPanel = new ScrollWidget(this);
	
	/**
	 * Both widgets are registered once here; their items, bounds and heights are set later by
	 * showItemList, layoutHeader and selectItem.
	 */
	public ItemDetailScreen(MainCanvas parent) {
		super(parent, 7, 6);
		
		scrollPanel.position = 22;
		addWidget(scrollPanel);
		
		itemList = new ChoiceBox(this, null);
		addWidget(itemList);
	}
	
	public void onShow() {
	}
	
	/**
	 * Fits the scroll panel between its top and the reserved bottom area and clamps the offset
	 * into 0..contentHeight − height. For example, content 300, panel 200 and offset 150 give 100,
	 * and content shorter than the panel gives 0.
	 */
	public boolean layoutContent() {
		int w = getInnerWidth();

		scrollPanel.width = w;
		scrollPanel.height = height - reservedHeight - scrollPanel.y;
		scrollPanel.scrollOffset = Math.max(0, Math.min(scrollPanel.scrollOffset, scrollPanel.contentHeight - scrollPanel.height));
		
		layoutHeader();

		return true;
	}
	
	/**
	 * Shows a single destination with the given showPosition flag, then asks the item to refresh
	 * once the screen is set up.
	 */
	public static void addItem(Destination item, boolean hideOverlay, int mode, boolean showPosition) {
		Vector v = new Vector();
		v.addElement(item);
		showItemList(v, hideOverlay, mode, showPosition);
		item.refresh();
	}
	
	public static void showItems(Vector items, boolean hideOverlay, int mode) {
		showItemList(items, hideOverlay, mode, false);
	}
	
	/**
	 * Resets every per-item cache on the shared instance so nothing from the previous group is
	 * reused, then fills the choice box and navigates to screen 6.
	 */
	public static void showItemList(Vector items, boolean hideOverlay, int mode, boolean showPosition) {
		// set up the screen's state
		ItemDetailScreen screen = (ItemDetailScreen) Lightpilot.getScreen(6);
		screen.items = items;
		screen.refreshPending = true;
		// The choice box is only useful with more than one item; its visibility also decides how
		// much header space layoutHeader reserves.
		screen.itemList.enabled = items.size() > 1;
		screen.mode = mode;
		screen.image = null;
		screen.lastPosition = null;
		screen.carDistance = null;
		screen.carTime = null;
		screen.pedestrianDistance = null;
		screen.pedestrianTime = null;
		screen.fetchedPosition = null;
		screen.showPosition = showPosition;
		
		Vector labels = new Vector();
		for (int i = 0; i < items.size(); ++i) {
			// Three items give the labels "1 / 3", "2 / 3" and "3 / 3".
			labels.addElement("" + (i + 1) + " / " + items.size());
		}
		screen.itemList.setItems(labels);
		screen.itemList.select(0);
		
		// and activate the screen
		Lightpilot.goToScreen(6, hideOverlay);
	}
	
	/**
	 * Like addItem, but showPosition is always false.
	 */
	public static void showItem(Destination item, boolean hideOverlay, int mode) {
		Vector v = new Vector();
		v.addElement(item);
		showItems(v, hideOverlay, mode);
		item.refresh();
	}
	
	/**
	 * Messages use mode 0; while their summary is missing, buildMessageDetails loads the text.
	 */
	public static void showTrafficMessage(TrafficMessage item, boolean hideOverlay) {
		Vector v = new Vector();
		v.addElement(item);
		showItems(v, hideOverlay, 0);
	}
	
	/**
	 * Swaps the currently shown element for a new object in place and rebuilds it, taking the page
	 * state from the current screen.
	 */
	public static void replaceItem(Destination item) {
		ItemDetailScreen screen = (ItemDetailScreen) Lightpilot.getScreen(6);
		screen.items.setElementAt(item, screen.index); // correct list element
		screen.selectItem(screen.index, false);
	}
	
	/**
	 * Commands 0 and 39 work for any item; the rest depend on whether the current item is a
	 * Destination or a TrafficMessage.
	 */
	public void onCommand(short code) {
		switch(code) {
		case 0:
			Lightpilot.popScreen();
			return;
			
		case 39:
			// Command 39 brings the panel in line with the choice box; a changed selection re-arms
			// refreshPending so the new item's details are fetched.
			int sel = itemList.getSelectedIndex();
			
			if (index != sel)
				refreshPending = true; // get distances etc for the new item
			
			// backHeader is true when this screen is on top, so pageState comes from peekHistory
			// rather than from screen 6 itself.
			selectItem(sel, Lightpilot.getCurrentScreen() == 6);
			return;
		}
		
		Object object = items.elementAt(index);
		
		if (object instanceof Destination) {
			Destination item = (Destination) object;
		
			switch(code) {
			case 18:
				// Prefills the address search form with this item's address and opens it.
				AddressSearchForm af = (AddressSearchForm) Lightpilot.getScreen(1);
				af.fillFromAddress(item.locationRef);
				Lightpilot.goToScreen(1, false);
				break;
				
			case 22:
				// Same as pressing key 8: opens the item.
				handleKey2(8, false);
				break;
				
			case 55:
				Lightpilot.createDialogDefault("Henter data", RequestLoader.createAltPositionRequest(item.position, this));
				break;
				
			case 110:
				// Weather is requested for this item's position with an image width 20 less than
				// the inner width; isPosition is true only in mode 1 and only for the three fixed
				// position names.
				int width = getInnerWidth() - 20;
				boolean isPosition = (this.mode == 1) && ("Nåværende posisjon".equals(item.getName()) || "Kartposisjon".equals(item.getName()) || "Siste kjente posisjon".equals(item.getName()));
				Lightpilot.createDialogDefault("Ber om værinformasjon", RequestLoader.createWeatherRequest(item.position, 2, width, Palette.colors[2], isPosition, this));
				break;
				
			case 159:
				Lightpilot.popScreen();
				break;
			}
		} else { // message type
			TrafficMessage message = (TrafficMessage) object;
			
			switch(code) {
			case 3:
				MapScreen2 map = (MapScreen2) Lightpilot.getScreen(3);
				map.addWaypoint(message.toLocationSet(), null);
				break;
				
			case 22:
				handleKey2(8, false);
				break;
			}
		}
	}
	
	/**
	 * Handles replies by type: 4 is alternative coordinates text, 25 a list of destinations, 31 a
	 * name, position and image, 1 an address lookup result, and 23 route distances and times.
	 */
	public void onEvent(RequestLoader loader, int type, Object content) {
		if (type == 4) {
			Lightpilot.showMessage("Alt. koordinater", (String) content, null);
		}
		else if (type == 25) {
			Vector items = (Vector) content;
			if (items.size() > 0) {
				FavouritesScreen screen = (FavouritesScreen) Lightpilot.getScreen(2);
				screen.addDestinations(items);
				// Received destinations are saved as favourites and shown as a new group; an empty
				// list only closes an open dialog.
				showItems(items, false, mode);
			}
			else if (Lightpilot.isDialogShown())
				Lightpilot.hideOverlay();
		}
		else if (type == 31) {
			Object[] result = (Object[]) content;
			// Read before selectItem rebuilds the panel. It therefore holds the old offset of the
			// position section, which is where the newly added image begins in the new layout.
			int maxContentHeight = heightBeforePosition;
			
			if (result[0] != null) // name
				((Destination) items.elementAt(index)).setName((String) result[0]);

			lastPosition = (GeoPoint) result[1]; // a position needs to be saved so we know what we're displaying the image for
			image = (Image) result[2];
			selectItem(index, true);
			scrollPanel.setScrollOffset(maxContentHeight);
			Lightpilot.hideOverlay();
		}
		else if (type == 1) {
			Object[] result = (Object[]) content;
			// The first entry of the lookup's ResultGroup supplies the position for the ResultItem
			// that asked for it in result[1].
			Destination item1 = ((ResultGroup) result[0]).getItem(0);
			ResultItem item2 = (ResultItem) result[1];
			GeoPoint position = item1.position;
			Destination item = (Destination) items.elementAt(index);
			
			// Clearing selected stops selectItem from sending the same lookup again.
			item2.selected = false; // not loading any more position data
			item2.position = position; // use position from address lookup request
			
			// The panel is rebuilt only when the looked-up item is still the one displayed.
			if (item2 == item) {
				selectItem(index, true);
				item.refresh();
			}
		}
		else if (type == 23) { // received distances and times
			Object[] result = (Object[]) content;
			Destination item = (Destination) result[0];
			
			if (item == items.elementAt(index)) { // only act on reply if the item's still displayed
				carDistance = (String) result[2];
				carTime = (String) result[3];
				pedestrianDistance = (String) result[4];
				pedestrianTime = (String) result[5];
				// Recording where the distances were fetched keeps selectItem from discarding them
				// unless the item moves more than 20 away.
				fetchedPosition = item.position;
			}
			
			pendingRequest = null;
			// The scroll offset is saved around the rebuild and restored, so the view does not
			// jump when the distances arrive.
			int y = scrollPanel.scrollOffset;
			selectItem(index, true);
			scrollPanel.setScrollOffset(y);
			refreshDisplay(false);
		}
	}
	
	/**
	 * Handles failed or aborted requests; cases not consumed here go on to the base screen.
	 */
	public void forwardEvent(RequestLoader loader, int type, int event, Object content) {
		if (type == 31 && mode == 1 && image == null)
			Lightpilot.popScreen(); // aborted loading
		else {
			if (type == 1) { // failed address lookup
				Destination item = (Destination) items.elementAt(index);
				
				if (item instanceof ResultItem)
					((ResultItem) item).selected = false; // not loading position any more
				
				selectItem(index, true); // hides "Henter posisjon" message
				return;
			}
			else if (type == 23) {
				// A failed distance request frees the slot. Only event 70 is passed on to the base
				// screen; any other event just repaints.
				pendingRequest = null;
				
				if (event != 70) {
					refreshDisplay(false);
					return;
				}
			}
		}
		
		super.forwardEvent(loader, type, event, content);
	}
	
	/**
	 * Stores text on the first message whose messageId matches and ignores unknown ids. The panel
	 * is rebuilt and the overlay hidden only on the last update of a batch.
	 */
	public void updateItemText(int itemId, String summary, String description, boolean isLast) {
		// find the item
		for (int i = 0; i < items.size(); ++i) {
			Object object = items.elementAt(i);
			
			if (object instanceof TrafficMessage) {
				TrafficMessage item = (TrafficMessage) object;
				
				if (item.messageId == itemId) {
					item.summary = summary;
					item.description = description;
					break;
				}
			}
		}

		if (isLast) {
			selectItem(index, true);
			Lightpilot.hideOverlay();
		}
	}

	/**
	 * Computes scrollbarInset, the header height where the scroll panel begins: 26 plus a title
	 * block of at least 32, plus the subtitle line and choice box when present. A title 14 high
	 * gives max(19, 32) = 32, so the inset is 58 before those extra rows.
	 */
	public void layoutHeader() {
		// The title wraps 33 short of the full width, leaving the right edge for the item icon
		// that paintHeader draws there.
		textLayout = new TextPanel(title, WidgetScreen.boldFont, width - 18 - 15);
		scrollbarInset = 26 + Math.max(5 + textLayout.measureHeight(), 32);
		
		if (subtitle != null)
			scrollbarInset += WidgetScreen.textFont.lineHeight + 4;
		
		if (itemList.enabled) {
			int w = getInnerWidth();
			// Centres the choice box in the middle half of the width; an inner width of 240 gives
			// x 60 and width 120.
			itemList.setBounds(w / 4, scrollbarInset, w / 2, WidgetScreen.rowHeight);
			scrollbarInset += itemList.height + 5;
		}
	}
	
	public void paintHeader(Graphics g, int bgCol, int fgCol) {
		// Must use the same 26 and max(5 + textHeight, 32) as layoutHeader, or the header and
		// scroll panel would overlap or leave a gap.
		final int y1 = 26, h = scrollbarInset - y1;
		final int w = getInnerWidth();
		final int textHeight = textLayout.measureHeight();
		final int height1 = Math.max(5 + textHeight, 32);
		
		g.setColor(bgCol);
		g.fillRect(0, y1, w, h);
		g.setColor(fgCol);
		// Centres the title vertically in its block; with height1 32 and text height 14 it is
		// drawn at y 1 + 26 + 9 = 36.
		textLayout.paintLines(g, 5, 1 + y1 + (height1 - textHeight) / 2);
		
		Object item = items.elementAt(index);
		
		// The icon is drawn at the right edge, centred on the title block; mode 2 destinations
		// paint their flag instead.
		if (item instanceof Destination) {
			if (this.mode == 2)
				((Destination) item).paintFlag(g, w - 5, y1 + height1 / 2, 10, showPosition);
			else
				((Destination) item).paint(g, w - 5, y1 + height1 / 2, 10);
		} else
			((TrafficMessage) item).paint(g, w - 5, y1 + height1 / 2, 10);
		
		if (subtitle != null)
			WidgetScreen.textFont.drawText(g, subtitle, 5, y1 + height1);
		
		if (itemList.enabled)
			itemList.paint(g, itemList.x, itemList.y);
	}
	
	private void selectItem(int index, boolean backHeader) {
		// this function sets up the info panel for the selected item
		// the process is as follows:
		//
		// - extract various information for the item of the selected index
		// - build up the content of the info panel
		// - load any required extra information associated with the item
		// - on error or completion, displayed content will be refreshed and a new request to complete loading is made if necessary
		
		// info regarding current item
		subtitle = null;
		Object object = items.elementAt(index);
		pageState = backHeader ? Lightpilot.peekHistory() : Lightpilot.getCurrentScreen(); // save page state
		TextPanel p = null;
		this.index = index;
		
		if (object instanceof Destination) {
			// Auto scroll is off in mode 1.
			scrollSpeed = this.mode == 1 ? 0 : 1;
			
			// wait until we have a fix
			while(Lightpilot.gpsTracker == null || Lightpilot.gpsTracker.lastPosition == null)
				try {
					// Polls every 500 ms until the tracker exists and has a last position,
					// blocking the caller until then; the code below reads gpsTracker fields
					// without null checks.
					Thread.sleep(500);
					} catch(InterruptedException e){}
			
			int indent = 10;
			final int headingColor = Palette.colors[4];
			
			Destination item = (Destination) object;
			TrafficSign ev = item instanceof TrafficSign ? (TrafficSign) item : null;
			Address address = item.locationRef;
			GeoPoint position = item.position;
			String phone = item.phone;
			String website = item.website;
			// Route start and finish signs skip the position section, the address-less lookup and
			// posRequired; start signs also skip the distance rows.
			boolean isRouteStart = ev != null && ev.signType == 2;
			boolean isRouteFinish = ev != null && ev.signType == 3;
			Route route = Lightpilot.navigator.getRoute();
			// Items on the current route get no distance rows and do not trigger posRequired.
			boolean isOnAnyRoute = route != null && route.containsItem(item);
			
			title = item.getName();
			
			if (ev != null && ev.getLabel2() != null)
				subtitle = ev.getLabel2();
			else if (item.type == 4)
				subtitle = item.category;
			else if (item.type == 6)
				subtitle = "Mottatt destinasjon";
			else if (item.type == 5)
				subtitle = "Søk historikk";
			
			// The fetched image is kept only while the item is within 3000 of where it was
			// fetched; a null on either side also drops it.
			if (lastPosition == null || position == null || lastPosition.distanceTo(position) > 3000)
				image = null; // wrong image, reset it
			
			// Distances survive a rebuild only while the item is within 20 of fetchedPosition; a
			// null on either side also clears them.
			if (fetchedPosition == null || position == null || fetchedPosition.distanceTo(position) > 20) {
				carDistance = null; 
				carTime = null;
				pedestrianDistance = null;
				pedestrianTime = null;
			}
			
			// A positive iconIndex is the expiry in seconds since the epoch; for example,
			// iconIndex 1000 expires once currentTimeMillis reaches 1001000.
			if (item.image != null && item.iconIndex > 0 && System.currentTimeMillis() / 1000 > item.iconIndex)
				item.image = null; // image has expired
			
			if (item.extraInfo != null || item.extraText != null) { // popup message with extra info about item
				StringBuffer sb = new StringBuffer();
				
				if (item.extraInfo != null) {
					sb.append(MathUtil.fillPlaceholder("Destinasjon mottatt fra %1", item.extraInfo));
					
					if (item.extraText != null)
						sb.append(":\n\n");
					
					// Both fields are cleared after use, so the popup appears once per item and
					// not on every rebuild.
					item.extraInfo = null;
				}
				
				if (item.extraText != null) {
					sb.append(item.extraText);
					item.extraText = null;
				}
				
				Lightpilot.showMessage("Informasjon", sb.toString(), null);
			}
			
			// should destination details be loaded?
			final boolean needsDetails = item.sortRank != 0 && item.image == null;
			final boolean isEvent = ev != null && ev.kind != 0;
			final boolean isSelected = (item instanceof ResultItem) && item.kind != 0;
			// Any one of these flags asks for a request: ranked items without an image, event
			// signs, selected result items, positioned items without an address, or items more
			// than 100 from the GPS fix in mode 0 that are not on a route.
			final boolean noAddress = item.locationRef == null && position != null && !isRouteStart && !isRouteFinish;
			final boolean posRequired = (Lightpilot.gpsTracker.hasFix && position != null && Lightpilot.gpsTracker.lastPosition.distanceTo(position) > 100) && !isOnAnyRoute && !isRouteStart && !isRouteFinish && this.mode == 0;

			// is a full RequestLoader call required?
			if ((needsDetails || isEvent || isSelected || noAddress || posRequired) && refreshPending && this.mode != 1 && pendingRequest == null) {
				// Cleared before the request is sent, so rebuilds caused by its replies do not
				// send it again.
				refreshPending = false;
				
				// With an inner width of 240 the image is 220 wide, but 96 (2 * 240 / 5) for a
				// ResultItem whose level is not 12.
				int imageWidth = getInnerWidth() - 20;
				
				if (item instanceof ResultItem && ((ResultItem) item).getLevel() != 12)
					imageWidth = 2 * getInnerWidth() / 5;
				
				GeoPoint pos = item.getPosition();
				
				// Items without their own position use the GPS fix as the request's origin.
				if (pos == null && Lightpilot.gpsTracker.hasFix)
					pos = Lightpilot.gpsTracker.lastPosition;
				
				pendingRequest = RequestLoader.createDestDetailsRequest(item, imageWidth, pos, Settings.routeType, isEvent, isSelected, item.position != null && item.locationRef == null, false, this);
			}
			
			p = new TextPanel(WidgetScreen.textFont, getInnerWidth() - 20);
			
			if (item instanceof ResultItem && item.image != null) { // image on the right side
				p.rightAligned = true;
				p.addImage(item.image);
				p.addSpacing(item.image.getHeight() + 5);
				p.addSpacing(10);
			}
			
			if (address != null) { // show address (street, region, country, etc)
				p.wrapText("Adresse:", WidgetScreen.boldFont, headingColor, 0);
				AddressFormatter formatter = AddressFormatter.forCountry(address.countryCode);
				String line1 = address.getLine();
				
				if (line1.length() > 0) // display at least street
					p.addText(line1, indent);
				
				// don't show city or other extra address info if unnecessary
				String note = address.note;
				
				// The note appears in brackets only when it adds something: it is not empty, not
				// the city and not "-". The note must be non-null here.
				if (!note.equals("") && !note.equals(address.city) && !note.equals("-"))
					p.addText("(" + note + ")", indent);
				
				String line2; // show city name etc
				String city = address.city;

				// Postal code "0150" and city "Oslo" give "0150 Oslo", or "Oslo 0150" when the
				// formatter puts the city first; trim drops the space when one of them is empty.
				if (formatter != null && formatter.cityFirst)
					line2 = (city + " " + address.postalCode).trim();
				else
					line2 = (address.postalCode + " " + city).trim();
				
				if (line2.length() > 0)
					p.addText(line2, indent);
				
				if (formatter == null || !formatter.hideDistrict) {
					String line3 = address.district; // show district
					
					if (line3.length() > 0 && !line3.equals(city))
						p.addText(line3, indent);
				}
				
				// and finally the nice formatted address, if available
				if (formatter != null)
					p.addText(formatter.formatted, indent);
				else if (address.street != null && address.street.length() > 0)
					p.addText(address.street, indent);
			}
			else if (pendingRequest != null)
				p.addText("Henter adresse...", indent);
			
			if (item.position != null && this.mode == 0 && Lightpilot.gpsTracker.hasFix && !isRouteStart && !isOnAnyRoute) { // add distance and duration
				p.addSpacing(10);
				// The heading reads "Avstand" until route distances arrive, and "Distanse og tid"
				// after that.
				p.wrapText((carDistance == null && pedestrianDistance == null ? "Avstand" : "Distanse og tid") + ":", WidgetScreen.boldFont, headingColor, 0);
				p.addCentered("birdway", indent);
				p.addDestination(item);
				
				if (carDistance != null || pedestrianDistance != null) {
					int x1 = indent + 16 + 10;
					// x1 is 36; x2 adds a line height plus the wider of the two distances, so both
					// times line up in one column.
					int x2 = x1 + WidgetScreen.textFont.lineHeight + Math.max(WidgetScreen.textFont.measureWidth(carDistance), WidgetScreen.textFont.measureWidth(pedestrianDistance));
					
					if (carDistance != null) {
						p.addSpacing(5);
						p.addCentered("car", indent);
						p.addSegment(carDistance, WidgetScreen.textFont, x1, false);
						p.addSegment(carTime, WidgetScreen.textFont, x2, true);
					}
					
					if (pedestrianDistance != null) {
						p.addSpacing(5);
						p.addCentered("iPedestrian", indent);
						p.addSegment(pedestrianDistance, WidgetScreen.textFont, x1, false);
						p.addSegment(pedestrianTime, WidgetScreen.textFont, x2, true);
					}
				}
			}
			
			webRow = null;
			phoneRows = null;
			
			if (phone != null || website != null) { // add contact info and web address
				p.addSpacing(10);
				p.wrapText("Kontaktinformasjon:", WidgetScreen.boldFont, headingColor, 0);
				
				if (phone != null) {
					AddressList list = new AddressList(item.phone, ';');
					int count = list.count();
					// At most 5 numbers from the ';'-separated list are shown, so 7 numbers give 5
					// rows.
					count = count > 5 ? 5 : count;
					phoneRows = new Rect[count];
					
					// Each number's wrapped rectangle is kept in phoneRows so its area can be
					// matched later.
					for (int i = 0; i < count; ++i)
						if (phoneRows != null)
							phoneRows[i] = p.wrapText(list.nextToken(), WidgetScreen.textFont, Palette.colors[5], indent);
						else
							p.addText("Telefon: " + list.nextToken(), indent);
				}
				
				if (website != null)
					p.addText("Webadresse: " + website, indent);
			}
			
			// image (on the left side)
			if (!(item instanceof ResultItem) && item.image != null) {
				p.addSpacing(10);
				p.addImage(item.image);
				p.addSpacing(item.image.getHeight() + 5);
			}
			
			// When the item has an address text it is shown before the image; otherwise it goes
			// after the position.
			boolean addressFirst = item.hasAddress();
			
			if (addressFirst) { // more information before the retrieved image
				p.addSpacing(10);
				p.wrapText("Mer informasjon:", WidgetScreen.boldFont, headingColor, 0);
				p.addText(item.address, indent);
			}
			
			if (image != null) { // retrieved image
				if (p.measureHeight() > 0)
					p.addSpacing(10);
				
				p.addImage(image);
				p.addSpacing(image.getHeight() + 5);
			}
			
			heightBeforePosition = p.measureHeight(); // maintain view if more details are received
			
			if ((mode == 0 || mode == 2) && !isRouteStart && !isRouteFinish) { // coordinate info
				if (p.measureHeight() > 0)
					p.addSpacing(10);
				
				p.wrapText("Posisjon:", WidgetScreen.boldFont, headingColor, 0);
				
				if (position == null) {
					// A selected ResultItem of kind 0 with no position starts an address lookup;
					// its reply (onEvent type 1) or failure clears selected and rebuilds,
					// replacing this placeholder.
					if (item instanceof ResultItem && ((ResultItem) item).selected && item.kind == 0) {
						p.addText("Henter posisjon...", indent);
						RequestLoader.createAddressLookupRequest(item.locationRef, true, item, this);
					}
					else
						p.addText("Ingen posisjonsinformasjon.", indent);
					}
				else {
					// Both values start 10 past the wider label, so latitude and longitude line
					// up.
					int indent2 = indent + Math.max(WidgetScreen.textFont.measureWidth("Breddegrad:"), WidgetScreen.textFont.measureWidth("Lengdegrad:")) + 10;
					p.addSegment("Breddegrad:", WidgetScreen.textFont, indent, false);
					p.addSegment(position.formatLatitude(), WidgetScreen.textFont, indent2, true);
					p.addSegment("Lengdegrad:", WidgetScreen.textFont, indent, false);
					p.addSegment(position.formatLongitude(), WidgetScreen.textFont, indent2, true);
				}
			}
			
			if (!addressFirst && item.address != null) { // more information after the position
				p.addSpacing(10);
				p.wrapText("Mer informasjon:", WidgetScreen.boldFont, headingColor, 0);
				p.addText(item.address, indent);
			}
		}
		else // traffic message
			p = buildMessageDetails((TrafficMessage) object);
		
		// The content is set first, and the panel's y and height are set only after layoutHeader
		// knows the header height.
		p.centered = false;
		scrollPanel.setContent(p, true);
		
		layoutHeader();
		scrollPanel.y = scrollbarInset;
		
		// update link areas
		if (webRow != null)
			webRow.moveTo(5, scrollPanel.y);
		if (phoneRows != null)
			for (int i = 0; i < phoneRows.length; ++i)
				phoneRows[i].moveTo(5, scrollPanel.y);
			
		// Same height formula as layoutContent, now applied with the new top.
		scrollPanel.height = height - reservedHeight - scrollPanel.y;
	}
	
	/**
	 * Builds the panel for a traffic message. Until summary is set it shows a placeholder and,
	 * once per selection, asks for the details of every item in the group.
	 */
	private TextPanel buildMessageDetails(TrafficMessage item) {
		scrollSpeed = pageState == 3 ? 0 : 1;
		TextPanel p = new TextPanel(WidgetScreen.textFont, getInnerWidth() - 20);
		int indent = 10;
		int color = Palette.colors[4];
		title = item.getTypeName();
		
		if (item.summary != null) {
			p.wrapText("Posisjon:", WidgetScreen.boldFont, color, 0);
			p.addText(item.description, 10);
			
			// A non-negative startDist gives a car distance row through addMessage; otherwise, if
			// the GPS has a fix, the straight-line distance to the first location is shown.
			if (item.startDist >= 0) {
				p.addSpacing(10);
				p.wrapText("Avstand:", WidgetScreen.boldFont, color, 0);
				p.addCentered("car", indent);
				p.addMessage(item);
			}
			else if (Lightpilot.gpsTracker.hasFix) {
				p.addSpacing(10);
				p.wrapText("Avstand:", WidgetScreen.boldFont, color, 0);
				p.addCentered("birdway", indent);
				p.addPosition(item.locations[0]);
			}
			
			String summary = item.summary;

			if (summary != null && summary.length() > 0) {
				p.addSpacing(10);
				p.wrapText("Beskrivelse:", WidgetScreen.boldFont, color, 0);
				p.addText(summary, 10);
			}
			
			String validity = item.getValidityText();
			
			if (validity != null) {
				p.addSpacing(10);
				p.wrapText("Gyldighet:", WidgetScreen.boldFont, color, 0);
				p.addText(validity, 10);
			}
		}
		else {
			p.addText("Henter data...");
			
			if (refreshPending) {
				refreshPending = false;
				Lightpilot.createDialogDefault("Henter data", RequestLoader.createDetailsRequest(items, this));
			}
		}
		
		return p;
	}
	
	/**
	 * Keys 1 and 6 scroll. Keys 2 and 5 step through the choice box, or key 2 goes back when there
	 * is a single item. Key 8 opens the item, or a map overlay for a message. The two large codes
	 * run menu actions 12 and 142. Unhandled keys go to the base class and return false.
	 */
	public boolean handleKey2(int keyCode, boolean longPress) {
		Object object = items.elementAt(index);
		Destination item = object instanceof Destination ? (Destination) object : null;
		
		switch(keyCode) {
		case 1:
		case 6:
			scrollPanel.handleKey(keyCode, longPress);
			return true;

		case 2:
		case 5:
			if (itemList.enabled) { // handle item choice box
				itemList.handleKey(keyCode, longPress);
				
				if (itemList.getSelectedIndex() != index) {
					// Re-arms refreshPending so the newly chosen item's details are requested.
					refreshPending = true;
					selectItem(itemList.getSelectedIndex(), true);
					refreshDisplay(false);
				}
				
				return true;
			}
			else if (keyCode == 2)
				Lightpilot.popScreen();
			
			return true;
			
		case 8:
			if (item != null) {
				if (mode != 1)
					item.open(this.tabMode, false);
			}
			else {
				TrafficMessage message = (TrafficMessage) object; // traffic message

				// display on map
				if (pageState == 3 || message.locations == null)
					;
				else {
					// A map overlay is offered only when the message has locations and was not
					// opened from screen 3.
					Vector vect = new Vector();
					vect.addElement(new MenuItem("Vis kart", (short) 3, "map"));
					Lightpilot.showOverlay(new MapScreen(this, message.getTypeName(), Palette.iconTraffic, vect, 0, false));
				}
			}
			
			return true;
			
		case 268435206:
			// Action 12 applies only to saved items of type 4 or 5; this case and the next report
			// the key as handled even when nothing happens.
			if (item != null && (item.type == 4 || item.type == 5) && item.isSaved())
				item.onMenuAction((short) 12);
			return true;
			
		case 268435207:
			if (item != null && item.phone != null)
				item.onMenuAction((short) 142);
			return true;
		}
		
		super.handleKey2(keyCode, longPress);
		return false;
	}
	
	public boolean hasImage() {
		return image != null;
	}
}
