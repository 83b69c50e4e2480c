package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Settings;

/**
 * Runs the action left over from the last session. The only one is the saved route
 * (Settings.savedRoute, its last element the goal), which MainMenu's command 76 resumes.
 */
public class PendingActionHandler {

    /**
     * Resumes navigation along the saved destinations. data is the saved route type; without it
     * the route type from the navigation settings is used.
     */
    public static void handle(Object action, Object data) {
        // A missing, non-Vector or empty route leaves nothing to resume.
        if (!(action instanceof Vector) || ((Vector) action).size() == 0) {
            return;
        }
        // Any data that is not an Integer, including null, falls back to Settings.routeType.
        int mode = (data instanceof Integer) ? ((Integer) data).intValue() : Settings.routeType;
        GpsWaitScreen.startRoute((Vector) action, mode);
    }
}
