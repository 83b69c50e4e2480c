/*
 * Implements a single-line text field edited with a phone keypad, where repeated presses of one
 * key cycle through that key's characters. handleKeyEvent turns each key into a set of candidate
 * characters (pendingChars), then inserts a character at the cursor or replaces the one just
 * before it, and schedules command 903 so that onCommand can later drop the candidates or replay
 * the key as a long press. The star key steps through four input modes, and the current mode
 * decides when letters are upper-cased. paint draws the frame, the text with a caret, an optional
 * drop-down arrow, label and footer, and a strip above the field showing the candidates with the
 * current one highlighted. The candidate strings come from per-language tables, merged over a
 * "nor" base table.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;
import se.pridatra.lp.com.RequestLoader;
import se.pridatra.lp.com.ResponseListener;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.MathUtil;

public class EditField extends ChoiceWidget implements ResponseListener {
   /**
    * Input modes, stepped by the star key in the order 0, 1, 2, 3 and then back to 0; getModeLabel
    * gives the text shown for each.
    */
   private static final int INPUT_Abc = 0;
   private static final int INPUT_ABC = 1;
   private static final int INPUT_abc = 2;
   private static final int INPUT_123 = 3;

   private int selectionAnchor = 0;
   /**
    * Caret position as an index into the text, from 0 to its length; paint draws a caret only when
    * this is not -1.
    */
   private int cursorPos = -1;
   /**
    * Null when no key is pending; otherwise it holds the candidates of the last key or, right
    * after a star press, the mode label.
    */
   private String pendingChars = null;
// Note: pendingChars holds the selectable characters of the current key,
// and the current character is pendingChars.charAt(cycleIndex).

   private int lastKeyCode = 0; // The last handled keyCode.
   private int cycleIndex = 0; // The char index in pendingChars that we are currently cycling.
   // -1 if no character of pendingChars is highlighted.
   private int inputMode = 0;

   /**
    * When false, the star key does not switch input modes.
    */
   public boolean enabled = true;
   /**
    * Set by a star press and cleared by navigation, delete, the 903 timeout and a new key after an
    * active cycle; while it is set in mode 0, the next inserted letter is upper-cased.
    */
   private boolean awaitingCommit = false;
   /**
    * In mode 0, also upper-cases a letter typed right after a space.
    */
   public boolean autoCapitalize = false;

   /**
    * Both flags are computed once, when the class loads, from the microedition.locale system
    * property, and compare case-insensitively with the whole property value.
    */
   public static boolean isFrenchLocale = "fr".equalsIgnoreCase(System.getProperty("microedition.locale"));
   public static boolean isGermanLocale = "de".equalsIgnoreCase(System.getProperty("microedition.locale"));

   /**
    * The caret starts at 0; fields of type MODE_MULTI or MODE_SINGLE start in digit mode, and
    * every other type keeps inputMode 0.
    */
   EditField(WidgetScreen screen, String title, boolean hidden, int type) {
      super(screen, title, hidden, type);

      cursorPos = 0;
      if (type == MODE_MULTI || type == MODE_SINGLE) {
         inputMode = INPUT_123;
      }
   }

   /**
    * newValue must not be null. The cursor always moves to the end of the new text.
    */
   public void setValue(Object newValue) {
      // A String argument binds to setValue(String) instead, which leaves the caret alone in
      // choice mode.
      value = newValue;
      cursorPos = newValue.toString().length();
   }

   /**
    * Draws in the field's own box, but the label goes above it, the footer below it and the
    * candidate strip above it, so callers must leave room outside the box.
    */
   public void paint(Graphics g, int x, int y) {
      int frameIndex = 91;
      int backgroundIndex = 87;
      int textIndex = 88;
      // The focused look, with caret, footer and candidate strip, appears only while focused and
      // InputSettings.isPredictive() is true.
      boolean predictive = focused && InputSettings.isPredictive();

      if (predictive) {
         frameIndex = 95;
         backgroundIndex = 93;
         textIndex = 94;
      }

      int framewidth = height/4;
      MathUtil.drawDiagonalGradient(g, x, y, width, height, framewidth, frameIndex, backgroundIndex);

      if (predictive) {
         g.setColor(Palette.colors[96]);
         g.drawRect(x, y, width-1, height-1);
         g.drawRect(x - 1, y - 1, width + 1, height + 1);

      } else {
         // A palette entry of 0xffffffff means no single-pixel border is drawn.
         int cellborder = Palette.colors[92];
         if (cellborder != 0xffffffff) {
            g.setColor(cellborder);
            g.drawRect(x, y, width-1, height-1);
         }
      }

      g.setColor(Palette.colors[textIndex]);

      int sideMargin = getInnerPadding();
      int xb = x + sideMargin + 1;
      // Centres a bold-font line vertically, pushed down 2 pixels.
      int yb = y + 2 + (height - WidgetScreen.boldFont.lineHeight) / 2;

      // Paint down-arrow only for popups with more than one item
      boolean showsArrow = false;
      if(popup != null) {
         showsArrow = popup.getItemCount() > 1;
      }

      String s = value.toString();
      String sbefore = null;
      String safter = null;

      // Text area width; with the arrow it shrinks by the arrow's width plus a 2 pixel gap.
      int bwidth = width - 2;
      if (showsArrow) {
         Image downarrow = MathUtil.loadImage("/arrowDown.png");
         bwidth -= downarrow.getWidth() + 2;
      }

      // Last visible x of the text area, used to keep the caret inside the clip.
      int clipendx = x + bwidth - 1;
      int clipstartx = x;
      g.setClip(clipstartx, y, bwidth, height);

      if (s == null)
         s = "";

      TextRenderer font; 
      // These two values are drawn with the text font in choice mode. All other text uses the
      // bold font.
      if (choiceMode && (s.equals("<Alle>") || s.equals("<Ingen>")))
         font = WidgetScreen.textFont;
      else
         font = WidgetScreen.boldFont;

      // The caret is drawn only in the focused look; cursorPos is clamped to the text length
      // first, because the value may have been shortened since the caret moved.
      if (cursorPos != -1 && predictive) {
         if (cursorPos > s.length())
            cursorPos = s.length();

         sbefore = s.substring(0, cursorPos);
         safter = s.substring(cursorPos);

         int endPos = xb + font.measureWidth(sbefore);
         // Scrolls the text left so the caret lands on the clip edge. Example: xb 10, text before
         // the caret 100 wide, clipendx 80, so endPos 110 becomes 80 and xb becomes -20.
         if (endPos > clipendx) {
            xb -= endPos - clipendx;
            endPos -= endPos - clipendx;
         }

         // The caret is a vertical line of one font height, starting 2 pixels above the baseline
         // y.
         g.drawLine(endPos, yb - 2, endPos, yb + font.lineHeight - 2);

         font.drawText(g, sbefore, xb, yb);
         // The text after the caret starts 2 pixels past the caret line, leaving room for it.
         font.drawText(g, safter, endPos + 2, yb);

      } else {
         // This sets the text in the field.
         font.drawText(g, s, xb, yb);
      }

      Displayable canvas = Lightpilot.getMainCanvas();
      // Restores a full-canvas clip so the arrow, label, footer and strip outside the text area
      // can draw.
      g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

      // Right edge for the arrow, inset by the same padding as the text.
      int xout = x + width - sideMargin;
      int yout = y + (height/2);
     
      if (showsArrow) {

         Image downarrow = MathUtil.loadImage("/arrowDown.png");

         g.drawImage(downarrow, xout, yout, Graphics.RIGHT | Graphics.VCENTER);
         xout -= downarrow.getWidth() + 2;
      }


      if(showHint) {
         // A textColor of 0xffffffff falls back to the palette colour.
         g.setColor(textColor != 0xffffffff? textColor: Palette.colors[89]);
         // The label is right-aligned with the field and drawn one text font line above it.
         xb = x + width - WidgetScreen.textFont.measureWidth(label);
         yb = y - WidgetScreen.textFont.lineHeight;
         WidgetScreen.textFont.drawText(g, label, xb, yb);
      }

      // The footer is drawn in the small font, 2 pixels below the field, only in the focused look.
      if (footer != null && predictive) {
         g.setColor(hintColor != 0xffffffff? hintColor: Palette.colors[90]);
         xb = x;
         WidgetScreen.smallFont.drawText(g, footer, xb, y+height+2);
      }

      // The strip is shown only for two or more candidates, so single digits in mode 3 never show
      // it.
      if (pendingChars != null && predictive && pendingChars.length() > 1) {

         TextRenderer font2 = WidgetScreen.textFont;
         String before = "";
         String current = "";
         int beforeWidth = 0;
         int currentWidth = 0;
         // With cycleIndex -1, as after a star press, nothing is highlighted and the whole string
         // lands in after, because substring(0) returns all of it.
         if (cycleIndex != -1) {
            before = pendingChars.substring(0,cycleIndex);
            current = pendingChars.substring(cycleIndex,cycleIndex+1);
            beforeWidth = 1 + font2.measureWidth(before);
            currentWidth = 1 + font2.measureWidth(current);
         }
         // Each non-empty segment gets 1 extra pixel of spacing; the strip is 4 pixels wider than
         // the segments.
         String after = pendingChars.substring(cycleIndex+1);
         int afterWidth = after.length() == 0 ? 0 : 1 + font2.measureWidth(after);
         int totalWidth = beforeWidth + currentWidth + afterWidth;
         // These locals hide the width and height fields for the rest of paint.
         int height = font2.lineHeight + 3;
         int width = totalWidth + 4;
         x -= 2;

         // Moves the strip above the field so that it overlaps the field's top row by one pixel.
         y -= height - 1;
         yb = y + 3;

         // The background of the prediction menu
         g.setColor(Palette.colors[96]);
         // Leaves a 1 pixel edge around the strip unfilled.
         g.fillRect(x + 1, y + 1, width - 2, height - 2);

         // The highlighted block in the prediction menu
         if (cycleIndex != -1) {
            g.setColor(Palette.colors[98]);
            // The highlight block starts just after the before segment and spans the current
            // character.
            g.fillRect(x + beforeWidth + 2, y + 2, currentWidth, height - 3);

            g.setColor(Palette.colors[99]);
            font2.drawText(g, current, x + beforeWidth + 3, yb);
         }

         // The text in the prediction menu
         g.setColor(Palette.colors[97]);
         font2.drawText(g, before, x + 3, yb);
         font2.drawText(g, after, x + beforeWidth + currentWidth + 3, yb);
      }

   }

   /**
    * In choice mode only the value changes and the caret keeps its position.
    */
   public void setValue(String newValue) {
      value = newValue;
      if(!choiceMode)
          cursorPos = newValue.length();
   }

   /**
    * Keeps all of a in order and appends each character of b that a lacks. Example: a "abc2", b
    * "cd3" gives "abc2d3".
    */
   private String mergeCharSets(String a, String b) {
      // Utility to merge two strings, without duplicate characters
      StringBuffer sb = new StringBuffer();

      sb.append(a);

      int len = b.length();
      for(int index = 0; index < len; index++) {
         char ch = b.charAt(index);
         if(a.indexOf(ch) == -1)
            sb.append(ch);
      }

      return sb.toString();
   }

   /**
    * Starts from the "nor" table and adds the characters of the InputSettings language that are
    * missing, so the base characters always come first.
    */
   private String getKeyChars(int keyCode) {
      String s = lookupKeyChars(keyCode, "nor");
      String lang = InputSettings.getLanguage();

      if(lang != null) {
         String s2 = lookupKeyChars(keyCode, lang);
         if(s2 != null)
            s = mergeCharSets(s, s2);
      }

      return s;
   }

   /**
    * A language branch returns only for the keys it lists; any other key falls through to the
    * shared table below.
    */
   private String lookupKeyChars(int keyCode, String lang) {
      
      if(lang.equals("deu") || lang.equals("aut")) {
         switch(keyCode) {
            case '6': return "mno\u00f66";
            case '2': return "abc\u00e42";
            case '8': return "tu\u00fcv8";
         }
      } else if(lang.equals("esp")) {
         switch(keyCode) {
            case '2': return "abc\u00e72";
            case '3': return "def\u00e9\u00e83";
            case '6': return "mno\u00f16";
         }
      } else if(lang.equals("prt")) {
         switch(keyCode) {
            case '6': return "mno\u00f1\u00f4\u00f56";
            case '2': return "abc\u00e3\u00e2\u00e72";
            case '3': return "def\u00ea\u00e9\u00e83";
         }
      } else if(lang.equals("nor")) {
         switch(keyCode) {
            case '6': return "mno\u00f8\u00f66";
            case '2': return "abc\u00e5\u00e6\u00e42";
         }
      } else if(lang.equals("den")) {
         switch(keyCode) {
            case '6': return "mno\u00f6\u00f86";
            case '2': return "abc\u00e5\u00e4\u00e62";
            case '9': return "wxyz9";
         }
      } else if(lang.equals("ita")) {
         switch(keyCode) {
            case '6': return "mno\u00f2\u00f36";
            case '2': return "abc\u00e02";
            case '3': return "def\u00e8\u00e93";
         }
      } else if(lang.equals("fra")) {
         switch(keyCode) {
            case '6': return "mno\u00f46";
            case '2': return "abc\u00e2\u00e72";
            case '3': return "de\u00e9\u00e8\u00ea\u00ebf3";
            case '4': return "ghi\u00ef\u00ee4";
            case '8': return "tuv\u00fb\u00fc8";
         }
      } else if(lang.equals("pol")) {
         switch(keyCode) {
            case '6': return "mno\u0144\u00f36";
            case '2': return "abc\u0105\u01072";
            case '3': return "def\u01193";
            case '5': return "jkl\u01425";
            case '7': return "pqrs\u015b7";
            case '9': return "wxyz\u017a\u017c9";
         }
      } else if(lang.equals("bul")) {
         switch(keyCode) {
            case '1': return "1.,-";
            case '2': return "\u0430\u0431\u0432\u04332abc";
            case '3': return "\u0434\u0435\u0436\u04373def";
            case '4': return "\u0438\u0439\u043a\u043b4ghi";
            case '5': return "\u043c\u043d\u043e\u043f5jkl";
            case '6': return "\u0440\u0441\u0442\u04436mno";
            case '7': return "\u0444\u0445\u0446\u04477pqrs";
            case '8': return "\u0448\u0449\u044a\u044b8tuv";
            case '9': return "\u044c\u044d\u044e\u044f9wxyz";
         }
      }

      // Shared table for '2' to '9'; every string ends with its digit, so a long press can find
      // it.
      switch(keyCode) {
         case '2': return "abc\u00e5\u00e42";
         case '3': return "def3";
         case '4': return "ghi4";
         case '5': return "jkl5";
         case '6': return "mno\u00f66";
         case '7': return "pqrs7";
         case '8': return "tuv\u00fc8";
         case '9': return "wxyz9";
      }

      // Any key outside '2' to '9' that no language branch lists yields null, and a null
      // pendingChars makes handleKeyEvent skip character input.
      return null;
   }

   /**
    * Candidates for a full-keyboard character: the "nor" variants first, then the variants of the
    * current language merged in.
    */
   public String getCaseVariantChars(int keyCode) {
      String s = lookupCaseVariantChars(keyCode, "nor");
      String lang = InputSettings.getLanguage();

      if(lang != null) {
         String s2 = lookupCaseVariantChars(keyCode, lang);
         if(s2 != null)
               s = mergeCharSets(s, s2);
      }

      return s;
   }

   /**
    * Never returns null: a key without variants yields just its own character.
    */
   private String lookupCaseVariantChars(int keyCode, String lang)
   {
      Lightpilot.logMessage("BBchars");

      // Default when the language has no entry for this key.
      String localeKeyCode = "" + (char) keyCode;

      if(lang.equals("swe") || lang.equals("fin")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e5\u00e4"; break;
            case 'A': localeKeyCode = "A\u00c5\u00c4"; break;
            case 'o': localeKeyCode = "o\u00f6"; break;
            case 'O': localeKeyCode = "O\u00d6"; break;
         }
      } else if(lang.equals("deu") || lang.equals("aut")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e4"; break;
            case 'A': localeKeyCode = "A\u00c4"; break;
            case 'o': localeKeyCode = "o\u00f6"; break;
            case 'O': localeKeyCode = "O\u00d6"; break;
            case 'u': localeKeyCode = "u\u00fc"; break;
            case 'U': localeKeyCode = "U\u00dc"; break;
         }
      } else if(lang.equals("esp")) {
         Lightpilot.logMessage("esp");
         switch(keyCode) {
            case 'c': localeKeyCode = "c\u00e7"; break;
            case 'C': localeKeyCode = "C\u00c7"; break;
            case 'e': localeKeyCode = "e\u00e9\u00e8"; break;
            case 'E': localeKeyCode = "E\u00c9\u00c8"; break;
            case 'n': localeKeyCode = "n\u00f1"; break;
            case 'N': localeKeyCode = "N\u00d1"; break;
         }
      } else if(lang.equals("prt")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e3\u00e2"; break;
            case 'A': localeKeyCode = "A\u00c3\u00c2"; break;
            case 'c': localeKeyCode = "c\u00e7"; break;
            case 'C': localeKeyCode = "C\u00c7"; break;
            case 'e': localeKeyCode = "e\u00ea\u00e9\u00e8"; break;
            case 'E': localeKeyCode = "E\u00ca\u00c9\u00c8"; break;
            case 'n': localeKeyCode = "n\u00f1"; break;
            case 'N': localeKeyCode = "N\u00d1"; break;
            case 'o': localeKeyCode = "o\u00f4\u00f5"; break;
            case 'O': localeKeyCode = "O\u00d4\u00d5"; break;
         }
      } else if(lang.equals("nor")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e5\u00e6\u00e4"; break;
            case 'A': localeKeyCode = "A\u00c5\u00c6\u00c4"; break;
            case 'o': localeKeyCode = "o\u00f8\u00f6"; break;
            case 'O': localeKeyCode = "O\u00d8\u00d6"; break;
         }
      } else if(lang.equals("den")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e5\u00e4\u00e6"; break;
            case 'A': localeKeyCode = "A\u00c5\u00c4\u00c6"; break;
            case 'o': localeKeyCode = "o\u00f6\u00f8"; break;
            case 'O': localeKeyCode = "O\u00d6\u00d8"; break;
         }
      } else if(lang.equals("ita")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e0"; break;
            case 'A': localeKeyCode = "A\u00c0"; break;
            case 'e': localeKeyCode = "e\u00e9\u00e8"; break;
            case 'E': localeKeyCode = "E\u00c9\u00c8"; break;
            case 'o': localeKeyCode = "o\u00f2\u00f3"; break;
            case 'O': localeKeyCode = "O\u00d2\u00d3"; break;
         }
      } else if(lang.equals("fra")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e2"; break;
            case 'A': localeKeyCode = "A\u00c2"; break;
            case 'c': localeKeyCode = "c\u00e7"; break;
            case 'C': localeKeyCode = "C\u00c7"; break;
            case 'e': localeKeyCode = "e\u00ea\u00e9\u00e8\u00eb"; break;
            case 'E': localeKeyCode = "E\u00ca\u00c9\u00c8\u00cb"; break;
            case 'o': localeKeyCode = "o\u00f4"; break;
            case 'O': localeKeyCode = "O\u00d4"; break;
            case 'u': localeKeyCode = "u\u00fb\u00fc"; break;
            case 'U': localeKeyCode = "U\u00db\u00dc"; break;
         }
      } else if(lang.equals("pol")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u0105"; break;
            case 'A': localeKeyCode = "A\u0104"; break;
            case 'c': localeKeyCode = "c\u0107"; break;
            case 'C': localeKeyCode = "C\u0106"; break;
            case 'e': localeKeyCode = "e\u0119"; break;
            case 'E': localeKeyCode = "E\u0118"; break;
            case 'l': localeKeyCode = "l\u0142"; break;
            case 'L': localeKeyCode = "L\u0141"; break;
            case 'n': localeKeyCode = "n\u0144"; break;
            case 'N': localeKeyCode = "N\u0143"; break;
            case 'o': localeKeyCode = "o\u00f3"; break;
            case 'O': localeKeyCode = "O\u00d3"; break;
            case 's': localeKeyCode = "s\u015b"; break;
            case 'S': localeKeyCode = "S\u015a"; break;
            case 'z': localeKeyCode = "z\u017a\u017c"; break;
            case 'Z': localeKeyCode = "Z\u0179\u017b"; break;
         }
      } else if(lang.equals("bul")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u0430"; break;
            case 'A': localeKeyCode = "A\u0410"; break;
            case 'b': localeKeyCode = "b\u0431"; break;
            case 'B': localeKeyCode = "B\u0411"; break;
            case 'c': localeKeyCode = "c\u0446"; break;
            case 'C': localeKeyCode = "C\u0426"; break;
            case 'd': localeKeyCode = "d\u0434"; break;
            case 'D': localeKeyCode = "D\u0414"; break;
            case 'e': localeKeyCode = "e\u0435"; break;
            case 'E': localeKeyCode = "E\u0415"; break;
            case 'f': localeKeyCode = "f\u0444"; break;
            case 'F': localeKeyCode = "F\u0424"; break;
            case 'g': localeKeyCode = "g\u0433"; break;
            case 'G': localeKeyCode = "G\u0413"; break;
            case 'h': localeKeyCode = "h\u0445"; break;
            case 'H': localeKeyCode = "H\u0425"; break;
            case 'i': localeKeyCode = "i\u0438"; break;
            case 'I': localeKeyCode = "I\u0418"; break;
            case 'j': localeKeyCode = "j\u0439"; break;
            case 'J': localeKeyCode = "J\u0419"; break;
            case 'k': localeKeyCode = "k\u043a"; break;
            case 'K': localeKeyCode = "K\u041a"; break;
            case 'l': localeKeyCode = "l\u043b"; break;
            case 'L': localeKeyCode = "L\u041b"; break;
            case 'm': localeKeyCode = "m\u043c"; break;
            case 'M': localeKeyCode = "M\u041c"; break;
            case 'n': localeKeyCode = "n\u043d"; break;
            case 'N': localeKeyCode = "N\u041d"; break;
            case 'o': localeKeyCode = "o\u043e"; break;
            case 'O': localeKeyCode = "O\u041e"; break;
            case 'p': localeKeyCode = "p\u043f"; break;
            case 'P': localeKeyCode = "P\u041f"; break;
            case 'q': localeKeyCode = "q\u044f"; break;
            case 'Q': localeKeyCode = "Q\u042f"; break;
            case 'r': localeKeyCode = "r\u0440"; break;
            case 'R': localeKeyCode = "R\u0420"; break;
            case 's': localeKeyCode = "s\u0441"; break;
            case 'S': localeKeyCode = "S\u0421"; break;
            case 't': localeKeyCode = "t\u0442"; break;
            case 'T': localeKeyCode = "T\u0422"; break;
            case 'u': localeKeyCode = "u\u0443"; break;
            case 'U': localeKeyCode = "U\u0423"; break;
            case 'v': localeKeyCode = "v\u0436"; break;
            case 'V': localeKeyCode = "V\u0416"; break;
            case 'w': localeKeyCode = "w\u0432"; break;
            case 'W': localeKeyCode = "W\u0412"; break;
            case 'x': localeKeyCode = "x\u044c"; break;
            case 'X': localeKeyCode = "X\u042c"; break;
            case 'y': localeKeyCode = "y\u044a"; break;
            case 'Y': localeKeyCode = "Y\u042a"; break;
            case 'z': localeKeyCode = "z\u0437"; break;
            case 'Z': localeKeyCode = "Z\u0417"; break;
         }
      } else if(lang.equals("gre")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u03b1"; break;
            case 'A': localeKeyCode = "A\u0391"; break;
            case 'b': localeKeyCode = "b\u03b2"; break;
            case 'B': localeKeyCode = "B\u0392"; break;
            case 'c': localeKeyCode = "c\u03c8"; break;
            case 'C': localeKeyCode = "C\u03a8"; break;
            case 'd': localeKeyCode = "d\u03b4"; break;
            case 'D': localeKeyCode = "D\u0394"; break;
            case 'e': localeKeyCode = "e\u03b5"; break;
            case 'E': localeKeyCode = "E\u0395"; break;
            case 'f': localeKeyCode = "f\u03c6"; break;
            case 'F': localeKeyCode = "F\u03a6"; break;
            case 'g': localeKeyCode = "g\u03b3"; break;
            case 'G': localeKeyCode = "G\u0393"; break;
            case 'h': localeKeyCode = "h\u03b7"; break;
            case 'H': localeKeyCode = "H\u0397"; break;
            case 'i': localeKeyCode = "i\u03b9"; break;
            case 'I': localeKeyCode = "I\u0399"; break;
            case 'j': localeKeyCode = "j\u03be"; break;
            case 'J': localeKeyCode = "J\u039e"; break;
            case 'k': localeKeyCode = "k\u03ba"; break;
            case 'K': localeKeyCode = "K\u039a"; break;
            case 'l': localeKeyCode = "l\u03bb"; break;
            case 'L': localeKeyCode = "L\u039b8"; break;
            case 'm': localeKeyCode = "m\u03bc"; break;
            case 'M': localeKeyCode = "M\u039c"; break;
            case 'n': localeKeyCode = "n\u03bd"; break;
            case 'N': localeKeyCode = "N\u039d"; break;
            case 'o': localeKeyCode = "o\u03bf"; break;
            case 'O': localeKeyCode = "O\u039f"; break;
            case 'p': localeKeyCode = "p\u03c0"; break;
            case 'P': localeKeyCode = "P\u03a0"; break;
            case 'r': localeKeyCode = "r\u03c1"; break;
            case 'R': localeKeyCode = "R\u03a1"; break;
            case 's': localeKeyCode = "s\u03c3"; break;
            case 'S': localeKeyCode = "S\u03a3"; break;
            case 't': localeKeyCode = "t\u03c4"; break;
            case 'T': localeKeyCode = "T\u03a4"; break;
            case 'u': localeKeyCode = "u\u03b8"; break;
            case 'U': localeKeyCode = "U\u0398"; break;
            case 'v': localeKeyCode = "v\u03c8"; break;
            case 'V': localeKeyCode = "V\u03a9"; break;
            case 'w': localeKeyCode = "w\u03c2"; break;
            case 'x': localeKeyCode = "x\u03c7"; break;
            case 'X': localeKeyCode = "X\u03a7"; break;
            case 'y': localeKeyCode = "y\u03c5"; break;
            case 'Y': localeKeyCode = "Y\u03a5"; break;
            case 'z': localeKeyCode = "z\u03b6"; break;
            case 'Z': localeKeyCode = "Z\u0396"; break;
         }
      } else if(lang.equals("est")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u00e4"; break;
            case 'A': localeKeyCode = "A\u00c4"; break;
            case 'o': localeKeyCode = "o\u00f6\u00f5"; break;
            case 'O': localeKeyCode = "O\u00d6\u00d5"; break;
            case 'u': localeKeyCode = "u\u00fc"; break;
            case 'U': localeKeyCode = "U\u00dc"; break;
         }
      } else if(lang.equals("lva")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u0101"; break;
            case 'A': localeKeyCode = "A\u0100"; break;
            case 'c': localeKeyCode = "c\u010d"; break;
            case 'C': localeKeyCode = "C\u010c"; break;
            case 'e': localeKeyCode = "e\u0113"; break;
            case 'E': localeKeyCode = "E\u0112"; break;
            case 'i': localeKeyCode = "i\u012b"; break;
            case 'I': localeKeyCode = "I\u012a"; break;
            case 'k': localeKeyCode = "k\u0137"; break;
            case 'K': localeKeyCode = "K\u0136"; break;
            case 'l': localeKeyCode = "l\u013c"; break;
            case 'L': localeKeyCode = "L\u013b"; break;
            case 'n': localeKeyCode = "n\u0146"; break;
            case 'N': localeKeyCode = "N\u0145"; break;
            case 's': localeKeyCode = "s\u0161"; break;
            case 'S': localeKeyCode = "S\u0160"; break;
            case 'u': localeKeyCode = "u\u016b"; break;
            case 'U': localeKeyCode = "U\u016a"; break;
            case 'z': localeKeyCode = "z\u017e"; break;
            case 'Z': localeKeyCode = "Z\u017d"; break;
         }
      } else if(lang.equals("ltu")) {
         switch(keyCode) {
            case 'a': localeKeyCode = "a\u0105"; break;
            case 'A': localeKeyCode = "A\u0104"; break;
            case 'c': localeKeyCode = "c\u010d"; break;
            case 'C': localeKeyCode = "C\u010c"; break;
            case 'e': localeKeyCode = "e\u0119\u0117"; break;
            case 'E': localeKeyCode = "E\u0118\u0116"; break;
            case 'i': localeKeyCode = "i\u012f"; break;
            case 'I': localeKeyCode = "I\u012e"; break;
            case 's': localeKeyCode = "s\u0161"; break;
            case 'S': localeKeyCode = "S\u0160"; break;
            case 'u': localeKeyCode = "u\u0173\u016b"; break;
            case 'U': localeKeyCode = "U\u0172\u016a"; break;
            case 'z': localeKeyCode = "z\u017e"; break;
            case 'Z': localeKeyCode = "Z\u017d"; break;
         }
      }

      // Example: with lang "fra" and key 'x' no case matches, so the result is "x".
      return localeKeyCode;
   } 

   // Extended (full keyboard) input is not enabled.
   private boolean isExtendedInput() {
      return false;
   }

   /**
    * Plain key presses never count as long presses; only onCommand replays a key with longpress
    * true.
    */
   public boolean handleKey(int keyCode, boolean repeat) {
      return handleKeyEvent(keyCode, repeat, false);
   }

   /**
    * Works in two steps: first pendingChars is chosen from the key and mode, then one branch
    * handles navigation, mode switching, character input or deletion. Returns true when the key
    * was consumed as navigation or a mode switch.
    */
   public boolean handleKeyEvent(int keyCode, boolean repeat, boolean longpress) {
      System.out.println("keyPressed " + keyCode + " repeated=" + repeat + " isLongPress=" + longpress);
      // Key that switches modes; with extended input this becomes 1000, which takes the star key
      // out of mode switching.
      int starKey = '*';
      // The previous candidates, kept to learn whether the mode label was on screen and whether a
      // left or right move must first clear a pending key.
      String oldchars = pendingChars;

      /// 1) Assign pendingChars depending on current key ///
      if (inputMode == INPUT_123) {
         // The pendingChars string contain the selectable chars, where the 
         // current char is pendingChars.charAt(cycleIndex)
         switch (keyCode) {
         case '*': pendingChars = null;       break;
         // In digit mode only 0, 1 and # offer more than one character.
         case '0': pendingChars = "0+";       break;
         case '1': pendingChars = "1.,-";     break;
         case '#': pendingChars = " ";        break;

         // Don't allow scanning through numbers
         case '2': pendingChars = "2";        break;
         case '3': pendingChars = "3";        break;
         case '4': pendingChars = "4";        break;
         case '5': pendingChars = "5";        break;
         case '6': pendingChars = "6";        break;
         case '7': pendingChars = "7";        break;
         case '8': pendingChars = "8";        break;
         case '9': pendingChars = "9";        break;

         default: pendingChars = null;        break;
         }

      } else {
         switch(keyCode) {
         // In letter modes key 1 cycles through punctuation, ending in its digit.
         case '1': pendingChars = ".,-?!@:;'/()1";   break;
         case '0': pendingChars = "+0";       break;
         case '*': pendingChars = null;       break;
         case '#': pendingChars = " ";        break;
         // Keys 2 to 9 use the language tables; other keys give null, except for the few the "bul"
         // table lists.
         default: pendingChars = getKeyChars(keyCode);   break;
         }
      }

      // Override pendingChars in extended mode
      if(isExtendedInput()) {
         // The override runs only when isExtendedInput returns true.
         starKey = 1000;
         if(keyCode >= 32 && keyCode <= 255 || keyCode == '\u20ac')
            pendingChars = getCaseVariantChars(keyCode);
      }

      /// 2) Handle navigation, mode switching or character input ///
      if (keyCode == Canvas.FIRE) {
         // FIRE ends any pending mode state and opens the popup only when it has more than one
         // item.
         awaitingCommit = false;
         if(popup != null && popup.getItemCount() > 1) {
            openPopup();
         }
         return true;
      } else if (keyCode == Canvas.RIGHT && !choiceMode ) {
         awaitingCommit = false;
         // Moving the caret ends the cycle, so the next press of the same key inserts a new
         // character instead of replacing.
         if (oldchars != null) {
            resetPending();
            requestRepaint();
         }

         // The caret stops at the end of the text; the key counts as handled even then.
         if(cursorPos < getText().length()) {
            cursorPos++;
            requestRepaint();
         }
         return true;
      } else if (keyCode == Canvas.LEFT && !choiceMode) {
         awaitingCommit = false;
         if (oldchars != null) {
            resetPending();
            requestRepaint();
         }

         // At position 0 the key is reported as not handled.
         if(cursorPos > 0) {
            cursorPos--;
            requestRepaint();
            return true;
         } else
            return false;

      } else if (keyCode == starKey && enabled && !choiceMode) {
         // A second star press while the mode label is shown switches to the next mode
         boolean firstStar = getModeLabel(inputMode).equals(oldchars);

         // The first star press only shows the current mode's label; a press while that label is
         // pending moves on to the next mode, wrapping from 3 to 0.
         if (firstStar)
            inputMode = inputMode == INPUT_123 ? INPUT_Abc : inputMode + 1;

         // No 903 timeout is scheduled and any pending one is cancelled, so the label stays until
         // another key arrives.
         awaitingCommit = true;
         lastKeyCode = keyCode;
         pendingChars = getModeLabel(inputMode);
         cycleIndex = -1;
         Lightpilot.dispatcher.cancel(this, (short) 903);
         requestRepaint();
         return true;
      } else if(!choiceMode && pendingChars != null && !repeat) {
         // Toggle between the alternative characters with subsequent
         // pushes of the same key
         boolean replace = true;
         // A press counts as a repeat only if it matches lastKeyCode; timeouts, caret moves and
         // resetPending set that to 0, so a repeat always follows an insertion that moved the
         // caret forward.
         String text = getText();
         if(keyCode == lastKeyCode) {
            replace = false;
            int len = pendingChars.length();

            // A long press jumps to the first digit among the candidates; if there is none,
            // cycleIndex is left as it was.
            if(longpress && len > 0) {
               // Select the first digit
               for(int g = 0; g < len; g++) {
                  if(Character.isDigit(pendingChars.charAt(g))) {
                     cycleIndex = g;
                     break;
                  }
               }
            } else {
               // Wraps to the first candidate. Example: with "1.,-" the presses give 1, ., ,, -
               // and then 1 again.
               cycleIndex = cycleIndex >= len - 1 ? 0 : cycleIndex + 1;
            }

         } else {
            // New key: reset the previous selection
            if (cycleIndex != -1) {
               awaitingCommit = false;
            }
            // Any other key starts at the first candidate; if the mode label was showing,
            // cycleIndex is -1 and awaitingCommit stays set, so the letter is capitalised.
            cycleIndex = 0;
         }

         lastKeyCode = keyCode;
         // Change case at the start of the text, after a mode switch, after a space
         // (with autoCapitalize) or in ABC mode
         if ((inputMode == INPUT_Abc && (cursorPos == 0 || 
                  (cursorPos==1 && !replace) || awaitingCommit)) ||
             (inputMode == INPUT_Abc && autoCapitalize && cursorPos > 0 && 
         text.charAt(cursorPos - (replace ? 1 : 2)) == ' ') || 
         inputMode == INPUT_ABC) {
            // Example of the space rule: text "Hi " with the caret at 3 checks index 2 on a new
            // key; on a repeat the caret is at 4, minus 2 is again index 2, so the cycled letter
            // stays upper-case.
            pendingChars = MathUtil.toUpperCaseLocale(pendingChars);
         }
         // Typing clears any word kept in InputSettings.pendingWord.
         InputSettings.pendingWord = null;

         // Insert or replace the character at the cursor with the current one in pendingChars
         String left = text.substring(0, replace ? cursorPos : cursorPos - 1);
         // A repeat drops the character before the caret and puts the new candidate in its place;
         // a new key inserts at the caret.
         String right = text.substring(cursorPos);
         char ch = pendingChars.charAt(cycleIndex);
         value = left + ch + right;
         // Only an insertion moves the caret; a replacement keeps it after the replaced character.
         if(replace) cursorPos++;

         // The pendingChars will be cleared on timeout
         if(pendingChars.length() == 1) {
            // With a single candidate there is nothing to cycle, so the key is finished at once
            // and the next press inserts anew.
            resetPending();
         } else {
            // onCommand(903) either clears the pending characters or, once more than 800 ms
            // have passed since Lightpilot.keyPressTime, replays lastKeyCode as a long press.
            Lightpilot.dispatcher.cancel(this, (short) 903);
            // Each press restarts the 800 ms timer, so cycling may go on for as long as presses
            // come less than 800 ms apart.
            Lightpilot.dispatcher.schedule(800L, (short) 903, this);
         }
         requestRepaint();
         return false;
        
      } else if (keyCode == 268435206 && !choiceMode && !repeat) {
         // Delete key: a long press clears the field
         awaitingCommit = false;

         // A long press arrives through onCommand: the 903 timer set below replays this key once
         // it has been held for over 800 ms, which empties the field.
         if (longpress) {
            setValue("");
         } else if (cursorPos > 0) {
            resetPending();
            lastKeyCode = keyCode;

            String text = getText();

            // Removes the character before the caret. Example: "abc" with the caret at 2 becomes
            // "ac" with the caret at 1.
            String left = text.substring(0, cursorPos - 1);
            String right = text.substring(cursorPos);
            value = left + right;
            cursorPos--;

            InputSettings.setDirty(false);

            Lightpilot.dispatcher.cancel(this, (short) 903);
            // Starts the timer that lets a held delete key turn into a long press.
            Lightpilot.dispatcher.schedule(800L, (short) 903, this);
         }
         return false;
      }

      return false;
   }

   public void onCommand(short command) {
      // Command 903 comes from the timer set in handleKeyEvent; every other command goes to the
      // superclass.
      if(command == 903) {

         // Any expiry of the timer ends the state that capitalises the next letter.
         awaitingCommit = false;

         // A Lightpilot.keyPressTime of 0 never triggers the long-press replay.
         if(Lightpilot.keyPressTime != 0L && (System.currentTimeMillis() - Lightpilot.keyPressTime) > 
               800L) {
            // More than 800 ms since Lightpilot.keyPressTime: repeat the last key as a long press
            handleKeyEvent(lastKeyCode, false, true);
            // The replayed call may itself schedule another 903.
            requestRepaint();

         } else {
            // Discard the pending characters
            if(pendingChars != null) {
               // Once the candidates are dropped, the next press of the same key inserts a new
               // character.
               resetPending();
               if(focused) requestRepaint();
            }
         }
      } else {
         // Commands other than 903 are handed to super.handleCommand.
         super.handleCommand(command);
      }
   }

   /**
    * Also sets lastKeyCode to 0 so the next key is never taken as a repeat.
    */
   private void resetPending() {
      pendingChars = null;
      cycleIndex = 0;
      lastKeyCode = 0;
   }

   /**
    * Sets cycleIndex to -1 so a strip shown on entry has no highlighted candidate, and clears any
    * capitalisation state left from before.
    */
   public void gainFocus(int index) {
      if(!isExtendedInput()) {
         awaitingCommit = false;
         cycleIndex = -1;
      }

      super.gainFocus(index);
   }

   public void forwardEvent(RequestLoader sender, int key, int intValue,
         Object objectValue) {

   }

   public void onEvent(RequestLoader sender, int intValue, Object objectValue) {
   }

   /**
    * Drops pending candidates so no strip or cycle carries over once focus moves away.
    */
   public void loseFocus() {
      resetPending();
      super.loseFocus();
   }

   /**
    * The returned text doubles as pendingChars after a star press; handleKeyEvent compares it with
    * the old pendingChars to tell whether the label is showing.
    */
   private String getModeLabel(int modeIndex) {

      switch(modeIndex) {
         case INPUT_Abc: return "Abc";
         case INPUT_ABC: return "ABC";
         case INPUT_abc: return "abc";
         case INPUT_123: return "123";
         default: return null;
      }
   }

}
