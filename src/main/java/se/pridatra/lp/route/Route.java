/*
 * Parses a route from a binary stream into a flat array of points and serves it through index
 * tables. It also builds a scrollable list of instruction items. load must run first: it fills
 * nodes, where each segment start is a RouteSegment or TurnInstruction followed by delta-encoded
 * shape points. It records where segments, turns and destination hits sit in that array, then sums
 * distances into positions and times into segments. buildInstructions caches InstructionItem
 * entries per width, and paint and the scroll methods share selectedIndex, currentIndex,
 * totalHeight and viewHeight. startIndex hides destinations already passed from the destination
 * accessors.
 */
package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.util.AddressList;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;

public class Route {

	/**
	 * All route points in order; entries named by segmentIndices and stepIndices are RouteSegment
	 * or TurnInstruction objects, the rest plain shape points.
	 */
	private RoutePoint[] nodes = null;
	/**
	 * For each segment, its position in nodes.
	 */
	private int[] segmentIndices = null;
	/**
	 * For each turn instruction, its position in nodes; every turn is also a segment start.
	 */
	private int[] stepIndices = null;
	/**
	 * Node position of each segment that hit a destination, in stream order.
	 */
	private int[] destinationNodes = null;

	private Vector instructions = null;
	private int totalHeight = 0;
	private int layoutWidth = 0;
	/**
	 * Height of the visible area, stored by paint and used by scrollTo to clamp offsets.
	 */
	private int viewHeight = 0;

	/**
	 * Segment index of the highlighted item; -1 after a rebuild, so the next paint reselects and
	 * scrolls.
	 */
	private int selectedIndex = 0;
	/**
	 * Position in instructions of the item last scrolled to.
	 */
	private int currentIndex = 0;

	public BoundingBox bounds = null;
	public int routeType = 0;
	public int version = 0;
	public int totalTime = 0; // Estimated total travel time
	public int totalDistance = 0;
	public int remainingDistance = 0;

	private Vector destinations = null;
	/**
	 * Number of leading destinations hidden by skipItem; the visible-item accessors add it to
	 * their index.
	 */
	private int startIndex = 0;

	public ResultGroup pois = null;
	public boolean isComplete = false;
	public TrafficReport traffic = null;
	public boolean needsRefresh = false;
	public int selectedNode = -1;

	public Route(final Vector destinations, final int routeType) {
		this.routeType = routeType;
		this.destinations = destinations;
	}

	/**
	 * Reads header counts, then one record per segment followed by its shape points, then the
	 * bounding box and a trailing flag; the read order here is the stream layout. A count that
	 * would overrun an array throws IOException, and each segment reports progress to a dialog.
	 * The string read after the version is not kept.
	 */
	public void load(final DataInputStream in, final DataReader reader) throws IOException {
		version = in.readByte();
		reader.readString(in);
		reader.skipHeader(in);

		final byte destinationCount = in.readByte();
		final short stepCount = in.readShort();
		final short segmentCount = in.readShort();
		final int nodeCount = in.readInt();

		if (destinationCount < 0 || stepCount < 0 || segmentCount < 0 || nodeCount < 0) {
			throw new IOException("Invalid route data");
		}

		int nodeIndex = 0;
		int stepIndex = 0;
		int destinationIndex = 0;

		destinationNodes = new int[destinationCount];
		stepIndices = new int[stepCount];
		segmentIndices = new int[segmentCount];
		nodes = new RoutePoint[nodeCount];

		// Fixed byte counts go into a shared transfer tally, alongside the per-byte counts added
		// in readVarInt.
		RequestLoader.bytesTransferred += 10;

		for (short i = 0; i < segmentCount; i++) {
			int lat = in.readInt();
			int lon = in.readInt();
			String name = reader.readString(in);
			final byte type = in.readByte();
			// Speed and angle arrive halved in one signed byte and are doubled here, so only even
			// values up to 254 survive.
			final int speed = in.readByte() * 2;
			int angle = in.readByte() * 2;
			// Read as an unsigned 0–255 value, unlike the signed bytes around it.
			final int direction = in.read();
			String labels1 = reader.readString(in);
			String labels2 = reader.readString(in);
			final byte sctIndex = in.readByte();

			// -1 and 5 are odd, so they cannot arrive through doubling and are produced only by
			// this remapping.
			if (angle == -2) {
				angle = -1;
			} else if (angle == 4) {
				angle = 5;
			}

			String[] labels = null;
			// Labels stay null unless at least one string was present; otherwise the two-slot
			// array may hold one null.
			if (labels1 != null || labels2 != null) {
				labels = new String[2];
				labels[0] = labels1;
				labels[1] = labels2;
			}

			Destination destination = null;
			RouteSegment item;
			// Captured before a possible increment, so a segment records the destination count seen
			// before it, not including itself.
			final int destinationsBefore = destinationIndex;
			if (nodeIndex >= nodeCount) {
				throw new IOException("Invalid route data");
			}
			// A negative sctIndex means the segment has no destination; otherwise it must index
			// destinations and there must be room left in destinationNodes.
			if (sctIndex >= 0) {
				if (sctIndex >= destinations.size() || destinationIndex >= destinationNodes.length) {
					throw new IOException("Invalid route data");
				}
				destination = (Destination)destinations.elementAt(sctIndex);
				destinationNodes[destinationIndex] = nodeIndex;
				destinationIndex++;
			}

			// Any direction other than 52 makes a turn instruction, whose constructor reads
			// further fields from the same stream, so this branch decides how many bytes the
			// record takes.
			if (direction != 52) {
				if (stepIndex >= stepIndices.length) {
					throw new IOException("Invalid route data");
				}
				item = new TurnInstruction(lat, lon, name, type, speed, angle, labels, i, stepIndex, destinationsBefore, destination, direction, reader, in);
				stepIndices[stepIndex] = nodeIndex;
				stepIndex++;
			} else {
				item = new RouteSegment(lat, lon, name, type, speed, angle, labels, i, stepIndex, destinationsBefore, destination);
			}

			nodes[nodeIndex] = item;
			segmentIndices[i] = nodeIndex;
			nodeIndex++;
			// Count of shape points after this segment start, checked against the slots left in
			// nodes; a negative count adds none.
			final short nodeCount2 = in.readShort();

			if (nodeCount2 > nodeCount - nodeIndex) {
				throw new IOException("Invalid route data");
			}

			for (int j = 0; j < nodeCount2; j++) {
				// Shape points store lat and lon as deltas from the previous point, starting from
				// the segment start. They carry i + 1 as their third constructor argument, while
				// the segment start carries i.
				lat += readVarInt(in);
				lon += readVarInt(in);
				nodes[nodeIndex] = new RoutePoint(lat, lon, i + 1);
				nodeIndex++;
			}

			RequestLoader.bytesTransferred += 14;

			// Progress is reported as segments done out of segmentCount.
			Lightpilot.handleDialogEvent(i + 1, segmentCount);
		}

		final int x1 = in.readInt();
		final int y1 = in.readInt();
		final int x2 = in.readInt();
		final int y2 = in.readInt();

		bounds = new BoundingBox(x1, y1, x2, y2);

		// All declared nodes must be filled and at least one segment present, since the code below
		// reads nodes[0] and segmentIndices[0].
		if (nodeIndex != nodeCount || segmentCount == 0) {
			throw new IOException("Invalid route data");
		}

		int sum = 0;
		GeoPoint p1 = nodes[0];

		// Each position becomes the running distance from the first node; the first node's
		// position is not assigned here.
		for (nodeIndex = 1; nodeIndex < nodeCount; nodeIndex++) {
			final RoutePoint p2 = nodes[nodeIndex];
			sum += p1.distanceTo(p2);
			p2.position = sum;
			p1 = p2;
		}

		totalDistance = sum;
		remainingDistance = sum;

		int itemTime = 0;
		RouteSegment s1 = (RouteSegment)nodes[segmentIndices[0]];
		RouteSegment s2;
		for (int i = 1; i < segmentCount; i++) {
			s2 = (RouteSegment)nodes[segmentIndices[i]];
			// accumulated travel time up to this segment
			itemTime += (36 * (s2.position - s1.position)) / (s1.speed * 10);
			s2.time = itemTime;
			s1 = s2;

			// Labels are copied backwards onto unlabeled plain segments within 2000 units, each
			// with a range of the distance left. The walk stops at a turn or at a segment that
			// already has labels.
			if (s2.labels != null) {
				for (int j = i - 1; j >= 0; j--) {
					final RouteSegment earlier = getSegment(j);
					if (earlier instanceof TurnInstruction || earlier.labels != null)
						break;
					// Example: a labelled segment at 5000 and a plain one at 3800 give range 2000
					// − 1200 = 800; a plain one at 2900 gives −100 and ends the walk.
					final int range = 2000 - (s2.position - earlier.position);
					if (range <= 0) break;
					earlier.setLabels(s2.labels, range);
				}
			}
		}
		totalTime = itemTime;
		isComplete = in.readBoolean();
		RequestLoader.bytesTransferred += 17;
	}

	/**
	 * Decodes a signed delta from one or two bytes. If the low bit is clear, the byte shifted
	 * right with its sign kept is the value, covering −64..63; for example, −6 gives −3. If the
	 * low bit is set, that bit is cleared, the byte is shifted left 7, and an unsigned second byte
	 * is ORed in. For example, 3 then 16 gives 256 | 16 = 272, and −3 then 16 gives −512 | 16 =
	 * −496.
	 */
	private int readVarInt(final DataInputStream in) throws IOException {
		final byte val = in.readByte();
		int ret;

		if ((val & 1) == 1) {
			ret = ((val & ~1) << 7) | in.read();
			RequestLoader.bytesTransferred += 2;
		} else {
			ret = val >> 1;
			RequestLoader.bytesTransferred++;
		}
		return ret;
	}

	/**
	 * The last destination, whatever startIndex is.
	 */
	public Destination getLastItem() {
		return (Destination)destinations.elementAt(destinations.size() - 1);
	}

	/**
	 * Compares with equals only among destinations not yet skipped.
	 */
	public boolean containsItem(final Destination item) {
		final int size = destinations.size();
		for (int i = startIndex; i < size; i++) {
			if (((Destination)destinations.elementAt(i)).equals(item)) {
				return true;
			}
		}
		return false;
	}

	public int getVisibleCount() {
		return destinations.size() - startIndex;
	}

	public Destination getItem(final int index) {
		return (Destination)destinations.elementAt(index + startIndex);
	}

	public Vector getVisibleItems() {
		final Vector items = new Vector();
		for (int i = startIndex, size = destinations.size(); i < size; i++) {
			items.addElement(destinations.elementAt(i));
		}
		return items;
	}

	/**
	 * Advances only when item is the same object as the first visible destination, so skipping out
	 * of order does nothing.
	 */
	public void skipItem(final Destination item) {
		if (getItem(0) == item) {
			startIndex++;
		}
	}

	public int getNodeCount() {
		return nodes.length;
	}
	public RoutePoint getNode(final int index) {
		return nodes[index];
	}

	public int getSegmentCount() {
		return segmentIndices.length;
	}

	public RouteSegment getSegment(final int index) {
		return (RouteSegment)nodes[segmentIndices[index]];
	}

	public int getStepCount() {
		return stepIndices.length;
	}

	public TurnInstruction getTurn(final int index) {
		return (TurnInstruction)nodes[stepIndices[index]];
	}

	public TurnInstruction getLastTurn() {
		return (TurnInstruction)nodes[stepIndices[stepIndices.length - 1]];
	}

	public int getStepNode(final int index) {
		return stepIndices[index];
	}

	/**
	 * Linear search from a turn number to its segment number; -1 if no segment starts at that
	 * turn's node.
	 */
	public int indexOfStep(final int index) {
		int ret = -1;
		for (int i = 0; i < segmentIndices.length; i++) {
			if (segmentIndices[i] == stepIndices[index]) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	public int getNodeLevel(final int index) {
		return nodes[index].cost;
	}

	public int getSegmentLevel(final int index) {
		// Treats the node's cost as a segment index and returns that segment's step index.
		return getSegment(nodes[index].cost).stepIndex;
	}

	public int getRouteType() {
		return routeType;
	}

	/**
	 * Indices count from startIndex, so 0 is the first destination not yet skipped.
	 */
	public RouteSegment getVisibleSegment(final int index) {
		return (RouteSegment)nodes[destinationNodes[index + startIndex]];
	}

	public int getSegmentIndex(final int index) {
		return destinationNodes[index + startIndex];
	}

	/**
	 * Measures the stretch after a turn, passing over short first pieces. If the node two ahead is
	 * under 20 units away, it measures to the node three ahead. Otherwise, if the next node is
	 * under 20 away, it measures to the node two ahead; else to the next node, or 0 at the route's
	 * end.
	 */
	public int getStepDistance(final int index) {
		final int node = getStepNode(index);
		final int length = nodes.length;
		final GeoPoint s1 = nodes[node];
		int len;
		if (node + 3 < length && s1.distanceTo(nodes[node + 2]) < 20)
			len = nodes[node].distanceTo(nodes[node + 3]);
		else if (node + 2 < length && s1.distanceTo(nodes[node + 1]) < 20)
			len = s1.distanceTo(nodes[node + 2]);
		else if (node + 1 < length)
			len = s1.distanceTo(nodes[node + 1]);
		else len = 0;
		return len;
	}

	/**
	 * Applies the same rule as getStepDistance, starting from a node index directly.
	 */
	public int getNodeDistance(final int index) {
		final int length = nodes.length;
		final GeoPoint s1 = nodes[index];
		int len;
		if (index + 3 < length && s1.distanceTo(nodes[index + 2]) < 20)
			len = nodes[index].distanceTo(nodes[index + 3]);
		else if (index + 2 < length && s1.distanceTo(nodes[index + 1]) < 20)
			len = s1.distanceTo(nodes[index + 2]);
		else if (index + 1 < length)
			len = s1.distanceTo(nodes[index + 1]);
		else len = 0;
		return len;
	}

	public boolean hasTraffic() {
		return traffic != null && traffic.getCount() > 0;
	}

	public TrafficMessage getTrafficMessage() {
		return traffic != null ? traffic.selectedMessage : null;
	}

	/**
	 * Resets each node before dropping references; after this, accessors that read nodes or
	 * destinations must not be called.
	 */
	public void dispose() {
		if (nodes != null) {
			for (int i = 0; i < nodes.length; i++) {
				if (nodes[i] != null) {
					nodes[i].reset();
					nodes[i] = null;
				}
			}
		}

		nodes = null;
		segmentIndices = null;
		stepIndices = null;
		bounds = null;
		destinations = null;
		pois = null;
		traffic = null;
	}

	/**
	 * Maps a route option number to its Norwegian display name; 6 and any unlisted number give
	 * "Unknown".
	 */
	public static String getOptionName(final int option) {
		String name;
		switch (option) {
		case -1:
			name = "Kompasstilling";
			break;
		case 0:
			name = "Raskeste";
			break;
		case 1:
			name = "Enkleste";
			break;
		case 2:
			name = "Korteste";
			break;
		case 3:
			name = "Ikke motorvei";
			break;
		case 4:
			name = "Foretrekke motorvei";
			break;
		case 5:
			name = "Unngå motorvei";
			break;
		case 7:
			name = "Fotgjengere";
			break;
		case 8:
			name = "Ingen bomstasjoner (Stockholm)";
			break;
		case 9:
			name = "Unngå trafikkuhell";
			break;
		default:
			name = "Unknown";
		}
		return name;
	}

	/**
	 * Uses the same option numbers; -1 also falls to the default, which returns before any
	 * placeholder is filled.
	 */
	public static String getRouteMessage(final int option, final String destName) {
		String routeMsg;
		switch (option) {
		case 0:
			routeMsg = "Beregner raskeste rute til %1";
			break;
		case 1:
			routeMsg = "Beregner enkleste rute til %1";
			break;
		case 2:
			routeMsg = "Beregner korteste rute til %1";
			break;
		case 3:
			routeMsg = "Beregner rute til %1 (unngå motorvei)";
			break;
		case 4:
			routeMsg = "Beregner rute til %1 (foretrekke motorvei)";
			break;
		case 5:
			routeMsg = "Beregner rute til %1 (unngå motorveier)";
			break;
		case 7:
			routeMsg = "Beregner fotgjengerrute til %1";
			break;
		case 8:
			routeMsg = "Beregner rute til %1 (ingen bomstasjoner)";
			break;
		case 9:
			routeMsg = "Beregner rute uten trafikkuhell til %1";
			break;
		default: return "Unknown";
		}
		routeMsg = MathUtil.fillPlaceholder(routeMsg, destName);
		return routeMsg;
	}

	public int hashCode() {
		// Includes startIndex and traffic so skipping an item or changing traffic data changes
		// the hash.
		return super.hashCode() + (hasTraffic() ? traffic.hashCode() : 0) + startIndex;
	}

	/**
	 * Builds one item for the first turn, then walks the middle segments. It adds an item for each
	 * turn and for each plain segment whose road name changes, then a final arrival item. Finally
	 * it stacks the heights into offsetY and totalHeight. The first item's form depends on the
	 * first turn's code: 28 uses its own text with the icon, 40 and 48 give a distance sentence
	 * without an icon, and others use full and preview text.
	 */
	public Vector buildInstructions(final int width) {
		// The list is rebuilt only when the width changes; layoutWidth is also read by
		// InstructionItem.
		if (instructions == null || layoutWidth != width) {
			layoutWidth = width;
			instructions = new Vector();
			final boolean walking = routeType == 7;

			// Initialize reference name list
			Vector prevNames = new Vector();

			InstructionItem item;
			String prefix;
			StringBuffer instText;
			String detailText;

			final TurnInstruction turn = getTurn(0);

			if (turn.getCode() == 28) {
				item = new InstructionItem(this, null, turn.getInstructionText(), null, turn, null, 0);
				instructions.addElement(item);
			} else if (turn.getCode() == 40 || turn.getCode() == 48) {
				instText = new StringBuffer();
				String name = turn.name;
				if (name == null || name.equals(""))
					name = "veien";
				instText.append(MathUtil.fillPlaceholders(walking ? "Gå %1 på %2" : "Kjør %1 på %2", MathUtil.formatDistance(getStepDistance(0)), name));
				instText.append(".");
				detailText = null;
				// The detail line on the first item appears only when there are more than two
				// turns.
				if (getStepCount() > 2)
					detailText = MathUtil.fillPlaceholder(walking ? "Gå %1" : "Kjør %1", MathUtil.formatDistance(getTurn(1).position - turn.position)) + ".";
				item = new InstructionItem(this, null, instText.toString(), detailText, null, null, 0);
				instructions.addElement(item);
			} else {
				instText = new StringBuffer();
				instText.append(turn.getFullText());
				detailText = null;
				if (getStepCount() > 2)
					detailText = turn.getPreviewText(this);
				item = new InstructionItem(this, null, instText.toString(), detailText, turn, null, 0);
				instructions.addElement(item);
			}

			// The first and last segments are covered by the opening and arrival items.
			for (int i = 1; i < getSegmentCount() - 1; i++) {
				final RouteSegment segment = getSegment(i);
				if (segment instanceof TurnInstruction) {
					final TurnInstruction nextTurn = (TurnInstruction)segment;
					instText = new StringBuffer();
					// Code 44 keeps its icon and distance prefix but gets empty main text.
					if (nextTurn.getCode() != 44) {
						instText.append(nextTurn.getFullText());
					}
					prefix = MathUtil.formatDistance(nextTurn.position) + ":";
					detailText = nextTurn.getPreviewText(this);
					item = new InstructionItem(this, prefix, instText.toString(), detailText, nextTurn, nextTurn.labels, i);
					instructions.addElement(item);
					// A turn resets the reference list to its own '/'-separated names.
					AddressList names = new AddressList(nextTurn.name, '/');
					prevNames = new Vector();
					while (names.hasMoreTokens()) {
						prevNames.addElement(names.nextToken().trim());
					}
				} else if (segment.name != null && !segment.name.equals("") && !segment.name.toLowerCase().equals("ramp")) {
					// Empty names and "ramp" in any case were already excluded. A plain segment
					// counts as a name change only when none of its '/'-separated names is in the
					// reference list. For example, with the list [A, B], "B/C" is no change, while
					// "C/D" is reported and becomes the new list.
					AddressList names = new AddressList(segment.name, '/');
					boolean nameChanged = true;
					final Vector segNames = new Vector();
					while (names.hasMoreTokens()) {
						final String token = names.nextToken().trim();
						if (nameChanged)
							nameChanged = !prevNames.contains(token);
						segNames.addElement(token);
					}
					if (nameChanged) {
						prevNames = segNames;
						prefix = MathUtil.formatDistance(segment.position) + ":";
						instText = new StringBuffer();
						instText.append(MathUtil.fillPlaceholder("Veinavn endres til %1.", segment.name));
						item = new InstructionItem(this, prefix, instText.toString(), null, null, null, i);
						instructions.addElement(item);
					}
				}
			}

			// The arrival item reuses the last turn for icon and distance. Its index is the last
			// segment, which paint selects in mode 5.
			prefix = MathUtil.formatDistance(getLastTurn().position) + ":";
			item = new InstructionItem(this, prefix, "Du har nådd din destinasjon.", null, getLastTurn(), null, getSegmentCount() - 1);
			instructions.addElement(item);

			totalHeight = 0;

			// Example: heights 80, 60 and 70 give offsets 0, 80 and 140, and a totalHeight of 210.
			for (int i = 0; i < instructions.size(); i++) {
				item = (InstructionItem)instructions.elementAt(i);
				item.offsetY = totalHeight;
				totalHeight += item.height;
			}

			selectedIndex = -1;
		}
		return instructions;
	}

	/**
	 * Steps back one item at a time until the clamped offset actually changes, so items on a page
	 * that cannot scroll further are passed over. If index 0 is reached without a change, the
	 * offset comes back unchanged.
	 */
	public int getPreviousPosition(int offsetY) {
		int scroll = offsetY;
		while (currentIndex > 0) {
			scroll = scrollTo(offsetY, currentIndex - 1);
			if (scroll != offsetY)
				break;
		}
		return scroll;
	}

	/**
	 * Moves forward one item without skipping; it reads instructions directly, so
	 * buildInstructions must have run.
	 */
	public int getNextPosition(int offsetY) {
		if (currentIndex < instructions.size() - 1) {
			offsetY = scrollTo(offsetY, currentIndex + 1);
		}
		return offsetY;
	}

	/**
	 * Returns offsetY unchanged when index is already current. Example: with totalHeight 500,
	 * viewHeight 200 and an item at 420, the result is min(300, 420) = 300.
	 */
	private int scrollTo(int offsetY, final int index) {
		if (currentIndex != index) {
			currentIndex = index;
			final InstructionItem item = (InstructionItem)instructions.elementAt(index);
			// Clamped so the last page stays full, and at the top for a list shorter than the
			// view; viewHeight is set in paint.
			offsetY = Math.max(0, Math.min(totalHeight - viewHeight, item.offsetY));
		}
		return offsetY;
	}

	/**
	 * Picks the highlight from the navigator state: mode 3 gives the current turn's segment, mode
	 * 5 the last segment, and any other mode none. It scrolls only when that highlight changes. It
	 * then draws items, skipping those that end above the canvas top and stopping after one passes
	 * the view's bottom. Returns the offset to use next and the total content height.
	 */
	public int[] paint(final Graphics g, int offsetY, final int x, final int y, final int width, final int viewHeight) {
		buildInstructions(width);
		// scrollTo relies on the view height stored here.
		this.viewHeight = viewHeight;

		int newOffset = offsetY;
		int newSelected = -1;

		final Context nav = Lightpilot.navigator;
		final int currentStep = nav.getCurrentStep();
		final int currentMode = nav.getState();

		if (currentMode == 3) {
			newSelected = indexOfStep(currentStep);
		} else if (currentMode == 5) {
			newSelected = getSegmentCount() - 1;
		}

		if (newSelected != selectedIndex) {
			if (currentMode == 5) {
				selectedIndex = newSelected;
				newOffset = scrollTo(newOffset, instructions.size() - 1);
			} else if (currentMode == 3) {
				// Items are matched by segment index; if no item has it, the offset stays
				// unchanged.
				selectedIndex = indexOfStep(currentStep);
				for (int i = 0; i < instructions.size(); i++) {
					final InstructionItem item = (InstructionItem)instructions.elementAt(i);
					if (item.index == selectedIndex) {
						newOffset = scrollTo(newOffset, i);
						break;
					}
				}
			}
		}

		int currY = y - newOffset;
		InstructionItem item;

		final int size = instructions.size();

		for (int i = 0; i < size; i++) {
			item = (InstructionItem)instructions.elementAt(i);
			final int itemHeight = item.height;

			if (currY + itemHeight > 0) {
				// The last item gets no separator line.
				item.paint(g, currY, item.index == selectedIndex, i != size - 1);
			}

			currY += itemHeight;

			if (currY > y + viewHeight)
				break;
		}

		return new int[]{newOffset, totalHeight};
	}

	/**
	 * Gives InstructionItem package access to the width cached by buildInstructions, which sizes
	 * its text.
	 */
	static int getLayoutWidth(final Route rt) {
		return rt.layoutWidth;
	}
}
