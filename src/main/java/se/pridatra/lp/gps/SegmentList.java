package se.pridatra.lp.gps;

import java.util.Vector;

/**
 * One recorded track segment: a list of int[]{lat, lon} points plus the type byte written before
 * it in the trip report. PositionTracker.addSegmentPoint sets the type when the segment is closed
 * (2 = a new run follows after a gap, 0 = the final point); the last segment keeps the default 0.
 */
public class SegmentList extends Vector {
    /**
     * Written as one byte before the segment's points; stays 0 unless set when the segment is
     * closed.
     */
    public byte type = 0;
}
