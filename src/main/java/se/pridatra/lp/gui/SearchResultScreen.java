package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.IconItem;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.SearchResult;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;

/**
 * User interface layer. Displays a list of search results.
 */
public class SearchResultScreen extends BaseScreen {

	// Search result to display
	private ResultGroup source = null;
	// Traffic information to show instead
	private TrafficReport trafficList = null;
	// Buttons
	private Button mapButton = null;
	// Result list
	private ListBox resultList = null;
	// Buttons for paging result lists that spill over
	private Button prevButton = null;
	private Button nextButton = null;
	// Screen to redirect back to
	private BaseScreen caller = null;

	public SearchResultScreen(MainCanvas parent, int id) {
		super(parent, 4, id);
		// Default scroll speed
		scrollSpeed = (id == 18) ? 2 : 1;
		setWrapAround(true);
		// Default list kind
		int boxKind = 2;
		// Exception for themes/occations
		if ((id == 26) || (id == 27)) {
			boxKind = 1;
			// Specific titles
			if (id == 26) {
				title = "Sélectionnez une thématique";
			} else {
				title = "Sélectionnez une activité";
			}
		}
		// Quick map access button
		mapButton = new Button(this, "Vis kart", (short) 3);
		addWidget(mapButton);
		resultList = new ListBox(this, boxKind);
		addWidget(resultList);
		// Index 1 is the result list, so focus starts on the list and not on the map button.
		setFocusIndex(1);
		// Prepare pagination for relevant cases
		if (id == 9) {
			prevButton = new Button(this, "[1] Forrige", (short) 117);
			nextButton = new Button(this, "Neste [3]", (short) 118);
			addWidget(prevButton);
			addWidget(nextButton);
		}
	}

	public void onShow() {
	}

	public boolean layoutContent() {
		// Get usable space
		int width = getInnerWidth();
		int top = scrollbarInset + 1;
		int clientHeight = height - top - 1 - reservedHeight;
		// Top edge of the paging buttons
		int bottom = height - reservedHeight - WidgetScreen.softkeyHeight - 5;
		// Map shortcut button
		int labelWidth = mapButton.fitWidth(0);
		resultList.bottomMarker = false;
		// The map button sits in the header band above the content top; refreshTitle adds that
		// band to the inset only when the button is enabled.
		mapButton.setBounds((width - labelWidth) / 2, scrollbarInset - WidgetScreen.softkeyHeight - 5, labelWidth,
				WidgetScreen.softkeyHeight);
		if (prevButton != null) {
			// Paging buttons are only shown when there are more pages
			prevButton.enabled = false;
			nextButton.enabled = false;
			if (source instanceof SearchResult) {
				SearchResult searchResult = (SearchResult) source;
				int page = searchResult.page;
				int totalPages = searchResult.pageCount;
				prevButton.enabled = page > 1;
				// Here page is the current page and pageCount the total page
				// count; on page 1 of 1 both buttons stay disabled and take no room.
				nextButton.enabled = totalPages > page;
				if (prevButton.enabled || nextButton.enabled) {
					// Fit two buttons with margins around screen
					int outerLimit = (width - 5 - 5 - 10) / 2;
					prevButton.setBounds(5, bottom, outerLimit, WidgetScreen.softkeyHeight);
					nextButton.setBounds(width - 5 - outerLimit, bottom, outerLimit, WidgetScreen.softkeyHeight);
					// Add room for buttons and marker
					clientHeight -= 10 + WidgetScreen.softkeyHeight;
					// The flag was reset to false above, so this always sets the marker and takes
					// one more row of space.
					if (!resultList.bottomMarker) {
						resultList.bottomMarker = true;
						clientHeight--;
					}
				}
			}
		}
		// Fit list box into space left over
		resultList.setBounds(0, top, width, clientHeight);
		return true;
	}

	/**
	 * Recalculate this screens title based on the displayed search
	 * results.
	 */
	private void refreshTitle() {
		String iconId = Palette.defaultTitleKey;
		// Search for which title to display
		String mainTitle = null;
		String subTitle = null;
		if (source != null) {
			switch (source.type) {
			case 0:
				iconId = "findPerson";
				break;
			case 1:
				iconId = "findCompany";
				break;
			case 3:
				iconId = "findAddress";
				break;
			case 7:
				iconId = "findNearby";
				break;
			}
			mainTitle = source.toString();
			subTitle = source.getMapLabel();
		} else if (trafficList != null) {
			iconId = "listTraffic";
			mainTitle = trafficList.toString();
			subTitle = trafficList.getMapLabel();
		}
		setTitle(mainTitle, subTitle, iconId);
		if (mapButton.enabled) {
			// Corner icon, compact title and an extra button row
			scrollbarInset += WidgetScreen.softkeyHeight + 5;
		}
	}

	/**
	 * Load a search result to display.
	 * 
	 * @param result
	 *            Result, ranked
	 */
	public void showSearch(ResultGroup result) {
		source = result;
		// Allows map view
		mapButton.enabled = source.buildIndex() != null;
		refreshTitle();
		resultList.clear();
		// Letter search only when sorted by name
		resultList.letterSearch = result.sortOrder == 0;
		// firstIndex is set to 1 before the items are added.
		resultList.firstIndex = 1;
		// Find selected index
		int currentIdx = 0;
		Destination item;
		// The preselected item is found by identity; without a match the first row is selected.
		for (int i = 0; i < result.size(); i++) {
			item = result.getItem(i);
			resultList.addItem(item);
			if (result.selected == item) {
				currentIdx = i;
			}
		}
		resultList.select(currentIdx);
		layoutContent();
	}

	/**
	 * Load a route result to display.
	 * 
	 * @param result
	 *            Result
	 */
	public void showRoute(SearchResult result) {
		source = result;
		IconItem[] data = result.iconItems;
		resultList.clear();
		for (int i = 0; i < data.length; i++) {
			resultList.addItem(data[i]);
		}
		resultList.select(0);
		title = result.header;
		if ((Lightpilot.getCurrentScreen() == 12)
				&& (title != null)) {
			MathUtil.attachCanvas(parent, title);
		}
	}

	/**
	 * Load a traffic result to display.
	 * 
	 * @param result
	 *            Result
	 */
	public void showTraffic(TrafficReport result) {
		trafficList = result;
		refreshTitle();
		resultList.clear();
		for (int i = 0; i < result.getCount(); i++) {
			resultList.addItem(result.messageAt(i));
		}
		resultList.select(0);
		layoutContent();
	}

	public void paintHeader(Graphics g, int x, int y) {
		super.paintHeader(g, x, y);
		// Paint map result option, if applicable
		if (mapButton.enabled) {
			mapButton.paint(g, mapButton.x, mapButton.y);
		}
	}

	public void paint(Graphics g) {
		// Scroll speed follows the kind of the focused widget, so the button and the list scroll
		// at different rates.
		scrollSpeed = getFocusedWidget().getKind();
		super.paint(g);
	}

	public Vector getMenuItems() {
		Vector items = new Vector();
		if (tabMode == 9) {
			boolean isExpanded = true;
			// Show detailed and simple options
			if (source instanceof SearchResult) {
				isExpanded = ((SearchResult) source).sortOnLoad;
			}
			// Offer the sort order not currently in use
			if (isExpanded) {
				if (source.sortOrder != 1) {
					items.addElement(new MenuItem("Sorter etter avstand",
							(short) 34));
				}
				if (source.sortOrder != 0) {
					items.addElement(new MenuItem("Sorter etter navn",
							(short) 35));
				}
			}
		} else if (tabMode == 12) {
			// No alternatives to offer
		} else if (tabMode == 10) {
			// No alternatives to offer
		} else if (tabMode == 26) {
			// No alternatives to offer
		} else if (tabMode == 27) {
			// No alternatives to offer
		} else if (tabMode == 18) {
			// No alternatives to offer
		}
		return items;
	}

	/**
	 * Get currently selected item.
	 * 
	 * @return Detail, null = None.
	 */
	private Destination selectedItem() {
		Object item = resultList.getSelectedItem();
		return (item instanceof Destination) ? (Destination) item : null;
	}

	public void onCommand(short action) {
		// Cache selection (could be IconItem)
		Destination selection = selectedItem();
		switch (action) {
		case 0:
			// Return to previous screen
			Lightpilot.popScreen();
			break;
		case 3:
			if (tabMode == 9) {
				if (source.buildIndex() != null) {
					((MapScreen2) Lightpilot.getScreen(3)).setRouteModel(source);
				}
			} else {
				((MapScreen2) Lightpilot.getScreen(3)).addWaypoint(
						trafficList.getBounds(), null);
			}
			break;
		case 13:
			if (selection != null) {
				selection.onMenuAction(action);
			}
			break;
		case 34:
		case 35:
			// Toggle result sort order
			Settings.sortOrder = (action == 34) ? 1
					: 0;
			Lightpilot.saveSettings();
			// The new sort order is stored and then applied to the current result before it is
			// shown again, so the list and the letter search match the chosen order.
			source.setSortOrder(Settings.sortOrder);
			resultList.letterSearch = source.sortOrder == 0;
			showSearch(source);
			refreshTitle();
			refreshDisplay(false);
			break;
		case 1:
		case 22:
			if (getFocusedWidget() == resultList) {
				if (tabMode == 9) {
					selection.open(tabMode, false);
				} else if (tabMode == 12) {
					// Repeat the search with the selected sub item
					SearchResult searchResult = (SearchResult) source;
					IconItem subItem = (IconItem) (resultList
							.getSelectedItem());
					SearchResult subResult = new SearchResult(searchResult,
							subItem.detail);
					RequestLoader loader = RequestLoader
							.createYwpRequest(subResult, 0,
									Lightpilot
											.getScreen(11));
					Lightpilot.createDialogDefault("Henter data",
							loader);
				} else if (tabMode == 10) {
					// Pass the selection back to the calling form
					if (caller instanceof AddressSearchForm) {
						((AddressSearchForm) caller).fillFromResult(selection);
					} else if (caller instanceof SearchForm) {
						((SearchForm) caller).onPhoneSelected(selection);
					}
					Lightpilot.popScreen();
				} else if ((tabMode == 26)
						|| (tabMode == 27)) {
					// Nothing to open
				} else {
					TrafficMessage trafficMessage = (TrafficMessage) (resultList.getSelectedItem());
					ItemDetailScreen.showTrafficMessage(trafficMessage, false);
				}
			} else {
				handleKey(8, false);
			}
			break;
		case 117:
		case 118:
			// Request the previous or next page
			SearchResult res = (SearchResult) source;
			// The page number moves one up or down from the current page; the buttons are enabled
			// only when that page exists.
			RequestLoader loader = RequestLoader.createYwpRequest(res, res.page + ((action == 118) ? 1 : -1), this);
			Lightpilot.createDialogDefault("Henter data",
					loader);
			break;
		case 39:
			break;
		default:
			super.onCommand(action);
		}
	}
	

	public boolean handleKey(int code, boolean longPress) {
		int dpad = code;
		if (overlay == null) {
			dpad = MathUtil.identity(code);
			// Right and left page like keys 3 and 1
			if (code == 5) {
				dpad = 51;
			} else if (code == 2) {
				dpad = 49;
			}
		}
		// Goto next/prev page
		if (!longPress && (dpad == 51) && (nextButton != null)
				&& nextButton.enabled) {
			onCommand((short) 118);
			return false;
		} else if (!longPress && (dpad == 49) && (prevButton != null)
				&& prevButton.enabled) {
			onCommand((short) 117);
			return false;
		} else if (!longPress && (code == 268435207)) {
			Destination selection = selectedItem();
			if ((selection != null) && (selection.phone != null)) {
				selection.onMenuAction((short) 142);
			}
			return false;
		}
		return super.handleKey(code, longPress);
	}
	

	/**
	 * Event handler for web service search.
	 */
	public void onEvent(RequestLoader source, int event, Object msg) {
		// Associate result with this view
		ResultGroup answer = (SearchResult) msg;
		showSearch(answer);
		Lightpilot.hideOverlay();
	}


}
