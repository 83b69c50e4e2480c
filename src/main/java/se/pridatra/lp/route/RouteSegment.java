package se.pridatra.lp.route;

import se.pridatra.lp.util.Destination;

public class RouteSegment extends RoutePoint {

	public String name = null;
	public byte type = 0;
	public short cost2 = 0;
	public short angle = 0;
	public String[] labels = null;
	public short ttl = 2000;
	public short groupIndex = 0;
	public int stepIndex = 0;
	public Destination pictogram = null;
	public int offsetY = 0;

	RouteSegment(final int lat, final int lon, final String name, final int type, final int cost, final int angle,
			final String[] labels, final int groupIndex, final int stepIndex, final int segmentIndex, final Destination pictogram) {

		super(lat, lon, groupIndex);

		this.name = name;
		this.type = (byte)type;
		// Zero cost becomes 1 so the time calculation in Route never divides by zero.
		this.cost2 = cost == 0 ? 1 : (short)cost;
		this.angle = (short)angle;
		this.labels = labels;
		// groupIndex receives the stepIndex argument and stepIndex the segmentIndex argument, in
		// that crossed order.
		this.groupIndex = (short)stepIndex;
		this.stepIndex = segmentIndex;
		this.pictogram = pictogram;

		// name must not be null here. A %J marker is replaced with the capitalised junction word
		// plus a space, e.g. "A%JB" becomes "ATrafikknutepunkt B".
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

	public void setLabels(final String[] labels, final int ttl) {
		this.labels = labels;
		this.ttl = (short)ttl;
	}

	public void reset() {
		super.reset();
		name = null;
		if (labels != null) {
			// The label array may be shared with earlier segments through setLabels, so clearing
			// it here clears theirs too.
			for (int i = 0; i < labels.length; i++) {
				labels[i] = null;
			}
			labels = null;
		}
	}
}
