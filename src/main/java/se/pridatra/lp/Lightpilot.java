/*
 * Acts as the application's entry point and as a static hub that all screens share. startApp shows
 * a splash screen and runs initialize, which sets up the record stores, settings, fonts, the main
 * canvas, the first screen, GPS, alerts, an SMS listener and a key-repeat thread. Screens are
 * built lazily by index and cached; goToScreen, popScreen and popToScreen push, prune and unwind a
 * fixed-size stack of screen indexes. At most one overlay menu, guarded by overlayLock, sits above
 * the current screen and gets keys before it. Position fixes enter through deliverPosition, which
 * drives the navigation context, backlight control and periodic position reports.
 */
package se.pridatra.lp;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.gui.TiledMapFrame;
import se.pridatra.lp.gui.RouteTextScreen;
import se.pridatra.lp.gui.SettingsMenuScreen;
import se.pridatra.lp.gui.SpeedCompassScreen;
import se.pridatra.lp.gui.SearchResultScreen;
import se.pridatra.lp.gui.PositionSearchScreen;
import se.pridatra.lp.gui.NearbySearchScreen;
import se.pridatra.lp.gui.ConnectingPopup;
import se.pridatra.lp.gui.TripReportScreen;
import se.pridatra.lp.gui.RoutePlanScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.FontRenderer;
import se.pridatra.lp.gui.LicenseActivationForm;
import se.pridatra.lp.gui.PopupDialog;
import se.pridatra.lp.gui.MapSettingsForm;
import se.pridatra.lp.gui.ZoomMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.gui.MainMenu;
import se.pridatra.lp.gui.NavigationSettings;
import se.pridatra.lp.gui.Guidance;
import se.pridatra.lp.gui.BaseMenu;
import se.pridatra.lp.gui.WeatherForm;
import se.pridatra.lp.gui.SearchForm;
import se.pridatra.lp.gui.ReportSettingsForm;
import se.pridatra.lp.gui.SearchMenuForm;
import se.pridatra.lp.gui.GpsScreen;
import se.pridatra.lp.gui.PopupScreen;
import se.pridatra.lp.gui.DisplaySettingsScreen;
import se.pridatra.lp.gui.ServicesScreen;
import se.pridatra.lp.gui.FavouritesScreen;
import se.pridatra.lp.gui.MapScreen2;
import se.pridatra.lp.gui.CrossStreetSearchScreen;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.gui.FavouriteEditForm;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.GpsScreen2;
import se.pridatra.lp.gui.SpeedAlertScreen;
import se.pridatra.lp.gui.SplashCanvas;
import se.pridatra.lp.gui.AddressSearchForm;
import se.pridatra.lp.gui.SubscriptionScreen;
import se.pridatra.lp.gui.WebPortalScreen;
import se.pridatra.lp.gui.EventDispatcher;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.Alerter;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.ValueListener;

public class Lightpilot extends MIDlet implements Runnable, MessageListener
{
    /**
     * Assigned in initialize and shown in the about panel.
     */
    public static String appVersion = null;
    /**
     * Slot 0 is the main store and slot 1 the second store. A slot is null while its store is
     * closed, and getRecordStore reopens it on demand.
     */
    private static RecordStore[] recordStores = new RecordStore[2];
    public static Object startupLock = new Object();
    /**
     * Every read and write of the record stores runs under this lock, so the lazy reopen and the
     * close-after-write never interleave between threads.
     */
    public static Object recordLock = new Object();
    /**
     * Caps the "no access to memory" popup at three per run, so repeated storage failures don't
     * bury the user in dialogs.
     */
    private static int recordErrorCount = 0;
    /**
     * Cache indexed by screen number; getScreen fills it and destroyApp clears it.
     */
    private static BaseScreen[] screens = new BaseScreen[41];
    public static MainCanvas mainCanvas = null;
    private static TextInputScreen notice = null;
    /**
     * The single overlay, if any. While it is non-null, run sends keys to it instead of to
     * currentScreen.
     */
    public static BaseMenu overlay = null;
    public static Object overlayLock = new Object();
    /**
     * Set by switchScreen to the screen that was current before each switch.
     */
    public static BaseScreen previousScreen = null;
    public static BaseScreen currentScreen = null;
    /**
     * Set to -1 when an overlay opens, to 1 by goToScreen and to 3 by popScreen.
     */
    public static int navState = -1;
    /**
     * Stack of screen indexes used for back navigation. Only the first historyDepth entries are
     * live.
     */
    private static int[] screenHistory = new int[12];
    private static int historyDepth = 0;
    public static Lightpilot instance = null;
    public static EventDispatcher dispatcher = null;
    public static PositionTracker gpsTracker = null;
    public static Context navigator = null;
    public static Alerter alerter = null;
    /**
     * lastInteractionTime drives the 60-second backlight timeout. lastActivityTime drives isActive
     * and is also refreshed by fixes that arrive while the canvas is shown.
     */
    public static long lastInteractionTime = 0L;
    public static long lastActivityTime = 0L;
    /**
     * Time of the last reported position; deliverPosition compares it with
     * Settings.reportInterval.
     */
    public static long lastDeliveryTime = 0L;
    public static GpsFix lastSentPosition = null;
    public static boolean paused = false;
    public static boolean exiting = false;
    public static MessageConnection smsConnection = null;
    /**
     * The key that run should deliver and repeat, or -1 when none is pending. Showing or closing
     * an overlay and switching screens reset it to -1.
     */
    public static int pendingKey = -1;
    public static int keyCopy = -1;
    /**
     * Counts run's wakeups for the pending key. A value above 1 marks the delivery as a repeat,
     * and a value of 1 selects the longer first repeat delay.
     */
    public static int keyTicks = 0;
    public static long keyPressTime = 0L;
    public static Object imageLock = new Object();
    /**
     * Time at which controlLights last set the backlight to level 100.
     */
    private static long lightOnTime = 0L;
    public static int counter = 0;
    /**
     * Latest state passed to signalWake; controlLights also reads it as a reason to keep the
     * lights on.
     */
    private static boolean lightsKeepOn = false;
    /**
     * When non-null, signalWake and destroyApp notify it.
     */
    private static Thread wakeThread = null;
    /**
     * Set and cleared by controlLights; it takes part in deciding whether the backlight is
     * refreshed.
     */
    public static boolean lightsActive = false;
    public static String platform = null;
    public static boolean optionFlag = false;
    public static boolean featureFlag = false;
    public static boolean isE70Device = false;
    public static boolean isHtcTouch = false;
    public static boolean isSamsungI550 = false;
    /**
     * Counts licence-activation prompts (command 68). From the fourth prompt on, the dialog's
     * first command is 100 instead of 44.
     */
    public static int confirmCount = 0;
    public Display display = null;
    private SplashCanvas splash = null;
    public static final String nullText = null;
    public static final String nullLabel = null;

    /**
     * Goes through currentScreen rather than the mainCanvas field, so a screen must already be
     * current; before the first switchScreen this throws.
     */
    public static MainCanvas getMainCanvas()
    {
        return currentScreen.parent;
    }

    /**
     * A null display means first launch, which shows the splash and runs initialize. Later calls
     * come after a pause and only repaint.
     */
    public void startApp()
    {
        Lightpilot.paused = false;
        if (display == null)
        {
            // Failures while showing the splash are swallowed, so initialize still runs without
            // it.
            try
            {
                instance = this;
                exiting = false;
                display = Display.getDisplay(this);

                splash = new SplashCanvas();
                MathUtil.attachCanvas(splash, "Nordvei Navigator");

                splash.setFullScreenMode(true);
                display.setCurrent(splash);

                splash.repaint();
                MathUtil.attachCanvas(splash);
            }
            catch (Throwable t)
            {
            }
            initialize();
        }
        else
        {
            Lightpilot.logError("start", null);

            getMainCanvas().repaint();
        }
    }

    public void initialize()
    {
        // Start time, used at the end to keep the splash up for at least two seconds.
        long time = System.currentTimeMillis();
        try
        {
            dispatcher = new EventDispatcher();
            platform = System.getProperty("microedition.platform");
            if (platform != null)
            {
                if (platform.indexOf("E70") != -1)
                    isE70Device = true;

                if (platform.indexOf("HTC Touch Diamond P3700") != -1)
                    isHtcTouch = true;

                if (platform.indexOf("SGH-i550") != -1)
                    isSamsungI550 = true;
            }

            try
            {
                // The second argument creates the store if it does not exist. The store is padded
                // to ten records because writeRecord uses setRecord, which needs the record ID to
                // exist already.
                recordStores[0] = RecordStore.openRecordStore("Gule Sider 1880 Navigasjon", true);
                if (recordStores[0].getNumRecords() < 10)
                {
                    int i;
                    byte[] dummy = new byte[1];
                    for (i = 0; i < 10; i++)
                    {
                        // Zero-length placeholders; readRecord reports any record of length 0 or 1
                        // as null.
                        recordStores[0].addRecord(dummy, 0, 0);
                    }
                }

                // The second store holds IDs 1 and 2, reached as indexes 257 and 258 through
                // readRecord and writeRecord.
                recordStores[1] = RecordStore.openRecordStore("Gule Sider 1880 NavigasjonK", true);
                if (recordStores[1].getNumRecords() < 2)
                {
                    int i;
                    byte[] dummy = new byte[1];
                    for (i = 0; i < 2; i++)
                    {
                        recordStores[1].addRecord(dummy, 0, 0);
                    }

                    // A freshly created second store is seeded from the first: record 1 is copied
                    // to index 257 and record 8 to index 258.
                    byte[] data = readRecord(1);
                    if (data != null) writeRecord(257, data, true);
                    data = readRecord(8);
                    if (data != null) writeRecord(258, data, true);
                }
                else
                {
                    byte[] data = readRecord(257);
                    if (data == null)
                    {
                        data = readRecord(1);
                        if (data != null) writeRecord(257, data, true);
                    }

                    data = readRecord(1);
                    if (data == null)
                    {
                        data = readRecord(8);
                        if (data != null) writeRecord(1, data, true);
                    }
                }
            }
            catch (Exception ex)
            {
            }

            // The build number inside this string, 21944, is the same constant compared against
            // Settings.savedBuild below.
            appVersion = "2.1(21944)";

            byte[] data = readRecord(4);
            // Defaults are applied first, so a missing record keeps them. A failing load is logged
            // and startup goes on.
            Settings.resetDefaults();
            if (data != null)
            {
                try
                {
                    Settings.load(data);
                }
                catch (Exception ex1)
                {
                    logMessage("Settings: " + ex1);
                }
            }
            // On first run, records 257, 1, 8, 2 and 3 are overwritten with a single zero byte.
            // readRecord returns such a record as null, so this empties them.
            if (Settings.isFirstRun())
            {
                byte[] dummy = { 0 };
                writeRecord(257, dummy, true);
                writeRecord(1, dummy, true);
                writeRecord(8, dummy, true);
                writeRecord(2, dummy, true);
                writeRecord(3, dummy, true);
            }
            // The day or night palette is chosen from the loaded night-mode setting before any
            // screen is drawn.
            Palette.active = (Settings.nightMode) ? Palette.night : Palette.day;
            Palette.colors = Palette.active;
            Palette.nightMode = Settings.nightMode;
            // A saved build below the current one is cleared. For example, a savedBuild of 21000
            // becomes 0 with an empty name, while a value of 0 or one above 21944 is kept.
            if (Settings.savedBuild > 0 && 21944 > Settings.savedBuild)
            {
                Settings.savedBuild = 0;
                Settings.savedBuildName = "";
            }
        }
        catch (Exception ex1)
        {
        }

        // Must run before any screen is created, because the screens size themselves from the
        // fonts and heights set here.
        initLayout();

        try
        {
            lastInteractionTime = System.currentTimeMillis();
            lastActivityTime = lastInteractionTime;
            mainCanvas = new MainCanvas(true);
            // Passes false so the splash stays on the display until the wait below has finished.
            switchScreen(0, false);

            // There are three startup paths. If the stored state fails to load, the terms flag is
            // cleared and saved and the licence form opens. If the terms are not accepted, a
            // loading dialog fetches them for screen 0. Otherwise the favourites screen requests
            // its data.
            if (!RequestLoader.loadStoredState())
            {
                Settings.termsAccepted = false;
                saveSettings();
                LicenseActivationForm.show(false,
                                           false);
            }
            else if (!Settings.termsAccepted)
            {
                createDialog("Henter data",
                             RequestLoader.createEulaRequest(getScreen(0)), false,
                             (short) -1, null);
            }
            else
            {
                ((FavouritesScreen) getScreen(2)).requestData(true,
                                                                 false);
            }

            navigator = new Context();
            alerter = Alerter.getInstance();
            alerter.start((byte) 40, (byte) 1);

            try
            {
                // gpsTracker is assigned before initProvider. If only the provider setup throws,
                // the tracker object stays set; either way the error is logged and startup goes
                // on.
                gpsTracker = new PositionTracker();
                gpsTracker.initProvider();
            }
            catch (Throwable e)
            {
                Lightpilot.logError("GPS", e);
            }

            // Starts the key-repeat loop in run. It waits on this instance until it is notified.
            new Thread(this).start();

            try
            {
                // Incoming SMS on port 12105 call notifyIncomingMessage. If the connection fails,
                // it is logged and the app runs without SMS.
                smsConnection = (MessageConnection) Connector.open("sms://:12105");
                smsConnection.setMessageListener(this);
            }
            catch (Exception e)
            {
                Lightpilot.logError("SMS", e);
            }

            currentScreen.refreshDisplay(false);

            // The resume prompt names the last destination of the saved route and sends 76 for yes
            // and 77 for no to screen 0. If an overlay is already open, 77 is sent directly, the
            // same as answering no.
            if (Settings.savedRoute != null)
            {
                if (overlay == null)
                {
                    String message = MathUtil.fillPlaceholder(
                        "Vil du gjenoppta tidligere rute til '%1'?",
                        ((Destination) Settings.savedRoute.elementAt(
                            Settings.savedRoute.size() - 1)).getName());
                    showOverlay(new PopupDialog("Navigere", message, "Ja", "Nei",
                                                getScreen(0),
                                                (short) 76,
                                                (short) 77,
                                                (short) 77, null));
                }
                else getScreen(0).onCommand((short) 77);
            }

            // keep the splash screen visible for at least two seconds
            long remaining = 2000 - (System.currentTimeMillis() - time);
            // Waits on this instance, so the notify on instance in destroyApp cuts the delay
            // short.
            if (remaining > 0L)
            {
                try
                {
                    synchronized (this)
                    {
                        this.wait(remaining);
                    }
                }
                catch (Exception ex1)
                {
                }
            }

            // Only now is the splash replaced by the main canvas and released.
            instance.display.setCurrent(mainCanvas);
            splash.clearImage();
            splash = null;

        }
        catch (Exception ex1)
        {
            // If startup fails partway, a canvas is made if needed, screen 0 is forced onto the
            // display and the error is shown to the user.
            if (mainCanvas == null)
                mainCanvas = new MainCanvas(true);
            switchScreen(0, true);
            Lightpilot.showMessage("Init 2", ex1.toString(), null);
            Lightpilot.logError("init2", ex1);
        }
    }

    public void pauseApp()
    {
        Lightpilot.paused = true;
        Lightpilot.logError("pauseApp", null);
    }

    /**
     * Clears savedRoute before saving, so a normal exit does not bring up the resume prompt on the
     * next start. Errors in the first block are logged and the record stores are still closed in
     * the second.
     */
    public void destroyApp(boolean unconditional)
    {
        try
        {
            MapScreen2 mapScreen = (MapScreen2) screens[3];

            if (mapScreen != null)
                mapScreen.onEnter();
            Settings.savedRoute = null;
            Lightpilot.saveSettings();
            display = null;
            if (gpsTracker != null)
                gpsTracker.stop();
            if (dispatcher != null)
                dispatcher.shutdown();
            if (alerter != null)
                alerter.stop();
            for (int i = 0; i < screens.length; i++)
                screens[i] = null;
            if (smsConnection != null)
                smsConnection.close();
            // Setting exiting and then notifying instance stops run at its next check and also
            // ends the splash wait in initialize.
            exiting = true;
            synchronized (Lightpilot.instance)
            {
                Lightpilot.instance.notify();
            }
            if (wakeThread != null)
            {
                synchronized (wakeThread)
                {
                    wakeThread.notify();
                }
            }
        }
        catch (Exception ex1)
        {
            Lightpilot.logError("destroyApp1", ex1);
        }
        try
        {
            // Closing the stores and nulling each slot leaves getRecordStore able to reopen them
            // if storage is touched again.
            if (recordStores[0] != null)
            {
                recordStores[0].closeRecordStore();
                recordStores[0] = null;
            }
            if (recordStores[1] != null)
            {
                recordStores[1].closeRecordStore();
                recordStores[1] = null;
            }
            mainCanvas = null;
            notice = null;
            overlay = null;
            currentScreen = null;
            instance = null;
            dispatcher = null;
            gpsTracker = null;
            navigator = null;
            alerter = null;
            wakeThread = null;
        }
        catch (Exception ex1)
        {
            Lightpilot.logError("destroyApp", ex1);
        }
    }

    /**
     * Runs on the messaging thread and does not read the message. It posts command 902 to screen 0
     * with a 10 ms delay, leaving the handling to the dispatcher.
     */
    public void notifyIncomingMessage(MessageConnection conn)
    {
        dispatcher.postDelayed(10L, (short) 902, getScreen(0));
    }

    /**
     * Resets both idle timers and asks the GPS tracker to start its provider. A failure there is
     * logged, not thrown.
     */
    public static final void markActivity()
    {
        lastInteractionTime = System.currentTimeMillis();
        lastActivityTime = lastInteractionTime;
        if (gpsTracker != null)
        {
            try
            {
                gpsTracker.startProvider();
            }
            catch (Exception ex)
            {
                Lightpilot.logError("activity", ex);
            }
        }
    }

    /**
     * Builds the screen on first request from the mainCanvas field, sizes it to that canvas and
     * caches it. Some classes serve several indexes: SearchResultScreen for 9, 10, 12 and 18, and
     * FavouritesScreen for 2 and 39, each told its own index.
     */
    public static BaseScreen getScreen(int index)
    {
        BaseScreen screen = screens[index];
        if (screen == null)
        {
            MainCanvas parent = mainCanvas;
            switch (index)
            {
            case 0:
                screen = new MainMenu(parent);
                break;
            case 1:
                screen = new AddressSearchForm(parent);
                break;
            case 2:
                screen = new FavouritesScreen(parent, index);
                break;
            case 3:
                screen = new TiledMapFrame(parent);
                break;
            case 4:
                screen = new NavigationScreen(parent);
                break;
            case 5:
                screen = new GpsScreen(parent);
                break;
            case 6:
                screen = new ItemDetailScreen(parent);
                break;
            case 7:
                screen = new FavouriteEditForm(parent);
                break;
            case 8:
                screen = new NearbySearchScreen(parent);
                break;
            case 9:
                screen = new SearchResultScreen(parent, index);
                break;
            case 10:
                screen = new SearchResultScreen(parent, index);
                break;
            case 11:
                screen = new SearchForm(parent);
                break;
            case 12:
                screen = new SearchResultScreen(parent, index);
                break;
            case 13:
                screen = new SpeedCompassScreen(parent);
                break;
            case 14:
                screen = new LicenseActivationForm(parent);
                break;
            case 15:
                screen = new SubscriptionScreen(parent);
                break;
            case 16:
                screen = new GpsScreen2(parent);
                break;
            case 17:
                screen = new Guidance(parent);
                break;
            case 18:
                screen = new SearchResultScreen(parent, index);
                break;
            case 19:
                screen = new ServicesScreen(parent);
                break;
            case 20:
                screen = new ReportSettingsForm(parent);
                break;
            case 21:
                screen = new TripReportScreen(parent);
                break;
            case 22:
                screen = new WeatherForm(parent);
                break;
            case 29:
                screen = new SettingsMenuScreen(parent);
                break;
            case 30:
                screen = new DisplaySettingsScreen(parent);
                break;
            case 31:
                screen = new NavigationSettings(parent);
                break;
            case 32:
                screen = new MapSettingsForm(parent);
                break;
            case 33:
                screen = new SpeedAlertScreen(parent);
                break;
            case 34:
                screen = new PositionSearchScreen(parent);
                break;
            case 35:
                screen = new SearchMenuForm(parent);
                break;
            case 36:
                screen = new CrossStreetSearchScreen(parent);
                break;
            case 37:
                screen = new RouteTextScreen(parent);
                break;
            case 38:
                screen = new RoutePlanScreen(parent);
                break;
            case 39:
                screen = new FavouritesScreen( parent, index);
                break;
            case 40:
                screen = new WebPortalScreen( parent);
                break;
            }

            screen.setSize(parent.getWidth(), parent.getHeight());
            screens[index] = screen;
        }
        return screen;
    }

    /**
     * Creates a new TextInputScreen on each call, replacing any previous one held in notice.
     */
    public static void showNotice(ValueListener callback, short actionCode, String title,
                                  int options,
                                  int maxLength, String label,
                                  String errorMessage, String value)
    {
        Lightpilot.notice = new TextInputScreen();
        notice.show(callback, actionCode, title, options, maxLength,
                       label, errorMessage, value);
    }

    /**
     * True while the last activity was less than 1,200,000 ms (20 minutes) ago.
     */
    public static boolean isActive()
    {
        return System.currentTimeMillis() - lastActivityTime < 1200000L;
    }

    /**
     * A fix counts as activity only while the canvas is shown. Every fix goes to the navigator and
     * then to the backlight logic.
     */
    public static void deliverPosition(GpsFix fix)
    {
        long currentTime = System.currentTimeMillis();
        try
        {
            if( getMainCanvas().isShown())
                lastActivityTime = currentTime;

            navigator.updatePosition(fix);
            
            updateDisplayState( fix, currentTime);

            // A report needs all of these: a positive finite interval that has elapsed, a usable
            // fix different from the last sent one, and either no earlier report or a move of more
            // than 150. For example, with a 60000 ms interval, a fix 61 s after the last report
            // and 200 away is reported, while one 100 away is skipped. A skipped fix leaves
            // lastDeliveryTime unchanged, so the next fix is tested again.
            if (Settings.reportInterval < Long.MAX_VALUE && Settings.reportInterval > 0L &&
                currentTime > lastDeliveryTime + Settings.reportInterval &&
                fix.hasFix() &&
                !fix.equals(lastSentPosition) &&
                fix.isUsable() &&
                (lastSentPosition == null || fix.distanceTo(lastSentPosition) > 150))
            {
                lastDeliveryTime = currentTime;
                lastSentPosition = fix;
                int speed = 0;
                // Speed is only sent in navigator states 2, 3 and 4; in any other state it is
                // reported as 0.
                int mode = navigator.getState();
                if (mode == 3 ||
                    mode == 4 ||
                    mode == 2)
                {
                    speed = navigator.getSpeed();
                }
                ((GpsScreen) getScreen(5)).addRepPos(fix, speed);
            }
        }
        catch (Exception ex)
        {
            Lightpilot.logError("deliverPos", ex);

        }
        // Outside the try, so the canvas is repainted even when processing the fix failed.
        getMainCanvas().requestRepaint(false, false);
    }

    /**
     * Decides whether the lights should be held on, tells signalWake, then lets controlLights act
     * on the fix. The local currentScreen holds the screen index and shadows the static field.
     */
    private static void updateDisplayState(GpsFix fix, long currentTime)
    {
        int mode = navigator.getState();
        int currentScreen = Lightpilot.getCurrentScreen();
        int modal = (Lightpilot.overlay != null && Lightpilot.overlay.modal) ? 1 : 0;
        boolean wakeLights = false;
        
        // The always-on decision is only made while navigating, on screen 3 or 13, or under a
        // modal overlay; otherwise wakeLights stays false.
        if (navigator.isNavigating() ||
            currentScreen == 3 ||
            currentScreen == 13 ||
            modal != 0)
        {
            // Lights should stay on when always-on is set, an overlay is open, or the mode is 1, 2
            // or 4. In mode 3 they stay on only near a turn (distance under 3000 or time under
            // 500) and while guidance is not paused.
            wakeLights = Settings.backlightAlwaysOn || modal != 0 || Lightpilot.overlay != null ||
                         mode == 1 ||
                         mode == 2 ||
                         mode == 4 ||
                         !navigator.paused && mode == 3 &&
                             (navigator.getDistance() < 3000 ||
                              navigator.getTimeToTurn() < 500);
        }
        Lightpilot.signalWake(wakeLights);
        Lightpilot.controlLights( fix, currentTime);
    }


    /**
     * The backlight is touched only when state is 1 or when more than 10000 ms have passed since
     * it was last set and the fix type is not 2. State is 1 when lightsActive is set and either a
     * user interaction came after the last refresh or lightsKeepOn is set.
     */
    private static void controlLights( GpsFix fix, long currentTime)
    {
        boolean keep = lightsKeepOn;
        int state = (lightsActive && (lightOnTime < lastInteractionTime || keep)) ? 1 : 0;
        if (state != 0 ||
            currentTime - lightOnTime > 10000L &&
            fix.fixType != 2)
        {
            // In the state-0 path without keep-on, setLights is called with level 0 and
            // lightsActive is set, but only on screen 3 or in navigator state 3.
            if (state == 0 && !keep)
            {
                if (Lightpilot.getCurrentScreen() == 3 ||
                    Lightpilot.navigator.getState() == 3)
                {
                    lightsActive = true;
                    DeviceControl.setLights(0, 0);
                }
            }
            else
            {
                try
                {
                    // After 60000 ms without interaction, and unless always-on is set,
                    // lightsActive is cleared. Level 100 is still applied on this pass, and
                    // lightOnTime restarts the 10-second window.
                    if (lightsActive && !Settings.backlightAlwaysOn &&
                        System.currentTimeMillis() - lastInteractionTime >
                        60000L)
                    {
                        lightsActive = false;
                    }
                    DeviceControl.setLights(0, 100);
                    lightOnTime = currentTime;
                }
                catch (Throwable ex)
                {
                    // If the first attempt throws, setLights is tried once more and any second
                    // failure is ignored.
                    try
                    {
                        DeviceControl.setLights(0, 100);
                    }
                    catch (Throwable ex2)
                    {
                    }
                }
            }
        }
    }


    /**
     * Reopens a store that writeRecord closed. Block 0 uses the base name and block 1 the same
     * name with a K suffix, matching initialize. Callers hold recordLock.
     */
    private static RecordStore getRecordStore(int block) throws RecordStoreException
    {
        RecordStore store = recordStores[block];
        if (store == null)
        {
            store = RecordStore.openRecordStore("Gule Sider 1880 Navigasjon" +
                (block == 0 ? "" : "K"), true);
            recordStores[block] = store;
        }
        return store;
    }

    // index / 255 selects the record store, the low byte the record within it
    public static byte[] readRecord(int index)
    {
        byte[] data = null;
        try
        {
            try
            {
                synchronized (recordLock)
                {
                    RecordStore store = getRecordStore(index / 255);
                    data = store.getRecord(index & 0xff);
                    if (data == null || data.length <= 1)
                    {
                        data = null;
                    }
                }
            }
            catch (RecordStoreException rse)
            {
                // The popup's parent is the open PopupScreen's own parent if there is one,
                // otherwise the current overlay. This keeps the chain of popups intact.
                if (currentScreen != null && recordErrorCount < 3)
                {
                    ++recordErrorCount;
                    showMessage("Informasjon",
                                "Ikke tilgang til minnet.\nVennligst kontroller tilgjengelig minne og ev. minnekort.",
                                overlay != null && overlay instanceof PopupScreen ?
                                ((PopupScreen) overlay).parentScreen : overlay);
                }
                // Rethrown only so that the outer handler logs it; the caller still gets null.
                throw rse;
            }
        }
        catch (Exception ex)
        {
            Lightpilot.logError("getSettings " + index, ex);
        }
        return data;
    }

    /**
     * Writes through setRecord, so the record ID must already exist; initialize's padding ensures
     * that. With closeStore true the store is closed and its slot nulled, and the next access
     * reopens it. A null data array fails inside the try and is logged, not thrown.
     */
    public static void writeRecord(int index, byte[] data, boolean closeStore)
    {
        try
        {
            synchronized (recordLock)
            {
                int block = (index / 255);
                RecordStore store = getRecordStore(block);
                store.setRecord(index & 0xff, data, 0, data.length);
                if (closeStore)
                {
                    store.closeRecordStore();
                    recordStores[block] = null;
                }
            }
        }
        catch (RecordStoreException rse)
        {
            if (currentScreen != null && recordErrorCount < 3)
            {
                ++recordErrorCount;
                showMessage("Informasjon",
                            "Ikke tilgang til minnet.\nVennligst kontroller tilgjengelig minne og ev. minnekort.",
                            overlay != null && overlay instanceof PopupScreen ?
                            ((PopupScreen) overlay).parentScreen : overlay);
            }
            Lightpilot.logError(
                "setSettings " + index + " " + (data != null ? data.length : -1),
                rse);
        }
        catch (Exception ex)
        {
            Lightpilot.logError("setSettings", ex);
        }
    }

    /**
     * Record 4 is the same record initialize loads the settings from.
     */
    public static void saveSettings()
    {
        try
        {
            writeRecord(4, Settings.serialize(), true);
        }
        catch (Exception ex)
        {
            Lightpilot.logError("saveSettings", ex);
        }
    }

    /**
     * Forwards with perhapsOutOfMemory set to false.
     */
    public static void logError(String context, Throwable ex)
    {
        Lightpilot.logErrorQuietly(context, ex, false);
    }

    public static void logErrorQuietly(String context, Throwable ex, boolean perhapsOutOfMemory)
    {
    }

    public static void logMessage(String context)
    {
    }

    /**
     * Same as handleCommandWithOverlay with no parent for any popup it shows.
     */
    public static void handleCommand(int cmdId, Object cmdData)
    {
        handleCommandWithOverlay(cmdId, cmdData, null);
    }


    /**
     * Turns command or error codes into dialogs or actions. Unknown codes show the message text
     * for that code, and any exception is logged, not thrown.
     */
    public static void handleCommandWithOverlay(int cmdId, Object cmdData,
                                                BaseMenu overlayParent)
    {
        try
        {
            switch (cmdId)
            {
            case 60:
                // Code 60 does nothing on screen 14. On any screen other than 0 it first stops
                // navigation and unwinds to screen 0. It then overwrites record 3 with a single
                // byte, which readRecord treats as empty, reloads favourites and opens the licence
                // form.
                int current = getCurrentScreen();
                if (current != 14 &&
                    current != 0)
                {
                    navigator.setRunning(false);
                    popToScreen(0);
                }
                if (current != 14)
                {
                    try
                    {
                        writeRecord(3, new byte[]
                                    { 0 }, true);
                    }
                    catch (Exception ex)
                    {
                    }
                    ((FavouritesScreen) getScreen(2)).
                        reloadFavourites();
                    LicenseActivationForm.show(
                        false,
                        true);
                }
                break;
            case 61:
                showOverlay(new PopupDialog("Informasjon",
                                            MathUtil.getErrorMessage(cmdId),
                                            "Kjøp", "Avbryt",
                                            getScreen(0),
                                            (short) 45,
                                            (short) 7,
                                            (short) 7,
                                            overlayParent));
                break;
            case 68:
                confirmCount++;
                showOverlay(new PopupDialog(
                    "Lisensaktivering",
                    MathUtil.fillPlaceholder(
                    "Før du kan begynne å bruke Nordvei Navigator må lisensen din aktiveres ved å sende en SMS med din aktiveringskode til %1.",
                    "+441632960000") +
                    "\n\nNordvei Navigator kan sende dette pr. SMS automatisk. Vil du tillate dette?",
                    "Ja", "Nei", getScreen(0),
                    confirmCount > 3 ? (short) 100 : (short) 44,
                    (short) -1,
                    (short) -1, overlayParent));
                break;
            case 67:
                // cmdData must be a String array holding at least two entries.
                String[] key = (String[]) cmdData;
                LicenseActivationForm.showLicenseStatus(key[0], key[1]);
                break;
            case 73:
                SubscriptionScreen.open( null);
                break;
            case 70:
                showMessage(
                        "Informasjon",
                        (String)cmdData,
                        overlayParent);
                break;
            // Closes the overlay only when it is a loading dialog; any other overlay stays open.
            case 1003:
                if( overlay instanceof ConnectingPopup)
                    hideOverlay();
                break;
            default:
                showMessage(
                    "Informasjon", MathUtil.getErrorMessage(cmdId), overlayParent);
            }
        }
        catch (Exception ex1)
        {
            Lightpilot.logError("reportError", ex1);
        }
    }

    /**
     * Runs under overlayLock; the nested lock taken by showOverlay is reentrant. With no request,
     * or one still active, a popup is shown and returned. An inactive request yields null and no
     * popup.
     */
    public static ConnectingPopup createDialog(String panelText, RequestLoader request, boolean blocking, short cancelCommand, WidgetScreen owner)
    {
        synchronized (Lightpilot.overlayLock)
        {
            if (request == null || request.isActive())
            {
                ConnectingPopup popup = new ConnectingPopup(panelText, request,
                    blocking, cancelCommand, owner);
                showOverlay(popup);
                return popup;
            }

            return null;
        }
    }

    public static ConnectingPopup createDialogDefault(String panelText, RequestLoader request)
    {
        // The dialog blocks only when a request is attached.
        return Lightpilot.createDialog(panelText, request,
                                       (request != null), (short) -1, null);
    }

    public static boolean isDialogShown()
    {
        return overlay != null && overlay instanceof ConnectingPopup;
    }

    /**
     * Passes progress to an open loading dialog. When updateProgress reports true, the canvas is
     * attached again; without such a dialog nothing happens.
     */
    public static void handleDialogEvent(int state, int itemId)
    {
        if (overlay != null && overlay instanceof ConnectingPopup)
        {
            if (((ConnectingPopup) overlay).updateProgress(state, itemId))
            {
                MathUtil.attachCanvas(getMainCanvas());
            }
        }
    }

    public static void showOverlay(BaseMenu menu)
    {
        showOverlayRefresh(menu, true);
    }

    /**
     * Replaces any current overlay without calling onHide for the old one. Clearing pendingKey
     * stops a held key from repeating into the new overlay. attachCanvas runs after the lock is
     * released.
     */
    public static void showOverlayRefresh(BaseMenu overlay, boolean wait)
    {
        synchronized (Lightpilot.overlayLock)
        {
            Lightpilot.overlay = overlay;
            Lightpilot.pendingKey = -1;
            Lightpilot.navState = -1;
            getMainCanvas().requestRepaintNow(false, false,
                                                 wait);
        }
        MathUtil.attachCanvas(getMainCanvas());
    }

    public static void hideOverlay()
    {
        Lightpilot.closeOverlay(true);
    }

    /**
     * Does nothing when no overlay is open. Otherwise the current screen gets onHide so it can
     * react to the overlay closing, and a repaint is requested only when asked for.
     */
    public static void closeOverlay(boolean requestRefresh)
    {
        synchronized (Lightpilot.overlayLock)
        {
            if (Lightpilot.overlay != null)
            {
                Lightpilot.overlay = null;
                Lightpilot.pendingKey = -1;
                if (currentScreen != null)
                    currentScreen.onHide();
                if (requestRefresh)
                {
                    getMainCanvas().requestRepaint(false, false);
                }
            }
        }
    }

    public static PopupScreen showMessage(String title, String text, BaseMenu parent)
    {
        PopupScreen popup = new PopupScreen(title,
                                              text, parent);
        showOverlay(popup);
        return popup;
    }

    /**
     * Does not touch the history stack; callers manage it. The size is set again on each switch,
     * and the display is changed only when setDisplay is true and the canvas is not already
     * current.
     */
    private static void switchScreen(int index, boolean setDisplay)
    {
        synchronized (Lightpilot.overlayLock)
        {
            Lightpilot.pendingKey = -1;
            previousScreen = currentScreen;
            currentScreen = getScreen(index);
            currentScreen.onShow();

            int height = currentScreen.parent.getHeight();
            int width = currentScreen.parent.getWidth();

            currentScreen.setSize(width, height);
            Display display = instance.display;
            if (display.getCurrent() != currentScreen.parent && setDisplay)
            {
                display.setCurrent(currentScreen.parent);
            }
            MathUtil.attachCanvas(currentScreen.parent, currentScreen.title);
            Settings.applyDisplaySettings();
            currentScreen.parent.requestRepaintNow(false, false, true);
        }
    }

    public static void openScreen(int index)
    {
        // Opening screen 0 empties the history. Any other index leaves the history as it is.
        if (index == 0) ///root
            Lightpilot.historyDepth = 0;

        switchScreen(index, true);
    }

    public static boolean isInHistory(int index)
    {
        for (int i = 0; i < Lightpilot.historyDepth; ++i)
        {
            if (Lightpilot.screenHistory[i] == index)
                return true;
        }
        return false;
    }

    /**
     * Pushes the current screen, prunes the history for a few targets so back navigation does not
     * loop, then switches. Going to the screen already shown only refreshes it and pushes nothing.
     */
    public static void goToScreen(int index, boolean hideOverlay)
    {
        Lightpilot.navState = 1;
        int fromScreen = getCurrentScreen();
        if (hideOverlay)
        {
            synchronized (Lightpilot.overlayLock)
            {
                if (Lightpilot.overlay != null)
                {
                    Lightpilot.overlay = null;
                    Lightpilot.pendingKey = -1;
                    if (currentScreen != null)
                        currentScreen.onHide();
                }
            }
        }
        if (index == fromScreen)
        {
            getScreen(index).refreshDisplay(false);
            return;
        }
        // The stack has 12 slots, and each call that changes screen adds one before any pruning.
        Lightpilot.screenHistory[Lightpilot.historyDepth++] = fromScreen;
        if (index == 3 ||
            index == 8 ||
            index == 6 ||
            index == 38 ||
            index == 4)
        {
            // For targets 3, 4, 6, 8 and 38, an earlier entry of the same screen is removed, and
            // how much is dropped depends on the target.
            rewind:
            for (int i = 0; i < Lightpilot.historyDepth; ++i)
            {
                if (Lightpilot.screenHistory[i] == index)
                {
                    // For 8, history is cut back to the earlier 8 only when no 3 comes after it.
                    // For example, going from 9 to 8 turns [0,8] into [0,8,9] and then into [0].
                    if (index == 8)
                    {
                        int v = i + 1;
                        for (; v < Lightpilot.historyDepth &&
                             Lightpilot.screenHistory[v] != 3;
                             v++)
                            ;
                        if (v == Lightpilot.historyDepth)
                        {
                            Lightpilot.historyDepth = i;
                            break;
                        }
                    }
                    else if (index == 4 ||
                             index == 38)
                    {
                        // For 4 and 38, history is cut back to just before the first earlier
                        // occurrence.
                        Lightpilot.historyDepth = i;
                    }
                    else
                    {
                        // drop the entry together with the list screens that led to it
                        int v = 1;
                        while (true)
                        {
                            // Walks back over list and search screens 1, 2, 6, 8, 9 and 11. For
                            // example, going to 3 from 6 turns [0,2,3,5] into [0,2,3,5,6], and
                            // with v = 2 the entries 2 and 3 are dropped, leaving [0,5,6].
                            int historyEntry = Lightpilot.screenHistory[i - v];
                            if (historyEntry == 2 ||
                                historyEntry == 6
                                ||
                                historyEntry == 1 ||
                                historyEntry == 8 ||
                                historyEntry == 9 ||
                                historyEntry == 11)
                            {
                                v++;
                            }
                            else
                            {
                                for (int j = i + 1; j < Lightpilot.historyDepth;
                                     j++)
                                {
                                    Lightpilot.screenHistory[j - v] =
                                        Lightpilot.screenHistory[j];
                                }
                                Lightpilot.historyDepth -= v;
                                continue rewind;
                            }
                        }
                    }
                }
            }
        }
        else if (index == 6 ||
                 index == 14)
        {
            // Reached for 14: its first earlier occurrence is removed and later entries shift down
            // one.
            for (int i = 0; i < Lightpilot.historyDepth; ++i)
            {
                if (Lightpilot.screenHistory[i] == index)
                {
                    for (int j = i + 1; j < Lightpilot.historyDepth; j++)
                    {
                        Lightpilot.screenHistory[j - 1] =
                            Lightpilot.screenHistory[j];
                    }
                    --Lightpilot.historyDepth;
                    break;
                }
            }
        }
        else if ((index == 5 ||
                  index == 4 ||
                  index == 13) &&
                 fromScreen == 5)
        {
            // Leaving screen 5 for 4 or 13 drops the 5 just pushed, so going back skips screen 5.
            --Lightpilot.historyDepth;
        }

        // The display is switched only once navigator exists, which is after initialize's startup
        // calls.
        switchScreen(index, navigator != null);
    }

    /**
     * Drops entries from the top until the top equals index, then popScreen switches to it. For
     * example, [0,2,9] with index 2 becomes [0,2], then popScreen leaves [0] and shows 2. An empty
     * history opens screen 0.
     */
    public static void popToScreen(int index)
    {
        if (Lightpilot.historyDepth > 0)
        {
            if (Lightpilot.screenHistory[Lightpilot.historyDepth - 1] ==
                index)
            {
                popScreen();
            }
            else
            {
                --Lightpilot.historyDepth;
                popToScreen(index);
            }
        }
        else
        {
            openScreen(0);
        }
    }

    public static int popScreen()
    {
        Lightpilot.navState = 3;
        int targetScreen = Lightpilot.screenHistory[--
            Lightpilot.historyDepth];
        // Navigation screens 4, 37 and 38 fall back to screen 0 when no route is active.
        if ((targetScreen == 4 ||
             targetScreen == 37 ||
             targetScreen ==
             38) &&
            !Lightpilot.navigator.isNavigating())
            targetScreen = 0;

        // Reaching 0 while navigating shows screen 4 instead, with history reset to [0], so back
        // from guidance returns to the menu.
        if (targetScreen == 0)
        {
            Lightpilot.historyDepth = 0;
            if (Lightpilot.navigator.isNavigating())
            {
                Lightpilot.
                    screenHistory[Lightpilot.historyDepth++] =
                    0;
                targetScreen = 4;
            }
        }

        switchScreen(targetScreen, true);
        return targetScreen;
    }

    /**
     * Callers compare the result against the indexes used by getScreen.
     */
    public static int getCurrentScreen()
    {
        return currentScreen.tabMode;
    }

    /**
     * Returns -1 when the history is empty.
     */
    public static int peekHistory()
    {
        return Lightpilot.historyDepth > 0 ?
            Lightpilot.screenHistory[Lightpilot.historyDepth - 1] : -1;
    }

    /**
     * Returns 0, the root screen, when the history has fewer than two entries.
     */
    public static int peekPrevious()
    {
        return (Lightpilot.historyDepth > 1) ?
            Lightpilot.screenHistory[Lightpilot.historyDepth - 2] :
            0;
    }

    /**
     * Main event loop
     *
     */
    public void run()
    {
        try
        {
            // Each pass waits for a key or for the repeat delay, then delivers the pending key to
            // the overlay or to the current screen.
            while (!exiting)
            {
                int key;
                boolean repeat;
                synchronized (instance)
                {
                    try
                    {
                        long delayMs;
                        keyCopy = pendingKey;
                        // With no key pending it waits until notified. On screen 3 with no
                        // overlay, or with a ZoomMenu that is not fixed and an arrow key held, it
                        // repeats every 30 ms. Otherwise the first repeat comes after 500 ms and
                        // later ones every 250 ms.
                        if (pendingKey == -1)
                            delayMs = Long.MAX_VALUE;
                        else if (currentScreen != null &&
                                 currentScreen.tabMode == 3 &&
                                 (Lightpilot.overlay == null ||
                                  Lightpilot.overlay instanceof ZoomMenu &&
                                  !((ZoomMenu) Lightpilot.overlay).fixedZoom &&
                                  (pendingKey == Canvas.UP || pendingKey == Canvas.LEFT ||
                                   pendingKey == Canvas.DOWN ||
                                   pendingKey == Canvas.RIGHT)))
                            delayMs = 30;
                        else
                            delayMs = keyTicks == 1 ? 500 : 250;
                        instance.wait(delayMs);
                        if (exiting)
                            return;
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    ++keyTicks;
                    key = pendingKey;
                    // The first delivery after a key press has keyTicks at 1, so it is not flagged
                    // as a repeat.
                    repeat = keyTicks > 1;
                    keyCopy = pendingKey;

                }

                // While the canvas is hidden, a pending key is dropped rather than delivered.
                if (!Lightpilot.getMainCanvas().isShown())
                {
                    pendingKey = -1;
                    key = -1;
                }

                try
                {
                    if (key != -1 && keyTicks > 0)
                    {
                        boolean delivered;
                        if (Lightpilot.overlay != null)
                            delivered = Lightpilot.overlay.handleKey(key,
                                repeat);
                        else
                            delivered = currentScreen.handleKey(
                                key, repeat);
                        // A handler that returns false stops the repeat by clearing the key and
                        // the tick count.
                        if (!delivered)
                        {
                            keyTicks = 0;
                            Lightpilot.pendingKey = -1;
                        }
                    }
                }
                catch (Throwable ex)
                {
                    Lightpilot.logError("keyPressed", ex);
                }

            }
        }
        catch (Throwable err)
        {
            Lightpilot.logError("keyPressed2", err);
        }
    }

    /**
     * Creates the shared fonts and derives row and control heights from their line heights. For
     * example, a body line height of 14 and a bold one of 15 give a field height of 20, a choice
     * height of 19, softkey and row heights of 22, and a check box height of 16.
     */
    public static void initLayout()
    {
        WidgetScreen.smallFont = new TextRenderer(0x0040, 0, 8, 0, -1);

        WidgetScreen.bodyFont = new TextRenderer(0x0040, 0, 0, -1, -2);
        WidgetScreen.boldFont = new TextRenderer(0x0040, 1, 0, -1, -2);
        WidgetScreen.largeFont = new TextRenderer(0x0040, 1, 16,
            -1, -3);

        WidgetScreen.spareFont = null;

        WidgetScreen.textFont = WidgetScreen.bodyFont;

        WidgetScreen.fieldHeight = 6 + WidgetScreen.bodyFont.lineHeight;
        WidgetScreen.choiceHeight = 4 + WidgetScreen.boldFont.lineHeight;

        WidgetScreen.softkeyHeight = WidgetScreen.boldFont.lineHeight + 7;
        WidgetScreen.rowHeight = WidgetScreen.boldFont.lineHeight + 7;

        // The horizontal margin, also the check box height, is at least 16 pixels.
        WidgetScreen.checkBoxHeight = Math.max(WidgetScreen.bodyFont.lineHeight, 16);

        WidgetScreen.scrollbarThickness = 3;
        // The scrollbar width is its 3-pixel thickness plus 3, so 6.
        WidgetScreen.scrollbarWidth = WidgetScreen.scrollbarThickness + 3;

        // The forms read the same fonts and sizes through FontRenderer.
        FontRenderer.smallFont = WidgetScreen.smallFont;
        FontRenderer.bodyFont = WidgetScreen.textFont;
        FontRenderer.labelFont = WidgetScreen.boldFont;
        FontRenderer.largeFont = WidgetScreen.largeFont;
        FontRenderer.fieldHeight = WidgetScreen.fieldHeight;
        FontRenderer.choiceHeight = WidgetScreen.choiceHeight;
        FontRenderer.buttonHeight = WidgetScreen.softkeyHeight;
        FontRenderer.rowHeight = WidgetScreen.rowHeight;
        FontRenderer.checkBoxHeight = WidgetScreen.checkBoxHeight;
        FontRenderer.scrollbarWidth = WidgetScreen.scrollbarWidth;

        // Called last, after the shared fonts and heights are assigned.
        BaseMenu.setHeaderHeight();
    }

    /**
     * The icon and its spacing are added only if the image loads, and the report-interval line
     * only when describeReportInterval returns text.
     */
    public static void showAbout()
    {
        TextPanel panel = new TextPanel(WidgetScreen.bodyFont,
                                        BaseMenu.getDefaultWidth() - 10);
        panel.rightAligned = true;
        Image image = MathUtil.loadImage("/largeicon.png");
        if (image != null)
        {
            panel.addImage(image);
            panel.addSpacing(image.getHeight() + 5);
        }
        panel.addText(MathUtil.fillPlaceholder(
            "Nordvei Navigator versjon %1", Lightpilot.appVersion));
        panel.addSeparator();
        panel.addText("Mottatte data: " + RequestLoader.formatSize());
        String reportInfo = MathUtil.describeReportInterval();
        if (reportInfo != null)
        {
            panel.addSeparator();
            panel.addText(reportInfo);
        }
        Lightpilot.showOverlay(new PopupScreen("Om Nordvei Navigator", panel,
            null));
    }



    /**
     * Notifies wakeThread only when the state changes from false to true and the thread exists.
     * Repeated calls with true notify only once.
     */
    public static void signalWake(boolean state)
    {
        boolean wake = wakeThread != null && state && !Lightpilot.lightsKeepOn;
        Lightpilot.lightsKeepOn = state;
        if (wake)
        {
            synchronized (wakeThread)
            {
                wakeThread.notify();
            }
        }
    }

}
