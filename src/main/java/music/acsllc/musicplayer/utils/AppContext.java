/*
 * Holds one process-wide Context. The first init call wins and later calls are ignored.
 * getInstance throws IllegalStateException until init has run, so init must come before any
 * lookup.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;

public class AppContext {
    private final Context context;

    private static AppContext instance;

    private AppContext(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new AppContext(context);
        }
    }

    public static AppContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }

        return instance;
    }

    public Context getContext() {
        return context;
    }
}
