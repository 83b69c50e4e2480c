/*
 * Edits which symbols the map draws. onShow loads each checkbox from Settings or the map screen,
 * layoutContent stacks the available boxes under a painted caption, and leaving through command 0
 * or 8 writes the values back. The three layer boxes share one bit field, Settings.mapLayerFlags,
 * through computeFlags. The route and speed camera boxes appear only when the map has a non-empty
 * route model or Context.poiGroup is set. Settings are saved, with a confirmation message, only
 * when hasChanges finds a difference.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.widget.CheckBox;

public class MapSettingsForm extends BaseScreen {
    private CheckBox trafficToggle;
    private CheckBox roadworksToggle;
    private CheckBox roadConditionsToggle;
    private CheckBox favoritesToggle;
    private CheckBox routeToggle;
    private CheckBox speedCameraToggle;
    /**
     * Fetched once in the constructor; this form reads the map screen's routeModel and reads and
     * writes its showRoute.
     */
    private MapScreen2 mapScreen;

    public MapSettingsForm(MainCanvas canvas) {
        super(canvas, 11, 32);
        smoothScroll = true;
        mapScreen = (MapScreen2) Lightpilot.getScreen(3);

        trafficToggle = new CheckBox(this, "Trafikkinfo", false);
        addWidget(trafficToggle);

        roadworksToggle = new CheckBox(this, "Veiarbeid", false);
        addWidget(roadworksToggle);

        roadConditionsToggle = new CheckBox(this, "Veiforhold", false);
        addWidget(roadConditionsToggle);

        favoritesToggle = new CheckBox(this, "Favoritter", false);
        addWidget(favoritesToggle);

        routeToggle = new CheckBox(this, "", false);
        addWidget(routeToggle);

        speedCameraToggle = new CheckBox(this, "", false);
        addWidget(speedCameraToggle);

        setLabel("Tilbake", (short) 0, null, (short) -1);
        setTitle("Kartinnstillinger", "settingsMap");
    }

    public void onShow() {
        // The traffic box covers every bit in 0xffed, which is all of the low 16 bits except 2 and
        // 0x10, the bits of the other two boxes. Any one of those bits being set ticks it.
        trafficToggle.setChecked((Settings.mapLayerFlags & 0xffed) != 0);
        roadworksToggle.setChecked((Settings.mapLayerFlags & 2) != 0);
        roadConditionsToggle.setChecked((Settings.mapLayerFlags & 0x10) != 0);

        if (favoritesToggle != null) favoritesToggle.setChecked(Settings.showFavourites);

        // Both optional boxes start disabled and are enabled only when their data exists; a
        // disabled box is also left out of the layout.
        routeToggle.enabled = false;
        routeToggle.setChecked(mapScreen.showRoute);

        ResultGroup routeModel = mapScreen.routeModel;
        if (routeModel != null && routeModel.size() > 0) {
            routeToggle.setText(routeModel.getTypeName());
            routeToggle.enabled = true;
        }

        speedCameraToggle.enabled = false;
        speedCameraToggle.setChecked(Settings.showSpeedCameras);
        if (Context.poiGroup != null) {
            speedCameraToggle.setText("Fotobokser");
            speedCameraToggle.enabled = true;
        }
        layoutContent();
    }

    public boolean layoutContent() {
        int innerWidth = getInnerWidth();
        // The first row starts below the "Symboler i kart:" caption that paint draws at
        // scrollbarInset + 10.
        int y = scrollbarInset + 10 + FontRenderer.labelFont.lineHeight;
        int x = 10;
        int w = innerWidth - x - 5;
        int h = FontRenderer.checkBoxHeight;
        trafficToggle.setBounds(x, y, w, h);
        y += trafficToggle.height + 5;
        roadworksToggle.setBounds(x, y, w, h);
        y += roadworksToggle.height + 5;
        roadConditionsToggle.setBounds(x, y, w, h);
        y += roadConditionsToggle.height + 5;
        if (favoritesToggle != null) {
            favoritesToggle.setBounds(x, y, w, h);
            y += favoritesToggle.height + 5;
        }
        if (routeToggle.enabled) {
            routeToggle.setBounds(x, y, w, h);
            y += routeToggle.height + 5;
        }
        if (speedCameraToggle.enabled) {
            speedCameraToggle.setBounds(x, y, w, h);
            y += speedCameraToggle.height + 5;
        }
        contentHeight = y;
        return true;
    }

    /**
     * Rebuilds the bit field from the three layer boxes. The masks do not overlap, so adding them
     * equals OR-ing them; for example, traffic and roadworks ticked give 65517 + 2 = 65519.
     */
    private int computeFlags() {
        int flags = (trafficToggle.isChecked() ? 65517 : 0) +
                (roadworksToggle.isChecked() ? 2 : 0) +
                (roadConditionsToggle.isChecked() ? 16 : 0);
        return flags;
    }

    public boolean handleKey2(int key, boolean repeatInput) {
        switch (key) {
            // This soft key closes and saves, the same as command 8.
            case 268435203:
                onCommand((short) 8);
                return false;
            default:
                return super.handleKey2(key, repeatInput);
        }
    }

    /**
     * Compares each box with its stored value. It must run before onCommand writes the values
     * back, because afterwards they would always match.
     */
    private boolean hasChanges() {
        boolean needUpd = false;
        int flags = computeFlags();
        needUpd |= (Settings.mapLayerFlags != flags);
        if (routeToggle != null) {
            needUpd |= (mapScreen.showRoute != routeToggle.isChecked());
        }
        if (speedCameraToggle != null) {
            needUpd |= (Settings.showSpeedCameras != speedCameraToggle.isChecked());
        }
        if (favoritesToggle != null) {
            needUpd |= (Settings.showFavourites != favoritesToggle.isChecked());
        }
        return needUpd;
    }

    public void onCommand(short command) {
        switch (command) {
            case 1:
                refreshDisplay(false);
                break;

            case 0:
            case 8:
                // When an overlay is open, the first back only closes it.
                if (overlay != null) {
                    overlay = null;
                    refreshDisplay(false);
                    break;
                }
                boolean needUpd = hasChanges();
                int flags = computeFlags();
                if (Settings.mapLayerFlags != flags) Settings.mapLayerFlags = flags;
                if (routeToggle != null) {
                    mapScreen.showRoute = routeToggle.isChecked();
                }
                if (speedCameraToggle != null) {
                    if (Settings.showSpeedCameras != speedCameraToggle.isChecked())
                        Settings.showSpeedCameras = speedCameraToggle.isChecked();
                }
                if (favoritesToggle != null) {
                    if (Settings.showFavourites != favoritesToggle.isChecked()) {
                        Settings.showFavourites = favoritesToggle.isChecked();
                    }
                }

                if (needUpd) {
                    Lightpilot.saveSettings();
                    Lightpilot.showMessage("Informasjon", "Dine endringer er lagret.", null);
                }
                // The screen is popped whether or not anything changed.
                Lightpilot.popScreen();
                break;

            case 22:
                handleKey(8, false);
                break;

            default:
                break;
        }
    }

    public void paint(Graphics g) {
        g.setColor(Palette.colors[4]);
        // The caption is drawn at scrollbarInset + 10 minus scrollOffset, so it scrolls with the
        // checkboxes that layoutContent starts one label line below it.
        FontRenderer.labelFont.drawText(g, "Symboler i kart:", 5, scrollbarInset + 10 - scrollOffset);
        super.paint(g);
    }
}
