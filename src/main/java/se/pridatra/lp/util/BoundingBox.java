/*
 * Keeps an axis-aligned box of integer latitude and longitude bounds that can be grown point by
 * point, tested against points and other boxes, widened by a distance in meters and turned into a
 * zoom value for a view size. A box from the no-argument constructor starts inverted, with each
 * maximum at Integer.MIN_VALUE and each minimum at Integer.MAX_VALUE, so the first includeCoords
 * call sets all four bounds.
 */
package se.pridatra.lp.util;

/**
 * Rectangle of latitude and longitude bounds in integer coordinates.
 */
public final class BoundingBox {

	public BoundingBox() {
		maxLat = Integer.MIN_VALUE;
		minLat = Integer.MAX_VALUE;
		maxLon = Integer.MIN_VALUE;
		minLon = Integer.MAX_VALUE;
	}

	public BoundingBox(int minLat, int minLon, int maxLat, int maxLon) {
		this.minLat = minLat;
		this.minLon = minLon;
		this.maxLat = maxLat;
		this.maxLon = maxLon;
	}

	/**
	 * True when the two boxes overlap at all.
	 */
	public boolean overlaps(BoundingBox box) {
		// Edges are inclusive, so two boxes that only share a border count as overlapping.
		return box.maxLon >= minLon && box.minLon <= maxLon && box.maxLat >= minLat
				&& box.minLat <= maxLat;
	}

	public boolean containsPoint(GeoPoint point) {
		return point.lat <= maxLat && point.lat >= minLat && point.lon <= maxLon
				&& point.lon >= minLon;
	}

	/**
	 * True when the given box lies wholly inside this one.
	 */
	public boolean contains(BoundingBox box) {
		return box.maxLat <= maxLat && box.minLat >= minLat && box.maxLon <= maxLon
				&& box.minLon >= minLon;
	}

	public void includeCoords(int lat, int lon) {
		// Each bound is checked on its own, so on an inverted empty box both the min and the max
		// test succeed and a single point gives a box of zero size.
		if (lat > maxLat)
			maxLat = lat;
		if (lat < minLat)
			minLat = lat;
		if (lon > maxLon)
			maxLon = lon;
		if (lon < minLon)
			minLon = lon;
	}

	public void includePoint(GeoPoint point) {
		includeCoords(point.lat, point.lon);
	}

	public void includeBox(BoundingBox box) {
		// Including the two opposite corners is enough, because includeCoords widens each axis
		// separately.
		includeCoords(box.minLat, box.minLon);
		includeCoords(box.maxLat, box.maxLon);
	}

	public GeoPoint getCenter() {
		return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
	}

	public void expandByMeters(int meters) {
		int centerLat = (maxLat + minLat) / 2;
		// meters converted to coordinate units (1/100000 degree, 111.12 km per degree)
		float lat10k = 100000L * meters / 111120;
		// The longitude margin is the latitude margin scaled by 127 over the value
		// MathUtil.sinFromScaled returns for the center latitude.
		float lon10k = lat10k * 127 / MathUtil.sinFromScaled(centerLat);
		// The compound assignment casts the float result back to int, which drops any fraction.
		minLat -= lat10k;
		maxLat += lat10k;
		minLon -= lon10k;
		maxLon += lon10k;
	}

	public int calcZoom(int width, int height, int extraZoom, int maxZoom) {
		int centerLat = (maxLat + minLat) / 2;
		int cosLat = MathUtil.sinFromScaled(centerLat);
		// Spans below 100 units count as 100, so a box of zero size does not divide by zero.
		int latZoom = (int) (10000000L * (cosLat * height / 127) / Math.max(100,
				maxLat - minLat));
		int lonZoom = (int) (10000000L * width / Math.max(100, maxLon - minLon));
		// extraZoom works as a percentage: a width of 200 over a longitude span of 100000 gives
		// lonZoom 10000000 * 200 / 100000 = 20000, and extraZoom 20 scales the smaller of the two
		// values by 100/120 before the cap at maxZoom.
		return Math.min((int) (100L * Math.min(latZoom, lonZoom) / (100L + extraZoom)), maxZoom);
	}

	public int maxLat;
	public int minLat;
	public int maxLon;
	public int minLon;
}
