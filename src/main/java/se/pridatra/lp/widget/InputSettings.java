package se.pridatra.lp.widget;

import se.pridatra.lp.Settings;

/**
 * Text input options shared by the edit fields.
 */
public class InputSettings {
   /** Word being built by predictive input; null when none. */
   public static String pendingWord = null;

   /** True when the text was changed since the last predictive lookup. */
   private static boolean dirty = false;

   /**
    * True while predictive input has a word pending; the focused field is then drawn in the
    * predictive colours.
    */
   public static boolean isPredictive() {
      // Only null ends predictive mode; an empty pendingWord still counts as a word pending.
      return pendingWord != null;
   }

   /**
    * Returns the code of the country chosen for searches (for example "deu" or "swe"), whose
    * characters are added to the multi-tap keys; null for the base set only.
    */
   public static String getLanguage() {
      // Reads Settings.countryCode on every call, so a changed country shows at the next call
      // without a restart.
      return Settings.countryCode;
   }

   public static void setDirty(boolean changed) {
      dirty = changed;
   }
}
