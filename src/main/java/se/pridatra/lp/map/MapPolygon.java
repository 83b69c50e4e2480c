package se.pridatra.lp.map;

import se.pridatra.lp.util.GeoPoint;

/**
 * Immutable list of points with a type code and an open or closed flag, describing one map line or
 * area.
 */
public final class MapPolygon {
	public final GeoPoint[] points;
	public final int type;
	public final boolean closed;

	public MapPolygon(GeoPoint[] points, int type, boolean closed) {
		this.points = points;
		this.type = type;
		this.closed = closed;
	}
	
	/**
	 * The constructor keeps the caller's array without copying, so this clears that same array in
	 * place.
	 */
	public void clearPoints() {
        if(points != null) {
            for (int i = 0; i < points.length; i++) {
                points[i] = null;
            }
        }
	}
}
