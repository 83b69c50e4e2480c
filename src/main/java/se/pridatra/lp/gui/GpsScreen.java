/*
 * Shows GPS status and also keeps the queue of position reports handed to RequestLoader. The
 * constructor measures label columns, adds the power-toggle and search buttons and reloads the
 * queue from record 10. onShow sets the buttons' text, action and enabled state from the tracker,
 * and paint rebuilds a TextPanel every frame with the device name, room for the buttons, the
 * position details and a status line. addRepPos appends to the bounded queue and starts a request
 * when none is running; onEvent drops the sent entries, forwardEvent only clears the count, and
 * both store the queue again. handleKey2 also watches for a digit sequence that sets the report
 * interval.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;

/**
 * The GPS/speed info screen.
 * Shows detailed info about gps data.
 * Commands: 0 = back, 18 = search for gps, 97/98 = gps power on/off
 */
public class GpsScreen extends BaseScreen
{
    /**
     * Widest of the live-data labels plus a 10-pixel gap; value text is drawn at this x when
     * labels and values share a line.
     */
    private int labelWidth = 0;
    /**
     * Static and written only by the constructor, so drawTripReport sees zero until a GpsScreen
     * has been built.
     */
    private static int tripLabelWidth = 0;
    private static TextRenderer labelFont = FontRenderer.bodyFont;
    private Button gpsToggleButton = null;
    private Button searchButton = null;
    
    /**
     * Queue of reports, oldest first, each an Object[] of a GpsFix and an Integer second count;
     * after construction every access locks on this Vector.
     */
    private Vector repPosData = new Vector();
    /**
     * Number of leading queue entries covered by the request in flight; zero means no request is
     * running.
     */
    private int pendingSends = 0;

    public GpsScreen(MainCanvas p)
    {
        super(p, 4, 5);

        smoothScroll = true;
        menuItems = new MenuItem[3]; 
        
        labelWidth = Math.max(labelWidth, labelFont.measureWidth("Hastighet:"));
        labelWidth = Math.max(labelWidth, labelFont.measureWidth("Retning:"));
        labelWidth = Math.max(labelWidth, labelFont.measureWidth("Presisjon:"));
        labelWidth += 10;

        tripLabelWidth = labelFont.measureWidth("Hastighet:");
        tripLabelWidth = Math.max(tripLabelWidth, labelFont.measureWidth("Snitthast:"));
        tripLabelWidth = Math.max(tripLabelWidth, labelFont.measureWidth("Maks. hastighet:"));
        tripLabelWidth = Math.max(tripLabelWidth, labelFont.measureWidth("Kj\u00f8retid:"));
        tripLabelWidth = Math.max(tripLabelWidth, labelFont.measureWidth("Distanse:"));
        tripLabelWidth = Math.max(tripLabelWidth, labelFont.measureWidth("Km-teller start:"));
        tripLabelWidth += 10;

        // Created blank with no action; onShow fills in the text and command once the provider
        // state is known.
        gpsToggleButton = new Button(this, "", (short) -1);
        addWidget(gpsToggleButton);
        
        searchButton = new Button(this, "S\u00f8k", (short) 18);
        addWidget(searchButton);
        
        try
        {
            // Record layout: a short count, then per entry a GpsFix read with the flag true and an
            // int second count, the same layout saveRepPosData writes.
            byte [] data = Lightpilot.readRecord(10);
            if (data != null)
            {
                ByteArrayInputStream bstream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(bstream);
                int count = stream.readShort();
                for (int i=0; i<count; i++)
                {
                    GpsFix fix = new GpsFix(stream, true);
                    int secs = stream.readInt();
                    
                    Object [] rec = new Object[] { fix, new Integer(secs) };
                    repPosData.addElement(rec);
                }
            }
        }
        catch (Exception e)
        {
            // Any read error discards every entry, including those already read, so a half-loaded
            // queue is never kept.
            repPosData = new Vector();
            Lightpilot.logError("readRepPosData", e);
        }
        
        setLabel("Tilbake", (short) 0, null, (short) -1);
        setTitle("GPS-informasjon", "settingsGps");
    }
    
    private void saveRepPosData()
    {
        try
        {
            ByteArrayOutputStream bstream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bstream);
            int count = repPosData.size();
            // The count is written as a short; addRepPos removes an entry whenever the queue
            // already holds more than 25, keeping it far inside that range.
            stream.writeShort(count);
            for (int i=0; i<count; i++)
            {
                Object [] rec = (Object [])repPosData.elementAt(i);
                GpsFix fix = (GpsFix)rec[0];
                int secs = ((Integer)rec[1]).intValue();
                fix.write(stream, true);
                stream.writeInt(secs);
            }
            // Stores the whole queue under record 10, in the layout the constructor reads.
            Lightpilot.writeRecord(10, bstream.toByteArray(), true);
        }
        catch (Exception e)
        {
            Lightpilot.logError("saveRepPosData", e);
        }
    }

    public boolean layoutContent()
    {
        return true;
    }

    public void onShow()
    {
        // Restarts the hidden key sequence and clears both menu entries so they are rebuilt from
        // the current tracker state.
        entryIndex = 0;
        menuItems[0] = null;
        menuItems[1] = null;
        PositionTracker gpsTracker = Lightpilot.gpsTracker;
        
        if (gpsTracker.isConnected())
        {
            // A non-null provider name selects the "Bytt GPS" text, otherwise "Koble til GPS";
            // both run command 18.
            boolean manual = gpsTracker.getProviderName() != null;
            String tx = manual ? "Bytt GPS" : "Koble til GPS";
            menuItems[0] = new MenuItem(tx, (short) 18);
            // When the search button exists it carries the text and command instead, and the menu
            // entry is dropped again.
            if (searchButton != null)
            {
                searchButton.enabled = true;
                searchButton.setText(tx);
                menuItems[0] = null;
            }
        }
        else if (searchButton != null)
        {
            searchButton.enabled = false;
        }
        
        int state = gpsTracker.getProviderState();
        String tx = null;
        int cmd = 0;
        // Provider state 2 offers command 97 and state 1 offers command 98; any other state
        // disables the toggle and leaves menu entry 1 empty.
        if (state == 2)
        {
            tx = "Sl\u00e5 p\u00e5 GPS";
            cmd = 97;
        }
        else if (state == 1)
        {
            tx = "Sl\u00e5 av GPS";
            cmd = 98;
        }
        if (tx != null)
        {
            menuItems[1] = new MenuItem(tx, (short) cmd);
            gpsToggleButton.enabled = true;
            gpsToggleButton.setText(tx);
            gpsToggleButton.setAction((short) cmd);
        }
        else
        {
            gpsToggleButton.enabled = false;
        }
        // Runs after the enabled flags are set, so it sees this call's button states.
        focusFirstEnabled();
    }

    public void paint(Graphics g)
    {
        int width = getInnerWidth();

        PositionTracker gpsTracker = Lightpilot.gpsTracker;
        GpsFix fix = gpsTracker.lastPosition;
        byte fixType = fix.fixType;
        String devName = gpsTracker.getProviderName();

        g.setColor(Palette.colors[3]);

        // The panel is rebuilt on every paint from live tracker data; it is 5 pixels narrower than
        // the inner width and drawn at x 5.
        TextPanel panel = new TextPanel(FontRenderer.bodyFont, width - 5);
        
        if (devName == null)
            devName = "-";
        int totalWidth = labelFont.measureWidth("GPS-enhet:") + 5 +
                         FontRenderer.smallFont.measureWidth(devName);
        // If label, 5-pixel gap and name do not fit on one line, the name gets its own line
        // indented 15; otherwise it follows the label on the same line.
        if (totalWidth > panel.getWidth())
        {
            panel.addSegment("GPS-enhet: ", labelFont, 0, true);
            panel.addSegment(devName, FontRenderer.smallFont, 15, true);
        }
        else
        {
            panel.addSegment("GPS-enhet:", labelFont, 0, false);
            panel.addSegment(devName, FontRenderer.smallFont, labelFont.measureWidth("GPS-enhet:") + 5, true);
        }

        // topY tracks where the panel's flow has reached so the buttons can be placed there; each
        // button adds matching spacing to the panel so later text continues below it.
        int topY = scrollbarInset + 10 + panel.measureHeight();
        topY += 5;
        
        if (gpsToggleButton.enabled)
        {
            // Each button is fitted to just under half the width and centred.
            int buttonWidth = gpsToggleButton.fitWidth(width/2 - 5 - 1);
            gpsToggleButton.setBounds((width - buttonWidth) / 2, topY, buttonWidth, FontRenderer.fieldHeight);
            panel.addSpacing(5 + FontRenderer.fieldHeight);
            topY += FontRenderer.fieldHeight + 5;
        }
        
        if (searchButton != null && searchButton.enabled)
        {
            int buttonWidth = searchButton.fitWidth(width/2 - 5 - 1);
            searchButton.setBounds((width - buttonWidth) / 2, topY, buttonWidth, FontRenderer.fieldHeight);
            panel.addSpacing(5 + FontRenderer.fieldHeight);
            topY += FontRenderer.fieldHeight + 5;
        }

        panel.addSpacing(10);

        // Fix types 3, 0 and 4 show coordinates and details; type 3 also gets the simulation
        // status line below.
        if (fixType == 3 ||
            fixType == 0 ||
            fixType == 4)
        {
            String lat = fix.formatLatitude();
            String lon = fix.formatLongitude();
            // Latitude and longitude share one line when they fit and otherwise take a line each,
            // both indented 15.
            if (FontRenderer.smallFont.measureWidth(lat + ", " + lon) > panel.getWidth())
            {
                panel.addSegment(lat, FontRenderer.smallFont, 15, true);
                panel.addSegment(lon, FontRenderer.smallFont, 15, true);
            }
            else
            {
                panel.addSegment(lat + ", " + lon, FontRenderer.smallFont, 15, true);
            }

            String txSpeed = se.pridatra.lp.util.MathUtil.formatSpeed(fix.speed, true, true);
            String txHeading = (fix.heading == -1 ? "?" : Integer.toString(fix.angleToEast()) + '\u00b0');
            int precision = fix.precision;
            int satellites = fix.satellites;
            StringBuffer precisionStr = new StringBuffer(25);
            // Example: precision 12 with 7 satellites gives "12 m (7 sat.)", precision 0 with 5
            // satellites gives "-- (5 sat.)", and both zero leave the string empty.
            if (precision != 0 || satellites != 0)
            {
                precisionStr.append(precision == 0 ? "--" :
                    Integer.toString(precision) + " m");
                if (satellites != 0)
                {
                    precisionStr.append(" (");
                    precisionStr.append(satellites);
                    precisionStr.append(" sat.)");
                }
            }
            int w = Math.max(FontRenderer.bodyFont.measureWidth(txSpeed), 0);
            w = Math.max(FontRenderer.bodyFont.measureWidth(txHeading), w);
            w = Math.max(FontRenderer.bodyFont.measureWidth(precisionStr.toString()), w);
            
            // split puts each label on its own line with the value indented 15 when the label
            // column, a 5-pixel gap and the widest value exceed the panel width; otherwise values
            // start at labelWidth.
            boolean split = labelWidth > panel.getWidth() - 5 - w;
            panel.addSpacing(5);
            // Rows are added only for known values: a speed or heading of -1 and a zero precision
            // and satellite count are skipped.
            if (fix.speed != -1)
            {
                panel.addSegment("Hastighet:", labelFont, 0, split);
                panel.addSegment(txSpeed, FontRenderer.bodyFont, split ? 15 : labelWidth, true);
            }
            if (fix.heading != -1)
            {
                panel.addSegment("Retning:", labelFont, 0, split);
                panel.addSegment(txHeading, FontRenderer.bodyFont, split ? 15 : labelWidth, true);
            }
            if (precision > 0 || satellites > 0)
            {
                panel.addSegment("Presisjon:", labelFont, 0, split);
                panel.addSegment(precisionStr.toString(), FontRenderer.bodyFont, split ? 15 : labelWidth, true);
            }
        }

        String txServices = null;
        // Type 2 reports connecting when provider quality is 1 and no GPS otherwise; type 1 means
        // no coverage; types 0 and 4 get no status line.
        if (fixType == 2)
        {
            txServices = gpsTracker.getProviderQuality() == 1 ?
                "Kobler til gps..." : "Ingen GPS er koblet til.";
        }
        else if (fixType == 1)
        {
            txServices = "Ingen GPS-dekning";
        }
        else if (fixType == 3)
        {
            txServices = "Simulerer posisjoner langs ruten";
        }
        if (txServices != null)
        {
            panel.addSpacing(5);
            panel.wrapText(txServices, FontRenderer.smallFont);
        }

        // The panel is drawn with its top shifted up by scrollOffset, and the value paintLines
        // returns plus 10 becomes the scrollable content height.
        contentHeight = panel.paintLines(g, 5, scrollbarInset + 10 - scrollOffset) + 10;
        super.paint(g);
    }

    /**
     * Draws trip info.
     */
    public static void drawTripReport(TextPanel panel)
    {
        // The result is not used; the call comes before tripLabelWidth is read, which only the
        // constructor sets.
        Lightpilot.getScreen(5);

        int maxSpeed = Settings.trackMaxSpeed;
        int distance = PositionTracker.getTotalDistance();
        int seconds = PositionTracker.getElapsedSeconds();

        String tripTime = se.pridatra.lp.util.MathUtil.formatDuration(seconds, true, 0);
        String txTitle = "N\u00e5v\u00e6rende turrapport";
        // Zero seconds gives 0 instead of dividing by zero; e.g. distance 1000 over 100 seconds
        // gives 36 * 1000 / 100 = 360.
        int avgSpeed = (seconds == 0 ? 0 : 36 * distance / seconds);
        // Title: plain when no trip report is active, paused when the active report is paused,
        // current otherwise.
        if (!Settings.tripReportActive)
        {
            txTitle = "Turrapport";
        }
        else if (Settings.tripPaused)
        {
            txTitle = "Pauset turrapport";
        }
        String txDistance = "Distanse:";
        String txTime = "Kj\u00f8retid:";
        String txKm = "Km-teller start:";
        String txAvgSpeed = "Snitthast:";
        String txMaxSpeed = "Maks. hastighet:";
        String txInvalid = "Ugyldig:";

        String valTime = tripTime;
        String valDistance = se.pridatra.lp.util.MathUtil.formatDistanceUnits(distance, false);
        String valKm = Integer.toString(Settings.kmCounterStart);
        String valAvgSpeed = se.pridatra.lp.util.MathUtil.formatSpeed(avgSpeed, true, true);
        String valMaxSpeed = se.pridatra.lp.util.MathUtil.formatSpeed(maxSpeed, true, true);
        // Stale and poor fix counts are added together and formatted as a duration.
        String valInvalid = se.pridatra.lp.util.MathUtil.formatDuration(Settings.trackStaleFixes + Settings.trackPoorFixes, true, 0);

        // w ends up as the widest value among the rows that will be shown, so the split test below
        // ignores hidden rows.
        int w = Math.max(FontRenderer.bodyFont.measureWidth(valDistance), 0);
        w = Math.max(FontRenderer.bodyFont.measureWidth(valTime), w);
        if (Settings.kmCounterStart != -1)
            w = Math.max(FontRenderer.bodyFont.measureWidth(valKm), w);
        if (avgSpeed != -1)
            w = Math.max(FontRenderer.bodyFont.measureWidth(valAvgSpeed), w);
        w = Math.max(FontRenderer.bodyFont.measureWidth(valMaxSpeed), w);
        if (Settings.trackStaleFixes + Settings.trackPoorFixes > 0)
            w = Math.max(FontRenderer.bodyFont.measureWidth(valInvalid), w);

        // Same split rule as paint, but using the trip label column; labels here are indented 5.
        boolean split = tripLabelWidth > panel.getWidth() - 5 - w;
        panel.addSpacing(5);

        panel.addSegment(txTitle + ':', FontRenderer.smallFont, 0, true);

        panel.addSegment(txDistance, labelFont, 5, split);
        panel.addSegment(valDistance, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);
        panel.addSegment(txTime, labelFont, 5, split);
        panel.addSegment(valTime, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);
        // The odometer start row appears only when a start value is set, that is, not -1.
        if (Settings.kmCounterStart != -1)
        {
            panel.addSegment(txKm, labelFont, 5, split);
            panel.addSegment(valKm, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);
        }

        panel.addSpacing(5);
        if (avgSpeed != -1)
        {
            panel.addSegment(txAvgSpeed, labelFont, 5, split);
            panel.addSegment(valAvgSpeed, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);
        }
        panel.addSegment(txMaxSpeed, labelFont, 5, split);
        panel.addSegment(valMaxSpeed, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);

        // The invalid-time row appears only when at least one stale or poor fix was counted.
        if (Settings.trackStaleFixes + Settings.trackPoorFixes > 0)
        {
            panel.addSpacing(5);
            panel.addSegment(txInvalid, labelFont, 5, split);
            panel.addSegment(valInvalid, FontRenderer.bodyFont, split ? 15 : tripLabelWidth, true);
        }
    }
    
    public void onCommand(short action)
    {
        switch (action)
        {
        case 0:
            Lightpilot.popScreen();
            break;
        case 18:
            Lightpilot.goToScreen(16, false);
            break;
        case 22:
            handleKey(8, false);
            break;
        case 97:
            // Command 97 sets priority 1 and 98 sets priority 2; onShow then rebuilds the toggle's
            // text and command from the new provider state before repainting.
            Lightpilot.gpsTracker.provider.setPriority(1);
            onShow();
            refreshDisplay(false);
            break;
        case 98:
            Lightpilot.gpsTracker.provider.setPriority(2);
            onShow();
            refreshDisplay(false);
            break;
        }
    }

    /**
     * enteredNumber accumulates the digits, entryKeys is the required 1-3-7-9 prefix, and
     * entryIndex counts the keys matched so far, from 0 to 7.
     */
    private long enteredNumber = 0;
    private int [] entryKeys = new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
    private int entryIndex = 0;

    public boolean handleKey2(int keyCode, boolean repeated)
    {
        // Key 268435203 is consumed here, returning true without reaching the base handler.
        if (keyCode == 268435203)
            return true;
        // Key 8 is left out of the sequence logic while menu entry 0 exists; every other key is
        // checked.
        if (keyCode != 8 || menuItems == null || menuItems[0] == null)
        {
            // Keys 1, 3, 7, 9 followed by three digits set the report interval.
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 && entryIndex <= 6)
            {
                // Positions 4, 5 and 6 take digits weighted 100000, 10000 and 1000; e.g. 1 3 7 9 0
                // 3 0 gives 30000.
                if (entryIndex > 3)
                {
                    int multiplier = 0;
                    if (entryIndex == 4)
                    {
                        enteredNumber = 0;
                        multiplier = 100000;
                    }
                    else if (entryIndex == 5)
                    {
                        multiplier = 10000;
                    }
                    else if (entryIndex == 6)
                    {
                        multiplier = 1000;
                    }
                    enteredNumber += (keyCode - Canvas.KEY_NUM0) * multiplier;
                    if (entryIndex == 6)
                    {
                        // An all-zero entry stores Long.MAX_VALUE; describeReportInterval then
                        // turns the setting into the message, and a null result is shown as no
                        // reporting.
                        Settings.reportInterval = (enteredNumber == 0 ? Long.MAX_VALUE : enteredNumber); 
                        String info = se.pridatra.lp.util.MathUtil.describeReportInterval();
                        Lightpilot.showMessage("Informasjon", info == null ? "No position reporting" : info, null);
                    }
                    // After the last digit entryIndex is 7, so the next digit fails the range test
                    // and restarts the sequence.
                    entryIndex++;
                }
                else
                {
                    // A wrong prefix key resets to 0 without counting itself as a new start, so 1
                    // 1 3 7 9 does not match.
                    if (entryKeys[entryIndex] == keyCode)
                        entryIndex++;
                    else
                        entryIndex = 0;
                }
            }
            else
            {
                entryIndex = 0;
            }
        }
        // Every key still reaches the base handler after the sequence check.
        return super.handleKey2(keyCode, repeated);
    }
    
    public void addRepPos(GpsFix fix, int secs)
    {
        synchronized (repPosData)
        {
            Object [] rec = new Object[] { fix, new Integer(secs) };
            // When the queue already holds more than 25 entries the oldest is dropped before
            // adding, so it stays at 26.
            if (repPosData.size() > 25)
            {
                repPosData.removeElementAt(0);
                // the oldest entry was one of those being sent
                if (pendingSends > 0)
                    pendingSends--;
            }
            repPosData.addElement(rec);
            // A new request starts only when none is pending; later fixes wait in the queue and go
            // with the next request.
            if (pendingSends == 0)
            {
                RequestLoader.createReportPosRequest(repPosData, this);
                // Remembers how many leading entries the request covers so onEvent removes only
                // those, not positions added while it was running.
                pendingSends = repPosData.size();
            }
        }
    }
    
    public void forwardEvent(RequestLoader source, int request, int ioerrcode, Object stateData)
    {
        synchronized (repPosData)
        {
            // Clears the pending count without removing entries, so the next addRepPos sends them
            // again along with any new ones.
            pendingSends = 0;
            saveRepPosData();
        }
    }
    
    public void onEvent(RequestLoader source, int request, Object stateData)
    {
        synchronized (repPosData)
        {
            // Removes from the front because the sent entries are the oldest; addRepPos counts
            // down the ones it trimmed meanwhile.
            for (int i=0; i<pendingSends; i++)
                repPosData.removeElementAt(0);
            pendingSends = 0;
            // Stores the shortened queue so the sent reports are not reloaded by the next
            // constructor.
            saveRepPosData();
        }
    }

    /**
     * Refreshes this screen if it is the current one.
     */
    public void refresh()
    {
        // Does nothing unless this screen is the current one.
        if (Lightpilot.currentScreen == this)
        {
            onShow();
            refreshDisplay(false);
        }
    }
}
