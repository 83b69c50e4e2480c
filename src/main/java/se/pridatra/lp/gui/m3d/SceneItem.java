package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.Sortable;
import se.pridatra.lp.util.TrafficMessage;

/**
 * This class holds an item to be drawn on the 3D view.
 */
public final class SceneItem extends Vec3 implements Sortable
{
    /**
     * The opaque data object associated with this item.
     */
    public Object data = null;

    /**
     * The world coordinates of this scene item.
     */
    public GeoPoint target = null;

    /**
     * The type of item, selecting how it is drawn.
     */
    public int type = 0;

    /**
     * Creates a new scene item.
     * @param itemType the type of item.
     * @param coords the coordinates of the item, or null.
     * @param userData an opaque data object for the item or null.
     */
    public SceneItem(int itemType, GeoPoint coords, Object userData) {
        super();
        type = itemType;
        target = coords;
        data = userData;
    }

    /**
     * Compares the specified item to this one by their y values.
     * @param o the object to check against.
     * @param method the sorting method, not used here.
     * @return -1 if the other item's y is smaller than this one's, else 1.
     */
    public int compareBy(Object o, int method) {
        SceneItem item = (SceneItem)o;
        // Sorts by descending y, so items further away are drawn first; 1 is returned for equal y,
        // never 0.
        if (item.y - this.y < 0.0f) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * Draws this scene item.
     * @param g the graphics context to draw to.
     * @param view the view associated with the item.
     */
    public void draw(Graphics g, PerspectiveMapView view)
    {
        ScreenPoint point = view.projectPoint(this);

        // Throw away this node if it is empty or off-screen.
        if (point == null || !point.isVisible()) {
            return;
        }

        switch (type) {
            case 0: // route flag
                TurnInstruction.drawFlag(g, point, false);
                break;

            case 1: // alternative route flag
                TurnInstruction.drawFlag(g, point, true);
                break;

            case 2: // waypoint
                TurnInstruction.drawWaypoint(g, point);
                break;

            case 3: // destination, only drawn when near
                // Types 3 and 4 cast data, so it must be a Destination or a TrafficMessage for
                // those types.
                Destination dest = (Destination)data;
                // Destinations are only drawn when y is under 500.
                if (this.y < 500.0f) {
                    dest.paint(g, point.x, point.y, 3);
                }
                break;

            case 4: // traffic message
                TrafficMessage info = (TrafficMessage)data;
                info.paint(g, point.x, point.y, 3);
                break;
        }
    }
}
