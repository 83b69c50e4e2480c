/*
 * Abstract base for the map screen, which other screens reach through screen 3 to hand over a
 * route group, points or a route. It keeps public state such as tracking, the selected point and
 * the current route group, plus static scale limits that every map shares. Subclasses supply the
 * drawing and zoom logic. The helpers here build a point from a GPS fix, draw the GPS button and
 * size a tile area from the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.BoundingBox;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;

/**
 * Minimal interface for a map screen that can be called from other pages.
 * 
 */
public abstract class MapScreen2 extends BaseScreen
{
  protected byte mapMode = 0;

  public boolean trackingEnabled = false;
  public int centerX = 853400;
  public GeoPoint selectedPoint = null;
  public ResultGroup routeModel = null;
  public boolean showRoute = true;

  public static int scaleLimit = 7560000;
  public static int scaleStep = 2270;

  public abstract int getMapZoom();

  public abstract void setRouteModel(ResultGroup routes);

  public abstract void addWaypoint(BoundingBox bounds, Destination data);

  public abstract void addPoint(Destination data);

  public abstract void setPointSelected(Destination data, boolean scrollTo);

  public abstract void showRouteResult(Route route);

  public abstract void clearRoute();

  public abstract GeoPoint getPointAt(int index);

  public MapScreen2(MainCanvas canvas, int numWidgets)
  {
    // The screen code is fixed at 3, the code FavouritesScreen and ServicesScreen use to fetch the
    // map.
    super(canvas, numWidgets, 3);
    title = "Vis kart";
  }

  public int getScaleLimit()
  {
    return scaleLimit;
  }

  public abstract void setScale(int scale);

  public void onEnter()
  {
  }

  public abstract boolean hasPendingRoute();

  protected Destination createPoint(GpsFix position)
  {
    // Builds a type 3 destination at the fix, labelled with the fix's own position label.
    return new Destination((byte)3, position.getPositionLabel(), null, position);
  }

  protected void paintGpsButton(Graphics g, int right, boolean state)
  {
    int clickable = 1;
    int buttonWidth = 24;
    int buttonRight = right;
    // The 24 by 22 box ends 5 pixels left of right and sits 5 pixels below the inset. The position
    // marker is centred in it, with heading 90 when state is true and -1 otherwise.
    int buttonLeft = buttonRight - buttonWidth - 5;
    int top = scrollbarInset + 5;
    int btnHeight = 22;

    MathUtil.drawRoundedBox(g, buttonLeft, top, buttonWidth, btnHeight, clickable, 127, 129, "/trafficCorner.png");
    MathUtil.drawPosition(g, state ? 90 : -1, buttonLeft + buttonWidth / 2, top + btnHeight / 2, 7, Lightpilot.navigator.isWalking(), true);
  }

  protected int getTileArea()
  {
    // Squares a side of one thirtieth of the longer screen edge; for a 320 by 240 screen that is
    // 10, giving 100.
    int side = Math.max(width, height) / 30;
    return side * side;
  }
}
