/*
 * Edits the position report interval and PIN code held in Settings. onShow maps the stored
 * interval to a choice index and loads the PIN. layoutContent places the fields below a text block
 * built from pinText. Saving writes both values back and posts a report request only in one case.
 * Leaving with unsaved edits asks for confirmation first.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.EditField;

public class ReportSettingsForm extends BaseScreen {
	/**
	 * Index shown at onShow, kept so that edits can be detected.
	 */
	private int selectedInterval = 0;
	private Button saveButton;
	private ChoiceWidget intervalField;
	private ChoiceWidget pinField;
	/**
	 * Text shown above the fields, read on each layout; null shows nothing.
	 */
	public String pinText = null;

	private TextPanel infoText;

	public ReportSettingsForm(MainCanvas canvas) {
		super(canvas, 4, 20);
		smoothScroll = true;
		// Setup widgets

		intervalField = new ChoiceWidget(this, "Rapportintervall", true);
		addWidget(intervalField);

		pinField = ChoiceWidget.create(this, "PIN-kode", true, ChoiceWidget.MODE_SINGLE);
		// When the PIN field is an EditField, it starts disabled.
		if (pinField instanceof EditField) {
			((EditField) pinField).enabled = false;
		}
		addWidget(pinField);

		saveButton = new Button(this, "Lagre", (short) 8);
		addWidget(saveButton);

		setTitle("Posisjonsrapportering", "settingsGps");
		setFocusIndex(0);
	}

	public boolean layoutContent() {
		int innerWidth = getInnerWidth();
		int y = scrollbarInset + 10 + WidgetScreen.textFont.lineHeight;
		int fieldWidth = innerWidth - 2 * 10;

		// The text panel is rebuilt on every layout, so paint relies on layoutContent having run.
		infoText = new TextPanel(pinText == null ? "" : pinText, WidgetScreen.textFont, innerWidth
				- 10);

		y += infoText.measureHeight() + 5;
		intervalField.setBounds(10, y, fieldWidth, WidgetScreen.fieldHeight);
		y += WidgetScreen.fieldHeight + WidgetScreen.textFont.lineHeight + 5 + 3;
		pinField.setBounds(10, y, fieldWidth, WidgetScreen.fieldHeight);
		y += WidgetScreen.fieldHeight + 5;
		int buttonWidth = saveButton.fitWidth(innerWidth / 3);
		int buttonY = java.lang.Math.max(height - WidgetScreen.softkeyHeight - 50, y);
		saveButton.setBounds((innerWidth - buttonWidth) / 2, buttonY, buttonWidth,
				WidgetScreen.softkeyHeight);
		this.contentHeight = buttonY + WidgetScreen.softkeyHeight + 10;
		return true;
	}

	public void onCommand(short action) {
		switch (action) {
		case 0:
			if (overlay != null) {
				overlay = null;
				refreshDisplay(false);
			} else if (!isModal()) {
				// Confirming the dialog sends 105, which leaves without saving.
				if (hasChanges()) {
					Lightpilot
							.showOverlay(new PopupDialog(
									"Informasjon",
									"Du har endringer som ikke er lagret.\n\nVil du forkaste disse endringene?",
									"Ja", "Nei", this, (short) 105, (short) -1,
									(short) -1, null));
				} else {
					Lightpilot.popScreen();
				}
			}
			break;
		case 105:
			Lightpilot.popScreen();
			break;
		case 8:
			if (overlay != null) {
				overlay = null;
				refreshDisplay(false);
			} else {
				saveSettings();
				Lightpilot.popScreen();
			}
			break;
		default:
			break;
		}
	}

	public void onShow() {
		long interval = Settings.reportInterval;
		Vector items = new Vector();
		items.addElement("Ingen rapportering");
		items.addElement("30 sek.");
		items.addElement("1 min");
		items.addElement("5 min");
		items.addElement("15 min");

		selectedInterval = 0;
		// Stored milliseconds map to a choice: below 45000 gives 30 sec. and below 120000 gives 1
		// min, and so on. 3600000 or more, including the Long.MAX_VALUE stored for no reporting,
		// gives index 0. Example: 60000 gives index 2.
		if (interval < 45000)
			selectedInterval = 1;
		else if (interval < 120000)
			selectedInterval = 2;
		else if (interval < 600000)
			selectedInterval = 3;
		else if (interval < 3600000)
			selectedInterval = 4;
		intervalField.setItems(items, selectedInterval, (short) 1);
		pinField.setValue(Settings.pinCode == null ? "0000" : Settings.pinCode);
		layoutContent();
	}

	private boolean hasChanges() {
		// Also true when Settings.pinCode is null, since a String never equals null.
		return selectedInterval != intervalField.getSelectedIndex()
				|| !pinField.getText().trim().equals(Settings.pinCode);
	}

	private void saveSettings() {
		boolean postPreferences = false;

		String pin = pinField.getText().trim();

		// Change interval
		switch (intervalField.getSelectedIndex()) {
		// Only index 0 can set postPreferences, and only when the PIN changed; the other choices
		// just store their interval in milliseconds.
		case 0:
			Settings.reportInterval = Long.MAX_VALUE;
			postPreferences = postPreferences || (!pin.equals(Settings.pinCode));
			break;
		case 1:
			Settings.reportInterval = 30000;
			break;
		case 2:
			Settings.reportInterval = 60000;
			break;
		case 3:
			Settings.reportInterval = 300000;
			break;
		case 4:
			Settings.reportInterval = 900000;
			break;
		}

		Settings.pinCode = pin;
		Lightpilot.saveSettings();

		// Post to server
		if (postPreferences) {
			// The reply arrives in onEvent, which hides the loader dialog.
			Lightpilot
					.createDialogDefault("Henter data", RequestLoader
							.createReportPosRequest((Vector) null, this));
		}
	}

	public void paint(Graphics g) {
		g.setColor(Palette.colors[3]);
		infoText.paintLines(g, 5, scrollbarInset + 5 - scrollOffset);
		super.paint(g);
	}

	public void onEvent(RequestLoader source, int id, Object result) {
		Lightpilot.hideOverlay();
	}
}
