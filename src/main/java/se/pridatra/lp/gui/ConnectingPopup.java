package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.TextPanel;

/**
 * A popup for displaying any connection message to the user, with an optional progress bar.
 */
public class ConnectingPopup extends BaseMenu
{
    /** the message to display when connecting */
    private String message = null;

    /** the message as a multi line text, for easy drawing */
    private TextPanel messageText = null;

    /** the progress so far, in relation to the max, if any */
    private int progress = -1;

    /** the max that progress should count up to (progress == maxProgress => done) */
    private int maxProgress = 1;

    /** the last time the form was updated, to prevent refreshing too often */
    private long lastUpdate = 0;

    /** if any request being loaded */
    private RequestLoader request = null;

    /** if the Cancel button should be displayed */
    private boolean cancellable = false;

    /** the command to send to the parent, upon cancel */
    private short cancelCommandId = -1;

    /** if any form to return, should either close or send a cancel command to this screen */
    private WidgetScreen parentScreen = null;

    /** if room for a button should be added */
    private boolean hasButton = false;

    /** the height to draw the progress bar */
    private int barHeight = 0;

    /** the Y position of the progress bar */
    private int barY = 0;

    /** the text shown when no progress is known */
    private static String connectingText = "Kobler til...";

    /**
     * Constructor - set up the drawing for this menu
     *
     * @param message the message to show when connecting
     * @param request the request that reports how much has been loaded, if any
     * @param cancellable if the Cancel button should be displayed
     * @param cancelCommandId the command id to send to parent upon cancel, if no request if used, otherwise ignored
     * @param parentScreen the screen to send a cancel message to, upon return
     */
    public ConnectingPopup(String message, RequestLoader request, boolean cancellable, short cancelCommandId,
                           WidgetScreen parentScreen)
    {
        super(1, "");
        this.message = message;
        this.request = request;
        this.cancellable = cancellable;
        this.cancelCommandId = cancelCommandId;
        this.parentScreen = parentScreen;

        subtitle = "popupInfo";

        // define closing actions
        enabled = false;

        if (cancellable)
        {
            // Only a cancellable popup gets a cancel softkey, wired to command 7.
            setLabel("Avbryt", (short) 7, null, (short) -1);
        }
        else
        {
            setLabel(null, (short) -1, null, (short) -1);
        }

        // calc position of parts
        layoutPopup();
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.BaseMenu#layoutPopup()
     */
    public boolean layoutPopup()
    {
        // populate the form
        width = getDefaultWidth();
        int pad = 10;
        barHeight = WidgetScreen.textFont.lineHeight / 2;

        // create the text block with message
        messageText = new TextPanel(message + "...", WidgetScreen.textFont, width - 2 * pad);

        // set height based on text size
        height = scrollbarInset + pad + messageText.measureHeight() + pad + barHeight + pad;

        // position the progress
        barY = height - barHeight - pad - barHeight / 4;

        if (hasButton)
        {
            height += WidgetScreen.softkeyHeight + 5;
        }

        // update with calculate size
        alignToScreenBottom();
        return true;
    }

    /**
     * Called to display progress of a big load operation, such as a data file
     *
     * @param progress the progress so far, in the current step, may not count up to max
     * @param maxProgress the max count for progress
     * @return true if the progress was updated
     */
    public boolean updateProgress(int progress, int maxProgress)
    {
        this.progress = progress;
        this.maxProgress = maxProgress;

        // prevent updating the form too often, set a delay for updating, to prevent high refresh rates
        long now = System.currentTimeMillis();

        long delay = 200;

        // notify any request of the progress
        if (request != null)
        {
            request.onCommand((short) progress);
        }

        // Repaints at most every 200 ms; the progress values and the request notice are updated on
        // every call anyway.
        if ((now - lastUpdate) > delay)
        {
            refreshDisplay(true);
            lastUpdate = now;
            return true;
        }

        return false;
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.BaseMenu#paint(javax.microedition.lcdui.Graphics)
     */
    public void paint(Graphics g)
    {
        // draw the message in view
        g.setColor(Palette.colors[7]);
        messageText.small = true;
        messageText.paintLines(g, left + 5, top + scrollbarInset + 10);

        // draw any total progress status
        if (progress >= 0)
        {
            // construct the progress bar near the bottom
            int top = this.top + barY, left = this.left + 10;
            int w = width - 20, height = barHeight;

            int bottom = top + height, right = left + w;
            // The bar's inner width is scaled by progress; for example w=202, progress 30 of 100
            // gives 60 pixels. maxProgress must not be 0.
            int progW = (w - 2) * progress / maxProgress; // expand based on total progress made

            // draw a border, get the colors for it
            g.setColor(Palette.colors[201]);
            g.drawLine(left, top, right, top);
            g.drawLine(left, top, left, bottom);

            g.setColor(Palette.colors[202]);
            g.drawLine(right, top + 1, right, bottom);
            g.drawLine(left + 1, bottom, right, bottom);

            // draw the bar background, full size
            g.setColor(Palette.colors[203]);
            g.fillRect(left + 1, top + 1, w - 1, height - 1);

            if (progW > 0)
            {
                // draw a shaded bar, for the progress so far
                g.setColor(Palette.colors[202]);
                g.drawLine(left + 1, bottom - 1, left + 1, top + 1);
                g.drawLine(left + 1, top + 1, left + 1 + progW, top + 1);
                g.setColor(Palette.colors[201]);
                g.drawLine(left + 1 + progW, top + 1, left + 1 + progW, bottom - 1);
                g.drawLine(left + 1 + progW - 1, bottom - 1, left + 2, bottom - 1);

                // fill the progress
                g.setColor(Palette.colors[204]);
                g.fillRect(left + 2, top + 2, progW - 1, height - 3);
            }
        }
        else
        {
            // draw the connecting text
            WidgetScreen.textFont.drawCenteredTop(g, connectingText, left + width / 2, top + barY + 1);
        }
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.BaseMenu#handleKey(int, boolean)
     */
    public boolean handleKey(int keyCode, boolean firstPressed)
    {
        // Key 48 and key 53 cancel only requests of type 7; key 53 also sends command 601 to the
        // navigation screen.
        if ((keyCode == 48) && (request != null) && (request.requestType == 7))
        {
            // cancel the request
            request.cancel();
        }
        else if ((keyCode == 53) && (request != null) && (request.requestType == 7))
        {
            // cancel the request and notify the navigation screen
            request.cancel();

            ((NavigationScreen) Lightpilot.getScreen(4)).onCommand((short) 601);
        }
        else if (((keyCode == 268435204) || (keyCode == 268435205)) && (request != null) && cancellable)
        {
            // cancel using the back command
            onCommand((short) 7);
        }
        else
        {
            // let anything else (exit form, command..) process
            return super.handleKey(keyCode, firstPressed);
        }

        // A handled key returns false, just as the keys passed to the superclass can.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#onCommand(short)
     */
    public void onCommand(short id)
    {
        switch (id)
        {
            case 114:
                // still not done, auto update the form
                if (Lightpilot.overlay == this)
                {
                    // schedule the next update and advance the progress
                    Lightpilot.dispatcher.schedule(1000L, (short) 114, this);
                    updateProgress((progress >= 100) ? 10 : (progress + 10), 100);
                }

                break;

            case 7:
                // An active request is cancelled directly; otherwise the parent screen gets the
                // stored cancel command.
                if (request != null)
                {
                    // a connection is in progress, cancel that now
                    request.cancel();
                }
                else if (parentScreen != null)
                {
                    // cancel a non-connection task by sending back a message to parent screen
                    parentScreen.onCommand(cancelCommandId);
                }

                break;
        }
    }
}
