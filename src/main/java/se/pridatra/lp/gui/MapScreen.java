/*
 * Builds an overlay menu from a Vector that mixes MenuItem entries with "sep" markers. Each item
 * becomes an ActionMenuItem row that grows the dialog height, and each separator records a y
 * position that paintExtras draws. If the rows are taller than getVisibleHeight, the height is
 * capped and smooth scrolling is switched on. Commands cancel any pendingRequest, close the
 * overlay or go back to parentScreen on 0, and pass other ids to the ResponseListener. openSubMenu
 * opens a nested popup MapScreen whose parent is this menu.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.ActionMenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Overlay menu with selectable items and separator lines
 */
public class MapScreen extends BaseMenu {
    
	private ResponseListener handler = null;
	
    // for drawing separator lines horizontally
    private int[] separatorPositions = null;
    private boolean isPopup = false;
	
    public RequestLoader pendingRequest = null;
	
	public MapScreen(ResponseListener handler, String title, String subtitle, Vector items, int startIndex, boolean popup) {
	    super(items.size(), title);
	    parentScreen = Lightpilot.overlay;
	    this.subtitle = subtitle;
	    this.handler = handler;
	    isPopup = popup;

	    scrollSpeed = 2;
	    backgroundColor = Palette.colors[45];
	    
	    // one slot for each entry, and one for the -1 end
	    separatorPositions = new int[items.size() + 1];
	    int separatorCount = 0;
	    for (int i = 0; i < items.size(); i++) {
	    	Object element = items.elementAt(i);
	    	if (element instanceof MenuItem) {
	    		addItem((MenuItem) element);
	    	} else if (element.equals("sep")) {
	    		int smallPad = 0;
				// The separator y is recorded before the height grows by 4, so the line lands
				// inside the gap it opens.
				separatorPositions[separatorCount++] = height + smallPad + 1;
	    		growHeight(smallPad * 2 + 4);
	    	}
	    }
	    // The -1 ends the loop in paintExtras. The array has one slot more than there are items,
	    // so the marker always fits.
	    separatorPositions[separatorCount] = -1;
	    growHeight(9);

	    // limit dialog size to available space.. then enable scrolling
        int maxHeight = getVisibleHeight();
        if (height > maxHeight) {
	        // contentHeight keeps the full row height for scrolling, while height is limited to
	        // the visible room.
	        contentHeight = height;
	        height = maxHeight;
	        smoothScroll = true;
	    }
        
	    if (startIndex != 0) {
	        setFocusIndex(startIndex);
	    }
	    setLabel("Lukk", (short) 0, "Velg", (short) 124);
	}
	
    private void addItem(MenuItem item) {
        // Rows leave room for the scrollbar, start at the current height and are spaced 1 px
        // apart.
        int w = width - scrollbarWidth;
        int menuItemHeight = ActionMenuItem.getItemHeight();
    	Widget widget = new ActionMenuItem(this, "action", item.getLabel(),
                item.param, item.id, item.enabled, item.subItems, item.subMode,
                Palette.NO_ICON, 2);
        widget.setBounds(1, height, w, menuItemHeight);
		addWidget(widget);
		growHeight(menuItemHeight + 1);
	}
	
    @Override
    public void paintExtras(Graphics g) {
		for (int i = 0; separatorPositions[i] != -1; i++) {
			// Separators move with scrollOffset. Those at or below the bottom edge are skipped,
			// and lines are shortened by the scrollbar width while scrolling.
			int y2 = top + separatorPositions[i] - scrollOffset;
			if (y2 < top + height) {
				g.setColor(Palette.colors[58]);
				g.drawLine(left + 6, y2, left + width - 6 - (this.smoothScroll? scrollbarThickness + 2 : 0), y2);
			}
		}
	}
    
	public void openSubMenu(Vector subItems, int selectedSubItem, String title, se.pridatra.lp.widget.MenuItem selected) {
		BaseMenu subMenu = new MapScreen(this.handler, selected.label, title, subItems, selectedSubItem, true);
		subMenu.parentScreen = this;
		Lightpilot.showOverlayRefresh(subMenu, false);
	}
	
	public boolean handleKey(int keyCode, boolean isKeyRepeat) {
		// On a popup, key 2 cancels any request and closes like command 0. On other menus key 2 is
		// not handled. Key 5 becomes key 8 only on items that have subitems.
		if (isPopup && keyCode == 2) {
			if (pendingRequest != null) {
				pendingRequest.cancel();
				pendingRequest = null;
			}
			onCommand((short) 0);
			return true;
		} else if (keyCode == 5) {
			se.pridatra.lp.widget.MenuItem item = (se.pridatra.lp.widget.MenuItem) getFocusedWidget();
			if (item.subItems != null) {
				return super.handleKey(8, isKeyRepeat);
			} else {
				return false;
			}
		} else if (keyCode == 2) {
			return false;
		}
		return super.handleKey(keyCode, isKeyRepeat);
	}
	
	public boolean handleKey2(int keyCode, boolean isKeyRepeat) {
		// This key code is handled as a single key 8 press and is ignored while repeating.
		if (keyCode == 268435203 && !isKeyRepeat) {
			handleKey(8, false);
			return false;
		}
		
		// select the item whose shortcut matches the typed character
		String chr = "" + ((char) MathUtil.identity(keyCode));
		// Every item whose rightLabel equals the typed character is focused and activated. The
		// loop does not stop at the first match.
		for (int i = 0; i < getWidgetCount(); i++) {
			se.pridatra.lp.widget.MenuItem item = (se.pridatra.lp.widget.MenuItem) getWidget(i);
			if (chr.equals(item.rightLabel)) {
				setWidgetFocus(item);
				item.handleKey(8, false);
			}
		}
		return super.handleKey2(keyCode, isKeyRepeat);
	}
	
	public void onCommand(short commandId) {
		// 69 only redraws and leaves the menu open.
		if (commandId == 69) {
			refreshDisplay(true);
			return;
		}
	    if (pendingRequest != null) {
	    	pendingRequest.cancel();
	    	pendingRequest = null;
	    }
		// The overlay is closed or switched before the id is dispatched. Only command 0 with a
		// parent returns to the parent menu.
		if (parentScreen != null && commandId == 0) {
		    Lightpilot.showOverlayRefresh(parentScreen, false);
		} else {
		    Lightpilot.hideOverlay();
		}
		switch (commandId) {
		case 0:
			break;
		case 124:
			// 124, the Velg soft key, activates the focused item with key 8.
			handleKey(8, false);
			break;
		default:
		    handler.onCommand(commandId);
		}
	}
}
