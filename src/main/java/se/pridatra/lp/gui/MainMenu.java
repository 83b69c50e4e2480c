/*
 * Builds the top-level menu of five action entries, lays them out as a vertical list, and handles
 * the numeric action IDs that reach onCommand from entries, popups and the dispatcher. IDs 60 and
 * 116 are periodic jobs: the constructor schedules each once and each reschedules itself every
 * time it runs. Queued server messages in RequestLoader.messages become a chain of popups in
 * onHide, which onShow also calls. handleKey2 tracks a key sequence across calls in pinIndex, and
 * onEvent and forwardEvent turn loader events into popups.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

import se.pridatra.lp.Settings;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.Command2;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.MathUtil;

public class MainMenu
extends BaseScreen
implements se.pridatra.lp.widget.ValueListener  {

	// menu items
	private se.pridatra.lp.widget.ActionMenuItem[] menuEntries = new se.pridatra.lp.widget.ActionMenuItem[10];

	/** Key sequence that triggers a hidden command. */
	private String pinCode = "1234";
	/** Position within the key sequence. */
	private int pinIndex = 0;

	/**
	 * Initializes a welcome menu.
	 * @param canvas Reference to main canvas.
	 */
	public MainMenu(MainCanvas canvas) {
		super(canvas, 10, 0);
		enabled = false;
		smoothScroll = true;
		scrollSpeed = 2;
		setWrapAround(true);

		int count = 0;
		// The first and fifth entries copy their action, label, id, enabled flag and sub-items
		// from MenuItem descriptors; the other three use fixed IDs 50, 3 and 108, of which
		// onCommand handles 3 (map) and 108 (services) and passes 50 to the base class.
		se.pridatra.lp.gui.MenuItem item = se.pridatra.lp.gui.MenuItem.createMenu(tabMode);
		se.pridatra.lp.gui.MenuItem settings = se.pridatra.lp.gui.MenuItem.createSettings();

		menuEntries[count++] = new se.pridatra.lp.widget.ActionMenuItem(this, item.action, item.getLabel(), null, item.id, item.enabled, item.subItems, item.subMode, "find", 0);
		menuEntries[count++] = new se.pridatra.lp.widget.ActionMenuItem(this, "favourites", "Favoritter", null, (short)50, 0);
		menuEntries[count++] = new se.pridatra.lp.widget.ActionMenuItem(this, "map", "Vis kart", null, (short)3, 0);
		menuEntries[count++] = new se.pridatra.lp.widget.ActionMenuItem(this, "services", "Mer", null, (short)108, 0);
		menuEntries[count++] = new se.pridatra.lp.widget.ActionMenuItem(this, settings.action, settings.getLabel(), null, settings.id, settings.enabled, settings.subItems, settings.subMode, "settings", 0);

		for (int i = 0; menuEntries[i] != null; ++i) {
			addWidget(menuEntries[i]);
		}
		setLabel("Avslutt", (short)0, "Alt.", (short)66);

		// dispatcher can be null at construction. Commands 60 and 116 reschedule themselves, so in
		// that case the 5 s refresh and the 60 s roaming check never start.
		if (Lightpilot.dispatcher != null) {
			// schedule the periodic refresh
			Lightpilot.dispatcher.schedule(5*1000, (short)60, this);
			Lightpilot.dispatcher.schedule(60000l, (short)116, this);
		}
	}

	/**
	 * The subscription entry is always added; the upgrade entry (42, which opens
	 * Settings.upgradeUrl) only when Settings.availableUpgrades is positive.
	 */
	public Vector getMenuItems() {
		Vector items = new Vector();
		items.addElement(new MenuItem("Mitt abonnement", (short)45, "mySubscription"));
		if (Settings.availableUpgrades > 0) {
			items.addElement(new MenuItem("Oppgradere", (short)42));
		}
		return items;
	}

	public boolean layoutContent() {
		// Only enabled entries are stacked, each heightItem tall with a 1-pixel gap; disabled ones
		// keep their old bounds and take no space. With scrollbarInset 0, item height 20 and three
		// enabled entries, tops are 10, 31 and 52 and contentHeight is 73 + 9 = 82.
		int top = scrollbarInset + 10, left = 0;
		int width = getInnerWidth() - WidgetScreen.scrollbarWidth + 1;
		int heightItem = se.pridatra.lp.widget.ActionMenuItem.getItemHeight();
		int heightLine = heightItem + 1;

		for (int i = 0; menuEntries[i] != null; ++i) {
			if (menuEntries[i].enabled) {
				menuEntries[i].setBounds(left, top, width, heightItem);
				top += heightLine;
			}
		}
		contentHeight = top + 9;
		return true;
	}

	/**
	 * Screen about to be displayed.
	 */
	public void onShow() {
		// Showing drains the message queue the same way hiding does, so messages queued while the
		// screen was away pop up when it returns.
		onHide();
	}

	/**
	 * Show overlays for queued messages.
	 */
	public void onHide() {
		// Each popup gets the previous one as its last constructor argument, chaining them, and
		// only the last one built is passed to showOverlay. removeMessages receives the count read
		// before the loop.
		java.util.Vector messages = RequestLoader.messages;
		BaseMenu last = null;
		int size = messages.size();
		if (size > 0)  {
			for (int i = 0; i < size; ++i) {
				Command2 message = (Command2)messages.elementAt(i);
				switch (message.type) {
				case 4:
					// Type 4 stores firstPair[0] as clipboardText with action 25 when firstPair is
					// set, else secondPair[0] as phoneNumber with action 24; element 1 is the
					// button label. With neither pair the message adds no popup but is still
					// removed.
					if (message.firstPair != null) {
						PopupDialog dialog = new PopupDialog(message.argument, message.command, message.firstPair[1], "Avbryt", this, (short)25, (short)7, (short)7, last);
						dialog.clipboardText = message.firstPair[0];
						last = dialog;
					}
					else if (message.secondPair != null) {
						PopupDialog dialog = new PopupDialog(message.argument, message.command, message.secondPair[1], "Avbryt", this, (short)24, (short)7, (short)7, last);
						dialog.phoneNumber = message.secondPair[0];
						last = dialog;
					}
					break;
				case 5:
					last = new PopupDialog(message.argument, message.command, "Kjøp", "Avbryt", this, (short)45, (short)7, (short)7, last);
					break;
				case 2:
					last = new PopupDialog(message.argument, message.command, "Oppgradere", "Avbryt", this, (short)42, (short)7, (short)7, last);
					break;
				default:
					last = new PopupScreen(message.argument, message.command, last);
					break;
				}
			}
			// If every message was a type 4 without pairs, last is still null and null is passed
			// here.
			Lightpilot.showOverlay(last);
			RequestLoader.removeMessages(size);
		}
	}

	/**
	 * Paint the screen.
	 */
	public void paint(javax.microedition.lcdui.Graphics g) {
		super.paint(g);
	}

	/**
	 * Process commands.
	 * @param actionID Action ID.
	 */
	public void onCommand(short actionID) {
		switch (actionID) {
		case 0:
			// fall-through
		case 37:
			{
				BaseMenu overlay = Lightpilot.overlay;
				// No second exit dialog is built when the current overlay already carries the
				// "Avslutt" title; otherwise the new dialog keeps the current overlay as its
				// parent, and "Ja" sends 62. An active trip report takes precedence over an
				// unsaved older one (trackEndTime > 0) for the extra warning.
				if (overlay == null || overlay.title == null || !overlay.title.equals("Avslutt")) {
					String message = "Vil du avslutte Kartvenn?";
					if (Settings.tripReportActive) {
						message = "Du har en turrapport i gang. Hvis du avslutter, vil turen bli ignorert.\n\n" + message;
					} else if (Settings.trackEndTime > 0L) {
						message = "Du har en gammel turrapport som ikke er lagret. Hvis du avslutter vil turen bli ignorert.\n\n" + message;
					}
					Lightpilot.showOverlay(new PopupDialog("Avslutt", message, "Ja", "Nei", this, (short)62, (short)-1, (short)-1, overlay));
				}
			}
			break;
		case 3:
			Lightpilot.goToScreen(3, false);
			// A pending route on the map screen is kept; otherwise any old route is cleared after
			// switching.
			MapScreen2 mapScreen = (MapScreen2)Lightpilot.getScreen(3);
			if (!mapScreen.hasPendingRoute()) {
				mapScreen.clearRoute();
			}
			break;
		case 22:
			handleKey(8, false);
			break;
		case 31:
			SettingsMenuScreen.openSettings(tabMode);
			break;
		case 42:
			MathUtil.openUrl(Settings.upgradeUrl);
			break;
		case 44:
			try {
				// Record 258 holds two UTF strings read in order; when the record is missing the
				// SMS carries READERROR with an empty second part. Exceptions from reading or
				// sending are only logged.
				byte[] buffer = Lightpilot.readRecord(258);
				String username = "READERROR", password = "";

				if (buffer != null) {
					// create stream
					java.io.DataInputStream stream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(buffer));
					// read data
					username = stream.readUTF();
					password = stream.readUTF();
				}
				String message = "reg " + username + password;

				if (!MathUtil.sendSms("kartvenn:" + message, "+447700900000", 0)) {
					Lightpilot.showMessage("Informasjon", "Failed to send SMS", Lightpilot.overlay);
				}
			}
			catch(Throwable t) {
				Lightpilot.logError("Could not send SMS", t);
			}
			break;
		case 45:
			SubscriptionScreen.open((String)null);
			break;
		case 46:
			LicenseActivationForm.show(true, true);
			return;
		case 60:
			if (Lightpilot.gpsTracker != null) {
				Lightpilot.gpsTracker.requestUpdate();
			}
			// Reschedules itself every 5 s whether or not a GPS tracker exists.
			Lightpilot.dispatcher.schedule(5000L, (short)60, this);
			break;
		case 62:
			Lightpilot instance = Lightpilot.instance;
			instance.destroyApp(true);
			instance.notifyDestroyed();
			break;
		case 73:
			// While the alerter refuses the request, the same ID is retried every 10 s.
			if (!Lightpilot.alerter.sendRequest((byte)-1, (byte)1)) {
				Lightpilot.dispatcher.schedule(10000l, actionID, this);
			}
			break;
		case 74:
			Lightpilot.instance.display.setCurrent(Lightpilot.currentScreen.parent);
			Lightpilot.instance.display.flashBacklight(1000);
			Lightpilot.lightsActive = false;
			break;
		case 76:
			// 76 hands the saved route to PendingActionHandler and falls through, so both 76 and
			// 77 clear and persist Settings.savedRoute.
			PendingActionHandler.handle(Settings.savedRoute, new Integer(Settings.savedRouteType));
			// fall-through
		case 77:
			Settings.savedRoute = null;
			Lightpilot.saveSettings();
			break;
		case 85:
			MathUtil.openUrl(Lightpilot.nullText);
			break;
		case 100:
			Lightpilot.createDialogDefault("Henter data", RequestLoader.createActivationFallbackRequest(this));
			break;
		case 108:
			ServicesScreen.open();
			break;
		case 116:
			// Being abroad means the network code property is present and the home-network
			// property is not "true". The warning appears once per stay abroad, only with no
			// overlay, off screen 14 and with an idle alerter; being on the home network resets
			// the flag. The check repeats every 60 s whatever the outcome.
			boolean isOnHomeNet = "true".equals(System.getProperty("com.sonyericsson.net.isonhomeplmn"));
			boolean isOnVisitor = System.getProperty("com.sonyericsson.net.cmnc") != null;
			if (isOnVisitor && !isOnHomeNet) {
				if (Lightpilot.overlay == null && Lightpilot.getCurrentScreen() != 14 && !Settings.roamingWarningShown && !Lightpilot.alerter.isBusy()) {
					Lightpilot.alerter.sendRequest((byte)54, (byte)0);
					Lightpilot.showMessage("Informasjon", "Du befinner dig inte längre i Sverige vilket innebär att du får betala för data enligt din gällande prislista för utlandstrafik.", null);
					Settings.roamingWarningShown = true;
				}
			}
			else if (isOnHomeNet) {
				Settings.roamingWarningShown = false;
			}
			Lightpilot.dispatcher.schedule(60000l, actionID, this);
			break;
		case 902:
			try {
				// A failure to receive is logged, and the alert request, vibration, backlight
				// flash and transfer request still follow.
				Message message = Lightpilot.smsConnection.receive();
				if (message instanceof TextMessage) {
					TextMessage textMessage = (TextMessage)message;
					String text = textMessage.getPayloadText();
					Lightpilot.logError("SMS from " + textMessage.getAddress() + ":" + text, null);
				} else {
					Lightpilot.logError("Weird message: " + message.toString(), null);
				}
			}
			catch (Exception t) {
				Lightpilot.logError("SMS", t);
			}

			Lightpilot.alerter.sendRequest((byte)41, (byte)0);
			Lightpilot.instance.display.vibrate(1000);
			Lightpilot.instance.display.flashBacklight(3000);
			Lightpilot.createDialogDefault("Henter data", RequestLoader.createTransferGetRequest(Lightpilot.getScreen(6)));
			break;
		default:
			super.onCommand(actionID);
			break;
		}
	}

	/**
	 * Process event.
	 * @param courier   Reference to courier object.
	 * @param id        The opcode ID.
	 * @param parameter The parameter. 
	 */
	public void onEvent(RequestLoader courier, int id, Object parameter) {
		// 27 shows the string as an info popup, or hides the overlay when it is null; 29 shows the
		// welcome popup. Other IDs are ignored.
		switch (id) {
		case 27:
			// show temporary information message
			String info = ((String)parameter);
			if (info != null) {
				Lightpilot.showMessage("Informasjon", info, null);
			}
			else {
				// hide any temporary notice
				Lightpilot.hideOverlay();
			}
			break;
		case 29:
			Lightpilot.showOverlay(LicenseActivationForm.createWelcomePopup((String)parameter, (BaseMenu)null));
			break;
		}
	}

	/**
	 * Forwads event from server, ie status.
	 * @param courier    Reference to courier.
	 * @param message    The message ID.
	 * @param parameter1 First parameter.
	 * @param parameter2 Second parameter.
	 */
	public void forwardEvent(RequestLoader courier, int message, int parameter1, Object parameter2) {
		// paremeter1 is error code
		if (message == 29) {
			// Message 29 turns the error code in parameter1 into text and shows a popup with
			// action 62, the exit command; other messages go to the base class.
			String error_text = MathUtil.getErrorMessage(parameter1);
			PopupScreen screen = new PopupScreen("Informasjon", error_text, "Ok", (short)62, null);
			screen.enabled = false;
			Lightpilot.showOverlay(screen);
		}
		else {
			super.forwardEvent(courier, message, parameter1, parameter2);
		}
	}

	/**
	 * Standard key functionality.
	 * @param normalKey The normalized key code.
	 * @param longKey   Type of the key, see LONG_KEY_ constants.
	 * @return The status of the key.
	 */
	public boolean handleKey2(int normalKey, boolean longKey) {
		// normalKey is compared with the character code, so "1234" matches key codes 49 to 52. A
		// wrong key resets without being retried as a new start: in 1 1 2 3 4 the second 1 resets,
		// so no match. A full match sends 57 to screen 30 and consumes the key.
		if (normalKey == pinCode.charAt(pinIndex)) {
			if (++pinIndex == pinCode.length()) {
				pinIndex = 0;
				// whole sequence entered, trigger the hidden command
				Lightpilot.getScreen(30).onCommand((short)57);
				return false;
			}
		}
		else {
			pinIndex = 0;
		}
		switch (normalKey) {
		case 2:
			return true;
		default:
			return super.handleKey2(normalKey, longKey);
		}
	}

	/**
	 * Callback for chosen values.
	 * @param actionID The request ID.
	 * @param option   The current option.
	 */
	public void onValueChanged(short actionID, String option) {
		// Only 24, the call action of a type-4 popup, is handled; dialing runs on a new thread
		// after 300 ms, so this callback returns at once.
		if (actionID == 24) {
			// dial the given phone number in a separate thread after a short delay
			final String phone = option;
			(new java.lang.Thread() {
				public void run() {
					try{Thread.sleep(300l);}catch(Exception ex){}
					MathUtil.dialNumber(phone);
				}
			}).start();
		}
	}

}
