package se.pridatra.lp.util;

/**
 * Screen rectangle in pixels: an area that was drawn or laid out, kept for hit tests.
 */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Shifts the rectangle by dx, dy (for example from panel to screen coordinates).
     */
    public void moveTo(int dx, int dy) {
        // Adds to the position rather than setting it; width and height stay, and two calls shift
        // twice.
        this.x += dx;
        this.y += dy;
    }
}
