/*
 * Shows the list of search kinds and forwards each chosen action to the screen numbered
 * searchType. openWithType sets that number before going to screen 35. onShow rebuilds the entries
 * every time, adds favourites only when searchType is nonzero, and keeps focus on the entry whose
 * action was focused before.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.ActionMenuItem;

public class SearchMenuForm extends BaseScreen {

	private Vector searchItems = null;

	private int searchType = 0;

	public SearchMenuForm(MainCanvas canvas) {
		super(canvas, 10, 35);
		smoothScroll = true;
		setWrapAround(true);
		setTitle("Søk", "find");
	}

	/**
	 * Stores the target screen before navigating, so onShow and onCommand see it.
	 */
	public static void openWithType(int type) {
		SearchMenuForm me = (SearchMenuForm) Lightpilot
				.getScreen(35);
		me.searchType = type;
		Lightpilot.goToScreen(35, true);
	}

	public void onShow() {
		// The focused action code, or -1 when no entry exists yet, is used to restore focus after
		// the rebuild.
		se.pridatra.lp.widget.MenuItem e = (ActionMenuItem) getFocusedWidget();
		short selected = e == null ? -1 : e.actionCode;
		clearWidgets();

		searchItems = new Vector();
		searchItems.addElement(new ActionMenuItem(this, "findNearby",
				"Nær meg", null, (short) 158, 1));
		searchItems.addElement(new ActionMenuItem(this, "findPerson",
				"Person", null, (short) 51, 1));
		searchItems.addElement(new ActionMenuItem(this, "findCompany",
				"Bedrift", null, (short) 52, 1));
		searchItems.addElement(new ActionMenuItem(this, "findAddress",
				"Adresse", null, (short) 49, 1));
		searchItems.addElement(new ActionMenuItem(this, "findIntersection",
				"Finn kryss", null, (short) 139, 1));
		searchItems.addElement(new ActionMenuItem(this, "findPosition",
				"Posisjon", null, (short) 48, 1));
		if (searchType != 0) {
			searchItems.addElement(new ActionMenuItem(this, "favourites",
					"Favoritter", null, (short) 50, 1));
		}

		// Layout runs before the entries are added but sets bounds on the new entries directly
		// from searchItems.
		layoutContent();
		for (int i = 0; i < searchItems.size(); i++) {
			se.pridatra.lp.widget.MenuItem ami = (ActionMenuItem) searchItems.elementAt(i);
			addWidget(ami);
			if (ami.actionCode == selected) {
				setFocusIndex(i);
			}
		}
	}

	public boolean layoutContent() {
		int y = scrollbarInset + 10;
		int fullWidth = getInnerWidth() - 0;
		// Entries leave room for the scrollbar on the right and are spaced one pixel apart.
		int width = fullWidth - WidgetScreen.scrollbarWidth + 1;
		int actionHeight = ActionMenuItem.getItemHeight();
		int yIncrement = actionHeight + 1;

		// searchItems is null until the first onShow, so the first layout only sets the content
		// height.
		if (searchItems != null) {
			for (int i = 0; i < searchItems.size(); i++) {
				((ActionMenuItem) searchItems.elementAt(i)).setBounds(0, y, width,
						actionHeight);
				y += yIncrement;
			}
		}

		y += 9;
		contentHeight = y;
		return true;
	}

	public void onCommand(short action) {
		switch (action) {
		case 0:
			Lightpilot.popScreen();
			break;
		case 22:
			handleKey(8, false);
			break;

		default:
			// Actions other than back and select go to the screen numbered searchType.
			Lightpilot.getScreen(searchType).onCommand(action);
			break;
		}
	}
}
