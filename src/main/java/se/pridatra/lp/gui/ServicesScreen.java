/*
 * Lists the services held in a static list set by setServices, turning each enabled row into an
 * ActionMenuItem whose command is 200 plus its index. Choosing a row reaches the default branch of
 * onCommand, which may ask for confirmation first, with 6 to run and 7 to cancel, before
 * executeAction dispatches on typeId. Replies to service requests come back through onEvent. That
 * handler can arm a one-second timer (command 11) that syncs favourites once the canvas has been
 * hidden and then visible again for three seconds.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.localsearch.SearchQuery;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ServiceInfo;
import se.pridatra.lp.widget.ActionMenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Displays a list of services that the user can access.
 */
public class ServicesScreen extends BaseScreen
{
  /**
   * Shared list whose indexes form the item commands; replaced as a whole by setServices.
   */
  public static Vector services = null;

  /**
   * Position captured by open(), used as the data source while this screen is current.
   */
  private static GpsFix dataSource = null;

  private Vector items = null;
  
  private ServiceInfo selectedItem = null;

  /**
   * A line is drawn only when this is not -1; onShow resets it.
   */
  private int markerIndex = -1;

  /**
   * Both timer fields use -1 for idle, 0 for armed, and otherwise a time in milliseconds.
   */
  private long syncStartTime = -1;

  private long syncWaitStart = -1;

  public static void setServices(Vector services)
  {
    ServicesScreen.services = services;
    // Rebuilds immediately only when screen 19 is showing; otherwise the next onShow picks up the
    // new list.
    if (Lightpilot.getCurrentScreen() == 19) {
      Lightpilot.hideOverlay();
      Lightpilot.getScreen(19).onShow();
    }
  }

  public static void open()
  {
    // The position is captured before navigating, so services use the fix from when the screen was
    // opened.
    dataSource = Lightpilot.gpsTracker.lastPosition;
    Lightpilot.goToScreen(19, true);
    FavouritesScreen.requestRefresh();
  }

  public ServicesScreen(MainCanvas canvas)
  {
    super(canvas, 30, 19);
    setTitle("Mer", "services");
    smoothScroll = true;
    setWrapAround(true);
  }

  public void onShow()
  {
    items = services;
    markerIndex = -1;
    int width = getInnerWidth() - WidgetScreen.scrollbarWidth + 1;
    int cellHeight = ActionMenuItem.getItemHeight();
    int posY = scrollbarInset + 10;
    int dy = cellHeight + 1;
    Widget focus = getFocusedWidget();
    // The focused action code is kept across the rebuild so focus returns to the same service.
    short focusCode = 0;
    if (focus != null && focus instanceof ActionMenuItem)
      focusCode = ((ActionMenuItem)focus).actionCode;
    clearWidgets();
    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        ServiceInfo si = (ServiceInfo)items.elementAt(i);
        // A type 5 service needs a GPS fix. Skipped rows leave gaps in the codes, which still map
        // straight back to indexes in the full list.
        if (si.enabled && (si.typeId != 5 || Lightpilot.gpsTracker.hasFix)) {
          short code = (short)(200 + i);
          Widget widget = new ActionMenuItem(this, si.getCategoryName(), si.infoText, null, code, 1);
          widget.setBounds(0, posY, width, cellHeight);
          addWidget(widget);
          posY += dy;
          if (code == focusCode) {
            setWidgetFocus(widget);
          }
        }
      }
      // Adds a 10 pixel bottom margin to match the top one; three rows of height 40 end at inset +
      // 10 + 123, giving contentHeight = inset + 142.
      contentHeight = posY - 1 + 10;
    }
  }

  public boolean handleKey2(int keyCode, boolean longPress)
  {
    keyCode = MathUtil.identity(keyCode);
    // A digit jumps to the row whose right label is that digit and sends key 8 to it. The cast
    // holds because onShow adds only ActionMenuItems.
    if (keyCode >= '0' && keyCode <= '9') {
      String keyPrefix = Integer.toString(keyCode - '0');
      for (int i = 0; i < getWidgetCount(); i++) {
        if (keyPrefix.equals(((ActionMenuItem)getWidget(i)).rightLabel)) {
          setFocusIndex(i);
          handleKey(8, false);
          return false;
        }
      }
    }
    return super.handleKey2(keyCode, longPress);
  }

  public boolean layoutContent()
  {
    // Layout is done by rebuilding the rows, which sets their bounds.
    onShow();
    return true;
  }

  public void paint(Graphics g)
  {
    if (markerIndex != -1) {
      g.setColor(0);
      g.drawLine(left + 5, top + markerIndex - scrollOffset, left + getInnerWidth() - 5, top + markerIndex - scrollOffset);
    }
    super.paint(g);
  }

  public void onCommand(short command)
  {
    switch (command) {
    case 0:
    case 135:
      Lightpilot.popScreen();
      return;
    case 6:
      executeAction();
      return;
    case 7:
      return;
    case 11:
    {
      // Trace: hidden at 10000 ms while armed, so start = 10000; visible at 15000, so wait =
      // 15000; at 19000 the 4000 ms gap exceeds 3000, so it syncs and both fields return to -1.
      long t = System.currentTimeMillis();
      if (Lightpilot.getMainCanvas().isShown()) {
        // Sync once the canvas has been hidden and then visible again for three seconds:
        if (syncStartTime != 0 && syncWaitStart == 0)
          syncWaitStart = t;
        else if (syncWaitStart != 0 && (t - syncWaitStart) > 3000) {
          ((FavouritesScreen)Lightpilot.getScreen(2)).requestData(true, false);
          syncWaitStart = -1;
          syncStartTime = -1;
          Lightpilot.logMessage("service sync");
        }
      }
      else if (syncStartTime == 0) {
        syncStartTime = t;
      }
      // Cancelling first keeps a single pending timer; it stops rescheduling once the sync resets
      // the state to -1.
      if (syncStartTime != -1) {
        Lightpilot.dispatcher.cancel(this, (short)11);
        Lightpilot.dispatcher.schedule(1000, (short)11, this);
      }
      return;
    }
    case 22:
      handleKey(8, false);
      return;
    case 69:
      Lightpilot.closeOverlay(false);
      return;
    case 134:
      onShow();
      Lightpilot.closeOverlay(false);
      return;
    default:
      // Any other command is an item code, 200 plus the index in the shared services list, from
      // onShow or from the tools menu (which sends it here even before this screen was shown).
      selectedItem = (ServiceInfo)services.elementAt(command - 200);
      short t = selectedItem.typeId;
      // Types 4, 6, 7 and 8 run straight away; other types ask for confirmation only when they
      // have urlText.
      if (selectedItem.urlText != null && t != 4 && t != 6 && t != 7 && t != 8) {
        // Ask before running the service:
        PopupDialog menu = new PopupDialog(
            selectedItem.infoText, selectedItem.urlText, selectedItem.extraText, selectedItem.detailText, this, 
            (short)6, (short)7, (short)7, null);
        Lightpilot.showOverlay(menu);
        return;
      }
      executeAction();
      return;
    }
  }

  private GpsFix getDataSource()
  {
    // While this screen is current it uses the fix captured by open; from elsewhere it uses the
    // latest fix.
    return Lightpilot.currentScreen == this ? dataSource : Lightpilot.gpsTracker.lastPosition;
  }

  private void leaveIfActive()
  {
    if (Lightpilot.currentScreen == this)
      Lightpilot.popScreen();
  }

  /**
   * Relies on selectedItem, which the default branch of onCommand sets before calling.
   */
  private void executeAction()
  {
    switch (selectedItem.typeId) {
    case 1:
      // The fix is read before leaving, because getDataSource depends on which screen is current.
      GpsFix fix = getDataSource();
      leaveIfActive();
      Lightpilot.createDialogDefault("Henter data",
          RequestLoader.createServiceRequest(selectedItem, fix, this));
      break;
    case 2:
      leaveIfActive();
      MathUtil.openUrl(selectedItem.linkText);
      break;
    case 3:
      leaveIfActive();
      MathUtil.openUrl(selectedItem.linkText);
      break;
    case 4:
      ((ReportSettingsForm)Lightpilot.getScreen(20)).pinText = selectedItem.urlText;
      Lightpilot.goToScreen(20, true);
      break;
    case 5:
      // Opens the favourite editor on a new destination at the current position.
      Destination target = new Destination();
      target.position = getDataSource();
      target.setName("GPS posisjon");
      FavouriteEditForm.edit(target, selectedItem.infoText, "services", 1);
      break;
    case 6:
      // Sets the trip report text and title and stops the trip, without navigating.
      TripReportScreen page = ((TripReportScreen)Lightpilot.getScreen(21));
      page.statusText = selectedItem.urlText;
      page.title = selectedItem.infoText;
      TripReportScreen.setTripRunning(false, false);
      break;
    case 7:
      WeatherForm form = ((WeatherForm)Lightpilot.getScreen(22));
      form.weatherText = selectedItem.urlText;
      form.title = selectedItem.infoText;
      Lightpilot.goToScreen(22, true);
      break;
    case 9:
      SearchQuery query = new SearchQuery();
      query.location = getDataSource();
      // nameText holds the search category number, and parseInt throws if it is not numeric;
      // results go to screen 8.
      query.category = Integer.parseInt(selectedItem.nameText);
      query.sourceId = 1;
      RequestLoader request = RequestLoader.createLocalSearchRequest(query, Lightpilot.getScreen(8));
      Lightpilot.createDialogDefault("Henter data", request);
      break;
    }
  }

  public void onEvent(RequestLoader req, int eventType, Object param)
  {
    // The reply is seven strings in a fixed order. A message is shown when infoText is present,
    // otherwise the overlay is hidden. Each URL, phone number and link that is present is then
    // acted on in turn.
    String[] params = (String[])param;
    String message = params[0];
    String infoText = params[1];
    String url = params[2];
    String phone = params[3];
    String name = params[4];
    String link = params[5];
    String followUpCommand = params[6];
    if (infoText != null) {
      Lightpilot.showMessage(message, infoText, null);
    }
    else {
      Lightpilot.hideOverlay();
    }
    if (url != null) {
      MathUtil.openUrl(url);
    }
    if (phone != null) {
      MathUtil.dialNumber(phone);
    }
    if (link != null) {
      MathUtil.openUrl(link);
    }
    if ("syncAfterInvisible".equals(followUpCommand)) {
      // Arms the timer state that command 11 steps through every second.
      syncStartTime = 0;
      syncWaitStart = 0;
      Lightpilot.dispatcher.schedule(1000, (short)11, this);
    }
  }
}
