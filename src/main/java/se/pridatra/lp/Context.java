package se.pridatra.lp;

import java.util.Vector;

import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.gui.NavigationScreen;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.map.TileData;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.TrafficReport;

/**
 * The navigator (Lightpilot.navigator). It requests routes from the server, keeps the route and
 * the map tiles streamed with it, matches every GPS fix to the route and drives the navigation
 * screen: distances and times to the next turn and the goal, off-route and wrong-way handling,
 * rerouting and arrival.
 *
 * States: 0 idle, 1 calculating a first route, 2 follow the pointer back to the route, 3
 * turn-by-turn guidance, 4 follow the pointer from the route end to the destination, 5 arrived.
 */
public class Context implements ResponseListener {
    /** Search results drawn on the navigation map. */
    public static ResultGroup searchResults = null;
    /** Speed cameras drawn on the map and watched for the camera alarm. */
    public static ResultGroup poiGroup = null;

    /** Guidance paused (commands 601 and 602): no alerts, prompts or rerouting. */
    public boolean paused = false;
    /** Speed camera alarm: a camera lies ahead (MainCanvas draws the camera icon). */
    public boolean cameraAlarm = false;
    /** Label drawn in place of the camera icon, or null for the icon. */
    public String cameraLabel = null;

    // Distances in metres for matching a fix to the route
    private static final int ON_ROUTE = 35;
    private static final int OFF_ROUTE = 60;
    private static final int ARRIVED = 30;
    // How far ahead of the matched position the next fix is looked for
    private static final int SEARCH_AHEAD = 1000;
    // follow() result asking for a new route from the position
    private static final int REROUTE = -1;

    private Route route = null;
    private int routeType = 0;
    private int state = 0;
    private RequestLoader routeRequest = null;
    private RequestLoader trafficRequest = null;
    private long lastReroute = 0;

    // The fix matched to the route
    private GpsFix lastFix = null;
    private GpsFix position = new GpsFix();
    private boolean positionKnown = false;
    private int nodeIndex = 1;
    private int nodeDistance = 0;
    private int travelled = 0;
    private int segment = 0;
    private int step = 1;
    private int offRouteCount = 0;
    private int wrongWayCount = 0;
    private boolean promptShown = false;
    // Set once the position has left the route it was on; not at the start of a route
    private boolean leftRoute = false;

    // Pointer target in states 2 and 4
    private GeoPoint pointTarget = null;

    // Map tiles along the route, in route order; [missingFrom, missingTo) not loaded yet
    private TileData[] tiles = null;
    private int missingFrom = 0;
    private int missingTo = 0;
    private int tileCursor = 0;
    private int requestedFrom = -1;

    public Route getRoute() {
        return route;
    }

    public boolean hasRoute() {
        return route != null;
    }

    /** True while guidance is active (states 2 to 4); Back then leads to the navigation screen. */
    public boolean isNavigating() {
        return route != null && state >= 2 && state <= 4;
    }

    public boolean isCalculating() {
        return routeRequest != null;
    }

    /** The server's id of the route, sent with searches and traffic along it (&sp=). */
    public int getRouteId() {
        return route != null ? route.version : -1;
    }

    public int getState() {
        return state;
    }

    public boolean isWalking() {
        return routeType == 7;
    }

    /** The navigation map follows the position while there is a route to show. */
    public boolean isFollowing() {
        return route != null && state >= 2;
    }

    /**
     * Calculates a route from the current position through the destinations, the last being the
     * goal. With reroute set and a route in progress the server is asked for a new route from
     * here (reroute4); otherwise for a new one (route4).
     */
    public void navigate(Vector destinations, int type, boolean reroute) {
        if (destinations == null || destinations.size() == 0) {
            return;
        }
        RequestLoader old;
        synchronized (this) {
            // The old request is cancelled outside the lock. Its late reply is then ignored, since
            // routeRequest no longer matches it.
            old = routeRequest;
            routeRequest = null;
        }
        if (old != null) {
            old.cancel();
        }
        String name = ((Destination) destinations.elementAt(destinations.size() - 1)).getName();
        GpsFix from = Lightpilot.gpsTracker.lastPosition;
        // The reply waits for this block, so the progress dialog is up before it can be closed.
        synchronized (this) {
            routeType = type;
            RequestLoader request;
            if (reroute && route != null) {
                lastReroute = System.currentTimeMillis();
                request = RequestLoader.createRerouteRequest(from, destinations, type, 0, 0, this);
            } else {
                request = RequestLoader.createRouteRequest(from, destinations, type, this);
            }
            routeRequest = request;
            // State 1 only when no route is shown, so guidance keeps running while a reroute is
            // calculated.
            if (route == null) {
                state = 1;
            }
            Lightpilot.createDialogDefault(Route.getRouteMessage(type, name), request);
        }
    }

    /** Recalculates the route (the navigation screen's "Endre rute"); the same as navigate. */
    public void startRoute(Vector destinations, int type, boolean reroute) {
        navigate(destinations, type, reroute);
    }

    /**
     * Stops guidance and drops the route. keepSaved leaves Settings.savedRoute for the resume
     * offer at the next start.
     */
    public void cancelRoute(boolean keepSaved) {
        RequestLoader request;
        synchronized (this) {
            request = routeRequest;
            routeRequest = null;
        }
        if (request != null) {
            request.cancel();
        }
        synchronized (this) {
            route = null;
            state = 0;
            tiles = null;
            missingFrom = missingTo = 0;
            positionKnown = false;
            paused = false;
            cameraAlarm = false;
            // -1 lets the first gap of the next route be requested.
            requestedFrom = -1;
            trafficRequest = null;
        }
        if (!keepSaved && Settings.savedRoute != null) {
            Settings.savedRoute = null;
            Lightpilot.saveSettings();
        }
    }

    /** Stopping (the licence is no longer valid) ends guidance but keeps the route to resume. */
    public void setRunning(boolean running) {
        if (!running) {
            cancelRoute(true);
        }
    }

    /** The fix snapped to the route, heading along it; the raw fix when not on the route. */
    public GpsFix getPosition() {
        return positionKnown ? position : Lightpilot.gpsTracker.lastPosition;
    }

    public boolean isPositionKnown() {
        return positionKnown;
    }

    /** Metres along the route from its start to the matched position. */
    public int getDistanceTravelled() {
        return travelled;
    }

    /** The route node (Route.getNode) ahead of the matched position. */
    public int getPointIndex() {
        return nodeIndex;
    }

    /** Metres from the matched position to the node getPointIndex(). */
    public int getRemainingDistance() {
        return nodeDistance;
    }

    /** The next turn (Route.getTurn index). */
    public int getCurrentStep() {
        return step;
    }

    /** The route segment (Route.getSegment index) the position is on. */
    public int getCurrentIndex() {
        return segment;
    }

    public TurnInstruction getNextTurn() {
        Route r = route;
        // Past the final turn the last one keeps being returned.
        return r != null ? r.getTurn(Math.min(step, r.getStepCount() - 1)) : null;
    }

    /**
     * Metres to the next turn during guidance, or to the pointer target in states 2 and 4.
     */
    public int getDistance() {
        Route r = route;
        if (r == null) {
            return 0;
        }
        if (state == 2 || state == 4) {
            GeoPoint target = pointTarget;
            GpsFix fix = lastFix;
            return (target != null && fix != null) ? fix.distanceTo(target) : 0;
        }
        TurnInstruction turn = getNextTurn();
        // A turn already passed reads as 0, never negative.
        return Math.max(0, turn.position - travelled);
    }

    /** Seconds to the next turn at the speeds of the route. */
    public int getTimeToTurn() {
        TurnInstruction turn = getNextTurn();
        return turn != null ? Math.max(0, turn.time - getTimeTravelled()) : 0;
    }

    /** The turn after the next one, or null. */
    public TurnInstruction getUpcomingTurn() {
        Route r = route;
        if (r == null || step + 1 >= r.getStepCount()) {
            return null;
        }
        return r.getTurn(step + 1);
    }

    /** Metres between the next turn and the one after it. */
    public int getUpcomingDistance() {
        TurnInstruction next = getNextTurn();
        TurnInstruction upcoming = getUpcomingTurn();
        return (next != null && upcoming != null) ? upcoming.position - next.position : 0;
    }

    /** Metres left to the goal: along the route, or straight to the destination in state 4. */
    public int getDistanceToGoal() {
        Route r = route;
        if (r == null || state == 5) {
            return 0;
        }
        if (state == 4) {
            return getDistance();
        }
        // The last turn's position is the route's length.
        return Math.max(0, r.getLastTurn().position - travelled);
    }

    /** Seconds left to the goal at the speeds of the route. */
    public int getRemainingTime() {
        Route r = route;
        if (r == null || state == 5) {
            return 0;
        }
        return Math.max(0, r.totalTime - getTimeTravelled());
    }

    /** Metres from the position to waypoint index (Route.getItem) along the route. */
    public int getDistanceTo(int index) {
        Route r = route;
        return r != null ? r.getVisibleSegment(index).position - travelled : 0;
    }

    /** Seconds from the position to waypoint index along the route. */
    public int getTimeTo(int index) {
        Route r = route;
        return r != null ? r.getVisibleSegment(index).time - getTimeTravelled() : 0;
    }

    /** Compass bearing from the position to the goal (MathUtil.compassPoint: 90 is north). */
    public int getPointBearing() {
        Route r = route;
        GpsFix fix = lastFix;
        if (r == null || fix == null) {
            return 0;
        }
        return fix.bearingTo(r.getLastItem().position);
    }

    /**
     * Direction of the pointer target for drawHeadingArrow, counter-clockwise from the heading:
     * 0 straight ahead, 90 to the left.
     */
    public int getPointerOffset() {
        GpsFix fix = lastFix;
        GeoPoint target = pointTarget;
        if (fix == null || target == null) {
            return 0;
        }
        int offset = fix.bearingTo(target) - fix.heading;
        // The offset is kept in 0 to 359. E.g. bearing 10 with heading 350 gives -340, then 20;
        // bearing 350 with heading 0 stays 350.
        while (offset < 0) {
            offset += 360;
        }
        return offset % 360;
    }

    /**
     * Speed in km/h: the GPS speed, or the speed of the route segment when the position is
     * simulated or no speed is known.
     */
    public int getSpeed() {
        GpsFix fix = lastFix;
        Route r = route;
        if (fix != null && fix.fixType != 3 && fix.speed > 0) {
            return fix.speed / 10;
        }
        if (r != null) {
            return r.getSegment(segment).speed;
        }
        return 0;
    }

    /** The road being driven on during guidance; the goal's name when following the pointer. */
    public String getSubtitle() {
        Route r = route;
        if (r == null) {
            return null;
        }
        if (state == 2 || state == 4) {
            return r.getLastItem().getName();
        }
        String name = r.getSegment(segment).name;
        return (name == null || name.length() == 0) ? null : name;
    }

    /** The road-sign texts ahead, shown within 2 km of the signed segment; null when none. */
    public String[] getInstructionLines() {
        Route r = route;
        if (r == null || state != 3 || segment + 1 >= r.getSegmentCount()) {
            return null;
        }
        RouteSegment next = r.getSegment(segment + 1);
        if (next.labels != null && next.position - travelled <= next.labelRange) {
            return next.labels;
        }
        return null;
    }

    /**
     * The loaded map tiles overlapping area, their polygons parsed (TileData.loadSegments), as a
     * null-terminated array that the caller may change.
     */
    public TileData[] getTiles(GeoPoint pos, BoundingBox area) {
        TileData[] all = tiles;
        Vector found = new Vector();
        if (all != null) {
            for (int i = 0; i < all.length; i++) {
                TileData tile = all[i];
                if (tile != null && tile.bounds != null && area.overlaps(tile.bounds)) {
                    tile.loadSegments();
                    found.addElement(tile);
                }
            }
        }
        // One extra slot, left null, ends the array.
        TileData[] result = new TileData[found.size() + 1];
        found.copyInto(result);
        return result;
    }

    /**
     * The first tiles of a route: total tiles along it, of which up are not yet sent and down
     * were sent from the far end. A null tile means the route has none.
     */
    public synchronized void addMap(TileData tile, int index, short total, short up, short down) {
        tileCursor = 0;
        if (tile == null) {
            tiles = null;
            missingFrom = missingTo = 0;
            return;
        }
        tiles = new TileData[total];
        tiles[index] = tile;
        // E.g. total 100, up 80, down 10: tiles 0 to 19 and 90 to 99 come first, and the gap is
        // [20, 90).
        missingFrom = total - up;
        missingTo = total - down;
    }

    /** A further tile, from the route reply or from a mapcompl request. */
    public synchronized void addMapSection(TileData tile, int index, short up, short down) {
        TileData[] all = tiles;
        // A section for an index outside the current array, or with no array, is dropped.
        if (all == null || index < 0 || index >= all.length) {
            return;
        }
        all[index] = tile;
        missingFrom = all.length - up;
        missingTo = all.length - down;
    }

    /**
     * Called with every fix: matches it to the route, advances the turn, checks off route, wrong
     * way and arrival, and updates the navigation screen.
     */
    public void updatePosition(GpsFix fix) {
        lastFix = fix;
        Route r = route;
        if (r == null || state < 2) {
            cameraAlarm = false;
            return;
        }
        NavigationScreen screen = (NavigationScreen) Lightpilot.getScreen(4);
        int oldStep = step;
        int result = 0;
        synchronized (this) {
            // The route may have been replaced between reading it and taking the lock. A fix is
            // never matched against a replaced route.
            if (r != route) {
                return;
            }
            if (state != 5) {
                result = follow(r, fix);
            }
        }
        // Screen calls and navigate run outside the lock; navigate takes the lock itself and opens
        // a dialog.
        if (state == 3 && step != oldStep) {
            screen.updateRouteState(oldStep, step);
        }
        if (result == REROUTE) {
            // The new route goes through the visible items only, so via points already passed are
            // not visited again.
            navigate(r.getVisibleItems(), routeType, true);
        } else if (result != 0) {
            screen.onDialogResult(result);
        }
        if (state == 3) {
            TrafficReport traffic = r.traffic;
            if (traffic != null) {
                traffic.checkAlerts(travelled);
            }
        }
        checkCameras(fix);
        requestMoreTiles(r, fix);
        requestTraffic(r);
        screen.updateGuidance();
    }

    /**
     * Moves the matched position along the route. Returns the NavigationScreen result to report:
     * 3 back on the route, 4 wrong way or off the route, 5 arrived; REROUTE to reroute; 0 for
     * none.
     */
    private int follow(Route r, GpsFix fix) {
        // A route needs two nodes to form a leg; with fewer there is nothing to match against, so
        // the fix is ignored.
        int count = r.getNodeCount();
        if (count < 2) {
            return 0;
        }
        if (state == 4) {
            // In state 4 only a real fix within ARRIVED (30 m) of the target ends the route.
            if (fix.hasFix() && fix.distanceTo(pointTarget) < ARRIVED) {
                return arrive();
            }
            return 0;
        }
        // The leg nearest to the fix, looked for from the last match up to SEARCH_AHEAD on, or
        // along the whole route when the position is not known.
        int from = positionKnown ? Math.max(1, nodeIndex - 1) : 1;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int j = from; j < count; j++) {
            RoutePoint a = r.getNode(j - 1);
            // The cut-off applies only past the two legs after the last match, so the legs just
            // ahead are always tested. Beyond them the scan ends at the first node more than
            // SEARCH_AHEAD metres past travelled.
            if (positionKnown && j > nodeIndex + 2 && a.position > travelled + SEARCH_AHEAD) {
                break;
            }
            int d = fix.distanceToSegment(a, r.getNode(j));
            if (d < bestDistance) {
                bestDistance = d;
                best = j;
            }
        }
        // The retry runs at most once. With positionKnown false the next call starts at node 1, so
        // from > 1 no longer holds.
        if (positionKnown && bestDistance > OFF_ROUTE && from > 1) {
            // lost the route near the last match: look along all of it once more
            positionKnown = false;
            return follow(r, fix);
        }
        RoutePoint a = r.getNode(best - 1);
        RoutePoint b = r.getNode(best);
        GeoPoint onRoute = fix.projectOnSegment(a, b);

        boolean real = fix.hasFix();
        if (!real && positionKnown) {
            // a last known position (no GPS) does not move the match
            return 0;
        }
        // Hysteresis: a fix rejoins the route within ON_ROUTE (35 m). Once guidance runs it stays
        // matched up to OFF_ROUTE (60 m), so GPS noise around 35 m does not toggle the state.
        if (bestDistance <= ON_ROUTE || (state == 3 && bestDistance <= OFF_ROUTE)) {
            offRouteCount = 0;
            nodeIndex = best;
            nodeDistance = onRoute.distanceTo(b);
            // b.position is b's distance from the route start, so the distance still to go to b is
            // taken off it. E.g. b at 1200 m with the fix projected 150 m before it gives
            // travelled 1050.
            travelled = b.position - nodeDistance;
            // The segment index is b.cost less one, never below 0.
            segment = Math.max(0, b.cost - 1);
            position.lat = onRoute.lat;
            position.lon = onRoute.lon;
            position.heading = a.bearingTo(b);
            position.speed = fix.speed;
            position.fixType = fix.fixType;
            position.timestamp = fix.timestamp;
            positionKnown = true;
            pointTarget = null;
            // Both calls read travelled and must follow its update above.
            advanceStep(r);
            passWaypoints(r);

            int result = 0;
            leftRoute = false;
            if (state != 3) {
                state = 3;
                result = 3;
                promptShown = false;
            }
            // Only a real fix ends the route, within ARRIVED (30 m) of the last turn. If the goal
            // itself is more than 2 * ARRIVED (60 m) away, the pointer leads on in state 4.
            if (real && travelled >= r.getLastTurn().position - ARRIVED) {
                // End of the route: on to a destination that lies off the road, or arrived.
                pointTarget = r.getLastItem().position;
                if (fix.distanceTo(pointTarget) > 2 * ARRIVED) {
                    state = 4;
                    return 0;
                }
                return arrive();
            }
            // The match above stands even when offRoute returns 0 (paused, or a reroute too
            // recent).
            if (real && isWrongWay(fix, a, b)) {
                return offRoute(r);
            }
            // After a prompt, the first on-route fix with no wrong-way count reports 3 once and
            // lets the prompt be shown again.
            if (promptShown && wrongWayCount == 0) {
                promptShown = false;
                return 3;
            }
            return result;
        }

        // Off the route: point back to it, and reroute or ask once it is clear. Before the route
        // was first reached (the start lies off the road) the pointer alone leads to it.
        pointTarget = onRoute;
        // An unknown position widens the next search to the whole route.
        positionKnown = false;
        if (!real) {
            return 0;
        }
        // In guidance, three off-route fixes in a row are needed before the route counts as left.
        // A single stray fix keeps state 3.
        if (state == 3) {
            if (++offRouteCount < 3) {
                return 0;
            }
            leftRoute = true;
        }
        state = 2;
        // leftRoute is cleared on every match and on a new route, so it is set only after guidance
        // was reached and then lost.
        return leftRoute ? offRoute(r) : 0;
    }

    /** Reroutes when automatic rerouting is on, otherwise asks once ("Feil vei"). */
    private int offRoute(Route r) {
        if (paused) {
            return 0;
        }
        if (Settings.autoReroute) {
            // With automatic rerouting there is no new request while one is pending, and at most
            // one 15 s after the last (lastReroute is set in navigate).
            if (routeRequest == null && System.currentTimeMillis() - lastReroute > 15000L) {
                return REROUTE;
            }
            return 0;
        }
        // Without automatic rerouting the question is asked once. promptShown blocks repeats until
        // a fix back on the route clears it.
        if (promptShown) {
            return 0;
        }
        promptShown = true;
        return 4;
    }

    /** Driving against the route direction for three fixes in a row at more than 10 km/h. */
    private boolean isWrongWay(GpsFix fix, GeoPoint a, GeoPoint b) {
        // Any fix that is too slow or within 135 degrees of the leg's bearing resets the count, so
        // the three fixes must be consecutive.
        if (fix.speed > 100 && Math.abs(fix.bearingDelta(a.bearingTo(b))) > 135) {
            wrongWayCount++;
        } else {
            wrongWayCount = 0;
        }
        return wrongWayCount >= 3;
    }

    private int arrive() {
        state = 5;
        pointTarget = null;
        if (Settings.savedRoute != null) {
            Settings.savedRoute = null;
            Lightpilot.saveSettings();
        }
        return 5;
    }

    /**
     * The next turn is the first one ahead of the position; it only moves back when the position
     * is clearly behind the previous turn. The first step is the start and never the next turn.
     */
    private void advanceStep(Route r) {
        int last = r.getStepCount() - 1;
        // step is kept in [1, last]; step 0 is the start.
        int s = Math.min(Math.max(step, 1), last);
        while (s < last && r.getTurn(s).position <= travelled) {
            s++;
        }
        // Moving back needs the previous turn more than 20 m ahead, so jitter at a turn does not
        // flip the step. E.g. travelled 480 with the previous turn at 510 moves back; at 495 it
        // does not.
        while (s > 1 && r.getTurn(s - 1).position > travelled + 20) {
            s--;
        }
        step = s;
    }

    /** Drops a via point once passed, so rerouting and the saved route skip it. */
    private void passWaypoints(Route r) {
        // The goal is never dropped, as more than one visible item must remain. A via point counts
        // as passed once it is within ARRIVED (30 m) ahead.
        if (r.getVisibleCount() > 1 && r.getVisibleSegment(0).position <= travelled + ARRIVED) {
            r.skipItem(r.getItem(0));
            Settings.savedRoute = r.getVisibleItems();
            Lightpilot.saveSettings();
        }
    }

    /** Seconds of the route driven, from the segment times that Route.load computes. */
    private int getTimeTravelled() {
        Route r = route;
        if (r == null) {
            return 0;
        }
        RouteSegment s = r.getSegment(segment);
        // Seconds are metres * 3.6 / km/h. E.g. 500 m into a 50 km/h segment adds 36 * 500 / 500 =
        // 36 s to the segment's start time.
        return s.time + 36 * Math.max(0, travelled - s.position) / (s.speed * 10);
    }

    /** The camera alarm: a speed camera within 500 m ahead, when camera alerts are on. */
    private void checkCameras(GpsFix fix) {
        ResultGroup cameras = poiGroup;
        boolean alarm = false;
        if (cameras != null && Settings.photoBoxAlerts && fix.hasFix()) {
            for (int i = 0; i < cameras.size() && !alarm; i++) {
                GeoPoint camera = cameras.getItem(i).position;
                // A camera counts only within 500 m and within 45 degrees either side of the
                // heading. Cameras beside or behind raise no alarm.
                if (camera != null && fix.distanceTo(camera) < 500
                        && Math.abs(fix.bearingDelta(fix.bearingTo(camera))) < 45) {
                    alarm = true;
                }
            }
        }
        cameraAlarm = alarm;
    }

    /** Asks for the next part of the tiles when the position nears the end of those loaded. */
    private void requestMoreTiles(Route r, GpsFix fix) {
        TileData[] all = tiles;
        // one request for each gap; the reply moves missingFrom on
        if (all == null || missingFrom >= missingTo || missingFrom == requestedFrom) {
            return;
        }
        // Tiles are in route order. The cursor only moves forward, looking at most 10 tiles past
        // where it stands.
        for (int i = tileCursor; i < all.length && i < tileCursor + 10; i++) {
            if (all[i] != null && all[i].bounds != null && all[i].bounds.containsPoint(fix)) {
                tileCursor = i;
                break;
            }
        }
        // The next part is asked for once the current tile is fewer than 50 tiles before the first
        // missing one.
        if (missingFrom - tileCursor < 50) {
            requestedFrom = missingFrom;
            RequestLoader.createMapCompleteRequest(missingFrom, this);
        }
    }

    /** Traffic along the route, when chosen in the settings; fetched again when it expires. */
    private void requestTraffic(Route r) {
        if (!Settings.trafficAlongRoute || trafficRequest != null) {
            return;
        }
        TrafficReport traffic = r.traffic;
        if (traffic == null || System.currentTimeMillis() > traffic.validUntil) {
            trafficRequest = RequestLoader.createTrafficRequest(
                    new TrafficReport(getRouteId(), Settings.mapLayerFlags), null, 0, -1, this);
        }
    }

    /** Route (6, 7), traffic (10) and POIs along the route (15); tiles come through addMap. */
    public void onEvent(RequestLoader loader, int type, Object result) {
        switch (type) {
        case 6:
        case 7:
            synchronized (this) {
                // Replies to cancelled or replaced requests are ignored.
                if (loader != routeRequest) {
                    return;
                }
                route = (Route) result;
                routeRequest = null;
                requestedFrom = -1;
                trafficRequest = null;
                tiles = null;
                state = 2;
                positionKnown = false;
                nodeIndex = 1;
                nodeDistance = 0;
                travelled = 0;
                segment = 0;
                step = 1;
                offRouteCount = 0;
                wrongWayCount = 0;
                promptShown = false;
                leftRoute = false;
                // The pointer leads to the first node until a fix matches the route.
                pointTarget = route.getNode(0);
            }
            Settings.savedRoute = route.getVisibleItems();
            Settings.savedRouteType = routeType;
            Lightpilot.saveSettings();
            // The route plan's edit copy (scr 38) ends with the route it was made from; its vector
            // is now the new route's own list of destinations.
            se.pridatra.lp.gui.RoutePlanScreen.closeScreen();
            // POIs along the route are fetched only in mode 5200.
            if (Settings.poiMode == 5200) {
                SearchQuery query = new SearchQuery();
                query.sourceId = 2;
                query.routeId = getRouteId();
                query.category = Settings.poiMode;
                RequestLoader.createLocalSearchRequest(query, this);
            }
            // A new route opens the navigation screen; a recalculated one (reroute4) keeps the
            // screen the user is on.
            if (type == 6) {
                se.pridatra.lp.gps.PositionTracker.resetStatistics();
                Lightpilot.goToScreen(4, true);
            } else if (Lightpilot.isDialogShown()) {
                Lightpilot.hideOverlay();
            }
            // The last fix is matched to the new route at once instead of at the next fix.
            if (lastFix != null) {
                updatePosition(lastFix);
            }
            break;
        case 10:
            // Clearing the request lets requestTraffic fetch again once this report expires.
            trafficRequest = null;
            if (route != null) {
                route.traffic = (TrafficReport) result;
            }
            break;
        case 15:
            if (route != null) {
                route.pois = (ResultGroup) result;
            }
            // A camera group (an owner id) holds the speed cameras the map shows and the alarm watches.
            if (((ResultGroup) result).ownerId != -1) {
                poiGroup = (ResultGroup) result;
            }
            break;
        }
    }

    /** Failures: a route request shows the error text; the calculating state is cleared. */
    public void forwardEvent(RequestLoader loader, int type, int code, Object result) {
        switch (type) {
        case 6:
        case 7:
            synchronized (this) {
                if (loader != routeRequest) {
                    return;
                }
                routeRequest = null;
                if (route == null) {
                    state = 0;
                }
            }
            Lightpilot.handleCommand(code, result);
            break;
        case 9:
            // the rest of the tiles is not asked for again on this route
            missingTo = missingFrom;
            break;
        case 10:
            // trafficRequest stays set, so a failed report is not asked for again on this route
            break;
        }
    }

    /** Commands reach the navigation screen, which owns the guidance menu. */
    public void onCommand(short cmd) {
        Lightpilot.getScreen(4).onCommand(cmd);
    }
}
