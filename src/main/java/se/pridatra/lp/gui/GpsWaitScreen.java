/*
 * Holds back route calculation until the GPS gives a usable fix, showing a waiting message and a
 * row of progress dots. Callers enter through routeToPoint or startRoute, which either ask whether
 * to fall back to the last known position or issue command 2 directly. Command 2 navigates at
 * once, shows this screen as an overlay to wait, or, in mode -1, hands the last point to
 * SpeedCompassScreen. While shown, each paint checks the latest fix and, once it is usable,
 * schedules run on the display thread to start navigation; the routeStarted flag keeps paint and
 * the Continue command from starting it twice.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.Destination;
import se.pridatra.lp.util.GpsFix;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.TextPanel;
import se.pridatra.lp.widget.Button;

public class GpsWaitScreen extends BaseMenu implements Runnable {
   private Vector points;
   private int mode;
   private Button continueButton;
   private boolean routeStarted;
   private long lastFixTime;
   private int dotCount;
   private int dotSize;
   private int messageHeight;
   private int buttonTop;

   public static void routeToPoint(Destination destination, int mode) {
      Vector targets = new Vector();
      targets.addElement(destination);
      startRoute(targets, mode);
   }

   public static void startRoute(Vector targets, int mode) {
      GpsWaitScreen screen = new GpsWaitScreen(targets, mode);
      // The question is asked only when the last position has fixType 2 and the tracker is not
      // already set to use the last known position; the dialog is given this screen and command 2,
      // the same command the else branch issues directly.
      if(!Lightpilot.gpsTracker.useLastKnown && Lightpilot.gpsTracker.lastPosition.fixType == 2) {
         Lightpilot.showOverlay(new PopupDialog(mode == 7?"Gå hit":"Kjør hit", "Ingen GPS-posisjon tilgjengelig.\n\nVil du beregne en rute ved hjelp av din siste kjente posisjon som startposisjon?", "Ok", "Avbryt", screen, (short)2, (short)7, (short)7, null));
      } else {
         screen.onCommand((short)2);
      }

   }

   public GpsWaitScreen(Vector points, int mode) {
      super(3, mode == 7?"Gå hit":"Kjør hit");
      this.points = null;
      this.mode = 0;
      this.continueButton = null;
      this.routeStarted = false;
      this.lastFixTime = 0L;
      this.dotCount = 0;
      this.dotSize = 10;
      this.messageHeight = 0;
      this.buttonTop = 0;
      this.points = points;
      this.mode = mode;
      this.modal = true;
      this.layoutContent();
      // Soft keys map to command 0, which hides the overlay, and command 130, which navigates
      // without waiting.
      this.setLabel("Avbryt", (short)0, "Fortsett", (short)130);
   }

   private String buildMessage(boolean lowAccuracy) {
      // paint passes fix.hasFix() here, so a fix that exists but is not yet usable gets the
      // low-accuracy text.
      String message = lowAccuracy?"GPS-posisjonen har lav nøyaktighet, venter på bedre posisjon...":"Ingen GPS-posisjon er tilgjengelig, venter på gyldig posisjon...";
      message = message + "\n\n" + MathUtil.fillPlaceholder("Velg %1 for å beregne rute fra siste kjente posisjon.", "Fortsett");
      return message;
   }

   public boolean layoutContent() {
      this.width = BaseMenu.getDefaultWidth();
      int titleHeight = BaseMenu.choiceHeight;
      int lowAccuracyHeight = (new TextPanel(this.buildMessage(true), WidgetScreen.textFont, this.width - 10)).measureHeight();
      int noFixHeight = (new TextPanel(this.buildMessage(false), WidgetScreen.textFont, this.width - 10)).measureHeight();
      // Both variants are measured and the taller one reserves the space, so the screen height
      // stays the same when the message switches.
      this.messageHeight = Math.max(lowAccuracyHeight, noFixHeight);
      // E.g. choiceHeight 20, messageHeight 60 and dotSize 10 put the bottom at 120.
      int bottom = titleHeight + (this.messageHeight + 30 + this.dotSize);
      this.buttonTop = bottom;
      if(this.continueButton != null) {
         int buttonWidth = this.continueButton.fitWidth(this.width / 3);
         this.continueButton.setBounds((this.width - buttonWidth) / 2, bottom, buttonWidth, WidgetScreen.softkeyHeight);
         bottom += WidgetScreen.softkeyHeight + 5;
      }

      this.height = bottom;
      return true;
   }

   public void paint(Graphics g) {
      super.paint(g);
      GpsFix fix = Lightpilot.gpsTracker.lastPosition;
      g.setColor(Palette.colors[7]);
      TextPanel panel = new TextPanel(this.buildMessage(fix.hasFix()), WidgetScreen.textFont, this.width - 10);
      panel.small = true;
      // The text is centred within the reserved messageHeight; a 40-pixel panel in 60 reserved
      // starts 10 lower.
      panel.paintLines(g, this.left + 5, this.top + BaseMenu.choiceHeight + 10 + (this.messageHeight - panel.measureHeight()) / 2);
      long timestamp = fix.timestamp;
      // Every new fix advances the progress dots, wrapping after five.
      if(timestamp != this.lastFixTime) {
         this.lastFixTime = timestamp;
         this.dotCount = this.dotCount == 5?0:this.dotCount + 1;
      }

      // With dotSize 10 the gap is 15 and a full row of five is 5*25-15 = 110 wide and centred, of
      // which only dotCount dots are drawn.
      int dotTop = this.top + this.buttonTop - 15 - this.dotSize;
      int gap = 3 * this.dotSize / 2;
      int rowWidth = (this.dotSize + gap) * 5 - gap;

      for(int index = 0; index < this.dotCount; ++index) {
         int dotLeft = this.left + (this.width - rowWidth) / 2 + index * (this.dotSize + gap);
         g.setColor(Palette.colors[35]);
         g.fillRect(dotLeft, dotTop, this.dotSize, this.dotSize);
         g.setColor(Palette.colors[39]);
         g.drawRect(dotLeft, dotTop, this.dotSize, this.dotSize);
      }

      // Navigation is deferred through callSerially so it runs after this paint rather than inside
      // it; routeStarted stops later repaints from scheduling it again.
      if(fix.isUsable() && fix.fixType != 2 && !this.routeStarted) {
         Lightpilot.instance.display.callSerially(this);
         this.routeStarted = true;
      }

   }

   public void run() {
      Lightpilot.navigator.navigate(this.points, this.mode, false);
   }

   public void onCommand(short command) {
      switch(command) {
      case 0:
         Lightpilot.hideOverlay();
         break;
      case 2:
         // Mode -1 skips route calculation: it marks the tracker to use the last known position
         // and targets only the final point.
         if(this.mode == -1) {
            Lightpilot.gpsTracker.useLastKnown = true;
            SpeedCompassScreen.setTarget((Destination)this.points.elementAt(this.points.size() - 1));
         } else {
            GpsFix fix = Lightpilot.gpsTracker.lastPosition;
            // A first point closer than 50, as distanceTo measures it, counts as already reached
            // and nothing is started.
            if(fix.distanceTo(((Destination)this.points.elementAt(0)).position) < 50) {
               Lightpilot.showMessage("Informasjon", "Du befinner deg allerede ved din destinasjon.", null);
               return;
            }

            if(fix.isUsable()) {
               Lightpilot.navigator.navigate(this.points, this.mode, false);
            } else {
               // Without a usable fix this screen is shown and waits for paint to see one.
               Lightpilot.showOverlay(this);
            }
         }
         break;
      case 130:
         // Continue navigates from whatever position is current, sharing the flag with paint's
         // scheduled start.
         if(!this.routeStarted) {
            Lightpilot.navigator.navigate(this.points, this.mode, false);
            this.routeStarted = true;
         }
      }

   }

   public boolean handleKey2(int key, boolean repeated) {
      // This key acts as the Continue soft key instead of going to the base handler.
      if(key == 268435203) {
         this.onCommand((short)130);
         return false;
      } else {
         return super.handleKey2(key, repeated);
      }
   }
}
