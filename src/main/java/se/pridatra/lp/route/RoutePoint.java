/*
 * Extends a geographic point with a route position and a cost that the constructor narrows to 16
 * bits, so values outside the short range wrap.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

public class RoutePoint extends GeoPoint {
    public int position;
    public short cost;

    RoutePoint(int lat, int lon, int cost) {
        super(lat, lon);
        this.cost = (short) cost;
    }
    
    public void reset() {}    
}
