package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * This screen allows entry of a geographic position (coordinates) by the user
 */
public class PositionSearchScreen extends BaseScreen
{
    /** Stores the entered longitude text. */
    private ChoiceWidget longitudeField = null;

    /** Stores the entered latitude text. */
    private ChoiceWidget latitudeField = null;

    /** The search button. */
    private Button searchButton;

    /**
     * Constructs this screen.
     *
     * @param parent The parent canvas
     */
    public PositionSearchScreen(MainCanvas parent)
    {
        super(parent, 7, 34);

        // this screen is always enabled
        enabled = true;

        // latitude and longitude text fields
        // The longitude field is created and added first so it holds widget index 0, which the
        // focus index below and the Tøm/Søk commands rely on.
        longitudeField = ChoiceWidget.create(this, "Lengdegrad", true, ChoiceWidget.STYLE_SMALL);
        longitudeField.footer = "F.eks. E 11 57.740";
        addWidget(longitudeField);

        latitudeField = ChoiceWidget.create(this, "Breddegrad", true, ChoiceWidget.STYLE_SMALL);
        latitudeField.footer = "F.eks. N 57 42.223";
        addWidget(latitudeField);

        // a search button
        searchButton = new Button(this, "Søk", (short) 18);
        addWidget(searchButton);

        // set label for help files etc
        setTitle("Søk posisjon", "findPosition");

        // focus the first input
        setFocusIndex(0);
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#getMenuItems( )
     */
    public Vector getMenuItems()
    {
        Vector entries = new Vector();
        entries.addElement(new MenuItem("Søk", (short) 18));
        entries.addElement(new MenuItem("Tøm", (short) 19));
        return entries;
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#layoutContent( )
     */
    public boolean layoutContent()
    {
        int w = getInnerWidth();
        int x = 10;
        int width = w - 2 * x;
        int y = scrollbarInset + textFont.lineHeight + 10;

        // arrange the text fields
        longitudeField.setBounds(x, y, width, choiceHeight);
        // Leaves room for the footer example line and the next field's label; the extra 3 pixels
        // separate the two fields.
        y += (choiceHeight + smallFont.lineHeight + 5 + 3) + textFont.lineHeight;

        latitudeField.setBounds(x, y, width, choiceHeight);
        y += (choiceHeight + smallFont.lineHeight + 5);

        // arrange the search button below on the left
        int h = searchButton.fitWidth(w / 3);
        // Pushes the button 50 pixels above the softkey area when there is room, but never up over
        // the last field.
        int searchY = Math.max(height - reservedHeight - softkeyHeight - 50, y);

        // check if any space is left below
        enabled = searchY + softkeyHeight + 5 > height;
        // Marks the content as fitting the screen; it is only given a real height below when the
        // button overflows.
        contentHeight = -1;

        // center the button horizontally
        searchButton.setBounds((w - h) / 2, searchY, h, softkeyHeight);
        y = searchButton.y + searchButton.height + 10;

        // When the button ends below the visible area, scrolling is turned on and the content
        // height is set to its bottom edge.
        if (y > (height - reservedHeight))
        {
            enabled = true;
            contentHeight = y;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#onCommand(short)
     */
    public void onCommand(short commandId)
    {
        switch (commandId)
        {
            case 19:
                // clear these fields
                longitudeField.setValue("");
                latitudeField.setValue("");

                refreshDisplay(false);
                break;

            case 18:
                String longitudeValue = longitudeField.getText().trim();
                String latitudeValue = latitudeField.getText().trim();

                // Both coordinates must be present; a blank value is refused before any request is
                // made.
                if (longitudeValue.length() == 0 || latitudeValue.length() == 0)
                {
                    Lightpilot.showMessage("Informasjon",
                                           "Posisjonen er ikke oppgitt i et kjent format.",
                                           null);
                    break;
                }

                // create a geo-code resolution request
                RequestLoader request =
                        RequestLoader.createCoordRequest(longitudeValue, latitudeValue, this);

                Lightpilot.createDialogDefault("Henter posisjon", request);
                break;

            // Command 0 first closes an open overlay; only when there is none does it leave the
            // screen, and never from a modal screen.
            case 0:
                if (overlay != null)
                {
                    overlay = null;
                    refreshDisplay(false);
                }
                else if (!isModal())
                {
                    Lightpilot.popScreen();
                }

                break;
        }
    }

    /**
     * Handles the result of a request.
     */
    public void onEvent(RequestLoader request, int event, Object data)
    {
        // The result data is expected to be a GeoPoint; any other type throws a ClassCastException
        // here.
        GeoPoint loc = (GeoPoint) data;
        // Wraps the resolved point as a destination so the detail screen can show it like any
        // other item.
        Destination dest = new Destination((byte) 3, "Kartposisjon", null, loc);

        ItemDetailScreen.showItem(dest, true, 0);
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#paint(javax.microedition.lcdui.Graphics )
     */
    public void paint(Graphics g)
    {
        // use the kind of the focused widget
        scrollSpeed = getFocusedWidget().getKind();
        super.paint(g);
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#onShow()
     */
    public void onShow()
    {
        // focus the longitude field
        setWidgetFocus(longitudeField);
    }
}
