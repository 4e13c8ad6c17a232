/*
 * Compares the current thread with the main Looper's thread and, on a match, passes a fixed
 * message to a call in the crashlytics package.
 */
package music.acsllc.musicplayer.utils;

import android.os.Looper;

public class MainThreadGuard {
    public static void assertNotOnMainThread() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            com.crashlytics.android.c.l.e().a("ThreadUtils ensureNotOnMainThread() failed");
        }
    }
}
