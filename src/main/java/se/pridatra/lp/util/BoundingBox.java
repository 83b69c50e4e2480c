package se.pridatra.lp.util;

/**
 * Rectangle in integer coordinates. The X bounds hold latitude and the Y bounds hold longitude.
 */
public final class BoundingBox {

	public BoundingBox() {
		// An inverted empty box: the first includeCoords sets all four bounds to that point.
		maxX = Integer.MIN_VALUE;
		minX = Integer.MAX_VALUE;
		maxY = Integer.MIN_VALUE;
		minY = Integer.MAX_VALUE;
	}

	public BoundingBox(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * True when the two boxes overlap at all.
	 */
	public boolean overlaps(BoundingBox box) {
		return box.maxY >= minY && box.minY <= maxY && box.maxX >= minX
				&& box.minX <= maxX;
	}

	public boolean containsPoint(GeoPoint point) {
		return point.lat <= maxX && point.lat >= minX && point.lon <= maxY
				&& point.lon >= minY;
	}

	/**
	 * True when the given box lies wholly inside this one.
	 */
	public boolean contains(BoundingBox box) {
		return box.maxX <= maxX && box.minX >= minX && box.maxY <= maxY
				&& box.minY >= minY;
	}

	public void includeCoords(int lat, int lon) {
		if (lat > maxX)
			maxX = lat;
		if (lat < minX)
			minX = lat;
		if (lon > maxY)
			maxY = lon;
		if (lon < minY)
			minY = lon;
	}

	public void includePoint(GeoPoint point) {
		includeCoords(point.lat, point.lon);
	}

	public void includeBox(BoundingBox box) {
		includeCoords(box.minX, box.minY);
		includeCoords(box.maxX, box.maxY);
	}

	public GeoPoint getCenter() {
		// The sum can overflow for bounds near the int limits; an empty box overflows here.
		return new GeoPoint((maxX + minX) / 2, (maxY + minY) / 2);
	}

	public void expandByMeters(int meters) {
		int centerLat = (maxX + minX) / 2;
		// meters converted to coordinate units (1/100000 degree, 111.12 km per degree)
		float lat10k = 100000L * meters / 111120;
		// Longitude degrees shrink with latitude; cosLat appears scaled so that 127 means 1.0.
		float lon10k = lat10k * 127 / MathUtil.sinFromScaled(centerLat);
		minX -= lat10k;
		maxX += lat10k;
		minY -= lon10k;
		maxY += lon10k;
	}

	/**
	 * Zoom is the smaller of the two axis fits, reduced by extraZoom percent and capped at
	 * maxZoom. Spans below 100 units count as 100 to avoid dividing by zero for a single point.
	 */
	public int calcZoom(int width, int height, int extraZoom, int maxZoom) {
		int centerLat = (maxX + minX) / 2;
		int cosLat = MathUtil.sinFromScaled(centerLat);
		int latZoom = (int) (10000000L * (cosLat * height / 127) / Math.max(100,
				maxX - minX));
		int lonZoom = (int) (10000000L * width / Math.max(100, maxY - minY));
		return Math.min((int) (100L * Math.min(latZoom, lonZoom) / (100L + extraZoom)), maxZoom);
	}

	public int maxX;
	public int minX;
	public int maxY;
	public int minY;
}
