/*
 * Holds a fixed-capacity array of widgets for one screen, tracks which one has focus, paints them
 * shifted up by a vertical scroll offset and draws a proportional scrollbar when the content is
 * taller than the visible area. Key events go first to any overlay, then to the focused widget,
 * and only then to handleKey2, which sends codes 1 and 6 to focusPrevious and focusNext and code
 * 268435203 to showContextMenu. The focus methods and adjustScroll share focusIndex and
 * scrollOffset. With smoothScroll set, a move may scroll by two text lines and keep focus until
 * the target widget comes into view. Subclasses must implement onCommand, which handleKey2 calls
 * with command 0 for two key codes.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.widget.Widget;

/**
 * A widget screen is capable of hosting a list of widgets, each of which
 * has its own focus state.
 */
public abstract class WidgetScreen implements ResponseListener {
	
	/**
	 * Capacity is fixed by the constructor; only the first widgetCount slots are live, and
	 * focusIndex is -1 when nothing has focus.
	 */
	private Widget[] widgets = null;
	private int widgetCount = 0;
	private int focusIndex = -1;
	
	public int left = 0;
	public int top = 0;
	public int width = 0;
	public int height = 0;
	
	public String title = null;
	public boolean enabled = true;
	public int scrollbarInset = 0;
	/**
	 * Pixels at the bottom excluded from the visible area; every scroll limit uses height -
	 * reservedHeight as the viewport height.
	 */
	public int reservedHeight = 0;
	public int rightInset = 0;
	private boolean wrapAround = false;
	
	String label = null;
	/**
	 * The command assigned to the 'label'.
	 */
	short labelKey = 0;
		
	String hint = null;
	
	short hintKey = 0;
	
	public int scrollSpeed = 0;
	
	/**
	 * Pixels the content is shifted up; paint subtracts it from each widget's y.
	 */
	public int scrollOffset = 0;
	
	/**
	 * Total content height in pixels, -1 when not set; the scrollbar appears only when it exceeds
	 * the viewport, and focusNext scrolls past the last widget only when it is not -1.
	 */
	public int contentHeight = -1;
	
	public boolean smoothScroll = false;
	
	public MenuItem[] menuItems = null;
	
	/**
	 * Screen-local overlay: it gets keys before the focused widget, and while it is set the
	 * regular scrollbar is not drawn.
	 */
	public Widget overlay = null;	

	/**
	 * Shared by every screen and not assigned in this class; navigation reads textFont.lineHeight,
	 * so it must be set before any focus move.
	 */
	public static TextRenderer largeFont;
	public static TextRenderer bodyFont;
	public static TextRenderer boldFont;
	public static TextRenderer textFont;
	public static TextRenderer spareFont;
	public static TextRenderer smallFont;	

	public static int fieldHeight;
	public static int choiceHeight;
	public static int softkeyHeight;
	public static int rowHeight;
	public static int checkBoxHeight;
	public static int scrollbarThickness;
	public static int scrollbarWidth;
	
	protected WidgetScreen(int numWidgets) {
		widgets = new Widget[numWidgets];
	}
	
	/**
	 * Stores the widget in the next free slot and returns its index; the first widget added gets
	 * focus at once. Adding more widgets than the constructor's count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int addWidget(Widget widget) {
		widgets[widgetCount++] = widget;
		if (widgetCount == 1)
			setFocusIndex(0);
		return widgetCount - 1;
	}
	
	/**
	 * Remove all widgets 
	 */
	protected void clearWidgets() {
		// Only the count and focus are reset; old references stay in the array until overwritten,
		// and loseFocus is not called on the focused widget.
		widgetCount = 0;
		focusIndex = -1;
	}
	
	protected Widget getWidget(int index) {
		return widgets[index];
	}
	
	protected int getWidgetCount() {
		return widgetCount;
	}
	
	/**
	 * Does nothing by default.
	 */
	public void paintForeground(Graphics g) {
	}
	
	public void setWrapAround(boolean wrap) {
		this.wrapAround = wrap;
	}
	
	public boolean isWrapAround() {
		return wrapAround;
	}
	
	/**
	 * Paint will by default paint all widgets. This will handle
	 * scrolling and widget visibility states.
	 * NOTE: This method can be overridden. However make sure
	 * to call super.paint(Graphics) for proper widget
	 * handling
	 */
	public void paint(Graphics g) {
		Widget widget = null;
		
		// Disabled widgets are skipped; enabled ones are drawn at their own offset inside the
		// screen, moved up by scrollOffset.
		for (int i = 0; i < widgetCount; i++) {
			widget = widgets[i];
			if (widget.enabled) {
				widget.paint(g, left + widget.x, top + widget.y - scrollOffset);				
			}
		}
		
		// draw scrollbar
		if (this.contentHeight > this.height - this.reservedHeight) {
			// Menus measure the track below their header and pick one of three colour sets by
			// subclass; other screens draw it only while neither the app-wide overlay nor their
			// own overlay is shown.
			if (this instanceof BaseMenu) {
				// popup menus handle their own scrollbar
				int titleHeight = title != null ? BaseMenu.headerHeight : 0;
				int h = this.height - titleHeight - 5;
				int h2 = this.contentHeight - titleHeight - 5;
				int sbh = h * h / h2;
				int sbs = h * this.scrollOffset / h2;
				int sbx = left + this.getInnerWidth() - scrollbarThickness - 1;
				if (this instanceof MapScreen)
					MathUtil.drawMarkerLine(g, top + titleHeight + 2, h, sbx, sbs, sbh, 59, 60, 61);
				else if (this instanceof PopupMenu)
					MathUtil.drawMarkerLine(g, top + titleHeight + 2, h, sbx, sbs, sbh, 237, 238, 239);
				else
					MathUtil.drawMarkerLine(g, top + titleHeight + 2, h, sbx, sbs, sbh, 17, 18, 19);
			}
			else if (Lightpilot.overlay == null && this.overlay == null) {
				// Thumb length is h*h/h2 and its start h*scrollOffset/h2, so both scale with the
				// visible fraction. Example: height 200, reservedHeight 20 and inset 0 give h 178;
				// contentHeight 400 gives h2 398, a 79-pixel thumb, and scrollOffset 100 puts it
				// 44 pixels down.
				int h = this.height - this.scrollbarInset - 2 - this.reservedHeight;
				int h2 = this.contentHeight - this.scrollbarInset - 2;
				int sbh = h * h / h2;
				int sbs = h * this.scrollOffset / h2;
				int sbx = left + this.getInnerWidth() - scrollbarThickness - 1;
				MathUtil.drawMarkerLine(g, top + this.scrollbarInset + 1, h, sbx, sbs, sbh, 73, 74, 75);
			}
		}
	}
	
	/**
	 * Width available to content, excluding the right inset; the scrollbar is placed against its
	 * right edge.
	 */
	public final int getInnerWidth() {
		return this.width - this.rightInset;
	}
	
	public void refreshDisplay(boolean dirty) {
		Lightpilot.getMainCanvas().requestRepaint(dirty, false);
	}
	
	/**
	 * Handle key method will by default forward any key events
	 * to the focused widget. If the widget does not handle
	 * the event (or if no widget is focused), the key will be
	 * handled by <tt>handleKey2</tt>
	 */
	public boolean handleKey(int keyCode, boolean repeated) {
		// The overlay goes first, then the focused widget if it is enabled; a true result from
		// either stops the key.
		if ((overlay != null && overlay.handleKey(keyCode, repeated))
				|| (focusIndex != -1 && widgets[focusIndex].enabled
						&& widgets[focusIndex].handleKey(keyCode, repeated)))
			return true;
		return handleKey2(keyCode, repeated);
	}
	
	public void focusPrevious() {

		// Walks backward to the nearest enabled widget; without wrap-around, falling off the start
		// resets index to focusIndex, which ends the loop and keeps the current focus.
		if (widgetCount > 0) {
			boolean scrollUp = true, scrollDown = false;
			int index = focusIndex;
			do {
				index--;
				if (index < 0) {
					// Nothing is focused and there is no earlier widget, so there is nothing to
					// move to; with wrap-around, only once every widget has been passed.
					if (focusIndex == -1 && (index == -1 || !wrapAround))
						return;
					if (wrapAround)
						index = widgetCount - 1;
					else
						index = focusIndex;
				}
			} while (index != focusIndex && !widgets[index].isEnabled());
			
			// Here index >= focusIndex means no earlier enabled widget was found or the search
			// wrapped. The view first scrolls up two lines at a time, snapping to 0 under 4
			// pixels. Only at the top with wrap-around does it jump to the bottom and let focus
			// wrap.
			if (smoothScroll) {
				int d = 2 * textFont.lineHeight;
				if (index >= focusIndex) {
					if (scrollOffset > 0 || !wrapAround) {
						scrollOffset = Math.max(scrollOffset - d, 0);
						
						if (scrollOffset < 4)
							scrollOffset = 0;

						refreshDisplay(this instanceof BaseMenu);
						return;
					}
					else {
						scrollUp = false;
						scrollDown = true;
						if (contentHeight > 0)
							scrollOffset = Math.max(0, contentHeight - (height - reservedHeight));
					}
				}
				else {
					// If the earlier widget's bottom lies more than one step above the view,
					// scroll one step and keep focus; with line height 10 the step is 20, so a
					// widget ending at y 50 seen from offset 100 only scrolls the view to 80.
					Widget widget = widgets[index];
					if (widget.y + widget.height < scrollOffset - d) {
						scrollOffset -= d;
						refreshDisplay(this instanceof BaseMenu);
						return;
					}
				}
			}
			
			if (focusIndex != index) {
				if (focusIndex != -1)
					widgets[focusIndex].loseFocus();	
				focusIndex = index;
			}
			widgets[focusIndex].gainFocus(1);
			adjustScroll(widgets[focusIndex], scrollUp, scrollDown);
			refreshDisplay(this instanceof BaseMenu);
		}
		else {
			// With no widgets, the key just scrolls up two lines, snapping to the top under 4
			// pixels.
			if (scrollOffset > 0) {
				scrollOffset -= 2 * textFont.lineHeight;
				if (scrollOffset < 4)
					scrollOffset = 0;
				refreshDisplay(this instanceof BaseMenu);
			}
		}
	}
	
	public void focusNext() {

		if (widgetCount > 0) {
			boolean scrollUp = false;
			int index = focusIndex;
			// Walks forward to the next enabled widget; past the end it wraps to 0 or, without
			// wrap-around, stays on focusIndex. With nothing focused, reaching the end returns
			// without change.
			do {
				if (++index == widgetCount) {
					if (focusIndex == -1)
						return;
					if (wrapAround)
						index = 0;
					else
						index = focusIndex;
				}
			} while (index != focusIndex && !widgets[index].isEnabled());
			
			// No later widget was found. With a known contentHeight, scroll down two lines up to
			// maxOffset, snapping to it within 4 pixels; once at the bottom, wrap-around resets
			// the offset to 0 before focus wraps.
			if (index <= focusIndex && smoothScroll) {
				if (contentHeight != -1) {
					int maxOffset = contentHeight - (height - reservedHeight);
					if (scrollOffset < maxOffset) {
						scrollOffset = Math.min(scrollOffset + 2 * textFont.lineHeight, maxOffset);
							
						if (maxOffset - scrollOffset < 4)
							scrollOffset = maxOffset;
							
						refreshDisplay(this instanceof BaseMenu);
						return;
					}
				}
				if (wrapAround)
					scrollOffset = 0;
			}

			// Applies whether or not smoothScroll is set: while the target's bottom is more than
			// one step below the viewport, scroll one step and keep focus. Example: a viewport of
			// 180 and a widget at y 300 with height 20 give limit 140; from offset 0 with line
			// height 10 the offset goes to 20.
			if (index >= focusIndex) {
				Widget widget = widgets[index];
				int limit = widget.y + widget.height - (height - reservedHeight);
				int next = scrollOffset + 2 * textFont.lineHeight;
				if (next < limit) {
					scrollOffset = next;
					refreshDisplay(this instanceof BaseMenu);
					return;
				}
			}
			
			if (focusIndex != -1)
				widgets[focusIndex].loseFocus();
			
			focusIndex = index;
			widgets[focusIndex].gainFocus(2);
			adjustScroll(widgets[focusIndex], scrollUp, true);
			refreshDisplay(this instanceof BaseMenu);
		}
		else {
			// If there are no widgets, allow screen scrolling during navigations
			if (contentHeight > 0) {
				int maxOffset = contentHeight - (height - reservedHeight);
				if (scrollOffset < maxOffset) {
					scrollOffset = Math.min(scrollOffset + 2 * textFont.lineHeight, maxOffset);
						
					if (maxOffset - scrollOffset < 4)
						scrollOffset = maxOffset;

					refreshDisplay(this instanceof BaseMenu);
				}
			}
		}
	}

	/**
	 * Matches by reference; a widget not on this screen leaves focus unchanged.
	 */
	public void setWidgetFocus(Widget widget) {
		for (int i = 0; i < widgetCount; i++) {
			if (widget == widgets[i]) {
				setFocusIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Sets the specified focus index to the widget with the
	 * specified index
	 */
	public void setFocusIndex(int index) {
		// Passing -1 clears focus; otherwise the new widget is scrolled into view from either
		// direction.
		if (this.focusIndex != -1)
			this.widgets[focusIndex].loseFocus();
		this.focusIndex = index;
		if (this.focusIndex != -1) {
			this.widgets[focusIndex].gainFocus(0);
			adjustScroll(widgets[focusIndex], true, true);
		}
	}
	
	/**
	 * Only acts with smoothScroll. Scrolling down wins: if the widget's bottom plus its preferred
	 * height lies below the viewport, the offset rises to show it. Otherwise, when scrolling up,
	 * the offset drops to the widget's y less its preferred width and scrollbarInset, never below
	 * 0.
	 */
	private void adjustScroll(Widget widget, boolean scrollUp, boolean scrollDown) {
		if (smoothScroll) {
			int over = Math.max(0, widget.y - widget.getPreferredWidth() - scrollbarInset);
			int under = widget.y + widget.height + widget.getPreferredHeight();
			if (((height - reservedHeight) < under) && (scrollOffset < under - (height - reservedHeight)) && scrollDown)
				scrollOffset = under - (height - reservedHeight);
			else if (scrollOffset > over && scrollUp)
				scrollOffset = over;
		}
	}

	public Widget getFocusedWidget() {
		if (this.focusIndex != -1)
			return widgets[focusIndex];
		else
			return null;
	}
	
	/**
	 * Focuses the first enabled widget after
	 * this screen has loaded
	 */
	public void focusFirstEnabled() {
		// Leaves focus as it was when no widget is enabled.
		for (int i = 0; i < widgetCount; i++) {
			Widget widget = widgets[i];
			if (widget.isEnabled()) {
				setFocusIndex(i);
				break;
			}
		}
	}
	
	public boolean handleKey2(int keyCode, boolean repeated) {
		
		// Every key not listed below is still reported handled; the two codes that send command 0
		// return false even after onCommand runs.
		boolean handled = true;
		switch (keyCode) {
						
				case 1:
					focusPrevious();
					onAfterKey();
					break;
										
				case 6:
					focusNext();
					onAfterKey();
					break;
										
				case 268435203:
					// Repeats are ignored so holding the key opens only one menu.
					if (repeated == false)
						showContextMenu();
					break;
										
				case 268435204:
				case 268435205:
					if (repeated == false)
						onCommand((short) 0);
					handled = false;
					break;
					
				default:
					break;
		}
		return handled;
	}
	
	public void onFocusChanged(int oldIndex) {
	}
	
	public void onAfterKey() {
	}
	
	// don't do anything by default
	public void onEvent(RequestLoader loader, int event, Object attachment) {
	}
	
	/**
	 * Ignores loader and event and passes only cmd and attachment to Lightpilot.handleCommand.
	 */
	public void forwardEvent(RequestLoader loader, int event, int cmd, Object attachment) {
		Lightpilot.handleCommand(cmd, attachment);
	}
	
	public abstract void onCommand(short cmd);
	
	public PopupMenu showContextMenu() {
		// getMenuItems returns a new Vector, so the entries appended below never change menuItems.
		Vector items = getMenuItems();
		PopupMenu popup = null;
		
		// tools/help/settings/exit
		if (this instanceof BaseScreen) {
			int currentScreen = Lightpilot.getCurrentScreen();
			// Screens 14 and 23 get only the exit item. Other screens also get a separator when
			// needed and the tools and help submenus, plus settings outside seven listed screens.
			boolean exitOnly = (currentScreen == 14 || currentScreen == 23);
			
			if (!exitOnly) {
				if (items.size() > 0)
					items.addElement("sep");
				
				Vector toolItems = buildMenu(currentScreen);
				items.addElement(new MenuItem("Verkt\u00f8y (*)", (short) 147, Palette.iconTools, null, toolItems, 0));
				
				Vector helpItems = new Vector();
				helpItems.addElement(new MenuItem("Om Veifinner", (short) 36));
				helpItems.addElement(new MenuItem("Online-hjelp", (short) 65));
				if (currentScreen != 40)
					helpItems.addElement(new MenuItem("Min web-portal", (short) 154));
				items.addElement(new MenuItem("Hjelp", (short) -1, Palette.iconTools, null, helpItems, 0));

				if ((currentScreen != 29) && (currentScreen != 30) &&
						(currentScreen != 31) && (currentScreen != 33) &&
						(currentScreen != 32) && (currentScreen != 5) && (currentScreen != 16))
					items.addElement(MenuItem.createSettings());
			}
			items.addElement(new MenuItem("Avslutt", (short) 37));
		}
		
		// Returns null and shows nothing when no items were gathered, which can only happen on a
		// screen that is not a BaseScreen.
		if (items.size() > 0) {
			popup = new PopupMenu(this, items, -1, -1, false);
			Lightpilot.showOverlay(popup);
		}
		return popup;
	}
	
	private Vector buildMenu(int currentScreen) {
		Vector toolItems = new Vector();
		Vector services = ServicesScreen.services;
		
		boolean hasSeparator = false;
		
		// Simulation is offered on screen 4 only with a valid fix, no running drive thread and an
		// existing route.
		if (currentScreen == 4) {
			boolean gpsOn = Lightpilot.gpsTracker.isDriveThreadAlive();
			if (Lightpilot.gpsTracker.hasValidFix() && (gpsOn || Lightpilot.navigator.getRoute() != null)) {
				if (!gpsOn)
					toolItems.addElement(new MenuItem("Simulere", (short) 16));
			}
		}
		
		// Added unconditionally, so the list is never empty afterwards and the size check below
		// always adds a separator.
		toolItems.addElement(new MenuItem("Ring samtale", (short) 93));
		
		int fixState = Lightpilot.gpsTracker.getProviderState();
		
		// Provider state 2 offers switching GPS on and state 1 switching it off; any other state
		// adds neither.
		if (fixState == 2) {
			toolItems.addElement(new MenuItem("Sl\u00e5 p\u00e5 GPS", (short) 97));
		}
		else if (fixState == 1) {
			toolItems.addElement(new MenuItem("Sl\u00e5 av GPS", (short) 98));
		}
		
		
		if (currentScreen != 21) {
			if (toolItems.size() > 0)
				toolItems.addElement("sep");
				
			if (Settings.tripReportActive) {
				toolItems.addElement(new MenuItem("Avslutt turrapport", (short) 87));
				if (Settings.tripPaused)
					toolItems.addElement(new MenuItem("Gjenoppta tur", (short) 107));
				else
					toolItems.addElement(new MenuItem("Pause tur", (short) 106));
			} else
				toolItems.addElement(new MenuItem("Start turrapport", (short) 86));
			
			if (Settings.trackStartTime != 0)
				toolItems.addElement(new MenuItem("Vis turrapport", (short) 153));
		}
		
		if (services != null) {
			int serviceCount = 0;
			for (int i = 0; i < services.size(); i++) {
				ServiceInfo info = (ServiceInfo)services.elementAt(i);
				// Only services not already enabled are listed; type 5 is listed only while the GPS
				// tracker has a fix.
				if (info.enabled || (info.typeId == 5 && !Lightpilot.gpsTracker.hasFix))
					continue;
				if (!hasSeparator) {
					toolItems.addElement("sep");
					hasSeparator = true;
				}
				// Commands are 200 plus the index in the full services list, so skipped services
				// leave gaps. Shortcuts count only listed services and stop after ten (digits 0 to
				// 9).
				String shortcut = (serviceCount <= 9) ? Integer.toString(serviceCount) : null;
				serviceCount++;
				toolItems.addElement(new MenuItem(info.infoText, (short)(200 + i), Palette.iconTools, shortcut));
			}
		}

		return toolItems;
	}
	
	/**
	 * Copies the non-null entries of menuItems in order; a null array yields an empty Vector.
	 */
	Vector getMenuItems() {
		Vector items = new Vector();
		if (this.menuItems != null) {
			for (int i = 0; i < this.menuItems.length; i++) {
				MenuItem menuItem = this.menuItems[i];
				if (menuItem != null) {
					items.addElement(menuItem);
				}
			}
		}
		return items;
	}

	
	void setLabel(String softKey1, short command1, String softKey2,
			short command2) {

		this.label = softKey1;
		this.labelKey = command1;
		this.hint = softKey2;
		this.hintKey = command2;
	}
	
	public String getHelpText() {
		return null;
	}
	
	public boolean isModal() {
		return false;
	}
	
	public boolean isClosable() {
		return true;
	}	
	
	/**
	 * Resets the clip to the whole main canvas, undoing any narrower clip set while painting.
	 */
	public void clipToDisplay(Graphics g) {
		Displayable display = Lightpilot.getMainCanvas();
		g.setClip(0, 0, display.getWidth(), display.getHeight());
	}
}
