package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.WidgetScreen;

/** A specific widget in a canvas. This provides functionality that
 * involves actually providing presentation and interaction in a piece
 * of a display (i.e. inside a canvas) */
public abstract class Widget {
	/** The display this widget is on */
	protected WidgetScreen display = null;
	
	/** Does this widget have focus? */
	protected boolean focused = false;
	
	/** Is this widget currently active and interactable? */
	public boolean enabled = true;

	/** The position and dimension of the widget */
	public int x,y,width,height;
	
	/** Construct a widget on the specified display */
	public Widget(WidgetScreen display) {
		// Every widget holds its display, which requestRepaint and command dispatch use.
		this.display = display;
	}
	
	/** Set the bounds (position and dimension) of the widget */
	public void setBounds(int x,int y,int width,int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/** Check the preferred width, this can be overloaded */
	public int getPreferredWidth() { return 10; }
	
	/** Check the preferred height, this can be overloaded */
	public int getPreferredHeight() { return 10; }
	
	/** Give this widget focus */
	public void gainFocus(int menu) { focused = true; }
	
	/** Remove focus from this widget */
	public void loseFocus() { focused = false; }
	
	/** Is this widget enabled? */
	public boolean isEnabled() { return enabled; }

	/** Paint the widget */	
	public abstract void paint(Graphics g,int x,int y);

	/** Handle the specified keyboard event. Return true if the widget
	 * can handle the event, else return false */
	public boolean handleKey(int key,boolean repeated) { return false; }
	
	/** Handle incoming command with the specific command key */
	public void handleCommand(short command) { }
	
	/**
	 * Asks the whole display to refresh with false, not just this widget's area.
	 */
	public void requestRepaint() {
		display.refreshDisplay(false);
	}

	/**
	 * Kind 2 is the default. ListBox overrides it with the selected item's index.
	 */
	public int getKind() { return 2; }
}
