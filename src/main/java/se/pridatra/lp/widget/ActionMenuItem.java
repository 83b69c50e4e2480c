/*
 * Paints a menu row with an icon, a bold label and an optional right-hand label, using one of
 * three palette sets chosen by style. When the row is focused on a closable display it gets a
 * rounded highlight, and an over-long label scrolls by the inherited marquee offset; otherwise the
 * label is truncated.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

public class ActionMenuItem extends MenuItem {

    private int style = 0;

    public ActionMenuItem(WidgetScreen display, String icon, String label, String param, short command, boolean enabled,
	    Vector subItems, int popupKind, String popupTitle, int style) {
	super(display, icon, label, param, command, enabled, subItems, popupKind, popupTitle);
	this.style = style;
    }

    public ActionMenuItem(WidgetScreen display, String icon, String label, String param, short command, int style) {
	super(display, icon, label, param, command, true, null, 0, Palette.NO_ICON);
	this.style = style;
    }

    /**
     * At least 34 pixels: a bold line height of 16 gives 34, one of 40 gives 42.
     */
    public static int getItemHeight() {
	return Math.max(Math.max(20, WidgetScreen.boldFont.lineHeight + 2), 34);
    }

    public void paint(Graphics g, int x, int y) {
	boolean showIcon = true;
	int iconWidth = 14 * 2;
	int pad = 10;

	int iconGap = pad * 2;
	if(!showIcon)
	    iconGap = pad;

	int textpos = x + iconWidth + iconGap;
	int textY = y + (height - WidgetScreen.boldFont.lineHeight) / 2 + 1;
	int strWidth = WidgetScreen.boldFont.measureWidth(label);
	boolean highlighted = (focused && display.isClosable());

	// Draw the background
	int cornerId = 39, innerId = 35, edgeId = 36;
	int fillId = 38, edgeFillId = 37;
	String marker = "/mainMenuCorner.png";
	// Styles 1 and 2 swap in other palette indices and corner images; any other value keeps the
	// style 0 set.
	if(style == 1) {
	    cornerId = 44;
	    innerId = 40;
	    edgeId = 41;
	    fillId = 43;
	    edgeFillId = 42;
	    marker = "/mainSubMenuCorner.png";
	} else if(style == 2) {
	    cornerId = 55;
	    innerId = 51;
	    edgeId = 52;
	    fillId = 54;
	    edgeFillId = 53;
	    marker = "/actionPopupCorner.png";
	}

	if(highlighted) {
	    MathUtil.drawRoundedFrame(g, x, y, width - 1, height, height / 2, 2,
		    cornerId, innerId, edgeId, marker);

	    // Disabled commands use fixed palette entries 57 and 56 instead of the style's fill
	    // colors.
	    g.setColor(Palette.colors[commandEnabled ? fillId : 57]);
	} else {
	    g.setColor(Palette.colors[commandEnabled ? edgeFillId : 56]);
	}

	// Draw the icon
	if(icon != Palette.NO_ICON) {
	    if(showIcon)
		MathUtil.drawIconImage(g, x + pad + iconWidth / 2, y + height / 2, icon,
			highlighted, 3);
	}

	// Text space runs from textpos to the right edge, less a padding when highlighted; a right
	// label cuts it to end pad pixels before that label.
	int strMax = (x + width) - textpos - 2 - (highlighted ? pad : 0) - 1;
	if(rightLabel != null) {
	    int paramX = x + width - WidgetScreen.smallFont.measureWidth(rightLabel)
		    - pad - 2;
	    WidgetScreen.smallFont.drawText(g, rightLabel,
		    paramX, textY + (WidgetScreen.boldFont.lineHeight - WidgetScreen.smallFont.lineHeight) / 2);
	    strMax = paramX - textpos - pad;
	}

	if(strMax > 0) {
	    if(highlighted && strWidth > strMax) {
		// The clip hides scrolled text outside the row, and clipToDisplay restores it for later
		// painting.
		g.setClip(textpos, y, strMax + pad - 1, height);
		WidgetScreen.boldFont.drawText(g, label,
			textpos - getMarqueeOffset(strWidth, strMax), textY);
		display.clipToDisplay(g);
	    } else {
		WidgetScreen.boldFont.drawText(g, WidgetScreen.boldFont.truncateToWidth(label, strMax),
			textpos, textY);
	    }
	}
    }
}
