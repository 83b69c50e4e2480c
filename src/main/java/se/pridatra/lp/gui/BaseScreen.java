/*
 * Base class for the app's full screens: it draws a title header with an optional icon and
 * subtitle, paints a background image anchored at the bottom right with a tiled fill, and handles
 * the commands all screens share. setTitle sets scrollbarInset, which paintHeader and
 * paintBackground both treat as the bottom edge of the header. setSize recomputes the softkey
 * insets and calls the subclass's layoutContent. Background images live in static caches shared by
 * every instance: one for the main page (tabMode 0) and one for all other pages. Subclasses pass
 * command ids they don't handle to onCommand here, and the back key reaches it as command 0.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.ImageNames;
import se.pridatra.lp.util.MathUtil;

public abstract class BaseScreen extends WidgetScreen {
    
    public int tabMode = 0;                 // 0 uses the main page background image
    public boolean paintEnabled = true;     // Allow background painting

    public MainCanvas parent = null;
    
    public int bottomPadding = -1;

    // Subtitle shown below the title
    public String subtitle;
    /**
     * Compared by reference against Palette.NO_ICON in paintHeader, so the no-icon case has to use
     * that exact constant.
     */
    public String iconName;

    public static int titleBarTop = 0;
    
    /**
     * Static, so one value applies to every screen; setSize adds it to the bottom strip reserved
     * in portrait, and getExtraOffset returns it.
     */
    public static int extraOffset = 0;

    // Cache for background image on main page
    private static String cachedTitleKey = null;
    private static Image cachedTitle = null;
    private static Image cachedTitleTile = null;
    
    // Cache for background image on sub pages
    private static String cachedSubKey = null;
    private static Image cachedSubImage = null;
    private static Image cachedSubTile = null;

    /**
     * The header starts at y 26, so a scrollbarInset of 26 gives a header of zero height until
     * setTitle is called; tabMode chooses which background cache paintBackground uses.
     */
    protected BaseScreen(MainCanvas parent, int numWidgets, int tabMode) {
        super(numWidgets);
        this.parent = parent;
        this.scrollbarInset = 26;
        this.title = "Nordkart Navigasjon";
        this.tabMode = tabMode;
        this.subtitle = null;
        this.iconName = Palette.NO_ICON;
        this.scrollSpeed = 2;
        this.setLabel("Tilbake", (short) 0, "Alt.", (short) 66);
    }
    
    /**
     * Does nothing unless the size actually changes. In portrait the softkey labels take a strip
     * at the bottom, lineHeight + 5 + extraOffset high; in landscape they take a strip on the
     * right, lineHeight + 5 wide, and the other inset is set to 0. If label and hint are both
     * null, the previous insets stay.
     */
    public final void setSize(int w, int h) {
        if(w != this.width || h != this.height) {
            this.width = w;
            this.height = h;
            // Adjust area for softkeys
            if(this.label != null || this.hint != null) {
                TextRenderer fm = WidgetScreen.smallFont;
                if(MainCanvas.isPortrait(this)) {
                    this.reservedHeight = fm.lineHeight + 5 + extraOffset;
                    this.rightInset = 0;
                } else {
                    this.rightInset = fm.lineHeight + 5;
                    this.reservedHeight = 0;
                }
            }
            // When layout returns true, scrolling goes back to the top and focus is set again on
            // the same widget against the new layout.
            if(this.layoutContent()) {
                this.scrollOffset = 0;
                this.setWidgetFocus(this.getFocusedWidget());
            }
        }
    }
    
    /**
     * Positions the widgets for the current width and height; returning true makes setSize reset
     * scrolling and refocus.
     */
    public abstract boolean layoutContent();
    
    public void onShow() {
    }
    
    public void onHide() {
    }

    /**
     * The header spans from y 26 down to scrollbarInset. The title is cut to leave room for the
     * 28-pixel icon plus 15 pixels of margin, and it is centred vertically in a fixed 32-pixel
     * title row.
     */
    public void paintHeader(Graphics g, int backgroundColor, int foregroundColor) {
        // Top bar
        int dy = 26;
        // Stays 0 until setTitle raises scrollbarInset above 26.
        int headerHeight = this.scrollbarInset - dy;
        int w = this.getInnerWidth();
        int titleHeight = 28 + 4;
        int iconSize = 28;
        int maxTitleWidth = w - iconSize - 15;
        g.setColor(backgroundColor);
        g.fillRect(0, dy, w, headerHeight);
        g.setColor(foregroundColor);
        String text = WidgetScreen.boldFont.truncateToWidth(this.title, maxTitleWidth);
        // Example: with a bold line height of 20 the title is drawn at y = 26 + 1 + (32 - 20)/2 =
        // 33.
        WidgetScreen.boldFont.drawText(g, text, 5, dy + 1 + (titleHeight - WidgetScreen.boldFont.lineHeight)/2);
        if(this.iconName != Palette.NO_ICON) {
            // Paint icon
            MathUtil.drawIconImage(g, w - 5 - iconSize/2, dy + titleHeight/2, this.iconName, false, 3);
        }
        if(this.subtitle != null) {
            // The subtitle sits just below the 32-pixel title row, at y 58, inside the extra
            // height setTitle added for it.
            WidgetScreen.textFont.drawText(g, this.subtitle, 5, dy + titleHeight);
        }
    }
    
    /**
     * The two-argument form always clears the subtitle.
     */
    public void setTitle(String title, String icon) {
        this.setTitle(title, null, icon); 
    }

    // NOTE: Header height depends on whether a subtitle is set
    public void setTitle(String title, String subtitle, String icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconName = icon;
        this.scrollbarInset = 26 + Math.max(5 + WidgetScreen.boldFont.lineHeight, 32);
        if(subtitle != null) {
            this.scrollbarInset += WidgetScreen.textFont.lineHeight + 4;
        }
    }
    
    /**
     * A screen can be closed only while Lightpilot shows no global overlay.
     */
    public boolean isClosable() {
        return Lightpilot.overlay == null;
    }

    /**
     * Picks an image name for the current size and reloads only when that name changes or nothing
     * is cached. Before reloading, it removes the previous image from MathUtil's cache and clears
     * the tile, so the tile is rebuilt from the new image. When the image is narrower than the
     * screen, a 20-pixel strip cut from it is repeated to its left.
     */
    public void paintBackground(Graphics g) {
        if(this.paintEnabled) {
            // Background logo
            String imageName = null;
            Image cache = null;
            Image tileCache = null;
            if(this.tabMode == 0) {
                // Main page
                imageName = ImageNames.pick(this.width, this.height, true);
                if(BaseScreen.cachedTitle == null || !imageName.equals(BaseScreen.cachedTitleKey)) {
                    if(BaseScreen.cachedTitleKey != null) {
                        MathUtil.removeCachedImage(BaseScreen.cachedTitleKey);
                    }
                    BaseScreen.cachedTitleKey = imageName;
                    BaseScreen.cachedTitle = MathUtil.loadImage(BaseScreen.cachedTitleKey);
                    // Clear tile
                    BaseScreen.cachedTitleTile = null;
                }
                int x1 = BaseScreen.cachedTitle.getWidth();                   // Image width
                // The tile is built only when the image doesn't reach the left edge; it is a
                // full-height strip 20 pixels wide, taken from x 1 of the image.
                if(BaseScreen.cachedTitleTile == null && x1 < this.width) {
                    // Create tile image
                    BaseScreen.cachedTitleTile = MathUtil.cropImage(BaseScreen.cachedTitle, 1, 0, 20, BaseScreen.cachedTitle.getHeight(), 2);
                }
                cache = BaseScreen.cachedTitle;
                tileCache = BaseScreen.cachedTitleTile;
            } else {
                // Sub page
                imageName = ImageNames.pick(this.width, this.height, false);
                if(BaseScreen.cachedSubImage == null || !imageName.equals(BaseScreen.cachedSubKey)) {
                    if(BaseScreen.cachedSubKey != null) {
                        MathUtil.removeCachedImage(BaseScreen.cachedSubKey);
                    }
                    BaseScreen.cachedSubKey = imageName;
                    BaseScreen.cachedSubImage = MathUtil.loadImage(BaseScreen.cachedSubKey);
                    BaseScreen.cachedSubTile = null;
                }
                int x1 = BaseScreen.cachedSubImage.getWidth();
                if(BaseScreen.cachedSubTile == null && x1 < this.width) {
                    BaseScreen.cachedSubTile = MathUtil.cropImage(BaseScreen.cachedSubImage, 1, 0, 20, BaseScreen.cachedSubImage.getHeight(), 2); 
                }
                cache = BaseScreen.cachedSubImage;
                tileCache = BaseScreen.cachedSubTile;
            }
            g.setColor(Palette.colors[2]);
            // The fill, in palette colour 2, runs from the header bottom down to y = height + 1 -
            // image height. Anchor 0 in the drawImage below counts as TOP|LEFT, so the image's
            // right edge meets the screen edge and its bottom sits on the reserved softkey strip.
            g.fillRect(0, this.scrollbarInset, this.width, 1 + this.height - this.scrollbarInset - cache.getHeight());
            // Paint image
            g.drawImage(cache, this.width - cache.getWidth(), this.height  - this.reservedHeight - cache.getHeight(), 0);
            if(tileCache != null) {
                // Paint tiles to the left of the image
                int x1 = this.width - cache.getWidth() + 1;
                while(x1 >= 0) {
                    g.drawImage(tileCache, x1, this.height - this.reservedHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    x1 -= 20;
                }
            }
        }
        
    }

    /**
     * Handles the command ids shared by all screens; subclasses pass the ids they don't handle
     * here, and ids not listed do nothing. Several ids open NearbySearchScreen, either with a
     * fixed mode and title or as a route search with a numeric argument and a message made by
     * filling %1 in the template.
     */
    public void onCommand(short commandId) {
        switch(commandId) {
        case 18:
            // Open search "type"
            SearchMenuForm.openWithType(this.tabMode);
            break;
        case 48: 
            Lightpilot.goToScreen(34, true);
            break;
        case 49: 
            Lightpilot.goToScreen(1, true);
            break;
        case 50: 
            // Open favourites screen
            Lightpilot.goToScreen(2, true);
            break;
        case 51: 
            // Open address search page
            SearchForm.setMode(0);
            break;
        case 52: 
            // Open point search page
            SearchForm.setMode(1);
            break;
        case 69:
            this.refreshDisplay(false);
            break;

        case 136:
            NearbySearchScreen.open(1, null, null, "Finn langs ruten"); 
            break;
        case 137:
            NearbySearchScreen.searchAlongRoute(3000, 
                MathUtil.fillPlaceholder("Søker etter %1 langs ruten", "bensinstasjoner"));
             break;
        case 138:
            NearbySearchScreen.searchAlongRoute(4000, 
                MathUtil.fillPlaceholder("Søker etter %1 langs ruten", "spisesteder"));
             break;
        case 139:
            Lightpilot.goToScreen(36, true);
            break;
        case 152:
            // Needs Lightpilot.navigator to hold a route, since the route's last item is read
            // here.
            NearbySearchScreen.open(0, Lightpilot.navigator.getRoute().getLastItem(), null, "Finn nær destinasjon");
            break;
        case 158:
            NearbySearchScreen.open(0, null, null, "Finn nær meg");
            break;
        case 160:
            NearbySearchScreen.searchAlongRoute(3500, 
                MathUtil.fillPlaceholder("Søker etter %1 langs ruten", "Minibank"));
             break;
        case 161:
            NearbySearchScreen.searchAlongRoute(4500, 
                MathUtil.fillPlaceholder("Søker etter %1 langs ruten", "spisesteder"));
             break;
        default:
            break;
        }
    }
    
    /**
     * Key code 2 becomes command 0 and the method returns false; every other key goes to
     * WidgetScreen. A subclass that handles command 0, such as FavouriteEditForm, therefore
     * decides what the back key does.
     */
    public boolean handleKey2(int keyCode, boolean isRepeat) {
        if(keyCode == 2) {
            // Back
            this.onCommand((short) 0);
            return false;
        } else {
            return super.handleKey2(keyCode, isRepeat);
        }
    }

    /**
     * Static lookup from command id to icon index: ids 29 to 33 share 11, ids 2 and 39 share 4,
     * and 37 and every unlisted id return -1.
     */
    public static int mapCommandToIcon(int command) {
        switch(command) {
        case 0:
            return 3;
        case 1:
            return 6;
        case 2:
        case 39:
            return 4;
        case 3:
            return 7;
        case 4:
            return 8;
        case 5:
            return 10;
        case 6:
            return 12;
        case 7:
            return 15;
        case 8:
            return 5;
        case 11:
            return 9;
        case 13:
            return 13;
        case 21:
            return 18;
        case 29:
            return 11;
        case 30:
            return 11;
        case 31:
            return 11;
        case 32:
            return 11;
        case 33:
            return 11;
        case 34:
            return 16;
        case 35:
            return 17;
        case 36:
            return 14;
        case 37:
            return -1;
        default:
            return -1;
        }
    }

    /**
     * Instance accessor for the static extraOffset, so it returns the same value on every screen.
     */
    public int getExtraOffset() {
        return BaseScreen.extraOffset;
    }

}
