package se.pridatra.lp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.ui.DeviceControl;

import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;

/**
 * The user settings and the state kept between runs. All members are static; they are stored in
 * record 4 by Lightpilot.saveSettings() and read back at start-up. Fields are written in a fixed
 * order, and older, shorter data is read until it ends, so fields added later keep their defaults.
 */
public class Settings
{
    /** True until stored settings are loaded, i.e. when no record 4 existed at start-up. */
    private static boolean firstRun = true;

    // Start-up, licence and server
    /** Terms accepted (command 47). False makes the start-up fetch the EULA again. */
    public static boolean termsAccepted;
    public static int savedBuild;
    public static String savedBuildName;
    /** Version and host the last version check was made for. */
    public static String baseUrlKey;
    public static byte userLevel;
    public static int trialMode;
    /** Default transport of requests: 0 = http, 1 = socket. */
    public static int connectionType;
    /** Use the alternative port (9090 instead of 80). */
    public static boolean useAltConnection;
    public static boolean impuEnabled;
    /** Upgrades offered by the server (message type 2); more than 0 shows "Oppgradere". */
    public static int availableUpgrades;
    /** Address opened by the upgrade command. */
    public static String upgradeUrl;
    public static int language;

    // Position reporting
    /** Interval between position reports in ms; Long.MAX_VALUE turns reporting off. */
    public static long reportInterval;
    public static String pinCode;

    // GPS and device
    /** Bluetooth url of the chosen GPS; null is the built-in GPS. */
    public static String gpsAddress;
    public static String gpsName;
    public static boolean nightMode;
    public static boolean autoNightMode;

    // Display and units
    public static boolean backlightAlwaysOn;
    /** Backlight level in percent, in steps of 10. */
    public static byte backlightLevel;
    /** Animated screen transitions. */
    public static boolean transitionsEnabled;
    public static boolean optionEnabled;
    public static boolean secondOptionEnabled;
    public static boolean compactMode;
    /** Miles and mph instead of km and km/h. */
    public static boolean imperialUnits;
    /** Nautical units (knots) on the speed and compass screen. */
    public static boolean nauticalUnits;
    public static boolean twelveHourClock;
    public static boolean use3d;
    public static boolean northUp;

    // Navigation screen and route options
    /** 1 shows the information panel on the navigation screen. */
    public static int viewMode;
    /** 0 draws the map on the navigation screen. */
    public static int displayMode;
    public static boolean showSubtitle;
    public static boolean showSpeed;
    public static boolean wrongRouteDisabled;
    /** Route type (see Route.getOptionName): 0 fastest, 2 shortest, 7 pedestrian. */
    public static int routeType;
    public static boolean autoReroute;
    /** Beep instead of speech for instructions. */
    public static boolean beepInstructions;
    public static boolean trafficAlongRoute;
    public static boolean extraOption;
    /** POIs on the route: 5100 off, 5200 along the route. */
    public static int poiMode;
    public static boolean shortestWarningShown;
    /** Not stored: the roaming warning is shown once per run. */
    public static boolean roamingWarningShown;
    /** Destinations of the route in progress, the last one being the goal; null when none. */
    public static Vector savedRoute;
    /** Route type of savedRoute. */
    public static int savedRouteType;

    // Map and search
    public static int savedZoom;
    public static int savedLat;
    public static int savedLon;
    public static int layerId;
    /** The map follows the car. */
    public static boolean navigationMode;
    /** Traffic types shown on the map: 2 roadworks, 0x10 road conditions, 0xffed traffic. */
    public static int mapLayerFlags;
    public static boolean showFavourites;
    public static boolean showSpeedCameras;
    public static boolean photoBoxAlerts;
    public static int speedAlertMode;
    public static int speedLimit;
    public static int sortOrder;
    public static int savedCategory;
    public static int savedSearchCategory;
    public static int savedSubCategory;
    public static String countryCode;
    public static String searchArea;
    public static String searchSource;

    // Trip report and track recording
    public static boolean tripReportActive;
    public static boolean tripPaused;
    /** Stop the trip report on arrival. */
    public static boolean tripReportAutoStop;
    public static long trackStartTime;
    /** Set when a trip is stopped; more than 0 is a finished trip not yet sent. */
    public static long trackEndTime;
    public static GpsFix trackEndPosition;
    public static int trackMaxSpeed;
    public static int trackSpeedCount;
    public static int trackSpeedSum;
    public static int trackStaleFixes;
    public static int trackPoorFixes;
    /** Distance in metres times 36. */
    public static int trackDistance;
    public static int trackStartLat;
    public static int trackStartLon;
    public static boolean trackIsRoute;
    public static Destination trackData;
    public static int trackIndex;
    /** Odometer reading at the start of the trip; -1 when none. */
    public static int kmCounterStart;
    public static String tripComment;
    public static int tripType;

    /**
     * Sets every field to its default. Called before load, so fields missing from stored data
     * keep these values.
     */
    public static void resetDefaults()
    {
        termsAccepted = false;
        savedBuild = 0;
        savedBuildName = "";
        baseUrlKey = null;
        userLevel = 0;
        trialMode = 0;
        connectionType = 0;
        useAltConnection = false;
        impuEnabled = false;
        availableUpgrades = 0;
        upgradeUrl = null;
        language = 0;

        // Position reporting stays off until an interval is chosen.
        reportInterval = Long.MAX_VALUE;
        pinCode = null;

        gpsAddress = null;
        gpsName = null;
        nightMode = false;
        autoNightMode = false;

        backlightAlwaysOn = false;
        // Full brightness until the user picks a level.
        backlightLevel = 100;
        transitionsEnabled = true;
        optionEnabled = false;
        secondOptionEnabled = false;
        compactMode = false;
        imperialUnits = false;
        nauticalUnits = false;
        twelveHourClock = false;
        use3d = false;
        northUp = false;

        viewMode = 0;
        displayMode = 0;
        showSubtitle = true;
        showSpeed = true;
        wrongRouteDisabled = false;
        routeType = 0;
        // Rerouting is automatic unless turned off (Context.offRoute).
        autoReroute = true;
        beepInstructions = false;
        trafficAlongRoute = false;
        extraOption = false;
        poiMode = 5100;
        shortestWarningShown = false;
        // Reset on every run, since it is never stored.
        roamingWarningShown = false;
        // No route to resume offer without stored settings.
        savedRoute = null;
        savedRouteType = 0;

        savedZoom = 0;
        savedLat = 0;
        savedLon = 0;
        layerId = 0;
        navigationMode = false;
        mapLayerFlags = 0;
        showFavourites = true;
        showSpeedCameras = false;
        photoBoxAlerts = false;
        speedAlertMode = 0;
        speedLimit = 0;
        sortOrder = 0;
        savedCategory = -1;
        savedSearchCategory = -1;
        savedSubCategory = 0;
        countryCode = null;
        searchArea = null;
        searchSource = "";

        tripReportActive = false;
        tripPaused = false;
        tripReportAutoStop = false;
        trackStartTime = 0;
        trackEndTime = 0;
        trackEndPosition = null;
        trackMaxSpeed = 0;
        trackSpeedCount = 0;
        trackSpeedSum = 0;
        trackStaleFixes = 0;
        trackPoorFixes = 0;
        trackDistance = 0;
        trackStartLat = 0;
        trackStartLon = 0;
        trackIsRoute = false;
        trackData = null;
        trackIndex = -1;
        kmCounterStart = -1;
        tripComment = null;
        tripType = 0;
    }

    /**
     * True when no stored settings were found at start-up. A stored record that fails to load
     * does not count, so a format error never wipes the stored licence.
     */
    public static boolean isFirstRun()
    {
        return firstRun;
    }

    /**
     * Reads the fields in the order serialize() writes them. Data that ends early leaves the
     * remaining fields at their defaults.
     */
    public static void load(byte[] data) throws IOException
    {
        // Set before any read, so an IOException below still leaves firstRun false.
        firstRun = false;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try
        {
            // Each read must match serialize() in type and order. A new field goes at the end of
            // both, or older data is read out of line. A field cut off by the end of the data also
            // keeps its default.
            termsAccepted = in.readBoolean();
            savedBuild = in.readInt();
            savedBuildName = readString(in);
            baseUrlKey = readString(in);
            userLevel = in.readByte();
            trialMode = in.readInt();
            connectionType = in.readInt();
            useAltConnection = in.readBoolean();
            impuEnabled = in.readBoolean();
            availableUpgrades = in.readInt();
            upgradeUrl = readString(in);
            language = in.readInt();

            reportInterval = in.readLong();
            pinCode = readString(in);

            gpsAddress = readString(in);
            gpsName = readString(in);
            nightMode = in.readBoolean();
            autoNightMode = in.readBoolean();

            backlightAlwaysOn = in.readBoolean();
            backlightLevel = in.readByte();
            transitionsEnabled = in.readBoolean();
            optionEnabled = in.readBoolean();
            secondOptionEnabled = in.readBoolean();
            compactMode = in.readBoolean();
            imperialUnits = in.readBoolean();
            nauticalUnits = in.readBoolean();
            twelveHourClock = in.readBoolean();
            use3d = in.readBoolean();
            northUp = in.readBoolean();

            viewMode = in.readInt();
            displayMode = in.readInt();
            showSubtitle = in.readBoolean();
            showSpeed = in.readBoolean();
            wrongRouteDisabled = in.readBoolean();
            routeType = in.readInt();
            autoReroute = in.readBoolean();
            beepInstructions = in.readBoolean();
            trafficAlongRoute = in.readBoolean();
            extraOption = in.readBoolean();
            poiMode = in.readInt();
            shortestWarningShown = in.readBoolean();
            // A count of 0 or less leaves savedRoute at its default.
            int count = in.readShort();
            if (count > 0)
            {
                DataReader reader = new DataReader(false);
                Vector route = new Vector();
                for (int i = 0; i < count; i++)
                    route.addElement(new Destination(in, reader, 0, 7));
                savedRoute = route;
            }
            // Always read, as serialize() writes it even with no route.
            savedRouteType = in.readInt();

            savedZoom = in.readInt();
            savedLat = in.readInt();
            savedLon = in.readInt();
            layerId = in.readInt();
            navigationMode = in.readBoolean();
            mapLayerFlags = in.readInt();
            showFavourites = in.readBoolean();
            showSpeedCameras = in.readBoolean();
            photoBoxAlerts = in.readBoolean();
            speedAlertMode = in.readInt();
            speedLimit = in.readInt();
            sortOrder = in.readInt();
            savedCategory = in.readInt();
            savedSearchCategory = in.readInt();
            savedSubCategory = in.readInt();
            countryCode = readString(in);
            searchArea = readString(in);
            // No null flag here, unlike readString. serialize() writes null as an empty string, so
            // it comes back empty.
            searchSource = in.readUTF();

            tripReportActive = in.readBoolean();
            tripPaused = in.readBoolean();
            tripReportAutoStop = in.readBoolean();
            trackStartTime = in.readLong();
            trackEndTime = in.readLong();
            // A flag tells whether an end position follows. lat is read before lon, in write
            // order.
            if (in.readBoolean())
            {
                int lat = in.readInt();
                trackEndPosition = new GpsFix(lat, in.readInt(), 0);
            }
            trackMaxSpeed = in.readInt();
            trackSpeedCount = in.readInt();
            trackSpeedSum = in.readInt();
            trackStaleFixes = in.readInt();
            trackPoorFixes = in.readInt();
            trackDistance = in.readInt();
            trackStartLat = in.readInt();
            trackStartLon = in.readInt();
            trackIsRoute = in.readBoolean();
            // trackData and trackIndex are neither written nor read, so they keep the values they
            // had before load.
            kmCounterStart = in.readInt();
            tripComment = readString(in);
            tripType = in.readInt();
        }
        catch (EOFException ex)
        {
            // older data ends here; the rest keeps the defaults
        }
        finally
        {
            // Closed whether reading completed, hit the end or threw.
            in.close();
        }
    }

    /**
     * Returns the stored form of the settings, read back by load().
     */
    public static byte[] serialize() throws IOException
    {
        // The write order here defines the stored format; load() reads the same sequence.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        out.writeBoolean(termsAccepted);
        out.writeInt(savedBuild);
        writeString(out, savedBuildName);
        writeString(out, baseUrlKey);
        out.writeByte(userLevel);
        out.writeInt(trialMode);
        out.writeInt(connectionType);
        out.writeBoolean(useAltConnection);
        out.writeBoolean(impuEnabled);
        out.writeInt(availableUpgrades);
        writeString(out, upgradeUrl);
        out.writeInt(language);

        out.writeLong(reportInterval);
        writeString(out, pinCode);

        writeString(out, gpsAddress);
        writeString(out, gpsName);
        out.writeBoolean(nightMode);
        out.writeBoolean(autoNightMode);

        out.writeBoolean(backlightAlwaysOn);
        out.writeByte(backlightLevel);
        out.writeBoolean(transitionsEnabled);
        out.writeBoolean(optionEnabled);
        out.writeBoolean(secondOptionEnabled);
        out.writeBoolean(compactMode);
        out.writeBoolean(imperialUnits);
        out.writeBoolean(nauticalUnits);
        out.writeBoolean(twelveHourClock);
        out.writeBoolean(use3d);
        out.writeBoolean(northUp);

        out.writeInt(viewMode);
        out.writeInt(displayMode);
        out.writeBoolean(showSubtitle);
        out.writeBoolean(showSpeed);
        out.writeBoolean(wrongRouteDisabled);
        out.writeInt(routeType);
        out.writeBoolean(autoReroute);
        out.writeBoolean(beepInstructions);
        out.writeBoolean(trafficAlongRoute);
        out.writeBoolean(extraOption);
        out.writeInt(poiMode);
        out.writeBoolean(shortestWarningShown);
        Vector route = savedRoute;
        int count = route == null ? 0 : route.size();
        // Written as a short, so only counts up to 32767 are read back as positive.
        out.writeShort(count);
        for (int i = 0; i < count; i++)
            ((Destination) route.elementAt(i)).write(out, 0, true);
        out.writeInt(savedRouteType);

        out.writeInt(savedZoom);
        out.writeInt(savedLat);
        out.writeInt(savedLon);
        out.writeInt(layerId);
        out.writeBoolean(navigationMode);
        out.writeInt(mapLayerFlags);
        out.writeBoolean(showFavourites);
        out.writeBoolean(showSpeedCameras);
        out.writeBoolean(photoBoxAlerts);
        out.writeInt(speedAlertMode);
        out.writeInt(speedLimit);
        out.writeInt(sortOrder);
        out.writeInt(savedCategory);
        out.writeInt(savedSearchCategory);
        out.writeInt(savedSubCategory);
        writeString(out, countryCode);
        writeString(out, searchArea);
        // null is stored as an empty string, as load() expects text with no flag.
        out.writeUTF(searchSource == null ? "" : searchSource);

        out.writeBoolean(tripReportActive);
        out.writeBoolean(tripPaused);
        out.writeBoolean(tripReportAutoStop);
        out.writeLong(trackStartTime);
        out.writeLong(trackEndTime);
        GpsFix end = trackEndPosition;
        // The flag lets load() tell a missing end position from one at 0, 0.
        out.writeBoolean(end != null);
        if (end != null)
        {
            out.writeInt(end.lat);
            out.writeInt(end.lon);
        }
        out.writeInt(trackMaxSpeed);
        out.writeInt(trackSpeedCount);
        out.writeInt(trackSpeedSum);
        out.writeInt(trackStaleFixes);
        out.writeInt(trackPoorFixes);
        out.writeInt(trackDistance);
        out.writeInt(trackStartLat);
        out.writeInt(trackStartLon);
        out.writeBoolean(trackIsRoute);
        out.writeInt(kmCounterStart);
        writeString(out, tripComment);
        out.writeInt(tripType);

        // Closing flushes the data stream before the bytes are taken.
        out.close();
        return baos.toByteArray();
    }

    /**
     * Applies the display settings to the device; called on every screen switch. With the light
     * set to always on, the backlight is set to the chosen level.
     */
    public static void applyDisplaySettings()
    {
        // Without always-on the backlight is not touched here.
        if (backlightAlwaysOn)
        {
            // Throwable, not just Exception, so an error from the device API, such as a missing
            // class, does not break the screen switch.
            try
            {
                DeviceControl.setLights(0, backlightLevel);
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Makes the palette follow nightMode: the night or day colour table and image variants.
     */
    public static void applyNightMode()
    {
        Palette.active = nightMode ? Palette.night : Palette.day;
        Palette.colors = Palette.active;
        Palette.nightMode = nightMode;
    }

    /**
     * Switches between day and night colours and stores the choice.
     */
    public static void toggleNightMode()
    {
        nightMode = !nightMode;
        applyNightMode();
        // Stored at once, so the choice survives an unexpected exit.
        Lightpilot.saveSettings();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        // A flag before the text keeps null apart from an empty string. writeUTF fails for text
        // over 65535 encoded bytes.
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
