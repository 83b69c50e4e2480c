package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;

/**
 * User interface layer. Displays large numbers for speed and direction, plus
 * destination location if available.
 */
public class SpeedCompassScreen extends BaseScreen {

	// Target location, if any
	private Destination target = null;
	
	/**
	 * Open this screen in a destination bearing mode.
	 * 
	 * @param target GeoPoint target, if any.
	 */
	public static void setTarget(Destination target) {
		((SpeedCompassScreen) Lightpilot.getScreen(13)).target = target;
		Lightpilot.goToScreen(13, false);
	}

	public SpeedCompassScreen(MainCanvas parent) {
		super(parent, 2, 13);
	}

	public boolean layoutContent() {
		return true;
	}

	
	public void paint(Graphics g) {
		// The base paint runs first to draw the background, and again at the end so the UI is
		// drawn over the readings.
		super.paint(g);
		GpsFix fix = Lightpilot.gpsTracker.lastPosition;
		TextRenderer valueFont = WidgetScreen.largeFont;
		TextRenderer titleFont = WidgetScreen.boldFont;
		TextRenderer captionFont = WidgetScreen.smallFont;
		// Calculate layout pivot points
		int width = getInnerWidth();
		int top = scrollbarInset + 10;
		int left = width / 4;
		int middle = width / 2;
		int right = width - width / 4;
		// Layout properties
		int skip = captionFont.lineHeight - 1;
		// Descriptive text
		String speedText = null;
		if (Settings.nauticalUnits) {
			int knots = fix.knotTenths;
			// Nautical mode shows the value in tenths with one decimal place; 123 is shown as
			// "12.3 kn".
			speedText = knots / 10 + "." + knots % 10 + " kn";
		} else {
			speedText = MathUtil.formatSpeed(fix.speed, false, true);
		}
		// Paint large text readings with descriptors
		g.setColor(Palette.colors[3]);
		WidgetScreen.largeFont.drawCenteredTop(g, fix.formatLatitude(), middle, top);
		top += WidgetScreen.largeFont.lineHeight - 1;
		WidgetScreen.largeFont.drawCenteredTop(g, fix.formatLongitude(), middle, top);
		top += WidgetScreen.largeFont.lineHeight;
		WidgetScreen.smallFont.drawCenteredTop(g, "Hastighet", left, top);
		WidgetScreen.smallFont.drawCenteredTop(g, "Kjøreretning", right, top);
		top += skip;
		// Speedometer reading
		if (speedText != null) {
			valueFont.drawCenteredTop(g, speedText, left, top);
		}
		valueFont.drawCenteredTop(g, Integer.toString(fix.angleToEast()) + "°", right, top);
		top += valueFont.lineHeight;
		// Distance or compass
		if (target != null) {
			// Bottom edge of the client area
			int bottom = height - reservedHeight;
			// Prepare screen layout
			GeoPoint targetPosition = target.position;
			int distanceM = fix.distanceTo(targetPosition);
			String distanceText = MathUtil.formatDistanceUnits(distanceM, Settings.nauticalUnits);
			// Draw outline for the child area
			int marginSize = 10;
			int boxTop = top + 4;
			int boxWidth = width - marginSize * 2;
			int boxHeight = bottom - boxTop - 10;
			int headerSize = Math.max(titleFont.lineHeight + 1, 19);
			// Draw border
			g.setColor(Palette.colors[6]);
			g.fillRect(marginSize, boxTop, boxWidth, boxHeight);
			g.setColor(Palette.colors[16]);
			g.drawRect(marginSize, boxTop, boxWidth, boxHeight);
			// Drop shadow
			g.setColor(Palette.colors[31]);
			g.drawLine(marginSize + boxWidth + 1, boxTop + 1, marginSize + boxWidth + 1, boxTop + boxHeight + 1);
			g.drawLine(marginSize + 1, boxTop + boxHeight + 1, marginSize + boxWidth + 1, boxTop + boxHeight + 1);
			// Draw header
			g.setColor(Palette.colors[12]);
			g.fillRect(marginSize + 1, boxTop + 1, boxWidth - 1, headerSize - 1);
			g.setColor(Palette.colors[15]);
			MathUtil.drawIcon(g, marginSize + 2, boxTop + 2, "compass", 0);
			titleFont.drawCenteredTop(g, titleFont.truncateToWidth(target.getName(), boxWidth - 38), width / 2,
					boxTop + 2);
			g.setColor(Palette.colors[16]);
			g.drawLine(marginSize, boxTop + headerSize, marginSize + boxWidth, boxTop + headerSize);
			top += headerSize + 20 - 1;
			// Draw info
			String direction = null;
			// Ten metres or less shows no compass and no direction line, only the distance.
			if (distanceM > 10) {
				// Compass reading is unreliable for very short distances
				int trueNorthDeg = fix.bearingTo(targetPosition);
				int diffDeg = fix.bearingDelta(trueNorthDeg);
				// Use as high icon as possible with space for text
				int mid = (bottom - top) / 2;
				int ctr = top + mid - 10;
				int diameter = Math.min(left - 20, bottom - ctr - 20);
				// Convert to decimal north degrees
				int northDeg = 90 - trueNorthDeg;
				if (northDeg < 0) {
					northDeg = 360 + northDeg;
				}
				direction = Integer.toString(northDeg) + "°";
				MathUtil.drawHeadingArrow(g, left + 10, ctr, diameter, diffDeg);
			}
			captionFont.drawCenteredTop(g, "Avstand", right, top);
			top += skip;
			valueFont.drawCenteredTop(g, distanceText, right, top);
			top += valueFont.lineHeight;
			// Show direction, if available
			if (direction != null) {
				captionFont.drawCenteredTop(g, "Retning", right, top);
				top += skip;
				valueFont.drawCenteredTop(g, direction, right, top);
				top += valueFont.lineHeight;
			}
		}
		// Paint UI
		super.paint(g);
	}

	public Vector getMenuItems() {
		Vector items = new Vector();
		// Tell user which unit we are NOT operating in
		if (Settings.nauticalUnits) {
			items.addElement(new MenuItem("Landenheter",
					(short) 53));
		} else {
			items.addElement(new MenuItem("Nautiske enheter",
					(short) 54));
		}
		items.addElement(new MenuItem("Alt. koordinater",
				(short) 55));
		items.addElement(new MenuItem("Vis oversikt",
				(short) 603));
		items.addElement(new MenuItem("Stopp navigasjon", (short) 32));
		return items;
	}

	public void onCommand(short action) {
		switch (action) {
		case 0:
			// Take user back to map
			Lightpilot.openScreen(0);
			break;
		case 32:
			target = null;
			Lightpilot.openScreen(0);
			Lightpilot.hideOverlay();
			break;
		case 53:
		case 54:
			// Toggle settings
			Settings.nauticalUnits = !Settings.nauticalUnits;
			Lightpilot.saveSettings();
			// Repaint this screen shortly
			Lightpilot.dispatcher.schedule(200L, (short) 69, this);
			break;
		case 55:
			Lightpilot.createDialogDefault("Henter data",
					RequestLoader.createAltPositionRequest(
							Lightpilot.gpsTracker.lastPosition, this));
			break;
		case 66:
			handleKey2(1, false);
			break;
		case 69:
			refreshDisplay(false);
			break;
		case 603:
			// Create temporary waypoint for overview
			BoundingBox bb = new BoundingBox();
			bb.includePoint(Lightpilot.gpsTracker.lastPosition);
			// Without a target the overview shows the position alone.
			if (target != null)
				bb.includePoint(target.position);
			((MapScreen2) Lightpilot.getScreen(3)).addWaypoint(bb, target);
			break;

		}
	}

	/**
	 * Shows the received alternative coordinates.
	 */
	public void onEvent(RequestLoader source, int event, Object msg) {
		Lightpilot.showMessage("Alt. koordinater",
				(String) msg, null);
	}

	public boolean handleKey2(int code, boolean longPress) {
		switch (code) {
		// Key 0
		case 48:
			onCommand((short) 0);
			// Each number key runs its command and returns false.
			return false;
		// Key 2
		case 50:
			onCommand(Settings.nauticalUnits ? (short) 53
					: (short) 54);
			return false;
		// Key 5
		case 53:
			onCommand((short) 55);
			return false;
		// Key 8
		case 56:
			onCommand((short) 603);
			return false;
		case 268435203:
			// Activate menu
			showContextMenu();
			break;
		case 268435204:
		case 268435205:
			onCommand((short) 0);
			break;
		}
		return false;
	}
	
}
