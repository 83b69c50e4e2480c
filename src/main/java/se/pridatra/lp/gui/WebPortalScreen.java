package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.TextPanel;

/**
 * User interface layer. Displays the login information for the web portal.
 */
public class WebPortalScreen extends BaseScreen {
	// Message loader
	private RequestLoader loader = null;
	// Visual parts
	private String message = null;
	private String info = null;
	private String username = null;
	private String password = null;

	public static void open() {
		WebPortalScreen screen = (WebPortalScreen) Lightpilot.getScreen(40);
		screen.message ="Henter data...";
		screen.info = null;
		screen.username = null;
		screen.password = null;
		// Opening always shows the loading text and clears the previous values, so stale login
		// details from an earlier visit never appear while the new request runs.
		screen.loader = RequestLoader.createSubscriptionInfoRequest(screen);
		Lightpilot.goToScreen(40, true);
	}

	public WebPortalScreen(MainCanvas parent) {
		super(parent, 4, 40);
		smoothScroll = true;
		scrollSpeed = 0;
		setTitle("Min web-portal", "webPortal");
	}
	
	public boolean layoutContent() {
		return true;
	}

	public void onCommand(short action) {
		switch (action) {
		case 0:
			// Cancel any active loaders before closing
			if (loader != null) {
				// Cancelling before popping stops a late reply from reaching this screen after it
				// has closed.
				loader.cancel();
				loader = null;
			}
			Lightpilot.popScreen();
			break;
		default:
			super.onCommand(action);
		}
	}

	public void paint(Graphics g) {
		// Text panel inside the side margins
		int textWidth = getInnerWidth() - 20;
		// A new panel is built on every paint, so the layout always follows the current message,
		// info and login fields.
		TextPanel tp = new TextPanel(WidgetScreen.textFont, textWidth);
		// Position of text blob on screen
		int dx = 10;
		int dy = scrollbarInset + 10;
		// Print plain message for status
		tp.addText(message);
		// Print info item
		if (info != null) {
			tp.addSpacing(10);
			tp.wrapText(info, WidgetScreen.boldFont, Palette.colors[4], 0);
			tp.addSpacing(5);
		}
		// Calculate labelling layout
		int valueSpace =
			Math.max(username == null ? 0 : WidgetScreen.textFont.measureWidth("Login:"),
			password == null ? 0 : WidgetScreen.textFont.measureWidth("Passord:"));
		// Values start after the wider of the two labels plus a 10 pixel gap; a label whose value
		// is null takes no width.
		dx += 10 + valueSpace;
		if ((username != null) && (username.length() > 0)) {
			tp.addSegment("Login:", WidgetScreen.textFont, 10, false);
			tp.addSegment(username, WidgetScreen.textFont, dx, true);
		}
		if ((password != null) && (password.length() > 0)) {
			tp.addSegment("Passord:", WidgetScreen.textFont, 10, false);
			tp.addSegment(password, WidgetScreen.textFont, dx, true);
		}
		// Draw the text panel
		g.setColor(Palette.colors[3]);
		// Content height spans the top offset, the drawn text height and a 10 pixel bottom margin,
		// so scrolling can reach the last row.
		contentHeight = dy + tp.paintLines(g, 10, dy - scrollOffset) + 10;
		super.paint(g);
	}
	
	public void forwardEvent(RequestLoader source, int busyMsg, int textMsg, Object param) {
		// 1003 is the cancel made by Back (onCommand 0), which pops the screen itself; popping
		// here too would pop the screen under it.
		if (textMsg != 1003)
			Lightpilot.popScreen();
		super.forwardEvent(null, busyMsg, textMsg, param);
	}
	


	/**
	 * Event handler.
	 */
	public void onEvent(RequestLoader source, int event, Object msg) {
		Object[] options = (Object[]) msg;
		// The reply is read as an object array whose slots 3 to 6 hold message, info, username and
		// password; a shorter array throws.
		message = (String) options[3];
		info = (String) options[4];
		username = (String) options[5];
		password = (String) options[6];
		refreshDisplay(false);
	}

}
