/*
 * Shows a horizontal zoom bar over the current screen that edits a pending zoom, held in the map's
 * centerX, by doubling or halving it between MapScreen2.scaleStep and the map's scale limit. Every
 * zoom key reschedules command 21 on the dispatcher. The pending value is applied with
 * map.setScale after repeatDelay milliseconds without input, or at once on a commit key. Command 0
 * hides the bar without applying the pending value, and any other command is forwarded to the map.
 * Two thumbs are drawn, one for getMapZoom and one for the pending value.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.MathUtil;

public class ZoomMenu extends BaseMenu {

	private static int lastSelection = -1;
	private MapScreen2 map = null;
	public boolean fixedZoom = false;
	private boolean dirty = false;
	private Image icon = null;
	private int margin = 0;
	/**
	 * Milliseconds of inactivity after each key before the pending zoom is applied; the
	 * constructor schedules a longer first delay of 4000.
	 */
	private int repeatDelay = 2000;
	
	public ZoomMenu(MapScreen2 map, boolean fixedZoom) {
		super(1, "Zoom");
		
		this.map = map;
		this.fixedZoom = fixedZoom;
		this.scrollSpeed = 2;
		// command 21 closes the zoom bar once the delay has passed
		Lightpilot.dispatcher.schedule(4000L, (short) 21, this);
		width = Lightpilot.currentScreen.getInnerWidth() - 20;
		height = 13;
		left = 10;
		top = Lightpilot.currentScreen.height - Lightpilot.currentScreen.reservedHeight - height - 10;
		margin = 20;
		setLabel("Avbryt", (short) 0, null, (short) -1);
	}
	
	public void onCommand(short command) {
		if (command == 21) {
			// Applies only while this menu is still the overlay, so a timer that fires after the
			// bar was closed does nothing.
			if (Lightpilot.overlay == this) {
				Lightpilot.hideOverlay();
				map.setScale(map.centerX);
			}
		}
		else if (command != 0) {
			Lightpilot.hideOverlay();
			Lightpilot.dispatcher.cancel(this, (short) 21);
			map.trackingEnabled = false;
			map.onCommand(command);
		}
		else {
			Lightpilot.dispatcher.cancel(this, (short) 21);
			map.trackingEnabled = false;
			Lightpilot.hideOverlay();
		}
	}
	
	public boolean zoomIn() {
		Lightpilot.dispatcher.cancel(this, (short) 21);
		Lightpilot.dispatcher.schedule(repeatDelay, (short) 21, this);
		// Doubling must not exceed getScaleLimit; at the limit the value stays and false tells the
		// caller not to repaint, though the close timer is still reset.
		if (map.centerX * 2 <= map.getScaleLimit()) {
			map.centerX *= 2;
			map.selectedPoint = map.getPointAt(map.centerX);
			map.trackingEnabled = true;
			return true;
		}
		
		return false;
	}
	
	public boolean zoomOut() {
		Lightpilot.dispatcher.cancel(this, (short) 21);
		Lightpilot.dispatcher.schedule(repeatDelay, (short) 21, this);
		if (map.centerX / 2 >= MapScreen2.scaleStep) {
			map.centerX /= 2;
			map.selectedPoint = map.getPointAt(map.centerX);
			map.trackingEnabled = true;
			return true;
		}
		
		return false;
	}
	
	public boolean handleKey2(int keyCode, boolean repeated) {
		// Without fixedZoom the four directional codes go to the map instead, so only codes 51 and
		// 49 zoom here; the close timer is still reset.
		if (!fixedZoom && (keyCode == 1 || keyCode == 6 ||
				keyCode == 2 || keyCode == 5)) {
			
			Lightpilot.dispatcher.cancel(this, (short) 21);
			Lightpilot.dispatcher.schedule(repeatDelay, (short) 21, this);
			return map.handleKey2(keyCode, repeated);
		}
		
		int key = MathUtil.identity(keyCode);
		switch (key) {
			case 8:
			case 268435203:
				onCommand((short) 21);
				return true;
				
			case 50:
				onCommand((short) 21);
				return true;

			case 268435204:
			case 268435205:
				onCommand((short) 0);
				return true;
				
			case 1:
			case 5:
			case 51:
			{
				if (zoomIn())
					refreshDisplay(false);
				return true;
			}
			
			case 2:
			case 6:
			case 49:
			{
				if (zoomOut())
					refreshDisplay(false);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Places zoom along min..max by counting halvings down to scaleStep and doublings up to
	 * scaleLimit; the result is the fraction of steps below. Example: stepsDown 1 and stepsUp 2
	 * give 1000*1/3 = 333, so min 0 and max 90 yield 29.
	 */
	private int interpolate(int zoom, int min, int max) {
		int stepsDown = 0;
		int z = zoom;
		while (z / 2 >= MapScreen2.scaleStep) {
			stepsDown++;
			z /= 2;
		}
		
		int stepsUp = 0;
		z = zoom;
		while (z * 2 <= MapScreen2.scaleLimit) {
			stepsUp++;
			z *= 2;
		}

		return min + (((max - min) * (1000 * stepsDown / (stepsDown + stepsUp)))) / 1000;
	}

	public void paint(Graphics g) {

		// Does not call super.paint, so no widgets or scrollbar are drawn; top is recomputed each
		// frame to follow the current screen's reserved height.
		top = Lightpilot.currentScreen.height - Lightpilot.currentScreen.reservedHeight - height - 10;
		drawZoomBar(g);
	}
	
	private void drawButton(Graphics g, int x, int y, boolean isSelected) {

		int left = x - 9;
		int top = y - 5;
		int width = 19;
		int height = 11;
		// The selected style is a smaller filled box; the other is a two-tone button with four
		// vertical grip lines centred on x.
		if (isSelected) {
			left += 2;
			top += 1;
			width -= 4;
			height -= 2;
			g.setColor(Palette.colors[183]);
			g.drawRect(left, top, width, height);
			g.setColor(Palette.colors[182]);
			g.fillRect(left + 1, top + 1, width - 1, height - 1);
		}
		else {
			g.setColor(Palette.colors[181]);
			g.drawRect(left, top, width, height);
			height -= 1;
			int h2 = height / 2;
			g.setColor(Palette.colors[178]);
			g.fillRect(left + 1, top + 1, width - 1, h2);
			g.setColor(Palette.colors[179]);
			g.fillRect(left + 1, top + 1 + h2, width - 1, height - h2);
			g.setColor(Palette.colors[180]);
			g.drawLine(x - 6, y - 2, x - 6, y + 3);
			g.drawLine(x - 2, y - 2, x - 2, y + 3);
			g.drawLine(x + 2, y - 2, x + 2, y + 3);
			g.drawLine(x + 6, y - 2, x + 6, y + 3);
		}		
	}
	
	private void drawZoomThumb(Graphics g, int left, int width, int top, int zoom, boolean isSelected) {
		int x = interpolate(zoom, left, left + width);
		drawButton(g, x, top, isSelected);
	}
	
	private void drawZoomBar(Graphics g) {
		// Re-centres the bar on every draw; the thumbs travel over the width less the margin on
		// each side.
		left = (Lightpilot.currentScreen.getInnerWidth() - width) / 2;
		
		MathUtil.drawBevelBox(g, left - 5, top - 5, width + 10 - 1, height + 10, 177, 176, -1);
		
		int y = top + height - 7;
		int x = left + margin;
		int w = width - margin * 2;
		
		g.setColor(Palette.colors[186]);
		g.fillRect(left, y, 8, 2);
		g.fillRect(left + width - 8, y, 8, 2);
		g.fillRect(left + width - 5, y - 3, 2, 8);
		
		g.setColor(Palette.colors[185]);
		g.drawLine(left + 13, y, left + width - 13, y);
		g.setColor(Palette.colors[184]);
		g.drawLine(left + 13, y + 1, left + width - 13, y + 1);
		// The selected-style thumb marks getMapZoom and the plain one the pending centerX, which
		// is drawn last so it appears on top.
		drawZoomThumb(g, x, w, y, map.getMapZoom(), true);
		drawZoomThumb(g, x, w, y, map.centerX, false);
	}
}
