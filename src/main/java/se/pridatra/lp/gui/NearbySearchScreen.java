package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * Presents controls for searching for items near a configurable destination.
 */
public class NearbySearchScreen extends BaseScreen
{
    /** The field that selects search category. */
    private ChoiceWidget categoryField;

    /** The field that selects sub category. */
    private ChoiceWidget choiceField;

    /** The field that entered specific name to find. */
    private ChoiceWidget nameField;

    /** The field that selects distance limit. */
    private ChoiceWidget subChoiceField;

    /** Flag to prevent layout while updating widgets. */
    private boolean updating = false;

    /** The type of search we are configuring. */
    private int searchMode;

    /** The destination to search near, null to search near current position. */
    private Destination origin;

    /** The search button. */
    private Button searchButton;

    /** The search categories given when the screen was opened. */
    private SearchCategory[] categories = null;

    /**
     * Called to populate this screen with the specified types.
     *
     * @param mode The search mode
     * @param location The location to search near
     * @param cats The search categories
     * @param title The title to display
     */
    public static void open(int mode, Destination location, SearchCategory[] cats, String title)
    {
        // get the screen, make sure it is configured
        NearbySearchScreen screen = (NearbySearchScreen) Lightpilot.getScreen(8);

        // Configuring resets the saved category and lays out the widgets, so it has to run before
        // the screen is shown.
        screen.setOrigin(mode, location);
        // A non-null list makes the category choice be saved as the search category rather than
        // the plain saved category.
        screen.categories = cats;

        // display this screen
        screen.setTitle(title, "findNearby");
        Lightpilot.goToScreen(8, false);

        // The favourites screen is asked to refresh after the screen change.
        FavouritesScreen.requestRefresh();
    }

    /**
     * Constructs this screen.
     *
     * @param parent The parent canvas
     */
    public NearbySearchScreen(MainCanvas parent)
    {
        super(parent, 9, 8);

        // this screen is always enabled
        enabled = true;
        boolean showLabel = true; // include title as label for each field

        // add widgets that vary depending on mode
        categoryField = new ChoiceWidget(this, "Kategori", showLabel);
        addWidget(categoryField);

        choiceField = new ChoiceWidget(this, "Hvilken", showLabel);
        // The sub-category field stays hidden until a category with children is picked.
        choiceField.enabled = false; // no selection available for categories by default
        addWidget(choiceField);

        // other controls
        nameField = ChoiceWidget.create(this, "Navn", showLabel, ChoiceWidget.STYLE_DEFAULT);
        // This field starts disabled and is not laid out unless it is enabled.
        subChoiceField = new ChoiceWidget(this, "-", showLabel);
        subChoiceField.enabled = false;
        addWidget(nameField);
        addWidget(subChoiceField);

        // a search button
        searchButton = new Button(this, "Søk", (short) 18);
        addWidget(searchButton);

        // set label for help files etc
        setTitle("", "findNearby");
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#layoutContent( )
     */
    public boolean layoutContent()
    {
        int w = getInnerWidth();
        int x = 10, width = w - 2 * x;
        int y = 10 + scrollbarInset;
        y += textFont.lineHeight;

        // arrange the text fields
        categoryField.setBounds(x, y, width, choiceHeight);

        // Each disabled field takes no vertical space, so later fields move up.
        if (choiceField.enabled)
        {
            y += (choiceHeight + textFont.lineHeight + 5 + 3);
            choiceField.setBounds(x, y, width, choiceHeight);
        }

        y += (choiceHeight + textFont.lineHeight + 5 + 3);
        nameField.setBounds(x, y, width, choiceHeight);

        if (subChoiceField.enabled)
        {
            y += (choiceHeight + textFont.lineHeight + 5 + 3);
            subChoiceField.setBounds(x, y, width, choiceHeight);
        }

        // arrange the search button below on the left
        int h = searchButton.fitWidth(w / 3);
        // The button sits 50 pixels above the softkeys, or below the last field when space is
        // short, with a 10-pixel gap.
        y = Math.max(height - reservedHeight - softkeyHeight - 50, y + choiceHeight + 10);
        searchButton.setBounds((w - h) / 2, y, h, softkeyHeight);

        y += softkeyHeight + 10;
        contentHeight = y; // only scroll if there is more room there
        // Scrolling is enabled only when the content is taller than the visible area.
        smoothScroll = contentHeight > (height - reservedHeight);

        return true;
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#getMenuItems()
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
     * @see se.pridatra.lp.gui.WidgetScreen#onShow()
     */
    public void onShow()
    {
        // initialize category selection
        Vector items = SearchCategory.selectableItems;
        int category = Settings.savedCategory;

        if (items != null)
        {
            // lookup the saved category index
            int index = 0;

            // If the saved code is not found, the first category, index 0, is selected.
            for (int i = 0; i < items.size(); i++)
            {
                SearchCategory sc = (SearchCategory) items.elementAt(i);

                if (sc.code == category)
                {
                    index = i;
                    break;
                }
            }

            // assign category selection
            categoryField.setItemsSelectable(items, index, (short) 801, true);

            // evaluate properties only, without update yet
            updating = true;
            // Command 801 is run first so the field enablement from the category is known before
            // 800 relays out; the updating flag stops both from moving focus or repainting.
            onCommand((short) 801);
            onCommand((short) 800);
            updating = false;
        }
        else
        {
            // disable the name and sub choice fields if no category list is available
            nameField.enabled = false;
            subChoiceField.enabled = false;
        }
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#paint(javax.microedition.lcdui.Graphics )
     */
    public void paint(Graphics g)
    {
        g.setColor(Palette.colors[3]);

        // use the kind of the focused widget
        scrollSpeed = getFocusedWidget().getKind();

        super.paint(g);
    }

    /**
     * Initializes for new search. Configures parameters and widgets to default values.
     *
     * @param mode The search mode
     * @param location The destination to search near, may be null if search is near current position
     */
    public void setOrigin(int mode, Destination location)
    {
        // save args
        searchMode = mode;
        origin = location;

        // initialize to unscrolled state
        scrollOffset = 0;

        // initialize widgets to default values
        Settings.savedCategory = -1;
        // 800 relays out right away here, since updating is false.
        onCommand((short) 800);
        setWidgetFocus(nameField);
        layoutContent();
    }

    /*
     * (non-Javadoc)
     * @see se.pridatra.lp.gui.WidgetScreen#onCommand(short)
     */
    public void onCommand(short commandId)
    {
        // The name field's enabled state is captured before the command changes it, so case 802
        // can tell whether a relayout is needed.
        boolean nameEnabled = nameField.enabled;

        switch (commandId)
        {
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

            case 1:
            case 803:
                break;

            case 800:
                // relayout, unless widgets are being updated
                if (!updating)
                {
                    layoutContent();
                    refreshDisplay(false);
                }

                break;

            case 801:
                // a new category was picked, see if further options are available
                boolean subChoiceShown = subChoiceField.enabled, nameShown = nameField.enabled, choiceShown = choiceField.enabled;

                SearchCategory category = (SearchCategory) categoryField.getValue();

                if (category != null)
                {
                    // check for a list of sub-categories
                    nameField.enabled = category.multiLevel;

                    if (category.children != null)
                    {
                        Vector items = category.children;
                        int index = 0;

                        // lookup the saved sub category index
                        for (int i = 1; i < items.size(); i++)
                        {
                            SearchCategory subcat = (SearchCategory) items.elementAt(i);

                            if (subcat.code == Settings.savedSubCategory)
                            {
                                index = i;
                                break;
                            }
                        }

                        choiceField.setItems(category.children, index, (short) 802);
                        choiceField.enabled = true;
                    }
                    else
                    {
                        choiceField.enabled = false;
                    }

                    // indicate the different fields for single/multi-level search
                    nameField.label = isFreeTextSearch() ? "Hvilken" : "Navn";

                    int typeCode = category.code;

                    // With no given category list the choice is stored as savedCategory; otherwise
                    // it goes to savedSearchCategory.
                    if (categories == null)
                    {
                        Settings.savedCategory = typeCode;
                    }
                    else
                    {
                        // save last search type
                        Settings.savedSearchCategory = typeCode;
                    }

                    subChoiceField.enabled = false;

                    // the visible fields have changed, layout
                    if ((subChoiceShown != subChoiceField.enabled) || (nameShown != nameField.enabled) || (choiceShown != choiceField.enabled))
                    {
                        layoutContent();
                    }

                    // Focus moves to the first field still needing input, but not during the
                    // silent evaluation in onShow.
                    if (!updating)
                    {
                        if (choiceField.enabled)
                        {
                            setWidgetFocus(choiceField);
                        }
                        else if (nameField.enabled)
                        {
                            setWidgetFocus(nameField);
                        }
                        else
                        {
                            setWidgetFocus(searchButton);
                        }

                        refreshDisplay(false);
                    }
                }

                break;

            case 802:
                // a new sub category was picked
                Settings.savedSubCategory = 0;

                if (choiceField.getSelectedIndex() > 0)
                {
                    SearchCategory subCategory = (SearchCategory) choiceField.getValue();
                    Settings.savedSubCategory = subCategory.code;
                    nameField.enabled = subCategory.multiLevel;
                }
                else
                {
                    nameField.enabled = true;
                }

                if (nameEnabled != nameField.enabled)
                {
                    layoutContent();
                }

                if (!updating)
                {
                    if (nameField.enabled)
                    {
                        setWidgetFocus(nameField);
                    }
                    else
                    {
                        setWidgetFocus(searchButton);
                    }

                    refreshDisplay(false);
                }

                break;

            case 19:
                // clear these fields
                nameField.setValue("");
                refreshDisplay(false);
                break;

            case 18:
                // let the choice fields handle the command first
                if (categoryField.activatePopup())
                {
                    return;
                }

                if (choiceField.activatePopup())
                {
                    return;
                }

                // warn if searching near the current position without a GPS position
                if ((origin == null) && !Lightpilot.gpsTracker.hasFix)
                {
                    // display warning, but allow canceling search
                    Lightpilot.showOverlay(new PopupDialog("Informasjon",
                                                           "Ingen GPS-posisjon tilgjengelig.\n\n" +
                                                           "Søk vil bli utført nær din sist kjente posisjon.",
                                                           "Ok", "Avbryt",
                                                           this, (short) 162, (short) 7, (short) 7,
                                                           null));
                    break;
                }

                // no more parameters, issue call now
                onCommand((short) 162);
                break;

            case 134:
                onShow();
                break;

            case 135:
                Lightpilot.popScreen();
                break;

            case 162:
                // setup a local search query
                SearchQuery query = new SearchQuery();

                // category is either from type list, or from child list
                Object selectedCategory = (choiceField.enabled && (choiceField.getSelectedIndex() > 0)) ? choiceField.getValue() : categoryField.getValue();
                query.category = ((SearchCategory) selectedCategory).code;

                // only use a name parameter, if the field is enabled
                if (nameField.enabled)
                {
                    query.text = nameField.getText();
                }

                String originName = null;

                // configure the search mode, and which destination to search near
                switch (searchMode)
                {
                    // Mode 0 searches near a point: the given destination, or the GPS position
                    // when origin is null.
                    case 0:
                        query.sourceId = 1;

                        if (origin == null)
                        {
                            // use the current position as search origin
                            query.location = Lightpilot.gpsTracker.lastPosition;
                            originName = Lightpilot.gpsTracker.lastPosition.getPositionLabel();
                        }
                        else
                        {
                            // search near this destination
                            query.item = origin;
                            query.location = origin.position;
                            originName = origin.getName();
                        }

                        break;

                    // Mode 1 sends the route id instead of a location.
                    case 1:
                        // search along the route
                        query.sourceId = 2;
                        query.routeId = Lightpilot.navigator.getRouteId();
                        originName = "Langs ruten";
                        break;
                }

                // Settings are saved before the request so the last category survives even if the
                // search fails.
                Lightpilot.saveSettings();

                // check if a simple query can be made
                if (query.isSimpleQuery())
                {
                    // append additional parameters, if enabled
                    if (subChoiceField.enabled)
                    {
                        query.label = subChoiceField.getText();
                        query.distanceLimit = subChoiceField.getSelectedIndex();
                    }

                    // create the request
                    RequestLoader request = RequestLoader.createLocalSearchRequest(query, this);

                    // show progress with information about the search
                    Lightpilot.createDialogDefault(buildSearchTitle(query.sourceId, selectedCategory.toString(), originName), request);
                }
                else
                {
                    // A query that is not simple is refused with a message instead of being sent.
                    Lightpilot.showMessage("Informasjon", "Legg inn et gyldig merkenavn.", null);
                }

                break;

            default:
                super.onCommand(commandId);
                break;
        }
    }

    /**
     * Get if a simple search using only a text entry will be made.
     *
     * @return True if the search will be made for the text entered in a single text field
     */
    private boolean isFreeTextSearch()
    {
        // only the name is used, if the first category is picked and there are no sub categories
        return nameField.enabled && (categoryField.getSelectedIndex() == 0) && !choiceField.enabled;
    }

    /**
     * Gets the name of the location to search near.
     *
     * @return The name of the destination to search near
     */
    private String currentOriginName()
    {
        // Uses the same origin rule as the query: the given destination, else the GPS position.
        if (origin != null)
        {
            return origin.getName();
        }
        else
        {
            return Lightpilot.gpsTracker.lastPosition.getPositionLabel();
        }
    }

    /**
     * Builds a title text for a search that is about to be made.
     *
     * @param sourceType The mode for the search
     * @param firstLevelName The first-level name for the search, always present
     * @param originName The name of the location to search near
     * @return The title, never null
     */
    private String buildSearchTitle(int sourceType, String firstLevelName, String originName)
    {
        // use the entered name to search for
        if (isFreeTextSearch())
        {
            firstLevelName = nameField.getText();
        }

        // build title according to search mode
        if (sourceType == 2)
        {
            return MathUtil.fillPlaceholder("Søker etter %1 langs ruten", firstLevelName);
        }
        else
        {
            // display from where the search is made as well
            return MathUtil.fillPlaceholders("Søker etter %1 nær %2", firstLevelName, originName);
        }
    }

    /**
     * Handles the result of a request.
     */
    public void onEvent(RequestLoader request, int event, Object data)
    {
        ResultGroup group = (ResultGroup) data;
        int hits = group.size();

        // get a message from the server, optionally
        String response = group.description;

        // Any server message is shown first; "#destName" is replaced with the origin name.
        if (response != null)
        {
            // replace any "#destName" tag with name of destination searched near
            response = MathUtil.replaceFirst(response, "#destName", currentOriginName());
            Lightpilot.showMessage("Informasjon", response, null);
        }

        // if any items were found, proceed to display as result screen
        if (hits > 0)
        {
            SearchResultScreen screen = (SearchResultScreen) Lightpilot.getScreen(9);

            // set result as a group
            screen.showSearch(group);

            // open the single hit directly, no list
            if (hits == 1)
            {
                ItemDetailScreen.showItem(group.getItem(0), (response == null), 0);
            }
            else
            {
                // open the result list
                Lightpilot.goToScreen(9, response == null);
            }
        }
        else if (response == null)
        {
            // close the progress popup
            Lightpilot.hideOverlay();
        }
    }

    /**
     * Performs a search along the route immediately, using the specified parameters.
     *
     * @param category The category to search for
     * @param description The text to show while searching
     */
    public static void searchAlongRoute(int category, String description)
    {
        // build a query that will execute immediately
        SearchQuery query = new SearchQuery();
        query.category = category;
        query.sourceId = 2;
        query.routeId = Lightpilot.navigator.getRouteId();

        // start a new search
        RequestLoader request = RequestLoader.createLocalSearchRequest(query, Lightpilot.getScreen(8));

        // show progress
        Lightpilot.createDialogDefault(description, request);
    }
}
