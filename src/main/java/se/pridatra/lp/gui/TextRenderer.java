/*
 * Wraps one MIDP Font with a line height of font height plus padding and a baseline offset that
 * every draw call adds to y. On top of that it measures widths, draws plain, centred and outlined
 * strings, cuts text to a width with an ellipsis, and draws a framed callout whose text is cut to
 * fit.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.util.MathUtil;
import se.pridatra.lp.util.Rect;

public final class TextRenderer {
   public Font font;
   public int lineHeight;
   public int baseline;
   public int padding;

   public TextRenderer(int face, int style, int size, int padding, int baseline) {
      this.font = null;
      this.lineHeight = 0;
      this.baseline = 0;
      this.padding = 0;
      this.font = Font.getFont(face, style, size);
      // E.g. a 14-pixel font with padding 2 gives lineHeight 16.
      this.lineHeight = this.font.getHeight() + padding;
      this.padding = padding;
      this.baseline = baseline;
   }

   public final int measureWidth(String text) {
      return text == null?0:this.font.stringWidth(text);
   }

   public final void drawText(Graphics g, String text, int x, int y) {
      if(text != null) {
         g.setFont(this.font);
         y += this.baseline;
         // MIDP treats anchor 0 as TOP|LEFT; the 17 used elsewhere is HCENTER|TOP.
         g.drawString(text, x, y, 0);
      }

   }

   public final int measureWithPadding(String text) {
      // Adds a fixed 8 to the font width, so null text measures 8.
      return this.measureWidth(text) + 8;
   }

   /**
    * Text must not be null; empty text draws nothing and returns null. The box is centred on x
    * with its bottom edge at y, and its bounds are returned.
    */
   public final Rect drawCallout(Graphics g, String text, int x, int y, boolean withSign, int maxWidth) {
      if(text.length() > 0) {
         boolean walking = Lightpilot.navigator.isWalking();
         int horizontalPadding = 10;
         // At least 19 high: lineHeight 14 gives max(16,15)+3 = 19, lineHeight 20 gives 24.
         int boxHeight = Math.max(16, this.lineHeight + 1) + 3;
         int signSize = 7;
         int textOffset = 5;
         String cornerImage = Palette.nightMode?"/trafficCorner_n.png":"/trafficCorner.png";
         if(withSign) {
            // The sign adds 16 to both the width and the text start, making room for the icon
            // drawn at the left.
            horizontalPadding += signSize * 2 + 2;
            textOffset += signSize * 2 + 2;
         }

         int boxTop = y - boxHeight;
         String shown = this.truncateToWidth(text, maxWidth - horizontalPadding);
         int boxWidth = horizontalPadding + this.measureWidth(shown);
         int boxLeft = x - boxWidth / 2;
         MathUtil.drawCappedFrame(g, boxLeft, boxTop, boxWidth, boxHeight, 127, 129, cornerImage);
         if(withSign) {
            MathUtil.drawPosition(g, 90, boxLeft + 1 + signSize + 2, boxTop + 2 + boxHeight / 2, signSize, walking, true);
         }

         g.setColor(Palette.colors[198]);
         this.drawText(g, shown, boxLeft + textOffset, 3 + boxTop + (boxHeight - this.lineHeight) / 2);
         return new Rect(boxLeft, boxTop, boxWidth, boxHeight);
      } else {
         return null;
      }
   }

   public final void drawCenteredTop(Graphics g, String text, int x, int y) {
      if(text != null) {
         g.setFont(this.font);
         y += this.baseline;
         g.drawString(text, x, y, 17);
      }

   }

   public final void drawOutlinedText(Graphics g, String text, boolean centered, int x, int y, int outlineColor, int textColor) {
      if(text != null) {
         g.setColor(Palette.colors[outlineColor]);
         int anchor = centered?17:0;
         y += this.baseline;
         g.setFont(this.font);
         // The eight one-pixel offsets paint a halo in outlineColor before the text goes on top in
         // textColor.
         g.drawString(text, x + 1, y + 1, anchor);
         g.drawString(text, x + 1, y, anchor);
         g.drawString(text, x + 1, y - 1, anchor);
         g.drawString(text, x, y + 1, anchor);
         g.drawString(text, x, y - 1, anchor);
         g.drawString(text, x - 1, y + 1, anchor);
         g.drawString(text, x - 1, y, anchor);
         g.drawString(text, x - 1, y - 1, anchor);
         g.setColor(Palette.colors[textColor]);
         g.drawString(text, x, y, anchor);
      }

   }

   public String truncateToWidth(String text, int maxWidth) {
      if(text == null) {
         return text;
      } else {
         if(this.font.stringWidth(text) > maxWidth) {
            String ellipsis = "...";
            // The ellipsis width is reserved first; the loop then drops characters from the end,
            // starting two short, until the prefix fits.
            maxWidth -= this.font.stringWidth(ellipsis);

            int length;
            for(length = text.length() - 2; this.font.substringWidth(text, 0, length) > maxWidth; --length) {
               ;
            }

            // A space left just before the cut is removed so the ellipsis follows the word
            // directly.
            if(length > 0 && text.charAt(length - 1) == 32) {
               --length;
            }

            text = text.substring(0, length) + ellipsis;
         }

         return text;
      }
   }
}
