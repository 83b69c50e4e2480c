/*
 * Runs a crossroads search form in which the user picks a country, a city or postal code, a street
 * and a cross street, then presses search. onShow fills the country choices and rebuilds the city
 * list from the selected AddressFormatter. Search commands check open popups and the GPS fix, then
 * send a crossing request through RequestLoader. onEvent receives the result, showing a single hit
 * directly and several hits on the search result screen. Changing country updates
 * Settings.searchArea and resets the city list.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.AddressFormatter;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.Widget;

/**
 * Screen for finding a crossroads
 * 1) Country
 * 2) City
 * 3) Street 1
 * 4) Street 2
 */
public class CrossStreetSearchScreen extends BaseScreen {

	private ChoiceWidget countryField, cityField, streetField, crossStreetField;
	private Button searchButton;
	/**
	 * Makes refreshLocation fill the city list on its first call only.
	 */
	private boolean firstRun = true ;

	public CrossStreetSearchScreen(MainCanvas canvas) {

		super(canvas, 7, 36);
		this.smoothScroll = true;

		countryField = new ChoiceWidget(this, "Land", true);
		addWidget(countryField);

		cityField = ChoiceWidget.create(this, "By eller postnummer", true, ChoiceWidget.STYLE_DEFAULT);
		cityField.footer = "Eks: Oslo, 0342 etc";
		addWidget(cityField);

		streetField = ChoiceWidget.create(this, "Gatenavn", true, ChoiceWidget.STYLE_DEFAULT);
		streetField.footer = "F.eks. Grenseveien";
		addWidget(streetField);

		crossStreetField = ChoiceWidget.create(this, "Kryss gatenavn", true, ChoiceWidget.STYLE_DEFAULT);
		crossStreetField.footer = "F.eks. Parkveien";
		addWidget(crossStreetField);

		searchButton = new Button(this, "Søk", (short) 18);
		addWidget(searchButton);

		setTitle("Finn kryss", "findIntersection");

		this.setFocusIndex(0);
	}

	public boolean layoutContent() {

		int innerWidth = getInnerWidth();
		int w = innerWidth - 20;
		int x = 10;
		// Fields start below the top inset plus one bold line, which leaves room for the first
		// label.
		int y = scrollbarInset + WidgetScreen.boldFont.lineHeight + 10;

		// The country field takes space only while enabled, and refreshLocation lays out again
		// whenever fillChoices flips that flag.
		if (countryField.enabled) {
			countryField.setBounds(x, y, w, choiceHeight);
			y += choiceHeight + WidgetScreen.boldFont.lineHeight + 5 + 3;
		}

		cityField.setBounds(x, y, w, fieldHeight);
		y += fieldHeight + WidgetScreen.boldFont.lineHeight + WidgetScreen.smallFont.lineHeight + 5 + 3;

		streetField.setBounds(x, y, w, fieldHeight);
		y += fieldHeight + WidgetScreen.boldFont.lineHeight + WidgetScreen.smallFont.lineHeight + 5 + 3;

		crossStreetField.setBounds(x, y, w, fieldHeight);
		y += fieldHeight + WidgetScreen.smallFont.lineHeight + 5;

		w = searchButton.fitWidth(innerWidth / 3);

		// Keeps the button near the bottom of the view unless the fields reach further, e.g.
		// height 320, reservedHeight 30, softkeyHeight 30 gives 210, so fields ending at 250 push
		// the button to 250.
		y = Math.max(height - reservedHeight - softkeyHeight - 50, y);

		smoothScroll = ((y + softkeyHeight + 5) > height);
		contentHeight = -1;

		searchButton.setBounds((innerWidth - w) / 2, y, w, softkeyHeight);

		y = searchButton.y + softkeyHeight + 10;

		// When the button's bottom edge passes the visible area, contentHeight is set so scrolling
		// can reach it; otherwise it stays -1.
		if (y > height - reservedHeight) {
			smoothScroll = true;
			contentHeight = y;
		}
		return true;
	}

	public Vector getMenuItems() {
		Vector menu = new Vector();

		// The ids match the search (18) and clear (19) cases in onCommand.
		menu.addElement(new MenuItem("Søk", (short) 18));
		menu.addElement(new MenuItem("Tøm", (short) 19));

		return menu;
	}

	/* ---- Event handling ---- */

	public void onCommand(short action) {
		switch (action) {
			case 0: {
				// Back first closes this screen's own overlay, and the screen is popped only when
				// there is no overlay and it is not modal.
				if (overlay != null) {
					overlay = null;
					refreshDisplay(false);
				} else if (!this.isModal()) {
					Lightpilot.popScreen();
				}
				break;
			}
			case 135: {
				Lightpilot.popScreen();
				break;
			}
			case 26: {
				AddressFormatter format = (AddressFormatter)countryField.getValue();
				String newArea = format.code;
				// The new country is stored, applied and saved only when its code differs, but the
				// city list is rebuilt and reset to its empty first entry in every case.
				if (!newArea.equals(Settings.searchArea)) {
					Settings.searchArea = newArea;
					AddressFormatter.select(newArea);
					refreshLocation();
					Lightpilot.saveSettings();
					refreshDisplay(false);
				}

				refreshPlaceList();
				cityField.setSelectedIndex(0);
				refreshDisplay(false);

				break;
			}
			case 134: {
				refreshLocation();
				refreshDisplay(false);
				break;
			}
			case 18: {
				// If either the country or the city field opens its popup, the search waits until
				// the user has chosen.
				if (countryField.activatePopup())
					return;
				if (cityField.activatePopup())
					return;

				// Without a recent fix the user is warned first, and the dialog is given command
				// 162, which runs the search. With a fix the search runs at once.
				if (cityField.getText().equals("Min nåværende posisjon") && !MathUtil.hasRecentFix()) {
					Lightpilot.showOverlay(new PopupDialog("Informasjon", "Ingen GPS-posisjon tilgjengelig.\n\nSøk vil bli utført nær din sist kjente posisjon.", "Ok", "Avbryt", this,
							(short) 162, (short) 7, (short) 7, null));
				} else {
					onCommand((short) 162);
				}

				break;
			}
			case 162: {
				String countryName = Settings.searchArea;
				String cityName = cityField.getText().trim();
				String street1 = streetField.getText().trim();
				String street2 = crossStreetField.getText().trim();

				// The current-position entry becomes a coordinate string from the last known
				// position, and the country is dropped so that it does not limit the search.
				if (cityName.equals("Min nåværende posisjon")) {
					cityName = "__myCurrentLocation," + Lightpilot.gpsTracker.lastPosition.lat + "," + Lightpilot.gpsTracker.lastPosition.lon;
					countryName = null;
				}

				// Only the first street is required, and an empty cross street is passed on as is.
				if (street1.length() > 0) {
					RequestLoader request = RequestLoader.createCrossingRequest(countryName, cityName, street1, street2, this);
					Lightpilot.createDialogDefault("Søker etter kryss", request);
				} else {
					Lightpilot.showMessage("Informasjon", "Legg inn en gyldig adresse.", null);
				}
				break;
			}
			case 19: {
				// Clearing leaves the country selection unchanged.
				cityField.setValue("");
				streetField.setValue("");
				crossStreetField.setValue("");
				refreshDisplay(false);
				break;
			}
			case 166: {
				// Index 0 is the empty entry, so choosing any real entry moves focus on to the
				// street field.
				if (cityField.getSelectedIndex() >= 1)
					setWidgetFocus(streetField);
				break;
			}
			default:
				super.onCommand(action);
		}
	}

	public void onEvent(RequestLoader rl, int event, Object payload) {

		ResultGroup response = (ResultGroup)payload;
		boolean hideOverlay = false;

		// A nonzero version asks the user to narrow the search. A description is shown as is, and
		// only when neither applies is the overlay hidden.
		if (response.version != 0) {
			Lightpilot.showMessage("Informasjon", "Vennligst presiser søket ditt.", null);
		} else if (response.description != null) {
			Lightpilot.showMessage("Informasjon", response.description, null);
		} else {
			hideOverlay = true;
		}

		// Show search result
		if (response.size() == 1) {
			ItemDetailScreen.showItem(response.getItem(0), hideOverlay, 0);
		} else {
			SearchResultScreen screen = (SearchResultScreen)Lightpilot.getScreen(9);
			screen.showSearch(response);
			Lightpilot.goToScreen(9, hideOverlay);
		}
	}

	public void onShow() {
		// Because of short-circuiting, FavouritesScreen.requestRefresh is called only when no
		// formatter is current, and the choices are refreshed unless it returns true.
		if (AddressFormatter.current != null || !FavouritesScreen.requestRefresh()) {
			refreshLocation();
		}
		refreshPlaceList();
	}

	private void refreshLocation() {

		boolean enabled = countryField.enabled;
		AddressFormatter.fillChoices(countryField);

		if (enabled != countryField.enabled) {
			layoutContent();
		}

		if (firstRun) {
			refreshPlaceList();
			firstRun = false;
		}
	}

	private void refreshPlaceList() {
		// List of places
		Object format = countryField.getValue();
		// The list always begins with an empty entry and the current-position entry, then the
		// formatter's cities in order, and each selection raises command 166.
		if (format != null && format instanceof AddressFormatter) {
			AddressFormatter f = (AddressFormatter)format;
			Enumeration enu = f.cities.elements();

			Vector data = new Vector();
			data.addElement("");
			data.addElement("Min nåværende posisjon");

			while (enu.hasMoreElements()) {
				data.addElement(enu.nextElement());
			}
			cityField.setItems(data, -1, (short) 166);
		}
		// Focus moves to the city field even when no formatter is selected.
		setWidgetFocus(cityField);
	}

	public void paint(Graphics g) {

		Widget w = getFocusedWidget();
		// MainCanvas.paintMenuBar reads scrollSpeed to pick the centre softkey icon, so the
		// focused widget's kind decides that icon.
		scrollSpeed = w.getKind();

		super.paint(g);
	}

	public String getHelpText() {
		AddressFormatter format = (AddressFormatter)countryField.getValue();
		// The help text is the selected country's code.
		return format.code;
	}
}
