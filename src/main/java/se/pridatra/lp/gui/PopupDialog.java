/*
 * Stores the command to send for each choice, plus optional data for three special primary
 * actions: copying text, dialling with a tel: URI, or opening a traffic message. onCommand closes
 * the popup before acting, so anything the listener opens in response replaces it. handleKey2 maps
 * keys onto commands 6, 7 and 0.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TrafficMessage;

/**
 * A two-choice overlay that forwards the chosen command to its listener. When it closes it shows
 * parentScreen, which lets popups run one after another.
 */
public class PopupDialog extends BaseMenu {

    private String bodyText = null;
    private ResponseListener listener;
    private short primaryCommand;
    private short secondaryCommand;
    private short defaultCommand;
    private short  extraCommand;
    /**
     * When true, key 8 or any character key confirms the popup as command 6.
     */
    public boolean dismissable = true;
    /**
     * When false, the back soft key is ignored.
     */
    public boolean backEnabled = true;
    /**
     * phoneNumber, clipboardText and payload are read only when primaryCommand is 24, 25 or 91
     * respectively.
     */
    public String phoneNumber = null;
    public String clipboardText = null;
    public Object payload = null;

    /**
     * A secondaryCommand or defaultCommand of -1 means the listener is not called for that choice.
     * sourceMenu becomes parentScreen, the popup shown after this one closes.
     */
    public PopupDialog(String title, String bodyText, String primaryLabel, String secondaryLabel, ResponseListener listener,
                       short primaryCommand, short secondaryCommand, short defaultCommand, BaseMenu sourceMenu) {
        super(2, title);
        this.bodyText = bodyText;
        this.listener = listener;
        this.primaryCommand = primaryCommand;
        this.secondaryCommand = secondaryCommand;
        this.defaultCommand = defaultCommand;
        this.parentScreen = sourceMenu;
        this.enabled = false;
        super.subtitle = "popupQuestion";
        addText("", 0);
        setLabel(secondaryLabel, (short) 7, primaryLabel, (short) 6);
        refreshBody();
        focusFirstEnabled();
    }

    /**
     * Sets the default width and appends the body after the empty line added in the constructor.
     * With no body it adds nothing and returns false.
     */
    public boolean refreshBody() {
        if (this.bodyText != null) {
            width = BaseMenu.getDefaultWidth();
            addText(this.bodyText, 0);
            return true;
        } else return false;
    }

    /**
     * Draws no background.
     */
    public void paintBackground(Graphics g) {
    }

    public void onCommand(short command) {
        if (command == 22) {
            super.handleKey(8, false);
            return;
        }
        // Only the popup currently shown reacts to this command
        if (command == 901 && Lightpilot.overlay != this) {
            return;
        }
        // Declining the terms popup from createWelcomePopup (primary 47) sends 37 to screen 0
        // without showing the next popup in the chain.
        if ((command == 7 || command == 0) && this.primaryCommand == 47) {
            Lightpilot.getScreen(0).onCommand((short) 37);
            return;
        }
        // The popup closes before the command is handled, so the next popup in the chain, or no
        // overlay, is already in place when the listener runs.
        if (this.parentScreen != null) {
            Lightpilot.showOverlay(this.parentScreen);
        } else {
            Lightpilot.hideOverlay();
        }
        switch (command) {
            case 6:
                // After copying or dialling, primaryCommand is replaced by secondaryCommand, so
                // the listener receives the secondary command. The field stays changed for any
                // later press.
                if (this.primaryCommand == 25 && this.clipboardText != null) {
                    MathUtil.copyToClipboard(this.clipboardText);
                    this.primaryCommand = this.secondaryCommand;

                } else if (this.primaryCommand == 24 && this.phoneNumber != null) {
                    // A failed platform request is logged, and the listener is still notified
                    // afterwards.
                    try {
                        ((MIDlet) Lightpilot.instance).platformRequest("tel:" + this.phoneNumber);
                    } catch (Throwable err) {
                        Lightpilot.logError("Call", err);
                    }
                    this.primaryCommand = this.secondaryCommand;

                } else if (this.primaryCommand == 91 && this.payload != null) {
                    TrafficMessage msg = (TrafficMessage) this.payload;
                    ItemDetailScreen.showTrafficMessage(msg, true);
                    return;
                }
                this.listener.onCommand(this.primaryCommand);
                return;

            case 7:
                if (this.secondaryCommand != -1) {
                    this.listener.onCommand(this.secondaryCommand);
                }
                return;
            case 25:
                if (this.clipboardText != null) {
                    MathUtil.copyToClipboard(this.clipboardText);
                }
                return;
            case 163:
                this.listener.onCommand(this.extraCommand);
                return;
            default:
                if (this.defaultCommand != -1) {
                    this.listener.onCommand(this.defaultCommand);
                }
        }
    }

    /**
     * Key 8 or any character key confirms when dismissable, and key 48 also confirms the Stopp
     * navigasjon question. The three soft keys map to primary, secondary and back, the last only
     * when backEnabled.
     */
    public boolean handleKey2(int key, boolean repeat) {
        if (this.dismissable && (key == 8 || MathUtil.keyToChar(key) != null)) {
            onCommand((short) 6);
            return false;

        } else if (key == 48 && "Stopp navigasjon".equals(title)) {
            onCommand((short) 6);
            return false;

        } else if (key == 268435203 || key == 268435204 || key == 268435205) {
            if (key == 268435203) onCommand((short) 6);
            else if (key == 268435204) onCommand((short) 7);
            else if (this.backEnabled) onCommand((short) 0);
            return false;
        } else return super.handleKey2(key, repeat);
    }
}
