/*
 * Lets the user edit the screen-transition and backlight settings. The constructor builds a
 * checkbox and a two-item choice widget, and onShow copies the current Settings values into them.
 * paint lays the widgets out from top to bottom and draws the help text for the selected backlight
 * mode. Commands 0 and 8 first dismiss any open overlay. Otherwise they copy the widget states
 * into Settings, save and confirm only if something differed, and pop the screen; command 57 asks
 * for confirmation in a popup, and command 83 starts the communication test.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceBox;
import se.pridatra.lp.widget.ChoiceWidget;

/**
 * General settings screen: screen transitions and backlight mode.
 */
public class DisplaySettingsScreen extends BaseScreen
{
    private CheckBox optionToggle; 
    private CheckBox secondOptionToggle; 
    private CheckBox transitionsToggle; 
    private ChoiceBox backlightSlider;
    private ChoiceWidget backlightChoice;
    
    private TextPanel alwaysHelp;
    private TextPanel nearHelp;
    
    public static boolean isSupported()
    {
        return true;
    }

    public DisplaySettingsScreen(MainCanvas parent)
    {
        super(parent, 11, 30);
        smoothScroll = true;
        
        // Both help panels are sized to the display width minus 20, matching the 10-pixel margin
        // on each side that paint uses; paint replaces them with small-font panels on every frame.
        int width = ((Displayable) parent).getWidth();

        transitionsToggle = new CheckBox(this, "Animerte skjermoverganger", true);
        addWidget(transitionsToggle);
        
        backlightChoice = new ChoiceWidget(this, "Bakgrunnsbelysning", true);
        Vector items = new Vector();
        items.addElement("Alltid p\u00e5");
        items.addElement("Automatisk");
        // Item 0 stands for backlight always on and item 1 for automatic; onShow, hasChanges and
        // onCommand all rely on that order.
        backlightChoice.setItems(items, 0, (short) 1);
        addWidget(backlightChoice);
        
        alwaysHelp = new TextPanel("Lyser n\u00e5r GPS er tilkoblet og navigasjon p\u00e5g\u00e5r eller kart vises.", FontRenderer.bodyFont, width - 20);
        nearHelp = new TextPanel("Lyser i n\u00e6rheten av neste instruksjon.", FontRenderer.bodyFont, width - 20);
        
        setLabel("Tilbake", (short) 0, null, (short) -1);
        setTitle("Generelle innstillinger", "settingsGeneral");
    }
    
    public void onShow()
    {
        if (optionToggle != null)
        {
            optionToggle.setChecked(Settings.optionEnabled);
            secondOptionToggle.setChecked(Settings.secondOptionEnabled);
        }
        if (transitionsToggle != null)
        {
            transitionsToggle.setChecked(Settings.transitionsEnabled);
        }
        if (backlightSlider != null)
        {
            // The level is kept in steps of ten, so a stored level of 30 selects index 3;
            // hasChanges and onCommand multiply back by 10.
            backlightSlider.select(Settings.backlightLevel / 10);
        }
        if (backlightChoice != null)
        {
            backlightChoice.setSelectedIndex(Settings.backlightAlwaysOn ? 0 : 1);
            onCommand((short) 1);
        }
    }
    
    public boolean layoutContent()
    {
        return true;
    }

    /**
     * Key 268435203 takes the same path as command 8, closing an overlay or saving and leaving,
     * and returns false without passing the key to the base class.
     */
    public boolean handleKey2(int keyCode, boolean repeated)
    {
        switch (keyCode)
        {
        case 268435203:
            onCommand((short) 8);
            return false;
        default:
            return super.handleKey2(keyCode, repeated);
        }
    }
    
    private boolean hasChanges()
    {
        boolean changed = false;
        if (optionToggle != null)
        {
            // Each check is ORed into changed, so one differing widget is enough while every
            // present widget is still compared.
            changed |= (Settings.optionEnabled != optionToggle.isChecked());
            changed |= (Settings.secondOptionEnabled != secondOptionToggle.isChecked());
        }
        if (backlightSlider != null)
        {
            byte beforeLevel = Settings.backlightLevel;
            byte afterLevel = (byte)(backlightSlider.getSelectedIndex() * 10);
            changed |= (beforeLevel != afterLevel);
        }
        if (backlightChoice != null)
        {
            boolean before = Settings.backlightAlwaysOn;
            boolean after = backlightChoice.getSelectedIndex() == 0;
            changed |= (before != after);
        }
        if (transitionsToggle != null)
        {
            changed |= (Settings.transitionsEnabled != transitionsToggle.isChecked());
        }
        return changed;
    }

    public void onCommand(short action)
    {
        switch (action)
        {
        case 0:
        case 8:
            // With an overlay open, back only closes the overlay and redraws; the settings stay
            // unsaved and the screen stays.
            if (overlay != null)
            {
                overlay = null;
                refreshDisplay(false);
                return;
            }
            
            // Must run before the assignments below; once the widget values are copied into
            // Settings they always match and nothing would be saved.
            boolean changed = hasChanges();
            if (optionToggle != null)
            {
                Settings.optionEnabled = optionToggle.isChecked();
                Settings.secondOptionEnabled = secondOptionToggle.isChecked();
            }
            if (backlightSlider != null)
            {
                Settings.backlightLevel = (byte)(backlightSlider.getSelectedIndex() * 10);
            }
            if (backlightChoice != null)
            {
                Settings.backlightAlwaysOn = backlightChoice.getSelectedIndex() == 0;
            }
            if (transitionsToggle != null)
            {
                Settings.transitionsEnabled = transitionsToggle.isChecked();
            }
            // Saving and the confirmation happen only when a value changed, but the screen is
            // popped either way.
            if (changed)
            {
                Lightpilot.saveSettings();
                Lightpilot.showMessage("Informasjon", "Dine endringer er lagret.", null);
            }
            Lightpilot.popScreen();
            break;
        case 1:
            break;
        case 22:
            // Command 22 is turned into key 8 so it goes through the normal key handling.
            handleKey(8, false);
            break;
        case 57:
            String question = "Vil du teste tilkoblingen til Internett?\n\nDette kan ta et par minutter.";
            // The dialog reports back to this screen; command 83, handled below, runs the test.
            Lightpilot.showOverlay(new PopupDialog("Test datakom.", question, "Ja", "Nei", this, (short) 83, (short) 7, (short) 7, null));
            break;
        case 83:
            LicenseActivationForm.showCommTest();
            break;
        default:
            super.onCommand(action);
            break;
        }
    }

    public void paint(Graphics g)
    {
        g.setColor(Palette.colors[3]);

        int width = getInnerWidth();
        
        // y is in content coordinates, starting 10 below the scrollbar inset; width loses 20 for a
        // 10-pixel margin at each side.
        int y = scrollbarInset + 10;
        width -= 20;
        
        if (secondOptionToggle != null)
        {
            secondOptionToggle.setBounds(10, y, width, secondOptionToggle.height);
            y += secondOptionToggle.height + 5;
            optionToggle.setBounds(10, y, width, optionToggle.height);
            y += optionToggle.height + 5;
        }
        
        if (transitionsToggle != null)
        {
            transitionsToggle.setBounds(10, y, width, transitionsToggle.height);
            y += transitionsToggle.height + 5;
        }
        
        if (backlightSlider != null)
        {
            y += 5 + FontRenderer.bodyFont.lineHeight;
            backlightSlider.setBounds(10, y, width, FontRenderer.rowHeight);
            y += FontRenderer.rowHeight + 5;
        }
        
        if (backlightChoice != null)
        {
            // Leaves a body-font line plus 5 pixels above the choice row before placing it.
            y += 5 + FontRenderer.bodyFont.lineHeight;
            backlightChoice.setBounds(10, y, width, FontRenderer.rowHeight);
            y += FontRenderer.rowHeight + 10;
            alwaysHelp = new TextPanel("Lyser n\u00e5r GPS er tilkoblet og navigasjon p\u00e5g\u00e5r eller kart vises.", FontRenderer.smallFont, width);
            nearHelp = new TextPanel("Lyser i n\u00e6rheten av neste instruksjon.", FontRenderer.smallFont, width);
            (backlightChoice.getText().equals("Alltid p\u00e5") ? alwaysHelp : nearHelp).paintLines(g, backlightChoice.x, y - scrollOffset);
            // Advancing by the taller panel keeps the content height the same whichever mode is
            // selected, so switching does not shift the layout.
            y += Math.max(alwaysHelp.measureHeight(), nearHelp.measureHeight()) + 5;
        }

        // Equals y + 5, a little more space on top of the trailing gap already added, ending the
        // scrollable content.
        contentHeight = y + 10 - 5;
        super.paint(g);
    }
}
