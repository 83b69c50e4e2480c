/*
 * A check box widget that draws a 16-pixel square with a text label to its right and toggles on
 * FIRE. setText lays the text into a TextPanel whose width is the widget width less 21 pixels for
 * the box and gap. With wrap set, the height grows to fit more than one line. setBounds reruns
 * that layout only when the width changes. paint reads the panel's line style, so setText, or
 * setBounds with a new width, must run before the first paint.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Palette;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;

public class CheckBox extends Widget {
    private TextPanel layout;
    private boolean checked = false;
    private boolean wrap;
    private String text;

    public CheckBox(WidgetScreen display, String text, boolean wrap) {
        super(display);
        this.text = text;
        this.wrap = wrap;
    }
    
    /**
     * The height argument is ignored, so a height computed by setText survives later layout
     * passes.
     */
    public void setBounds(int x, int y, int width, int height) {
        boolean widthChanged = (width != this.width);
        // The height is kept as computed from the text layout
        this.x = x;
        this.y = y;
        this.width = width;
        
        // Lay out the text again when the width changes
        if (widthChanged) {
            setText(text);
        }
    }

    public void setText(String text) {
        this.text = text;
        TextRenderer font = WidgetScreen.textFont;
        int height = font.lineHeight;
        // The height is at least 16 so the box always fits: a 12-pixel font gives 16, a 20-pixel
        // font gives 20.
        this.height = Math.max(16, height);
        // Text width excludes the 16-pixel box and a 5-pixel gap; a 100-pixel widget leaves 79.
        layout = new TextPanel(font, width - 16 - 5);
        if (text != null) {
            if (wrap) {
                layout.addText(text);
                // The first line is centred in the row: height 16 and lineHeight 12 give 1 + 2 =
                // 3. The height only grows past the single-row value when wrapping produced
                // several lines.
                int panelOffset = 1 + (this.height - height) / 2;
                if (layout.count() > 1) {
                    this.height = panelOffset + layout.measureHeight();
                }
            } else {
                layout.addTruncated(text);
            }
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void paint(Graphics g, int x, int y) {
        boolean highlighted = focused && display.isClosable();

        // Border
        g.setColor(Palette.colors[highlighted ? 111 : 109]);
        int lineHeight = layout.style.lineHeight;
        int height = Math.max(16, lineHeight);
        // The 16-pixel box is centred in the first row; lineHeight 20 gives height 20 and cbY = y
        // + 2.
        int cbY = y + (height - 16) / 2;
        g.fillRect(x + 1, cbY + 1, 15 - 1, 15 - 1);
        g.setColor(Palette.colors[highlighted ? 112 : 108]);
        g.drawRect(x, cbY, 15, 15);
        if (highlighted) {
            // Focus adds a second square one pixel outside the border.
            g.drawRect(x - 1, cbY - 1, 15 + 2, 15 + 2);
        }

        if (checked) {
            Image img = MathUtil.loadImage(highlighted ? "/cbChecked_selected.png" : "/cbChecked.png");
            g.drawImage(img, x + (16 - img.getWidth()) / 2,
                             cbY + (16 - img.getHeight()) / 2, 0);
        }

        g.setColor(Palette.colors[3]);
        // The text starts 21 pixels right of x, matching the width reserved in setText.
        layout.paintLines(g, x + 16 + 5, y + 1 + (height - lineHeight) / 2);
    }

    public boolean handleKey(int key, boolean repeated) {
        if (key == Canvas.FIRE) {
            // The state flips before command 40 goes out, so a handler reading isChecked sees the
            // new value.
            checked = !checked;
            requestRepaint();
            display.onCommand((short) 40);
            return true;
        }
        return false;
    }
}
