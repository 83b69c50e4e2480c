package se.pridatra.lp.gui.m3d;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.VectorMapDisplay;
import se.pridatra.lp.map.MapPolygon;
import se.pridatra.lp.map.TileData;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;

/**
 * Perspective map view. Map points go into camera space (x right, y depth along the view, z up),
 * are divided by depth, clipped to x in [-aspect, aspect] and z in [-1, 1], then scaled by
 * halfHeight into pixels.
 */
public class PerspectiveMapView extends VectorMapDisplay {

	// rotation
	private float headingRadians;

	private float pixelScale;

	private GeoPoint position = null;

	private Vector visibleItems;
	private float routeWidth = 750;

	// scen
	private float halfWidth;
	private float halfHeight;

	private float aspect;

	private Vec3 eye = new Vec3();
	private Vec3 target = new Vec3();
	private Vec3 forward = new Vec3();
	private float tilt = 0.69f;

	private float posY;
	private float posX;
	private float yScale = 1;

	private Vec3 right = new Vec3();
	private Vec3 up = new Vec3();
	private Vec3 viewUp = new Vec3();

	// punkter och vektorer
	private Vec3 nearPoint = new Vec3();
	private Vec3 farPoint = new Vec3();
	private Vec3 camPoint = new Vec3();
	private Vec3 camPoint2 = new Vec3();
	private ScreenPoint screenFrom = new ScreenPoint();
	private ScreenPoint screenTo = new ScreenPoint();
	private ScreenPoint scratchPoint = new ScreenPoint();

	// klippning
	private PolygonClipper clipper = new PolygonClipper();
	private Vec3[] clipBuffer;
	private Vec3[] projBuffer;

	// extent of the visible area, in units of pixelScale
	private float viewAhead;
	private float viewSide;
	private float viewBack;
	private float viewBackSide;

	private int color;

	private float nearPlane;
	private float tiltOffset;

	// zoom
	private float zoom = 1.15f;

	// för "2.5D"-vy
	public float tiltFactor = 0;

	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		zoom = 1;
		nearPlane = 0.0002f;
		halfWidth = w / 2f;
		halfHeight = h / 2f;
		aspect = halfWidth / halfHeight;

		viewAhead = 7;
		viewSide = 5;
		viewBack = 0.31f;
		viewBackSide = 0.78f;
	}

	private float scaleAt(float meters) {
		if (northUp) {
			return 0.0027f;
		} else {
			// max zoom
			float scale = 0.001f + meters * 0.40e-6f;
			if (scale > 0.0015f) {
				scale = 0.0015f;
			}
			return scale;
		}
	}

	@Override
	public synchronized void drawMap(Graphics g, GpsFix gpsFix) {
		int pos = 0;
		try {

			{
				this.position = gpsFix;
				// Converts degrees to radians and wraps negative values into [0, 2pi).
				headingRadians = gpsFix.heading * 0.017452778f;
				if (headingRadians < 0) {
					headingRadians += 6.283f;
				}

				// pixelScale sets how far the camera sits above the ground and how big the visible
				// area is. Example: for speed 1000 off northUp, scale is 0.0014, giving
				// 0.0014*8e6/110, about 101.8.
				pixelScale = scaleAt(gpsFix.speed) * 8e6f / 110; // 8
				// is
				// hard
				// coded
				// constant...
				yScale = MathUtil.sinFromScaled(position.lat) / 128f;

				// Longitude is scaled by yScale so the plane has roughly equal units on both axes.
				// Lat and lon swap roles as x/y here and in projectPoint(GeoPoint, Vec3), so both
				// places must change together.
				posY = yScale * position.lon;
				posX = position.lat;

				tiltOffset = 0.5f;

				// tilt is the view's angle below the horizon: without 3D it is about pi/2, looking
				// straight down, so widths are not foreshortened (tiltFactor, its sine, is 1).
				tilt = (Settings.use3d) ? 0.69f : 1.570795f;
				tiltFactor = MathUtil.sine(tilt);

				centerLat = position.lat;
				centerLon = position.lon;
			}

			pos = 1;

			updateCamera();

			Context c = Lightpilot.navigator;
			Route route = c.getRoute();

			pos = 2;

			TileData[] tiles = projectViewport();

			pos = 3;

			g.setColor(Palette.colors[themeOffset + 133]);
			g.fillRect(0, 0, width, height);

			// rita alla ytor under vägarna
			int count = 0;
			// The tile array ends at the first null entry. Tiles whose base area is off-screen and
			// do not contain the vehicle are set to null here so the object pass skips them. count
			// remembers the original length.
			for (int i = 0; tiles[i] != null; i++) {
				if (!drawArea(g, tiles[i])) {
					// slappa denna tile
					tiles[i] = null;
				}
				count++;
			}

			pos = 4;

			// rita alla objekt
			for (int i = 0; i < count; i++) {
				if (tiles[i] != null) {
					drawMapPolygons(g, tiles[i]);
				}
			}

			pos = 5;

			if (route != null) {
				drawRouteLine(g, route, c.getPointIndex());
			}
			pos = 6;

			// rita manöverbeskrivningar (turn, attraction, target, traffic)
			visibleItems = collectObjects();

			pos = 7;

			drawObjects(g, visibleItems);

			pos = 8;

			// update position on screen
			drawVehicle(g);

			pos = 9;

		} catch (Exception ex) {
			Lightpilot.logError("VM3dD.paintDisplay " + pos, ex);
		}
	}

	/**
	 * collect map objects near the current position
	 */
	public Vector collectObjects() {
		Vector items = new Vector();
		int routePos = Lightpilot.navigator.getDistanceTravelled();
		Context c = Lightpilot.navigator;
		Route route = c.getRoute();

		if (route != null) {

			/*
			 * rita manöverbeskrivningar (turn, attraction, target, traffic)
			 */
			int state = c.getState();
			if (state == 4 || state == 3 || state == 2) {

				int segments = route.getSegmentCount();
				int i0 = c.getCurrentIndex();
				// Looks at no more than 7 segments ahead, and stops at the first one more than 750
				// along the route.
				int end = Math.min(i0 + 7, segments - 1);

				for (int i = i0; i < end; i++) {
					RouteSegment segment = route.getSegment(i);
					if (!isNear(routePos, segment)) {
						break;
					}

					if (segment.destination != null) {
						items.addElement(new SceneItem(1, segment, null));
					} else {
						if (segment instanceof TurnInstruction) {
							items.addElement(new SceneItem(2, segment, null));
						}
					}
				}

				if (isNear(routePos, route.getLastTurn())) {
					items.addElement(new SceneItem(0, route.getLastTurn(), null));
				}
			} else if (state == 5) {
				if (isNear(routePos, route.getLastTurn())) {
					items.addElement(new SceneItem(0, route.getLastTurn(), null));
				}
			}

			// "rita" destinationer/search hits
			if (route.pois != null) {
				ResultGroup summary = route.pois;
				Hashtable dups = new Hashtable();
				for (int i = 0; i < summary.size(); i++) {
					Destination dest = summary.getItem(i);
					if (dest.position.distanceTo(position) < 750) {
						// Destinations at the same position are added only once. Search results
						// below are not de-duplicated.
						if (dups.get(dest.position) == null) {
							SceneItem item = new SceneItem(3, dest.position, dest);
							items.addElement(item);
							dups.put(dest.position, item);
						}
					}
				}
			}

			if (Context.searchResults != null) {
				ResultGroup results = Context.searchResults;
				for (int i = 0; i < results.size(); i++) {
					Destination result = results.getItem(i);
					if (result.position.distanceTo(position) < 750) {
						items.addElement(new SceneItem(3, result.position, result));
					}
				}
			}

			// "rita" trafikstörningar
			TrafficReport report = route.traffic;
			if (report != null) {
				for (int i = 0; i < report.getCount(); i++) {
					TrafficMessage message = report.messageAt(i);
					GeoPoint[] locations = message.locations;
					for (int j = 0; j < locations.length; j++) {
						if (locations[j].distanceTo(position) < 750) {
							items.addElement(new SceneItem(4, locations[j],
									message));
						}
					}
				}
			}
		}

		// Each item is projected before sorting, presumably by depth, so they are drawn in that
		// order.
		int size = items.size();
		for (int i = 0; i < size; i++) {
			SceneItem item = (SceneItem) items.elementAt(i);
			projectPoint(item.target, item);
		}

		MathUtil.sortVector(items, 0);

		return items;
	}

	private boolean isNear(int routePos, RoutePoint instruction) {
		return instruction.position - routePos <= 750;
	}

	/**
	 * rita bilen som visar aktuel position och riktning
	 */
	private void drawVehicle(Graphics g) {
		ScreenPoint pos = projectPosition(position);

		if (Lightpilot.navigator.isWalking()) {
			MathUtil.drawPosition(g, -1, pos.x, pos.y, -1, true, false);
		} else {
			g.drawImage(MathUtil.loadImage(Settings.use3d ? "/vehicle3d.png" : "/vehicle2d.png"),
					pos.x, pos.y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * load the map tiles covering the area visible in the 3d map view, a sector around the
	 * current heading.
	 */
	private TileData[] projectViewport() {
		// The four corners bound the visible area: the sector ahead is viewAhead deep and viewSide
		// wide to each side, and the part behind is viewBack by viewBackSide. Lon offsets are
		// divided by yScale to return to map units.
		// headingRadians runs counter-clockwise from east and MathUtil's sine/cosine are swapped in name.
		float vsin = MathUtil.cosine(headingRadians);
		float vcos = MathUtil.sine(headingRadians);

		float x = position.lat;
		float y = position.lon;

		// ahead
		float far = pixelScale * viewAhead;
		float mid = pixelScale * viewSide;

		float nearW = pixelScale * viewBack;
		float nearN = pixelScale * viewBackSide;

		BoundingBox bounds = new BoundingBox();
		bounds.includeCoords((int) (x + vcos * far - vsin * mid),
				(int) (y + (vsin * far + vcos * mid) / yScale));
		bounds.includeCoords((int) (x + vcos * far + vsin * mid),
				(int) (y + (vsin * far - vcos * mid) / yScale));

		// behind
		bounds.includeCoords((int) (x - vcos * nearW - vsin * nearN),
				(int) (y + (-vsin * nearW + vcos * nearN) / yScale));
		bounds.includeCoords((int) (x - vcos * nearW + vsin * nearN),
				(int) (y + (-vsin * nearW - vcos * nearN) / yScale));

		Context nav = Lightpilot.navigator;
		return nav.getTiles(position, bounds);
	}

	/**
	 * Rita alla sträckor i routen som syns på skärmen.
	 */
	private void drawRouteLine(Graphics g, Route r, int pos) {
		color = Palette.colors[themeOffset + 137];
		if (g != null) {
			g.setColor(color);
		}

		float lineWidth = MathUtil.maxFloat(routeWidth * 0.6f, 0.003f);

		/*
		 * hitta position framåt
		 */
		int adjacent = 0;
		// Walks forward from the start node. After the last drawn segment, stopping waits until
		// the route is more than 5000 route units past it, so short off-screen gaps do not cut the
		// line. Going backward, the limit is 1000.
		for (int i = pos; i < r.getNodeCount() - 1; i++) {
			RoutePoint s1 = r.getNode(i);
			RoutePoint s2 = r.getNode(i + 1);

			if (drawSegment(g, s1, s2, lineWidth)) {
				adjacent = s2.position;
			} else {
				if (s2.position - adjacent > 5000) {
					break;
				}
			}
		}

		/*
		 * hitta position bakåt
		 */
		adjacent = r.getNode(pos).position;
		for (int i = pos; i > 0; i--) {
			RoutePoint s1 = r.getNode(i);
			RoutePoint s2 = r.getNode(i - 1);

			if (drawSegment(g, s1, s2, lineWidth)) {
				adjacent = s2.position;
			} else {
				if (adjacent - s2.position > 1000) {
					break;
				}
			}
		}

	}

	/**
	 * draw base map
	 */
	private boolean drawArea(Graphics g, TileData data) {
		if (data.segmentCount > 0) {
			MapPolygon polygon = data.segments[0];

			GeoPoint[] vp = polygon.points;
			color = Palette.colors[themeOffset + 132];
			if (g != null) {
				g.setColor(color);
			}

			if (!drawPolygon(g, vp, true)) {
				// When the base area projects to nothing but the vehicle is inside this tile, the
				// view is assumed to lie entirely within the area, so the whole screen is filled
				// with it.
				if (!data.bounds.containsPoint(position)) {
					return false;
				}
				if (g != null) {
					g.fillRect(0, 0, width, height);
				}
			}
		}
		return true;
	}

	/**
	 * draw map objects: closed polygons as filled areas, other lines as roads etc.
	 */
	private void drawMapPolygons(Graphics g, TileData data) {
		// segments[0] is the tile's base area, drawn by drawArea. Only the remaining segments are
		// drawn here.
		int index = data.segmentCount > 0 ? 1 : 0;
		for (int end = data.segmentCount; index < end; index++) {
			MapPolygon polygon = data.segments[index];
			GeoPoint[] vp = polygon.points;
			if (polygon.closed) {
				int colorId = 0;
				switch (polygon.type) {
				case 3:
					colorId = 135;
					break;
				case 5:
					colorId = 134;
					break;
				case 7:
					colorId = 136;
					break;
				case 10:
					colorId = 132;
					break;
				}

				color = Palette.colors[themeOffset + colorId];
				if (g != null) {
					g.setColor(color);
				}
				drawPolygon(g, vp, false);
			} else {
				int fontSize = 0;
				float lineWidth = 0;

				// The high nibble of type selects the sub-class and the low nibble the line class.
				// Width and colour are set once, on the first edge of the polyline.
				int t1 = (polygon.type & 0xF0);
				boolean first = true;
				for (int i = 1; i < vp.length; i++) {
					if (first) {
						first = false;
						int t = polygon.type & 0xF;
						switch (t) {
						case 1:
							lineWidth = routeWidth * 1.0f;
							break;
						case 2:
							lineWidth = routeWidth * 1.0f;
							break;
						case 4:
							lineWidth = 0;
							break;
						case 9:
							lineWidth = routeWidth * 0.7f;
							break;
						default:
							lineWidth = routeWidth * 0.5f;
							break;
						}

						int id;
						switch (t) {
						case 1:
							id = 144;
							break;
						case 2:
							if (t1 == 16
									|| t1 == 32
									|| t1 == 48) {
								id = 143;
							} else {
								id = 142;
							}
							break;
						default:
							id = 142;
							break;
						}
						color = Palette.colors[themeOffset + id];
						if (g != null) {
							g.setColor(color);
						}
					}

					GeoPoint from = vp[i - 1];
					GeoPoint to = vp[i];
					drawSegment(g, from, to, lineWidth);
				}
			}
		}
	}

	private boolean drawSegment(Graphics g, GeoPoint p1, GeoPoint p2, float width) {
		projectPoint(p1, nearPoint);
		projectPoint(p2, farPoint);

		if (!clipNear(nearPoint, farPoint)) {
			return false;
		}

		perspectiveDivide(nearPoint, camPoint);
		perspectiveDivide(farPoint, camPoint2);
		if (clipToScreen(camPoint, camPoint2)) {
			toScreen(camPoint, screenFrom);
			toScreen(camPoint2, screenTo);

			int dx = (screenTo.x - screenFrom.x);
			int dy = (screenTo.y - screenFrom.y);
			float neww = width;
			// Half-width in pixels shrinks with depth, which makes distant roads thinner. Depth is
			// floored at pixelScale so points close to the near plane cannot produce huge widths.
			float t1 = neww / ((nearPoint.y < pixelScale) ? pixelScale : nearPoint.y);
			float t2 = neww / ((farPoint.y < pixelScale) ? pixelScale : farPoint.y);
			// Divides by the screen length so that (dy, dx) * scale gives a perpendicular offset
			// of the intended width. A zero-length segment draws nothing and returns false.
			float len = MathUtil.sqrtNewton(dx * dx + dy * dy, 12);
			if (len > 0) {
				float scale1 = t1 / len;
				float scale2 = t2 / len;

				int x1 = (int) ((dy) * scale1);
				int x2 = (int) ((dy) * scale2);

				// The offset along y is multiplied by tiltFactor, the cosine of the tilt, so
				// widths are foreshortened on the tilted ground plane.
				int y1 = (int) ((dx) * scale1 * tiltFactor);
				int y2 = (int) ((dx) * scale2 * tiltFactor);

				int x3 = screenFrom.x - x1 - y1 / 2;
				int y3 = screenFrom.y + y1 - x1 / 2;

				int x4 = screenTo.x - x2 + y2 / 2;
				int y4 = screenTo.y + y2 + x2 / 2;

				int x5 = screenTo.x + x2 + y2 / 2;
				int y5 = screenTo.y - y2 + x2 / 2;

				int x6 = screenFrom.x + x1 - y1 / 2;
				int y6 = screenFrom.y - y1 - x1 / 2;

				// The four offset corners form a quad around the segment, filled as two triangles.
				g.fillTriangle(x3, y3, x4, y4, x5, y5);
				g.fillTriangle(x5, y5, x6, y6, x3, y3);
				return true;
			}
		}
		return false;
	}

	/**
	 * rita område (yta)
	 */
	private boolean drawPolygon(Graphics g, GeoPoint[] area, boolean outline) {
		int len = area.length;

		/*
		 * dynamically allocate buffers
		 */
		if (len + 10 > polyVertices.length) {
			int newLen = len + 10;
			int oldLen = polyVertices.length;
			ScreenPoint[] old = polyVertices;
			polyVertices = new ScreenPoint[newLen];
			System.arraycopy(old, 0, polyVertices, 0, oldLen);
			for (int i = oldLen; i < newLen; i++) {
				polyVertices[i] = new ScreenPoint();
			}

			clipBuffer = new Vec3[newLen];
			projBuffer = new Vec3[newLen];

			for (int i = 0; i < newLen; i++) {
				clipBuffer[i] = new Vec3();
				projBuffer[i] = new Vec3();
			}
		}

		int count = 0;
		boolean clipped = false;

		// A ring whose last point repeats the first is walked as is. Otherwise index len wraps to
		// 0 to close the ring.
		boolean sameStartEnd = area[0].equals(area[len - 1]);
		int end = sameStartEnd ? len : len + 1;

		for (int i = 0; i < end; i++) {
			int j = i;
			if (i == len) {
				j = 0;
			}
			projectPoint(area[j], nearPoint);

			// Walks the ring and keeps points in front of the near plane. Each crossing of the
			// plane adds one interpolated vertex. Crossing back in gets the vertex clipped on the
			// previous edge, and crossing out gets the vertex clipped on the current edge.
			if (nearPoint.y >= nearPlane) {
				if (clipped) {
					projectPoint(area[i - 1], farPoint);
					clipNear(nearPoint, farPoint);
					clipBuffer[count].set(farPoint);
					count++;
					clipped = false;
				}

				clipBuffer[count].set(nearPoint);
				count++;
			} else {
				if (!clipped) {
					// If the first point is already behind the plane, count is 0 and no exit
					// vertex is added. That crossing is not closed until the ring wraps back.
					if (count > 0) {
						projectPoint(area[i - 1], farPoint);
						clipNear(nearPoint, farPoint);
						clipBuffer[count].set(nearPoint);
						count++;
					}
					clipped = true;
				}
			}
		}

		if (count == 0) {
			return false;
		}

		// convert to screen coords (unclipped in sides)
		for (int i = 0; i < count; i++) {
			perspectiveDivide(clipBuffer[i], projBuffer[i]);
		}

		// Side and top/bottom clipping is done by PolygonClipper in projected space. Its output
		// goes into clipBuffer, reusing that buffer.
		count = clipper.clip(projBuffer, count, aspect, clipBuffer);
		if (count == 0) {
			return false;
		}

		for (int i = 0; i < count; i++) {
			ScreenPoint point = polyVertices[i];
			toScreen(clipBuffer[i], point);
			// Vertices are linked into a circular list with prev and next indices, which
			// fillPolygon traverses.
			point.prev = i - 1;
			point.next = i + 1;
		}

		polyVertices[0].prev = count - 1;
		polyVertices[count - 1].next = 0;

		fillPolygon(g, count);
		return true;
	}

	public ScreenPoint projectPoint(Vec3 p) {
		// Returns null for points at or behind the near plane. Otherwise it returns the shared
		// scratchPoint, which the next call overwrites.
		if (p.y > nearPlane) {
			perspectiveDivide(p, camPoint);
			toScreenBox(camPoint, scratchPoint);
			return scratchPoint;
		}
		return null;
	}

	private ScreenPoint projectPosition(GeoPoint point) {
		projectPoint(point, nearPoint);
		return projectPoint(nearPoint);
	}

	private void drawObjects(Graphics g, Vector items) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			SceneItem item = (SceneItem) items.elementAt(i);
			item.draw(g, this);
		}
	}

	/**
	 * update camera position and axes
	 */
	private void updateCamera() {
		float vh = 1.57075f;
		float headingSin = MathUtil.cosine(headingRadians);
		float headingCos = MathUtil.sine(headingRadians);
		float tiltSin = MathUtil.cosine(tilt);
		float eyeCos = MathUtil.sine(vh - (tiltOffset + tilt));

		// eye with normalized vleft/vup/vforward axes.
		eye.z = pixelScale * MathUtil.sine(tilt);
		// The eye is raised by pixelScale times the sine of the tilt and moved along the heading so
		// the vehicle shows low on the screen (ahead of it when looking straight down). Its camera
		// axes come from the eye-to-target direction.
		eye.x = posY - eye.z * eyeCos * headingSin;
		eye.y = posX - eye.z * eyeCos * headingCos;
		target.x = eye.x + pixelScale * tiltSin * headingSin;
		target.y = eye.y + pixelScale * tiltSin * headingCos;
		target.z = 0;

		forward.x = headingSin;
		forward.y = headingCos;
		forward.z = tiltSin;

		// vector eye->target
		up.x = target.x - eye.x;
		up.y = target.y - eye.y;
		up.z = target.z - eye.z;
		up.normalize();

		// right is forward x up, and viewUp is up x right. Here "up" actually holds the viewing
		// direction, which becomes the depth axis.
		cross(forward, up, right);
		right.normalize();
		cross(up, right, viewUp);
	}

	/**
	 * transform a map point into camera coordinates
	 */
	private void projectPoint(GeoPoint point, Vec3 out) {
		float px = point.lon * yScale;
		float py = point.lat;
		float pz = 0;
		float dx = px - eye.x;
		float dy = py - eye.y;
		float dz = pz - eye.z;

		out.x = (dx * right.x) + (dy * right.y) + (dz * right.z);
		out.y = (dx * up.x) + (dy * up.y) + (dz * up.z);
		out.z = (dx * viewUp.x) + (dy * viewUp.y) + (dz * viewUp.z);
	}

	/**
	 * clip line to near plane (before projection)
	 */
	private boolean clipNear(Vec3 p, Vec3 q) {
		// Both endpoints at or behind the near plane means nothing is visible. The depth division
		// in perspectiveDivide would also blow up or flip sign for these points.
		if (p.y <= nearPlane && q.y <= nearPlane) {
			// all points behind the eye
			return false;
		}

		// cut lines that cross the clipping plane
		if ((p.y < nearPlane && q.y > nearPlane) || (p.y > nearPlane && q.y < nearPlane)) {
			// t is the fraction of p->q at which depth reaches nearPlane. Only the endpoint behind
			// the plane moves, so the one in front keeps its exact value.
			float t = (nearPlane - p.y) / (q.y - p.y);
			if (p.y < nearPlane) {
				p.x += t * (q.x - p.x);
				p.z += t * (q.z - p.z);
				p.y = nearPlane;
			} else {
				q.x = p.x + t * (q.x - p.x);
				q.z = p.z + t * (q.z - p.z);
				q.y = nearPlane;
			}
		}

		return true;
	}

	/**
	 * do the 3d (perspective) projection
	 */
	private void perspectiveDivide(Vec3 src, Vec3 dst) {
		// Depth is kept in dst.y after the divide so later code can still tell near points from
		// far ones.
		float s = zoom / src.y;
		dst.x = s * src.x;
		dst.y = src.y;
		dst.z = s * src.z;
	}

	/**
	 * Cut off lines and polygons that stretch outside the screen
	 */
	private boolean clipToScreen(Vec3 p, Vec3 q) {
		// The side bound is aspect, not 1, because toScreen scales x by halfHeight. With w=320 and
		// h=240, aspect is 1.33 and x=1.33 maps to pixel 0.
		float bound = aspect;
		if (p.x >= bound && q.x >= bound) {
			return false;
		}
		if (p.x <= -bound && q.x <= -bound) {
			return false;
		}

		// test if the points are on opposite sides of the boundary
		if ((p.x > bound && q.x < bound) || (p.x < bound && q.x > bound)) {
			float t = (bound - p.x) / (q.x - p.x);
			if (p.x < bound) {
				q.z = p.z + t * (q.z - p.z);
				q.x = bound;
			} else {
				p.z += t * (q.z - p.z);
				p.x = bound;
			}
		}

		// test if the points are on opposite sides of the boundary
		if ((p.x < -bound && q.x > -bound) || (p.x > -bound && q.x < -bound)) {
			float t = (-bound - p.x) / (q.x - p.x);
			if (p.x > -bound) {
				q.z = p.z + t * (q.z - p.z);
				q.x = -bound;
			} else {
				p.z += t * (q.z - p.z);
				p.x = -bound;
			}
		}

		// do the same clipping at z = -1 and 1
		bound = 1;
		if (p.z >= bound && q.z >= bound) {
			return false;
		}
		if (p.z <= -bound && q.z <= -bound) {
			return false;
		}

		// test if the points are on opposite sides of the boundary
		if ((p.z > bound && q.z < bound) || (p.z < bound && q.z > bound)) {
			float t = (bound - p.z) / (q.z - p.z);
			if (p.z < bound) {
				q.x = p.x + t * (q.x - p.x);
				q.z = bound;
			} else {
				p.x += t * (q.x - p.x);
				p.z = bound;
			}
		}
		// test if the points are on opposite sides of the boundary
		if ((p.z < -bound && q.z > -bound) || (p.z > -bound && q.z < -bound)) {
			float t = (-bound - p.z) / (q.z - p.z);
			if (p.z > -bound) {
				q.x = p.x + t * (q.x - p.x);
				q.z = -bound;
			} else {
				p.x += t * (q.x - p.x);
				p.z = -bound;
			}
		}

		return true;
	}

	/**
	 * Convert normalized coordinates to pixel coordinates
	 */
	private void toScreen(Vec3 v, ScreenPoint dst) {
		dst.x = (int) (halfWidth - halfHeight * v.x);
		dst.y = (int) (halfHeight - halfHeight * v.z);
	}

	/**
	 * Convert normalized coordinates to pixel coordinates, clamped to the view
	 */
	private void toScreenBox(Vec3 v, ScreenPoint dst) {
		dst.reset();
		dst.setX((int) (halfWidth - halfHeight * v.x), width);
		dst.setY((int) (halfHeight - halfHeight * v.z), height);
	}

	/**
	 * Standard cross product
	 */
	private void cross(Vec3 a, Vec3 b, Vec3 out) {
		float nx = a.y * b.z - (a.z * b.y);
		float ny = a.z * b.x - (a.x * b.z);
		float nz = a.x * b.y - (a.y * b.x);
		out.x = nx;
		out.y = ny;
		out.z = nz;
	}

}
