/*
 * Paints and handles a single menu row: a bold label that marquee-scrolls when focused and too
 * long, and on the right either a text label or, for items with a submenu, an arrow image. FIRE or
 * RIGHT opens the submenu through the owning PopupMenu or MapScreen, or else sends actionCode to
 * the display. gainFocus stamps the time from which getMarqueeOffset measures the scroll. The
 * static width helpers measure gui MenuItem commands for layout.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

public class MenuItem extends Widget {

    public String icon;
    public String label;
    public short actionCode;
    public String rightLabel;
    public boolean commandEnabled = true;
    private long lastActivated = 0;
    public Vector subItems;
    public String popupTitle;
    public int popupKind;

    public MenuItem(WidgetScreen display, String icon, String label, String param, short command, boolean enabled,
	    Vector subItems, int popupKind, String popupTitle) {
	super(display);

	this.icon = icon;
	this.label = label;
	this.rightLabel = param;
	this.actionCode = command;
	this.commandEnabled = enabled;
	this.subItems = subItems;
	this.popupKind = popupKind;
	this.popupTitle = popupTitle;
	// A submenu without a parameter gets ">" as its right label, which paint and measureParam
	// treat as the arrow image rather than text.
	if(param == null && subItems != null)
	    this.rightLabel = ">";
    }

    public static int getItemHeight() {
	return WidgetScreen.boldFont.lineHeight + 4 + 4;
    }

    private int measureParam(String text) {
	if(text == null)
	    return 0;

	if(text.equals(">"))
	    return MathUtil.loadImage("/menuArrowSide.png").getWidth();
	else
	    return WidgetScreen.smallFont.measureWidth(text);
    }

    public void paint(Graphics g, int x, int y) {
	boolean highlighted = focused;

	// Draw the background
	if(highlighted) {
	    MathUtil.drawRoundedFrame(g, x, y, width, height, height / 2, 2,
		    234, 231, 232, "/menuPopupCorner.png");
	    g.setColor(Palette.colors[233]);
	} else {
	    g.setColor(Palette.colors[230]);
	}

	// Determine geometry
	TextRenderer strFont = WidgetScreen.boldFont;
	TextRenderer paramFont = WidgetScreen.smallFont;
	int iconWidth = 0;
	int paramWidth = measureParam(rightLabel);
	int pad = 10;

	// Space for the right label plus padding; with width 200, a 30 pixel label and focus, strMax
	// is 200 - 10 - 2 - 40 - 10 = 138.
	int iconGap = (paramWidth == 0 ? 0 : paramWidth + pad);
	int strMax = (width - pad - 2 - iconGap - (highlighted ? pad : 0));
	int textX = x + pad + iconWidth;
	int textY = (y + 1) + (height - strFont.lineHeight) / 2;
	int strWidth = strFont.measureWidth(label);

	if(highlighted && strWidth > strMax) {
	    g.setClip(textX, y, strMax + pad - 1, height);
	    strFont.drawText(g, label,
		    textX - getMarqueeOffset(strWidth, strMax), textY);
	    display.clipToDisplay(g);
	} else {
	    strFont.drawText(g, strFont.truncateToWidth(label, strMax),
		    textX, textY);
	}

	// Draw the arrow or the right-hand label
	if(">".equals(rightLabel)) {
	    // Draw arrow
	    g.drawImage(MathUtil.loadImage(highlighted ? "/menuArrowSide_selected.png" : "/menuArrowSide.png"),
		    x + width - pad - 2, y + height / 2,
		    Graphics.VCENTER | Graphics.RIGHT);
	} else if(rightLabel != null) {

	    strFont = paramFont;
	    textX = x + width - (strFont.measureWidth(rightLabel)) - pad - 2;
	    strFont.drawText(g, rightLabel,
		    textX, textY + ((WidgetScreen.boldFont.lineHeight) - strFont.lineHeight) / 2);
	}
    }

    public boolean handleKey(int keyArg, boolean currentlyRepeating) {
	// An item with a submenu always opens it and ignores commandEnabled. Any display that is not a
	// PopupMenu is cast to MapScreen.
	if(subItems != null && (keyArg == Canvas.RIGHT
		|| keyArg == Canvas.FIRE) && enabled) {
	    // Open sub-menu
	    if(display instanceof PopupMenu) {
		((PopupMenu) display).openSubMenu(subItems, popupTitle, this);
	    } else {
		((MapScreen) display).openSubMenu(subItems, popupKind, popupTitle, this);
	    }

	    return true;
	} else if((keyArg == Canvas.RIGHT || keyArg == Canvas.FIRE) && enabled && commandEnabled) {
	    display.onCommand(actionCode);
	    return true;
	}

	return false;
    }

    /**
     * Bold label width plus 22 pixels; the argument is cast to Command to read its label.
     */
    public static int commandWidth(se.pridatra.lp.gui.MenuItem command) {
	String name = ((Command) command).getLabel();

	return WidgetScreen.boldFont.measureWidth(name) + 2 + 20;
    }

    /**
     * Bold width of ">" for submenus or of the parameter otherwise, plus 10; 0 when there is no
     * text.
     */
    public static int commandTextWidth(se.pridatra.lp.gui.MenuItem command) {
	String text;
	if(command.subItems != null)
	    text = ">";
	else
	    text = command.param;

	if(text != null) {
	    int textLen = WidgetScreen.boldFont.measureWidth(text);
	    return textLen + 10;
	}

	return 0;
    }

    public void gainFocus(int dir) {
	lastActivated = System.currentTimeMillis();
	super.gainFocus(dir);
    }

    /**
     * Each cycle holds at 0 for 1500 ms, scrolls one pixel per 30 ms until the overflow is shown,
     * then holds at the end until the cycle of 3000 + 30 × overflow ms ends. For overflow 40 the
     * cycle is 4200 ms, and 2100 ms in gives 20 pixels. Event 69 is cancelled before being
     * rescheduled 100 ms ahead, which keeps the animation repainting while the label is drawn.
     */
    protected int getMarqueeOffset(int strWidth, int strMax) {
	int xbase = 0;
	int duration = 30;
	int overflow = strWidth - strMax;
	int offset = ((int) (System.currentTimeMillis() - lastActivated)) % (1500 + 1 * duration * overflow + 1500);
	if(offset > 1500) {
	    xbase = Math.min((offset - 1500) / duration, overflow);
	}
	Lightpilot.dispatcher.cancel(display, (short) 69);
	Lightpilot.dispatcher.schedule(100L, (short) 69, display);

	return xbase;
    }
}
