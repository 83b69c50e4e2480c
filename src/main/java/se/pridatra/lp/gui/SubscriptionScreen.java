/*
 * Shows the user's subscription and lets them act on it. onShow starts a subscription-info request
 * when no info is held and none is pending. The reply reaches onEvent either directly or through
 * forwardEvent, which substitutes a code-entry-only fallback. onEvent stores the info, the
 * description and the action records, builds one button per record and lays out. layoutContent
 * stacks the description, the buttons and the info panel, and paint draws them against
 * scrollOffset. A button press goes through onCommand's 200 range, which may confirm in a popup
 * before the matching 300-range command performs the action, and typed codes arrive in
 * onValueChanged.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.PlaceRecord;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ActionMenuItem;
import se.pridatra.lp.widget.ChoiceWidget;
import se.pridatra.lp.widget.ValueListener;

public class SubscriptionScreen extends BaseScreen implements ValueListener {
    /**
     * Button i sends 200+i and its second step sends 300+i, so onCommand recovers the same index
     * by subtraction.
     */
    private static final short CMD_OPEN_PLACE = 200;
    private static final short CMD_SELECT_PLACE = 300;

    private String info = null;
    private String description = null;
    private TextPanel descriptionBox = null;
    private TextPanel infoBox = null;
    private int descriptionY = 0;
    private int infoY = 0;

    private Vector actions = null;

    /**
     * Name of an action to run automatically once the action list arrives; set by open and
     * compared with each record's name in onEvent.
     */
    private String initialAction = null;
    /**
     * Last entered code, grouped when it has 20 characters; passed to the code-entry notice for
     * command 61.
     */
    private String code = null;

    private ActionMenuItem[] actionButtons = null;

    /**
     * Reuses the registered screen 15 and clears its cached text, buttons and widgets, so the next
     * onShow shows the loading state and fetches again.
     */
    public static void open(String action) {
        SubscriptionScreen screen =
                (SubscriptionScreen) Lightpilot.getScreen(15);
        screen.initialAction = action;
        screen.info = null;
        screen.description = null;
        screen.actionButtons = null;
        screen.clearWidgets();
        Lightpilot.goToScreen(15, true);
    }

    /**
     * Pending info request; while non-null, onShow will not issue another, and a type-16 event
     * clears it.
     */
    private RequestLoader request = null;

    public SubscriptionScreen(MainCanvas canvas) {
        super(canvas, 10, 15);
        smoothScroll = true;
        setTitle("Mitt abonnement", "mySubscription");
    }

    /**
     * Lays out at once, so the loading text is visible while the request runs.
     */
    public void onShow() {
        scrollOffset = 0;
        if (info == null && request == null) {
            request = RequestLoader.createSubscriptionInfoRequest(this);
        }
        layoutContent();
    }

    public boolean layoutContent() {
        int totalWidth = getInnerWidth();
        int x = 10;
        int y = scrollbarInset;

        // Content starts 10 pixels below scrollbarInset, the same margin used as the x value.
        y += x;

        // Width left for text after the 5-pixel left offset used in paint, the scrollbar and 2
        // pixels; e.g. totalWidth 240 with scrollbarWidth 6 gives 227.
        int textWidth = totalWidth - 5 - FontRenderer.scrollbarWidth - 2;
        int numActions = 0;

        descriptionY = y;
        if (description != null) {
            descriptionBox = new TextPanel(FontRenderer.bodyFont, textWidth);
            descriptionBox.addText(description);
            y += descriptionBox.measureHeight() + 5;
        } else {
            descriptionBox = null;
        }

        if (actionButtons != null) {
            numActions = actionButtons.length;
            int buttonHeight = ActionMenuItem.getItemHeight();

            for (int i = 0; i < numActions; i++) {
                // Buttons are stacked with a 1-pixel gap; e.g. two buttons of height 30 starting
                // at y 60 sit at 60 and 91, leaving y at 122 for the info panel.
                actionButtons[i].setBounds(0, y, totalWidth - FontRenderer.scrollbarWidth - 2, buttonHeight);
                y += buttonHeight + 1;
            }
        }

        infoBox = new TextPanel(FontRenderer.bodyFont, textWidth);

        // The separator is added only when something is drawn above the info panel.
        if (numActions > 0 || descriptionBox != null) {
            infoBox.addSpacing(3);
            infoBox.addSeparator();
            infoBox.addSpacing(3);
        }

        infoBox.wrapText("N\u00e5v\u00e6rende abonnement:", FontRenderer.labelFont);
        infoBox.addSpacing(3);
        infoBox.addText("ID: " + RequestLoader.getUserNumber());
        infoBox.addSpacing(5);

        if (info != null) {
            infoBox.addText(info);
        } else {
            infoBox.wrapText("Henter data...", FontRenderer.labelFont);
        }
        // contentHeight reaches the bottom of the info panel, so scrolling covers the whole stack.
        infoY = y;
        contentHeight = y + infoBox.measureHeight();
        // Focus is re-applied after the buttons were moved, and scrolling then returns to the top.
        setWidgetFocus(getFocusedWidget());
        scrollOffset = 0;
        return true;
    }

    public void onValueChanged(short cmd, String value) {
        code = MathUtil.stripPhoneFormatting(value);

        // A 20-character licence key is shown in groups of five
        if (code.length() == 20) {
            // Capacity 25 fits 20 characters plus three spaces; e.g. ABCDE12345FGHIJ67890 becomes
            // ABCDE 12345 FGHIJ 67890.
            StringBuffer licenseBuf = new StringBuffer(25);
            licenseBuf.append(code.substring(0, 5));
            licenseBuf.append(' ');
            licenseBuf.append(code.substring(5, 10));
            licenseBuf.append(' ');
            licenseBuf.append(code.substring(10, 15));
            licenseBuf.append(' ');
            licenseBuf.append(code.substring(15, 20));
            code = licenseBuf.toString();
        }
        // The length is taken from the stripped code, not the grouped one. Exactly 20 goes to
        // licence activation, and any other non-empty code becomes an upgrade request behind a
        // loading dialog. Empty input is passed on as command 69 through forwardEvent with event
        // type 19, which only reaches Lightpilot.handleCommand.
        int len = MathUtil.stripPhoneFormatting(code).length();
        if (len == 20) {
            LicenseActivationForm.showLicenseStatus(code, null);
        } else if (len > 0) {
            Lightpilot.createDialogDefault("Henter data", RequestLoader.createUpgradeRequest(code, this));
        } else {
            forwardEvent(null, 19, 69, null);
        }
    }

    public void onCommand(short cmd) {
        switch (cmd) {
            case 0:
                Lightpilot.popScreen();
                return;

            // Command 5 is consumed with no action.
            case 5: {

                break;
            }
            case 61:
                Lightpilot.showNotice(this, (short) 61, title, ChoiceWidget.STYLE_SMALL, 24, "Send", null, code);
                return;
            case 69:
                super.onCommand(cmd);
                return;
            default: {

                // Both offsets come from the same cmd, and the 200 range is tested first; e.g.
                // with three actions, cmd 201 gives actionIndex 1, while 301 gives actionIndex
                // 101, which fails, and selectionIndex 1.
                int actionIndex = cmd - CMD_OPEN_PLACE;
                int selectionIndex = cmd - CMD_SELECT_PLACE;

                if (actions != null && actions.size() > actionIndex && actionIndex >= 0) {

                    PlaceRecord record = (PlaceRecord) actions.elementAt(actionIndex);
                    short selectCommand = (short) (CMD_SELECT_PLACE + actionIndex);

                    switch (record.kind) {
                        // Kind 0 only shows the record's street as title and postalCode as
                        // message.
                        case 0:
                            Lightpilot.showMessage(record.street, record.postalCode, null);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Ask for confirmation first when the action carries a message
                            if (record.postalCode != null) {
                                // The email and note fields, when set, replace the default button
                                // labels.
                                String okLabel = record.email == null ? "Ok" : record.email;
                                String cancelLabel = record.note == null ? "Avbryt" : record.note;
                                if (record.kind == 1) {
                                    okLabel = "Legg inn kode";
                                }
                                // The dialog is given this screen and selectCommand; when there is
                                // no message, the else branch runs the 300-range step at once.
                                PopupDialog d = new PopupDialog(record.street, record.postalCode, okLabel, cancelLabel, this, selectCommand, (short) -1, (short) -1, null);
                                // Only the code-entry kind can be dismissed.
                                d.dismissable = record.kind == 1;
                                Lightpilot.showOverlay(d);
                            } else {
                                onCommand(selectCommand);
                            }
                            break;
                    }
                    return;
                }
                if (actions != null && actions.size() > selectionIndex && selectionIndex >= 0) {

                    PlaceRecord record = (PlaceRecord) actions.elementAt(selectionIndex);

                    Object val = null;

                    switch (record.kind) {
                        // Kind 1 opens code entry as command 61, passing the last code.
                        case 1:
                            Lightpilot.showNotice(this, (short) 61, "Legg inn kode", ChoiceWidget.STYLE_SMALL, 24, "Send", null, code);
                            break;
                        case 2:

                            // Kind 2 opens the address held in phone, then closes the overlay and
                            // leaves this screen.
                            MathUtil.openUrl(record.phone);
                            Lightpilot.hideOverlay();
                            Lightpilot.popScreen();
                            break;
                        case 3: {

                            // Kind 3 sends an SMS built from the record's url and phone fields; on
                            // success the screen closes and the record's info, if any, is shown
                            // under the street title.
                            boolean sent = MathUtil.sendSms(record.url, record.phone, 0);

                            if (sent) {
                                Lightpilot.popScreen();

                                if (record.info != null) {
                                    Lightpilot.showMessage(record.street, record.info, null);
                                } else {
                                    Lightpilot.hideOverlay();
                                }
                            } else {
                                // On failure the message is shown over the current overlay.
                                Lightpilot.showMessage("Informasjon", "Failed to send SMS", Lightpilot.overlay);
                            }
                            break;
                        }
                        case 4:
                            // Kind 4 requests an upgrade with the code held in phone; kind 5 has
                            // no second step here.
                            Lightpilot.createDialogDefault("Henter data", RequestLoader.createUpgradeRequest(record.phone, this));
                            break;
                    }
                }
                break;
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(Palette.colors[3]);

        // Text panels are shifted by scrollOffset and drawn before super.paint, so widgets paint
        // over them.
        if (descriptionBox != null) {
            descriptionBox.paintLines(g, 5, descriptionY - scrollOffset);
        }
        if (infoBox != null) {
            infoBox.paintLines(g, 5, infoY - scrollOffset);
        }
        super.paint(g);
    }

    public void forwardEvent(RequestLoader src, int eventType, int cmd, Object param) {
        // Type 16 means the info request has ended, so request is cleared first to allow a new
        // one.
        if (eventType == 16) {
            request = null;
            // Command 1003 closes the screen, but only if it is still the current one.
            if (cmd == 1003) {
                if (Lightpilot.getCurrentScreen() == 15) {
                    Lightpilot.popScreen();
                }
            } else {
                String info = "Skriv inn forlengningskode eller lisensn\u00f8kkel for \u00e5 forlenge eller oppgradere ditt abonnement";

                if (Settings.language == 1) {
                    info = "Skriv inn forlengningskode eller lisensn\u00f8kkel for \u00e5 forlenge eller oppgradere ditt abonnement";
                }

                // Without subscription data, offer only code entry
                Vector actions = new Vector();
                actions.addElement(new PlaceRecord(1, "Legg inn kode", null, null, null, null, null, null, null));

                onEvent(src, eventType, new Object[] {
                            null,
                            info,
                            actions
                        });
            }
        }

        // Every event, the fallback included, is then passed to Lightpilot.handleCommand.
        Lightpilot.handleCommand(cmd, param);
    }

    public void onEvent(RequestLoader src, int eventType, Object param) {
        switch (eventType) {
            case 16:
                request = null;

                // The reply is {info, description, Vector of PlaceRecord}; the Vector must be
                // non-null because its size is read.
                Object[] vals = (Object[]) (Object[]) param;

                info = (String) vals[0];
                description = (String) vals[1];
                actions = (Vector) vals[2];

                int cnt = actions.size();

                // Old widgets are removed before the new array replaces them, so buttons match
                // actions index for index.
                clearWidgets();
                actionButtons = new ActionMenuItem[cnt];

                short focus = -1;

                for (int i = 0; i < cnt; i++) {

                    PlaceRecord r = (PlaceRecord) actions.elementAt(i);
                    short cmd = (short) (CMD_OPEN_PLACE + i);

                    // If several names match, the last one wins.
                    if (initialAction != null && initialAction.equals(r.name)) {
                        focus = cmd;
                    }
                    actionButtons[i] = new ActionMenuItem(this, "action", r.name, null, (short) (CMD_OPEN_PLACE + i), 1);
                    addWidget(actionButtons[i]);
                }

                layoutContent();
                refreshDisplay(false);

                // Run the action that was requested when the screen was opened
                if (focus != -1) {
                    // Runs through the 200-range path, so confirmation popups still appear;
                    // initialAction is not cleared, so a later reply with a matching name runs it
                    // again.
                    onCommand(focus);
                }
                break;
            case 19:
                ((TiledMapFrame) Lightpilot.getScreen(3)).reset();
                Lightpilot.popScreen();
                Lightpilot.showMessage("Kj\u00f8p", (String) param, null);
                break;
        }
    }
}
