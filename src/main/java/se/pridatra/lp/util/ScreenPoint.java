package se.pridatra.lp.util;

/**
 * A projected point in screen pixels with its clip outcode. The prev/next links and the convex
 * flag are used when a ring of these is filled as a polygon.
 */
public class ScreenPoint {
    /** Outcode bits: left of, right of, above and below the screen. */
    private static final byte LEFT = 1, RIGHT = 2, ABOVE = 4, BELOW = 8;

    public int x;
    public int y;
    /** Outcode; 0 means on screen. */
    public byte clipFlags;
    /** Ring links (indices into the vertex array). */
    public int prev;
    public int next;
    public boolean convex;

    public ScreenPoint() {
    }

    /**
     * Clears the clip flags before a new projection.
     */
    public void reset() {
        // Only the flags are cleared; position and ring links stay until overwritten.
        clipFlags = 0;
    }

    /**
     * Stores x and flags it when it lies outside 0..extent-1.
     */
    public void setX(int v, int extent) {
        setX(v, extent, 0);
    }

    /**
     * Stores x and flags it when it lies more than margin pixels outside 0..extent-1.
     */
    public void setX(int v, int extent, int margin) {
        x = v;
        // Flags are only ever added here, so reset must run before each projection. With extent
        // 240 and margin 10, -11 is LEFT, 250 is RIGHT, and -10..249 is not flagged.
        if (v < -margin)
            clipFlags |= LEFT;
        else if (v >= extent + margin)
            clipFlags |= RIGHT;
    }

    /**
     * Stores y and flags it when it lies outside 0..extent-1.
     */
    public void setY(int v, int extent) {
        setY(v, extent, 0);
    }

    /**
     * Stores y and flags it when it lies more than margin pixels outside 0..extent-1.
     */
    public void setY(int v, int extent, int margin) {
        y = v;
        if (v < -margin)
            clipFlags |= ABOVE;
        else if (v >= extent + margin)
            clipFlags |= BELOW;
    }

    /**
     * True when the point is on screen.
     */
    public boolean isVisible() {
        return clipFlags == 0;
    }

    /**
     * True unless the line to o lies wholly beyond one screen edge.
     */
    public boolean isLineVisible(ScreenPoint o) {
        // A shared outside bit, such as both points LEFT, means the line cannot cross the screen.
        // No shared bit does not prove the line is on screen.
        return (clipFlags & o.clipFlags) == 0;
    }

    /**
     * Squared pixel distance to (px, py).
     */
    public int distanceSq(int px, int py) {
        return (x - px) * (x - px) + (y - py) * (y - py);
    }

    /**
     * Compares position only; flags, links and convex are ignored, as in hashCode.
     */
    public boolean equals(Object obj) {
        if (obj instanceof ScreenPoint) {
            ScreenPoint p = (ScreenPoint) obj;
            return p.x == x && p.y == y;
        }
        return false;
    }

    public int hashCode() {
        return x * 31 + y;
    }
}
