/*
 * Shows a value as a one-line field in one of two modes: choice mode, from the three-argument
 * constructor, picks from a ListBox popup, while edit mode, from the style constructor, edits the
 * text through a notice dialog. openPopup lays the popup over the display as its overlay; the
 * popup's confirm command 1 comes back to handleCommand, which stores the selected item and
 * forwards this widget's own command to the display. Edited text returns through onValueChanged.
 * paint chooses frame, arrow and font from mode, focus and item count.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.BaseMenu;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

public class ChoiceWidget extends Widget implements ValueListener {

    protected Object value = "";
    public String label = null;
    public boolean showHint = false;
    public String footer = null;
    public ListBox popup = null;
    private short command = 1;
    /** False if we're in "edit field" mode */
    protected boolean choiceMode = false;
    protected int dialogStyle = STYLE_DEFAULT;
    public int textColor = -1;
    public int hintColor = -1;
    /**
     * Dialog styles passed to showNotice in edit mode.
     */
    public static int STYLE_DEFAULT = 1 << 20;
    public static int STYLE_LARGE = 1 << 21;
    public static int STYLE_SMALL = 1 << 19;

    public static int MODE_SINGLE = 2;
    public static int MODE_MULTI = 3;

    public ChoiceWidget(WidgetScreen display, String label, boolean showLabel) {
	super(display);

	this.label = label;
	this.choiceMode = true;
	this.showHint = showLabel;
    }

    /**
     * Always returns an EditField built from these arguments.
     */
    public static ChoiceWidget create(WidgetScreen display, String label, boolean showLabel, int style) {
	ChoiceWidget choice = null;
	if(true) {
	    choice = new EditField(display, label, showLabel, style);
	}

	if(choice == null)
	    choice = new ChoiceWidget(display, label, showLabel, style);

	return choice;
    }

    public ChoiceWidget(WidgetScreen display, String label, boolean showLabel, int style) {
	super(display);

	this.label = label;
	this.choiceMode = false;
	this.showHint = showLabel;
	this.dialogStyle = style;
    }

    /**
     * The popup is made once and parented to this widget so its commands come back here. Index -1
     * highlights the first item without changing value; any other index also copies that item into
     * value.
     */
    public void setItems(Vector items, int selected, short command) {
	if(popup == null) {
	    popup = new ListBox(display);
	    popup.setParent(this);
	}

	this.command = command;
	popup.setItems(items);

	if(selected != -1) {
	    popup.select(selected);
	    this.value = popup.getSelectedItem();
	} else {
	    popup.select(0);
	}
    }

    public void setItemsSelectable(Vector items, int selected, short command, boolean letterSearch) {
	setItems(items, selected, command);

	popup.letterSearch = letterSearch;
    }

    /**
     * marked becomes the selected row and the value, while selected goes to setMarkedIndex.
     */
    public void setItemsFull(Vector items, int selected, int marked, short command, boolean letterSearch, int firstIndex) {
	setItems(items, marked, command);

	popup.setMarkedIndex(selected);
	popup.letterSearch = letterSearch;
	popup.firstIndex = firstIndex;
    }

    public void setSelectedIndex(int index) {
	Object item = popup.getItem(index);
	popup.select(index);
	value = item;
    }

    public void paint(Graphics g, int x, int y) {
	int origW = width - 2;
	boolean nothingToChoose = (choiceMode && (popup == null || popup.getItemCount() <= 1));
	boolean highlighted = focused && display.isClosable();

	// Choice mode draws a rounded frame; edit mode a diagonal gradient with a doubled border when
	// focused.
	if(choiceMode) {
	    if(highlighted) {
		MathUtil.drawRoundedFrame(g, x - 1, y - 1, width + 2, height + 2, (height + 2) / 2, 2, 107, 104, 105, "/selectedChoiceCorner.png");
		g.setColor(Palette.colors[106]);
	    } else {
		// Fill the background
		int corner = height / 2;
		MathUtil.drawRoundedFrame(g, x, y, width, height, corner, 1, 103, 100, 101, "/normalChoiceCorner.png");
		g.setColor(Palette.colors[102]);
	    }
	} else {
	    int cornerId = 91, outerId = 87, textId = 88;
	    if(highlighted) {
		cornerId = 95;
		outerId = 93;
		textId = 94;
	    }

	    if(nothingToChoose) {
		g.setColor(0x00CCCCCC);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
	    } else {
		int corner = height / 4;
		MathUtil.drawDiagonalGradient(g, x, y, width, height, corner, cornerId, outerId);
	    }

	    if(highlighted) {
		g.setColor(Palette.colors[96]);
		g.drawRect(x, y, width - 1, height - 1);
		g.drawRect(x - 1, y - 1, width + 1, height + 1);
	    } else if(Palette.colors[92] != -1) {
		g.setColor(Palette.colors[92]);
		g.drawRect(x, y, width - 1, height - 1);
	    }
	    g.setColor(Palette.colors[textId]);
	}

	int inset = getInnerPadding();
	int textX = x + inset + 1;
	int w = width - inset * 2 - 1;
	int textY = y + 2 + (height - WidgetScreen.boldFont.lineHeight) / 2;
	String v = (value == null ? null : value.toString());
	Image arrow = null;

	g.setClip(x, y, origW, height);
	if(v == null)
	    v = "";

	// The arrow appears only with two or more items, and its width plus 2 comes off the text
	// space.
	if(popup != null && popup.getItemCount() > 1) {
	    arrow = MathUtil.loadImage("/arrowDown.png");
	    g.drawImage(arrow, x + width - inset, y + height / 2, Graphics.VCENTER | Graphics.RIGHT);
	    w = w - arrow.getWidth() - 2;
	}

	TextRenderer tf;
	// These two placeholder values are drawn in the regular font.
	if(choiceMode && (v.equals("<Alle>") || v.equals("<Ingen>")))
	    tf = WidgetScreen.textFont;
	else
	    tf = WidgetScreen.boldFont;
	tf.drawText(g, tf.truncateToWidth(v, w), textX, textY);
	Displayable canvas = Lightpilot.getMainCanvas();
	// The clip is widened again because the hint and footer lie outside the widget.
	g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

	if(showHint) {
	    g.setColor((textColor != -1 ? textColor : Palette.colors[89]));
	    int hintY = y - WidgetScreen.textFont.lineHeight;
	    WidgetScreen.textFont.drawText(g, label, x + width
		    - WidgetScreen.textFont.measureWidth(label), hintY);
	}
	if(footer != null && highlighted) {
	    g.setColor((hintColor != -1 ? hintColor : Palette.colors[90]));
	    WidgetScreen.smallFont.drawText(g, footer, x, y + height + 2);
	}
    }

    protected int getInnerPadding() {
	return 4;
    }

    public void setValue(Object val) {
	this.value = val;
    }

    public void setValue(String text) {
	this.value = text;
    }

    public void onValueChanged(short id, String text) {
	this.value = text;
	display.refreshDisplay(false);
    }

    public Object getValue() {
	return value;
    }

    public String getText() {
	return value.toString();
    }

    public int getSelectedIndex() {
	return (popup != null ? popup.getSelectedIndex() : 0);
    }

    /**
     * Works in screen coordinates: the scroll offset is removed and a BaseMenu's left and top
     * added. A popup that does not fit below y is raised to end inset pixels above the reserved
     * area, or, if taller than the space below a 26 pixel band, starts at 28 and fills that space.
     * With sh 300, y 250 and h 100 it moves to y 198.
     */
    protected void openPopup() {
	// Check if there is enough room...
	WidgetScreen screen = Lightpilot.currentScreen;
	int sw = screen.width;
	int sh = screen.height - screen.reservedHeight;
	int x = this.x;
	int y = this.y - display.scrollOffset;
	int w = width;
	int h = popup.computeContentHeight();
	int inset = 2;
	boolean fillScreen = false;

	if(display instanceof BaseMenu) {
	    BaseMenu menu = (BaseMenu) display;
	    x += menu.left;
	    y += menu.top;
	}

	if(h > sh - y) {
	    if(h > sh - 26 - inset * 2) {
		y = 26 + inset;
		h = sh - 26 - inset * 2;
		fillScreen = true;
	    } else {
		y = sh - h - inset;
	    }
	}

	// A wider popup grows right if it fits, else is shifted to end at the right edge, or spans the
	// screen when wider than it.
	int desiredWidth = popup.computeMaxWidth(fillScreen);
	if(desiredWidth > w) {
	    if(desiredWidth > sw - x) {
		if(desiredWidth > sw) {
		    x = 0;
		    w = sw;
		} else {
		    x = sw - desiredWidth;
		    w = desiredWidth;
		}
	    } else {
		w = desiredWidth;
	    }
	}

	popup.setBounds(x, y, w, h);

	// Reselects the current value, falling back to the first row if nothing ends up selected.
	if(value != null)
	    popup.selectItem(value);
	else
	    popup.select(popup.getSelectedIndex());
	if(popup.getSelectedIndex() == -1)
	    popup.select(0);

	display.overlay = popup;
	display.refreshDisplay(false);
    }

    /**
     * FIRE opens the popup in choice mode when there are two or more items, or the notice in edit
     * mode, allowing 160 characters beyond the current text.
     */
    public boolean handleKey(int keyArg, boolean currentlyRepeating) {
	String c = MathUtil.keyToChar(keyArg);
	if(keyArg == Canvas.FIRE) {
	    if(choiceMode) {
		if(popup.getItemCount() > 1)
		    openPopup();
	    } else {
		Lightpilot.showNotice(this,
			(short) 0, label,
			dialogStyle, getText().length() + 160, "Ok", null, getText());
	    }

	    return true;
	}
	if(keyArg == Canvas.RIGHT && popup != null && popup.getItemCount() > 1 && !choiceMode) {
	    openPopup();
	    return true;
	}
	// A typed character in edit mode closes any overlay and opens the notice with that character
	// already appended.
	if(!choiceMode && c != null) {
	    display.overlay = null;
	    Lightpilot.showNotice(this,
		    (short) 0, label,
		    dialogStyle, getText().length() + 160, "Ok", null, getText() + c);
	    return true;
	}
	// This key code empties the text in edit mode.
	if(keyArg == 268435206 && !choiceMode) {
	    setValue("");
	    display.refreshDisplay(false);
	    return true;
	}

	return false;
    }

    /**
     * attachCanvas hands input back to the main canvas before the stored command is forwarded.
     */
    public void handleCommand(short command) {
	if(command == 1) {
	    setValue(popup.getSelectedItem());
	    display.overlay = null;
	    display.refreshDisplay(false);
	    MathUtil.attachCanvas(Lightpilot.getMainCanvas());
	    display.onCommand(this.command);
	}
    }

    public boolean activatePopup() {
	if(popup != null && display.overlay == popup) {
	    handleCommand((short) 1);
	    return true;
	}

	return false;
    }

    /**
     * A choice field with fewer than two items counts as disabled.
     */
    public boolean isEnabled() {
	return (enabled && (!choiceMode || (popup != null && popup.getItemCount() >= 2)));
    }

    public boolean isChoice() {
	return choiceMode;
    }

    public int getPreferredWidth() {
	return 10 + (showHint ? WidgetScreen.textFont.lineHeight : 0);
    }

    public int getPreferredHeight() {
	return 5 + 5 + (footer != null ? WidgetScreen.smallFont.lineHeight : 0);
    }

    /**
     * 2 marks a field with a usable popup list.
     */
    public int getKind() {
	if(popup != null && popup.getItemCount() > 1)
	    return 2;
	else
	    return 0;
    }

}
