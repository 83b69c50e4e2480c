/*
 * Lists what a row drawn at a given width must provide: painting, focus and active state, kind,
 * index, label and detail text.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

public interface WidgetItem {

    public abstract void paint(Graphics g, int x, int y, int width);
    public abstract boolean isFocusable();
    public abstract String toString();

    public abstract boolean isActive();
    public abstract short getKind();
    public abstract int getIndex();

    public abstract String getLabel();
    public abstract String getDetail();
}
