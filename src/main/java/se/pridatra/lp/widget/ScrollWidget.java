/*
 * Shows a TextPanel in a fixed box that scrolls by one text line per UP or DOWN key, with a
 * scrollbar when the text is taller than the box. setContent must be called before painting shows
 * anything; it measures the panel and keeps or resets the scroll offset. dispose clears the panel
 * and drops it.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.BaseMenu;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;

public class ScrollWidget extends Widget{

    private TextPanel content = null;
    public int contentHeight = 0;
    public int scrollOffset = 0;
    public short position = -1;
    private int lineHeight = WidgetScreen.textFont.lineHeight;

    public ScrollWidget(WidgetScreen display) {
	super(display);
    }

    public void setContent(TextPanel content, boolean reset) {
	this.content = content;
	// Ten pixels of padding above and below the text.
	contentHeight = content.measureHeight() + 10 + 10;

	// Without reset, the old offset is clamped to the new range 0 to contentHeight - height.
	scrollOffset = ( reset ? 0 : Math.max(0, Math.min(scrollOffset, contentHeight - height)));
    }

    public void paint(Graphics g, int x, int y) {
	if(content == null)
	    return;

	if(contentHeight > height && display.isClosable()) {
	    // Draw scroll-bar
	    int scrh = height - 1;
	    // Thumb length and position scale with height: height 101 and content 400 give a 25 pixel
	    // thumb, and offset 120 places it 30 pixels down.
	    int elen = scrh * scrh / contentHeight;
	    int scrx = x + width - WidgetScreen.scrollbarThickness - 1;
	    int scry = scrh * scrollOffset / contentHeight;

	    if(display instanceof BaseMenu) {
		MathUtil.drawMarkerLine(g, y, scrh, scrx, scry, elen, 17, 18, 19);
	    } else {
		MathUtil.drawMarkerLine(g, y, scrh, scrx, scry, elen, 73, 74, 75);
	    }
	}

	// Draw text
	g.setColor(Palette.colors[(display instanceof BaseMenu ? 7 : 3)]);
	g.setClip(x, y, width, height);
	content.paint(g, x + 10, y + 10, scrollOffset, height);
	Displayable displayable = Lightpilot.getMainCanvas();
	g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
	return;
    }

    public boolean isEnabled() {
	return (enabled && contentHeight > height);
    }

    public boolean handleKey(int keyArg, boolean currentlyRepeating) {
	switch(keyArg) {
	    case Canvas.DOWN:
		// One line down
		int maxOffset = contentHeight - height;
		if(content != null && contentHeight > height
			&& scrollOffset < maxOffset) {
		    scrollOffset = Math.min(scrollOffset + lineHeight, maxOffset);
		    if(maxOffset - scrollOffset < lineHeight / 2)
			scrollOffset = maxOffset;
		    display.refreshDisplay((display instanceof BaseMenu));
		    return true;
		}
		break;
	    case Canvas.UP:
		// One line up
		if(content != null && contentHeight > height
			&& scrollOffset > 0) {
		    scrollOffset = Math.max(0, scrollOffset - lineHeight);
		    if(scrollOffset < lineHeight / 2)
			scrollOffset = 0;
		    display.refreshDisplay((display instanceof BaseMenu));
		    return true;
		}
		break;
	}

	return false;
    }

    public void setScrollOffset(int off) {
	int maxOff = Math.max(0, contentHeight - height);
	this.scrollOffset = (off > maxOff ? maxOff : off);
    }

    public void dispose() {
	if(content != null) {
	    content.clear();
	}

	content = null;
    }
}
