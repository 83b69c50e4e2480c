/*
 * Builds and draws a popup list of menu entries and separators, with at most one open sub-menu
 * that takes keys and is painted on top. The constructor sizes the menu from its entries and the
 * current screen. paint places the menu against the bottom of the screen or centred on anchorY.
 * onCommand closes the menu before acting, sending known codes to screens or services and the rest
 * to the listener. A sub-menu shares the parent's listener, and its chosen entries run through the
 * parent's onCommand.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.Widget;

public class PopupMenu extends BaseMenu {

	/** ResponseListener to notify when an option is selected */
	private se.pridatra.lp.com.ResponseListener listener = null;

	/** Pointer to sub-menu when open */
	private PopupMenu subMenu = null;

	/** Vertical offsets of the separators, terminated by -1 */
	private int[] separatorRows;

	/**
	 * Vertical centre requested by the opener; -1 keeps the menu against the bottom.
	 */
	private int anchorY = -1;

	/**
	 * Left position; -1 pins the menu to the left edge in paint.
	 */
	private int anchorX = -1;

	/**
	 * Constructor
	 */
	public PopupMenu(se.pridatra.lp.com.ResponseListener listener,
			Vector items, int anchorX, int offsetY, boolean hasParent) {
		super(items.size(), null);
		// A menu opened with anchorX -1 remembers the overlay that was showing so onCommand can
		// restore it instead of just hiding the overlay.
		if (anchorX == -1) {
			parentScreen = Lightpilot.overlay;
		}
		this.listener = listener;
		this.anchorX = anchorX;
		anchorY = offsetY;

		scrollSpeed = 2;
		backgroundColor = Palette.colors[229];
		setWrapAround(false);

		WidgetScreen screen = Lightpilot.currentScreen;
		// The starting width is the smaller of half the free height and a third of the inner
		// width, widened to the widest command, with the widest text plus 2 added on top. Example:
		// height 320, reservedHeight 0 and inner width 240 give min(147, 80) = 80.
		width = java.lang.Math.min(((screen.height - 26 - screen.reservedHeight) / 2),
				screen.getInnerWidth() / 3);
		int tw = 0;
		for (int i = 0; i < items.size(); i++) {
			Object next = items.elementAt(i);
			if (next instanceof MenuItem) {
				MenuItem mi = (MenuItem) next;
				width = java.lang.Math.max(width, se.pridatra.lp.widget.MenuItem
						.commandWidth(mi));
				tw = java.lang.Math.max(tw, se.pridatra.lp.widget.MenuItem
						.commandTextWidth(mi));
			}
		}
		width += tw + 2;
		int sepIndex = 0;
		// One slot per item plus one keeps room for the -1 terminator even if every item is a
		// separator.
		separatorRows = new int[items.size() + 1];
		for (int i = 0; i < items.size(); i++) {
			Object next = items.elementAt(i);
			// Entries are MenuItem objects or the string "sep"; any other object adds nothing.
			if (next instanceof MenuItem) {
				addItem((MenuItem) next);
			} else if (next.equals("sep")) {
				int sh = 1;
				// Each separator line lies 2 pixels below the current bottom, and the menu grows 5
				// pixels for it.
				separatorRows[sepIndex++] = height + sh + 1;
				growHeight(2 * sh + 3);
			}
		}
		separatorRows[sepIndex] = -1;
		growHeight(2);

		// A menu taller than the canvas minus the reserved area and margins keeps its full height
		// as contentHeight, is clipped, scrolls, and widens for a scrollbar.
		int max = Lightpilot.getMainCanvas().getHeight() - 2 - 26 - Lightpilot.currentScreen.reservedHeight;
		if (height > max) {
			contentHeight = height;
			height = max;
			smoothScroll = true;
			width += WidgetScreen.scrollbarThickness + 1;
		}
		// When the menu is wider than the screen, every entry loses the excess so the menu fits
		// exactly.
		int tooWide = width - screen.getInnerWidth();
		if (tooWide > 0) {
			for (int i = 0; i < getWidgetCount(); i++) {
				((se.pridatra.lp.widget.MenuItem) getWidget(i)).width -= tooWide;
			}
			width = screen.getInnerWidth();
		}
		// For a root menu on a screen with a right inset, anchorX is set to the left x
		// position, which paint reads back.
		boolean leftAnchor = anchorX == -1 && screen.rightInset > 0;
		if (leftAnchor) {
			this.anchorX = screen.getInnerWidth() - width - 1;
		}
		// The close softkey sends 0 and the select softkey sends 124.
		setLabel("Lukk", (short) 0, "Velg", (short) 124);
	}

	/**
	 * Adds menu item
	 */
	private void addItem(MenuItem item) {
		// Entries stack at the current height, 2 pixels narrower than the menu, and carry the
		// item's label, action, parameter, sub-items and enabled state; the height then grows by
		// one item.
		Widget b;
		int itemWidth = width - 2;
		int itemHeight = se.pridatra.lp.widget.MenuItem.getItemHeight();

		b = new se.pridatra.lp.widget.MenuItem(this, item.action, ((Command) item)
				.getLabel(), item.param, item.id, item.enabled, item.subItems,
				item.subMode, Palette.NO_ICON);
		b.setBounds(0, height, itemWidth, itemHeight);
		addWidget(b);
		growHeight(itemHeight);
	}

	/**
	 * Paints this screen
	 */
	public void paint(Graphics g) {
		WidgetScreen screen = Lightpilot.currentScreen;

		// anchorX is the left position; -1 keeps the menu at the left edge,
		// otherwise it is held inside the screen.
		left = anchorX == -1 ? 0 : java.lang.Math.min(anchorX,
				screen.getInnerWidth() - width - 1);
		// The default top puts the menu's bottom on the reserved area.
		top = screen.height - height - screen.reservedHeight;

		if (anchorY != -1) {
			int min = 31;
			int max = screen.height - screen.reservedHeight - height - 5;

			// The menu is centred on anchorY, then clamped between 31 and 5 pixels above the
			// reserved area. Example: anchorY 100 and height 60 give 70 when that lies inside the
			// bounds.
			top = anchorY - height / 2;
			if (top > max) {
				top = max;
			} else if (top < min) {
				top = min;
			}
		}

		g.setColor(Palette.colors[229]);
		g.fillRect(left, top, width, height);
		g.setColor(Palette.colors[235]);
		// An anchored menu gets a full frame, while a left-edge menu draws only its top and right
		// edges.
		if (anchorX != -1) {
			g.drawRect(left - 1, top, width + 1, height);
		} else {
			g.drawLine(left, top, left + width, top);
			g.drawLine(left + width, top, left + width, top + height - 1);
		}

		super.paint(g);

		// The sub-menu is painted after this menu so it covers it, 10 pixels in from this menu's
		// left edge.
		if (subMenu != null) {
			subMenu.left = left + 10;
			subMenu.paint(g);
		}
	}

	/**
	 * Paints separators
	 */
	public void paintExtras(Graphics g) {
		// Separators scroll with the content, and those below the bottom are skipped. While
		// scrolling, the line is shortened by the scrollbar width.
		for (int i = 0; separatorRows[i] != -1; i++) {
			int y = top + separatorRows[i] - scrollOffset;
			if (y < top + height) {
				g.setColor(Palette.colors[236]);
				g.drawLine(left + 6, y, left + width - 6 - (smoothScroll ? WidgetScreen.scrollbarThickness + 2:0),
						y);
			}
		}
	}

	/**
	 * Opens sub-menu
	 */
	public void openSubMenu(Vector items, String label, se.pridatra.lp.widget.MenuItem item) {
		// The parent's right edge minus 10 goes in as anchorX, so the sub-menu uses it as its left
		// position and is vertically anchored on the middle of the chosen entry.
		subMenu = new PopupMenu(listener, items, left + width - 10, top
				+ (item.y - scrollOffset + item.height / 2), false);
		refreshDisplay(true);
	}

	/**
	 * Called upon key press
	 */
	public boolean handleKey(int key, boolean longKey) {
		// With no sub-menu, key 2 hides the overlay. With one open, keys 2, 268435204 and
		// 268435205 close it on a short press. Keys 8 and 268435203 run its focused entry through
		// this menu's onCommand, and other keys go to the sub-menu.
		if (subMenu == null) {
			if (key == 2) {
				Lightpilot.hideOverlay();
				return true;
			}
		} else {
			switch (key) {
			case 2:
			case 268435204:
			case 268435205:
				if (!longKey) {
					subMenu = null;
					refreshDisplay(false);
				}
				return false;
			case 8:
			case 268435203:
				final se.pridatra.lp.widget.MenuItem smi = (se.pridatra.lp.widget.MenuItem) subMenu
						.getFocusedWidget();
				onCommand(smi.actionCode);
				return false;
			default:
				return subMenu.handleKey(key, longKey);
			}
		}
		// Key 5 becomes key 8 only on entries with sub-items; otherwise it is left unhandled.
		if (key == 5) {
			se.pridatra.lp.widget.MenuItem b = ((se.pridatra.lp.widget.MenuItem) getFocusedWidget());
			if (b.subItems != null) {
				return super.handleKey(8, longKey);
			}
			return false;
		}
		if (key == 2) {
			return false;
		}
		return super.handleKey(key, longKey);
	}

	public boolean handleKey2(int key, boolean longKey) {
		// A short press of 268435203 is handled as key 8.
		if (key == 268435203 && longKey == false) {
			handleKey(8, false);
			return false;
		}
		// The key becomes a one-character string matched against each entry's right label, so
		// those labels act as shortcuts. Every match is focused and activated, and the key still
		// reaches the base class.
		final String c = "" + (char) MathUtil
				.identity(key);
		for (int i = 0; i < getWidgetCount(); i++) {
			se.pridatra.lp.widget.MenuItem b = (se.pridatra.lp.widget.MenuItem) getWidget(i);
			if (c.equals(b.rightLabel)) {
				setWidgetFocus(b);
				b.handleKey(8, false);
			}
		}
		return super.handleKey2(key, longKey);
	}

	public boolean isRootMenu() {
		return subMenu == null;
	}

	/**
	 * Closes any open sub-menu, so keys go to this menu again.
	 */
	public void closeAll() {
		subMenu = null;
	}

	public void removeStopItem() {

		// Activates the first entry with action 147 and, if that opened a sub-menu, focuses its
		// entry labelled "0".
		for (int i = 0; i < getWidgetCount(); i++) {
			se.pridatra.lp.widget.MenuItem b = (se.pridatra.lp.widget.MenuItem) getWidget(i);
			if (b.actionCode != 147) {
				continue;
			}
			setWidgetFocus(b);
			b.handleKey(8, false);
			if (subMenu != null) {
				for (int j = 0; j < subMenu
						.getWidgetCount(); j++) {
					se.pridatra.lp.widget.MenuItem b2 = (se.pridatra.lp.widget.MenuItem) subMenu
							.getWidget(j);
					if ("0".equals(b2.rightLabel)) {
						subMenu.setFocusIndex(j);
						break;
					}
				}
			}
			break;
		}

	}

	/**
	 * Handles commands
	 */
	public void onCommand(short action) {
		// Action 69 only redraws and leaves the menu open.
		if (action == 69) {
			refreshDisplay(true);
			return;
		}
		// Every action except 124 closes this menu first, restoring the overlay saved at
		// construction or hiding the overlay. Action 124 keeps the menu, since it selects the
		// focused entry through handleKey.
		if (action != 124) {
			if (parentScreen != null) {
				Lightpilot.showOverlay(parentScreen);
			} else {
				Lightpilot.hideOverlay();
			}
		}
		// Codes 200 to 229 are passed to screen 19.
		if (action >= 200
				&& action < 230) {
			Lightpilot.getScreen(19).onCommand(action);
			return;
		}
		switch (action) {
		case 0:
			break;
		case 30:
			Lightpilot.goToScreen(5, false);
			break;
		case 31:
			SettingsMenuScreen.openSettings(Lightpilot.getCurrentScreen());
			break;
		case 36:
			Lightpilot.showAbout();
			break;
		case 37:
			Lightpilot.getScreen(0).onCommand((short) 37);
			break;
		case 65:
			// Builds a help address from the language, the version and, when the current screen
			// maps to an icon, that icon number, then opens it.
			String con = "";
			int ico = se.pridatra.lp.gui.BaseScreen
					.mapCommandToIcon(Lightpilot.getCurrentScreen());
			con = "http://help.example/portal/help.jsp";
			con += "?lang=" + "no" + "&version="
					+ 41 + "_"
					+ se.pridatra.lp.util.MathUtil.encodeUrl(Lightpilot.appVersion);
			if (ico != -1) {
				con += "&con=" + ico;
			}
			se.pridatra.lp.util.MathUtil.openUrl(con);
			break;
		case 86:
			Lightpilot.showMessage("Start turrapport", "En turrapporten er startet.", null);
			se.pridatra.lp.gps.PositionTracker
					.startRecording(false);
			break;
		case 87:
			TripReportScreen.setTripRunning(false, true);
			Lightpilot.getScreen(21).onCommand((short) 87);
			break;
		case 93:
			Lightpilot
					.showNotice(
							(MainMenu) Lightpilot
									.getScreen(0),
							(short) 24, "Angi telefonnummer",
							ChoiceWidget.MODE_MULTI, 20, "Ring", null, "");
			break;
		case 97:
			Lightpilot.gpsTracker.provider.setPriority(1);
			break;
		case 98:
			Lightpilot.gpsTracker.provider.setPriority(2);
			break;
		case 106:
			Lightpilot.showMessage("Pause tur", "Denne turrapporten er midlertidig stoppet.", null);
			se.pridatra.lp.gps.PositionTracker.pauseRecording();
			break;
		case 107:
			Lightpilot.showMessage("Gjenoppta tur", "Turrapporten er gjenopptatt.", null);
			se.pridatra.lp.gps.PositionTracker.resumeRecording();
			break;
		case 108:
			ServicesScreen.open();
			break;
		case 124:
			handleKey(8, false);
			break;
		case 125:
			Lightpilot.goToScreen(30, true);
			break;
		case 126:
			Lightpilot.goToScreen(31, true);
			break;
		case 128:
			Lightpilot.goToScreen(32, true);
			break;
		case 153:
			TripReportScreen.setTripRunning(false, true);
			break;
		case 154:
			WebPortalScreen.open();
			break;
		default:
			// Unmatched actions go to the listener given at construction.
			listener.onCommand(action);
		}
	}
}
