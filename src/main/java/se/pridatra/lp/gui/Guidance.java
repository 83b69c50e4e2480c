/*
 * Shows the end-of-navigation summary. The static show method copies the route's destination,
 * type, distance, speeds and travel time into static fields, stops recording if trip reports
 * auto-stop, and then opens the trip-report screen, screen 17, or screen 0. onShow calls paint
 * with a null Graphics, which only rebuilds the summary text into the scroll widget. A later paint
 * with a real Graphics rebuilds it and draws. Key 8 or 48 leaves by opening screen 0 when toMap is
 * set, or otherwise by popping back, popping again past screen 5.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ScrollWidget;

public class Guidance extends BaseScreen {
	/**
	 * Static so that show can fill them before the screen instance exists or is displayed.
	 */
	static private boolean arrived;
	static private boolean toMap;
	static private Destination destination;
	static private String routeType;
	static private int distance;
	
	static private int travelTime;
	static private int maxSpeed;
	static private int avgSpeed;
	
	private ScrollWidget content = null;
	private boolean showSpeeds = true;
	private TextRenderer labelFont = textFont;
	private Button extraButton = null;
	
	static public void show(boolean reachedDestination, boolean goBackToMap) {
		arrived = reachedDestination;
		toMap = goBackToMap;
		
		Route route = Lightpilot.navigator.getRoute();
		destination = Lightpilot.navigator.getRoute().getLastItem();
		avgSpeed = PositionTracker.getAverageSpeed();
		maxSpeed = PositionTracker.maxSpeed;
		routeType = Route.getOptionName(route.routeType);
		travelTime = PositionTracker.getSecondsSinceStart();
		
		distance = route.remainingDistance;
		// When the destination was not reached, the distance still to go is subtracted, leaving
		// the distance driven. Example: a route of 50000 with 12000 to go gives 38000.
		if (!reachedDestination) {
			distance -= Lightpilot.navigator.getDistanceToGoal();
		}
		
		// An active trip report takes priority, so screen 17 opens only when no report is running
		// and the destination was reached.
		boolean showTripReport = Settings.tripReportActive;
		if (Settings.tripReportActive && Settings.tripReportAutoStop) {
			PositionTracker.stopRecording();
		}
		
		// open trip report screen
		if (showTripReport) {
			((TripReportScreen) Lightpilot.getScreen(21)).setDefaultComment(destination.getName());
			TripReportScreen.setTripRunning(true, false);
		}
		
		else if (reachedDestination) {
			Lightpilot.goToScreen(17, false);
		} else {
			Lightpilot.openScreen(0);
		}
		
	}
	
	public Guidance(MainCanvas canvas) {
		// Two widget slots; 17 matches the screen id that show opens.
		super(canvas, 2, 17);
		content = new ScrollWidget(this);
		addWidget(content);
		showSpeeds = !"no".equals("de");
		setTitle("", "destinationReached");
		setLabel("Ok", (short) 0, "Alt.", (short) 66);
	}
	
	/**
	 * Extra button is centred above the reserved area with a 10 px gap below and 5 px above.
	 * Content fills the rest from scrollbarInset.
	 */
	public boolean layoutContent() {
		// Example: height 320, reserved 40 and softkeyHeight 30 put the button top at 240 and end
		// the content at 235.
		int top = height - reservedHeight;
		if (extraButton != null) {
			int bw = extraButton.fitWidth(width / 3);
			top -= 10 + softkeyHeight;
			extraButton.setBounds((width - bw) / 2, top, bw, softkeyHeight);
			top -= 5;
		}
		content.setBounds(0, scrollbarInset, width, top - scrollbarInset);
		return true;
	}
	
	public void onShow() {
		title = arrived? "Destinasjonen nådd" : "Stopp navigasjon";
		paint(null);
		focusFirstEnabled();
	}
	
	public Vector getMenuItems() {
		Vector menu = new Vector();
		if (Settings.tripReportActive) {
			menu.addElement(new MenuItem("Avslutt turrapport", (short) 87));
		} else if (PositionTracker.getTotalDistance() > 0) {
			menu.addElement(new MenuItem("Lagre turrapport", (short) 88));
		}
		return menu;
	}
	
	public void paint(Graphics g) {
		// The label column is as wide as the widest label shown plus 10 px on each side. Values
		// start at w, and a value that is wider than wDest gets a smaller indent instead.
		int maxW = 0;
		
		boolean oneLine = false;
		// The route-type label counts toward the column width only when it and its value fit
		// together on one line.
		if (labelFont.measureWidth("Type rute:") + textFont.measureWidth(routeType) < width - 10) {
			oneLine = true;
			maxW = Math.max(labelFont.measureWidth("Type rute"), maxW);
		}
		maxW = Math.max(labelFont.measureWidth("Kjøretid"), maxW);
		maxW = Math.max(labelFont.measureWidth("Distanse"), maxW);
		maxW = Math.max(labelFont.measureWidth("Destinasjon"), maxW);
		
		if (showSpeeds) {
			maxW = Math.max(labelFont.measureWidth("Gjennomsnitt"), maxW);
			maxW = Math.max(labelFont.measureWidth("Maks"), maxW);
		}
		
		int pad = 10;
		int w = maxW + pad * 2;
		
		TextPanel list = new TextPanel(textFont, width - pad * 2);
		// Width left for a value beside the label column, less a 6 px margin.
		int wDest = width - w - 5 - 1;
		
		if (arrived) {
			list.wrapText("Du har nådd din destinasjon.", boldFont, Palette.colors[4], 0);
			list.addSpacing(5);
		}
		
		if (destination != null) {
			String dest = destination.getName();
			// A name narrower than wDest goes in the value column at w. A longer one is passed
			// with the label's flag flipped and an indent of pad * 2.
			boolean fitDest = textFont.measureWidth(dest) < wDest;
			list.addSegment("Destinasjon:", labelFont, pad, !fitDest);
			list.addSegment(dest, textFont, fitDest? w : pad * 2, true);
		}
		
		boolean fitRouteType = textFont.measureWidth(routeType) < wDest;
		list.addSegment("Type rute:", labelFont, pad, !oneLine);
		list.addSegment(routeType, textFont, fitRouteType? w : pad + 5, true);
		
		String time = MathUtil.formatDuration(travelTime, false, 2);
		list.addSegment("Kjøretid:", labelFont, pad, false);
		list.addSegment(time, textFont, w, true);
		
		String dist = MathUtil.formatDistanceUnits(distance, false);
		list.addSegment("Distanse:", labelFont, pad, false);
		list.addSegment(dist, textFont, w, true);
		
		if (showSpeeds) {
			// The speed heading is added once, before whichever speed row comes first. An average
			// of -1 or a maximum of 0 leaves that row out.
			boolean addSpacing = true;
			if (avgSpeed > -1) {
				if (addSpacing) {
					addSpacing = false;
					list.addSpacing(5);
					list.wrapText("Hastighet:", boldFont, Palette.colors[4], 0);
				}
				String avgSpeedS = MathUtil.formatSpeed(avgSpeed, true, true);
				list.addSegment("Gjennomsnitt:", labelFont, pad, false);
				list.addSegment(avgSpeedS, textFont, w, true);
			}
			if (maxSpeed > 0) {
				if (addSpacing) {
					addSpacing = false;
					list.addSpacing(5);
					list.wrapText("Hastighet:", boldFont, Palette.colors[4], 0);
				}
				String maxSpeedS = MathUtil.formatSpeed(maxSpeed, true, true);			
				list.addSegment("Maks:", labelFont, pad, false);
				list.addSegment(maxSpeedS, textFont, w, true);
			}
		}
		
		
		if (Settings.tripReportActive || Settings.trackStartTime != 0) {
			GpsScreen.drawTripReport(list);
		}
		
		content.setContent(list, false);
		// A null Graphics, as sent from onShow, only refreshes the content.
		if (g != null) {
			super.paint(g);
		}
	}
	
	public void onCommand(short commandId) {
		// 87 stops recording and then ends the trip, and 88 ends the trip without stopping
		// recording. 7 does nothing, and any other id leaves the screen as key 8 does.
		switch (commandId) {
		case 7:
			break;
		case 87:
			PositionTracker.stopRecording();
			TripReportScreen.setTripRunning(false, true);
			break;
		case 88:
			TripReportScreen.setTripRunning(false, true);
			break;
		default:
			// exit
			handleKey2(8, false);
		}
	}
	
	public boolean handleKey2(int keyCode, boolean isKeyRepeat) {
		if (keyCode == 8 || keyCode == 48) {
			if (toMap) {
				Lightpilot.openScreen(0);
			} else {
				Lightpilot.popScreen();
				if (Lightpilot.getCurrentScreen() == 5) {
					Lightpilot.popScreen();
				}
			}
			// Returns false once the screen has navigated away, instead of passing the key on.
			return false;
		}
		return super.handleKey2(keyCode, isKeyRepeat);
	}
}
