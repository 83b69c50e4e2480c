/*
 * Shows the active route's directions as scrolling text. The route is read from the navigator
 * context on every access, so it always reflects the current route. paint lets the route draw
 * itself and takes back the scroll offset and content height it reports, and the UP and DOWN keys
 * step between positions the route defines.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.Route;

/**
 * User interface layer. Textual driving directions with scrolling.
 */
public class RouteTextScreen extends BaseScreen {

	// Currently used route
	private Context routeSource = null;

	public RouteTextScreen(MainCanvas parent) {
		super(parent, 1, 37);
		title = "Rute som tekst";
		smoothScroll = true;
		// The route is looked up through this context on each call, not stored.
		routeSource = Lightpilot.navigator;
		scrollSpeed = 0;
		setTitle("Rute som tekst", "textDescription");
	}

	public boolean layoutContent() {
		return true;
	}
	
	private Route route() {
		return routeSource.getRoute();
	}

	
	/*
	 * Closes the screen on cancel; other commands are ignored.
	 */
	public void onCommand(short action) {
		switch (action) {
		case 0:
			Lightpilot.popScreen();
			break;
		}
	}
	
	public void paint(Graphics g) {
		// Calculate client area
		int width = getInnerWidth();
		int clientWidth = width - WidgetScreen.scrollbarWidth;
		int clientHeight = height - (scrollbarInset + reservedHeight);
		// Draw route
		int[] stats = route().paint(g, scrollOffset, 0, scrollbarInset, clientWidth, clientHeight);
		// The route's returned offset replaces the local one, and the height excludes the top
		// inset, which is added back.
		scrollOffset = stats[0];
		contentHeight = stats[1] + scrollbarInset;
		super.paint(g);
	}

	public boolean handleKey2(int code, boolean longPress) {
		switch (code) {
		case Canvas.UP:
			// Scrolling jumps between route-defined positions rather than fixed pixel steps.
			scrollOffset = route().getPreviousPosition(scrollOffset);
			refreshDisplay(false);
			return true;
		case Canvas.DOWN:
			scrollOffset = route().getNextPosition(scrollOffset);
			refreshDisplay(false);
			return true;
		// FIRE is consumed here so the base class never sees it.
		case Canvas.FIRE:
			// IGNORE
			return false;
		default:
			return super.handleKey2(code, longPress);
		}
	}

}
