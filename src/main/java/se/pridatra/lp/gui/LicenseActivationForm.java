/*
 * Drives the license registration screen: it first checks that the server can be reached, then
 * lets the user enter a license key or start a trial, and finally turns the server reply into a
 * chain of popups. show, showLicenseStatus and showCommTest each reuse the one screen instance
 * from Lightpilot.getScreen(14), set mode, and start work through onCommand. A connection check
 * reports back through onEvent on success or forwardEvent on failure. Failures step through the
 * transport and alternate-connection combinations via toggleTransport, and the first combination
 * that works is written to Settings. stage records progress: 1 while checking, 2 after a working
 * connection, 3 while waiting for key entry and 4 after every connection attempt failed.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.ScrollWidget;
import se.pridatra.lp.widget.ValueListener;

public class LicenseActivationForm extends BaseScreen implements ValueListener {
    /**
     * Filled into the %1 placeholder of the trial labels and questions in commands 58 and 79.
     */
    public static int trialDays = 0;

    private ScrollWidget messageView = null;
    /**
     * Holds the key as typed or as formatted for display, so it may contain spaces or other
     * separators; command 15 strips them again before checking the length.
     */
    public String licenseKey = "";
    public String title2 = null;
    public String message = null;
    /**
     * 0 for the first-run check started by show, 1 or 2 from showLicenseStatus (1 when a message
     * must follow registration), and 3 for the communication test from showCommTest; onEvent and
     * forwardEvent branch on it.
     */
    public int mode = 0;
    private int stage = 1;
    /**
     * altMode and transport hold the connection setup currently being tried. They start from
     * Settings, toggleTransport steps them, and they are copied back to Settings only once a check
     * succeeds.
     */
    private boolean altMode = false;
    private int transport = 0;
    private ChoiceWidget countryField = null;
    private ChoiceWidget operatorField = null;
    private Button primaryButton = null;
    private Button secondaryButton = null;

    /**
     * Resets the form to its first-run state with the fields and buttons hidden, so layoutContent
     * places only the checking message, then shows the screen. After 1500 ms the dispatcher
     * delivers command 57, which starts the connection check. inSelectionMode goes into enabled,
     * which decides in command 0 whether leaving pops this screen or forwards 37 to screen 0.
     */
    public static void show(boolean inSelectionMode, boolean firstTime) {
        LicenseActivationForm screen = (LicenseActivationForm) Lightpilot.getScreen(14);
        screen.mode = 0;
        screen.stage = 1;
        screen.altMode = Settings.useAltConnection;
        screen.transport = Settings.connectionType;
        screen.title2 = "Velkommen til Ruteguiden";
        screen.message = "For \u00e5 bruke Ruteguiden kreves korrekte innstillinger for Internett.\n\nKontrollerer innstillinger for Internett......";
        screen.enabled = inSelectionMode;
        screen.menuItems = new MenuItem[3];
        screen.countryField.enabled = false;
        screen.operatorField.enabled = false;
        screen.primaryButton.enabled = false;
        screen.secondaryButton.enabled = false;
        screen.layoutContent();
        screen.focusFirstEnabled();
        Lightpilot.goToScreen(14, firstTime);
        Lightpilot.dispatcher.schedule(1500L, (short) 57, screen);
        screen.onCommand((short) 99);
    }

    /**
     * Builds the terms popup. Accepting sends 47, which stores termsAccepted, while refusing and
     * the default send 37 so screen 0 handles the exit. backEnabled is cleared so the back soft
     * key in PopupDialog.handleKey2 cannot close it, and nextPopup becomes the popup shown after
     * it.
     */
    public static BaseMenu createWelcomePopup(String text, BaseMenu nextPopup) {
        PopupDialog popup = new PopupDialog("Velkommen", text, "Akseptere vilk\u00e5r", "Avslutt", Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, nextPopup);
        popup.focusFirstEnabled();
        popup.backEnabled = false;
        popup.enabled = false;
        return popup;
    }

    /**
     * Registers a key passed in from elsewhere. mode becomes 1 when a message is given, and
     * onEvent case 12 later shows that message as an Informasjon popup; with no message mode is 2.
     * The second title is cleared and the connection setup is reset from Settings before command
     * 15 submits the key.
     */
    public static void showLicenseStatus(String licenseKey, String message) {
        LicenseActivationForm activationForm = (LicenseActivationForm) Lightpilot.getScreen(14);
        activationForm.mode = message == null ? 2 : 1;
        activationForm.licenseKey = licenseKey;
        activationForm.title2 = null;
        activationForm.message = message;
        activationForm.altMode = Settings.useAltConnection;
        activationForm.transport = Settings.connectionType;
        activationForm.onCommand((short) 15);
    }

    /**
     * Runs the connection check with a progress dialog (command 101) in mode 3. Success then ends
     * with a confirmation message instead of key entry, and a failure after all retries shows an
     * error popup instead of the retry screen.
     */
    public static void showCommTest() {
        LicenseActivationForm form = (LicenseActivationForm) Lightpilot.getScreen(14);
        form.mode = 3;
        form.title = "Test datakom.";
        form.altMode = Settings.useAltConnection;
        form.transport = Settings.connectionType;
        form.onCommand((short) 101);
    }

    /**
     * Widgets are added in the order message view, country, operator, primary, secondary. The two
     * choice fields start disabled, and layoutContent skips any widget that is disabled.
     */
    public LicenseActivationForm(MainCanvas canvas) {
        super(canvas, 5, 14);
        scrollSpeed = 0;
        messageView = new ScrollWidget(this);
        addWidget(messageView);
        countryField = new ChoiceWidget(this, "Land", true);
        countryField.enabled = false;
        addWidget(countryField);
        operatorField = new ChoiceWidget(this, "Operat\u00f8r", true);
        operatorField.enabled = false;
        addWidget(operatorField);
        primaryButton = new Button(this, "", (short) 0);
        addWidget(primaryButton);
        secondaryButton = new Button(this, "", (short) 0);
        addWidget(secondaryButton);
        setLabel("Avslutt", (short) 0, null, (short) -1);
    }

    /**
     * A null primaryText hides the primary button and leaves its action and text untouched, while
     * the secondary button is always shown. Scrolling is switched on and the layout recomputed,
     * because the buttons take space from the message view.
     */
    private void setButtons(String primaryText, short primaryCommand, String secondaryText, short secondaryCommand) {
        if (primaryText != null) {
            primaryButton.setAction(primaryCommand);
            primaryButton.setText(primaryText);
        }
        primaryButton.enabled = (primaryText != null);
        secondaryButton.setAction(secondaryCommand);
        secondaryButton.setText(secondaryText);
        secondaryButton.enabled = true;
        scrollSpeed = 2;
        layoutContent();
    }

    /**
     * Lays the widgets out from the bottom up. The buttons go above the reserved bottom area, the
     * enabled choice fields go above them, and the message view takes what is left at the top.
     */
    public boolean layoutContent() {
        int offset = 0;
        int innerWidth = getInnerWidth();
        int buttonWidth = 0;
        if (primaryButton.enabled) buttonWidth = FontRenderer.labelFont.measureWidth(primaryButton.text);
        int labelWidth = 0;
        if (secondaryButton.enabled) labelWidth = FontRenderer.labelFont.measureWidth(secondaryButton.text);
        // Both buttons share one width: the widest visible label plus 8, but at least a third of
        // the inner width. For example, labels 50 and 90 wide on an inner width of 240 give
        // max(80, 98) = 98 and x = (240 - 98) / 2 = 71.
        int minButtonWidth = Math.max(buttonWidth, labelWidth) + 8;
        int buttonWidth2 = Math.max(innerWidth / 3, minButtonWidth);
        int buttonX = (innerWidth - buttonWidth2) / 2;
        int buttonY = height - reservedHeight;
        // Each visible button takes its height plus 5 of spacing, and the first also takes 10 of
        // margin. Two buttons therefore lift the top of the block by twice the button height plus
        // 20.
        if (primaryButton.enabled || secondaryButton.enabled) {
            buttonY -= FontRenderer.buttonHeight + 10 + 5;
            if (primaryButton.enabled && secondaryButton.enabled) buttonY -= FontRenderer.buttonHeight + 5;
        }
        // buttonY equals height - reservedHeight - block here, so this value is the button block
        // height plus 2. It seeds the offset for the fields stacked above the buttons.
        int scrollAreaBottom = height - reservedHeight - buttonY + 2;
        if (primaryButton.enabled) {
            primaryButton.setBounds(buttonX, buttonY, buttonWidth2, FontRenderer.buttonHeight);
            buttonY += FontRenderer.buttonHeight + 5;
        }
        if (secondaryButton.enabled) {
            secondaryButton.setBounds(buttonX, buttonY, buttonWidth2, FontRenderer.buttonHeight);
        }
        offset = primaryButton.enabled || secondaryButton.enabled ? scrollAreaBottom : 0;
        // offset grows upward from the bottom edge. Each field takes its height plus 5 and then
        // one label line above it for its caption; the operator field is placed first, so the
        // country field sits above it.
        if (operatorField.enabled) {
            offset += FontRenderer.choiceHeight + 5;
            operatorField.setBounds(10, height - offset, innerWidth - 20, FontRenderer.choiceHeight);
            offset += FontRenderer.labelFont.lineHeight;
        }
        if (countryField.enabled) {
            offset += FontRenderer.choiceHeight + 5;
            countryField.setBounds(10, height - offset, innerWidth - 20, FontRenderer.choiceHeight);
            offset += FontRenderer.labelFont.lineHeight;
        }
        // The message view's height subtracts the top inset and everything the offset reserved
        // below. With no message, the view keeps its previous bounds.
        if (this.message != null) {
            messageView.setBounds(0, scrollbarInset + 1, innerWidth, height - reservedHeight - scrollbarInset - offset - 2);
            drawMessage(true);
        }
        return true;
    }

    /**
     * Rebuilds the text from title2 and message on every layout. The wrap width leaves 5 pixels on
     * each side plus room for the scrollbar, and one body-font line of spacing separates the title
     * from the message.
     */
    private void drawMessage(boolean disableScroll) {
        TextPanel panel = new TextPanel(FontRenderer.bodyFont, getInnerWidth() - (5 * 2) - FontRenderer.scrollbarWidth);
        if (this.title2 != null) {
            panel.wrapText(this.title2, FontRenderer.labelFont);
            panel.addSpacing(FontRenderer.bodyFont.lineHeight);
        }
        panel.wrapText(this.message, FontRenderer.bodyFont);
        messageView.setContent(panel, disableScroll);
    }

    /**
     * Receives the entered key text. The text is stripped of formatting, a 20-character result is
     * regrouped for display, and command 15 then submits it.
     */
    public void onValueChanged(short id, String value) {
        StringBuffer result;
        licenseKey = MathUtil.stripPhoneFormatting(value);
        // Four groups of five joined by three spaces make 25 characters, hence the buffer size.
        // For example, ABCDEFGHIJKLMNOPQRST becomes ABCDE FGHIJ KLMNO PQRST. Any other length is
        // kept as stripped, and command 15 then shows the wrong-key message.
        if (licenseKey.length() == 20) {
            result = new StringBuffer(25);
            result.append(licenseKey.substring(0, 5));
            result.append(' ');
            result.append(licenseKey.substring(5, 10));
            result.append(' ');
            result.append(licenseKey.substring(10, 15));
            result.append(' ');
            result.append(licenseKey.substring(15, 20));
            licenseKey = result.toString();
        }
        onCommand((short) 15);
    }

    /**
     * In stage 3, any character key or key 8 opens the key entry notice prefilled with the current
     * key plus the typed character, so the first keystroke is not lost. Keys 1 and 6 and the three
     * soft-key codes go to the base handling.
     */
    public boolean handleKey2(int key, boolean repeatInput) {
        String ch = MathUtil.keyToChar(key);
        if (stage == 3 && (key == 8 || ch != null)) {
            // licenseKey can be null, for example after showLicenseStatus is given null, so it is
            // replaced by an empty string before appending.
            String input = (licenseKey == null ? "" : licenseKey) + (ch == null ? "" : ch);
            Lightpilot.showNotice(this, (short) 61, title, ChoiceWidget.STYLE_SMALL, 24, "Send", null, input);

        } else if (key == 1 || key == 6 || key == 268435203 || key == 268435204 || key == 268435205) {
            return super.handleKey2(key, repeatInput);

        } else if (key == 8 && menuItems != null) {
            onCommand(menuItems[0].id);
        }
        return false;
    }

    public void onCommand(short command) {
        switch (command) {
            // Commands 62 and 37 are passed on to screen 0 unchanged.
            case 62:
                Lightpilot.getScreen(0).onCommand((short) 62);
                return;

            // Command 57 comes from the 1500 ms timer in show and from retries in forwardEvent,
            // and creates the check without a dialog. Command 101 wraps the same check in the
            // Henter data progress dialog. The log line names the transport sock for 1 and http
            // otherwise.
            case 57:
            case 101:
                Lightpilot.logMessage("Test " + (transport == 1 ? "sock" : "http") + (altMode ? " alt" : ""));
                RequestLoader loader = RequestLoader.createComCheckRequest(this, transport, altMode);
                if (command == 101) {
                    Lightpilot.createDialogDefault("Henter data", loader);
                    return;
                } else return;

            case 15:
                // The key is stripped again because it may still hold display spaces from
                // onValueChanged or command 79. A null loader from createRegisterRequest shows the
                // same wrong-key message as a wrong length.
                String validLicenseKey = MathUtil.stripPhoneFormatting(licenseKey);
                if (validLicenseKey.length() == 20) {
                    try {
                        RequestLoader dataLoader = RequestLoader.createRegisterRequest(validLicenseKey, this, false);
                        if (dataLoader == null)
                            Lightpilot.showMessage("Registrering", "Du har skrevet inn en feil lisensn\u00f8kkel.\n\nVennligst kontroller at n\u00f8kkelen tastes inn n\u00f8yaktig slik den angis med store og sm\u00e5 bokstaver.", null);
                        else Lightpilot.createDialogDefault("Henter data", dataLoader);
                    } catch (Exception err) {
                        // A failure while building the request is only logged; no dialog opens and
                        // the form stays as it was.
                        Lightpilot.logError("loader", err);
                    }
                    return;
                }
                Lightpilot.showMessage("Registrering", "Du har skrevet inn en feil lisensn\u00f8kkel.\n\nVennligst kontroller at n\u00f8kkelen tastes inn n\u00f8yaktig slik den angis med store og sm\u00e5 bokstaver.", null);
                return;

            case 22:
                handleKey(8, false);
                return;

            case 61:
                // Opens the small-style key input, prefilled with the current licenseKey.
                Lightpilot.showNotice(this, (short) 61, "Legg inn n\u00f8kkel", ChoiceWidget.STYLE_SMALL, 24, "Send", null, licenseKey);
                return;

            case 59:
                // Command 59 is the Ja answer from the trial dialog built in command 58.
                Settings.trialMode = 1;
                Lightpilot.createDialogDefault("Henter data", RequestLoader.createTestAccountRequest(this));
                return;

            case 0:
                // enabled comes from show's inSelectionMode. When it is set, back simply pops this
                // screen; otherwise back is handled as 37 by screen 0.
                if (this.enabled) Lightpilot.popScreen();
                else onCommand((short) 37);
                return;

            case 37:
                Lightpilot.getScreen(0).onCommand((short) 37);
                return;

            case 58:
                // Builds the trial confirmation. Ja sends 59 back to this form, while Nei and the
                // default send nothing because both commands are -1.
                String t1 = MathUtil.fillPlaceholder("%1-dags test", Integer.toString(trialDays));
                String body = MathUtil.fillPlaceholder("Vil du pr\u00f8ve Ruteguiden gratis i %1 dager?", Integer.toString(trialDays));
                PopupDialog dialog = new PopupDialog(t1, body, "Ja", "Nei", this, (short) 59, (short) -1, (short) -1, null);
                Lightpilot.showOverlay(dialog);
                return;
            case 47:
                // Command 47 is the accept command of the welcome popup, and the acceptance is
                // saved at once.
                Settings.termsAccepted = true;
                Lightpilot.saveSettings();
                return;

            case 79:
                // Stage 3 turns on direct key entry in handleKey2. The trial button is offered
                // only to users who are not valid and only when trialDays is positive.
                this.stage = 3;
                this.menuItems = new MenuItem[4];
                this.title2 = "Velkommen til Ruteguiden";
                this.message = MathUtil.fillPlaceholder("Skriv inn din lisensn\u00f8kkel og velg s\u00e5 '%1'.", "Send");
                if (!RequestLoader.isUserValid() && trialDays > 0) {
                    String trialLabel = MathUtil.fillPlaceholder("%1-dags test", Integer.toString(trialDays));
                    setButtons(trialLabel, (short) 58, "Legg inn n\u00f8kkel", (short) 61);
                    this.message += "\n\n" + MathUtil.fillPlaceholders("Du kan ogs\u00e5 teste Ruteguiden i %1 dager gratis ved \u00e5 velge '%2'.", Integer.toString(trialDays), trialLabel);

                } else {
                    setButtons(null, (short) 0, "Legg inn n\u00f8kkel", (short) 61);
                }
                focusFirstEnabled();
                // Prefills the key from Lightpilot.nullLabel with its dashes turned into spaces,
                // or leaves it empty when nullLabel is null.
                this.licenseKey = Lightpilot.nullLabel != null ? Lightpilot.nullLabel.replace('-', ' ') : "";
                layoutContent();
                refreshDisplay(false);
                return;

            default:
        }
    }

    /**
     * Handles failed replies. For a failed connection check (event 20 with code 1000 or 1002) it
     * first retries with the next connection setup. Once every setup is used up, modes 0 to 2
     * switch to the stage 4 retry screen, while mode 3 falls through and shows the error popup
     * like any other code.
     */
    public void forwardEvent(RequestLoader loader, int event, int param1, Object param2) {
        if (event == 20 && (param1 == 1000 || param1 == 1002)) {
            // Retry with the next connection setup before reporting the failure
            if (toggleTransport()) {
                onCommand((short) 57);
                return;
            } else if (this.mode != 3) {
                // Stage 4 shows the connection error with a single Prøv igjen button that sends
                // 101, a new check with a progress dialog. toggleTransport has already reset
                // transport and altMode to Settings, so the retry starts over from the first
                // setup.
                this.stage = 4;
                this.title2 = null;
                this.message = MathUtil.getErrorMessage(1001);
                this.menuItems = new MenuItem[3];
                setButtons(null, (short) 0, "Pr\u00f8v igjen", (short) 101);
                layoutContent();
                focusFirstEnabled();
                Lightpilot.hideOverlay();
                return;
            }
        }
        // Code 70 shows the text carried in param2 instead of a looked-up message, and code 1003
        // only closes the overlay.
        if (param1 == 70) {
            Lightpilot.showOverlay(new PopupScreen(title, (String) param2, null));

        } else if (param1 == 1003) {
            Lightpilot.hideOverlay();

        } else if (param1 == 60) {
            // Code 60 overwrites five stored records with a single zero byte each before
            // reporting. Write failures are ignored, so the message is still shown.
            Lightpilot.logMessage("Clear key data");
            try {
                byte[] v = new byte[]{0};
                Lightpilot.writeRecord(257, v, true);
                Lightpilot.writeRecord(1, v, true);
                Lightpilot.writeRecord(258, v, true);
                Lightpilot.writeRecord(8, v, true);
                Lightpilot.writeRecord(3, v, true);
            } catch (Exception ignored) {
            }
            Lightpilot.showOverlay(new PopupScreen(title, MathUtil.getErrorMessage(param1), null));


        } else {
            Lightpilot.showOverlay(new PopupScreen(title, MathUtil.getErrorMessage(param1), null));
        }
    }

    /**
     * Steps through the four combinations of transport and altMode by comparing the current pair
     * with the Settings pair. With Settings at transport 0 and no alternate connection, the order
     * is (0, off), (1, off), (0, on), (1, on). A call made from the last pair finds nothing left,
     * restores the Settings pair and returns false. Flipping maps 0 to 1 and any other value to 0.
     */
    private boolean toggleTransport() {
        boolean hasChange = true;
        if (Settings.connectionType == transport && Settings.useAltConnection == altMode) transport = transport == 0 ? 1 : 0;
        else if (Settings.connectionType != transport && Settings.useAltConnection == altMode) {
            transport = Settings.connectionType;
            altMode = !altMode;
        } else if (Settings.connectionType == transport && Settings.useAltConnection != altMode) transport = transport == 0 ? 1 : 0;
        else
            hasChange = false;
        if (!hasChange) {
            transport = Settings.connectionType;
            altMode = Settings.useAltConnection;
        }
        return hasChange;
    }

    /**
     * Handles successful replies: 20 for a working connection check, 12 for a registration result,
     * and 21 carrying a key that is registered in turn.
     */
    public void onEvent(RequestLoader loader, int event, Object data) {
        switch (event) {
            case 20:
                this.stage = 2;
                // The setup that worked is saved to Settings only when it differs from the stored
                // one, so later checks start from it.
                if (altMode != Settings.useAltConnection || transport != Settings.connectionType) {
                    Settings.useAltConnection = altMode;
                    Settings.connectionType = transport;
                    Lightpilot.saveSettings();
                }
                // A communication test ends here with a success message; every other mode goes on
                // to key entry through command 79.
                if (this.mode == 3) {
                    Lightpilot.showMessage("Test datakom.", "Kommunikasjonen med serveren fungerer.", null);

                } else onCommand((short) 79);
                break;

            case 12:
                // Entries 1, 4, 6 and 7 decide which popups are added, while entries 3 and 5 serve
                // only as titles for the disclaimer and error popups. Any entry may be null.
                Object[] m = (Object[]) data;
                String text21 = (String) m[1];
                String text22 = (String) m[3];
                String disclaimer = (String) m[4];
                String meWantsStr = (String) m[5];
                String actErr = (String) m[6];
                String eula = (String) m[7];
                Lightpilot.handleDialogEvent(0, 1);
                // The terms are kept only on the first-run path started by show.
                if (this.mode != 0) eula = null;
                BaseMenu popup = null;

                // Popups are built from last to first, and each new one is handed the popup built
                // before it. A PopupDialog shows that popup as its parentScreen after closing.
                if (actErr != null) popup = new PopupScreen(meWantsStr, actErr, null);
                if (disclaimer != null) popup = new PopupScreen(text22, disclaimer, popup);
                // When an activation text is present, the user is asked to allow an SMS. Ok sends
                // 44 to screen 0, confirmCount is set to 1, and createMessageRequest is skipped at
                // the end.
                if (text21 != null) {
                    String msg = "F\u00f8r du kan begynne \u00e5 bruke Ruteguiden m\u00e5 lisensen din aktiveres ved \u00e5 sende en SMS med din aktiveringskode til %1.";
                    String text = MathUtil.fillPlaceholder(msg, "+15555550123") + "\n\nRuteguiden kan sende dette pr. SMS automatisk. Vil du tillate dette?";
                    popup = new PopupDialog("Lisensaktivering", text, "Ok", "Avbryt", Lightpilot.getScreen(0), (short) 44, (short) -1, (short) -1, popup);
                    Lightpilot.confirmCount = 1;
                }
                if (eula != null) popup = createWelcomePopup(eula, popup);

                // Mode 0 leaves this screen before the popups appear. Mode 1 puts the message from
                // showLicenseStatus in front of the chain, and other modes add nothing.
                if (this.mode == 0) Lightpilot.popScreen();
                else if (this.mode == 1)
                    popup = new PopupScreen("Informasjon", this.message, popup);
                // If no popup was built, the current overlay is hidden instead.
                if (popup != null) Lightpilot.showOverlay(popup);
                 else Lightpilot.hideOverlay();

                if (text21 == null) RequestLoader.createMessageRequest();
                return;

            case 21:
                String f1 = (String) data;
                try {
                    // An IOException from building the request is logged, and no dialog opens.
                    Lightpilot.createDialogDefault("Henter data", RequestLoader.createRegisterRequest(f1, this, false));
                } catch (IOException e) {
                    Lightpilot.logError("Failed to register test account", e);
                }
                return;
            default:
        }
    }
}
