package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

/**
 * Push button that draws centred, outlined text and raises its action command on FIRE.
 */
public class Button extends Widget {
	/** Displayed button text */
	public String text;
	
	/** Command emitted when the button is clicked */
	public short  action;
	
	/** Set if the button can be selected */
	public boolean selectable = true;
	
	/** Set if the right key moves the focus from the button */
	public boolean expandable = false;
	
	/** Set if the left key moves the focus from the button */
	public boolean hasLeftAction = false;
	
	/** Construct a button with the specified display, text and command */
	public Button(WidgetScreen display,String text,short action) {
		super(display);
		this.text   = text;
		this.action = action;
	}
	
	public void setText(String text) { this.text = text; }
	public String getText() { return text; }
	public void setAction(short action) { this.action = action; }
	
	/** Check if button is enabled, both on widget and button level */
	public boolean isEnabled() { return selectable && enabled; }
	
	/** Paint the button */
	public void paint(Graphics g,int x,int y) {
		// Local flag that shadows the field. The focused look is drawn only when the display is
		// also closable.
		boolean focused = 
			(this.focused && display.isClosable());
		
		MathUtil.drawButton(g,focused,x,y,width,height);
		
		if (text != null) {
			TextRenderer font = WidgetScreen.textFont;
			int twidth = font.measureWidth(text);
			// Centres the text horizontally. Text wider than the button gets a negative offset and
			// spills past both edges.
			int tx = x + (width - twidth) / 2;
			int ty = y + 1 + (height - font.lineHeight) / 2;
			if (focused) {
				font.drawOutlinedText(g,text,false,tx,ty,28,27);
			} else {
				font.drawOutlinedText(g,text,false,tx,ty,23,22);
			}
		}
	}
	
	/** Handle keyboard input */
	public boolean handleKey(int key,boolean repeated) {
		// Checks enabled directly instead of isEnabled(), so selectable is not tested here.
		// Repeated presses are ignored so a held key fires the action only once.
		if (key == Canvas.FIRE && enabled && !repeated) {
			display.onCommand(action);
			return true;
		} else
		if (key == Canvas.LEFT && hasLeftAction) {
			// LEFT and RIGHT are taken only when their flags are set. Otherwise false lets the
			// screen handle them.
			display.handleKey2(Canvas.UP,
				repeated);
			return true;
		} else
		if (key == Canvas.RIGHT && expandable) {
			display.handleKey2(Canvas.DOWN,
				repeated);
			return true;
		} else {
			return false;
		}
	}	
	
	/** End width should be at least as large as the text 
	 * plus some extra width for the border */
	public int fitWidth(final int width) {
		// Adds 20 pixels for the border. This never returns less than the width passed in.
		int minWidth = WidgetScreen.textFont.measureWidth(getText()) + 20;
		return Math.max(width,minWidth);
	}
}
