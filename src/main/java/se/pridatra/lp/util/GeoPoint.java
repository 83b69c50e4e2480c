/*
 * Stores a position as integer latitude and longitude in hundred-thousandths of a degree and
 * derives degree-minute text, distances in meters, bearings and the nearest point on a segment
 * from it. Distances use a flat approximation and switch to a spherical formula beyond 500 km.
 * distanceToSegment and projectOnSegment both rest on projectionPercent, which places this point
 * along a segment in whole percent.
 */
package se.pridatra.lp.util;

public class GeoPoint {
	public int lat;
	public int lon;
	/**
	 * Fixed-point 111120 divided by 100000, the same ratio distanceToCoords writes out as 1.1112
	 * for latitude differences; lonScale divides it again by 127.
	 */
	private static long metersPerDegree = FixedMath.divide(FixedMath.fromInt(111120L), FixedMath.fromInt(100000L));
	private static long lonScale = FixedMath.divide(metersPerDegree, FixedMath.fromInt(127L));
	
	public GeoPoint(int lat, int lon) {
		this.lat = lat;
		this.lon = lon;
	}
	
	public GeoPoint() {}
	
	public void copyFrom(GeoPoint point) {
		this.lat = point.lat;
		this.lon = point.lon;
	}
	
	public final String formatLatitude() {
		StringBuffer str = new StringBuffer();
		// Example: lat 5912345 gives 59 degrees, remainder 12345 times 60 is 740700, so 7 minutes
		// and hundredths (740700 - 700000) / 1000 = 40, printed as N 59° 7.40'; the sign only
		// picks N or S.
		int latA = Math.abs(this.lat);
		int latG = latA / 100000;
		int latD = (latA - latG*100000) * 60;
		int latM = latD / 100000;
			latD = (latD - latM*100000) / 1000;
		str.append(this.lat < 0 ? "S " : "N ");
		str.append(latG);
		str.append("° ");
		str.append(latM);
		str.append('.');
		if (latD < 10) str.append('0');
		str.append(latD);
		str.append('\'');
		return str.toString();
	}
	
	public final String formatLongitude() {
		StringBuffer str = new StringBuffer();
		// Same arithmetic as formatLatitude, with W for negative values and E otherwise.
		int lonA = Math.abs(this.lon);
		int lonG = lonA / 100000;
		int lonD = (lonA - lonG*100000) * 60;
		int lonM = lonD / 100000;
			lonD = (lonD - lonM*100000) / 1000;
		str.append(this.lon < 0 ? "W " : "E ");
		str.append(lonG);
		str.append("° ");
		str.append(lonM);
		str.append('.');
		if (lonD < 10) str.append('0');
		str.append(lonD);
		str.append('\'');
		return str.toString();
	}
	
	public final int distanceTo(final GeoPoint to) {
		return this.distanceToCoords(to.lat, to.lon);
	}
	
	public final int distanceToCoords(int latEnd, int lonEnd) {
		// flat approximation; great-circle formula for long distances
		float lonSum = (float)(lonEnd - this.lon) * 0.0087496056f * MathUtil.sinDeg((this.lat + latEnd) / 200000);
		float latSum = 1.1112f * (latEnd - this.lat);
		// Adding 0.5 before the cast rounds the flat estimate to the nearest meter.
		int d = (int)(0.5f + MathUtil.sqrtNewton(lonSum * lonSum + latSum * latSum, 24));
		// Only estimates above 500000 m are recomputed, by the spherical law of cosines on a
		// sphere of radius 6378100 m.
		if (d > 500000) {
			double latt1 = Math.toRadians(this.lat / 100000.0);
			double long1 = Math.toRadians(this.lon / 100000.0);
			double latt2 = Math.toRadians(latEnd / 100000.0);
			double long2 = Math.toRadians(lonEnd / 100000.0);
			d = (int)(6378100 * MathUtil.arcCos(Math.sin(latt1) * Math.sin(latt2)
					+ Math.cos(latt1) * Math.cos(latt2) * Math.cos(long2 - long1)));
		}
		return d;
	}
	
	public final int rawBearingTo(final GeoPoint to) {
		// The longitude difference is scaled by a factor out of 127 taken at the mean latitude;
		// coincident points return -1000 instead of an angle.
		int dx = (to.lon - this.lon) * MathUtil.sinFromScaled((this.lat + to.lat) / 2) / 127;
		int dy = to.lat - this.lat;
		return (dy == 0 && dx == 0) ? -1000 : MathUtil.atan2Degrees(dy, dx);
	}
	
	public final int bearingTo(final GeoPoint to) {
		int bearing = this.rawBearingTo(to);
		// Folds negative angles into 0..359; the -1000 sentinel becomes -640, which is still
		// negative.
		return bearing < 0 ? bearing + 360 : bearing;
	}

	public boolean equals(Object obj) {
		if (obj instanceof GeoPoint) {
			GeoPoint p2 = (GeoPoint)obj;
			return p2.lat == this.lat && p2.lon == this.lon;
		}
		return false;
	}

	public int hashCode() {
		// Sum of both coordinates, so points that are equal always share a hash.
		return this.lat + this.lon;
	}
	
	// position of the projection on the segment, in percent of its length
	public final int projectionPercent(final GeoPoint start, final GeoPoint end) {
		// Every x value uses the scale of this point's latitude. Example with equal longitudes:
		// start lat 0, end lat 1000, this lat 250 gives dot 250000 over squared length 1000000, so
		// 100 * 250000 / 1000000 = 25. A zero-length segment yields 0.
		int cos = MathUtil.sinFromScaled(this.lat);
		int startX = start.lon * cos / 127;
		int startY = start.lat;
		int endX = end.lon * cos / 127;
		int endY = end.lat;
		int dotProduct = (this.lon * cos / 127 - startX) * (endX - startX) + (this.lat - startY) * (endY - startY);
		int projectionLength = (startX - endX) * (startX - endX) + (startY - endY) * (startY - endY);
		return projectionLength == 0 ? 0 : (100 * dotProduct / projectionLength);
	}
	
	public final int distanceToSegment(final GeoPoint start, final GeoPoint end) {
		int v = this.projectionPercent(start, end);
		// Below 0 or at and above 100 percent the nearer endpoint is measured; otherwise the point
		// at that whole percent along the segment.
		return (v <= 0) ? this.distanceTo(start) : ((v >= 100) ? this.distanceTo(end) :
			this.distanceToCoords(
				start.lat + ((end.lat - start.lat) * v / 100),
				start.lon + ((end.lon - start.lon) * v / 100)));
	}
	
	// returns start or end if outside 0..100 percent
	public final GeoPoint projectOnSegment(final GeoPoint start, final GeoPoint end) {
		int v = this.projectionPercent(start, end);
		return (v <= 0) ? start : ((v >= 100) ? end :
			new GeoPoint(start.lat + ((end.lat - start.lat) * v / 100),
				start.lon + ((end.lon - start.lon) * v / 100)));
	}
}
