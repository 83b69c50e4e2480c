/*
 * Shows and stores the speed alert settings: a photo box alert check box, plus speed alert mode
 * and speed limit choices that are handled only when speedAlertField is set. onShow loads the
 * current Settings values into the widgets, and paint positions the widgets while drawing. Leaving
 * through the back or cancel commands compares the widgets with Settings, writes the photo box
 * flag, saves and confirms only when something differs, then pops the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.CheckBox;

public class SpeedAlertScreen extends BaseScreen {
    private ChoiceWidget speedAlertField;
    private ChoiceWidget speedLimitField;
    private CheckBox photoBoxField;

    /**
     * Check if the speed alert settings are available.
     * @return always <code>true</code>.
     */
    public static boolean isAvailable() {
        return true;
    }

    public SpeedAlertScreen(MainCanvas canvas) {
        super(canvas, 11, 33);
        smoothScroll = true;

        photoBoxField = new CheckBox(this, "Fotoboksadvarsler", true);
        addWidget(photoBoxField);
        setLabel("Tilbake", (short)0, null, (short)-1);
        setTitle("Hastighetsvarslingsinnstillinger", "settingsSpeedAlert");
    }

    /**
     * Runs each time the screen is shown, so the widgets reflect the stored Settings and any
     * unsaved edits from an earlier visit are overwritten.
     */
    public void onShow() {
        if (photoBoxField != null) {
            photoBoxField.setChecked(Settings.photoBoxAlerts);
        }

        if (speedAlertField != null) {
            speedAlertField.setSelectedIndex(Settings.speedAlertMode);
            speedLimitField.setSelectedIndex(Settings.speedLimit);
        }
    }

    /**
     * Widget bounds are set in paint instead, because their positions depend on whether the speed
     * limit choice is shown.
     */
    public boolean layoutContent() {
        return true;
    }

    public boolean handleKey2(int keyCode, boolean longPress) {
        switch (keyCode) {
            // Handle this key as a cancel command.
            case 268435203:
                onCommand((short)8);
                return false;

            default:
                return super.handleKey2(keyCode, longPress);
        }
    }

    /**
     * Each comparison is ORed in, so any one differing field marks the screen changed; the speed
     * limit counts only while its field is enabled, which paint allows only when a speed alert
     * mode other than index 0 is chosen.
     */
    private boolean hasChanges() {
        boolean isChanged = false;

        if (photoBoxField != null) {
            isChanged |= Settings.photoBoxAlerts != photoBoxField.isChecked();
        }

        if (speedAlertField != null) {
            isChanged |= Settings.speedAlertMode != speedAlertField.getSelectedIndex();
            if (speedLimitField.enabled) {
                isChanged |= Settings.speedLimit != speedLimitField.getSelectedIndex();
            }
        }

        return isChanged;
    }

    public void onCommand(short command) {
        switch (command) {
            case 0:
            case 8:
                // An open overlay is closed and the command ends there, so the first back press
                // only dismisses it and a second one leaves the screen.
                if (overlay != null) {
                    overlay = null;
                    refreshDisplay(false);
                    break;
                }
                
                // Saving and the confirmation happen only when hasChanges finds a difference;
                // otherwise the screen is left silently.
                if (hasChanges()) {
                    if (photoBoxField != null) {
                        Settings.photoBoxAlerts = photoBoxField.isChecked();
                    }

                    Lightpilot.saveSettings();
                    Lightpilot.showMessage("Informasjon", "Dine endringer er lagret.", null);
                }

                Lightpilot.popScreen();
                break;

            case 22:
                handleKey(8, false);
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(Palette.colors[3]);
        // cy walks down the content: widget bounds take cy unshifted, while text drawn here is
        // offset by scrollOffset.
        int cy = scrollbarInset + 10;
        int width = getInnerWidth();
        int xw = width - 20;

        if (speedAlertField != null) {
            FontRenderer.bodyFont.drawText(g, "Speed alert:", 5, cy - scrollOffset);
            cy += FontRenderer.bodyFont.lineHeight + 5 + FontRenderer.smallFont.lineHeight;
            speedAlertField.enabled = true;
            speedAlertField.setBounds(10, cy, xw, FontRenderer.choiceHeight);
            cy += FontRenderer.choiceHeight + 5;

            // The speed limit choice is placed and enabled only for a nonzero alert mode, with an
            // extra gap above it.
            if (speedAlertField.getSelectedIndex() != 0) {
                cy += (FontRenderer.smallFont.lineHeight + 5 + 3);
                speedLimitField.enabled = true;
                speedLimitField.setBounds(10, cy, xw, FontRenderer.choiceHeight);
                cy += FontRenderer.choiceHeight + 5;
            }
            else {
                speedLimitField.enabled = false;
            }

            if (photoBoxField != null) {
                cy += 5;
                FontRenderer.bodyFont.drawText(g, "Fotoboksadvarsler:", 5, cy - scrollOffset);
                cy += FontRenderer.bodyFont.lineHeight + 5;
            }
        }

        if (photoBoxField != null) {
            photoBoxField.setBounds(10, cy, xw, photoBoxField.height);
            cy += photoBoxField.height + 10;
            // The text panel is rebuilt on every paint, and the value paintLines returns is added
            // to cy as the height of the wrapped text.
            TextPanel textPanel = new TextPanel("Når funksjonen for fotoboksvarsling er slått på vil du får et varsel når du kjører for fort eller nærmer deg en fotoboks.\n\nDenne funksjonen virker innenfor de støttede landene så lenge Nordkart Rute er slått på, og så lenge du har GPS-mottak.", FontRenderer.bodyFont, xw);
            cy += textPanel.paintLines(g, 10, cy - scrollOffset) + 5;
        }

        // Drops the last 5-pixel gap and adds a 10-pixel bottom margin; a final cy of 300 gives a
        // contentHeight of 305.
        contentHeight = cy - 5 + 10;
        super.paint(g);
    }
}
