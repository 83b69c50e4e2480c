package se.pridatra.lp.gui;

/**
 * The fonts and layout sizes read by the forms: the same objects and values as the WidgetScreen
 * statics, filled once by Lightpilot.initLayout() before any screen is created.
 */
public final class FontRenderer {
   /** Small plain font: details, footers and hints. */
   public static TextRenderer smallFont;
   /** Medium plain font: body text. */
   public static TextRenderer bodyFont;
   /** Medium bold font: labels, captions and titles. */
   public static TextRenderer labelFont;
   /** Large bold font: turn instructions and large readings. */
   public static TextRenderer largeFont;

   /** Height of an edit field. */
   public static int fieldHeight;
   /** Height of a choice field. */
   public static int choiceHeight;
   /** Height of a button. */
   public static int buttonHeight;
   /** Height of a slider or list row. */
   public static int rowHeight;
   /** Height of a check box row. */
   public static int checkBoxHeight;
   /** Width kept free at the right for the scroll bar. */
   public static int scrollbarWidth;
}
