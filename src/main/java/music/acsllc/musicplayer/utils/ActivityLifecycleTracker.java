/*
 * Tracks whether any activity of the app is on screen and whether the player is in the foreground,
 * and tells registered listeners when either state flips. Activity state comes from the
 * Application lifecycle callbacks installed by register. A pause only counts as going to the
 * background after a 500 ms delay, and a resume inside that window cancels it, so moving between
 * activities raises no event. Player state is driven by explicit playerResumed and playerPaused
 * calls and changes at once. One shared instance holds all flags, the last resumed activity and
 * the listener list.
 */
package music.acsllc.musicplayer.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ActivityLifecycleTracker {


    /**
     * Listeners are called in insertion order; a listener added twice is called twice per event.
     */
    private List<LifecycleListener> listeners = new LinkedList<>();
    /**
     * Built with the no-argument Handler constructor, so delayed pause checks run on the looper of
     * the thread that first calls getInstance.
     */
    private final DelayHandler handler = new DelayHandler();
    /**
     * Holds the one queued background check so that a later pause or resume can cancel it; null
     * when none is queued.
     */
    private Runnable activityPendingRunnable;
    private Runnable playerPendingRunnable;

    /**
     * Weak, so the tracker does not keep a finished activity alive; get() can return null once it
     * is collected.
     */
    private WeakReference<Activity> resumedActivity;
    private boolean activityForeground = false;
    /**
     * Starts true so the app counts as paused and in the background until the first resume.
     */
    private boolean activityPaused = true;
    private boolean playerForeground = false;
    private boolean playerPaused = true;

    private ActivityLifecycleTracker() {
    }
    public static ActivityLifecycleTracker getInstance() {
        return InstanceHolder.instance;
    }

    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new
            Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Runs before the reference below is replaced, so a listener calling
            // getResumedActivity inside onForeground still gets the previous activity, or null on
            // the first start.
            updateForegroundState();
            resumedActivity = new WeakReference<>(activity);
        }

        // Cancelling the queued check is what absorbs a pause/resume pair: A pauses at 0 ms, B
        // resumes at 100 ms, the 500 ms check is removed, and activityForeground is already true,
        // so no event fires.
        private void updateForegroundState() {
            if (activityPendingRunnable != null) {
                handler.removeCallbacks(activityPendingRunnable);
                activityPendingRunnable = null;
            }
            activityPaused = false;
            boolean fromBg = !activityForeground;
            activityForeground = true;
            if (fromBg) {
                Log.d("ActivityLifecycleHelper", "Enter foreground");
                notifyForeground();
            } else {
                Log.d("ActivityLifecycleHelper", "Still foreground(Resume)");
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            schedulePauseCheck();
        }

        private void schedulePauseCheck() {
            activityPaused = true;
            if (activityPendingRunnable != null) {
                handler.removeCallbacks(activityPendingRunnable);
                activityPendingRunnable = null;
            }
            // If no resume arrives within 500 ms, both flags still read foreground and paused, so
            // the state flips to background and listeners get onBackground once.
            handler.postDelayed(activityPendingRunnable = () -> {
                if (activityForeground && activityPaused) {
                    activityForeground = false;
                    Log.d("ActivityLifecycleHelper", "Enter background");
                    notifyBackground();
                } else {
                    Log.d("ActivityLifecycleHelper", "still foreground(Pause)");
                }
            }, 500);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Activity tracking starts only after this is called with the application.
     */
    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Returns null both before any resume and after the stored activity has been
     * garbage-collected.
     */
    public Activity getResumedActivity() {
        if (resumedActivity == null) {
            return null;
        }
        return resumedActivity.get();
    }



    // Returns true while an activity is in the foreground.
    public boolean isInForeground() {
        // Stays true for up to 500 ms after the last activity pause, until the delayed check runs.
        return activityForeground;
    }

    /**
     * Only the first call after a pause notifies onPlayerForeground; repeated calls just log.
     */
    public void playerResumed() {
        if (playerPendingRunnable != null) {
            handler.removeCallbacks(playerPendingRunnable);
            playerPendingRunnable = null;
        }
        playerPaused = false;
        boolean fromBg = !playerForeground;
        playerForeground = true;
        if (fromBg) {
            Log.d("ActivityLifecycleHelper", "Player Enter foreground");
            notifyPlayerForeground();
        } else {
            Log.d("ActivityLifecycleHelper", "Player Still foreground(Resume)");
        }
    }

    /**
     * Unlike the activity path there is no delay: the first call after a resume notifies
     * onPlayerBackground at once, and later calls only log because playerForeground is already
     * false.
     */
    public void playerPaused() {
        playerPaused = true;
        if (playerForeground && playerPaused) {
            playerForeground = false;
            Log.d("ActivityLifecycleHelper", "Player Enter background");
            notifyPlayerBackground();
        } else {
            Log.d("ActivityLifecycleHelper", "Player still foreground(Pause)");
        }
    }






    private void notifyPlayerBackground() {
        for (LifecycleListener listener: listeners) {
            listener.onPlayerBackground();
        }
    }

    private void notifyPlayerForeground() {
        for (LifecycleListener listener: listeners) {
            listener.onPlayerForeground();
        }
    }

    private void notifyBackground() {
        for (LifecycleListener listener: listeners) {
            listener.onBackground();
        }
    }

    private void notifyForeground() {
        for (LifecycleListener listener: listeners) {
            listener.onForeground();
        }
    }

    /**
     * Null is ignored; duplicates are not checked, so the same listener can be stored more than
     * once.
     */
    public void addListener(LifecycleListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Null is ignored; List.remove drops only the first matching occurrence.
     */
    public void removeListener(LifecycleListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }




    /**
     * The JVM initialises this holder, and so the single instance, on the first getInstance call
     * and only once.
     */
    private static final class InstanceHolder {
        private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();
    }

    public interface LifecycleListener {
        void onPlayerBackground();

        void onPlayerForeground();

        void onBackground();

        void onForeground();
    }


    /**
     * Adds no behaviour to Handler; it is used only for postDelayed and removeCallbacks.
     */
    private static class DelayHandler extends Handler {

    }

}
