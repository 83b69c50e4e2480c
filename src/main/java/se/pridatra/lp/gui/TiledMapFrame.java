/*
 * Shows a tiled Mercator map screen. paint works out which tiles cover the view at the current
 * zoom, draws the ones it holds and asks a RequestLoader for the rest. Tiles come back through
 * onEvent into incomingTiles, and paint moves them into the tiles cache, which trimTiles keeps
 * bounded. The view centre (centerX2, centerY) and the pan target (targetX, targetY) are map
 * pixels guarded by lock: key presses and centerAt move the target, and each paint copies it into
 * the centre, following the GPS fix in navigation mode. While trackingEnabled is set, the
 * inherited centerX and selectedPoint serve as the zoom and anchor of a zoom preview. Route turns,
 * favourites, points of interest and traffic messages are hit-tested against the screen centre for
 * labels, or against a tap point in collectNearby.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Context;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.route.TurnInstruction;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MapRenderer;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.PackedRecord;
import se.pridatra.lp.util.ScreenPoint;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.util.TrafficMessage;
import se.pridatra.lp.util.TrafficReport;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.widget.WidgetItem;

public class TiledMapFrame extends MapScreen2 {
	/**
	 * Tile request in flight. While it is non-null, paint starts no new tile request.
	 */
	private RequestLoader tileRequest = null;
	/**
	 * Tiles delivered by onEvent wait here until the synchronized paint moves them into tiles, so
	 * the loader never edits the cache that paint walks.
	 */
	private Vector incomingTiles = new Vector();
	/**
	 * Tile cache across all zooms. paint draws only the entries whose scale equals zoom.
	 */
	private Vector tiles = new Vector();
	/**
	 * Cap used by trimTiles. computeMaxTiles resets it once the tile size is known.
	 */
	private int maxTileCount = 20;
	/**
	 * When true, paint draws the centre cursor and its labels, and the fire key opens what lies
	 * under it.
	 */
	private boolean followCursor = true;
	/**
	 * Destination drawn with its name on top of the other overlays and added to hits near the
	 * centre.
	 */
	private Destination selectedItem = null;
	/**
	 * Pan step for key presses. It grows by one per repeated press, up to 15.
	 */
	private int keyStep = 1;
	private int viewHeight = 0;
	private int viewWidth = 0;
	/**
	 * Squared pixel radius used in every hit test against the centre or a tap point.
	 */
	private int hitRadiusSq = 0;
	private boolean needsRefresh = true;
	/**
	 * Set by cancelRequest so that the cancellation error that follows (code 1003) is swallowed in
	 * forwardEvent.
	 */
	private boolean requestCancelled = false;
	/**
	 * Set when a tile request fails. It stops paint from requesting tiles again until a user
	 * action or a new view clears it.
	 */
	private boolean interrupted = false;
	private String copyright = null;
	/**
	 * Last server message shown in a popup, so the same message is not shown twice.
	 */
	private String mapName = null;
	/**
	 * Action link from the last popup dialog, opened by command 45.
	 */
	private String mapUrl = null;
	/**
	 * Layer table from the last tile response, searched by findLayer.
	 */
	private PackedRecord[] mapLayers = null;
	/**
	 * Duration of the last full paint in ms. It widens the repeat-key window in handleKey2.
	 */
	private int lastFrameMs = 10;
	private int lastKey = 0;
	private int lastKeyRepeat = 0;
	/**
	 * Becomes true on the first centerAt. Until then paint draws only the grid and onCommand
	 * ignores most commands.
	 */
	private boolean ready = false;
	/**
	 * Current map scale. Both axes project to degrees times zoom divided by 100 pixels.
	 */
	private int zoom = 0;
	/**
	 * Current view centre in map pixels, with y growing northwards. Written only under lock.
	 */
	private int centerX2 = 0;
	private int centerY = 0;
	private boolean pendingAutoReturn = false;
	private boolean scrolling = false;
	private boolean returnRequested = false;
	/**
	 * Pan target that paint copies into the centre on its next frame. Written under lock.
	 */
	private int targetX = 0;
	private int targetY = 0;
	/**
	 * Guards the centre and target pair between paint and the key/command paths.
	 */
	private Object lock = new Object();
	/**
	 * Traffic data for the current area. Cleared when the layer flags are zero or when no drawn
	 * tile asks for it.
	 */
	private TrafficReport track = null;
	/**
	 * Time of the last traffic request. Reset to 0 on every tile or traffic response so the next
	 * check may load at once.
	 */
	private long lastLoadTime = 0;
	private RequestLoader trafficRequest = null;
	/**
	 * Time of the last key press or screen show. Traffic loading pauses after five idle minutes.
	 */
	private long lastInteractionTime = 0;
	/**
	 * Scratch points reused by the projection and hit-test helpers to avoid allocating in each
	 * frame.
	 */
	private ScreenPoint hitBox = new ScreenPoint();
	private ScreenPoint hitBox2 = new ScreenPoint();
	private boolean markerShown = false;
	private int scratchA = 0;
	private int scratchB = 0;
	private int markerX = 0;
	private int markerY = 0;

	/**
	 * Falls back to zoom 1024 when no zoom has been saved. Scale bounds from the layer table
	 * arrive later, in onEvent.
	 */
	public TiledMapFrame(MainCanvas host) {
		super(host, 3);
		paintEnabled = false;
		scaleStep = 256;
		scrollSpeed = 2;
		if (Settings.savedZoom == 0) {
			Settings.savedZoom = 1024;
		}
		zoom = Settings.savedZoom;
		init();
		setMapType(Settings.layerId);
	}

	public boolean layoutContent() {
		// The map area is the height left below the scrollbar inset and above the reserved strip.
		viewHeight = (height - scrollbarInset) - reservedHeight;
		viewWidth = getInnerWidth();
		hitRadiusSq = getTileArea();
		return true;
	}

	/**
	 * Tile budget is twice the tile count of the view plus a one-tile margin on each axis. For
	 * example, a 240x320 view with 256-pixel tiles gives rows = 2 + 1 = 3 and cols = 2 + 0 = 2, so
	 * 12 tiles.
	 */
	private void computeMaxTiles(int tileSize) {
		int rows = 2 + (viewHeight / tileSize);
		int cols = 2 + (viewWidth / tileSize);
		maxTileCount = rows * cols * 2;
	}

	public void onShow() {
		// Resets the scroll, preview and cursor state so the screen opens in its plain view.
		lastInteractionTime = System.currentTimeMillis();
		needsRefresh = true;
		trackingEnabled = false;
		pendingAutoReturn = false;
		scrolling = false;
		followCursor = false;
		interrupted = false;
		Lightpilot.getScreen(2);
	}

	private void init() {
	}

	public void onEnter() {
		// Saves the current zoom and centre to Settings so the next session can restore them.
		// Failures are logged and ignored.
		try {
			GeoPoint center = getCenterGeo();
			Settings.savedZoom = zoom;
			Settings.savedLat = center.lat;
			Settings.savedLon = center.lon;
		} catch (Throwable e) {
			Lightpilot.logError("TiledMapFrame.shutdown", e);
		}

	}

	public int getMapZoom() {
		return zoom;
	}

	public void addPoint(Destination item) {
		// Clears the selection only when the given item is the one currently selected.
		if (item == selectedItem) {
			selectedItem = null;
		}

	}

	public void setPointSelected(Destination item, boolean show) {
		// Selects the item and leaves navigation mode. When show is true, it also opens the map
		// and centres on the item, zoomed to at least 1048576.
		selectedItem = item;
		mapMode = 1;
		setNavigationMode(false, true);
		if (show) {
			Lightpilot.goToScreen(3, false);
			centerAt(item.position, Math.max(1048576, zoom));
		}

	}

	/**
	 * Shows a computed route's points of interest and fits the route bounds into the view, via
	 * fitZoom.
	 */
	public void showRouteResult(Route route) {
		selectedItem = null;
		routeModel = route.pois;
		mapMode = 3;
		interrupted = false;
		setNavigationMode(false, true);
		Lightpilot.goToScreen(3, false);
		BoundingBox bounds = route.bounds;
		centerAt(bounds.getCenter(), fitZoom(bounds.calcZoom(viewWidth, viewHeight, 20, 2270000)));
	}

	/**
	 * Shows a result group on the map and fits the view to the bounds built from its items.
	 */
	public void setRouteModel(ResultGroup model) {
		routeModel = model;
		showRoute = true;
		interrupted = false;
		Lightpilot.goToScreen(3, false);
		mapMode = 2;
		setNavigationMode(false, true);
		BoundingBox bounds = model.buildIndex();
		int wantedZoom = bounds.calcZoom(viewWidth, viewHeight, 20, 2270000);
		int newZoom = fitZoom(wantedZoom);
		centerAt(bounds.getCenter(), newZoom);
	}

	/**
	 * Selects a waypoint and fits the view to the given bounds.
	 */
	public void addWaypoint(BoundingBox bounds, Destination item) {
		Lightpilot.goToScreen(3, false);
		mapMode = 1;
		interrupted = false;
		setNavigationMode(false, true);
		selectedItem = item;
		int wantedZoom = bounds.calcZoom(viewWidth, viewHeight, 20, 2270000);
		int newZoom = fitZoom(wantedZoom);
		centerAt(bounds.getCenter(), newZoom);
	}

	/**
	 * Keeps the current zoom when the wanted one is within 5 units of zoomDistance. Otherwise it
	 * steps by powers of two from the current zoom to the largest value not above the wanted one.
	 * For example, zoom 1024 and wanted 3000 go 1024, 2048, 4096, then halve back to 2048.
	 */
	private int fitZoom(int wantedZoom) {
		int result = zoom;
		if (zoomDistance(wantedZoom, zoom) < 5) {
			return zoom;
		} else {
			while(result < wantedZoom) {
				result *= 2;
			}

			while(result > wantedZoom) {
				result /= 2;
			}

			return result;
		}
	}

	public void onEvent(RequestLoader loader, int event, Object data) {
		// Event 32 from the current tile request carries one tile plus map metadata. A null
		// payload ends the request.
		if (event == 32 && loader == tileRequest) {
			lastLoadTime = 0L;
			if (data == null) {
				tileRequest = null;
				refreshDisplay(false);
			} else {
				Object[] values = (Object[]) data;
				int mapType = (Integer) values[0];
				boolean navigationAllowed = (Boolean) values[1];
				copyright = (String) values[2];
				int messageTimeout = (Integer) values[3];
				String title = (String) values[4];
				String message = (String) values[5];
				String detail = (String) values[6];
				String actionLabel = (String) values[7];
				String actionUrl = (String) values[8];
				PackedRecord[] layers = (PackedRecord[]) values[9];
				int requestedZoom = (Integer) values[10];
				MapRenderer tile = (MapRenderer) values[11];
				mapLayers = layers;
				computeMaxTiles(tile.getWidth());
				// The server can forbid navigation mode for this map, and the mode is dropped here
				// when it does.
				if (Settings.navigationMode && !navigationAllowed) {
					setNavigationMode(false, true);
				}

				// Adopts the tile's scale when the view still shows the zoom that was requested,
				// or before the first centerAt, so a later user zoom is not overridden.
				if (tile.scale != zoom && (zoom == requestedZoom || !hasPendingRoute())) {
					zoom = tile.scale;
					Settings.savedZoom = zoom;
				}

				setMapType(mapType);
				// A timeout of -1 forces the popup even when the message repeats.
				if (message != null && (!message.equals(mapName) || messageTimeout == -1)) {
					mapName = message;
					BaseMenu popup;
					if (actionLabel != null) {
						// Command 45 from this dialog opens mapUrl through onCommand.
						popup = new PopupDialog(title, message, detail, actionLabel, this, (short)-1, (short)45, (short)-1, Lightpilot.overlay);
						mapUrl = actionUrl;
					} else {
						popup = new PopupScreen(title, message, Lightpilot.overlay);
					}

					if (messageTimeout > 0) {
						popup.setTimeout(messageTimeout * 1000);
					}

					Lightpilot.showOverlay(popup);
				}

				// tileRequest stays set here, so only a later null payload or a failure clears it.
				incomingTiles.addElement(tile);
				refreshDisplay(false);
				// Lets the paint thread run so the tile shows promptly.
				Thread.yield();
			}
		} else if (event == 2) {
			Lightpilot.hideOverlay();
		} else if (event == 10) {
			track = (TrafficReport) data;
			lastLoadTime = 0L;
			trafficRequest = null;
			refreshDisplay(false);
		}

	}

	/**
	 * Failure path for requests. Tile failures stop automatic retries through the interrupted flag
	 * and leave navigation mode without a repaint.
	 */
	public void forwardEvent(RequestLoader loader, int event, int code, Object data) {
		if (event == 32) {
			tileRequest = null;
			// A cancel made by cancelRequest comes back as code 1003 and is dropped here without
			// handling.
			if (requestCancelled && code == 1003) {
				requestCancelled = false;
				return;
			}

			interrupted = true;
			setNavigationMode(false, false);
		} else if (event == 10) {
			trafficRequest = null;
		}

		// Every other failure code is passed on for the app to report.
		Lightpilot.handleCommand(code, data);
	}

	public void setScale(int newZoom) {
		// Changes smaller than 5 units of zoomDistance are ignored. Either way, the zoom preview
		// ends here.
		if (zoomDistance(getMapZoom(), newZoom) > 5) {
			// Zooms around the preview anchor if one exists, and around the view centre otherwise.
			GeoPoint point = getPointAt(newZoom);
			if (scrolling) {
				setNavigationMode(false, true);
			}

			// Tiles requested at the old zoom are no longer needed.
			cancelRequest();
			trackingEnabled = false;
			centerAt(point, newZoom);
			interrupted = false;
		}

		trackingEnabled = false;
	}

	/**
	 * The flag lets forwardEvent tell this cancel apart from a real failure.
	 */
	private void cancelRequest() {
		if (tileRequest != null) {
			requestCancelled = true;
			tileRequest.cancel();
			tileRequest = null;
		}

	}

	public void clearRoute() {
		// Outside navigation mode, returns to the last saved view if one exists (a non-zero lat or
		// lon). Otherwise it centres on the GPS fix.
		if (!Settings.navigationMode && (Settings.savedLat != 0 || Settings.savedLon != 0)) {
			mapMode = 1;
			centerAt(new GeoPoint(Settings.savedLat, Settings.savedLon), getMapZoom());
		} else {
			mapMode = 0;
			centerAt(Lightpilot.gpsTracker.lastPosition, getMapZoom());
		}

		setNavigationMode(Settings.navigationMode, false);
	}

	/**
	 * Persists the view, then sets centre and target together under lock, so the next paint does
	 * not move back to a stale target.
	 */
	private void centerAt(GeoPoint point, int newZoom) {
		Settings.savedZoom = newZoom;
		Settings.savedLat = point.lat;
		Settings.savedLon = point.lon;
		synchronized(lock) {
			zoom = newZoom;
			centerX2 = toMapX(point.lon, zoom);
			centerY = toMapY(point.lat, zoom);
			// Keeps the centre within the latitude band allowed by clampY.
			centerY = clampY(centerY);
			targetX = centerX2;
			targetY = centerY;
			ready = true;
		}

		refreshDisplay(false);
	}

	private void loadTrackTiles(BoundingBox visible, boolean busy) {
		// Traffic data is used only when some map layer flag is on.
		if (Settings.mapLayerFlags != 0) {
			// Reloads when there is no report, or when the report was built at another zoom, for
			// other types, is stale, or does not cover the visible box.
			if (track == null || track.region != zoom || !track.restrictTypes(Settings.mapLayerFlags) || !track.isFresh() || !track.getBounds().contains(visible)) {
				if (!busy) {
					long now = System.currentTimeMillis();
					boolean idle = now - lastInteractionTime > 300000L;
					// At most one request per TrafficReport.MINUTE_MS, and none after 300000 ms
					// (five minutes) without interaction.
					if ((lastLoadTime == 0L || now - lastLoadTime > TrafficReport.MINUTE_MS) && !idle) {
						lastLoadTime = now;
						BoundingBox area = new BoundingBox();
						// Asks for twice the view in each direction, centred on it, so short pans
						// stay covered.
						area.includePoint(screenToGeo(-viewWidth / 2, -viewHeight / 2));
						area.includePoint(screenToGeo(viewWidth * 3 / 2, viewHeight * 3 / 2));
						GeoPoint center = visible.getCenter();
						int resolution = (int)(zoom * 127.0F / MathUtil.sinFromScaled(center.lat));
						trafficRequest = RequestLoader.createTrafficRequest(new TrafficReport(area, zoom, Settings.mapLayerFlags), area, resolution, -1, this);
					}
				}
			}
		} else if (track != null) {
			track.clear();
			track = null;
		}

	}

	/**
	 * Division that rounds toward minus infinity for a positive divisor, so tiles left of or below
	 * the origin get negative indices. For example, -1 with divisor 256 becomes -256 / 256 = -1,
	 * while plain Java division would give 0.
	 */
	private int floorDiv(int value, int divisor) {
		if (value < 0) {
			value -= divisor - 1;
		}

		return value / divisor;
	}

	/**
	 * Lists a "column,row" key for every tile the view overlaps. Rows count upwards. For example,
	 * a centre at (0,0) with a 240x320 view and 256-pixel tiles spans columns -1..0 and rows
	 * -1..0, which gives four keys.
	 */
	private Vector tileKeys(int tileSize) {
		Vector keys = new Vector();
		int left = centerX2 - viewWidth / 2;
		int right = centerX2 + viewWidth / 2;
		int bottom = centerY - viewHeight / 2;
		int top = centerY + viewHeight / 2;
		int firstColumn = floorDiv(left, tileSize);
		int lastColumn = floorDiv(right, tileSize);
		int firstRow = floorDiv(bottom, tileSize);
		int lastRow = floorDiv(top, tileSize);

		for(int column = firstColumn; column <= lastColumn; ++column) {
			for(int row = firstRow; row <= lastRow; ++row) {
				keys.addElement("" + column + "," + row);
			}
		}

		return keys;
	}

	private void trimTiles() {
		// Drawn tiles get the current second as sortKey. The tiles left at the end after this sort
		// are the ones released.
		MathUtil.sortVector(tiles, 0);
		int size = tiles.size();
		int excess = size - maxTileCount;

		// Releases each surplus tile before removing it from the cache. Nothing happens when the
		// cache is within the cap.
		for(int i = 0; i < excess; ++i) {
			--size;
			MapRenderer tile = (MapRenderer)tiles.elementAt(size);
			tile.release();
			tiles.removeElementAt(size);
		}

	}

	public int getScaleLimit() {
		if (Settings.navigationMode) {
			// In navigation mode the limit follows speed, but never drops below the current zoom.
			return Math.max(queryMemoryLimit(), zoom);
		} else {
			return scaleLimit;
		}
	}

	/**
	 * Caps the zoom by GPS speed: below 150 the layer limit applies; 150 to 349 allows 2097152;
	 * 350 to 699 allows 524288; 700 and above allows 262144. Without a fix, the speed counts as 0.
	 */
	private int queryMemoryLimit() {
		int limit = scaleLimit;
		GpsFix fix = Lightpilot.gpsTracker.lastPosition;
		int quality = fix.hasFix() ? fix.speed : 0;
		if (quality >= 150) {
			if (quality < 350) {
				limit = 2097152;
			} else if (quality < 700) {
				limit = 524288;
			} else {
				limit = 262144;
			}
		}

		return limit;
	}

	private boolean isTrafficShown() {
		// Camera points of interest show only above zoom 1024.
		return Settings.showSpeedCameras && Context.poiGroup != null && zoom > 1024;
	}

	private boolean isTrackShown() {
		return track != null && zoom > 1024;
	}

	/**
	 * Each frame runs in this order: merge tiles that arrived, move the centre, draw tiles or the
	 * zoom preview, request missing data, draw overlays and labels, then trim the cache.
	 */
	public synchronized void paint(Graphics graphics) {
		long startTime = System.currentTimeMillis();
		boolean gpsEnabled = Lightpilot.gpsTracker.enabled;
		int top = scrollbarInset;
		// Before the first centerAt there is no view to draw, only the grid.
		if (!ready) {
			drawGrid(graphics);
		} else {
			// Moves each arrived tile into the cache, removing from the end so the indices stay
			// valid.
			for(int i = incomingTiles.size() - 1; i >= 0; --i) {
				tiles.addElement(incomingTiles.elementAt(i));
				incomingTiles.removeElementAt(i);
			}

			GpsFix fix = Lightpilot.gpsTracker.lastPosition;
			Route route = Lightpilot.navigator.getRoute();
			boolean hasHeading = route != null || fix.isMoving();
			// A heading of -1 tells drawCompass there is no direction to show.
			int heading = hasHeading ? fix.heading : -1;
			synchronized(lock) {
				// In navigation mode the target follows the fix unless the user is panning.
				if (gpsEnabled && Settings.navigationMode && !scrolling) {
					targetX = toMapX(fix.lon, zoom);
					targetY = toMapY(fix.lat, zoom);
				}

				centerX2 = targetX;
				centerY = targetY;
			}

			BoundingBox visible = new BoundingBox();
			visible.includePoint(screenToGeo(0, 0));
			visible.includePoint(screenToGeo(viewWidth, viewHeight));
			// Longitudes are in units of 1e-5 degrees, so 18000000 is 180 degrees. A centre beyond
			// it is shifted by 360 degrees and recentred, and drawing waits for the next frame.
			GeoPoint center = screenToGeo(viewWidth / 2, viewHeight / 2);
			if (Math.abs(center.lon) > 18000000) {
				// wrap around the date line
				if (center.lon > 18000000) {
					center.lon -= 36000000;
				} else {
					center.lon += 36000000;
				}

				centerAt(center, zoom);
			} else {
				if (trackingEnabled) {
					followCursor = false;
					// During a preview, the anchor follows the view centre so zooming keeps the
					// same point.
					selectedPoint = getCenterGeo();
				} else if (returnRequested) {
					// A command 119 that has arrived ends the scroll state.
					pendingAutoReturn = false;
					scrolling = false;
				}

				scrollSpeed = followCursor ? 1 : 2;
				// In route mode the shown points track the live route.
				if (mapMode == 3 && route != null) {
					routeModel = route.pois;
				}

				graphics.setClip(0, top, viewWidth, viewHeight);
				drawGrid(graphics);
				boolean sameZoom = zoomDistance(getMapZoom(), centerX) < 5;
				int timestamp = (int)(System.currentTimeMillis() / 1000L);
				int scaleY = scrollbarInset + 5;
				// scaleFactor acts as pixels per metre in drawScaleBar. During a preview it uses
				// the preview zoom.
				int resolution = (int)((trackingEnabled ? centerX : zoom) * 127.0F / MathUtil.sinFromScaled(center.lat));
				float scaleFactor = resolution / 1.1124E7F;
				// A zoom-out preview redraws the cached tiles of the current zoom shrunk by
				// centerX / zoom. For example, a 256-pixel tile at zoom 4096 with preview 1024
				// becomes 1 + 256 * 1024 / 4096 = 65 pixels.
				if (trackingEnabled && centerX < zoom && !sameZoom) {
					// zoom preview: scale the loaded tiles down to the preview zoom
					if (tiles.size() > 0) {
						int tileSize = ((MapRenderer)tiles.elementAt(0)).getHeight();
						int scaledWidth = 1 + tileSize * centerX / zoom;
						int scaledHeight = 1 + tileSize * centerX / zoom;

						for(int t = 0; t < tiles.size(); ++t) {
							MapRenderer tile = (MapRenderer)tiles.elementAt(t);
							if (tile.scale == zoom) {
								setHitBoxAt(hitBox, tile.getOrigin());
								int tileX = hitBox.x;
								int tileY = hitBox.y;
								Image image = tile.image;
								int imageHeight = image.getHeight();
								int imageWidth = image.getWidth();
								int left = tileX - scaledWidth / 2;
								int y = top + tileY - scaledHeight / 2;
								int[] pixels = VectorMapDisplay.allocatePixels(imageHeight * imageWidth);
								if (pixels != null) {
									// Tiles lying wholly left of or above the view are skipped.
									if (left > -scaledWidth && y > top - scaledHeight) {
										image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
										int out = 0;

										// Nearest-neighbour downscale done in place: since the box
										// is no larger than the image, each read index is at or
										// ahead of the write index.
										for(int row = 0; row < scaledHeight; ++row) {
											int rowStart = row * imageHeight / scaledHeight * imageWidth;
											// column runs as (col + 1) * imageWidth - 1, so the
											// last output column samples the last source pixel.
											// For example, width 256 scaled to 65 gives source
											// columns 3 through 255.
											int column = -1;

											for(int col = 0; col < scaledWidth; ++col) {
												column += imageWidth;
												pixels[out] = pixels[rowStart + column / scaledWidth];
												++out;
											}
										}

										graphics.drawRGB(pixels, 0, scaledWidth, left, y, scaledWidth, scaledHeight, false);
									}
								} else {
									// With no pixel buffer, the tile box is filled with a solid
									// colour instead.
									graphics.setColor(65280);
									graphics.fillRect(left, y, scaledWidth, scaledHeight);
								}

								tile.sortKey = timestamp;
							}
						}
					}

					if (gpsEnabled) {
						setHitBoxAt(hitBox, fix);
						drawCompass(graphics, heading, hitBox.x, top + hitBox.y);
					}

					drawScaleBar(graphics, top + viewHeight, scaleY, scaleFactor, Settings.imperialUnits);
				} else {
					Vector missingKeys = null;
					int tileSize = 0;
					boolean needsTrack = false;
					boolean loading = tileRequest != null;

					for(int t = 0; t < tiles.size(); ++t) {
						MapRenderer tile = (MapRenderer)tiles.elementAt(t);
						if (tile.scale == zoom) {
							// Tile size comes from the first tile at this zoom, and the wanted
							// keys are listed only once.
							if (missingKeys == null) {
								tileSize = tile.getHeight();
								missingKeys = tileKeys(tileSize);
							}

							// Removing the key both skips duplicate tiles and leaves missingKeys
							// holding the tiles still needed.
							if (missingKeys.removeElement("" + tile.tileX + "," + tile.tileY)) {
								int x = tileSize * tile.tileX - centerX2 + viewWidth / 2;
								// Map y grows upwards, so it is flipped, and the tile is anchored
								// by its bottom-left corner (anchor 36).
								int y = centerY - tileSize * tile.tileY + viewHeight / 2;
								tile.refresh(route, Palette.colors[137], showRoute ? routeModel : null, Settings.showFavourites ? FavouritesScreen.getFavourites() : null, isTrafficShown() ? Context.poiGroup : null, isTrackShown() ? track : null);
								graphics.drawImage(tile.image, x, top + y, 36);
								tile.sortKey = timestamp;
								// Traffic data is loaded only when some drawn tile sets
								// wrapAround.
								needsTrack |= tile.wrapAround;
							}
						}
					}

					// New requests wait for the previous one, for a failure to be cleared, for the
					// preview to end and for the app to be active.
					if (!loading && !interrupted && !trackingEnabled && Lightpilot.isActive()) {
						if ((missingKeys == null || missingKeys.size() != 0) && Settings.navigationMode) {
							int limit = queryMemoryLimit();
							// When tiles are missing and the current speed allows less zoom, the
							// view zooms out first. The rest of this frame is skipped because a
							// repaint is queued.
							if (limit < zoom) {
								setScale(limit);
								refreshDisplay(false);
								return;
							}
						}

						// A null key list means no tile of this zoom is cached. The request is
						// then made without keys.
						if (missingKeys == null) {
							tileRequest = RequestLoader.createTilesRequest(getCenterGeo(), zoom, width, viewHeight, missingKeys, Settings.navigationMode, fix.speed, this);
						} else if (missingKeys.size() != 0) {
							tileRequest = RequestLoader.createTilesRequest(getCenterGeo(), zoom, width, viewHeight, missingKeys, Settings.navigationMode, fix.speed, this);
						}
					}

					if (tileRequest == null) {
						if (needsTrack) {
							loadTrackTiles(visible, scrolling);
						} else if (track != null) {
							track.clear();
							track = null;
						}
					}

					if (tileRequest == null && trafficRequest == null) {
						if (copyright != null) {
							String text = "©" + copyright;
							int textWidth = FontRenderer.bodyFont.measureWidth(text);
							int textX = viewWidth - 5 - textWidth;
							int textY = scrollbarInset + viewHeight - FontRenderer.bodyFont.lineHeight;
							FontRenderer.bodyFont.drawOutlinedText(graphics, text, false, textX, textY, 146, 145);
						}

						if (!trackingEnabled) {
							Image zoomIcon = MathUtil.loadImage("/menuIcon_zoom_h.png");
							graphics.drawImage(zoomIcon, 5, scrollbarInset + viewHeight - 5, 36);
						}
					}

					boolean highlight = true;
					Vector hits = new Vector();
					TurnInstruction nearestTurn = null;
					if (route != null) {
						// Finds the route turn nearest the centre and adds hit route pictograms to
						// hits.
						nearestTurn = findNearestRoute(graphics, 0, top, route, visible, Palette.colors[137], scaleFactor, hits);
					}

					if (isTrafficShown()) {
						collectPoiHits(graphics, 0, top, visible, highlight, Context.poiGroup, hits);
					}

					if (Settings.showFavourites && FavouritesScreen.getFavourites() != null) {
						collectItemHits(graphics, 0, top, visible, true, FavouritesScreen.getFavourites(), hits);
					}

					if (showRoute && routeModel != null) {
						collectPoiHits(graphics, 0, top, visible, highlight, routeModel, hits);
					}

					if (route != null && route.traffic != null) {
						collectTrackHits(graphics, 0, top, visible, highlight, route.traffic, hits);
					}

					if (isTrackShown()) {
						collectTrackHits(graphics, 0, top, visible, highlight, track, hits);
					}

					if (selectedItem != null) {
						setHitBox(selectedItem.position, hitBox2);
						if (hitBox2.isVisible()) {
							selectedItem.paint(graphics, hitBox2.x, top + hitBox2.y, 3);
							FontRenderer.bodyFont.drawOutlinedText(graphics, selectedItem.getName(), false, hitBox2.x + 9, top + hitBox2.y - FontRenderer.bodyFont.lineHeight / 2 + 1, 146, 145);
							// The selected item joins the hits once, even if an overlay already
							// added it.
							if (isHitWithin(hitBox2) && !hits.contains(selectedItem)) {
								hits.addElement(selectedItem);
							}
						}
					}

					if (gpsEnabled) {
						setHitBox(fix, hitBox2);
						if (hitBox2.isVisible()) {
							drawCompass(graphics, heading, hitBox2.x, top + hitBox2.y);
							if (isHitWithin(hitBox2)) {
								hits.addElement(createPoint(fix));
							}
						} else {
							// When the GPS position is off screen, navigation mode is dropped.
							setNavigationMode(false, true);
						}
					}

					// A zoom-in preview outlines the area that the new zoom will show, using an
					// integer ratio. For example, zoom 1024 with preview 4096 shrinks a 240x320
					// view to a 60x80 frame.
					if (trackingEnabled && !sameZoom) {
						int frameWidth = viewWidth / (centerX / zoom);
						int frameHeight = viewHeight / (centerX / zoom);
						setHitBox(selectedPoint, hitBox);
						graphics.setColor(Palette.colors[187]);
						graphics.drawRect(hitBox.x - frameWidth / 2, top + hitBox.y - frameHeight / 2, frameWidth, frameHeight);
						graphics.drawRect(hitBox.x - frameWidth / 2 - 1, top + hitBox.y - frameHeight / 2 - 1, frameWidth + 2, frameHeight + 2);
					}

					int statusY = scrollbarInset + viewHeight - FontRenderer.bodyFont.lineHeight - 5;
					if (gpsEnabled && Settings.navigationMode && !trackingEnabled) {
						paintGpsButton(graphics, viewWidth, hasHeading);
					}

					drawScaleBar(graphics, top + viewHeight, scaleY, scaleFactor, Settings.imperialUnits);
					if (followCursor) {
						int cursorX = viewWidth / 2;
						int cursorY = viewHeight / 2;
						// A marked cursor shows that something lies under the centre.
						String cursorImage = hits.size() <= 0 && nearestTurn == null ? "/mapCursor.png" : "/mapCursorMarked.png";
						Image cursor = MathUtil.loadImage(cursorImage);
						graphics.drawImage(cursor, cursorX, cursorY + top, 3);
					}

					if (markerShown) {
						Image marker = MathUtil.loadImage("/mapCursorMarked.png");
						graphics.drawImage(marker, markerX, markerY + top, 3);
					}

					if (followCursor) {
						// A turn label takes precedence. Item labels also decide the scroll speed
						// for the next step.
						if (nearestTurn != null) {
							drawRouteLabel(graphics, nearestTurn, route, viewWidth / 2, viewHeight / 2 + top);
						} else if (hits.size() > 0) {
							scrollSpeed = drawItemLabels(graphics, hits, viewWidth / 2, viewHeight / 2 + top);
						}
					}

					if (tileRequest != null) {
						FontRenderer.bodyFont.drawOutlinedText(graphics, "Henter kart...", true, viewWidth / 2, scrollbarInset + viewHeight - FontRenderer.bodyFont.lineHeight, 146, 145);
					} else if (trafficRequest != null) {
						TextPanel panel = new TextPanel("Ber om trafikkinformasjon...", FontRenderer.bodyFont, viewWidth - 20);
						int lineY = scrollbarInset + viewHeight - panel.measureHeight();

						for(int line = 0; line < panel.count(); ++line) {
							FontRenderer.bodyFont.drawOutlinedText(graphics, panel.getItem(line).toString(), true, viewWidth / 2, lineY, 146, 145);
							lineY += FontRenderer.bodyFont.lineHeight;
						}
					}
				}

				graphics.setClip(0, 0, width, height);
				// Trims after drawing, so tiles used this frame carry fresh sort keys.
				trimTiles();
				super.paint(graphics);
				lastFrameMs = (int)(System.currentTimeMillis() - startTime);
			}
		}
	}

	/**
	 * Draws a callout above (x, y) listing the hits. With more than four items, only three are
	 * listed, followed by "...". Returns 1 for a single Destination and 2 otherwise; paint stores
	 * this as scrollSpeed.
	 */
	private int drawItemLabels(Graphics graphics, Vector items, int x, int y) {
		int maxTextWidth = 2 * viewWidth / 3;
		Vector labels = new Vector();
		int count = items.size();
		int result = count == 1 && items.elementAt(0) instanceof Destination ? 1 : 2;
		TextRenderer font = FontRenderer.labelFont;
		int boxWidth = 0;
		int lineHeight = Math.max(font.lineHeight, 18);
		boolean truncated = false;

		for(int i = 0; i < count; ++i) {
			if (i == 3 && count > 4) {
				labels.addElement("...");
				truncated = true;
				break;
			}

			String label = FontRenderer.labelFont.truncateToWidth(items.elementAt(i).toString(), maxTextWidth);
			boxWidth = Math.max(boxWidth, font.measureWidth(label));
			labels.addElement(label);
		}

		// Adds 31 pixels: 5 padding, a 16-pixel icon, a 5-pixel gap and 5 pixels on the right.
		boxWidth += 31;
		int lineCount = labels.size();
		int left = x - boxWidth / 2;
		int boxHeight = lineHeight * lineCount + 5;
		// Places the box 22 pixels above the point, but never above the scrollbar inset.
		int boxTop = Math.max(scrollbarInset + 1, y - boxHeight - 22);
		int middle = left + boxWidth / 2;
		int arrowHalfWidth = 6;
		int arrowX = middle - 10;
		int boxBottom = boxTop + boxHeight - 1;
		MathUtil.drawRoundedBox(graphics, left, boxTop, boxWidth, boxHeight, 1, 173, 171, "/mapCorner.png");
		// The pointer is drawn only when the point lies below the box, that is, when the clamp did
		// not push the box over it.
		if (y > boxBottom) {
			graphics.setColor(Palette.colors[171]);
			graphics.fillTriangle(x, y, arrowX - arrowHalfWidth, boxBottom, arrowX + arrowHalfWidth, boxBottom);
			graphics.setColor(Palette.colors[173]);
			graphics.drawLine(x, y, arrowX - arrowHalfWidth, boxBottom);
			graphics.drawLine(x, y, arrowX + arrowHalfWidth, boxBottom);
		}

		graphics.setColor(Palette.colors[172]);

		for(int line = 0; line < labels.size(); ++line) {
			int lineY = boxTop + 5 + lineHeight * line;
			if (line < labels.size() - 1 || !truncated) {
				// Items are cast to WidgetItem to paint their icon. The "..." line has no icon.
				WidgetItem item = (WidgetItem)items.elementAt(line);
				item.paint(graphics, left + 5, lineY + lineHeight / 2 - 2, 6);
			}

			font.drawText(graphics, (String)labels.elementAt(line), left + 5 + 16 + 5, lineY + (lineHeight - font.lineHeight) / 2);
		}

		return result;
	}

	/**
	 * Draws a callout with the turn's icon in a 54-pixel box, next to the full text and, if
	 * present, the preview text.
	 */
	private void drawRouteLabel(Graphics graphics, TurnInstruction turn, Route route, int x, int y) {
		int border = 1;
		String fullText = turn.getFullText();
		String previewText = turn.getPreviewText(route);
		int padding = 7;
		int iconWidth = 40 + padding * 2;
		int iconHeight = 40 + padding * 2;
		// Narrow screens below 240 pixels use nearly the full width. Wider ones use four fifths of
		// it.
		int maxWidth = viewWidth < 240 ? viewWidth - 10 : 4 * viewWidth / 5;
		TextPanel panel = new TextPanel(FontRenderer.labelFont, maxWidth - iconWidth - 15);
		panel.addText(fullText);
		if (previewText != null) {
			panel.addSpacing(5);
			panel.addText(previewText);
		}

		int boxWidth = iconWidth + 5 + padding * 2 + panel.maxLineWidth();
		int left = x - boxWidth / 2;
		int boxHeight = Math.max(panel.measureHeight() + border * 2, iconHeight + 5) + 5;
		int boxTop = Math.max(scrollbarInset + 1, y - boxHeight - 22);
		int boxBottom = boxTop + boxHeight - 1;
		int middle = left + boxWidth / 2;
		int arrowHalfWidth = 6;
		int arrowX = middle - 10;
		MathUtil.drawRoundedBox(graphics, left, boxTop, boxWidth, boxHeight, border, 173, 171, "/mapCorner.png");
		if (y > boxBottom) {
			graphics.setColor(Palette.colors[171]);
			graphics.fillTriangle(x, y, arrowX - arrowHalfWidth, boxBottom, arrowX + arrowHalfWidth, boxBottom);
			graphics.setColor(Palette.colors[173]);
			graphics.drawLine(x, y, arrowX - arrowHalfWidth, boxBottom);
			graphics.drawLine(x, y, arrowX + arrowHalfWidth, boxBottom);
		}

		MathUtil.drawRoundedBox(graphics, left + 5, boxTop + 5, iconWidth, iconHeight, 1, 116, 115, "/smallPictogramCorner.png");
		turn.drawIcon(graphics, left + 5 + padding, boxTop + 5 + iconHeight / 2, true, Palette.colors[115]);
		graphics.setColor(Palette.colors[172]);
		panel.paintLines(graphics, left + 10 + iconWidth, boxTop + border + 5);
	}

	private TurnInstruction findNearestRoute(Graphics graphics, int x, int y, Route route, BoundingBox visible, int color, float scaleFactor, Vector hits) {
		ScreenPoint point = new ScreenPoint();
		// Widens the visible box by 2000 in latitude and 6000 in longitude, so turns just off
		// screen still count.
		BoundingBox extended = new BoundingBox(visible.minLat - 2000, visible.minLon - 6000, visible.maxLat + 2000, visible.maxLon + 6000);
		int stepCount = route.getStepCount();
		int bestDistance = hitRadiusSq;
		TurnInstruction nearest = null;

		// Skips the first and last steps. The nearest turn within the hit radius wins, and ties
		// keep the later step.
		for(int i = stepCount - 2; i > 0; --i) {
			TurnInstruction turn = route.getTurn(i);
			if (extended.containsPoint(turn) && turn.destination == null) {
				setHitBox(turn, point);
				int distance = point.distanceSq(viewWidth / 2, viewHeight / 2);
				// A turn is also matched against the centre shifted by the waypoint offset.
				int offsetDistance = point.distanceSq(viewWidth / 2 - TurnInstruction.waypointOffsetX, viewHeight / 2 - TurnInstruction.waypointOffsetY);
				if (distance < bestDistance) {
					bestDistance = distance;
					nearest = turn;
				}

				if (offsetDistance < bestDistance) {
					bestDistance = offsetDistance;
					nearest = turn;
				}
			}
		}

		for(int i = route.getVisibleCount() - 1; i >= 0; --i) {
			RouteSegment segment = route.getVisibleSegment(i);
			if (visible.containsPoint(segment)) {
				setHitBox(segment, hitBox);
				Destination pictogram = segment.destination;
				if (isHitWithin(hitBox) && !hits.contains(pictogram)) {
					hits.addElement(pictogram);
					// A hit on a route pictogram clears the turn, so item labels replace the turn
					// label.
					nearest = null;
				}
			}
		}

		return nearest;
	}

	private boolean isHitWithin(ScreenPoint point) {
		int dx = point.x - viewWidth / 2;
		int dy = point.y - viewHeight / 2;
		// Strict comparison against the squared radius: a point exactly at the radius is not a
		// hit.
		return dx * dx + dy * dy < hitRadiusSq;
	}

	/**
	 * Adds each item of the group with a visible position near the centre, skipping any already in
	 * hits.
	 */
	private void collectPoiHits(Graphics graphics, int x, int y, BoundingBox visible, boolean highlight, ResultGroup group, Vector hits) {
		for(int i = 0; i < group.size(); ++i) {
			Destination item = group.getItem(i);
			GeoPoint position = item.position;
			if (position != null && visible.containsPoint(position)) {
				setHitBox(position, hitBox);
				if (isHitWithin(hitBox) && !hits.contains(item)) {
					hits.addElement(item);
				}
			}
		}

	}

	/**
	 * Does the same as collectPoiHits, for a destination list.
	 */
	private void collectItemHits(Graphics graphics, int x, int y, BoundingBox visible, boolean highlight, DestinationList list, Vector hits) {
		for(int i = 0; i < list.size(); ++i) {
			Destination item = list.getItem(i);
			GeoPoint position = item.position;
			if (position != null && visible.containsPoint(position)) {
				setHitBox(position, hitBox);
				if (isHitWithin(hitBox) && !hits.contains(item)) {
					hits.addElement(item);
				}
			}
		}

	}

	private void collectTrackHits(Graphics graphics, int x, int y, BoundingBox visible, boolean highlight, TrafficReport report, Vector hits) {
		for(int i = 0; i < report.getCount(); ++i) {
			TrafficMessage message = report.messageAt(i);
			// Area messages get a 24x22 badge at the top-left of the map. Several overlapping
			// areas draw on the same spot, so the last one stays on top.
			if (message.isArea()) {
				if (visible.overlaps(message.area)) {
					graphics.setColor(16777215);
					graphics.fillRect(x + 5, y + 5, 24, 22);
					graphics.setColor(0);
					graphics.drawRect(x + 5, y + 5, 24, 22);
					message.paint(graphics, x + 5 + 12, y + 5 + 11, 3);
				}
			} else {
				GeoPoint[] locations = message.locations;
				boolean found = false;

				for(int j = 0; j < locations.length; ++j) {
					if (visible.containsPoint(locations[j])) {
						setHitBox(locations[j], hitBox);
						// A point message is added once, on its first visible location near the
						// centre.
						if (!found && isHitWithin(hitBox) && !hits.contains(message)) {
							hits.addElement(message);
							found = true;
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Collects point traffic messages near the tap point (x, y), first from the route's traffic
	 * and then from the shown report.
	 */
	public boolean collectHits(TrafficReport guidance, TrafficReport report, int x, int y, Vector hits) {
		boolean result = false;
		if (guidance != null) {
			result = collectTrackPoints(guidance, x, y, hits, result);
		}

		if (report != null) {
			result = collectTrackPoints(report, x, y, hits, result);
		}

		return result;
	}

	/**
	 * A true done skips every message and is returned unchanged. Each visible location within the
	 * radius of (x, y) adds its message once.
	 */
	private boolean collectTrackPoints(TrafficReport report, int x, int y, Vector hits, boolean done) {
		ScreenPoint point = new ScreenPoint();

		for(int i = 0; i < report.getCount(); ++i) {
			TrafficMessage message = report.messageAt(i);
			if (!message.isArea() && !done && !hits.contains(message)) {
				GeoPoint[] locations = message.locations;

				for(int j = 0; j < locations.length; ++j) {
					setHitBox(locations[j], point);
					if (point.isVisible() && !hits.contains(message)) {
						int distance = (point.x - x) * (point.x - x) + (point.y - y) * (point.y - y);
						if (distance < hitRadiusSq) {
							hits.addElement(message);
						}
					}
				}
			}
		}

		return done;
	}

	private void drawCompass(Graphics graphics, int heading, int x, int y) {
		// The marker's radius is one fifteenth of the smaller view side.
		int radius = Math.min(viewWidth, viewHeight) / 15;
		boolean walking = Lightpilot.navigator.isWalking();
		MathUtil.drawPosition(graphics, heading, x, y, radius, walking, false);
	}

	// e^x by its Taylor series
	public static double exp(double value) {
		// Sums the terms x^k/k! for k up to 48. A negative input is turned into 1/e^|x| so that
		// alternating terms do not cancel. For example, exp(1) comes to about 2.718281828.
		if (value == 0.0) {
			return 1.0;
		} else {
			double sum = 1.0;
			long first = 1L;
			boolean negative = value < 0.0;
			if (negative) {
				value = -value;
			}

			double term = value / first;

			for(long n = 2L; n < 50L; ++n) {
				sum += term;
				term = term * value / n;
			}

			if (negative) {
				return 1.0 / sum;
			} else {
				return sum;
			}
		}
	}

	public static double naturalLog(double value) {
		// Returns NaN for zero, negative and NaN inputs. Inputs above 1 use ln x = -ln(1/x), so
		// lnSeries only sees values in (0, 1).
		if (!(value > 0.0)) {
			return Double.NaN;
		} else if (value == 1.0) {
			return 0.0;
		} else {
			return value > 1.0 ? -lnSeries(1.0 / value) : lnSeries(value);
		}
	}

	// ln(x) for 0 < x <= 1 via the atanh series
	private static double lnSeries(double value) {
		// Doubles the value until it passes 1. After halving once, s lies in (0.5, 1] with x = s /
		// 2^k. The result is 2 * atanh((s - 1)/(s + 1)), summed over odd terms, minus k ln 2. For
		// example, 0.25 ends with s = 1 and k = 2, giving -1.386.
		if (!(value > 0.0)) {
			return Double.NaN;
		} else {
			double sum = 0.0;

			int doublings;
			for(doublings = 0; value > 0.0 && value <= 1.0; ++doublings) {
				value *= 2.0;
			}

			double scaled = value / 2.0;
			--doublings;
			double ratio = (scaled - 1.0) / (scaled + 1.0);
			double term = ratio;
			double ratioSq = term * ratio;

			for(long n = 1L; n < 50L; n += 2L) {
				sum += term / n;
				term *= ratioSq;
			}

			double result = sum * 2.0;

			for(int i = 0; i < doublings; ++i) {
				result += -0.6931471805599453;
			}

			return result;
		}
	}

	/**
	 * Integral exponents use repeated multiplication: |n| - 1 multiplications starting from base,
	 * then a reciprocal for negative n. Other exponents use exp(e * ln b) and need a positive
	 * base, giving NaN otherwise.
	 */
	public static float pow(float base, float exponent) {
		if (exponent == 0.0F) {
			return 1.0F;
		} else if (exponent == 1.0F) {
			return base;
		} else if (base == 0.0F) {
			return 0.0F;
		} else if (base == 1.0F) {
			return 1.0F;
		} else {
			long whole = (long)Math.floor(exponent);
			boolean integral = (double)exponent == (double)whole;
			if (integral) {
				boolean negative = false;
				if (exponent < 0.0F) {
					negative = true;
				}

				float result = base;

				for(long i = 1L; i < (negative ? -whole : whole); ++i) {
					result *= base;
				}

				if (negative) {
					return 1.0F / result;
				} else {
					return result;
				}
			} else {
				if (base > 0.0F) {
					return (float)exp(exponent * naturalLog(base));
				}

				return Float.NaN;
			}
		}
	}

	private int toMapX(int lon, int scale) {
		// Goes through long because lon times scale overflows int at high zooms. For example, lon
		// 1000000 (10 degrees) at scale 1024 gives 1024 pixels.
		return (int)((long)lon * scale / 10000000L);
	}

	// Mercator projection of the latitude
	private int toMapY(int lat, int scale) {
		// ln((1 + sin φ)/cos φ) is the Mercator y in radians. It is turned into degrees and scaled
		// like x, so both axes share units.
		double radians = Math.toRadians(lat / 100000.0F);
		return (int)(Math.toDegrees(naturalLog((1.0 + Math.sin(radians)) / Math.cos(radians))) * scale / 100.0);
	}

	/**
	 * Projects a point at the current zoom to view coordinates, relative to the view centre.
	 */
	private void setHitBox(GeoPoint point, ScreenPoint screen) {
		screen.reset();
		int mapX = toMapX(point.lon, zoom);
		int mapY = toMapY(point.lat, zoom);
		screen.setX(mapX - centerX2 + viewWidth / 2, viewWidth);
		screen.setY(centerY - mapY + viewHeight / 2, viewHeight);
	}

	/**
	 * Projects at the preview zoom (centerX) relative to the preview anchor. selectedPoint must be
	 * set, which paint does earlier in the same frame.
	 */
	private void setHitBoxAt(ScreenPoint screen, GeoPoint point) {
		screen.reset();
		int originX = toMapX(selectedPoint.lon, centerX);
		int originY = toMapY(selectedPoint.lat, centerX);
		int mapX = toMapX(point.lon, centerX);
		int mapY = toMapY(point.lat, centerX);
		screen.setX(mapX - originX + viewWidth / 2, viewWidth);
		screen.setY(originY - mapY + viewHeight / 2, viewHeight);
	}

	// inverse Mercator projection of a screen position
	private GeoPoint screenToGeo(int x, int y) {
		// Inverts toMapX, and inverts toMapY through lat = 2 atan(e^y) - π/2. Returns a lat/lon in
		// units of 1e-5 degrees.
		int mapX = x + centerX2 - viewWidth / 2;
		int mapY = centerY - y + viewHeight / 2;
		int lon = (int)((long)mapX * 10000000L / zoom);
		int lat = (int)(100000.0 * Math.toDegrees(2.0 * MathUtil.arcTan((float)exp(Math.toRadians(mapY) / (zoom / 100.0F))) - 1.5707963267948966));
		return new GeoPoint(lat, lon);
	}

	private GeoPoint getCenterGeo() {
		return screenToGeo(viewWidth / 2, viewHeight / 2);
	}

	public GeoPoint getPointAt(int scale) {
		// Returns the preview anchor when one exists, and the view centre otherwise.
		return selectedPoint == null ? getCenterGeo() : selectedPoint;
	}

	/**
	 * The difference between the square roots of the two values, as a percentage of the smaller
	 * one; callers treat anything under 5 as the same zoom.
	 */
	public int zoomDistance(int first, int second) {
		// For example, 1024 and 4096 have roots 32 and 64, a distance of 100. Values 1024 and 1100
		// differ by about 3, which counts as the same zoom.
		float firstValue = MathUtil.sqrtNewton(first, 12);
		float secondValue = MathUtil.sqrtNewton(second, 12);
		return (int)(100.0F * Math.abs(firstValue - secondValue) / Math.min(firstValue, secondValue));
	}

	private void onTapAt(int x, int y) {
		Vector hits = new Vector();
		collectNearby(x, y, hits);
		// A tap on empty map gets a single map-position Destination from collectNearby, so it
		// opens directly.
		if (hits.size() == 1 && hits.elementAt(0) instanceof Destination) {
			((Destination)hits.elementAt(0)).open(tabMode, true);
		} else {
			ItemDetailScreen.showItems(hits, false, 0);
		}

	}

	/**
	 * Gathers everything within the hit radius of a tap, in this order: route pictograms, traffic
	 * messages, shown results, favourites, camera points of interest, the selected item, the GPS
	 * fix. With no hits, it adds a map-position destination and returns true.
	 */
	private boolean collectNearby(int x, int y, Vector hits) {
		Route route = Lightpilot.navigator.getRoute();
		if (route != null) {
			int count = route.getVisibleCount();
			for(int i = 0; i < count; ++i) {
				RouteSegment segment = route.getVisibleSegment(i);
				if (distanceSqTo(x, y, segment) < hitRadiusSq) {
					hits.addElement(segment.destination);
				}
			}
		}

		if (collectHits(route != null ? route.traffic : null, isTrackShown() ? track : null, x, y, hits)) {
			return false;
		}

		if (routeModel != null && showRoute) {
			for(int i = 0; i < routeModel.size(); ++i) {
				Destination item = routeModel.getItem(i);
				GeoPoint position = item.position;
				if (position != null && distanceSqTo(x, y, position) < hitRadiusSq) {
					hits.addElement(item);
				}
			}
		}

		if (Settings.showFavourites) {
			DestinationList favourites = FavouritesScreen.getFavourites();

			for(int i = 0; i < favourites.size(); ++i) {
				Destination item = favourites.getItem(i);
				GeoPoint position = item.position;
				if (position != null && distanceSqTo(x, y, position) < hitRadiusSq && !hits.contains(item)) {
					hits.addElement(item);
				}
			}
		}

		if (isTrafficShown()) {
			ResultGroup pois = Context.poiGroup;

			for(int i = 0; i < pois.size(); ++i) {
				Destination item = pois.getItem(i);
				GeoPoint position = item.position;
				if (position != null && distanceSqTo(x, y, position) < hitRadiusSq && !hits.contains(item)) {
					hits.addElement(item);
				}
			}
		}

		if (selectedItem != null && distanceSqTo(x, y, selectedItem.position) < hitRadiusSq && !hits.contains(selectedItem)) {
			hits.addElement(selectedItem);
		}

		if (Lightpilot.gpsTracker.enabled) {
			GpsFix fix = Lightpilot.gpsTracker.lastPosition;
			if (distanceSqTo(x, y, fix) < hitRadiusSq) {
				hits.addElement(createPoint(fix));
			}
		}

		if (hits.size() == 0) {
			GeoPoint position = screenToGeo(x, y);
			hits.addElement(new Destination((byte)3, "Kartposisjon", null, position));
			return true;
		} else {
			return false;
		}
	}

	private int distanceSqTo(int x, int y, GeoPoint point) {
		setHitBox(point, hitBox);
		// Off-screen points get 100000, so they count as hits only if hitRadiusSq exceeds that.
		return hitBox.isVisible() ? (x - hitBox.x) * (x - hitBox.x) + (y - hitBox.y) * (y - hitBox.y) : 100000;
	}

	public boolean hasPendingRoute() {
		// True once centerAt has run.
		return ready;
	}

	/**
	 * Returns the first layer of the given kind, or null before any layer table has arrived.
	 */
	private PackedRecord findLayer(int kind) {
		if (mapLayers != null) {
			for(int i = 0; i < mapLayers.length; ++i) {
				if (mapLayers[i].kind == kind) {
					return mapLayers[i];
				}
			}
		}

		return null;
	}

	private static void drawScaleBar(Graphics graphics, int bottom, int y, float scaleFactor, boolean imperial) {
		Object text = null;
		// Takes the real length covered by 50 pixels, switching to the larger unit once the small
		// one would pass 750.
		float meters = 50.0F / scaleFactor;
		float unit = imperial ? 1.093613F : 1.0F;
		String suffix;
		if (meters / unit < 750.0F) {
			suffix = imperial ? " yds" : " m";
		} else {
			suffix = imperial ? " mi" : " km";
			unit = imperial ? 1609.344F : 1000.0F;
		}

		float length = meters / unit;
		// round down to 1, 2, 5 or 10 times a power of ten
		int magnitude = (int)pow(10.0F, (int)((float)naturalLog(length) / 2.302585F));
		float mantissa = length / magnitude;
		int rounded;
		if (mantissa < 1.5F) {
			rounded = magnitude * 1;
		} else if (mantissa < 3.5F) {
			rounded = magnitude * 2;
		} else if (mantissa < 7.5F) {
			rounded = magnitude * 5;
		} else {
			rounded = magnitude * 10;
		}

		int barWidth = (int)(rounded * unit * scaleFactor);
		String label = Integer.toString(rounded) + suffix;
		int left = 5;
		graphics.setColor(0);
		int textY = y;
		graphics.drawRect(left, textY + FontRenderer.bodyFont.lineHeight / 2 - 4, barWidth, 4);
		FontRenderer.bodyFont.drawOutlinedText(graphics, label, false, left + barWidth + 4, textY, 146, 145);
	}

	/**
	 * Fills the view and draws an 8-pixel checkerboard tied to map coordinates, so it moves with
	 * panning.
	 */
	private void drawGrid(Graphics graphics) {
		graphics.setColor(15987699);
		graphics.fillRect(0, scrollbarInset, viewWidth, viewHeight);
		graphics.setColor(14737632);
		int mapX = centerX2;
		int mapY = centerY;
		// During a preview the coordinates are halved once per zoom doubling, so the grid matches
		// the preview scale.
		if (trackingEnabled) {
			for(int scale = centerX; scale < zoom; scale *= 2) {
				mapX /= 2;
				mapY /= 2;
			}
		}

		int cell = 8;
		int left = mapX - viewWidth / 2;
		int bottom = mapY - viewHeight / 2;
		int firstColumn = left / cell;
		int firstRow = bottom / cell;
		int startX = firstColumn * cell - left - cell;
		int startY = bottom - firstRow * cell - cell;
		int column = firstColumn;

		for(int x = startX; x < viewWidth; x += cell) {
			int row = firstRow;

			for(int y = startY; y < viewHeight; y += cell) {
				if ((column + row) % 2 == 0) {
					graphics.fillRect(x, scrollbarInset + y, cell, cell);
				}

				++row;
			}

			++column;
		}

	}

	/**
	 * Changes the mode only when it differs from the current one. refresh decides whether a
	 * repaint is queued.
	 */
	private void setNavigationMode(boolean enabled, boolean refresh) {
		if (Settings.navigationMode != enabled) {
			Settings.navigationMode = enabled;
			if (refresh) {
				refreshDisplay(false);
			}
		}

	}

	private void setMapType(int type) {
		// Switching layers drops the cached tiles and any request, and saves the new id.
		if (Settings.layerId != type) {
			interrupted = false;
			Settings.layerId = type;
			reset();
			Lightpilot.saveSettings();
		}

		// The layer's indices set the zoom limit and zoom step, once the server's layer table is
		// known.
		PackedRecord layer = findLayer(Settings.layerId);
		if (layer != null) {
			scaleLimit = layer.endIndex;
			scaleStep = layer.startIndex;
		}

	}

	public void onFocusChanged(int focus) {
		// Repaints once after a scroll that is still waiting for its return.
		if (pendingAutoReturn) {
			pendingAutoReturn = false;
			refreshDisplay(false);
		}

	}

	public boolean handleKey2(int key, boolean repeated) {
		Lightpilot.logMessage("press: " + key + ", " + repeated);
		// On the flagged device, presses that arrive within 1 second plus the last frame time
		// count as repeats, unless a different vertical (1/6) or horizontal (2/5) arrow key was
		// pressed. This lets the pan speed grow.
		if (Lightpilot.isSamsungI550 && System.currentTimeMillis() - lastInteractionTime < 1000 + lastFrameMs) {
			if (key != 6 && key != 1 || key == lastKey) {
				if (key != 2 && key != 5 || key == lastKeyRepeat) {
					repeated = true;
				} else {
					lastKeyRepeat = key;
				}
			} else {
				lastKey = key;
			}
		}

		if (repeated) {
			needsRefresh = false;
		}

		// A fresh press resets the step to 1. Each repeat adds 1, up to 15.
		keyStep = repeated ? Math.min(keyStep + 1, 15) : 1;
		int step = keyStep;
		lastInteractionTime = System.currentTimeMillis();
		boolean moved;
		// Codes 1, 2, 5 and 6 pan up, left, right and down; map y grows upwards, so up adds to y.
		// Keys '1' and '3' (49, 51) open zoom out and zoom in.
		switch(MathUtil.identity(key)) {
		case 1:
		case 268435201:
			moved = panBy(0, step);
			break;
		case 2:
			moved = panBy(-step, 0);
			break;
		case 5:
			moved = panBy(step, 0);
			break;
		case 6:
		case 268435202:
			moved = panBy(0, -step);
			break;
		case 8:
			onCommand((short)22);
			return false;
		case 48:
			onCommand((short)503);
			return false;
		case 49:
			onCommand((short)63);
			return false;
		case 51:
			onCommand((short)64);
			return false;
		case 53:
			onCommand((short)41);
			return false;
		case 54:
			onCommand((short)(Settings.navigationMode ? 70 : 157));
			return false;
		case 56:
		case 268435204:
		case 268435205:
			onCommand((short)0);
			return false;
		case 268435203:
			showContextMenu();
			return false;
		default:
			return true;
		}

		// A repaint is requested only when the previous pan had already been drawn. Otherwise one
		// is still queued.
		if (moved) {
			Lightpilot.getMainCanvas().requestRepaint(false, true);
		}

		return true;
	}

	public Vector getMenuItems() {
		Vector items = new Vector();
		items.addElement(MenuItem.createMenu(3));
		if (Lightpilot.gpsTracker.enabled) {
			if (Settings.navigationMode) {
				items.addElement(new MenuItem("Bilfølging av", (short)70, Palette.iconMap, "6"));
			} else {
				items.addElement(new MenuItem("Vis nåværende posisjon", (short)503, Palette.iconMap));
				items.addElement(new MenuItem("Bilfølging på", (short)157, Palette.iconMap, "6"));
			}
		}

		return items;
	}

	private boolean panBy(int dx, int dy) {
		// settled is true when paint has already caught up with the last target.
		boolean settled = targetX == centerX2 && targetY == centerY;
		if (trackingEnabled) {
			// During a zoom-out preview, the step doubles per zoom level so the on-screen pan
			// stays the same size.
			for(int scale = centerX; scale < zoom; scale *= 2) {
				dx *= 2;
				dy *= 2;
			}

			startAutoReturn(false);
		} else {
			startAutoReturn(true);
		}

		synchronized(lock) {
			targetX += dx;
			targetY += dy;
			targetY = clampY(targetY);
		}

		return settled;
	}

	private int clampY(int mapY) {
		// 8000000 in latitude units is 80 degrees. The map centre cannot go beyond that band.
		int limit = toMapY(8000000, zoom);
		if (Math.abs(mapY) >= limit) {
			mapY = mapY > 0 ? limit : -limit;
		}

		return mapY;
	}

	public synchronized void reset() {
		// Starts an empty cache and cancels the request, so tiles of the old layer are not drawn.
		tiles = new Vector();
		cancelRequest();
		refreshDisplay(false);
	}

	public void onCommand(short command) {
		// Before the first centerAt, only command 3 goes through, and command 0 still closes the
		// screen.
		if (command != 3 && !hasPendingRoute()) {
			if (command == 0) {
				Lightpilot.popScreen();
			}
			return;
		}

		switch(command) {
		case 0:
			Lightpilot.popScreen();
			break;
		case 20:
			GeoPoint position = getCenterGeo();
			Destination point = new Destination((byte)3, "Kartposisjon", null, position);
			NearbySearchScreen.open(0, point, null, "Finn i nærheten");
			break;
		case 21:
			Lightpilot.showMessage("Zoom", "Zoom inn og ut i kartet ved hjelp av knappene '3' og '1'.", Lightpilot.overlay).setTimeout(5000L);
			break;
		case 22:
			// The fire key opens what is under the cursor when it is shown. Otherwise it brings
			// the cursor back.
			if (followCursor) {
				onTapAt(viewWidth / 2, viewHeight / 2);
			} else {
				startAutoReturn(true);
				refreshDisplay(false);
			}
			break;
		case 41:
			lastInteractionTime = System.currentTimeMillis();
			Lightpilot.goToScreen(32, true);
			break;
		case 45:
			SubscriptionScreen.open(mapUrl);
			break;
		case 63: {
			// A new preview starts at the current zoom with no anchor. One already running keeps
			// its state.
			if (!trackingEnabled) {
				centerX = zoom;
				selectedPoint = null;
			}

			ZoomMenu zoomMenu = new ZoomMenu(this, false);
			zoomMenu.zoomOut();
			Lightpilot.showOverlay(zoomMenu);
			break;
		}
		case 64: {
			if (!trackingEnabled) {
				centerX = zoom;
				selectedPoint = null;
			}

			ZoomMenu zoomMenu = new ZoomMenu(this, false);
			zoomMenu.zoomIn();
			Lightpilot.showOverlay(zoomMenu);
			break;
		}
		case 66:
			showContextMenu();
			break;
		case 70:
			setNavigationMode(false, true);
			break;
		case 119:
			// Delivered by startAutoReturn after the delay. It hides the cursor, and ends
			// scrolling unless a preview is active.
			followCursor = false;
			returnRequested = true;
			if (!trackingEnabled) {
				pendingAutoReturn = false;
				scrolling = false;
			}

			refreshDisplay(false);
			break;
		case 129:
			// The marker stays on from now on. MathUtil is reset only the first time it appears.
			if (!markerShown) {
				MathUtil.reset();
			}

			markerShown = true;
			followCursor = false;
			refreshDisplay(false);
			break;
		case 157:
			setNavigationMode(true, true);
			break;
		case 164:
			break;
		case 503:
			centerAt(Lightpilot.gpsTracker.lastPosition, zoom);
			break;
		case 603:
			Context navigator = Lightpilot.navigator;
			// Shows the active route only in a navigator state other than 0 or 1.
			if (navigator != null && navigator.getState() != 0 && navigator.getState() != 1) {
				Route route = navigator.getRoute();
				showRouteResult(route);
			}
			break;
		case 1000:
		case 1001:
		case 1002:
			// Commands 1000 to 1002 select map types 0 to 2.
			setMapType(command - 1000);
			break;
		default:
			super.onCommand(command);
			break;
		}
	}

	/**
	 * Marks the user as scrolling, drops a pending command 119 and posts it again after 3 seconds;
	 * 119 ends the scroll state unless a preview is active.
	 */
	private void startAutoReturn(boolean follow) {
		// follow decides whether the centre cursor shows while scrolling.
		interrupted = false;
		followCursor = follow;
		pendingAutoReturn = true;
		scrolling = true;
		returnRequested = false;
		// Cancelling first means the 3-second delay restarts on each pan, instead of several posts
		// piling up.
		Lightpilot.dispatcher.cancel(this, (short)119);
		Lightpilot.dispatcher.postDelayed(3000L, (short)119, this);
	}
}
