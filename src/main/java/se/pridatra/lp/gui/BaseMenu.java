/*
 * Lays out and paints a dialog window over the current screen. The constructor sizes it from the
 * shared header height and the current screen's width, and content and buttons then make it
 * taller. Text from addText or addContent goes into one shared ScrollWidget, whose height is
 * capped by getVisibleHeight, and the soft-key buttons are then re-anchored to the new bottom
 * edge. paint fills the background, draws a gradient header whose outline depends on whether the
 * current screen has a right inset, calls paintExtras for subclass drawing, then paints the
 * widgets and the canvas overlay. alignPosition docks the dialog at the right edge or at the
 * bottom of the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ScrollWidget;

/**
 * A menu dialog drawn in its own window with an optional title header.
 */
public abstract class BaseMenu extends WidgetScreen {
    /**
     * Shared by every menu. It is 0 until setHeaderHeight sets it to 30, and the constructor,
     * addContent and paint all read it, so a titled menu built before that call gets no header
     * room.
     */
    protected static int headerHeight = 0;
    
    /**
     * Positioned by layoutButtons when not null. close clears the left and right keys.
     */
    private Button leftSoftKey = null;
    private Button rightSoftKey = null;
    private Button extraKey = null;
    
    /** extra height for the footer of the dialog */
    private int footerHeight = 0;
	private int scrollOffset3 = 0;
	
	/** optionally use an embedded scroll widget */
    protected ScrollWidget messageList = null;
    
    
    /**
     * Every titled menu built after this call reserves a 30 px header.
     */
    public static void setHeaderHeight() {
        headerHeight = 30;
    }
    
    /**
     * Example: an inner width of 240 gives 235 when the screen has a right inset and 230 when it
     * has none.
     */
    public static int getDefaultWidth() {
    	int w = Lightpilot.currentScreen.getInnerWidth() - 5;
    	if (Lightpilot.currentScreen.rightInset == 0) {
    		w -= 5;
    	}
    	return w;
    }
    
    public static int getVisibleHeight() {
        int h = Lightpilot.currentScreen.scrollbarInset;
        // Screen id 4 is cast to NavigationScreen, and its topMargin replaces scrollbarInset as
        // the top gap.
        if (Lightpilot.getCurrentScreen() == 4) {
        	h = ((NavigationScreen) Lightpilot.currentScreen).topMargin;
        }
        // The top gap is capped at 26 but never goes below MathUtil's default height. Example:
        // canvas 320, default height 20, gap 30 capped to 26 and reserved 40 gives 320 - 4 - 26 -
        // 40 = 250.
        int visible = ((Displayable) Lightpilot.getMainCanvas()).getHeight() - 4 - Math.max(MathUtil.getDefaultHeight(), Math.min(h, 26)) - Lightpilot.currentScreen.reservedHeight;
        if (Lightpilot.currentScreen.rightInset > 0) {
        	visible -= 4;
        }
        return visible;
    }
    
    protected boolean drawBackground = true;
	/**
	 * Fill colour used by paint; MapScreen replaces it in its constructor.
	 */
	protected int backgroundColor = Palette.colors[6];
    /**
     * Menu that MapScreen shows again when command 0 closes this one.
     */
    public BaseMenu parentScreen = null;
	/**
	 * paint compares this by reference with Palette.NO_ICON. Any other string is drawn as an icon
	 * and takes 53 px instead of 20 from the title width.
	 */
	public String subtitle = Palette.NO_ICON;
	
	public boolean modal = false;

    
    /**
     * Reserves one widget slot beyond maxWidgets. An untitled dialog starts 3 px high. A titled
     * one starts at headerHeight + 10, and scrollbarInset is set so widgets begin below the
     * header.
     */
    public BaseMenu(int maxWidgets, String title) {
        super(maxWidgets + 1);
        this.title = title;
        setWrapAround(true);
        width = getDefaultWidth();
        if (title == null) {
			height = 3;
		} else {
		    height = headerHeight + 10;
	        scrollbarInset = headerHeight; // top gap
		}
    }
    
    /**
     * Cancels any pending event 901 for this menu before scheduling a new one, so repeated calls
     * restart the timeout instead of queuing several.
     */
    public void setTimeout(long millis) {
    	Lightpilot.dispatcher.cancel(this, (short) 901);
    	Lightpilot.dispatcher.schedule(millis, (short) 901, this);
    }
    
    public void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}
    
    /** increases the height of the dialog */
    public void growHeight(int growBy) {
        height += growBy;
    }
    
    
    /**
     * Buttons are placed relative to the bottom edge, so this must run again whenever height
     * changes. Each row is softkeyHeight tall with 5 px margins. With both soft keys the bar is
     * split, and width 230 gives the left button (230-15)/2 = 107 and the right 230-107-15 = 108,
     * so an odd pixel goes to the right.
     */
    protected void layoutButtons() {
        if (leftSoftKey != null) {
	        if (rightSoftKey != null) {
	            // three row buttons
	            if (extraKey != null) {
	                int bw = width - 10;
	                // The extra key sits one row above the bottom bar, two rows of softkeyHeight +
	                // 5 up from the bottom.
	                extraKey.setBounds(5, height - (softkeyHeight + 5) * 2, bw, softkeyHeight);
	            }
	         
	            // bottom bar with two buttons side by side
	            int w2 = (width - 15) / 2;
	            int w3 = width - w2 - 15;
	            leftSoftKey.setBounds(5, height - softkeyHeight - 5, w2, softkeyHeight);
	            rightSoftKey.setBounds(width - 5 - w3, height - softkeyHeight - 5, w3, softkeyHeight);
	            leftSoftKey.expandable = true;
	            rightSoftKey.hasLeftAction = true;
	        } else {
	            if (extraKey != null) {
	                // two row buttons
	                extraKey.setBounds(5, height - (softkeyHeight + 5) * 2,
	                        width - 10, softkeyHeight);
	            }
	            // one wide button in the bottom
	            leftSoftKey.setBounds(5, height - softkeyHeight - 5,
	                    width - 10, softkeyHeight);
	        }
        } else if (extraKey != null) {
            leftSoftKey.setBounds(5, height - softkeyHeight - 5,
                    width - 10, softkeyHeight);
        }
    }
	
	/** dialog width minus 20 pixels */
	public final int getTextWidth() {
		return width - 20;
	}
	
	/**
	 * Each two-character backslash-n sequence becomes a real newline before wrapping, so "a\\nb"
	 * becomes a, line break, b.
	 */
	public void addText(String text, int addHeight) {
		for (;;) {
			int index = text.indexOf("\\n");
			if (index == -1) {
				break;
			}
			text = text.substring(0, index) + '\n' + text.substring(index + 2);
		}
		addContent(new TextPanel(text, textFont, getTextWidth()), addHeight);
	}
    
    /** shows the text in a scrollable area of the dialog */
	public void addContent(TextPanel aText, int addHeight) {
		// The scroll widget is created once and reused, so later calls replace its content instead
		// of adding another widget.
		if (messageList == null) {
			messageList = new ScrollWidget(this);
			addWidget(messageList);
		}
		messageList.width = width;
		messageList.y = headerHeight + 2;
		// Room left on screen for the text after the header, the caller's extra height, the footer
		// and a 5 px margin.
		int visibleTextHeight = getVisibleHeight() - headerHeight - addHeight - footerHeight - 5;
		int minVisibleTextHeight = textFont.lineHeight * 3;
		messageList.setContent(aText, false);
		// The list is as tall as its text but no taller than the visible room. If that is under
		// three lines, the shortfall is added to the dialog and half of it moves the list down,
		// centring short text. Example: line height 12 gives a minimum of 36, so a 20 px list adds
		// 16 and moves down 8.
		messageList.height = Math.min(visibleTextHeight, messageList.contentHeight);
		if (messageList.height < minVisibleTextHeight) {
			int hDiff = minVisibleTextHeight - messageList.height;
			addHeight += hDiff;
			messageList.y += hDiff / 2;
		}
		// Height only ever grows here, and the buttons are then moved to the new bottom.
		height = Math.max(messageList.height + addHeight + headerHeight + 5 + footerHeight, height);
		layoutButtons();
	}
    
    /** paints the dialog background, header and content */
    public void paint(Graphics g) {
        // draw base
        if (drawBackground) {
            // The background starts below the header because the gradient covers that strip.
            int headerSize = title != null ? headerHeight : 0;
            g.setColor(backgroundColor);
            g.fillRect(left + 1, top + headerSize, width - 1, height - headerSize);
        }
        // header
        if (title != null) {
        	// Palette indices for the header colours; MapScreen instances use their own set, 46 to
        	// 50.
        	int gradientTop = 12, gradientBottom = 13, textColor = 15, rulerColor = 14, outlineColor = 16;
	        if (this instanceof MapScreen) {
	        	gradientTop = 46;
	        	gradientBottom = 47;
	        	textColor = 49;
	        	rulerColor = 48;
	        	outlineColor = 50;
	        }
	        // Subtitle is compared by reference, so any string other than Palette.NO_ICON counts
	        // as one and reserves room for its icon.
	        int maxTitleWidth = width - (this.subtitle != Palette.NO_ICON? 53 : 20);
	        
	        // With a right inset the outline gets top, left and bottom edges and no right side.
	        // Otherwise it gets top, left and right edges.
	        if (Lightpilot.currentScreen.rightInset > 0) {
	        	MathUtil.drawGradientRect(g, left + 1, top + 1, width - 2, headerHeight - 1, gradientTop, gradientBottom);
	        	// header text
	            g.setColor(Palette.colors[textColor]);
	        	// The title is cut to maxTitleWidth and centred vertically in the header, 10 px in
	        	// from the left.
	        	boldFont.drawText(g, boldFont.truncateToWidth(title, maxTitleWidth), left + 10, top + 2 + (headerHeight - boldFont.lineHeight) / 2);
	        	// outer edges of dialog
	            g.setColor(Palette.colors[outlineColor]);
	            g.drawLine(left + 2, top, left + width - 1, top);
	            g.drawLine(left + 1, top + 1, left + 1, top + 1); // small swoop
	            
	            g.drawLine(left, top + 2, left, top + height - 2);
	            
	            g.drawLine(left + 2, top + height, left + width - 1, top + height);
	            g.drawLine(left + 1, top + height - 1, left + 1, top + height - 1); // small swoop
	        } else {
	        	MathUtil.drawGradientRect(g, left + 1, top + 1, width - 2, headerHeight - 1, gradientTop, gradientBottom);
	        	// header text
	            g.setColor(Palette.colors[textColor]);
	        	boldFont.drawText(g, boldFont.truncateToWidth(title, maxTitleWidth), left + 10, top + 2 + (headerHeight - boldFont.lineHeight) / 2);
	        	// outer edges of dialog
	            g.setColor(Palette.colors[outlineColor]);
	            g.drawLine(left + 2, top, left + width - 2, top);
	            g.drawLine(left + 1, top + 1, left + 1, top + 1); // small swoop
	            
	            g.drawLine(left, top + 2, left, top + height - 1);
	            g.drawLine(left + width, top + 2, left + width, top + height - 1);
	            
	            g.drawLine(left + width - 1, top + 1, left + width - 1, top + 1); // small swoop
	        }
            g.setColor(Palette.colors[rulerColor]);
            g.drawLine(left + 1, top + headerHeight, left + width - 1, top + headerHeight);
            
            if (this.subtitle != Palette.NO_ICON) {
            	// The icon is drawn 24 px in from the right edge, on the header's vertical centre.
            	MathUtil.drawIconImage(g, left + width - 10 - 14, top + headerHeight/2, this.subtitle, false, 3);
            }
        }
        
        paintExtras(g);
        
        // With smooth scrolling, the widgets are clipped to below the header so scrolled content
        // cannot draw over it.
        if (smoothScroll) {
            clipToDisplay(g);
            super.paint(g);
        } else {
            // without scrolling
            super.paint(g);
        }
        // repaint the canvas overlay and reset the clip
        MainCanvas mc = Lightpilot.getMainCanvas();
        mc.paintOverlay(g);
		// Resets the clip to the whole canvas so later painting is not confined to this dialog.
		g.setClip(0, 0, ((Displayable) mc).getWidth(), ((Displayable) mc).getHeight());
    }
    
    
    /**
     * Set clip to the content area below the header.
     */
    public void clipToDisplay(Graphics g) {
        if (title != null) {
            int headerSize = title != null ? headerHeight : 0;
            // The clip starts one pixel below the header ruler.
            g.setClip(left, top + headerSize + 1, width, height - headerSize - 1);
        } else {
            g.setClip(left, top + 1, width, height - 1);
        }
    }
    
    /**
     * Called by paint after the header and before the widgets; subclasses override it to draw
     * between them.
     */
    public void paintExtras(Graphics g) {
        // do nothing
    }
    
    /**
     * Drops the soft-key references and disposes the message list, so a later addContent creates a
     * fresh one.
     */
    public void close() {
        leftSoftKey = null;
        rightSoftKey = null;
        if (messageList != null) {
        	messageList.dispose();
        }
        messageList = null;
    }
    
    
    public void alignToScreenBottom() {
    	alignPosition(-1);
    }
    
    /**
     * @param scroll 1 places the dialog at its final position, smaller values
     * shift it out of view (-1 for no shift)
     */
    public void alignPosition(float scroll) {
    	// When docked at the right, the dialog is moved 26 px further down, except on screen id 4.
    	int add = Lightpilot.getCurrentScreen() == 4? 0 : 26;
    	int x = 0;
    	int y = 0;
        WidgetScreen screen = Lightpilot.currentScreen;
        int screenWidth = screen.getInnerWidth();
        int effH = screen.height - screen.reservedHeight;
        // With a right inset the dialog is flush with the right edge and centred vertically, and
        // it slides in from the right. Example: scroll 0.5 and width 240 give x = 120, half a
        // screen right of its final place.
        if (screen.rightInset > 0) {
        	if (scroll != -1) {
        		x = (int) ((1 - scroll) * screenWidth);
        	}
        	setPosition(screenWidth - width + x, (effH - height + add) / 2);
        } else {
            if (scroll != -1) {
                // Without a right inset the dialog is centred horizontally with its bottom at the
                // usable height, and it sits y pixels lower while sliding up. At scroll 0 it is
                // pushed down by its full height plus the reserved height.
                y = (int) ((1 - scroll) * (height + screen.reservedHeight));
            }
            setPosition((screenWidth - width) / 2, (effH - height) + y);
        }
    }
    
    public boolean keepOnResize() {
        return false;
    }
}
