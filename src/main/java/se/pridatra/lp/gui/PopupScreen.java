/*
 * Shows a titled message as a popup with a single softkey. One constructor takes a prepared
 * TextPanel, and the others keep the text so refreshMessage can add it again at the default width.
 * The accept keys and the softkey run onCommand with the softkey's action. onCommand applies side
 * effects for some actions, then shows the parent overlay, or hides the overlay when there is no
 * parent, and closes this popup.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.TextPanel;

/**
 * Popup screen that shows a message.
 */
public class PopupScreen extends BaseMenu
{
    private String text = null;
    /**
     * Action of the softkey, reused by handleKey2 so the accept keys do the same thing; stays 0
     * with the TextPanel constructor.
     */
    private int leftAction = 0;

    public PopupScreen(String message, TextPanel textContent, BaseMenu parent)
    {
        super(1, message);
        parentScreen = parent;
        
        subtitle = "popupInfo";

        // Cancel is turned off, so the popup closes only through its softkey or the keys in
        // handleKey2.
        addContent(textContent, 0);
        
        enabled = false;
        alignToScreenBottom();
        setLabel(null, (short) -1, "Ok", (short) 0);
    }
    
    public PopupScreen(String message, String textContent, BaseMenu parent)
    {
        // Defaults to an "Ok" softkey with action 0.
        this(message, textContent, "Ok", (short) 0, parent);
    }

    /**
     * Constructor.
     * 
     * @param message the title
     * @param textContent the displayable text
     * @param leftLabel label for the softkey
     * @param leftAction action for the softkey
     * @param parent screen to show when we are finished
     */
    public PopupScreen(String message, String textContent, String leftLabel, short leftAction, BaseMenu parent)
    {
        super(1, message);
        text = textContent;
        parentScreen = parent;
        this.leftAction = leftAction;
        subtitle = "popupInfo";

        addText("", 0);
        
        setLabel(null, (short) -1, leftLabel, leftAction);
        
        refreshMessage();
        alignToScreenBottom();
    }

    public boolean refreshMessage()
    {
        if (text != null)
        {
            // Resets width to the default before the text is added again.
            width = getDefaultWidth();
            addText(text, 0);
            return true;
        }
        return false;
    }

    public boolean handleKey2(int keycode, boolean repeated)
    {
        switch (keycode)
        {
        case 8:
        case 268435203:
        case 268435204:
        case 268435205:
            // With action 47, key 268435205 is ignored without closing, so only the other keys
            // accept.
            if (leftAction == 47)
            {
                if (keycode == 268435205)
                    return false;
                onCommand((short) 47);
            }
            else
            {
                onCommand((short) leftAction);
            }
            return false;
        }
        return super.handleKey2(keycode, repeated);
    }

    public void onCommand(short action)
    {
        switch (action)
        {
        case 0:
            // Action 0 still turns the tracker on when the popup was built with action 109.
            if (leftAction == 109)
                PositionTracker.enabled = true;
            break;
        case 22:
            handleKey(8, false);
            return;
        case 47:
            Settings.termsAccepted = true;
            Lightpilot.saveSettings();
            break;
        case 62:
            Lightpilot.getScreen(0).onCommand((short) 62);
            break;
        case 109:
            PositionTracker.enabled = true;
            break;
        case 901:
            // Command 901 returns early, leaving the popup open, unless this popup is the current
            // overlay.
            if (Lightpilot.overlay != this)
                return;
            break;
        }

        // Each path reaching here restores the parent or hides the overlay before closing the
        // popup.
        if (parentScreen != null)
            Lightpilot.showOverlay(parentScreen);
        else
            Lightpilot.hideOverlay();
        close();
    }
}
