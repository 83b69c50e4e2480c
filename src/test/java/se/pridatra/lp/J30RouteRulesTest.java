package se.pridatra.lp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.DataReader;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.FixedMath;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.TrafficReport;

/**
 * Rules under J30-J34 without a device: Route.load of the portal stand-in's route4 reply, and the
 * navigator (Context) following fixes along it: next-turn distance, off route, wrong way, arrival.
 * Route: start (59.913, 10.743) east 0.06 degrees (2 legs) to a via point, 0.02 degrees north to the goal.
 */
public class J30RouteRulesTest {
    /**
     * Coordinates are in 1e-5 degrees. VIA_LON is 0.06 degrees east of the start, and GOAL_LAT is
     * 0.02 degrees north of it.
     */
    static final int LAT = 5991300, LON = 1074300, VIA_LON = LON + 6000, GOAL_LAT = LAT + 2000;

    /** The stand-in's route4 reply body for start -> via -> goal. */
    static byte[] reply() throws Exception {
        return reply(GOAL_LAT, VIA_LON);
    }

    /** The stand-in's route4 reply body for start -> via -> a goal at goalLat, goalLon. */
    static byte[] reply(int goalLat, int goalLon) throws Exception {
        Class<?> reqClass = Class.forName("portal.Handlers$Req");
        Constructor<?> rc = reqClass.getDeclaredConstructor();
        rc.setAccessible(true);
        Object req = rc.newInstance();
        Field q = reqClass.getDeclaredField("q");
        q.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> m = (Map<String, String>) q.get(req);
        // Start position, two stops with their names, and the via stop at LAT, VIA_LON. The goal
        // comes from the arguments.
        String[][] kv = { { "fla", "" + LAT }, { "flo", "" + LON }, { "ndest", "2" }, { "la0", "" + LAT },
            { "lo0", "" + VIA_LON }, { "la1", "" + goalLat }, { "lo1", "" + goalLon }, { "sn0", "Via" }, { "sn1", "Mål" } };
        for (String[] p : kv)
            m.put(p[0], p[1]);
        Constructor<?> hc = Class.forName("portal.Handlers").getDeclaredConstructor();
        hc.setAccessible(true);
        Object handlers = hc.newInstance();
        Method handle = handlers.getClass().getDeclaredMethod("handle", int.class, reqClass, DataOutputStream.class);
        handle.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The handler must return 0, otherwise the test fails before the bytes are used.
        assertEquals(0, handle.invoke(handlers, 6, req, new DataOutputStream(bytes)));
        return bytes.toByteArray();
    }

    static Destination dest(String name, int lat, int lon) {
        return new Destination((byte) 4, name, null, new GeoPoint(lat, lon));
    }

    static Route load(byte[] data, Destination goal) throws IOException {
        // Stops in the request's order: the via point, then the goal.
        Vector v = new Vector();
        v.addElement(dest("Via", LAT, VIA_LON));
        v.addElement(goal);
        Route r = new Route(v, 0);
        r.load(new DataInputStream(new java.io.ByteArrayInputStream(data)), new DataReader(false));
        return r;
    }

    /**
     * The quality argument is stored as the speed. Every test passes 500, which the wrong-way case
     * calls 50 km/h.
     */
    static GpsFix fix(int lat, int lon, int heading, int quality) {
        GpsFix f = new GpsFix(lat, lon, heading);
        f.fixType = 0;
        f.speed = quality;
        return f;
    }

    /** A navigator guiding along r, as after its route reply (state 2: heading for the route). */
    static Context guide(Route r) throws Exception {
        Context c = new Context();
        set(c, "route", r);
        set(c, "state", 2);
        return c;
    }

    static void set(Object o, String name, Object value) throws Exception {
        // Always looks the field up on Context, so o must be a Context.
        Field f = Context.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Context.follow: the result updatePosition hands to the navigation screen (3 on route, 4 "Feil vei", 5 arrived, -1 reroute). */
    static int follow(Context c, GpsFix f) throws Exception {
        // Called by reflection. Only lastFix is set beforehand, and the rest of updatePosition is
        // skipped.
        Method m = Context.class.getDeclaredMethod("follow", Route.class, GpsFix.class);
        m.setAccessible(true);
        set(c, "lastFix", f);                            // as updatePosition does first
        return (Integer) m.invoke(c, c.getRoute(), f);
    }

    @Test
    public void loadsTheStandInRoute() throws Exception {
        byte[] data = reply();
        Route r = load(data, dest("Mål", GOAL_LAT, VIA_LON));
        assertEquals(3, r.getSegmentCount());
        assertEquals(3, r.getStepCount());
        assertEquals(4, r.getNodeCount());               // start, a shape point half way, via, goal
        assertEquals(LAT, r.getNode(1).lat);             // the shape point from its VarInt deltas
        assertEquals(LON + 3000, r.getNode(1).lon);
        assertEquals(VIA_LON, r.getNode(2).lon);
        assertEquals(40, r.getTurn(0).getCode());        // start: continue
        assertEquals(8, r.getTurn(1).getCode());         // east then north: turn (left)
        assertEquals(44, r.getTurn(2).getCode());        // destination
        assertEquals("Via", r.getSegment(0).name);      // the road towards each stop
        assertEquals("Mål", r.getSegment(1).name);
        assertEquals(2, r.getSegmentIndex(0));           // the via point is node 2, the goal node 3
        assertEquals(3, r.getSegmentIndex(1));
        // The shape point lies half way, so twice the first half-leg is the whole first leg. A 3 m
        // tolerance covers rounding.
        int leg1 = r.getNode(0).distanceTo(r.getNode(1)) * 2, leg2 = r.getNode(2).distanceTo(r.getNode(3));
        assertEquals(leg1 + leg2, r.totalDistance, 3);
        assertEquals(r.totalDistance, r.getLastTurn().position);
        assertTrue(r.totalTime > 0 && r.isComplete);

        int at = 0;                                      // header: ... steps 3, segments 3, nodes 4
        // Finds the header by its values: 3 at at, 3 at at + 2, and 4 at at + 6.
        while (!(data[at] == 3 && data[at + 2] == 3 && data[at + 6] == 4))
            at++;
        data[at + 6] = 2;                                // node count 4 -> 2: the records overrun it
        try {
            load(data, dest("Mål", GOAL_LAT, VIA_LON));
            fail("a node count smaller than the records must be refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void guidesToTheNextTurnAndArrives() throws Exception {
        Route r = load(reply(), dest("Mål", GOAL_LAT, VIA_LON));
        Context c = guide(r);
        // LON + 1500 is half way to the shape point, on the first leg.
        assertEquals(3, follow(c, fix(LAT, LON + 1500, 0, 500)));   // reached the route: guidance
        assertEquals(3, c.getState());
        assertEquals(1, c.getCurrentStep());
        // Distance to the turn is the turn's position along the route minus the distance already
        // covered from the start.
        int toTurn = r.getTurn(1).position - r.getNode(0).distanceTo(new GeoPoint(LAT, LON + 1500));
        assertEquals(toTurn, c.getDistance(), 3);
        // 0 means nothing new for the navigation screen.
        assertEquals(0, follow(c, fix(LAT + 10, LON + 4000, 0, 500)));
        assertTrue(c.getDistance() < toTurn);
        // past the via point, going north: the next turn is the goal
        assertEquals(0, follow(c, fix(GOAL_LAT - 1000, VIA_LON, 90, 500)));
        assertEquals(2, c.getCurrentStep());
        assertEquals(c.getDistanceToGoal(), c.getDistance());
        // 10 units, about 11 m, short of the goal already counts as arrived.
        assertEquals(5, follow(c, fix(GOAL_LAT - 10, VIA_LON, 90, 500)));   // arrived
        assertEquals(5, c.getState());
        assertEquals(0, c.getDistanceToGoal());

        // a destination 200 m off the road end: the pointer leads on (state 4) until it is reached
        c = guide(load(reply(), dest("Mål", GOAL_LAT + 180, VIA_LON)));
        // GOAL_LAT + 180 puts the destination 0.0018 degrees, about 200 m, north of the road end.
        assertEquals(3, follow(c, fix(GOAL_LAT - 1000, VIA_LON, 90, 500)));
        assertEquals(0, follow(c, fix(GOAL_LAT, VIA_LON, 90, 500)));
        assertEquals(4, c.getState());
        // Heading 90 is north, straight at the target, so the offset is 0. With heading 0, which
        // is east, the target lies 90 degrees to the left.
        assertEquals(0, c.getPointerOffset());          // "Følg pekeren": straight ahead, and to the left when heading east
        set(c, "lastFix", fix(GOAL_LAT, VIA_LON, 0, 500));
        assertEquals(90, c.getPointerOffset());
        assertEquals(200, c.getDistanceToGoal(), 10);
        // 170 units, about 10 m, from the destination counts as arrived.
        assertEquals(5, follow(c, fix(GOAL_LAT + 170, VIA_LON, 90, 500)));
    }

    @Test
    public void offRouteAndWrongWay() throws Exception {
        Context c = guide(load(reply(), dest("Mål", GOAL_LAT, VIA_LON)));
        // Settings are static and shared by all tests, so the old value is put back in finally.
        boolean auto = Settings.autoReroute;
        try {
            Settings.autoReroute = false;
            assertEquals(3, follow(c, fix(LAT, LON + 1500, 0, 500)));
            // 300 m north of the road: two fixes are tolerated, the third asks once ("Feil vei")
            assertEquals(0, follow(c, fix(LAT + 270, LON + 1700, 0, 500)));
            assertEquals(0, follow(c, fix(LAT + 270, LON + 1900, 0, 500)));
            assertEquals(4, follow(c, fix(LAT + 270, LON + 2100, 0, 500)));
            // After "Feil vei" the state falls back to 2, heading for the route.
            assertEquals(2, c.getState());
            assertEquals(0, follow(c, fix(LAT + 270, LON + 2300, 0, 500)));  // asked already
            assertEquals(3, follow(c, fix(LAT, LON + 2700, 0, 500)));        // back on the route

            // driving west on the eastbound road, three fixes at 50 km/h: wrong way
            assertEquals(0, follow(c, fix(LAT, LON + 2500, 180, 500)));
            assertEquals(0, follow(c, fix(LAT, LON + 2300, 180, 500)));
            assertEquals(4, follow(c, fix(LAT, LON + 2100, 180, 500)));

            Settings.autoReroute = true;                 // automatic rerouting asks the server instead
            // A fresh navigator on the same route, so the off-route count starts again from zero.
            c = guide(c.getRoute());
            assertEquals(3, follow(c, fix(LAT, LON + 1500, 0, 500)));
            for (int i = 0; i < 2; i++)
                assertEquals(0, follow(c, fix(LAT + 270, LON + 1700, 0, 500)));
            // The third off-route fix now asks for a new route (-1) instead of showing "Feil vei".
            assertEquals(-1, follow(c, fix(LAT + 270, LON + 1700, 0, 500)));
        } finally {
            Settings.autoReroute = auto;
        }
    }

    @Test
    public void cameraAheadFromTheRoutePoiGroupRaisesTheAlarm() throws Exception {
        Context c = guide(load(reply(), dest("Mål", GOAL_LAT, VIA_LON)));
        Vector cams = new Vector();
        cams.addElement(dest("Fotoboks", LAT, LON + 2000));
        ResultGroup group = new ResultGroup(7, cams);
        group.ownerId = 1;
        // Hands the route's POI group over as an event. The navigator keeps it in the static
        // Context.poiGroup.
        c.onEvent(null, 15, group);
        assertSame(group, Context.poiGroup);
        Method check = Context.class.getDeclaredMethod("checkCameras", GpsFix.class);
        check.setAccessible(true);
        Settings.photoBoxAlerts = true;
        check.invoke(c, fix(LAT, LON + 1700, 0, 500));     // 300 m before it, heading for it
        assertTrue(c.cameraAlarm);
        check.invoke(c, fix(LAT, LON + 2300, 0, 500));     // passed: behind
        assertFalse(c.cameraAlarm);
        Settings.photoBoxAlerts = false;
        check.invoke(c, fix(LAT, LON + 1700, 0, 500));     // alerts off
        assertFalse(c.cameraAlarm);
    }

    /** Bearings (counter-clockwise from east) in the south-west and south-east; fixed-point rounding and overflow. */
    @Test
    public void bearingsAndFixedPoint() {
        GeoPoint o = new GeoPoint(LAT, LON);
        // At 59.9 degrees north a degree of longitude is about half a degree of latitude in
        // metres. So 2000 units west and 1000 south make a diagonal: 225, within 1.
        assertEquals(225, o.bearingTo(new GeoPoint(LAT - 1000, LON - 2000)), 1);
        // -12 / 10 is -1.2 in fixed point, which must round to -1.
        assertEquals(-1, FixedMath.roundToInt(FixedMath.fromInt(-12) / 10));
        try {
            // 10^6 × 10^6 = 10^12 is beyond the fixed-point range, so the multiply must throw.
            FixedMath.multiply(FixedMath.fromInt(1000000), FixedMath.fromInt(1000000));
            fail("no overflow");
        } catch (ArithmeticException e) {
        }
    }

    /** Traffic ahead on the route: a message that has expired by the next check is dropped, the others still looked at. */
    @Test
    public void trafficAheadDropsExpiredMessages() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fields are written in the order TrafficReport.read takes them. One byte out of place
        // shifts every later field.
        out.writeBoolean(false);
        out.writeInt(1);                                  // route id
        out.writeShort(300);                              // valid 300 s
        out.writeShort(0);                                // no segments
        out.writeBoolean(false);                          // no summary
        out.writeShort(3);
        for (int i = 0; i < 3; i++) {
            out.writeInt(i);
            out.write(3);                                 // "Kø"
            out.write(0);
            out.writeUTF("Kø " + i);
            out.writeInt(600);                            // expires in 10 minutes
            out.write(0);
            out.write(0);                                 // no validity periods
            out.writeInt(1000 + i * 1000);                // from 1 km on, 100 m long
            out.writeShort(1);
            out.writeShort(0);
            out.writeShort(0);
            out.write('P');
            out.writeInt(LAT);
            // Each message lies 1000 units further east.
            out.writeInt(LON + i * 1000);
            out.write(0);
        }
        TrafficReport report = new TrafficReport(1, 0);
        report.read(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())), new DataReader(false));
        assertEquals(3, report.getCount());
        report.messageAt(0).expiry = System.currentTimeMillis() - 1;   // the first has expired meanwhile
        assertFalse(report.checkAlerts(0));
        assertEquals(2, report.getCount());
        // The remaining messages keep their order, so ids 1 and 2 remain.
        assertEquals(1, report.messageAt(0).messageId);
    }

    /** Full text of a turn whose instruction text is empty (code 52): the road it leads onto, or nothing. */
    @Test
    public void turnWithoutInstructionText() throws Exception {
        TurnInstruction t = load(reply(), dest("Mål", GOAL_LAT, VIA_LON)).getTurn(1);
        Field code = TurnInstruction.class.getDeclaredField("code");
        code.setAccessible(true);
        // Set by reflection to code 52, a turn without instruction text.
        code.set(t, 52);
        assertEquals("inn på Mål.", t.getFullText().trim());
        t.name = null;
        assertEquals("", t.getFullText());
    }

    /**
     * J38 dead reckoning (PositionTracker) for a stale fix while guiding: the first one after start
     * (no update before) stops at the route's end; on a leg of no length (a via point on the goal)
     * it stays at its end.
     */
    @Test
    public void deadReckoningOnAStaleFix() throws Exception {
        Method reckon = PositionTracker.class.getDeclaredMethod("findInterpolatedPosition", long.class);
        reckon.setAccessible(true);
        PositionTracker tracker = new PositionTracker();
        Context navigator = Lightpilot.navigator;
        try {
            Lightpilot.navigator = guide(load(reply(), dest("Mål", GOAL_LAT, VIA_LON)));
            assertEquals(3, follow(Lightpilot.navigator, fix(GOAL_LAT - 1000, VIA_LON, 90, 500)));
            // Called with the current time, right after the fix on the last leg. The position must
            // not run past the route's end.
            GpsFix f = (GpsFix) reckon.invoke(tracker, System.currentTimeMillis());
            assertEquals(GOAL_LAT, f.lat);
            assertEquals(VIA_LON, f.lon);
            // The reckoned fix carries fixType 4, unlike the 0 of the fixes given.
            assertEquals(4, f.fixType);

            // The goal equals the via point, so the last leg has no length.
            Lightpilot.navigator = guide(load(reply(LAT, VIA_LON), dest("Mål", LAT, VIA_LON)));
            set(Lightpilot.navigator, "state", 3);
            set(Lightpilot.navigator, "nodeIndex", Lightpilot.navigator.getRoute().getNodeCount() - 1);
            // Time 0 on a navigator standing on the last node: the result must stay at that node.
            f = (GpsFix) reckon.invoke(tracker, 0L);
            assertEquals(LAT, f.lat);
            assertEquals(VIA_LON, f.lon);
        } finally {
            // Puts the static navigator back for later tests.
            Lightpilot.navigator = navigator;
        }
    }
}
