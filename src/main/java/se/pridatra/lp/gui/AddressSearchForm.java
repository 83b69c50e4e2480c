/*
 * Collects a country, a city or postal code and a street, sends an address lookup, and routes the
 * reply to a detail or results screen. Commands arrive through onCommand. The search action first
 * lets the country and place fields open their popups. If the current-position entry is chosen
 * without a recent GPS fix, it asks for confirmation. It then builds the Address in the 162
 * branch. onShow and the country-change command refresh the country choices and rebuild the place
 * list through refreshLocation and updatePlaceChoices, and onEvent receives the loader's result.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.AddressFormatter;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

public class AddressSearchForm extends BaseScreen implements Runnable {

	/** Country field */
	private ChoiceWidget countryField;

	/** City or postal code field */
	private ChoiceWidget postalField;

	private ChoiceWidget cityField;

	/** Street field */
	private ChoiceWidget addressField;

	private ChoiceWidget districtField;

	private boolean searchPending = false;

	/** Button */
	private Button searchButton;

	/** First show? */
	private boolean firstShow = true;

	/**
	 * Constructor
	 * 
	 * @param canvas
	 */
	public AddressSearchForm(MainCanvas canvas) {
		super(canvas, 7, 1);
		smoothScroll = true;

		countryField = new ChoiceWidget(this, "Land", true);
		addWidget(countryField);

		// Place field; updatePlaceChoices later fills its list with a blank entry, the
		// current-position entry and the selected country's cities.
		postalField = ChoiceWidget.create(this,
				"By eller postnummer", true, ChoiceWidget.STYLE_DEFAULT);
		postalField.footer = "Eks: Oslo, 0342 etc";
		addWidget(postalField);

		addressField = ChoiceWidget.create(this, "Gateadresse", true, ChoiceWidget.STYLE_DEFAULT);
		addressField.footer = "Eks: Storgata 12";
		addWidget(addressField);

		// Action 18 matches the Søk menu item, so the button and the menu run the same search
		// branch in onCommand.
		searchButton = new Button(this, "Søk", (short) 18);
		addWidget(searchButton);

		setTitle("Søk adresse", "findAddress");
		setFocusIndex(0);
	}

	/**
	 * Performs widget layout
	 */
	public boolean layoutContent() {
		int innerWidth = getInnerWidth();
		// Fields stack from a top margin of one text line plus 10 pixels and sit 10 pixels in from
		// both sides. The country row is skipped while countryField is disabled, which is why
		// refreshLocation lays out again when that flag flips.
		int y = scrollbarInset + WidgetScreen.textFont.lineHeight + 10;
		int fieldWidth = innerWidth - 2 * 10;

		if (countryField.enabled) {
			countryField.setBounds(10, y, fieldWidth, WidgetScreen.choiceHeight);
			y += WidgetScreen.choiceHeight + WidgetScreen.textFont.lineHeight + 5 + 3;
		}

		postalField.setBounds(10, y, fieldWidth, WidgetScreen.fieldHeight);
		y += WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight
				+ WidgetScreen.smallFont.lineHeight + 5 + 3;

		addressField.setBounds(10, y, fieldWidth, WidgetScreen.fieldHeight);
		y += WidgetScreen.fieldHeight + WidgetScreen.smallFont.lineHeight + 5;

		int buttonWidth = searchButton.fitWidth(innerWidth / 3);
		// The button sits 50 pixels above the softkey area unless the fields already reach lower.
		// Example: height 320, reservedHeight 20 and softkeyHeight 30 give 220, used only when y
		// is at most 220.
		int buttonY = java.lang.Math.max(height - reservedHeight
				- WidgetScreen.softkeyHeight - 50, y);
		smoothScroll = buttonY + WidgetScreen.softkeyHeight + 5 > height;

		// -1 leaves the content height to the base screen. It is set only when the button's bottom
		// plus 10 pixels passes the visible area, which also forces smooth scrolling.
		contentHeight = -1;
		searchButton.setBounds((innerWidth - buttonWidth) / 2, buttonY,
				buttonWidth, WidgetScreen.softkeyHeight);
		buttonY = searchButton.y + WidgetScreen.softkeyHeight + 10;
		if (buttonY > height - reservedHeight) {
			smoothScroll = true;
			contentHeight = buttonY;
		}
		return true;
	}

	/**
	 * Called to create menu items
	 */
	public Vector getMenuItems() {
		Vector items = new Vector();
		items.addElement(new MenuItem("Søk", (short) 18));
		items.addElement(new MenuItem("Tøm", (short) 19));
		return items;
	}

	/**
	 * Called to handle user commands
	 */
	public void onCommand(short action) {
		switch (action) {
		// Back first closes an overlay held by this screen; only when there is none and the screen
		// is not modal is it popped.
		case 0:
			if (overlay != null) {
				overlay = null;
				refreshDisplay(false);
			} else if (!isModal()) {
				Lightpilot.popScreen();
			}
			break;
		// Sent by the place list on selection. Index 0 is the blank entry, so focus moves on to
		// the street only for the current-position entry or a city.
		case 166:
			if (postalField.getSelectedIndex() >= 1) {
				setWidgetFocus(addressField);
			}
			break;
		case 18:
			// If a field's popup opens, that popup consumes this press and the search waits for a
			// later one.
			if (countryField.activatePopup()) {
				return;
			} else if (postalField.activatePopup()) {
				return;
			} else if (postalField.getText()
					.equals("Min nåværende posisjon")
					&& !MathUtil.hasRecentFix()) {
				// The dialog's Ok action is 162, so confirming continues the search near the last
				// known position.
				Lightpilot
						.showOverlay(new PopupDialog(
								"Informasjon",
								"Ingen GPS-posisjon tilgjengelig.\n\nSøk vil bli utført nær din sist kjente posisjon.",
								"Ok", "Avbryt", this, (short) 162,
								(short) 7, (short) 7, null));
				return;
			}
			onCommand((short) 162);
			break;
		case 162:

			Address a = new Address();
			boolean returnCoordinates = false;
			String city = postalField.getText();
			// The current-position entry is sent as a city string carrying the last GPS latitude
			// and longitude. No country code is set and returnCoordinates bypasses isValid, but
			// city and street together must still be non-empty.
			if (city.equals("Min nåværende posisjon")) {
				city = "__myCurrentLocation," + Lightpilot.gpsTracker.lastPosition.lat
						+ "," + Lightpilot.gpsTracker.lastPosition.lon;
				returnCoordinates = true;
			} else {
				a.countryCode = Settings.countryCode;
			}
			a.city = city;
			a.street = addressField.getText().trim();

			if ((returnCoordinates || a.isValid())
					&& (a.city + a.street).length() > 0) {
				// The loader reports back through onEvent, since this screen is passed as its
				// listener.
				Lightpilot
						.createDialogDefault(
								"Henter adresse",
								RequestLoader
										.createAddressLookupRequest(a, false,
												null,
												this));
			} else {
				Lightpilot.showMessage("Informasjon",
						"Legg inn en gyldig adresse.", null);
			}
			break;
		case 19:
			postalField.setValue("");
			addressField.setValue("");
			// Only cleared when the widgets exist
			if (districtField != null) {
				districtField.setValue("");
			}
			if (cityField != null) {
				cityField.setValue("");
			}
			refreshDisplay(false);
			break;
		// A newly chosen country is stored, made current, refilled into the choices and saved. In
		// every case the place list is rebuilt and reset to index 0, the blank entry.
		case 26:
			String code = ((AddressFormatter) countryField.getValue()).code;
			if (!code.equals(Settings.countryCode)) {
				Settings.countryCode = code;
				AddressFormatter.select(code);
				refreshLocation();
				Lightpilot.saveSettings();
				refreshDisplay(false);
			}
			updatePlaceChoices();
			postalField.setSelectedIndex(0);
			refreshDisplay(false);
			break;
		case 134:
			refreshLocation();
			refreshDisplay(false);
			break;
		case 135:
			Lightpilot.popScreen();
			break;
		default:
			super.onCommand(action);
			break;
		}
	}

	public void run() {
	}

	/**
	 * Called upon response from communication thread
	 */
	public void onEvent(RequestLoader source, int id, Object result) {
		// The result is an Object array whose first element is the ResultGroup.
		ResultGroup search = (ResultGroup) ((Object[]) result)[0];

		boolean hideOverlay = false;

		// A nonzero version or a description shows a message first; results are still opened, but
		// the message is then left open.
		if (search.version != 0) {
			Lightpilot
					.showMessage("Informasjon",
							"Vennligst presiser søket ditt.", null);
		} else if (search.description != null) {
			Lightpilot.showMessage("Informasjon", search.description, null);
		} else {
			hideOverlay = true;
		}
		// Exactly one hit opens its details, while zero or several go to the results list on
		// screen 9. hideOverlay stays false when a message was shown, so that message remains up.
		if (search.size() == 1) {
			ItemDetailScreen.showItem(search.getItem(0), hideOverlay, 0);

			/** Multiple results */
		} else {
			((SearchResultScreen) Lightpilot
					.getScreen(9)).showSearch(search);

			Lightpilot.goToScreen(9, hideOverlay);
		}
	}

	/**
	 * Shown
	 */
	public void onShow() {
		// Country choices are refilled when a formatter is current or when
		// FavouritesScreen.requestRefresh returns false.
		if (AddressFormatter.current != null
				|| !FavouritesScreen.requestRefresh()) {
			refreshLocation();
		}
		updatePlaceChoices();

		refreshDisplay(false);
	}

	private void updatePlaceChoices() {
		// Index 0 is blank and index 1 is the current-position entry that the search compares by
		// text; cities follow in the formatter's order. Nothing is preselected (-1), and focus
		// moves to the place field even when no formatter is chosen.
		Object formatter = countryField.getValue();
		if (formatter != null && formatter instanceof AddressFormatter) {
			Enumeration e = ((AddressFormatter) formatter).cities
					.elements();
			// Setup destinations
			Vector places = new Vector();
			places.addElement("");
			places.addElement("Min nåværende posisjon");
			while (e.hasMoreElements()) {
				places.addElement(e.nextElement());
			}
			postalField.setItems(places, -1, (short) 166);
		}
		setWidgetFocus(postalField);
	}

	private void refreshLocation() {
		// fillChoices can enable or disable the country field, which changes the row stack, so
		// layout is redone on a change. The first call also builds the place list.
		boolean enabled = countryField.enabled;
		AddressFormatter.fillChoices(countryField);
		if (enabled != countryField.enabled) {
			layoutContent();
		}
		if (firstShow) {
			updatePlaceChoices();
			firstShow = false;
		}
	}

	public void paint(Graphics g) {
		// Scroll speed follows the kind of the focused widget and is reset on every paint.
		scrollSpeed = getFocusedWidget().getKind();
		super.paint(g);
	}

	/**
	 * @param a
	 */
	public void fillFromAddress(Address a) {
		// Without a country code nothing is filled. Otherwise the country becomes the saved
		// setting, and the place field takes the postal code when it is longer than three
		// characters, else the city: "0342" wins over its city, "123" does not. The street field
		// joins street and house number with a space.
		if (a.countryCode == null) {
			return;
		}
		Settings.countryCode = a.countryCode;
		Lightpilot.saveSettings();
		String city = a.city;
		postalField.setValue(a.postalCode != null && a.postalCode.length() > 3 ? a.postalCode
				: (city != null ? city : ""));

		String street = a.street;
		String house = a.houseNumber;
		addressField.setValue((street != null ? street : "")
				+ (house != null ? " " + house : ""));
	}

	public void fillFromResult(Destination destination) {
		// The town falls back from city to district to postal code, then to an empty string.
		Address a = destination.locationRef;
		String town = "";
		if (a.city != null) {
			town = a.city;
		} else if (a.district != null) {
			town = a.district;
		} else if (a.postalCode != null) {
			town = a.postalCode;
		}
		postalField.setValue(town);
		addressField.setValue(a.street != null ? a.street : "");
	}

	/**
	 * Help text for screen
	 * 
	 * @return
	 */
	public String getHelpText() {
		// The help key is the selected country's code, or null with no selection.
		Object o = countryField.getValue();
		return o == null ? null : ((AddressFormatter) o).code;
	}
}
