package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ActionMenuItem;

/**
 * User interface layer. Displays the settings menu.
 */
public class SettingsMenuScreen extends BaseScreen {

	// Menu items
	private Vector items = new Vector();
	/**
	 * Focus the menu item matching the position and goto the settings menu.
	 * 
	 * @param position Setting to open.
	 */
	public static void openSettings(int position) {
		SettingsMenuScreen screen = (SettingsMenuScreen) Lightpilot.getScreen(29);
		// Decode request
		int focusCode = -1;
		// Only positions 3, 4 and 13 map to an item; any other position leaves the code at -1,
		// which matches no item and keeps the current focus.
		switch (position) {
		case 3:
			// Map settings
			focusCode = 128;
			break;
		case 4:
		case 13:
			// Navigation settings
			focusCode = 126;
			break;
		}
		// Focus the matching item
		screen.focusByCode(focusCode);
		// Goto requested screen
		Lightpilot.goToScreen(29, false);
	}

	/**
	 * Move selection focus to a particular action code. Do nothing if no such item
	 * exist.
	 * 
	 * @param code Action code to search for.
	 */
	private void focusByCode(int code) {
		ActionMenuItem item;
		// The loop does not stop at a match; with duplicate codes the last matching item takes the
		// focus.
		for (int i = 0; i < items.size(); i++) {
			item = (ActionMenuItem) items.elementAt(i);
			if (item.actionCode == code) {
				setFocusIndex(i);
			}
		}
	}

	public SettingsMenuScreen(MainCanvas parent) {
		super(parent, 10, 29);
		smoothScroll = true;
		setWrapAround(true);
		// Prepare the button menu, and add the buttons to the list.
		// General settings, if supported
		if (DisplaySettingsScreen.isSupported())
			items.addElement(new ActionMenuItem(this, "settingsGeneral", "Generelt", null, (short) 125,
				1));
		// Speed alerts, if available
		if (SpeedAlertScreen.isAvailable())
			items.addElement(new ActionMenuItem(this, "settingsSpeedAlert", "Hastighetsvarslinger", null, (short) 127,
					1));
		items.addElement(new ActionMenuItem(this, "settingsNavigation", "Navigasjon", null, (short) 126,
				1));
		items.addElement(new ActionMenuItem(this, "settingsMap", "Kart", null, (short) 128,
				1));
		items.addElement(new ActionMenuItem(this, "settingsGps", "GPS", null, (short) 30,
				1));
		for (int i = 0; i < items.size(); i++) {
			addWidget((ActionMenuItem) items.elementAt(i));
		}
		setTitle("Innstillinger", "settings");
	}

	public boolean layoutContent() {
		// Top margin of 10
		int top = scrollbarInset + 10;
		// Adding one pixel lets each item overlap the scrollbar edge by a pixel.
		int width = getInnerWidth() - WidgetScreen.scrollbarWidth + 1;
		int height = ActionMenuItem.getItemHeight();
		int spacing = height + 1;
		int left = 0;
		ActionMenuItem item;
		// Stack the items vertically
		for (int i = 0; i < items.size(); i++) {
			item = (ActionMenuItem) items.elementAt(i);
			item.setBounds(left, top, width, height);
			top += spacing;
		}
		// Subtracting one removes the gap after the last item, then 10 adds a bottom margin to
		// match the top one.
		contentHeight = top - 1 + 10;
		return true;
	}

	public void onCommand(short action) {
		switch (action) {
		case 0:
			Lightpilot.popScreen();
			break;
		case 22:
			// Use common click-handler
			handleKey(8, false);
			break;
		case 125:
			// Navigate to settings options
			Lightpilot.goToScreen(30, true);
			break;
		case 127:
			// Navigate to settings options
			Lightpilot.goToScreen(33, true);
			break;
		case 126:
			// Navigate to settings options
			Lightpilot.goToScreen(31, true);
			break;
		case 128:
			// Navigate to settings options
			Lightpilot.goToScreen(32, true);
			break;
		case 30:
			// Navigate to settings options
			Lightpilot.goToScreen(5, true);
			break;
		}
	}
}
