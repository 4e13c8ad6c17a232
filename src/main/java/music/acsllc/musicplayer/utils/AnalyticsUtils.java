package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.util.Log;

/**
 * Analytics events and page views, logged locally: the analytics service itself is not part of
 * this build. A category names the screen or feature, an action what happened there.
 */
public class AnalyticsUtils {
    private static final String TAG = "Analytics";

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, "event " + category + " / " + action);
    }

    /**
     * counted marks events that feed a rate (starts against successes, errors).
     */
    public static void logEventFull(Context context, String category, String action, boolean counted) {
        Log.i(TAG, "event " + category + " / " + action + (counted ? " [counted]" : ""));
    }

    /**
     * Failures of an action (playback errors); logged at warning level.
     */
    public static void logActionEvent(Context context, String category, String action) {
        Log.w(TAG, "action " + category + " / " + action);
    }

    public static void logPageView(Context context, String page) {
        Log.i(TAG, "page " + page);
    }
}
