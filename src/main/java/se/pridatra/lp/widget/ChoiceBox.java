package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

/** A ChoiceBox is a labelled combo box UI element for choosing
 * one of a list of options */
public class ChoiceBox extends ItemList {
    private String label = null;

    /** Construct a labelled combo box on the specified display */
    public ChoiceBox(WidgetScreen display,String label) {
        super(display);
        this.label = label;
    }

    /** Paint the combo box using the specified graphics context
     * within the specified bounds */
    public void paint(Graphics g,int x,int y) {
        Object itemObject = getSelectedItem();
        // Arrows are centred vertically on the box.
        int arrowY = y + this.height/2;
        Image arrow = MathUtil.loadImage("/arrowSide.png");
        // The side arrows show only where another option exists. The box shows both arrows when it
        // has no selection and at least one item.
        boolean leftPage  = (getSelectedIndex() > 0);
        boolean rightPage = (getSelectedIndex() < getItemCount() - 1);
        boolean highlighted = (focused && display.isClosable());

        // Border
        int lineWidth = 1;

        // A highlighted box is drawn one pixel larger on every side, with a double-width
        // border.
        if (highlighted) {
        	MathUtil.drawRoundedFrame(g,
        		x-lineWidth,y-lineWidth,this.width+lineWidth*2,
        		this.height+lineWidth*2,
        		(this.height+lineWidth*2)/2,
        		lineWidth*2,
        		107,
        		104,
        		105,
        		"/selectedChoiceCorner.png");
            g.setColor(Palette.colors[106]);
        } else {
        	MathUtil.drawRoundedFrame(g,
        		x,y,this.width,this.height,
        		this.height/2,
        		lineWidth,
        		103,
        		100,
        		101,
        		"/normalChoiceCorner.png");
            g.setColor(Palette.colors[102]);
        }

        // Contents
        if (itemObject != null) {
            TextRenderer font = WidgetScreen.boldFont;
            font.drawCenteredTop(g,itemObject.toString(),
                x + this.width/2,
                y + 2 + (this.height - font.lineHeight)/2);
        }
        if (leftPage) {
            g.drawRegion(arrow, 0, 0, arrow.getWidth(),
                arrow.getHeight(), Sprite.TRANS_MIRROR,
                x+10,arrowY,Graphics.VCENTER | Graphics.LEFT);
        }
        if (rightPage) {
            g.drawImage(arrow,x + width - 10,arrowY,Graphics.VCENTER | Graphics.RIGHT);
        }

        // Label
        if (label != null) {
            g.setColor(Palette.colors[89]);
        	// The label sits one text font line above the box, right-aligned to its right edge, so
        	// it lies outside the widget's bounds.
        	int labelY = y - WidgetScreen.textFont.lineHeight;
        	WidgetScreen.textFont.drawText(g,label,x + width - 
        		WidgetScreen.textFont.measureWidth(label),labelY);
        }
    }

    public boolean handleKey(int key,boolean repeated) {
        // LEFT and RIGHT stop at the ends unless wrapAround is set on the list.
        if (key == Canvas.RIGHT) {
            moveDown();
        } else
        if (key == Canvas.LEFT) {
            moveUp();
        } else
        if (key == Canvas.FIRE) {
            // FIRE steps forward and always wraps back to the first option. From no selection it
            // picks index 0.
            int count = getItemCount();
            if (count > 0) {
                int index = getSelectedIndex();
                if (index < count - 1) {
                    select(index + 1);
                } else {
                    select(0);
                }
            }
        } else {
            return false;
        }
        // Any handled key repaints, even when the selection did not change at the ends.
        requestRepaint();
        return true;
    }
}
