/*
 * Drives all drawing and input for the app from a GameCanvas that owns a render thread running for
 * the life of the program. Callers ask for frames through requestRepaintNow, which sets
 * renderState under renderLock and wakes the loop. Each loop pass paints the previous screen
 * during slide transitions, then the current screen with its title bar, GPS indicator, overlays
 * and softkey bar, and finally signals frameLock for any caller that is waiting. Key presses are
 * translated and handed to the Lightpilot instance through its pendingKey field, and commands go
 * to the overlay or to the current screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.Widget;

/**
 * The main canvas for the midlet.
 * Runs the render thread and forwards key and command events.
 */
public class MainCanvas extends GameCanvas implements ResponseListener, CommandListener, Runnable {
	public boolean fullScreen = false;
	public int softKeyHeight = 0;

	/**
	 * Start and end of the 200 ms slide transition, shared by every request and by the render
	 * loop.
	 */
	private static long animStartTime = 0;
	private static long animEndTime = 0;
	private static boolean animating = false;

	/**
	 * 0 idle, 1 painting, 2 must-paint request queued, 3 droppable request queued that repaints
	 * only the overlays.
	 */
	private int renderState = 0;
	public static long lastPaintTime = 0;

	/**
	 * renderLock guards renderState changes and wakes the loop, and frameLock signals the end of
	 * each frame to waiting callers.
	 */
	private Object renderLock = new Object();
	private Object frameLock = new Object();
	private Image offscreenImage = null;

	private boolean paused = false;

	public MainCanvas(boolean fullscreen) {

		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);

		this.fullScreen = fullscreen;

		setCommandListener(this);
		if (fullscreen) {
			setFullScreenMode(true);
		}

		Thread t = new Thread(this);
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	public void sizeChanged(int w, int h) {

		// safeguard against OOM
		try {
			BaseScreen scr = Lightpilot.currentScreen;

			if (scr != null) {
				// The screen never covers the softkey strip.
				scr.setSize(w, h - softKeyHeight);

				BaseMenu overlay = Lightpilot.overlay;
				if (overlay != null && !overlay.keepOnResize()) {
					Lightpilot.hideOverlay();
				}
				scr.refreshDisplay(false);
			}
		} catch (Throwable t) {
			Lightpilot.logError("sizeChanged", t);
		}
	}

	public void requestRepaint(boolean dropIfBusy, boolean await) {
		requestRepaintNow(dropIfBusy, await, false);
	}

	public void requestRepaintNow(boolean dropIfBusy, boolean await, boolean animate) {

		animating = animate && Settings.transitionsEnabled;

		if (animating) {
			animStartTime = System.currentTimeMillis();
			animEndTime = animStartTime + 200;
		}

		// A droppable request is ignored while one is already queued, and one made mid-frame moves
		// state 1 to 3, so the loop paints once more after the current frame.
		if (dropIfBusy) {
			if (renderState == 2 || renderState == 3) {
				return;
			} else if (renderState == 0 || renderState == 1) {
				synchronized (renderLock) {
					renderState = 3;
				}
			}
		} else {
			// Just skip if high-priority request is already queued
			if (renderState == 2) {
				return;
			}
			// A must-paint request overrides a queued droppable one and clears its
			// frame-replacement flag. Set under the lock, so the end of a frame cannot reset it.
			synchronized (renderLock) {
				renderState = 2;
			}
		}

		synchronized (renderLock) {
			renderLock.notify();
		}

		// If we're not idle, then wait until we have painted.
		if (await && renderState != 0) {
			synchronized (frameLock) {
				try {
					frameLock.wait(700);
				} catch (Exception ex) {
				}
			}
		}

	}

	public static boolean isPortrait(BaseScreen scr) {
		return (scr.height > scr.width);
	}

	public void run() {
		while (true) {
			if (!animating && renderState == 0) {
				// Idle
				synchronized (renderLock) {
					try {
						// The 3 s timeout makes the loop repaint periodically even when nobody
						// asks. A request that came in since the check above is not waited for.
						if (renderState == 0)
							renderLock.wait(3000);
					} catch (Exception ex) {
					}
				}
			}

			// State 3 makes paintScreen skip the screen, title bar, indicator and softkey bar and
			// repaint only the overlays.
			boolean replaceFrame = (renderState == 3);
			renderState = 1; // Working state

			MathUtil.tick();

			// Paint frame
			if (Lightpilot.previousScreen != null) {
				paintScreen(getGraphics(), replaceFrame, Lightpilot.previousScreen, true);
			}
			paintScreen(getGraphics(), replaceFrame, Lightpilot.currentScreen, false);

			if (!animating) {
				Lightpilot.navState = -1;
			}

			repaint();
			serviceRepaints();

			// The state goes back to idle only if no request came in during the frame, so a queued
			// request is painted right away.
			synchronized (renderLock) {
				if (renderState == 1) {
					renderState = 0; // Idle
				}
			}

			synchronized (frameLock) {
				frameLock.notify();
			}

		}
	}

	private void paintScreen(Graphics g, boolean replace, BaseScreen scr, boolean hide) {

		if (Lightpilot.instance == null)
			return;

		// safeguard against OOM
		try {

			boolean modeList = (scr.tabMode == 4) && Settings.compactMode;

			int headerHeight = scr.scrollbarInset;

			// cut screen height if we have softkeys
			int h = getHeight() - softKeyHeight;
			int w = getWidth();
			int x = 0;
			int y = 0;

			long now = System.currentTimeMillis();
			float part = -1;

			// Set page animation offset
			if (now >= animEndTime || now < animStartTime) {
				animating = false;
			} else {
				part = (float)(now - animStartTime) / (float)(animEndTime - animStartTime);
				animating = true;
			}

			if (Lightpilot.navState != -1 && now >= animStartTime && now < animEndTime) {
				// navState is brought into 1..4 by subtracting 4, e.g. 7 becomes 3, and only 1 and
				// 3 slide.
				while (Lightpilot.navState > 4) {
					Lightpilot.navState -= 4;
				}

				switch (Lightpilot.navState) {
					// With width 240 and part 0.5, case 1 puts the current screen at 120 and the
					// previous one at -120, so both move left, while case 3 gives -120 and 120, so
					// both move right.
					case 1:
						x = (int)(w * (1.f - part));
						if (hide)
							x -= w;
						break;
					case 3:
						x = (int)(w * part) - w;
						if (hide)
							x += w;
						break;
				}
			} else {
				if (hide) {
					return;
				}
			}

			scr.setSize(w, h);


			if (!replace) {

				// draw our softkeys background (all the way to the bottom)
				if (softKeyHeight > 0) {
					g.setColor(Palette.colors[225]);
					g.fillRect(0, h, w, softKeyHeight);
				}

				g.translate(x, y);

				scr.paintBackground(g);
				scr.paint(g);

				// Paint over topbar background
				if (headerHeight > 26) {
					scr.paintHeader(g, Palette.colors[205], Palette.colors[206]);
				}

				// The offset is undone before the title bar so that it stays fixed during a slide.
				g.translate(-x, -y);

				// gradient and logo for the topbar
				paintTitleBar(g, headerHeight, scr, modeList);

				if (Lightpilot.gpsTracker != null && headerHeight > 0) {
					Lightpilot.gpsTracker.lastPosition.drawIndicator(
							g,
							modeList,
							scr.getInnerWidth(),
							0,
							Lightpilot.navigator.cameraAlarm,
							Lightpilot.navigator.cameraLabel,
							(Settings.reportInterval != Long.MAX_VALUE),
							true
					);
				}

				Widget extraOverlay = scr.overlay;
				if (extraOverlay != null) {
					extraOverlay.paint(g, extraOverlay.x, extraOverlay.y);
				}
			}

			paintOverlay(g);
			paintAnimatedOverlay(g, hide, part);

			if (!replace)
				paintMenuBar(g, scr, h, w);

			endFrame();
		} catch (OutOfMemoryError oom) {
			Lightpilot.handleCommand(2000, null);
		} catch (Throwable t) {
			Lightpilot.logErrorQuietly("paint", t, true);
		}

		// Not reached after the early returns, only after a frame that was painted or that failed.
		lastPaintTime = System.currentTimeMillis();
	}

	private void paintTitleBar(Graphics g, int headerHeight, BaseScreen scr, boolean hideLogo) {

		if (headerHeight > 0) {
			int y = BaseScreen.titleBarTop;
			// The bar ends at y 26 and is split into two gradients, e.g. a top of 0 gives two
			// 13-pixel halves, and with an odd height the lower half gets the extra row.
			int barHeight = 26 - y;
			int lineColor = Palette.colors[216];
			int upperHeight = barHeight / 2;
			int logoLeft = 0;

			// background gradient
			MathUtil.drawGradientRect(g, 0, y, scr.width, upperHeight, 208, 209);
			MathUtil.drawGradientRect(g, 0, upperHeight + y, scr.width, barHeight - upperHeight, 210, 211);

			// draw logo
			if (fullScreen) {
				logoLeft = MathUtil.getZero();
			}

			if (!hideLogo) {
				g.drawImage(MathUtil.loadImage("/barLogo.png"), logoLeft, y, 0);
			}

			// draw bottom line
			g.setColor(lineColor);
			g.drawLine(0, barHeight - 1 + y, scr.width, barHeight - 1 + y);
		}
	}

	/**
	 * Paints the softkey labels, either along the bottom of the screen
	 * or rotated along its right edge.
	 */
	private void paintMenuBar(Graphics g, BaseScreen parent, int screenHeight, int screenWidth) {

		// Softkey text comes from the overlay when one is open, where hint is the left label,
		// label the right one and scrollSpeed the centre icon.
		WidgetScreen scr = (Lightpilot.overlay != null ? Lightpilot.overlay : Lightpilot.currentScreen);

		TextRenderer renderer = WidgetScreen.smallFont;

		int x = 5;
		int hotItem = scr.scrollSpeed;
		String left = scr.hint;
		String right = scr.label;

		// With reservedHeight the bar runs along the bottom, otherwise with rightInset it is drawn
		// down the right edge, and with neither no bar is drawn.
		if (parent.reservedHeight > 0) {

			MathUtil.drawSegmentedGradient(g, 0, parent.height - parent.reservedHeight, screenWidth, parent.reservedHeight, 223, 224, 225);

			g.setColor(Palette.colors[226]);

			int lineTop = parent.height - renderer.lineHeight;
			// E.g. height 300, reserved 30 and line height 15 give 300 + (5 - 30 - 15) / 2 = 280.
			int textY = parent.height + (5 - parent.reservedHeight - renderer.lineHeight) / 2;

			if (left != null) {
				renderer.drawText(g, left, x, textY - parent.getExtraOffset() / 2);
			}
			if (right != null) {
				renderer.drawText(g, right, parent.width - x - renderer.measureWidth(right), textY - parent.getExtraOffset() / 2);
			}

			// Kind 1 shows the menu icon, any other nonzero kind the select icon.
			if (hotItem != 0 && parent.reservedHeight > 0) {
				String d = "/menuIcon_select.png";
				if (hotItem == 1) {
					d = "/menuIcon_menu.png";
				}
				g.drawImage(MathUtil.loadImage(d), parent.width / 2, parent.height - parent.reservedHeight / 2 - parent.getExtraOffset() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			scr.paintForeground(g);

		} else if (parent.rightInset > 0) {

			// The side bar is drawn flat into an image as wide as the screen is tall, then rotated
			// 270 degrees onto the right inset.
			int w = screenHeight;
			int h = parent.rightInset;

			// avoid creating menu image too often - use off-screen image
			if (offscreenImage == null || offscreenImage.getWidth() != w || offscreenImage.getHeight() != h) {
				// The old image is released before the new one is allocated.
				offscreenImage = null;
				offscreenImage = Image.createImage(w, h);
			}

			Graphics paintMenu = offscreenImage.getGraphics();

			MathUtil.drawSegmentedGradient(paintMenu, 0, 0, w, h, 223, 224, 225);

			int textY = (h + 5 - renderer.lineHeight) / 2;

			paintMenu.setColor(Palette.colors[226]);

			if (left != null) {
				renderer.drawText(paintMenu, left, x, textY);
			}
			if (right != null) {
				renderer.drawText(paintMenu, right, w - x - renderer.measureWidth(right), textY);
			}

			// apply our off-screen menubar to canvas
			g.drawRegion(offscreenImage, 0, 0, w, h, Sprite.TRANS_ROT270, parent.width - parent.rightInset, 0, 0);

			if (hotItem != 0) {
				String d = "/menuIcon_select.png";
				if (hotItem == 1) {
					d = "/menuIcon_menu.png";
				}

				g.drawImage(MathUtil.loadImage(d), screenWidth - (parent.rightInset) / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			scr.paintForeground(g);
		}
	}

	public void paintOverlay(Graphics g) {
	}

	private void paintAnimatedOverlay(Graphics g, boolean hide, float part) {
		BaseMenu overlay;

		overlay = Lightpilot.overlay;
		if (overlay != null && !hide) {
			overlay.alignPosition(part);
			overlay.paint(g);

			Widget extraOverlay = overlay.overlay;
			if (extraOverlay != null) {
				extraOverlay.paint(g, extraOverlay.x, extraOverlay.y);
			}
		}
	}

	private void endFrame() {
	}

	public void commandAction(Command command, Displayable displayable) {
		Lightpilot.markActivity();

		try {
			String label = command.getLabel();

			// Three commands are matched by label, and any other command is cast to MenuItem so
			// that its id can be sent through onCommand, where a failed cast is caught and logged.
			if (label.equals("GPS-informasjon")) {
				Lightpilot.goToScreen(5, false);
			} else if (label.equals("Veksle nattstilling")) {
				Settings.toggleNightMode();
				requestRepaint(false, false);
			} else if (label.equals("Ring samtale")) {
				MainMenu scr = (MainMenu)Lightpilot.getScreen(0);
				Lightpilot.showNotice(scr, (short) 24, "Angi telefonnummer", ChoiceWidget.MODE_MULTI, 20, "Ring", null, "");
			} else {
				onCommand(((MenuItem)command).id);
			}
		} catch (OutOfMemoryError ex) {
			Lightpilot.handleCommand(2000, null);
		} catch (Throwable t) {
			Lightpilot.logError("commandAction", t);
		}
	}

	// Maps soft keys and clear keys to internal key codes, other negative codes to game actions
	private int translateKey(int keyCode) {

		Lightpilot.getCurrentScreen();

		int returnCode = 0;

		// The listed negative codes become fixed internal codes, other negative codes become game
		// actions, and non-negative codes pass through unchanged.
		switch (keyCode) {
			case -6:
				returnCode = 268435203;
				break;
			case -7:
				returnCode = 268435204;
				break;
			case -8:
				returnCode = 268435206;
				break;
			case -11:
				returnCode = 268435205;
				break;
			default:
				if (keyCode < 0) {
					returnCode = getGameAction(keyCode);
				} else {
					returnCode = keyCode;
				}
				break;
		}

		return returnCode;
	}

	public void keyPressed(int keyCode) {

		try {
			Widget focused = (Lightpilot.overlay != null ? Lightpilot.overlay.getFocusedWidget() : Lightpilot.currentScreen.getFocusedWidget());
			Lightpilot.markActivity();

			keyCode = translateKey(keyCode);

			// The * key pops up the context menu, unless an editable choice widget is focused
			if (keyCode == 42 && Lightpilot.getCurrentScreen() != 14) {

				boolean invokeMainMenu = true;

				// An editable ChoiceWidget, whose isChoice returns false, keeps the star key as
				// text input.
				if (focused != null && focused instanceof ChoiceWidget && !((ChoiceWidget)focused).isChoice()) {
					invokeMainMenu = false;
				}

				if (invokeMainMenu) {
					// No context menu opens while any overlay is showing.
					invokeMainMenu = (Lightpilot.currentScreen.overlay == null && Lightpilot.overlay == null);
				}

				if (invokeMainMenu) {
					PopupMenu menu = Lightpilot.currentScreen.showContextMenu();

					if (menu != null) {
						menu.closeAll();
						menu.removeStopItem();
					}
					return;
				}
			}

			Lightpilot.keyPressTime = System.currentTimeMillis();

			Lightpilot lightpilot = Lightpilot.instance;
			// The key is posted under the Lightpilot instance's monitor and notify wakes the
			// thread waiting on it, and keyTicks is reset so that timing starts from this press.
			synchronized (lightpilot) {
				Lightpilot.keyTicks = 0;
				Lightpilot.pendingKey = keyCode;
				lightpilot.notify();

				// Give engine a chance to smooth input
				Thread.yield();
			}

		} catch (Throwable t) {
			Lightpilot.logError("keyPressed", t);
		}
	}

	public void keyReleased(int keyCode) {

		WidgetScreen scr;
		WidgetScreen overlay;

		try {
			Lightpilot lightpilot = Lightpilot.instance;
			boolean hadKey = false;
			keyCode = translateKey(keyCode);

			int copy = -1;

			synchronized (lightpilot) {
				// Only the release of the pending key counts, and if keyCopy shows it was never
				// handled it is handled here once as a non-repeat and recorded so that it is not
				// handled twice.
				if (Lightpilot.pendingKey == keyCode) {

					if (Lightpilot.keyCopy != Lightpilot.pendingKey) {
						// Has not been processed
						copy = keyCode;
						Lightpilot.keyCopy = copy;
					}

					Lightpilot.pendingKey = -1;
					Lightpilot.keyPressTime = 0;

					hadKey = true;
				}
			}

			if (copy != -1) {

				scr = Lightpilot.currentScreen;
				overlay = Lightpilot.overlay;

				if (overlay != null) {
					overlay.handleKey(copy, false);
				} else {
					scr.handleKey(copy, false);
				}
			}

			// Release
			if (hadKey) {

				scr = Lightpilot.currentScreen;
				overlay = Lightpilot.overlay;

				if (overlay != null) {
					overlay.onFocusChanged(keyCode);
				} else {
					scr.onFocusChanged(keyCode);
				}
			}

		} catch (Throwable t) {
			Lightpilot.logError("keyReleased", t);
		}
	}

	public void onCommand(short action) {

		BaseScreen cs = Lightpilot.currentScreen;

		// Command 37 always goes to the main menu screen, even while an overlay is open.
		if (action == 37) {
			BaseScreen main = Lightpilot.getScreen(0);

			main.onCommand((short) 37);
		} else if (Lightpilot.overlay != null) {

			Lightpilot.overlay.onCommand(action);

		} else {
			cs.onCommand(action);
		}
	}

	public void showNotify() {
		super.showNotify();
	}

	public void forwardEvent(RequestLoader responder, int event, int command, Object error) {
	}

	public void onEvent(RequestLoader responder, int event, Object error) {
	}
}
