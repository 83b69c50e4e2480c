/*
 * Runs the full-screen route guidance view: a map plus turn instructions, traffic and speed
 * badges, and a trip summary, drawn either in a bottom strip or, on screens more than twice as
 * wide as tall, in a right-hand sidebar. layoutContent sets the geometry (map bounds, guidanceTop,
 * sidebarX) that paint and paintSideBar read, so it must run before painting and again whenever
 * Settings.viewMode changes. updateGuidance is the per-update hook: it warns about GPS loss,
 * decides whether to voice a turn, distance or proximity alert, and moves the map.
 * updateRouteState resets the alert flags (alerted, pendingAlert, alertActive) and alternativeTurn
 * for each new step. handleKey2 and the menus built here feed command ids into onCommand.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.m3d.PerspectiveMapView;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Alerter;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;

/** Full-screen navigation view, displayed during route guidance. */
public class NavigationScreen extends BaseScreen {
    /**
     * Shared guidance context taken from Lightpilot.navigator; it supplies the route, state,
     * distances, turns and position that every method here reads.
     */
    private Context navigator = null;
    private Alerter alerter = null;
    /**
     * Draws the multi-line instruction text in drawInstruction when the navigator provides
     * instruction lines.
     */
    private PathLabel textBlock = new PathLabel();
    private VectorMapDisplay mapView = null;
    /**
     * True when layoutContent found a wide screen; it selects paintSideBar over the strip layout
     * and changes which keys switch view modes.
     */
    private boolean sidebarMode = false;
    /**
     * Set whenever updateGuidance fires any alert and preset per step by updateRouteState; while
     * true the 1000/1500 m proximity alert is not voiced.
     */
    private boolean alerted = false;
    /**
     * Set after a turn or distance alert. It blocks further distance alerts for the step, stops a
     * non-road turn from being voiced again, and lets paint show alternativeTurn's box.
     */
    private boolean pendingAlert = false;
    /**
     * Set once the close turn alert has fired, so the alert is not repeated on later updates until
     * updateRouteState clears it.
     */
    private boolean alertActive = false;
    /**
     * The turn after the next one, kept only while it lies within isAlternativeValid's window;
     * when set, its announce distance replaces the next turn's in the alert checks.
     */
    private TurnInstruction alternativeTurn = null;
    /**
     * Last seen GPS fix type. Because it starts at 2, a fix type of 2 seen on the very first
     * update counts as no change, so no warning is shown then.
     */
    private int lastGpsState = 2;
    private String pendingText = null;

    /**
     * Y offset at which the map, banners and instruction boxes start.
     */
    public int topMargin = MathUtil.getDefaultHeight();
    /**
     * Y where the bottom guidance strip begins; in sidebar mode it is the full height, which puts
     * the strip below the screen.
     */
    private int guidanceTop = 0;
    /**
     * Right edge of the map in sidebar mode and the left edge of the sidebar panel; layoutContent
     * moves it left to sideTextX when the summary panel is shown.
     */
    private int sidebarX = 0;
    /**
     * Width of the shaded separator between the map and the guidance area; the constructor sets it
     * to 0, so it takes no space and the separator drawing branches are skipped.
     */
    private int separatorWidth = 7;
    /**
     * Width reported by the last turn box drawn. It is fed back into measureWidth and drawBox on
     * the next frame so the distance column keeps its width, and it is reset to 0 for each new
     * step.
     */
    private int lineOffset = 0;
    /**
     * X position returned by the last traffic badge, passed back to drawBadge on the next paint;
     * it is reset to 0 when the route has no traffic message.
     */
    private int badgeOffset = 0;
    /**
     * Set by layoutContent to the top of the summary header row in strip mode, and to the full
     * height in sidebar mode.
     */
    private int headerY = 0;
    /**
     * Left edge of the sidebar summary panel; in strip mode it is set to the full width.
     */
    private int sideTextX = 0;

    /**
     * Screen rectangles of the traffic badge and the subtitle callout drawn in the last paint;
     * both are cleared at the start of every paint so they never describe an earlier frame.
     */
    private Rect routeArea = null;
    private Rect textArea = null;

    /**
     * Starts disabled with painting off and a perspective map renderer. The left soft key sends
     * command 32, which asks whether to stop navigation; the second key's command 66 is not
     * handled here and falls through to BaseScreen.onCommand.
     */
    public NavigationScreen(MainCanvas canvas) {
        super(canvas, 3, 4);
        this.enabled = false;
        scrollSpeed = 1;
        scrollbarInset = 0;
        paintEnabled = false;
        navigator = Lightpilot.navigator;
        alerter = Lightpilot.alerter;
        mapView = new PerspectiveMapView();
        separatorWidth = 0;
        setLabel("Stopp", (short) 32, "Alt.", (short) 66);
    }

    /**
     * Checks the current screen rather than this one: 400x160 gives 400 > 320, so the sidebar
     * layout is used; 320x240 does not.
     */
    public static boolean isWideScreen() {
        WidgetScreen screen = Lightpilot.currentScreen;
        return screen.width > screen.height * 2;
    }

    /**
     * Computes all layout geometry and always returns true. In sidebar mode, sideWidth is the
     * wider of one icon frame (the sheet holds four) and the text "88:88 am", and the panel is
     * that width plus 18. For example, width 400 with no insets and a 50-pixel sideWidth gives
     * sideTextX 332. In strip mode, the summary row needs the header image height plus 11 pixels
     * plus one text line above guidanceTop. For example, height 320 with 20 reserved gives
     * guidanceTop 300, and a 24-pixel header with 16-pixel text gives headerY 249.
     */
    public boolean layoutContent() {
        sidebarMode = isWideScreen();
        if (sidebarMode) {
            Image icons = MathUtil.loadImage(Palette.nightMode 
					     ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
            sidebarX = width - rightInset 
		- (separatorWidth > 0 ? separatorWidth + 2 : 0);
            int sideWidth = Math.max(icons.getWidth() / 4, 
				     MathUtil.measureText("88:88 am", Graphics.HCENTER));
            sideTextX = sidebarX - (sideWidth + 20 - 2);
            // In view mode 0 the map runs to the panel edge; in any other mode it shrinks so the
            // summary panel fits beside it.
            if (Settings.viewMode != 0) sidebarX = sideTextX;
            mapView.setBounds(0, topMargin, sidebarX, 
			      height - reservedHeight - topMargin);
            // No bottom strip in sidebar mode: both values sit at the screen bottom.
            guidanceTop = height;
            headerY = height;
        } else {
            Image headers = MathUtil.loadImage(Palette.nightMode 
					       ? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
            int textHeight = MathUtil.fontHeight(1);
            int totalHeight = headers.getHeight() + 5 + 5 + 1;
            guidanceTop = height - reservedHeight - separatorWidth;
            headerY = guidanceTop - (textHeight + totalHeight);
            switch (Settings.viewMode) {
            case 0:
                if (separatorWidth > 0) guidanceTop -= 2;
                break;
            case 1:
                // Mode 1 raises the map bottom to the header row so the trip summary fits below
                // it; mode 0 leaves the map reaching the guidance strip.
                guidanceTop = headerY;
                break;
            }
            mapView.setBounds(0, topMargin, getInnerWidth(), 
			      guidanceTop - topMargin);
            sideTextX = width;
        }
        return true;
    }

    /**
     * Builds a fresh main menu each time, so labels such as zoom and day/night reflect the current
     * state.
     */
    private void showMenu() {
        Vector items = buildMainMenu();
        Lightpilot.showOverlay(new MapScreen(this, "Meny",
                                             Palette.iconMenu, items, 0, false));
    }

    
    /**
     * Translates the key through MathUtil.identity first. Actions 1 and 6 step viewMode up from 0
     * or down toward 0, and 6 only works outside sidebar mode. In sidebar mode, actions 2 and 5
     * set mode 1 or 0 directly. Every mode change calls layoutContent before refreshDisplay,
     * because the map bounds depend on the mode. Only actions 1 and 6 return true.
     */
    public boolean handleKey2(int keyCode, boolean simulated) {
        int action = MathUtil.identity(keyCode);
        switch (action) {
        case 1:
            if (Settings.viewMode == 0) {
                Settings.viewMode++;
                this.layoutContent();
                this.refreshDisplay(false);
            }
            return true;
        case 6:
            if (Settings.viewMode > 0 && !sidebarMode) {
                Settings.viewMode--;
                this.layoutContent();
                this.refreshDisplay(false);
            }
            return true;
        case 2:
            if (sidebarMode && Settings.viewMode == 0) {
                Settings.viewMode = 1;
                this.layoutContent();
                this.refreshDisplay(false);
            }
            this.refreshDisplay(false);
            break;
        case 5:
            if (sidebarMode && Settings.viewMode != 0) {
                Settings.viewMode = 0;
                this.layoutContent();
                this.refreshDisplay(false);
            }
            break;
        case 48:
            this.onCommand((short) 0);
            return false;
        case 8:
            showMenu();
            break;
        case 268435203:
            showContextMenu();
            break;
        case 268435204:
        case 268435205:
            this.onCommand((short) 0);
            break;
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 57:
            // Codes 49 to 57 select main-menu entries 0 to 8. For example, 51 gives slot 2, "Endre
            // rute", which has sub items and so opens as a submenu. The main menu has nine
            // entries, so each code has a target.
            int slot = action - 49;
            Vector menuItems = buildMainMenu();
            if (slot < menuItems.size()) {
                MenuItem selected = (MenuItem) menuItems.elementAt(slot);
                if (selected.subItems != null) {
                    Lightpilot.showOverlay(new MapScreen(this,
                              selected.getLabel(),
                              selected.action, selected.subItems,
                              selected.subMode, false));
                } else {
                    this.onCommand(selected.id);
                }
            }
            break;
        }
        return false;
    }

    /**
     * Numbers the nine entries 1 to 9 in order, matching the numeric shortcuts in handleKey2. The
     * traffic entry is enabled only when a route with traffic exists.
     */
    public Vector buildMainMenu() {
        Vector items = new Vector();
        Route route = Lightpilot.navigator.getRoute();
        String zoomLabel = mapView.northUp ? "Zoom inn" : "Zoom ut";
        String themeLabel = (Palette.nightMode ? "Dagfarger" : "Nattfarger");
        int index = 1;
        items.addElement(new MenuItem(
                             "Søk", (short) 18, "find", Integer.toString(index++),
                             buildSearchMenu(), 0));
        items.addElement(new MenuItem(
                             "Liste trafikk", (short) 91, "listTraffic",
                             Integer.toString(index++), (route != null
                                                         && route.hasTraffic())));
        // The initial selection in the route submenu comes from the route type. Types 6 and above
        // are shifted down one because the submenu's seven entries map to types 0 to 5 and 7; for
        // example, type 7 selects index 6, "Fotgjengere".
        items.addElement(new MenuItem(
                             "Endre rute", (short) 600, Palette.iconRoute,
                             Integer.toString(index++), buildRouteMenu(),
                             route == null ? 0
                             : route.getRouteType() >= 6 ? route.getRouteType() - 1
                             : route.getRouteType()));
        items.addElement(new MenuItem(
                             "Vis oversikt", (short) 603, "map",
                             Integer.toString(index++)));
        items.addElement(new MenuItem(
                             "Rute som tekst", (short) 604, "textDescription",
                             Integer.toString(index++)));
        items.addElement(new MenuItem(
                             "Vis reiserute", (short) 149, Palette.iconTrip,
                             Integer.toString(index++)));
        items.addElement(new MenuItem(
                             themeLabel, (short) 92, Palette.iconTheme,
                             Integer.toString(index++)));
        items.addElement(new MenuItem(
                             zoomLabel, (short) 67, Palette.iconMenu,
                             Integer.toString(index++)));
        items.addElement(new MenuItem(
                             "Flere alternativer", (short) 13, Palette.iconMenu,
                             Integer.toString(index++), buildPoiMenu(), 0));
        return items;
    }

    /**
     * Entries 610 to 616 recompute the route in onCommand with types 0 to 5 and then 7, so type 6
     * has no entry.
     */
    private Vector buildRouteMenu() {
        Vector items = new Vector();
        items.addElement(new MenuItem(
                             "Raskeste", (short) 610, Palette.iconRoute,
                             "1"));
        items.addElement(new MenuItem(
                             "Enkleste", (short) 611, Palette.iconRoute,
                             "2"));
        items.addElement(new MenuItem(
                             "Korteste", (short) 612, Palette.iconRoute,
                             "3"));
        items.addElement(new MenuItem(
                             "Ikke motorvei", (short) 613,
                             Palette.iconRoute, "4"));
        items.addElement(new MenuItem(
                             "Foretrekke motorvei", (short) 614,
                             Palette.iconRoute, "5"));
        items.addElement(new MenuItem(
                             "Unngå motorvei", (short) 615,
                             Palette.iconRoute, "6"));
        items.addElement(new MenuItem(
                             "Fotgjengere", (short) 616,
                             Palette.iconRoute, "7"));
        return items;
    }

    
    /**
     * Static, so other screens can reuse it. The first two searches depend on whether the
     * navigator is in walking mode.
     */
    public static Vector buildSearchMenu() {
        Vector items = new Vector();
        Vector locateItems = MenuItem.createMenu(4).subItems;
        if (Lightpilot.navigator.isWalking()) {
            items.addElement(new MenuItem(
                                 "Nærmeste minibank", (short) 160, "findNearby",
                                 "1"));
            items.addElement(new MenuItem(
                                 "Nærmeste spisested", (short) 161,
                                 "findNearby", "2"));
        } else {
            items.addElement(new MenuItem(
                                 "Nærmeste bensinstasjon", (short) 137,
                                 "findNearby", "1"));
            items.addElement(new MenuItem(
                                 "Nærmeste spisested", (short) 138,
                                 "findNearby", "2"));
        }
        // A plain String element among the MenuItems, so code reading this Vector cannot cast
        // every element to MenuItem.
        items.addElement("sep");
        items.addElement(new MenuItem(
                             "Langs rute", (short) 136, "findNearby",
                             "3"));
        items.addElement(new MenuItem(
                             "Nær destinasjon", (short) 152, "findNearby",
                             "4"));
        items.addElement(new MenuItem(
                             "Nær meg", (short) 158, "findNearby",
                             "5"));
        items.addElement(new MenuItem(
                             "Flere alternativer", (short) 13, Palette.iconMenu,
                             "6", locateItems, 0));
        return items;
    }

    /**
     * Pause and resume are enabled whenever the fix type is not 3, the type getStatusText reports
     * as "Demo". The POI list is enabled only when the route carries a POI group.
     */
    private Vector buildPoiMenu() {
        Vector items = new Vector();
        boolean fixed = (Lightpilot.gpsTracker.lastPosition.fixType != 3);
        Route route = navigator.getRoute();
        boolean hasPoiList = (route != null
                              && route.pois != null);
        items.addElement(new MenuItem(
                             "Liste POI", (short) 90, Palette.iconMenu,
                             "1", hasPoiList));
        if (navigator.paused) {
            items.addElement(new MenuItem(
                                 "Gjenoppta navigasjon", (short) 602, Palette.iconResume,
                                 "2", fixed));
        } else {
            items.addElement(new MenuItem(
                                 "Pause navigasjon", (short) 601, Palette.iconPause,
                                 "2", fixed));
        }
        return items;
    }

    /**
     * Result 3 runs the forward-step branch of updateRouteState and closes a PopupDialog overlay
     * if one is showing. Result 4 offers recalculation (command 600) unless that prompt is
     * disabled, but still sends request 39. Result 5 sends request 36 and then calls
     * Guidance.show. The requests in results 4 and 5 are skipped while navigation is paused.
     */
    public void onDialogResult(int result) {
        switch (result) {
        case 3:
            updateRouteState(0, 1);
            if (Lightpilot.overlay instanceof PopupDialog)
                Lightpilot.hideOverlay();
            break;
        case 4:
            if (!navigator.paused) {
                if (!Settings.wrongRouteDisabled) {
                    Lightpilot.showOverlay(new PopupDialog("Feil vei",
                                                           "Du kjører feil vei.\nVil du beregne ruten din på nytt?",
                                                           "Ja", "Nei", this, (short) 600,
                                                           (short) -1, (short) -1, null));
                }
                alerter.sendRequest((byte) 39, (byte) 0);
            }
            break;
        case 5:
            if (!navigator.paused) {
                alerter.sendRequest((byte) 36, (byte) 0);
            }
            Guidance.show(true, Lightpilot.getCurrentScreen() == 4);
            break;
        }
    }

    public void clearMap() {
        mapView.invalidate();
    }

    /**
     * Called on each guidance update. It first reports a change of GPS fix type, then evaluates
     * alerts, then positions the map.
     */
    public void updateGuidance() {
        GpsFix fix = Lightpilot.gpsTracker.lastPosition;
        int state = navigator.getState();
        boolean paused = navigator.paused;
        if (lastGpsState != fix.fixType) {
            // The warning appears only on a change to fix type 2 that does not come from type 3,
            // and only in navigator states 2, 3 and 4. lastGpsState is updated on every change, so
            // each transition warns at most once.
            if (fix.fixType == 2
                    && lastGpsState != 3
                    && (state == 4
                        || state == 2
                        || state == 3)) {
                alerter.sendRequest((byte) 39, (byte) 0);
                Lightpilot
                .showMessage("Informasjon", "Advarsel: Ingen GPS tilkoblet.", null)
                .setTimeout(10000L);
            }
            lastGpsState = fix.fixType;
        }
        // Alerts are evaluated only in state 3, the state in which paint draws turn instructions.
        if (state != 4 && state == 3) {
            int distance = navigator.getDistance();
            TurnInstruction nextTurn = navigator.getNextTurn();
            // km/h times 10, the unit of GpsFix.speed
            int speed = navigator.getSpeed() * 10;
            // Multiplier applied to the alerter's announce distances. For example, 50 from
            // getSpeed gives speed 500 and threshold 500*13/1000 = 6.
            int threshold = speed * 13 / 1000;
            int turnAlert = checkTurnAlert(distance, speed, threshold,
                                           nextTurn);
            int distanceAlert = checkDistanceAlert(distance, speed,
                                                   threshold, nextTurn);
            int proximityAlert = checkSpeedWindow(distance, threshold,
                                                  nextTurn);
            // At most one alert per update, in priority order: the close turn alert, then the
            // distance alert, then the 1000/1500 m proximity alert.
            if (turnAlert != -1) {
                if (!alertActive) {
                    if (nextTurn != null
                            && nextTurn.getCode() != 44
                            && nextTurn.isNotLeaveFerry() && !paused) {
                        // A valid alternative turn is announced together with the next turn.
                        // Otherwise a non-road turn is voiced only if no distance alert has
                        // already been given this step.
                        if (alternativeTurn != null
                                && alternativeTurn.getCode() != 44) {
                            alerter.alertTurnWithAlt(nextTurn, 
						     alternativeTurn);
                        } else if (nextTurn.isRoadTurn()
                                   || !pendingAlert) {
                            alerter.alertTurn(nextTurn);
                        }
                    }
                    // The flags are set even when nothing was voiced, for example while paused, so
                    // resuming does not replay an alert already passed.
                    alerted = true;
                    alertActive = true;
                    pendingAlert = true;
                }
            } else if (distanceAlert != -1 && !pendingAlert) {
                if (nextTurn.isNotLeaveFerry() && !paused) {
                    if (alternativeTurn != null
                            && alternativeTurn.getCode() != 44) {
                        alerter.alertDistanceWithAlt(nextTurn, 
						     distanceAlert, alternativeTurn);
                    } else {
                        alerter.alertDistance(nextTurn, distanceAlert);
                    }
                }
                alerted = true;
                pendingAlert = true;
            } else if (proximityAlert != -1 && !alerted) {
                alerted = true;
                if (nextTurn.isNotLeaveFerry() && !paused) {
                    alerter.alertDistance(nextTurn, proximityAlert);
                }
            }
        }
        // The map follows the position only while the navigator is following, screen 4 is current,
        // and no modal overlay covers it.
        boolean follow = navigator.isFollowing()
                         && Lightpilot.getCurrentScreen() == 4;
        if (Lightpilot.overlay != null && Lightpilot.overlay.modal) {
            follow = false;
        }
        // In active guidance the navigator's own position is used; otherwise, or while paused, the
        // raw GPS fix is used.
        GpsFix position = (state != 3 || paused) ? fix : navigator
                          .getPosition();
        mapView.setPosition(position, follow);
    }

    /**
     * Fills a bar from leftPad to the map's right edge at topMargin. The bar is the bold line
     * height plus 4 pixels tall, and a one-pixel line sits under it. The text is truncated to the
     * width between left and safeWidth minus 10 and centred between them, and safeWidth leaves
     * room for the scrollbar when there is no right inset. The result includes the line: for a
     * 14-pixel line height it returns 19.
     */
    private int drawBanner(Graphics g, String text, int leftPad) {
        int maxWidth = mapView.width;
        int safeWidth = maxWidth
                        - (rightInset == 0 ? WidgetScreen.scrollbarWidth : 0);
        int left = (leftPad == 0) ? MathUtil.getZero() : leftPad;
        int padding = 5;
        int height = WidgetScreen.boldFont.lineHeight + padding - 1;
        String fitted = WidgetScreen.boldFont.truncateToWidth(text, safeWidth - left
                         - 2 * padding);
        g.setColor(Palette.colors[195]);
        g.fillRect(leftPad, topMargin, maxWidth - leftPad, height);
        g.setColor(Palette.colors[193]);
        g.drawLine(leftPad, topMargin + height, maxWidth, topMargin
                   + height);
        g.setColor(Palette.colors[194]);
        WidgetScreen.boldFont.drawCenteredTop(g, fitted, (safeWidth + left) / 2,
                                           topMargin + padding - 1);
        return height + 1;
    }

    /**
     * Lays out a distance column of distWidth on the left with text in the rest of the map width
     * minus 10. Instruction lines go into textBlock, one line on screens up to 180 pixels tall and
     * two otherwise. With no lines, the title becomes a banner. The banner spans the full width
     * and pushes y down when the title does not fit, when there is no distance column, or when
     * topPad is positive. Otherwise it starts after the column and y does not move. Returns the y
     * just below the last box drawn.
     */
    private int drawInstruction(Graphics g, String title, String[] lines,
                                int leftOffset, TurnInstruction turn, String distText,
                                TurnInstruction nextTurn) {
        int availableWidth = mapView.width - 10;
        int distWidth = TurnInstruction.measureWidth(distText, lineOffset);
        int textWidth = availableWidth - distWidth;
        int yPos = topMargin;
        int topPad = MathUtil.getZeroOffset();
        if (lines != null) {
            int lineCount = Lightpilot.currentScreen.height <= 180 ? 1 : 2;
            textBlock.setText(lines, textWidth, lineCount);
            textBlock.drawLabel(g, distWidth + 5 + textWidth / 2, yPos);
        } else if (title != null && title.length() > 0) {
            int titleWidth = (WidgetScreen.boldFont.measureWithPadding(title));
            if (titleWidth > textWidth || distWidth == 0
                    || topPad > 0) yPos += drawBanner(g, title, 0);
            else drawBanner(g, title, distWidth);
        }
        // The top offset applies only when nothing has been drawn above and topMargin is 0.
        int padding = yPos == 0 ? topPad : 0;
        if (turn == null) {
            TurnInstruction.drawLargeBox(g, 0, yPos, padding,
                                         leftOffset, distText);
        } else {
            // drawBox returns the box width and height; the width is kept in lineOffset so the
            // next frame measures the distance column consistently.
            int[] sizes = turn.drawBox(g, 0, yPos, padding, false, distText,
                                        lineOffset);
            lineOffset = sizes[0];
            yPos += sizes[1];
            if (nextTurn != null) {
                // The alternative turn's box overlaps the main box by two pixels.
                yPos -= 2;
                sizes = nextTurn.drawBox(g, 0, yPos, 0, true, null, 0);
                yPos += sizes[1];
            }
        }
        return yPos;
    }

    /**
     * The checks run in priority order, so pause is reported even with no GPS. Returning null
     * means no status text is drawn.
     */
    private String getStatusText() {
        PositionTracker gps = Lightpilot.gpsTracker;
        if (navigator.paused) {
            return "Navigasjon satt i pause";
        } else if (gps.isLocked()) {
            return "Ingen GPS Signal";
        } else if (gps.lastPosition.fixType == 4) {
            return "Simulerer posisjon";
        } else if (gps.lastPosition.fixType == 3) {
            return "Demo";
        }
        return null;
    }

    /**
     * Paints the strip layout, or hands everything to paintSideBar. The bottom strip background is
     * drawn first, then the map, badges and subtitle when displayMode is 0, then the
     * state-specific instruction, the optional trip summary and a status message over the map
     * centre.
     */
    public void paint(Graphics g) {
        int screenWidth = getInnerWidth();
        routeArea = null;
        textArea = null;
        if (sidebarMode) {
            paintSideBar(g);
            return;
        }
        g.setColor(Palette.colors[122]);
        g.fillRect(0, guidanceTop, screenWidth, height - guidanceTop + 1);
        if (separatorWidth > 0) {
            int half = separatorWidth / 2;
            MathUtil.drawGradientRect(g, 0, guidanceTop, screenWidth, half,
                                  124, 123);
            MathUtil.drawGradientRect(g, 0, guidanceTop + half, screenWidth,
                                  separatorWidth - half, 123, 124);
            g.setColor(Palette.colors[125]);
            drawForwardArrow(g, screenWidth / 2, guidanceTop + separatorWidth / 2);
        }
        Route route = navigator.getRoute();
        // With no route, the map area is blanked with colour 2 and nothing else is drawn.
        if (route == null) {
            g.setColor(Palette.colors[2]);
            g.fillRect(0, topMargin, screenWidth, guidanceTop - topMargin);
            return;
        }
        int distance = navigator.getDistance();
        int state = navigator.getState();
        TurnInstruction nextTurn = navigator.getNextTurn();
        GpsFix position = null;
        PositionTracker gps = Lightpilot.gpsTracker;
        int paintBottom = height - reservedHeight;
        boolean showStatus = true;
        String distText = MathUtil.formatDistance(distance);
        if (Settings.displayMode == 0) {
            // Behind a modal overlay only the map background is filled, and showStatus stays true.
            if (Lightpilot.overlay != null && Lightpilot.overlay.modal) {
                mapView.fillBackground(g);
            } else {
                showStatus = mapView.paint(g, position);
            }
            if (Settings.viewMode == 1 && separatorWidth == 0) {
                g.setColor(Palette.colors[127]);
                g.drawLine(0, guidanceTop - 1, screenWidth, guidanceTop - 1);
            }
            int textHeight = WidgetScreen.textFont.lineHeight + 1;
            int padding = 5;
            int centerY = guidanceTop - textHeight - 4;
            // The subtitle callout sits just above the guidance strip, and the traffic badge is
            // placed above it at centerY minus 6.
            if (state == 3 && Settings.showSubtitle) {
                String subtitle = navigator.getSubtitle();
                int maxWidth = screenWidth - 20;
                textArea = WidgetScreen.textFont.drawCallout(g, subtitle,
                                                             screenWidth / 2, guidanceTop - 1, 
							     true, maxWidth);
            }
            TrafficMessage guidanceMsg = route.getTrafficMessage();
            if (guidanceMsg != null) {
                routeArea = guidanceMsg.drawBadge(g, 0, centerY - padding - 1,
                                                  badgeOffset);
                badgeOffset = routeArea.x;
            } else {
                badgeOffset = 0;
            }
            if (Settings.showSpeed) {
                MathUtil.drawTrafficBadge(g, gps.lastPosition.speed, mapView.width,
                                     centerY - padding - 1);
            }
        }
        // States 0 and 1 blank the map area just painted and return before the summary and status.
        // In states 2 and 4, a distance below 10 shows the compass direction of the target point
        // plus any subtitle; otherwise "Følg pekeren" is shown with the pointer offset.
        switch (state) {
        case 0:
        case 1:
            g.setColor(Palette.colors[2]);
            g.fillRect(0, topMargin, screenWidth, guidanceTop - topMargin);
            return;
        case 2:
        case 4:
            if (distance < 10) {
                String text = MathUtil.compassPoint(navigator
                                  .getPointBearing());
                String subtitle = navigator.getSubtitle();
                if (subtitle != null) text += ": " + subtitle;
                this.drawBanner(g, text, 0);
                break;
            }
            int pointerOffset = navigator.getPointerOffset();
            this.drawInstruction(g, "Følg pekeren", null, pointerOffset, null,
                                 distText, null);
            break;
        case 3:
            // The alternative turn's box appears only after the first alert of the step has set
            // pendingAlert.
            TurnInstruction altTurn = (alternativeTurn != null && pendingAlert) ? alternativeTurn
                                      : null;
            this.drawInstruction(g, nextTurn.name,
                                 navigator.getInstructionLines(), 0, nextTurn, distText,
                                 altTurn);
            position = navigator.paused ? gps.lastPosition : navigator
                       .getPosition();
            break;
        }
        // The summary row places sprite frames 3, 0 and 1 above distance to goal, remaining
        // duration and arrival time, in three columns at 1/6, 3/6 and 5/6 of the width. For a
        // width of 240 the columns are at x = 40, 120 and 200.
        if (Settings.viewMode != 0) {
            Image headers = MathUtil.loadImage(Palette.nightMode 
					       ? "/guidanceHeaders_n.png" : "/guidanceHeaders.png");
            int spriteHeight = headers.getHeight();
            int spriteWidth = headers.getWidth() / 4;
            int col1 = screenWidth * 1 / 6;
            int col2 = screenWidth * 3 / 6;
            int col3 = screenWidth * 5 / 6;
            int textY = paintBottom
                        - MathUtil.fontHeight(1);
            int spriteY = textY - spriteHeight - 5 - 1;
            MathUtil.drawAnimationFrame(g, headers, 3, spriteWidth, 0,
                                col1 - spriteWidth / 2, spriteY, 0);
            MathUtil.drawAnimationFrame(g, headers, 0, spriteWidth, 0,
                                col2 - spriteWidth / 2, spriteY, 0);
            MathUtil.drawAnimationFrame(g, headers, 1, spriteWidth, 0,
                                col3 - spriteWidth / 2, spriteY, 0);
            int remaining = navigator.getRemainingTime();
            String goalDistText = MathUtil.formatDistance(navigator
                                                      .getDistanceToGoal());
            String arrivalText = MathUtil.formatTimeOffset(remaining);
            String durationText = MathUtil.formatDuration(remaining, true,
                                                     Graphics.HCENTER);
            MathUtil.drawText(g, goalDistText, col1, textY, Graphics.HCENTER, 
                                      true);
            MathUtil.drawText(g, durationText, col2, textY, Graphics.HCENTER, 
                                      true);
            MathUtil.drawText(g, arrivalText, col3, textY, Graphics.HCENTER, 
                                      true);
        }
        if (showStatus) {
            String statusText = getStatusText();
            if (statusText != null) {
                int cy = topMargin + mapView.height / 2;
                WidgetScreen.textFont.drawOutlinedText(g, statusText, true,
                                                       screenWidth / 2, cy, 146, 145);
            }
        }
    }

    /**
     * Paints the map first, then the subtitle callout. The callout height raises textBottomY so
     * the traffic badge sits above it. The instruction and status follow, then the right panel. In
     * view mode 0, sidebarX equals width minus rightInset, so panelWidth is 0 and no panel shows.
     * In other modes the panel is sideWidth plus 18 wide.
     */
    private void paintSideBar(Graphics g) {
        Route route = navigator.getRoute();
        PositionTracker gps = Lightpilot.gpsTracker;
        if (route == null) return;
        int distance = navigator.getDistance();
        int state = navigator.getState();
        TurnInstruction nextTurn = navigator.getNextTurn();
        GpsFix position = null;
        int padding = 1;
        String distText = MathUtil.formatDistance(distance);
        boolean showStatus = mapView.paint(g, position);
        int textBottomY = height - reservedHeight;
        if (state == 3 && Settings.showSubtitle) {
            String subtitle = navigator.getSubtitle();
            if (subtitle != null && subtitle.length() > 0) {
                int maxWidth = sidebarX - 10;
                Rect calloutRect = WidgetScreen.textFont.drawCallout(g, 
								     subtitle, sidebarX / 2, textBottomY, true, maxWidth);
                textBottomY -= calloutRect != null ? calloutRect.height : 0;
            }
        }
        TrafficMessage guidanceMsg = route.getTrafficMessage();
        if (guidanceMsg != null) {
            routeArea = guidanceMsg.drawBadge(g, 0, textBottomY
                                              - 5 - 1, badgeOffset);
            badgeOffset = routeArea.x;
        } else {
            badgeOffset = 0;
        }
        // States 0 and 1 return before the panel background is filled.
        switch (state) {
        case 0:
        case 1:
            return;
        case 2:
        case 4:
            if (distance < 10) {
                String text = MathUtil.compassPoint(navigator
                                  .getPointBearing());
                String subtitle = navigator.getSubtitle();
                if (subtitle != null) text += ": " + subtitle;
                this.drawBanner(g, text, 0);
                break;
            }
            int pointerOffset = navigator.getPointerOffset();
            this.drawInstruction(g, "Følg pekeren", null, pointerOffset, null,
                                 distText, null);
            break;
        case 3:
            TurnInstruction altTurn = (alternativeTurn != null && pendingAlert) ? alternativeTurn
                                      : null;
            this.drawInstruction(g, nextTurn.name,
                                 navigator.getInstructionLines(), 0, nextTurn, distText,
                                 altTurn);
            position = navigator.paused ? gps.lastPosition : navigator
                       .getPosition();
        }
        if (showStatus) {
            String statusText = getStatusText();
            if (statusText != null) {
                int cy = topMargin + mapView.height / 2;
                WidgetScreen.textFont.drawOutlinedText(g, statusText, true,
                                                       sidebarX / 2, cy, 146, 145);
            }
        }
        if (separatorWidth > 0) {
            MathUtil.drawSineShade(g, sidebarX, 0, 
					  separatorWidth, height, Palette.colors[124],
					  Palette.colors[123]);
            g.setColor(Palette.colors[125]);
            drawBackArrow(g, sidebarX + separatorWidth / 2, height / 2);
        }
        int panelWidth = width - sidebarX - rightInset - separatorWidth;
        int panelCenterX = sidebarX + separatorWidth + panelWidth / 2;
        g.setColor(Palette.colors[122]);
        g.fillRect(sidebarX + separatorWidth, 0, panelWidth, height);
        // Builds the summary stack from the bottom up: speed, icon 2, goal distance, icon 3,
        // arrival time, icon 1, duration, icon 0. Each step up is the sprite height plus 5, or a
        // text line plus 10.
        if (Settings.viewMode != 0) {
            Image icons = MathUtil
                          .loadImage(Palette.nightMode ? "/guidanceIcons_n.png"
                                     : "/guidanceIcons.png");
            int spriteHeight = icons.getHeight();
            int spriteWidth = icons.getWidth() / 4;
            int lineHeight = MathUtil.fontHeight(1);
            int bottomY = height - reservedHeight;
            int iconX = panelCenterX - spriteWidth / 2;
            String speedText = MathUtil.formatSpeed(navigator
                                .getPosition().speed, false, false);
            int speedY = bottomY - (lineHeight + 5);
            MathUtil.drawText(g, speedText, panelCenterX, speedY,
                                      Graphics.HCENTER, true);
            int iconY = speedY - (spriteHeight + 5);
            MathUtil.drawAnimationFrame(g, icons, 2, spriteWidth, 0, iconX, iconY, 0);
            String goalDistText = MathUtil.formatDistance(navigator
                                                      .getDistanceToGoal());
            // Only the number is kept, the text before the first space. For example, "12 km"
            // becomes "12", which keeps it within the narrow panel.
            int spaceIdx = goalDistText.indexOf(' ');
            if (spaceIdx != -1) goalDistText = goalDistText.substring(0,
                                               spaceIdx);
            int destY = iconY - (lineHeight + 10);
            MathUtil.drawText(g, goalDistText, panelCenterX, destY,
                                      Graphics.HCENTER, true);
            int timeIconY = destY - (spriteHeight + 5);
            MathUtil.drawAnimationFrame(g, icons, 3, spriteWidth, 0, iconX, timeIconY, 0);
            int remaining = navigator.getRemainingTime();
            String arrivalText = MathUtil.formatTimeOffset(remaining);
            int timeY = timeIconY - (lineHeight + 10);
            MathUtil.drawText(g, arrivalText, panelCenterX, timeY,
                                      Graphics.HCENTER, true);
            int distIconY = timeY - (spriteHeight + 5);
            MathUtil.drawAnimationFrame(g, icons, 1, spriteWidth, 0, iconX, distIconY, 0);
            String durationText = MathUtil.formatDuration(remaining, true,
                                                     Graphics.HCENTER);
            int durationY = distIconY - (lineHeight + 10);
            MathUtil.drawText(g, durationText, panelCenterX, durationY,
                                      Graphics.HCENTER, true);
            MathUtil.drawAnimationFrame(g, icons, 0, spriteWidth, 0, iconX, durationY
                                - (spriteHeight + 5), 0);
        }
    }

    /**
     * Draws a small arrow hint next to the menu icon. In a bottom reserved bar it goes 10 pixels
     * left of the centred icon; in a right inset it goes 10 pixels below it. With neither, nothing
     * is drawn.
     */
    public void paintForeground(Graphics g) {
        g.setColor(Palette.colors[226]);
        int arrowX, arrowY;
        if (reservedHeight > 0) {
            Image menuIcon = MathUtil.loadImage("/menuIcon_menu.png");
            int iconWidth = menuIcon.getWidth();
            arrowX = (width - iconWidth) / 2 - 10;
            arrowY = height - reservedHeight / 2;
        } else if (rightInset > 0) {
            Image menuIcon = MathUtil.loadImage("/menuIcon_menu.png");
            int iconHeight = menuIcon.getHeight();
            arrowX = width - rightInset / 2;
            arrowY = (height + iconHeight) / 2 + 10;
        } else {
            return;
        }
        if (sidebarMode) {
            drawBackArrow(g, arrowX, arrowY);
        } else {
            drawForwardArrow(g, arrowX, arrowY);
        }
    }

    /**
     * A three-column triangle up to five pixels tall. Its narrow end is on the left in view mode 0
     * and on the right otherwise.
     */
    private void drawBackArrow(Graphics g, int x, int y) {
        if (Settings.viewMode == 0) {
            g.drawLine(x - 1, y, x - 1, y);
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x + 1, y - 2, x + 1, y + 2);
        } else {
            g.drawLine(x - 1, y - 2, x - 1, y + 2);
            g.drawLine(x, y - 1, x, y + 1);
            g.drawLine(x + 1, y, x + 1, y);
        }
    }

    /**
     * A three-row triangle up to five pixels wide. It points up in view mode 0 and down otherwise.
     */
    private void drawForwardArrow(Graphics g, int x, int y) {
        if (Settings.viewMode == 0) {
            g.drawLine(x, y - 1, x, y - 1);
            g.drawLine(x - 1, y, x + 1, y);
            g.drawLine(x - 2, y + 1, x + 2, y + 1);
        } else {
            g.drawLine(x - 2, y - 1, x + 2, y - 1);
            g.drawLine(x - 1, y, x + 1, y);
            g.drawLine(x, y + 1, x, y + 1);
        }
    }

    /**
     * When oldState is greater than newState, pendingAlert is set, and alertActive becomes true if
     * the close turn condition already holds, so that turn is not voiced again. Here the
     * multiplier is speed*13/100; for example, 50 from getSpeed gives 65. Otherwise the turn and
     * pending flags are cleared for the new step. Both paths then reset lineOffset and re-evaluate
     * the alternative turn.
     */
    public void updateRouteState(int oldState, int newState) {
        if (oldState > newState) {
            int distance = navigator.getDistance();
            int speed = navigator.getSpeed() * 10;
            pendingAlert = true;
            int result = checkTurnAlert(distance, speed, speed * 13 / 100,
                                        navigator.getNextTurn());
            alertActive = (result != -1);
        } else {
            pendingAlert = false;
            alertActive = false;
            int currentStep = navigator.getCurrentStep();
            Route route = navigator.getRoute();
            // Before the next turn, the previous segment's speed is checked. Below 71, alerted
            // starts true, which suppresses the proximity alert for this step. This reads segment
            // index - 1, so it expects the current step not to be the first segment.
            alerted = route.getSegment(route.indexOfStep(currentStep)
                                       - 1).speed < 71;
        }
        lineOffset = 0;
        alternativeTurn = null;
        TurnInstruction alt = navigator.getUpcomingTurn();
        if (alt != null
                && isAlternativeValid(alt, navigator.getUpcomingDistance())) {
            alternativeTurn = alt;
        }
    }

    /**
     * Keeps an alternative turn only when it is near enough. The limit is 200 for a motorway turn,
     * 150 for code 32, and 80 otherwise or for null. For example, a motorway turn 180 away is
     * kept, while an ordinary turn 100 away is dropped.
     */
    private boolean isAlternativeValid(TurnInstruction alt, int distance) {
        if (alt == null) return distance < 80;
        if (alt.isMotorway()) return distance < 200;
        if (alt.getCode() == 32) return distance < 150;
        return distance < 80;
    }

    /**
     * Shortens the distance by the turn's announce distance times the speed factor, then checks
     * fixed windows. Metric windows are 1000 to 1099 and 1500 to 1599. In imperial units the
     * window is 1760 to 1859 yards, where 1760 yards is one mile. The adjusted distance in metres
     * is returned. For example, 1100 with an announce distance of 10 and factor 6 gives 1040,
     * which is returned.
     */
    private int checkSpeedWindow(int distance, int speedFactor,
                                 TurnInstruction turn) {
        int delta = alerter.getTurnDistance(turn, true, false)
                    * speedFactor;
        distance -= delta;
        if (Settings.imperialUnits) {
            // same window measured in yards
            int scaled = distance * 1094 / 1000;
            if (scaled >= 1760 && scaled < 1860) return distance;
            return -1;
        } else if ((distance >= 1500 && distance < 1600)
                   || (distance >= 1000 && distance < 1100)) {
            return distance;
        }
        return -1;
    }

    /**
     * Uses the alternative turn's announce distance when one is set. It fires when the adjusted
     * distance is below 700 and at most 100 + 4.5 × speed, with speed being the navigator speed.
     * For example, at 50 the limit is 325; at 200 the 700 cap applies. Negative distances also
     * match.
     */
    private int checkDistanceAlert(int distance, int speed, int speedFactor,
                                   TurnInstruction turn) {
        int turnDist = alerter.getTurnDistance(turn, true, false);
        if (alternativeTurn != null) {
            turnDist = alerter.getTurnDistance(alternativeTurn, false,
                                               true);
        }
        distance -= turnDist * speedFactor;
        int speedDiv = speed / 10;
        if (distance < 700) {
            if (distance * 10 <= 1000 + 45 * speedDiv) {
                return distance;
            }
        }
        return -1;
    }

    /**
     * Fires close to the turn: the adjusted distance must be below 100 and at most 10 + 0.4 ×
     * navigator speed. For example, at speed 50 it fires at 30 or less.
     */
    private int checkTurnAlert(int distance, int speed, int speedFactor,
                               TurnInstruction turn) {
        int turnDist = alerter.getTurnDistance(turn, false, false);
        if (alternativeTurn != null) {
            turnDist = alerter.getTurnDistance(alternativeTurn, false,
                                               true);
        }
        distance -= turnDist * speedFactor;
        int speedDiv = speed / 10;
        if (distance < 100) {
            if (distance * 10 <= 100 + 4 * speedDiv) return distance;
        }
        return -1;
    }

    /**
     * segments are the route's visible items, handed to startRoute whenever the route is
     * recomputed. Commands not handled here go to BaseScreen.onCommand.
     */
    public void onCommand(short action) {
        Route route = navigator.getRoute();
        Vector segments = (route != null) ? route.getVisibleItems() : null;
        switch (action) {
        case 0:
            // In state 5 the stop key just returns to screen 0; otherwise the user is asked to
            // confirm, and a yes answer sends command 113.
            if (navigator.getState() == 5) {
                Lightpilot.openScreen(0);
                break;
            }
            this.onCommand((short) 32);
            break;
        case 13:
            if (route != null) {
                ItemDetailScreen.showItem(route.getLastItem(), true, 2);
            }
            break;
        case 16:
            Lightpilot.gpsTracker.startDriveThread();
            break;
        case 32:
            Lightpilot.showOverlay(new PopupDialog("Stopp navigasjon",
                                                   "Vil du avbryte den pågående navigasjonen?",
                                                   "Ja", "Nei", this, (short) 113,
                                                   (short) -1, (short) -1, null));
            break;
        case 67:
            mapView.toggleNorthUp();
            this.refreshDisplay(false);
            break;
        case 90:
            SearchResultScreen resultScreen = (SearchResultScreen) Lightpilot
                                              .getScreen(9);
            if (route != null) {
                ResultGroup summary = route.pois;
                // An empty or missing POI group shows a message instead of opening the empty
                // result list.
                if (summary == null || summary.size() <= 0) {
                    Lightpilot.showMessage("Liste POI",
                                           "Ingen POIer ble funnet.", null);
                    break;
                }
                summary.setSortOrder(1);
                resultScreen.showSearch(summary);
                Lightpilot.goToScreen(9, true);
            }
            break;
        case 91:
            if (route != null) {
                TrafficReport trafficReport = route.traffic;
                if (trafficReport != null
                        && trafficReport.getCount() > 0) {
                    // A single traffic message opens directly in detail view; several open as a
                    // list on screen 18.
                    if (trafficReport.getCount() == 1) {
                        ItemDetailScreen.showTrafficMessage(trafficReport.messageAt(0), true);
                    } else {
                        resultScreen = (SearchResultScreen) Lightpilot
                                       .getScreen(18);
                        resultScreen.showTraffic(trafficReport);
                        Lightpilot.goToScreen(18, true);
                    }
                }
            }
            break;
        case 92:
            // The Graphics colours come from Palette, so the display is refreshed and a GPS update
            // is requested to repaint with the new set.
            Settings.toggleNightMode();
            this.refreshDisplay(false);
            Lightpilot.gpsTracker.requestUpdate();
            break;
        case 113:
            // When there is a route and a positive average speed, guidance ends through
            // Guidance.setState. Otherwise, the recording is reset if both settings are on, and
            // screen 0 opens. The route is cancelled in both cases.
            if (route != null
                    && PositionTracker.getAverageSpeed() > 0) {
                Guidance.show(false, true);
                Lightpilot.hideOverlay();
            } else {
                if (Settings.tripReportActive && Settings.tripReportAutoStop) {
                    PositionTracker.resetRecording();
                }
                Lightpilot.openScreen(0);
                Lightpilot.hideOverlay();
            }
            navigator.cancelRoute(false);
            break;
        case 149:
            RoutePlanScreen.openScreen(true);
            break;
        case 158:
            NearbySearchScreen.open(0, null, null, "Finn nær meg");
            break;
        case 600:
            // Recomputes with the current route type, so it needs a route.
            navigator.startRoute(segments, route.routeType,
                                 true);
            break;
        case 601:
            // Pausing silences voiced alerts and makes the map and paint use the raw GPS fix.
            navigator.paused = true;
            this.refreshDisplay(false);
            break;
        case 602:
            navigator.paused = false;
            this.refreshDisplay(false);
            break;
        case 603:
            MapScreen2 mapScreen = (MapScreen2) Lightpilot.getScreen(3);
            mapScreen.showRouteResult(route);
            break;
        case 604:
            Lightpilot.goToScreen(37, true);
            break;
        case 610:
            // Commands 610 to 616 restart guidance over the same segments with route types 0 to 5
            // and 7.
            navigator.startRoute(segments, 0, true);
            break;
        case 611:
            navigator.startRoute(segments, 1, true);
            break;
        case 612:
            navigator.startRoute(segments, 2, true);
            break;
        case 613:
            navigator.startRoute(segments, 3, true);
            break;
        case 614:
            navigator.startRoute(segments, 4, true);
            break;
        case 615:
            navigator.startRoute(segments, 5, true);
            break;
        case 616:
            navigator.startRoute(segments, 7, true);
            break;
        case 900:
            Lightpilot.openScreen(0);
            break;
        default:
            super.onCommand(action);
        }
    }
}
