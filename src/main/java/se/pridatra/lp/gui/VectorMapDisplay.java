package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.PositionTracker;
import se.pridatra.lp.map.MapPolygon;
import se.pridatra.lp.map.TileData;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.FixedMath;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;

// Used for rendering scalable vector maps on screen
public class VectorMapDisplay 
{ 	
	// Set by external objects
	public int originX = 0, originY = 0, width = 0, height = 0;
	private int centerX = 0, centerY = 0, scalePercent = 70;
	
	// Current data
	protected int centerLat = 0, centerLon = 0;
	private int heading = 0, sinHeading = 0, cosHeading = 1,
		mapScale = 70, lonScale = 0, latScale = 0;
	private ScreenPoint cornerA = new ScreenPoint(), cornerB = new ScreenPoint(),
		cornerC = new ScreenPoint(), cornerD = new ScreenPoint();
	private GeoPoint tempPoint = new GeoPoint();
	public ScreenPoint[] polyVertices = new ScreenPoint[] {new ScreenPoint(), new ScreenPoint(), new ScreenPoint(), new ScreenPoint()};
	public boolean northUp = false;
	private GpsFix state = null;
	
	// Rendering buffer
	private static int[] pixelBuffer = null;
	private Image offscreen = null;
	
	private boolean cacheValid = false, waitShown = false;
	
	public static int[] allocatePixels(int pixels)
	{
		// One pixel buffer is shared by all instances. It only ever grows; a smaller request
		// returns the existing larger array.
		if(pixelBuffer == null)
			pixelBuffer = new int[pixels];
		else if(pixelBuffer.length < pixels)
		{
			// Dropping the old reference before allocating lets the collector reclaim it first, so
			// the old and new arrays need not fit in memory together.
			pixelBuffer = null;
			pixelBuffer = new int[pixels];
			System.gc();
		}
		return pixelBuffer;
	}
	
	// Current theme
	protected int themeOffset = 0;
	
	private boolean hasCache = false, lastNorthUp = false;
	
	// Items drawn in the last frame
	private Vector drawnItems = null;
	
	// Creates a map display at the specific location and size
	public void setBounds(int originX, int originY, int width, int height)
	{
		try
		{
			// Clear image reference so the GC may reclaim its memory
			// before we allocate a new one
			offscreen = null;
			
			this.originX = originX;
			this.originY = originY;
			this.width = width;
			this.height = height;
			// centerX/centerY is the screen pixel where the current position is drawn; both
			// projections use it as their origin.
			centerX = width / 2;
			
			// Place marker at scalePercent percent of the screen height
			centerY = (height * scalePercent) / 100;
			
			// Create the rendering buffers
			offscreen = Image.createImage(width, height);
			cacheValid = false;
			// The buffer must hold at least width * height pixels, because antialiasBuffer reads
			// the whole offscreen image into it and paint draws it with width as scan length.
			pixelBuffer = allocatePixels(width * height);
		}
		catch(Throwable t)
		{
			Lightpilot.logError("VectorMapDisplay.setBounds", t);
		}
	}
	
	// Updates the map, refreshing this position
	public void setPosition(GpsFix state, boolean force)
	{
		if(hasCache)
		{
			// Check if the map display needs to be updated
			cacheValid = cacheValid && state.lat == centerLat && 
				state.lon == centerLon && themeOffset == nightModeOffset() && 
				lastNorthUp == Settings.northUp;
			
			lastNorthUp = Settings.northUp;
			this.state = state;
		}
		else
		{
			this.state = state;
			
			// Refresh the map
			if(force)
			{
				// The cache is marked valid before rendering. If northUp flipped while rendering,
				// the frame was drawn in the old mode and the cache is invalidated again.
				cacheValid = true;
				boolean wasNorthUp = northUp;
				renderOffscreen();
				cacheValid = cacheValid && wasNorthUp == northUp;
			}
			else
				cacheValid = false;
			waitShown = false;
		}
	}
	
	private int nightModeOffset()
	{
		PositionTracker gpsTracker = Lightpilot.gpsTracker;
		byte i = gpsTracker.lastPosition.fixType;
		// Returns the palette offset of the alternate theme: every palette index used below is
		// shifted by 17 when it applies, and by 0 otherwise.
		return (i == 1 && gpsTracker.isLocked()) || 
			i == 4 ? 17 : 0;
	}
	
	// Renders to the offscreen buffer
	private void renderOffscreen()
	{
		// Calculates the night mode offset
		themeOffset = nightModeOffset();
		
		// Prepare off-screen buffer and render the map
		Graphics ctx = offscreen.getGraphics();
		try
		{
			drawMap(ctx, state);
		}
		catch(Throwable t)
		{
			Lightpilot.logError("Vectormap", t);
		}
		// Runs even if drawMap threw, so whatever was drawn still reaches pixelBuffer.
		antialiasBuffer(ctx);
	}
	
	// Updates the map display on screen, providing the current position
	public boolean paint(Graphics destContext, GpsFix state)
	{
		try
		{
			if(hasCache)
			{
				// Update display, if necessary
				if(cacheValid == false)
				{
					// Repaint off-screen buffer
					cacheValid = true;
					boolean wasNorthUp = northUp;
					renderOffscreen();
					cacheValid = cacheValid && wasNorthUp == northUp;
				}
				
				// Display the rendered frame
				destContext.drawRGB(pixelBuffer, 0, width, originX, originY, width, height, false);
				// true means a map frame was shown; false means only the wait message was drawn.
				return true;
			}
			else if(cacheValid)
			{
				// Display the rendered frame
				destContext.drawRGB(pixelBuffer, 0, width, originX, originY, width, height, false);
				return true;
			}
			else
			{
				// Write a "Please wait..." message until a fix has been acquired
				if(waitShown == false)
				{
					waitShown = true;
					// Only the first wait frame asks the tracker for an update; waitShown is
					// cleared once a position arrives.
					Lightpilot.gpsTracker.requestUpdate();
				}
				fillBackground(destContext);
				FontRenderer.bodyFont.drawOutlinedText(destContext, "Vennligst vent...", true, width / 2, originY + (height / 2), 146, 145);
				return false;
			}
		}
		catch(Throwable t)
		{
			// Log the exception
			Lightpilot.logError("MapDisplay.paint", t);
			// Reports a shown frame even after an error, so callers do not treat the failure as
			// still waiting.
			return true;
		}
	}
	
	// Utility method to draw a blank background
	public void fillBackground(Graphics destContext)
	{
		destContext.setColor(Palette.colors[133 + themeOffset]);
		destContext.fillRect(originX, originY, width, height);
	}
	
	
	// Draws the map, the route and its markers
	protected void drawMap(Graphics destContext, GpsFix state)
	{
		// Fetch the navigator and the route to show
		Context navigator = Lightpilot.navigator;
		Route route = navigator.getRoute();
		
		// Paint the background
		destContext.setColor(Palette.colors[133 + themeOffset]);
		destContext.fillRect(0, 0, width, height);
		
		// If there is no route, abort immediately
		if(route == null)
			return;
		
		// Set up coordinate system
		heading = state.heading;
		// Normalizes the heading to 0..359 before the sin/cos lookups.
		if(heading < 0)
			heading += 360;
		
		centerLat = state.lat;
		centerLon = state.lon;
		
		sinHeading = MathUtil.sinDeg(heading);
		cosHeading = MathUtil.cosDeg(heading);
		
		// Zoom depends on the display mode and the speed
		if (northUp) {
			mapScale = 15;
		} else {
			// Zoom falls with speed and is clamped to 28..60. Speed 0 gives 70, clamped to 60;
			// speed 900 gives 40; speed 1500 gives 20, raised to 28.
			mapScale = Math.max(28, 70 - (state.speed / 30));
			if (mapScale > 60)
				mapScale = 60;
		}
		
		// Latitude scale follows from the zoom level
		latScale = mapScale * 1500 * 110;
		
		//Correct for changes in longitude caused by distance from the equator
		lonScale = latScale * MathUtil.sinFromScaled(centerLat) / 127;
		
		//Calculate  the bounding box of what we're about to draw
		BoundingBox area = new BoundingBox();
		// The area is the box around all four unprojected screen corners, so it covers the screen
		// at any rotation.
		unprojectPoint(0, 0, tempPoint);
		area.includePoint(tempPoint);
		unprojectPoint(width, 0, tempPoint);
		area.includePoint(tempPoint);
		unprojectPoint(0, height, tempPoint);
		area.includePoint(tempPoint);
		unprojectPoint(width, height, tempPoint);
		area.includePoint(tempPoint);
		
		// Paint the map
		
		//Fetch all relevant tiles for the current coordinates
		TileData[] tiles = navigator.getTiles(state, area);
		
		int count = 0;
		// The tile array is null-terminated; getTiles must leave a null after the last tile.
		while(tiles[count] != null)
		{
			// Prepare the polygons for rendering
			TileData tile = tiles[count];
			tile.loadSegments();
			
			// Cheap cull of tiles that lie entirely off screen
			BoundingBox box = tile.bounds;
			projectPoint(box.minLat, box.minLon, cornerA);
			projectPoint(box.minLat, box.maxLon, cornerB);
			projectPoint(box.maxLat, box.maxLon, cornerC);
			projectPoint(box.maxLat, box.minLon, cornerD);
			// If all four corners share a clip flag, the whole tile lies beyond that one edge and
			// is skipped. Culled slots are set to null, so the render loop bounds by count instead
			// of by the first null.
			if((cornerA.clipFlags & cornerB.clipFlags & cornerC.clipFlags & cornerD.clipFlags) != 0)
				tiles[count] = null;
			
			count++;
		}
		
		// Render each non-culled map tile
		for(int count2 = 0; count2 < count; count2++)
		{
			TileData tile = tiles[count2];
			if(tile != null)
				drawMapPolygons(destContext, tile);
		}
		
		// Render the route line
		drawRouteLine(destContext, route, navigator.getPointIndex());
		
		// Draw search results, if necessary
		drawnItems = new Vector();
		if(Context.searchResults != null)
		{
			ResultGroup group = Context.searchResults;
			BoundingBox resultBox = group.buildIndex();
			
			// Results are shown only when their index box contains the whole visible area.
			if(resultBox.overlaps(area))
			{
				for(int searchLoop = 0; searchLoop < group.size(); searchLoop++)
				{
					Destination destination = group.getItem(searchLoop);
					if(area.containsPoint(destination.position))
					{
						projectToScreen(destination.position, cornerA);
						if(cornerA.isVisible())
						{
							drawnItems.addElement(destination);
							destination.paint(destContext, cornerA.x, cornerA.y, 3);
						}
					}
				}
			}
		}
		
		// Draw the route summary, if necessary
		if(route.pois != null)
		{
			ResultGroup routeSummary = route.pois;
			BoundingBox summaryBox = routeSummary.buildIndex();
			
			if(summaryBox != null && summaryBox.overlaps(area))
			{
				for(int searchLoop = 0; searchLoop < routeSummary.size(); searchLoop++)
				{
					Destination destination = routeSummary.getItem(searchLoop);
					if(area.containsPoint(destination.position))
					{
						projectToScreen(destination.position, cornerA);
						if(cornerA.isVisible())
						{
							drawnItems.addElement(destination);
							destination.paint(destContext, cornerA.x, cornerA.y, 3);
						}
					}
				}
			}
		}
		
		// Draw traffic guidance messages, if necessary
		if(route.traffic != null)
		{
			TrafficReport guidance = route.traffic;
			for(int searchLoop = 0; searchLoop < guidance.getCount(); searchLoop++)
			{
				TrafficMessage message = guidance.messageAt(searchLoop);
				GeoPoint[] locations = message.locations;
				if(locations != null)
				{
					for(int x = 0; x < locations.length; x++)
					{
						GeoPoint point = locations[x];
						if(area.containsPoint(point))
						{
							projectToScreen(point, cornerA);
							if(cornerA.isVisible())
							{
								message.paint(destContext, cornerA.x, cornerA.y, 3);
							}
						}
					}
				}
			}
		}
		
		// Draw waypoint flags, if necessary
		int mode = navigator.getState();
		boolean hasRoute = mode == 4
			|| mode == 3
			|| mode == 2;
		if(hasRoute)
		{
			int i = route.getStepCount();
			int turns = navigator.getCurrentStep();
			// Walks from the second-last turn back to the next pending turn; the last turn is
			// drawn as the goal flag below.
			for(int turnCount = i - 2; turnCount >= turns; turnCount--)
			{
				RouteSegment turn = route.getTurn(turnCount);
				projectToScreen(turn, cornerA);
				if(cornerA.isVisible())
				{
					if(turn.destination != null)
						TurnInstruction.drawFlag(destContext, cornerA, true);
					else
						TurnInstruction.drawWaypoint(destContext, cornerA);
				}
			}
		}
		
		// Draw the reference marker on top of everything
		drawMarker(destContext, centerX, centerY);
		
		// Draw the goal flag
		if(mode == 5 || hasRoute)
		{
			projectToScreen(navigator.getRoute().getLastTurn(), cornerA);
			
			if(cornerA.isVisible())
				TurnInstruction.drawFlag(destContext, cornerA, false);
		}
	}
	
	// Draws the marker representing the user's current location.
	// The marker is not rotated.
	private void drawMarker(Graphics destContext, int cx, int cy)
	{
		// hw is half the marker width and markerHead the tip height above the centre, in pixels.
		int hw = 7, markerHead = 13;
		
		// Use a smaller marker in north up mode
		if(northUp)
		{
			hw = 4;
			markerHead = 9;
		}
		
		int gy = cy - markerHead, gx = cx - hw,
			bx = cx + hw, by = cy + hw, cy2 = cy + (hw / 2);
		
		// Right arrow half
		destContext.setColor(Palette.colors[139 + themeOffset]);
		destContext.fillTriangle(cx, gy, bx, by, cx, cy2);
		
		// Left arrow half
		destContext.setColor(Palette.colors[138 + themeOffset]);
		destContext.fillTriangle(cx, gy, cx, cy2, gx, by);
		
		// Outline
		destContext.setColor(Palette.colors[140 + themeOffset]);
		destContext.drawLine(cx, gy, bx, by);
		destContext.drawLine(bx, by, cx, cy2);
		destContext.drawLine(cx, cy2, gx, by);
		destContext.drawLine(gx, by, cx, gy);
	}
	
	// Projects a geographic point onto an on-screen coordinate.
	private void projectToScreen(GeoPoint geo, ScreenPoint screen)
	{
		projectPoint(geo.lat, geo.lon, screen);
	}
	
	// Calculates an on-screen position for the provided latitude
	// and longitude.
	private void projectPoint(int lat, int lon, ScreenPoint screen)
	{
		int x, y;
		// Coordinates are fixed-point integers; the scales turn a coordinate delta into pixels
		// over 10,000,000. With mapScale 60, latScale is 9,900,000, so a latitude delta of 1,000
		// gives 1,000 * 9,900,000 / 10,000,000 = 990 pixels. The long cast keeps the product from
		// overflowing int.
		x = (int)(((((long)(lon - centerLon)) * lonScale) / 10000000L));
		y = (int)(((((long)(centerLat - lat)) * latScale) / 10000000L));
		
		//"127" comes from cos(x) and sin(x) being in the interval {-1..1}, but a signed byte being
		//typically restricted to {-127..127}
		int rx = ((x * sinHeading) + (y * cosHeading)) / 127;
		// Rotates by the heading with sin and cos scaled to -127..127, then divides by 127. Screen
		// y grows downwards, so northward deltas become negative y.
		int ry = ((y * sinHeading) - (x * cosHeading)) / 127;
		
		x = rx + centerX;
		y = ry + centerY;
		// Clip flags are recomputed from scratch on every projection.
		screen.reset();
		screen.setX(x, width);
		screen.setY(y, height);
	}
	
	// Calculates a longitude-latitude position for the provided
	// x,y coordinate. This is the opposite of the above.
	private void unprojectPoint(int x, int y, GeoPoint geo)
	{
		x -= centerX;
		y -= centerY;
		
		//"127" comes from cos(x) and sin(x) being in the interval {-1..1}, but a signed byte being
		//typically restricted to {-127..127}
		int rx = ((x * sinHeading) - (y * cosHeading)) / 127;
		int ry = ((y * sinHeading) + (x * cosHeading)) / 127;
		
		// Inverse of projectPoint, with the rotation undone. It divides by latScale and lonScale,
		// so it may only run after drawMap has set them to non-zero values.
		geo.lat = centerLat - (int)((10000000L * ry) / latScale);
		geo.lon = centerLon + (int)((10000000L * rx) / lonScale);
	}
	
	// Renders the tile's polygon data as a bunch of triangles on the
	// screen.
	private void drawMapPolygons(Graphics ctx, TileData tile)
	{
		// For each polygon...
		int polyCount = tile.segmentCount;
		for(int pId = 0; pId < polyCount; pId++)
		{
			MapPolygon polygon = tile.segments[pId];
			GeoPoint[] geoPoints = polygon.points;
			int geoLength = geoPoints.length;
			if(polygon.closed)
			{
				// Create enough space for the projected polygon
				if(geoLength > polyVertices.length)
				{
					int old = polyVertices.length;
					ScreenPoint[] more = polyVertices;
					polyVertices = new ScreenPoint[geoLength];
					
					System.arraycopy(more, 0, polyVertices, 0, old);
					for(int x = old; x < geoLength; x++)
					{
						polyVertices[x] = new ScreenPoint();
					}
				}
				
				//project the first point
				projectToScreen(geoPoints[0], polyVertices[0]);
				int pCount = 0;
				byte visibility = polyVertices[0].clipFlags;
				boolean newPoly = true;
				
				//For each subsequent point
				for(int pId2 = 1; pId2 < geoPoints.length; pId2++)
				{
					//create its ScreenPoint
					projectToScreen(geoPoints[pId2], cornerA);
					// A new vertex starts when the clip region changes or the point is on screen.
					// Consecutive points off screen in the same region overwrite one slot, so long
					// off-screen runs shrink to one vertex and the polygon still closes.
					boolean newVertex = ((visibility != cornerA.clipFlags) || (cornerA.clipFlags == 0));
					
					// Just after a vertex was opened for a visible point, a differing off-screen
					// point still gets its own slot, so the edge leaving the screen keeps its
					// exact end.
					if(newVertex || (newPoly && !cornerA.equals(polyVertices[pCount])))
					{
						pCount++;
						// Links are provisional; the first and last vertices are relinked below to
						// close the ring before fillPolygon.
						polyVertices[pCount].next = pCount + 1;
						polyVertices[pCount].prev = pCount - 1;
						newPoly = newVertex;
					}
					polyVertices[pCount].x = cornerA.x;
					polyVertices[pCount].y = cornerA.y;
					visibility = cornerA.clipFlags;
				}
				
				//Draw!
				if(pCount > 1)
				{
					int colIndex = 0;
					switch(polygon.type)
					{
						case 5:
							colIndex = 134;
							break;
							
						case 3:
							colIndex = 135;
							break;
							
						case 10:
							colIndex = 132;
							break;
							
						case 7:
							colIndex = 136;
							break;
					}
					ctx.setColor(Palette.colors[colIndex + themeOffset]);
					
					// Eliminate double vertices at the rim (closed polys)
					if(polyVertices[0].equals(polyVertices[pCount]))
					{
						pCount--;
					}
					polyVertices[0].prev = pCount;
					polyVertices[0].next = 1;
					polyVertices[pCount].next = 0;
					
					fillPolygon(ctx, pCount + 1);
				}
			}
			else
			{
				// Width follows zoom. At mapScale 60 a type 1 road is 11*60*110/10000 = 7 px; at
				// mapScale 28 type 4 is 7*28*110/10000 = 2 px.
				int width = 0;
				int colIndex = 0;
				
				projectToScreen(geoPoints[0], cornerA);
				// The colour is set once per polyline and only if some segment is visible, saving
				// setColor calls for lines that are off screen.
				boolean color_set = false;
				for(int pId2 = 1; pId2 < geoPoints.length; pId2++)
				{
					projectToScreen(geoPoints[pId2], cornerB);
					if(cornerA.isLineVisible(cornerB))
					{
						if(!color_set)
						{
							// Low nibble is the road type, high nibble the road class
							if((polygon.type & 0xf) == 1)
							{
								colIndex = 144;
								width = (11 * mapScale) * 110 / 10000;
							}
							else if((polygon.type & 0xf) == 2)
							{
								if ((polygon.type & 0xf0) == 16)
								{
									colIndex = 143;
								}
								else if ((polygon.type & 0xf0) == 32)
								{
									colIndex = 143;
								}
								else if ((polygon.type & 0xf0) == 48)
								{
									colIndex = 143;
								}
								else
								{
									// Others
									colIndex = 142;
								}
								
								width = (9 * mapScale) * 110 / 10000;
							}
							else if((polygon.type & 0xf) == 9)
							{
								colIndex = 142;
								width = (9 * mapScale) * 110 / 10000;
							}
							else if((polygon.type & 0xf) == 4)
							{
								colIndex = 142;
								width = (7 * mapScale) * 110 / 10000;
							}
							else
							{
								// All other road types
								colIndex = 142;
								width = (8 * mapScale) * 110 / 10000;
							}
							ctx.setColor(Palette.colors[colIndex + themeOffset]);
							color_set = true;
						}
						drawThickLine(ctx, width, cornerA, cornerB);
					}
					
					//Swap contents
					ScreenPoint temp = cornerA;
					cornerA = cornerB;
					cornerB = temp;
				}
			}
		}
	}
	
	// Draws the route line ahead of and behind the given node until
	// it leaves the screen.
	private void drawRouteLine(Graphics ctx, Route route, int currentNode)
	{
		// Draw the route line
		ctx.setColor(Palette.colors[137 + themeOffset]);
		int width = 2;
		
		// Draw ahead until we reach the edge of the screen
		for(int rCount2 = currentNode; rCount2 < (route.getNodeCount() - 1); rCount2++)
		{
			projectToScreen(route.getNode(rCount2), cornerA);
			projectToScreen(route.getNode(rCount2 + 1), cornerB);
			if(cornerA.isLineVisible(cornerB))
			{
				drawThickLine(ctx, width, cornerA, cornerB);
			}
			
			// Stops once a node is more than 400 px from the marker on both axes. A route that
			// leaves the screen and comes back after that point is not drawn.
			int dista = cornerB.x < centerX ? centerX - cornerB.x : cornerB.x - centerX;
			int distb = cornerB.y < centerY ? centerY - cornerB.y : cornerB.y - centerY;
			
			// Escape if we're passed the screen
			if(dista > 400 && distb > 400)
				break;
		}
		
		// Draw behind us until we reach the edge of the screen
		for(int rCount2 = currentNode; rCount2 > 0; rCount2--)
		{
			projectToScreen(route.getNode(rCount2), cornerA);
			projectToScreen(route.getNode(rCount2 - 1), cornerB);
			if(cornerA.isLineVisible(cornerB))
			{
				drawThickLine(ctx, width, cornerA, cornerB);
			}
			
			int dista = cornerB.x < centerX ? centerX - cornerB.x : cornerB.x - centerX;
			int distb = cornerB.y < centerY ? centerY - cornerB.y : cornerB.y - centerY;
			
			// Escape if we're passed the screen
			if(dista > 400 && distb > 400)
				break;
		}
	}
	
	// The following methods are used for rendering concave polygons.
	// Polygons are implicitly closed (a -> b -> c -> d -> a) through
	// the prev/next indices of their vertices.
	
	// Calculates the cross product between the vectors
	// APa[x,y]-APb[x,y] and APa[x,y]-APc[x,y]
	private boolean isClockwise(ScreenPoint pa, ScreenPoint pb, ScreenPoint pc)
	{	
		return ((pa.x * (pc.y - pb.y)) + ( pb.x * (pa.y - pc.y)) + ( pc.x * (pb.y - pa.y))) <= 0;
	}
	
	// Returns the directed area of the triangle APa,APb,APc .
	// A negative area means counter-clockwise.
	private int crossProduct(ScreenPoint pa, ScreenPoint pb, ScreenPoint pc)
	{
		return (pa.x * (pc.y - pb.y)) + ( pb.x * (pa.y - pc.y)) + ( pc.x * (pb.y - pa.y));
	}
	
	// Fills the polygon stored in polyVertices by cutting off one ear
	// triangle at a time
	public void fillPolygon(Graphics destContext, int n)
	{
		// Ear clipping: n vertices yield n - 2 triangles. Each pass cuts one convex vertex whose
		// triangle holds no concave vertex, then rechecks the convexity of its two neighbours.
		int start = 0, iter_limit;
		
		// Count how many concave vertices the polygon contains
		int concave = 0, vertexCountLeftLimit = (n - 2);
		
		for(int vid = 0; vid < n; vid++)
		{
			ScreenPoint cur = polyVertices[vid];
			if(isClockwise(polyVertices[cur.prev], cur, polyVertices[cur.next]) == true)
				cur.convex = true;
			else
			{
				cur.convex = false;
				concave++;
			}
		}
		
		// For each triangle we're going to produce...
		for(int tri = 0; tri < vertexCountLeftLimit; tri++)
		{
			int vid = start;
			
			// Walk at most once around the remaining vertices
			for(iter_limit = n; iter_limit != 0; iter_limit--)
			{
				// Is this vertex reflex or straight?
				ScreenPoint cur = polyVertices[vid];
				if(!cur.convex)
				{
					vid = cur.next;
					continue;
				}
				
				// Naively assume that the triangle APa,AP,APb is valid (non-reflex)
				boolean nonReflex = concave == 0;
				
				if(!nonReflex)
				{
					// Prepare to step through every point in the polygon
					ScreenPoint Pa = polyVertices[cur.prev];
					ScreenPoint Pb = polyVertices[cur.next];
					
					//avoid comparing with a and c, which are both points in the triangle
					//which always pass the edge tests
					ScreenPoint Pi = polyVertices[Pb.next];
					
					//Check the polygon for intersections with our desired ear
					while(Pi != Pa)
					{
						if(!Pi.convex)
						{
							//Only concave points are tested against the triangle
							int a1 = crossProduct(Pa, cur, Pi);
							int b1 = crossProduct(cur, Pb, Pi);
							int c1 = crossProduct(Pb, Pa, Pi);
							
							// Is the point inside the triangle?
							if(a1 > 0)
							{
								if((b1 > 0) && (c1 > 0))
								{
									nonReflex = false;
									break;
								}
							}
							else if(a1 < 0)
							{
								if((b1 < 0) && (c1 < 0))
								{
									nonReflex = false;
									break;
								}
							}
						}
						Pi = polyVertices[Pi.next];
					}
				}
				
				// Provided that no other points are placed in the triangle,
				// draw it!
				if(nonReflex)
				{
					ScreenPoint Pa = polyVertices[cur.prev];
					ScreenPoint Pb = polyVertices[cur.next];
					
					//Store the triangle
					destContext.fillTriangle(Pa.x, Pa.y, cur.x, cur.y, Pb.x, Pb.y);
					
					// Start tracer from the next triangle
					if(start == Pa.next)
					{
						start = cur.next;
					}
					
					// Remove the ear from the polygon
					Pa.next = cur.next;
					Pb.prev = cur.prev;
					n--;
					
					// Does anything change for point Pa?
					if(isClockwise(polyVertices[Pa.prev], Pa, polyVertices[Pa.next]))
					{
						// Pa straightened?
						if(!Pa.convex)
							concave--;
						Pa.convex = true;
					}
					else
					{
						// Pa concaved?
						if(Pa.convex)
							concave++;
						Pa.convex = false;
					}
					
					// Does anything change for point Pb?
					if(isClockwise(polyVertices[Pb.prev], Pb, polyVertices[Pb.next]))
					{
						// Pb straightened?
						if(!Pb.convex)
							concave--;
						Pb.convex = true;
					}
					else
					{
						// Pb concaved?
						if(Pb.convex)
							concave++;
						Pb.convex = false;
					}
					break;
				}
				
				// The triangle was invalid - use next vertex
				vid = cur.next;
			}
		}
	}
	
	// Draws a line using the specified width in pixels.
	private final void drawThickLine(Graphics destContext, int width, ScreenPoint pa, ScreenPoint pb)
	{
		int ax = pa.x, ay = pa.y, bx = pb.x, by = pb.y;
		
		if(width < 2)
		{
			destContext.drawLine(ax, ay, bx, by);
		}
		else if(width == 2)
		{
			destContext.drawLine(ax, ay, bx, by);
			
			destContext.drawLine(ax + 1, ay, bx + 1, by);
			destContext.drawLine(ax, ay + 1, bx, by + 1);
			destContext.drawLine(ax + 1, ay + 1, bx + 1, by + 1);
		}
		else
		{
			// XY differences between the points
			int dx = bx - ax;
			int dy = by - ay;
			// A zero-length segment has no direction and would make the divide below divide by
			// zero.
			if((dx == 0) && (dy == 0))
			{
				return;
			}
			
			// Calculate point offsets for the corners of our new
			// rectangle
			int sqrLength = 4 * dx * dx + 4 * dy * dy;
			long finalLength = FixedMath.sqrt(FixedMath.fromInt(sqrLength));
			long pixelAmountFP = FixedMath.divide(FixedMath.fromInt(width), finalLength);
			int bdelta = (int)FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(dy), pixelAmountFP));
			int adelta = (int)FixedMath.roundToInt(FixedMath.multiply(FixedMath.fromInt(dx), pixelAmountFP));
			
			// The four corners form a rectangle around the segment, pushed out perpendicular by
			// bdelta/adelta and extended half a step past each end; it is drawn as two triangles.
			int ax2 = ax - bdelta - (adelta / 2);
			int ay2 = ay + adelta - (bdelta / 2);
			int bx2 = bx - bdelta + (adelta / 2);
			int by2 = by + adelta + (bdelta / 2);
			int cx1 = bx + bdelta + (adelta / 2);
			int cy1 = by - adelta + (bdelta / 2);
			int dx2 = ax + bdelta - (adelta / 2);
			int dy2 = ay - adelta - (bdelta / 2);
			
			destContext.fillTriangle(ax2, ay2, bx2, by2, cx1, cy1);
			destContext.fillTriangle(ax2, ay2, cx1, cy1, dx2, dy2);
		}
	}
	
	public void toggleNorthUp()
	{
		northUp = !northUp;
		invalidate();
	}
	
	public void invalidate()
	{
		cacheValid = false;
	}
	
	private void antialiasBuffer(Graphics ctx)
	{
		// Fast anti-aliasing algorithm
		int[] buf = pixelBuffer;
		int sx = width, sy = height;
		// The colours are compared with getRGB's pixels as they are: Graphics.getDisplayColor, which
		// maps them to a reduced colour depth, is missing on MicroEmulator 2.0.4 (full colour).
		int maskColor = Palette.colors[132 + themeOffset];
		int colA = Palette.colors[148 + themeOffset];
		int colB = Palette.colors[147  + themeOffset];
		int colC = Palette.colors[142  + themeOffset];
		int colD = Palette.colors[143  + themeOffset];
		int colE = Palette.colors[144  + themeOffset];
		int colF = Palette.colors[137  + themeOffset];
		int edge = 0, diag = 0;
		int[] ElasticList = new int[12];
		
		offscreen.getRGB(buf, 0, sx, 0, 0, sx, sy);
		
		// Strip the alpha channel
		int size = sy * sx;
		for(int x = 0; x < size; x++)
		{
			// getRGB returns alpha in the top byte; stripping it lets pixels compare equal to the
			// display colours.
			buf[x] &= 0xffffff;
		}
		
		int ab = 2 * sx, sxm1 = sx - 1, sxm2 = sx - 2, sxp1 = sx + 1, sym2 = sy - 2, sym1 = sy - 1;
		
		// Fill mask pixels lying between two equal neighbours
		int pos = sx + 1;
		for(int row = 1; row < sym1; row++)
		{
			for(int col = 1; col < sxm1; col++)
			{
				if(buf[pos] == maskColor)
				{
					int left = buf[pos - 1];
					int right = buf[pos + 1];
					int up = buf[pos - sx];
					int down = buf[pos + sx];
					if(left == right)
						buf[pos] = left;
					else if(up == down)
						buf[pos] = up;
				}
				pos++;
			}
			pos += 2;
		}
		
		// Outline roads and the route where they border the mask color
		pos = 0;
		for(int row = 0; row < sy; row++)
		{
			for(int col = 0; col < sx; col++)
			{
				int currentColor = buf[pos];
				
				if((currentColor == colD) || (currentColor == colC) || (currentColor == colE) || (currentColor == colF)) {
					
					// Neighbour positions; 0 marks a neighbour outside the image
					ElasticList[0] = (col == 0) ? 0 : pos - 1;
					ElasticList[1] = (col == sxm1) ? 0 : pos + 1;
					ElasticList[2] = (row == 0) ? 0 : pos - sx;
					ElasticList[3] = (row == sym1) ? 0 : pos + sx;
					
					ElasticList[4] = (col <= 1) ? 0 : pos - 2;
					ElasticList[5] = (col >= sxm2) ? 0 : pos + 2;
					ElasticList[6] = (row <= 1) ? 0 : pos - ab;
					ElasticList[7] = (row >= sym2) ? 0 : pos + ab;
					
					// Diagonals
					ElasticList[8] = (row != 0 && col != sxm1) ? pos - sxm1 : 0;
					ElasticList[9] = (row != sym1 && col != sxm1) ? pos + sxp1 : 0;
					ElasticList[10] = (row != sym1 && col != 0) ? pos + sxm1 : 0;
					ElasticList[11] = (row != 0 && col != 0) ? pos - sxp1 : 0;
					
					for(int xc = 0; xc < 12; xc++)
					{
						int neighbour = ElasticList[xc];
						int oldPix = buf[neighbour];
						
						if(neighbour != 0 && oldPix == maskColor)
						{
							// The colE roads get colB as border, all other outlined colours get
							// colA. Only mask-coloured pixels are changed, so outlines never
							// overwrite other features.
							buf[neighbour] = currentColor == colE ? colB : colA;
						}
					}
				}
				pos++;
			}
		}
	}
}
