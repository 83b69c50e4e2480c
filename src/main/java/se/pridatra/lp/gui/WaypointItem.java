/*
 * Adapts one Destination into a row of RoutePlanScreen's list. The row has a flag icon, chosen by
 * whether the point is the final destination and whether the active route already contains it,
 * plus a distance line and a time line. Those figures come live from the navigator while
 * routeValid holds and routeIndex is set, and otherwise from distance and time filled in by the
 * route info reply.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.widget.WidgetItem;

class WaypointItem implements WidgetItem {
   private Destination item;
   /**
    * Stays -1 until the route info reply sets it; distance and time are shown only when both are
    * set.
    */
   public int distance;
   public int time;
   public int routeIndex;
   private boolean isDestination;
   private boolean routeValid;
   private boolean isExisting;
   private final RoutePlanScreen owner;

   public WaypointItem(RoutePlanScreen owner, Destination item, int routeIndex) {
      this.owner = owner;
      this.item = null;
      this.distance = -1;
      this.time = -1;
      this.routeIndex = -1;
      this.isDestination = false;
      this.routeValid = true;
      this.isExisting = true;
      this.item = item;
      this.routeIndex = routeIndex;
   }

   public void setAddress(Address address) {
      // Only the first address is kept, and it is written onto the shared Destination, so the
      // screen's waypoint vector sees it too; a point still carrying the placeholder map-position
      // name takes the address's display name.
      if(this.item.locationRef == null && address != null) {
         this.item.locationRef = address;
         if("Kartposisjon".equals(this.item.getName())) {
            this.item.setName(address.getDisplayName());
         }
      }

   }

   public String toString() {
      return this.item.toString();
   }

   public boolean isFocusable() {
      return this.item.isFocusable();
   }

   public boolean isActive() {
      return this.item.isActive();
   }

   public short getKind() {
      return this.item.getKind();
   }

   public void setDestination(boolean isDestination) {
      this.isDestination = isDestination;
   }

   public void setRouteValid(boolean routeValid) {
      this.routeValid = routeValid;
   }

   public void setExisting(boolean isExisting) {
      this.isExisting = isExisting;
   }

   public String getLabel() {
      String label = "Distanse: ";
      if(this.routeValid && this.routeIndex != -1) {
         // Navigator figures are passed through Math.abs before formatting.
         label = label + MathUtil.formatDistanceUnits(Math.abs(Lightpilot.navigator.getDistanceTo(this.routeIndex)), false);
      } else if(this.distance != -1 && this.time != -1) {
         label = label + MathUtil.formatDistanceUnits(this.distance, false) + " ";
      } else {
         // An ellipsis stands in while neither source has a value.
         label = label + "...";
      }

      return label;
   }

   public String getDetail() {
      String detail = "Kjøretid: ";
      if(this.routeValid && this.routeIndex != -1) {
         detail = detail + MathUtil.formatDuration(Math.abs(Lightpilot.navigator.getTimeTo(this.routeIndex)), false, 1);
      } else if(this.distance != -1 && this.time != -1) {
         detail = detail + MathUtil.formatDuration(this.time, false, 0);
      } else {
         detail = detail + "...";
      }

      return detail;
   }

   public void paint(Graphics g, int x, int y, int anchor) {
      String icon;
      // New points get the new-flag icons; the destination flag marks the last row.
      if(!this.isExisting) {
         icon = this.isDestination?"newDestinationFlag":"newViaFlag";
      } else {
         icon = this.isDestination?"destinationFlag":"viaFlag";
      }

      MathUtil.drawIcon(g, x, y, icon, anchor);
   }

   public int getIndex() {
      return 1;
   }
}
