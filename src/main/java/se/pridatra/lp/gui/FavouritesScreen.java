/*
 * Shows saved favourites as a list of folder rows and destination rows, backed by one static
 * DestinationList that every instance shares and that the first constructor loads. onShow rebuilds
 * the list from that store each time. At the top level it adds a search-history folder, one
 * FolderEntry per distinct category, and then the uncategorized favourites; inside a folder it
 * lists only that folder's items. The rows below the folders are wrapped in a ResultGroup that the
 * map button hands to the map screen. Edits go to the store, are saved, and start a silent sync
 * through requestData, whose reply arrives in deliverData to be merged and redisplayed.
 */
package se.pridatra.lp.gui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.ResultGroup;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;
import se.pridatra.lp.widget.ValueListener;

/**
 * A list of favourites (favorites) with support for categories.
 * 
 */
public class FavouritesScreen extends BaseScreen implements ValueListener
{
  /**
   * Shared by the top-level screen and the folder screen (screen 39), so a change made in one
   * shows up in the other on its next onShow.
   */
  private static DestinationList favourites = null;
  /**
   * Set whenever a fresh sync is wanted; the next onShow consumes it by starting an optional sync
   * and clearing it.
   */
  private static boolean needsReload = true;

  private Button mapButton = null;
  private ListBox list = null;

  /**
   * The rows listed after the folder entries, rebuilt on each onShow; command 3 sends this whole
   * group to the map screen.
   */
  private ResultGroup currentModel = null;
  /**
   * Either 0 or 1, passed to ResultGroup.setSortOrder; the menu always offers the mode that is not
   * active.
   */
  private int sortMode = 0;

  /**
   * Folder this instance displays; null means the top level with all folders.
   */
  private FolderEntry folder = null;
  /**
   * Sync currently in flight, kept so an optional request can reuse it instead of starting a
   * second one.
   */
  private RequestLoader pendingRequest = null;

  public FavouritesScreen(MainCanvas canvas, int code)
  {
    super(canvas, 3, code);
    setWrapAround(true);
    // The map button is widget 0 and the list is widget 1, which is why setFocusIndex(1) below
    // focuses the list.
    mapButton = new Button(this, "Vis kart", (short)3);
    addWidget(mapButton);
    list = new ListBox(this, 2);
    list.letterSearch = true;
    addWidget(list);
    setFocusIndex(1);
    // Only the first instance loads the store; later instances reuse the static list. A failed
    // load is logged and leaves the new, unloaded list in place.
    if (favourites == null) {
      favourites = new DestinationList();
      try {
        favourites.load();
      }
      catch (Exception ex) {
        Lightpilot.logError("Favourites", ex);
      }
    }
  }

  /**
   * The cast in requestRefresh shows that screen 2 is an instance of this class, so fetching it
   * runs the constructor that fills the static store before the store is returned.
   */
  public static DestinationList getFavourites()
  {
    // Make sure the favourites screen has been set up:
    Lightpilot.getScreen(2);
    return favourites;
  }

  /**
   * Centres the map button horizontally, one softkey high, just above scrollbarInset, so it sits
   * in the header. With width 240 and a fitted width of 80, x is (240 - 80) / 2 = 80. The list
   * starts one pixel below the inset and fills the rest of the height minus reservedHeight.
   */
  public boolean layoutContent()
  {
    int top = scrollbarInset + 1;
    int mbw = mapButton.fitWidth(0);  
    mapButton.setBounds((width - mbw) / 2, scrollbarInset - WidgetScreen.softkeyHeight - 5, mbw, WidgetScreen.softkeyHeight);
    list.setBounds(0, top, getInnerWidth(), height - reservedHeight - top - 1);
    return true;
  }

  /**
   * Only adds the destination to the store, logging an IOException; it neither saves nor syncs, so
   * batch callers sync once afterwards.
   */
  public void addDestination(Destination d)
  {
    try {
      favourites.addItem(d);
    }
    catch (IOException ex) {
      Lightpilot.logError("addDestination", ex);
    }
  }

  public void addDestinations(Vector destinations)
  {
    for (int i = 0; i < destinations.size(); i++) {
      addDestination((Destination)destinations.elementAt(i));
    }
    // One silent sync covers the whole batch instead of one sync per destination.
    requestData(true, false);
  }

  /**
   * Sorts first when asked, then saves; the silent sync below still runs even if sorting or saving
   * threw and was logged.
   */
  public void saveList(boolean resort)
  {
    try {
      if (resort) {
        favourites.sortItems();
      }
      favourites.save();
    }
    catch (Exception exception) {
      Lightpilot.logError("saveDestinationList", exception);
    }

    // Sync the changes silently:
    requestData(true, false);
  }

  /**
   * Delegates to the store's markSynced; a failure is logged and not passed on.
   */
  public void resetAndRenumber()
  {
    try {
      favourites.markSynced();
    }
    catch (Exception e) {
      Lightpilot.logError("resetAndRenumberDestinationList", e);
    }
  }

  /**
   * Adds to the store's recent-search history, which appears under the kind 3 folder.
   */
  public void addToCache(Destination d)
  {
    try {
      favourites.addRecent(d);
    }
    catch (IOException ex) {
      Lightpilot.logError("addToCache", ex);
    }
  }

  /**
   * The top level reports kind 2, the same kind FolderEntry labels as the main folder.
   */
  private int getFolderKind()
  {
    return folder == null ? 2 : folder.kind;
  }

  public void onShow()
  {
    if (needsReload) {
      requestData(true, true);
      needsReload = false;
    }
    // The selection is captured before the list is cleared. A destination is later restored by
    // selectItem, and a folder is reselected by name as the folders are re-added.
    String categoryName = null;
    Object selectedItem = list.getSelectedItem();
    Destination selectedDestination = (selectedItem instanceof Destination ? (Destination)selectedItem : null);
    if (selectedItem instanceof FolderEntry) {
      categoryName = ((FolderEntry)selectedItem).name;
    }
    list.clear();
    int favouritesCount = favourites.size();
    int searchCount = favourites.recentCount();
    String heading = "Vis p\u00e5 kartet";
    if (this.sortMode == 1)
      heading = "Vis p\u00e5 kartet";
    if (folder == null) {
      // Add built-in categories first:
      if (searchCount > 0) {
        list.addItem(new FolderEntry(this, 3, searchCount));
      }
      // Creates one folder row per distinct category. findItem locates an existing row by its name
      // through FolderEntry.equals(String), and each repeat raises that row's count. Example:
      // categories A, B, A give row A with count 2 and row B with count 1.
      for (int i = 0; i < favouritesCount; i++) {
        Destination d = favourites.getItem(i);
        String itemCategory = d.category;
        if (itemCategory != null) {
          FolderEntry entry = (FolderEntry)list.findItem(itemCategory);
          if (entry == null) {
            entry = new FolderEntry(this, itemCategory);
            list.addItem(entry);
            // The folder that was selected is selected again; it is the last entry added.
            if (itemCategory.equals(categoryName)) {
              list.select(list.getItemCount() - 1);
            }
          }
          else {
            entry.count++;
          }
        }
      }
    }
    
    // Marks where the rows after the folder entries begin in the list.
    list.firstIndex = list.getItemCount();
    // Add favourites:
    int kind = getFolderKind();
    // Kind 3 is the search-history folder built above, so its rows come from the store's recent
    // items rather than from the favourites.
    if (kind == 3) {
      // Search history:
      currentModel = new ResultGroup(5, favourites.recentItems);
      currentModel.name = folder.toString();
      list.firstIndex = list.getItemCount();
    }
    else {
      // Add favourites in this category:
      Vector matches = new Vector();
      // valuesEqual compares each category with the folder name. At the top level the name is
      // null, so only uncategorized favourites match; inside a folder only that category's
      // favourites match.
      for (int i = 0; i < favouritesCount; i++) {
        Destination d = favourites.getItem(i);
        if (MathUtil.valuesEqual(d.category, folder == null ? null : folder.name)) {
          matches.addElement(d);
        }
      }
      // The received folder (kind 4) wraps its matches in a different ResultGroup type from
      // ordinary folders.
      currentModel = new ResultGroup(kind == 4 ? 6 : 4, matches);
      if (folder != null) {
        currentModel.name = folder.toString();
        list.firstIndex = list.getItemCount();
      }
      currentModel.setSortOrder(sortMode);
    }
    for (int i = 0; i < currentModel.size(); i++) {
      list.addItem(currentModel.getItem(i));
    }
    // If list is empty, go back immediately:
    if (list.getItemCount() == 0 && folder != null) {
      Lightpilot.popScreen();
      return;
    }
    if (selectedDestination != null) {
      list.selectItem(selectedDestination);
    }
    title = folder == null ? "Favoritter" : folder.toString();
    setTitle(title, heading, "favourites");
    MathUtil.attachCanvas(parent, title);
    // The map button is used only inside a folder, and the header inset grows by the button height
    // plus a 5 pixel margin.
    if (folder != null) {
      mapButton.enabled = true;
      scrollbarInset += WidgetScreen.softkeyHeight + 5;
    }
    else {
      mapButton.enabled = false;
    }
    setWidgetFocus(list);
    // Falls back to the first row when no earlier selection could be restored.
    if (list.getSelectedIndex() == -1 && list.getItemCount() > 0) {
      list.select(0);
    }
    // Lays out again because scrollbarInset may have just changed.
    layoutContent();
  }

  public Vector getMenuItems()
  {
    Vector items = new Vector();
    int kind = getFolderKind();
    Object selectedItem = list.getSelectedItem();
    // This local is the selected row and hides the field of the same name; kind above still comes
    // from the displayed folder.
    FolderEntry folder = selectedItem instanceof FolderEntry ? (FolderEntry)selectedItem : null;
    // Rename and delete are offered only for user folders (kind 0). Sorting is offered everywhere
    // except the search history and shows the mode that is not active.
    boolean isEditable = folder != null && folder.kind == 0;
    // Display menu:
    if (list.getItemCount() > 0) {
      if (isEditable) {
        items.addElement(new MenuItem("D\u00f8p om", (short)9));
      }
      if (isEditable) {
        items.addElement(new MenuItem("Slette", (short)12));
      }
      if (kind != 3) {
        if (sortMode == 1)
          items.addElement(new MenuItem("Sorter etter navn", (short)35));
        else if (sortMode == 0)
          items.addElement(new MenuItem("Sorter etter avstand", (short)34));
      }
    }

    return items;
  }

  public void paintHeader(Graphics g, int backgroundColor, int foregroundColor)
  {
    // The map button lies above scrollbarInset, so it is drawn with the header rather than with
    // the scrolled content.
    super.paintHeader(g, backgroundColor, foregroundColor);
    if (mapButton.enabled) {
      mapButton.paint(g, mapButton.x, mapButton.y);
    }
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    // scrollSpeed depends on what is focused: 2 for the map button or a folder row, 1 for a
    // destination row, and 0 when the list is empty.
    if (getFocusedWidget() == mapButton) {
      scrollSpeed = 2;
    }
    else if (list.getItemCount() == 0) {
      // Hint:
      g.setColor(Palette.colors[3]);
      // The hint is wrapped to the inner width minus 10 and drawn 5 pixels in from the left, 30
      // pixels below the inset.
      TextPanel tp = new TextPanel("Din favorittliste er tom", WidgetScreen.textFont, getInnerWidth() - 10);
      tp.small = true;
      tp.paintLines(g, 5, scrollbarInset + 30);
      scrollSpeed = 0;
    }
    else if (list.getSelectedItem() instanceof Destination) {
      scrollSpeed = 1;
    }
    else {
      scrollSpeed = 2;
    }
  }

  public boolean handleKey2(int keyCode, boolean longPress)
  {
    // One key runs the delete command on a short press. The other runs action 142 on the selected
    // destination only when it has a phone number. Both paths return false and skip the base
    // handler.
    if (keyCode == 268435206 && !longPress) {
      onCommand((short)12);
      return false;
    }
    else if (keyCode == 268435207 && !longPress) {
      Object selectedItem = list.getSelectedItem();
      if (selectedItem instanceof Destination) {
        Destination d = (Destination)selectedItem;
        if (d.phone != null)
          d.onMenuAction((short)142);
      }
      return false;
    }
    return super.handleKey2(keyCode, longPress);
  }

  public void onCommand(short command)
  {
    // The selected row is classified as a destination, a folder or a route group; at most one of
    // the three is non-null.
    Object selectedItem = list.getSelectedItem();
    Destination selectedDestination = selectedItem instanceof Destination ? (Destination)selectedItem : null;
    FolderEntry selectedFolder = selectedItem instanceof FolderEntry ? (FolderEntry)selectedItem : null;
    ResultGroup route = selectedItem instanceof ResultGroup ? (ResultGroup)selectedItem : null;

    switch (command) {
    // Back pops this screen, and when tabMode is 2 it flags a sync for the next onShow.
    case 0:
      Lightpilot.popScreen();
      if (tabMode == 2)
        needsReload = true;
      return;
    case 1:
    case 22:
      // The first time a destination is opened it is marked shown and saved without resorting,
      // which also starts a silent sync.
      if (selectedDestination != null) {
        // Show details for the selected favourite:
        if (!selectedDestination.shown) {
          selectedDestination.shown = true;
          saveList(false);
        }
        selectedDestination.open(tabMode, false);
      }
      else if (selectedFolder != null) {
        // Enter the selected folder:
        FavouritesScreen folderScreen = (FavouritesScreen)Lightpilot.getScreen(39);
        folderScreen.folder = selectedFolder;
        Lightpilot.goToScreen(39, true);
      }
      else if (route != null) {
        MapScreen2 map = (MapScreen2)Lightpilot.getScreen(3);
        map.setRouteModel(route);
      }
      return;
    case 3:
      MapScreen2 map2 = (MapScreen2)Lightpilot.getScreen(3);
      map2.setRouteModel(currentModel);
      return;
    // Switching the sort mode rebuilds the list in place and then closes the menu overlay.
    case 34:
      sortMode = 1;
      onShow();
      Lightpilot.closeOverlay(false);
      return;
    case 35:
      sortMode = 0;
      onShow();
      Lightpilot.closeOverlay(false);
      return;
    case 9:
      String text = null;
      if (selectedDestination != null) {
        text = selectedDestination.getName();
      }
      else if (selectedFolder != null) {
        text = selectedFolder.name;
      }
      if (text != null) {
        // Opens a text input prefilled with the current name; the entered text returns through
        // onValueChanged with id 9.
        Lightpilot.showNotice(this, (short)9, "D\u00f8p om", 0, 80, "Ok", "Legg inn et navn.", text);
      }
      return;
    case 12:
      String title = null;
      String header = null;
      // A destination handles its own deletion. A user folder first needs confirmation, and "Ja"
      // sends command 38.
      if (selectedDestination != null) {
        selectedDestination.onMenuAction((short)12);
      }
      else if (selectedFolder != null && selectedFolder.kind == 0) {
        title = "Slett mappe";
        header = MathUtil.fillPlaceholder("Vil du slette mappen %1?\n\nAlle destinasjoner i mappen vil bli slettet.", selectedFolder.toString());
      }
      if (title != null) {
        Lightpilot.showOverlay(new PopupDialog(title, header, "Ja", "Nei", this, (short)38, (short)-1, (short)-1, null));
      }
      return;
    case 38:
      String message = null;
      try {
        // A history folder is cleared, and any other folder removes every favourite in that
        // category. The confirmation message is shown only if this succeeded.
        if (selectedFolder != null) {
          if (selectedFolder.kind == 3) {
            favourites.clearRecent();
          }
          else {
            favourites.removeFolder(selectedFolder.name);
          }
          message = "Mappen har blitt slettet.";
        }
      }
      catch (Exception ex) {
        Lightpilot.logError("Remove", ex);
      }
      // Flags a sync and rebuilds at once, so the deletion is shown and then sent to the server.
      needsReload = true;
      onShow();
      Lightpilot.closeOverlay(false);
      if (message != null)
        Lightpilot.showMessage("Informasjon", message, null).setTimeout(5000);
      return;
    case 159:
      needsReload = true;
      onShow();
      Lightpilot.closeOverlay(false);
      return;
    case 13:
      if (selectedDestination != null) {
        selectedDestination.onMenuAction(command);
      }
      return;
    }
    // Commands that are not handled here fall through to the base screen.
    super.onCommand(command);
  }

  public RequestLoader requestData(boolean silent, boolean optional)
  {
    // An optional request reuses the one in flight. Otherwise a new request replaces
    // pendingRequest, so only the newest request is tracked.
    if (optional && pendingRequest != null)
      return pendingRequest;
    // The first argument is true only when the store has no sync pending; the request carries the
    // owner name and only the changed items.
    RequestLoader req = RequestLoader.createSyncRequest(!favourites.isPendingSync(), favourites.ownerName, silent, favourites.getChangedItems(), this);
    pendingRequest = req;
    if (!silent)
      Lightpilot.createDialogDefault("Henter data", req);
    return req;
  }

  public void onEvent(RequestLoader req, int eventType, Object param) { } // override sync notification
  
  /**
   * Merges the server result into the store before anything else. New destinations sent by the
   * server are added, which starts another silent sync, and are shown in the detail screen.
   * Otherwise a non-silent sync shows the merge message when this screen is current, or just hides
   * the overlay.
   */
  public void deliverData(boolean silent, boolean replaceAll, String ownerName, int created, int updated, int deleted, Destination[] syncedDestinations, Vector newDestinations)
  {
    String message = null;
    // Cleared first: addDestinations below may start the next sync, which must stay known.
    pendingRequest = null;
    try {
      message = favourites.mergeFromServer(replaceAll, ownerName, created, updated, deleted, syncedDestinations);
      if (newDestinations.size() > 0) {
        addDestinations(newDestinations);
        ItemDetailScreen.showItems(newDestinations, false, 0);
      }
      else if (Lightpilot.getCurrentScreen() == tabMode && !silent) {
        Lightpilot.showMessage("Informasjon", message, null);
      }
      else if (!silent) {
        Lightpilot.hideOverlay();
      }
    }
    catch (IOException ex) {
      Lightpilot.logError("deliverData", ex);
    }
    // When another screen is current it receives command 134, which ServicesScreen handles by
    // rebuilding and closing its overlay.
    if (Lightpilot.getCurrentScreen() == tabMode) {
      onShow();
    }
    else {
      Lightpilot.currentScreen.onCommand((short)134);
    }
  }

  public void forwardEvent(RequestLoader req, int eventType, int data, Object statusText)
  {
    // Skips base forwarding while a request is pending whose param is true, unless data is 60. The
    // current screen always receives command 135 afterwards, and the pending request is cleared.
    if (pendingRequest == null || 
        !(Boolean)pendingRequest.param ||
        data == 60) {
      super.forwardEvent(req, eventType, data, statusText);
    }
    Lightpilot.currentScreen.onCommand((short)135);
    pendingRequest = null;
  }

  public void onValueChanged(short id, String value)
  {
    try {
      String name = value.trim();
      // Only rename input (id 9) is handled, using the trimmed text.
      if (id == 9 && list.getItemCount() > 0) {
        Object selectedItem = list.getSelectedItem();
        if (selectedItem instanceof Destination) {
          Destination d = (Destination)selectedItem;
          // A saved destination's timestamp is touched only when the name really changes. It is
          // then resorted and saved, while an unsaved destination gets type 4 and is added to the
          // store.
          if (d.isSaved() && !name.equals(d.getName())) {
            d.touchTimestamp();
          }
          d.setName(name);
          if (d.isSaved()) {
            favourites.sortItems();
            favourites.save();
            onShow();
          }
          else {
            d.type = 4;
            addDestination(d);
            onShow();
          }
          Lightpilot.showMessage("Informasjon", "Destinasjonen har blitt omd\u00f8pt.", null).setTimeout(5000);
        }
        else {
          // A non-destination row here is treated as a folder; all items in the old category are
          // moved to the new name, but only if the name differs.
          FolderEntry fe = (FolderEntry)selectedItem;
          String oldName = fe.name;
          if (!oldName.equals(name)) {
            favourites.renameItems(oldName, name);
            onShow();
            Lightpilot.closeOverlay(false);
          }
        }
      }
    }
    catch (IOException ex) {
      Lightpilot.logError("setText", ex);
    }
  }

  /**
   * Replaces the shared store with a freshly loaded one and flags a sync. Any caller that kept the
   * object returned by getFavourites still holds the old list.
   */
  public void reloadFavourites()
  {
    favourites = new DestinationList();
    try {
      favourites.load();
    }
    catch (Exception ex) {
      Lightpilot.logError("Favourites", ex);
    }
    needsReload = true;
  }

  /**
   * Starts an optional, visible sync only while SearchCategory.selectableItems is null, and
   * reports whether it did.
   */
  public static boolean requestRefresh()
  {
    if (SearchCategory.selectableItems == null) {
      ((FavouritesScreen)Lightpilot.getScreen(2)).requestData(false, true);
      return true;
    }
    return false;
  }
}
