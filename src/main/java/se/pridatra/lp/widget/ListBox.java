/*
 * A scrolling list widget. The one-argument constructor builds the popup form and the two-argument
 * constructor builds the embedded form. select moves the selection and adjusts scrollOffset so the
 * selected row and its detail area stay in view. paint recomputes the content height, draws a
 * proportional scrollbar and renders only the rows inside the clip. A long selected text scrolls
 * sideways through a timed marquee. UP and DOWN move the selection, RIGHT sends the selected
 * WidgetItem's kind and FIRE sends command 1, each to parent when set, else to the display.
 * Numeric keys can do multi-tap letter search.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

public class ListBox extends ItemList {
	// Content marked index
    private int markedIndex = -1; 
    /**
     * Extra pixels inserted above the marked row, with a divider line drawn in the middle.
     */
    private int markGap = 5;
    
    // Display state
    private int scrollOffset = 0;
    private int rowHeight    = 0;
	/**
	 * Extra height below the selected row. It stays 2 in popup mode and is recomputed by
	 * updateDetailHeight in embedded mode.
	 */
	private int detailHeight = 0;
    private int textOffset   = 3; // y offset in row
    private int leftPad      = 4; // padding for left side
    /**
     * Room allowed above the first row and below the last; 10 in embedded mode, 0 in popup mode.
     */
    private int scrollMargin = 0;
    private boolean popup    = false;
    private TextRenderer font = null;
    public boolean bottomMarker = false;

    // Animation state
    private long lastChangeTime = 0;
    
    public boolean letterSearch = false;
    
    /**
     * Letter search starts at this index. When it is 0, the search stops before markedIndex.
     */
    public int firstIndex = 0;
    
    /**
     * Set by paint for the scrollbar: the total scrollable height and the thumb's position and
     * size in pixels.
     */
    private int contentHeight = 0;
    private int thumbY = 0;
    private int thumbHeight = 0;
    
    // Key repeat state for letter search
    private long lastKeyTime = 0;
    private int lastKey = 0;
    private int keyRepeat = 0;
    
    public ListBox(WidgetScreen display) {
        super(display);
        this.popup = true; // Popup ListBox
        this.font  = WidgetScreen.boldFont;
        int height = font.lineHeight;
        // Popup rows are the bold font height plus 2, with a fixed detailHeight of 2.
        this.rowHeight    = height + 2;
        this.textOffset   = 3;
        this.detailHeight = 2;
    }

    public ListBox(WidgetScreen display,int arg) {
        super(display);
        this.popup = false;
        this.font  = WidgetScreen.boldFont;
        int height = font.lineHeight;
        this.rowHeight    = height + 3;
        this.scrollMargin = 10;
        // Embedded rows are at least 22 pixels high, with the text pushed down. For lineHeight 14,
        // rowHeight is 17, so textOffset becomes 3 + max(2, 1 + 3) = 7 and rowHeight becomes 22.
        if (this.rowHeight < 22) {
            this.textOffset += Math.max(2,1 + (22 - rowHeight + 1)/2);
            this.rowHeight = 22;
        }
    }

    public void setBounds(int x,int y,int width,int height) {
    	// If the height grows then reduce the scroll offset accordingly
    	int oldHeight = popup ? this.height + 2 : this.height;
    	if (height > oldHeight && scrollOffset > 0) {
    		int diff = height - oldHeight;
    		scrollOffset = scrollOffset > diff ? scrollOffset - diff : 0;
    	}
        if (popup) {
            // The popup is inset one pixel on each side, leaving room for the border paint draws
            // at x - 1.
            super.setBounds(x+1,y+1,width-2,height-2);
        } else {
            super.setBounds(x,y,width,height); 
        }
    }
    
    /**
     * In embedded mode the detail area exists only while the list is focused and the selected
     * WidgetItem has a label. It is one text line plus 3 pixels, plus another line when there is a
     * detail string.
     */
    private void updateDetailHeight() {
    	if (!popup) {
    		detailHeight = 0;
    		if (focused) {
    			Object item = getSelectedItem();
        		if (item instanceof WidgetItem) {
                    WidgetItem widgetItem = (WidgetItem)item;
                    if (widgetItem.getLabel() != null) {
                    	detailHeight = WidgetScreen.textFont.lineHeight + 3;
                        if (widgetItem.getDetail() != null) {
                        	detailHeight += WidgetScreen.textFont.lineHeight;
                        }            			
                	}
                }
    		}
    	}
    }
    
    /**
     * Unlike the height paint computes, this leaves out scrollMargin. It adds 2 for the popup
     * border, the mark gap and the detail area.
     */
    public int computeContentHeight() {
        return getItemCount()*rowHeight
        	 + (popup ? 2 : 0)
        	 + (markedIndex == -1 ? 0 : markGap)
        	 + detailHeight;
    }

    public int computeMaxWidth(boolean scrolling) {
        int max = 0;
        int count = getItemCount();
        for (int i=0; i<count; ++i) {
            String text = getItem(i).toString();
            int width = font.measureWidth(text);
            if (width > max) { max = width; }
        }
        // The widest item text plus the left padding, 2 for the popup border and 4 when a
        // scrollbar is shown.
        return max + leftPad + (popup ? 2 : 0) + (scrolling ? 4 : 0);
    }

    public void setMarkedIndex(int index) {
        markedIndex = index;
    }

    public void clear() {
        super.clear();
        markedIndex = -1;
        scrollOffset = 0;
    }
    
    public boolean moveUp() {
        // Moving up from no selection resets scrolling before the first row is selected.
        if (getItemCount() > 0 && getSelectedIndex() == -1) {
            scrollOffset = 0;
        }
        return super.moveUp();
    }
    
    
    /**
     * Multi-tap mapping for the key codes '0' to '9'; any other key returns 0. The same key
     * pressed again within 800 ms steps forward from the base letter and stops at the last step,
     * without cycling. Pressing '2' three times quickly gives 'a', 'b', then 'c', and a fourth
     * press stays on 'c'. Keys 7 and 9 allow three steps, and keys 0 and 1 never step.
     */
    private char nextChar(int key) {
        int base = key - '0';
        if (base < 0 || base > 9) {
        	return 0;
        } else {
            char[] keyBase = new char[] { 'z','0','a','d','g','j','m','p','t','w' };
            int baseChar = keyBase[base];
            long curTime = System.currentTimeMillis();
            if (key == lastKey && curTime - lastKeyTime < 800) {
                int maxRepeat = 2;
                if (base == 0 || base == 1) { maxRepeat = 0; }
                else if (base == 7 || base == 9) { maxRepeat = 3; }
                keyRepeat = Math.min(keyRepeat + 1,maxRepeat);
                baseChar += keyRepeat;
            } else {
                keyRepeat = 0;
            }
            lastKeyTime = curTime;
            lastKey = key;
            return (char)baseChar;
        }
    }

    private boolean searchByKey(int key) {
        char ch = nextChar(key);
        boolean space = (key == '0');
        if (ch == 0) { return false; }
        
        // Find choice
        int length = firstIndex != 0 ? getItemCount() : 
        	(markedIndex == -1 ? getItemCount() : markedIndex);
        // '0' jumps straight to the marked row when there is one.
        if (space && markedIndex != -1) {
            select(markedIndex);
            requestRepaint();
            return true;
        }
        for (int i=firstIndex; i<length; ++i) {
            Object item = getItem(i); 
            char itemChar = Character.toLowerCase(item.toString().charAt(0));
            boolean widgetFocusable  = false;
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem)item;
                if (widgetItem.isFocusable()) { widgetFocusable = true; }
            }
            // Selects the first non-focusable item whose lower-cased first character is at or
            // after the typed letter. With 'b', that is the first item starting with b or any
            // later letter.
            if (!widgetFocusable && itemChar >= ch) {
                select(i);
                requestRepaint();
                return true;
            }
        }
        
        // If not found, try to jump to the end
        select(length-1);
        requestRepaint();
        return true;
    }
    
    /**
     * The change time restarts the marquee. top is the row's offset within the content, plus the
     * gap when the marked row is at or above it and minus the margin for row 0. bottom adds the
     * row, the detail area and the margin for the last row. With rowHeight 22, height 88 and
     * offset 0, selecting row 5 gives bottom 132, so scrollOffset becomes 44. Selecting row 0 with
     * margin 10 gives offset -10.
     */
    public void select(int index) {
        super.select(index);
        lastChangeTime = System.currentTimeMillis();
        updateDetailHeight();
        // Scrolling is skipped until the bounds have given the list a height.
        if (height > 0) {
            int selected = getSelectedIndex();
            int top = selected*rowHeight 
            	+ (markedIndex != -1 && markedIndex < selected+1 ? markGap : 0)
            	- (selected == 0 ? scrollMargin : 0);
            int bottom = top + rowHeight + detailHeight 
            	+ (index == getItemCount() - 1 ? scrollMargin : 0);
            if (top < scrollOffset) {
            	scrollOffset = Math.max(-scrollMargin,top);
            } else if (bottom > scrollOffset + height) {
            	scrollOffset = Math.max(0,bottom - height);
            }
        }
    }
    
    public void gainFocus(int key) {
        super.gainFocus(key);
        
        // Jump to the first or last row depending on where the focus comes from
        int count = getItemCount();
        if (count > 1) {
            // Focus key 2 selects the first row and 1 the last, but only when the display wraps
            // around and there are at least two rows.
            if (key == 2) {
                if (display.isWrapAround()) {
                    select(0);
                }
            } else
            if (key == 1) {
                if (display.isWrapAround()) {
                    select(count - 1);
                }
            }
        }
    }
    
    public boolean handleKey(int key,boolean repeated) {
    	// Letter search by numeric keys
        if (letterSearch && searchByKey(key)) {
            return true;
        }
        
        boolean handled = true;
        
        switch (key) {
        case Canvas.DOWN: 
        	// moveDown returns false at the end of a list that does not wrap. An embedded list
        	// passes that on at the end, while a popup always reports the key as handled.
        	handled = moveDown();
        	requestRepaint();
        	break;
        case Canvas.UP: 
        	handled = moveUp();
        	requestRepaint();
        	break;
        case Canvas.RIGHT:
	        Object item = getSelectedItem();
	        if (item instanceof WidgetItem) {
	            short cmd = ((WidgetItem)item).getKind();
	            // A kind of -1 means the item has no command, and RIGHT stays unhandled.
	            if (cmd != -1) {
	            	if (parent != null) {
	            		parent.handleCommand(cmd);
	            	} else {
	            		display.onCommand(cmd);
	            	}
	                return true;
	            }
	        }
	        return false;
        case Canvas.FIRE:
        	if (parent != null) {
        		// FIRE always sends command 1. The result is still filtered by the popup rule at
        		// the end.
        		parent.handleCommand((short) 1);
        	} else {
                display.onCommand((short) 1);
        	}
        	break;
        default:
        	return false;
        }
        
        return popup ? true : handled;
    }

    public void paint(Graphics g,int x,int y) {
        // Extract state
        int count = getItemCount();
        int selectedIndex = getSelectedIndex();
        boolean closable = display.isClosable();
        int border = popup ? 1 : 2;
        
        // Compute available width
        int wx = x;
        int ww = this.width;
        if (popup) {
            g.setColor(Palette.colors[76]);
            // The popup background covers one pixel outside the inset bounds set in setBounds.
            g.fillRect(x-1,y-1,width+2,height+2);
        } else {
        	updateDetailHeight();
            // Embedded content is inset 5 pixels from the left.
            wx += 5;
            ww -= 5; // Content offset
        }

        // Compute scrolling properties
        contentHeight = scrollMargin*2 +
        	count*rowHeight +
			(markedIndex != -1 ? markGap : 0) +
			detailHeight;
        int scrollHeight = contentHeight;
        // A negative limit means the list is scrolled past its end. scrollHeight then grows by
        // that amount so the thumb stays in proportion. Content 200, height 100, margin 10 and
        // offset 100 give a limit of -10 and scrollHeight 210.
        int scrollLimit  = contentHeight - height 
        	- scrollMargin - scrollOffset;
        if (scrollLimit < 0 && count > 0) {
        	// Over-scroll, adjust if there is something to scroll
        	scrollHeight += -scrollLimit;
        }
        
        // Paint scrollbar if required
        if (scrollHeight > height) {
        	if (closable) {
	        	// The thumb size is height squared over scrollHeight, and its position is scaled
	        	// the same way. With the numbers above, the thumb is 47 pixels tall at y 52.
	        	thumbHeight = height*height/scrollHeight;
	        	thumbY = height*(scrollOffset + scrollMargin)/scrollHeight;
	            int sx = wx + ww - WidgetScreen.scrollbarThickness - 1;
	            if (popup) {
	            	MathUtil.drawMarkerLine(g,y,height,sx,thumbY,thumbHeight,
	                	73,
	                	74,
	                	75);
	            } else {
		        	MathUtil.drawMarkerLine(g,y,height,sx,thumbY,thumbHeight,
		                	84,
		                	85,
		                	86);
	            }
        	}
            // The scrollbar's width is taken from the text area even when an unfocused list paints
            // no bar.
            ww -= WidgetScreen.scrollbarWidth;
        } else {
        	// No scrollbar, reduce the write width somewhat
        	// to make the rendering look a bit better
        	if (!popup) {
        		ww -= 5;
        	}
        }

        // Go clipping!
        g.setClip(wx,y,ww,height);
        
        // Draw content
        for (int i=0; i<count; ++i) {
            // Rows after the selection move down by the detail height. Rows from the marked row on
            // move down by the gap, and the divider sits mid-gap.
            int yi = y + i*rowHeight - scrollOffset;
            boolean selected = (i == selectedIndex); 
            
            // Skip offset
            if (i > selectedIndex) {
            	yi += detailHeight;
            }
            
            // Marked row
            if (i > markedIndex-1 && markedIndex != -1) {
                yi += markGap;
                if (i == markedIndex) {
                	g.setColor(Palette.colors[popup ? 83 : 72]);
                    int divider = yi - (markGap+1)/2;
                    g.drawLine(x+10,divider,x+ww-10,divider);
                }
            }

            // Render row if visible
            if (yi < y-rowHeight-detailHeight || yi > y+height) { continue; }
            Object item = getItem(i);
            boolean itemIsWidget = item instanceof WidgetItem;
            int iy = yi + textOffset;
            int ix = wx + leftPad;
            // Draw row with focus
            if (selected && (focused || popup)) {
                if (popup) {
                	int hh = rowHeight+detailHeight;
                	MathUtil.drawRoundedFrame(g,
                		x,yi,ww,hh,hh/2,border,82,
                		80,81,
                		"/smallListCorner.png");
                	g.setColor(Palette.colors[79]);
                    // Popup text is pushed down half the detail height so it is centred in the
                    // taller frame.
                    iy += detailHeight/2;
                } else {
                	if (focused && closable) {
	                	int hh = rowHeight+detailHeight;
	                	MathUtil.drawRoundedFrame(g,
                    		wx,yi,ww,hh,rowHeight-1,border,
                    		70,
                    		68,69,
                    		"/listCorner.png");
                    	g.setColor(Palette.colors[66]);
                 	} else {
                 		g.setColor(Palette.colors[64]);
                 	}
                }
            } else {
                g.setColor(Palette.colors[popup ? 
                	77 : 64]);
            }
            
            // Apply style if widget item
            if (itemIsWidget) {
            	// Check if widgetItem
                if (!popup) { ix += 21; }
                WidgetItem widgetItem = (WidgetItem)item;
                if (widgetItem.isFocusable()) { ix += 12; }
                if (widgetItem.isActive()) {
                	int colorIndex = 65;
                    if (focused && closable && selected) {
                    	colorIndex = 71; 
                    }
                    g.setColor(Palette.colors[colorIndex]);
                }
            }
            
            // Do the same for all
            String text = item.toString();
            int tw = font.measureWidth(text);
            int maxw = ww - ix + x - border - 2;
            if (tw > maxw) { 
                if (selected && (focused && closable || popup)) {
                    // Only the selected row, when focused and closable or in a popup, scrolls as a
                    // marquee inside its own clip, after which the list clip is restored. Other
                    // long rows are truncated.
                    int offset = marqueeOffset(tw,maxw-1);
                    g.setClip(ix,y,maxw+1,height);
                    font.drawText(g,text,ix-offset,iy);
                    g.setClip(wx,y,ww,height);
                    text = null;
                } else {
                    text = font.truncateToWidth(text,maxw);
                }
            }

            if (text != null) {
                font.drawText(g,text,ix,iy); 
            }

            // Draw decoration if widgetItem
            if (itemIsWidget && !popup) {
                // Draw widget item
                g.setColor(Palette.colors[
                	closable ? 
                		67 :
                		64]);
                WidgetItem widgetItem = (WidgetItem)item;
                // The item icon is drawn vertically centred in the row, to the left of the
                // indented text.
                widgetItem.paint(g,wx + leftPad,yi + rowHeight/2,Graphics.VCENTER | Graphics.LEFT);
                
                // Draw subtitle and detail
                if (selected && focused) {
                	// The label and detail lines fill the detail area that updateDetailHeight
                	// reserved below the row.
                	int sy = yi + rowHeight + 2;
                    String sub0 = widgetItem.getLabel();
                    String sub1 = widgetItem.getDetail();
                    sub0 = WidgetScreen.textFont.truncateToWidth(sub0,maxw);
                    sub1 = WidgetScreen.textFont.truncateToWidth(sub1,maxw);
                    WidgetScreen.textFont.drawText(g,sub0,ix,sy);
                    WidgetScreen.textFont.drawText(g,sub1,ix,sy + WidgetScreen.textFont.lineHeight);
                }
            }
        }
        
        // Reset clip
        Displayable displayable = Lightpilot.getMainCanvas();
        // The clip is reset to the whole main canvas so later drawing is not confined to the list.
        g.setClip(0,0,displayable.getWidth(),displayable.getHeight());

        // Draw border if list is a popup
        if (popup) {
            g.setColor(Palette.colors[78]);
            g.drawRect(x-1,y-2,width+2,height+3);
        } else if (bottomMarker) {
            g.setColor(Palette.colors[34]);
            g.drawLine(x,y+height+1,x+width,y+height+1);
        }
    }

    // Compute the position used for horizontal marquee scrolling
    private int marqueeOffset(int textWidth,int maxWidth) {
        int diffWidth = textWidth - maxWidth;
        int startDuration = 1500; // time in ms for an entry static at beginning
        int endDuration = 1500;   // time in ms for an entry static at end
        int scrollDuration = endDuration + diffWidth * 30 + endDuration; // scroll at a rate of 1 pixel per 30 ms
        long diff = System.currentTimeMillis() - lastChangeTime;
        int t = (int)diff % scrollDuration;
        int dx = t > startDuration ? Math.min((t - startDuration)/30,diffWidth) : 0;
        
        // Reschedule the marquee command
        Lightpilot.dispatcher.cancel(display,(short) 69);
        Lightpilot.dispatcher.schedule(100L,(short) 69,display);
        
        return dx;
    }

    /**
     * Returns the selected WidgetItem's index, else 2, the same value the base Widget returns.
     */
    public int getKind() { 
        Object item = getSelectedItem();
        if (item != null && item instanceof WidgetItem) {
            return ((WidgetItem)item).getIndex();
        } else {
            return 2;
        }
    }
}
