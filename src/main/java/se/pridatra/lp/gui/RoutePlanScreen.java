/*
 * Lets the user review and edit the waypoints of the active route before recalculating it. The
 * waypoints vector is a lazy copy of the navigator's route: loadRoute fills it only while it is
 * null, and closeScreen sets it back to null, so each open after a close starts from the route
 * again. Each edit rebuilds the list of WaypointItems and routeHash and clears pendingState. The
 * next paint then sends one route info request, and onEvent copies distances, times and addresses
 * into the items only if the reply carries the current hash. Command 2 hands an edited list to
 * GpsWaitScreen.startRoute.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.Button;
import se.pridatra.lp.widget.ListBox;

public class RoutePlanScreen extends BaseScreen {
   private Vector waypoints;
   private ListBox waypointList;
   /**
    * Order-sensitive hash of the waypoint positions, sent with each route info request and
    * compared against the reply.
    */
   private int routeHash;
   private Button editRouteButton;
   private int routeMode;
   private Destination lastAddedWaypoint;
   private RequestLoader pendingRouteRequest;
   /**
    * Last route info reply, or null when a new one is needed; paint requests only while this and
    * pendingRouteRequest are both null.
    */
   private Object[] pendingState;

   public static void openScreen(boolean forward) {
      RoutePlanScreen screen = (RoutePlanScreen)Lightpilot.getScreen(38);
      screen.loadRoute();
      screen.rebuildList();
      screen.setWidgetFocus(screen.waypointList);
      screen.waypointList.select(0);
      Lightpilot.goToScreen(38, forward);
   }

   public static void addWaypoint(boolean forward, Destination destination) {
      // Destinations closer than 30 to the current position, or to any existing waypoint, are
      // refused with a message and the list is left as it was.
      if(destination.position.distanceTo(Lightpilot.gpsTracker.lastPosition) < 30) {
         Lightpilot.showMessage("Informasjon", "Du befinner deg allerede ved din destinasjon.", null);
      } else {
         RoutePlanScreen screen = (RoutePlanScreen)Lightpilot.getScreen(38);
         screen.loadRoute();
         Vector points = screen.waypoints;
         int count = points.size();

         for(int index = 0; index < count; ++index) {
            Destination existing = (Destination)points.elementAt(index);
            if(destination.position.distanceTo(existing.position) < 30) {
               Lightpilot.showMessage("Informasjon", "De valgte posisjonene er for nær andre punkter i reiseruten din, og de kan ikke legges til.", null);
               return;
            }
         }

         // insertWaypoint also remembers the point as lastAddedWaypoint, so a cancelled prompt can
         // take it out again through command 7.
         screen.insertWaypoint(destination);
         screen.rebuildList();
         // If the screen is already in the history it is reopened with the edit button focused;
         // otherwise the user is asked first, and the dialog gets this screen with commands 2 and
         // 7, which start the route or remove the new point.
         if(Lightpilot.isInHistory(38)) {
            screen.setWidgetFocus(screen.editRouteButton);
            Lightpilot.goToScreen(38, forward);
         } else {
            screen.setWidgetFocus(screen.waypointList);
            screen.waypointList.select(0);
            String title = Lightpilot.navigator.isWalking()?"Gå via":"Kjør via";
            String question = MathUtil.fillPlaceholder("Vil du legge til %1 i reiseruten som et mellomstopp?", destination.getName());
            Lightpilot.showOverlay(new PopupDialog(title, question, "Ok", "Avbryt", screen, (short)2, (short)7, (short)7, null));
         }
      }

   }

   public static void closeScreen() {
      RoutePlanScreen screen = (RoutePlanScreen)Lightpilot.getScreen(38);
      if(Lightpilot.getCurrentScreen() == 38) {
         Lightpilot.popScreen();
      }

      // Dropping the copy makes the next loadRoute read the navigator's route afresh.
      screen.waypoints = null;
      screen.pendingState = null;
   }

   public static void removeWaypoint(Destination destination) {
      ((RoutePlanScreen)Lightpilot.getScreen(38)).removeWaypointIfPresent(destination);
   }

   private void removeWaypointIfPresent(Destination destination) {
      if(this.waypoints != null) {
         int index = this.waypoints.indexOf(destination);
         if(index != -1) {
            this.waypoints.removeElementAt(index);
            this.rebuildList();
         }
      }

   }

   private void loadRoute() {
      if(this.waypoints == null) {
         this.waypoints = new Vector();
         Route route = Lightpilot.navigator.getRoute();
         // With no active route the list starts empty and routeMode keeps its previous value.
         if(route != null) {
            this.routeMode = route.getRouteType();
            int count = route.getVisibleCount();

            for(int index = 0; index < count; ++index) {
               Destination waypoint = route.getItem(index);
               this.waypoints.addElement(waypoint);
            }
         }
      }

   }

   private void insertWaypoint(Destination destination) {
      int index = this.findInsertIndex(Lightpilot.gpsTracker.lastPosition, this.waypoints, destination);
      this.waypoints.insertElementAt(destination, index);
      this.waypointList.select(index);
      this.lastAddedWaypoint = destination;
      // Clearing pendingState makes the next paint request distances for the new list.
      this.pendingState = null;
   }

   // True when the edited list still holds exactly the waypoints of the active route.
   private boolean isUnchanged() {
      boolean same = false;
      Vector routeItems = Lightpilot.navigator.getRoute().getVisibleItems();
      int count;
      if((count = routeItems.size()) == this.waypoints.size()) {
         same = true;

         for(int index = 0; index < count; ++index) {
            // Elements are compared by reference, so an equal-looking but different Destination
            // object counts as a change.
            same = same && routeItems.elementAt(index) == this.waypoints.elementAt(index);
         }
      }

      return same;
   }

   private void removeLastAdded() {
      if(this.lastAddedWaypoint != null) {
         this.waypoints.removeElement(this.lastAddedWaypoint);
         this.rebuildList();
      }

   }

   public RoutePlanScreen(MainCanvas canvas) {
      super(canvas, 3, 38);
      this.waypoints = null;
      this.routeHash = 0;
      this.routeMode = 0;
      this.lastAddedWaypoint = null;
      this.pendingRouteRequest = null;
      this.pendingState = null;
      this.setTitle("Reiserute", "travelPlan");
      this.waypointList = new ListBox(this, 3);
      this.addWidget(this.waypointList);
      this.editRouteButton = new Button(this, "Endre rute", (short)2);
      this.addWidget(this.editRouteButton);
   }

   private int computeHash(Vector points) {
      int hash = 0;

      for(int index = 0; index < points.size(); ++index) {
         Destination point = (Destination)points.elementAt(index);
         // Doubling after each addition weights earlier points more, so order matters: hashes a
         // then b give 4a+2b, reversed 4b+2a. int overflow wraps, and a point's term drops out
         // entirely once 32 doublings have followed it.
         hash += point.position.hashCode();
         hash *= 2;
      }

      return hash;
   }

   public void rebuildList() {
      this.routeHash = this.computeHash(this.waypoints);
      int count = this.waypoints.size();
      Vector items = new Vector();
      boolean changed = !this.isUnchanged();
      Route route = Lightpilot.navigator.getRoute();

      for(int index = 0; index < count; ++index) {
         Destination waypoint = (Destination)this.waypoints.elementAt(index);
         // When the list differs from the route, routeIndex is -1 so items ignore the navigator's
         // live figures and wait for the route info reply.
         WaypointItem item = new WaypointItem(this, waypoint, changed?-1:index);
         item.setExisting(route.containsItem(waypoint));
         items.addElement(item);
      }

      ((WaypointItem)items.elementAt(count - 1)).setDestination(true);
      this.waypointList.setItems(items);
   }

   public void onCommand(short command) {
      // selected is read before any command runs, so the move and delete cases act on the
      // highlighted row.
      int selected = this.waypointList.getSelectedIndex();

      switch(command) {
      case 0:
         if(!this.isUnchanged()) {
            Lightpilot.showOverlay(new PopupDialog("Avbryt", "Endringene i reiseruten din vil bli ignorert", "Ok", "Avbryt", this, (short)62, (short)-1, (short)-1, null));
         } else {
            Lightpilot.popScreen();
         }
         break;
      case 1:
         Vector menuItems = new Vector();
         // With a single waypoint the menu is skipped and its details open directly.
         if(this.waypoints.size() == 1) {
            this.onCommand((short)13);
         } else {
            menuItems.addElement(new MenuItem("Detaljer", (short)13));
            // Move up is left out on the first row and move down on the last, which keeps the
            // index arithmetic of commands 147 and 148 in range.
            if(selected != 0) {
               menuItems.addElement(new MenuItem("Flytt opp", (short)147));
            }

            if(selected != this.waypointList.getItemCount() - 1) {
               menuItems.addElement(new MenuItem("Flytt ned", (short)148));
            }

            if(this.waypoints.size() > 1) {
               menuItems.addElement(new MenuItem("Slette", (short)12));
            }

            if(menuItems.size() > 0) {
               Lightpilot.showOverlay(new MapScreen(this, "Meny", Palette.menuIcon, menuItems, 0, false));
            }
         }
         break;
      case 2:
         if(!this.isUnchanged()) {
            // Only an edited list is recalculated; an unchanged one just returns to screen 4.
            GpsWaitScreen.startRoute(this.waypoints, this.routeMode);
         } else {
            Lightpilot.popToScreen(4);
         }
         break;
      case 7:
         // Reached when the add-waypoint prompt is cancelled.
         this.removeLastAdded();
         break;
      case 12:
         Destination target = (Destination)this.waypoints.elementAt(selected);
         Lightpilot.showOverlay(new PopupDialog("Slette", MathUtil.fillPlaceholder("Vil du fjerne %1 fra reiseruten din?", target.getName()), "Ja", "Nei", this, (short)38, (short)-1, (short)-1, null));
         break;
      case 13:
         ItemDetailScreen.addItem((Destination)this.waypoints.elementAt(selected), true, 2, selected == this.waypoints.size() - 1);
         break;
      case 18:
         Lightpilot.showOverlay(new MapScreen(this, "Søk", "find", NavigationScreen.buildSearchMenu(), 0, false));
         break;
      case 38:
         this.waypoints.removeElementAt(selected);
         this.pendingState = null;
         this.rebuildList();
         // Selection is clamped to the new last row: deleting row 2 of 3 leaves two rows and
         // selects row 1.
         this.waypointList.select(Math.min(selected, this.waypointList.getItemCount() - 1));
         this.refreshDisplay(false);
         break;
      case 62:
         // Discarding edits also calls closeScreen so the next open reloads the route.
         Lightpilot.popToScreen(4);
         closeScreen();
         break;
      case 147:
         // A move is a remove followed by an insert at the neighbouring index; pendingState is
         // cleared so distances are requested again.
         Object movedUp = this.waypoints.elementAt(selected);
         this.waypoints.removeElementAt(selected);
         this.waypoints.insertElementAt(movedUp, selected - 1);
         this.pendingState = null;
         this.rebuildList();
         this.waypointList.select(selected - 1);
         this.refreshDisplay(false);
         break;
      case 148:
         Object movedDown = this.waypoints.elementAt(selected);
         this.waypoints.removeElementAt(selected);
         this.waypoints.insertElementAt(movedDown, selected + 1);
         this.pendingState = null;
         this.rebuildList();
         this.waypointList.select(selected + 1);
         this.refreshDisplay(false);
         break;
      case 149:
         Lightpilot.goToScreen(38, true);
         break;
      default:
         super.onCommand(command);
      }

   }

   public boolean handleKey2(int key, boolean repeated) {
      // The key removes the selected waypoint only on the first press, not on auto-repeat, and,
      // as the menu, only while more than one is left.
      if(key == 268435206 && !repeated && this.waypoints.size() > 1) {
         this.onCommand((short)12);
         return false;
      } else {
         return super.handleKey2(key, repeated);
      }
   }

   public void paint(Graphics g) {
      if(this.pendingState == null && this.pendingRouteRequest == null) {
         // One request at a time: pendingRouteRequest marks it in flight, and onEvent or
         // forwardEvent clears it.
         this.pendingRouteRequest = RequestLoader.createRouteInfoRequest(Lightpilot.gpsTracker.lastPosition, this.waypoints, this.routeMode, this.routeHash, this);
      }

      this.scrollSpeed = this.getFocusedWidget() == this.waypointList && this.waypointList.getItemCount() > 1?1:2;
      boolean changed = !this.isUnchanged();
      // The edit button is enabled only while the list differs from the route, and the layout is
      // redone when that flips because the button takes space from the list.
      if(this.editRouteButton.enabled != changed) {
         this.editRouteButton.enabled = changed;
         this.layoutContent();
      }

      if(changed) {
         this.setLabel("Avbryt", (short)0, "Alt.", (short)66);
      } else {
         this.setLabel("Tilbake", (short)0, "Alt.", (short)66);
      }

      super.paint(g);
   }

   public void onEvent(RequestLoader loader, int requestId, Object result) {
      this.pendingRouteRequest = null;
      this.pendingState = (Object[])result;
      // Results for an older version of the list are discarded.
      if(((Integer)this.pendingState[0]).intValue() != this.routeHash) {
         this.pendingState = null;
      } else {
         int count = this.waypointList.getItemCount();

         for(int index = 0; index < count; ++index) {
            WaypointItem item = (WaypointItem)this.waypointList.getItem(index);
            // Entry index+1 holds distance, time and address for row index, entry 0 being the
            // hash.
            Object[] values = (Object[])this.pendingState[index + 1];
            item.distance = ((Integer)values[0]).intValue();
            item.time = ((Integer)values[1]).intValue();
            item.setAddress((Address)values[2]);
            // Marking the route invalid makes the item show these reply values instead of the
            // navigator's.
            item.setRouteValid(false);
         }
      }

      this.refreshDisplay(false);
   }

   public void forwardEvent(RequestLoader loader, int requestId, int errorCode, Object data) {
      // On failure a non-null placeholder is stored so paint does not resend the request until an
      // edit clears it; the items keep their pending text.
      this.pendingState = new Object[]{""};
      this.pendingRouteRequest = null;
      this.refreshDisplay(false);
   }

   public Vector getMenuItems() {
      Vector items = new Vector();
      items.addElement(MenuItem.createMenu(this.tabMode));
      return items;
   }

   public boolean layoutContent() {
      int width = this.getInnerWidth();
      int listTop = this.scrollbarInset + 1;
      int listHeight = this.height - this.reservedHeight - listTop;
      if(this.editRouteButton.enabled) {
         // The list then ends 6 above the button; e.g. height 300, reservedHeight 40,
         // scrollbarInset 2 and softkeyHeight 30 give buttonTop 225 and listHeight 216 instead of
         // 257.
         int buttonTop = this.height - this.reservedHeight - (WidgetScreen.softkeyHeight + 5);
         int buttonWidth = this.editRouteButton.fitWidth(width / 3);
         listHeight = buttonTop - listTop - 1 - 5;
         this.editRouteButton.setBounds((width - buttonWidth) / 2, buttonTop, buttonWidth, WidgetScreen.softkeyHeight);
         this.waypointList.bottomMarker = true;
      } else {
         this.waypointList.bottomMarker = false;
      }

      this.waypointList.setBounds(0, listTop, width, listHeight);
      return false;
   }

   // Picks the slot before an existing waypoint that adds the smallest detour.
   private int findInsertIndex(GeoPoint start, Vector points, Destination candidate) {
      int count = points.size();
      int bestDetour = Integer.MAX_VALUE;
      GeoPoint candidatePosition = candidate.position;
      int bestIndex = -1;

      for(int index = 0; index < count; ++index) {
         GeoPoint previous = index == 0?start:((Destination)points.elementAt(index - 1)).position;
         GeoPoint next = ((Destination)points.elementAt(index)).position;
         // The detour is the extra length of previous, candidate, next over previous, next, with
         // start as the first previous. E.g. S–c 4, c–A 8, S–A 10 give 2, and A–c 9, c–B 5, A–B 10
         // give 4, so index 0 wins. Strict < keeps the earlier slot on ties, and an empty list
         // leaves -1.
         int detour = previous.distanceTo(candidatePosition) + candidatePosition.distanceTo(next) - previous.distanceTo(next);
         if(detour < bestDetour) {
            bestIndex = index;
            bestDetour = detour;
         }
      }

      return bestIndex;
   }
}
