/*
 * Models a route point that starts a segment, with road name, type, speed, angle, labels, and the
 * indices and destination recorded by Route.load. Route later writes time and may replace the
 * labels through setLabels. The constructor rewrites a %J marker in the name into a fixed word.
 */
package se.pridatra.lp.route;

import se.pridatra.lp.util.Destination;

public class RouteSegment extends RoutePoint {

	public String name = null;
	public byte type = 0;
	public short speed = 0;
	public short angle = 0;
	public String[] labels = null;
	/**
	 * Distance over which the labels apply; 2000 by default, lowered when Route copies labels back
	 * from a later segment.
	 */
	public short labelRange = 2000;
	public short stepIndex = 0;
	/**
	 * Count of destinations hit by earlier segments, not counting this one.
	 */
	public int destinationIndex = 0;
	public Destination destination = null;
	public int time = 0;

	RouteSegment(final int lat, final int lon, final String name, final int type, final int speed, final int angle,
			final String[] labels, final int segmentIndex, final int stepIndex, final int destinationIndex, final Destination destination) {

		super(lat, lon, segmentIndex);

		this.name = name;
		this.type = (byte)type;
		// Zero speed becomes 1 so the time calculation in Route never divides by zero.
		this.speed = speed == 0 ? 1 : (short)speed;
		this.angle = (short)angle;
		this.labels = labels;
		this.stepIndex = (short)stepIndex;
		this.destinationIndex = destinationIndex;
		this.destination = destination;

		// Requires a non-null name. Only the first %J is replaced; for example, "X%JY" becomes
		// "XTrafikknutepunkt Y".
		final int idpt = name.indexOf("%J");
		if (idpt > -1) {
			final StringBuffer buf = new StringBuffer();
			final String txt = "Trafikknutepunkt";
			buf.append(name.substring(0, idpt));
			buf.append(Character.toUpperCase(txt.charAt(0)));
			buf.append(txt.substring(1));
			buf.append(' ');
			buf.append(name.substring(idpt + 2));
			this.name = buf.toString();
		}
	}

	public void setLabels(final String[] labels, final int range) {
		this.labels = labels;
		this.labelRange = (short)range;
	}

	/**
	 * Also nulls each entry of the labels array. Route shares one array between segments through
	 * setLabels, so resetting one segment also empties the labels of the others sharing it.
	 */
	public void reset() {
		super.reset();
		name = null;
		if (labels != null) {
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}
			labels = null;
		}
	}
}
