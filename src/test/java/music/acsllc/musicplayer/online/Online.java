package music.acsllc.musicplayer.online;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import host.AppDriver;
import host.ChartServer;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.youtube.database.AppDatabase;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

/** The online part's steps as a user takes them, shared by the online job tests. */
final class Online {
    private Online() {
    }

    /**
     * A new device and a new process: the sample songs, the chart stand-in server, and none of the
     * online singletons (player, queue, local database) an earlier test left behind.
     */
    static ChartServer device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        new AppPreferences(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
        AppContext.init(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(YoutubePlayerManager.getInstance(), "queue", null);
        ReflectionHelpers.setStaticField(Class.forName("music.acsllc.musicplayer.youtube.playback.PlaybackQueue"), "instance", null);
        ReflectionHelpers.setField(AppDatabase.getInstance(), "database", null);
        ReflectionHelpers.setField(DataManager.getInstance(), "legacyDatabase", null);
        return ChartServer.shared();
    }

    /** The process ends: the online player lets go of the device (receivers, media session). */
    static void end() {
        YoutubePlayerManager.getInstance().release();
    }

    /** Launches the app and waits for the Online tab, which is the first page. */
    static MainActivity launch() {
        MainActivity main = AppDriver.launch();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Recommended"), 10000);
        return main;
    }

    /** Taps the chart or genre tile of the Online tab and waits for its track list. */
    static void open(MainActivity main, String tile, String firstTrack) {
        tap(AppDriver.viewWithText(main, tile));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(firstTrack), 10000);
    }

    /** Taps the row of a track; the first time the app asks for the overlay permission, which the user grants. */
    static void play(MainActivity main, String track) {
        tap(AppDriver.viewWithText(main, track));
        AppDriver.idle();
        if (!android.provider.Settings.canDrawOverlays(main)) {
            tap(dialogView(main.getString(R.string.allow)));
            shadowOf(main).getNextStartedActivity();
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            tap(AppDriver.viewWithText(main, track));
            AppDriver.idle();
        }
        deliver(main);
    }

    /** Hands the activity the app started to the running MainActivity, as the system does for SINGLE_TOP. */
    static void deliver(MainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            new Instrumentation().callActivityOnNewIntent(main, next);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            AppDriver.idle();
        }
    }

    /** Lets the device clock run, a second at a time, until the condition holds; fails after maxSeconds. */
    static void clockUntil(BooleanSupplier condition, int maxSeconds) {
        for (int i = 0; i < maxSeconds && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        AppDriver.waitFor(condition, 5000);
    }

    /** Lets the device clock run for this many seconds. */
    static void clock(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        AppDriver.idle();
    }

    /** Taps the view or, as a finger does, the nearest enclosing view that listens for taps. */
    static void tap(View view) {
        if (view == null) throw new AssertionError("nothing to tap");
        while (!view.hasOnClickListeners() && !view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle();
    }

    /** The view showing this text in the dialog on top, or null. */
    static View dialogView(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), text);
    }

    static String playing() {
        return YoutubePlayerManager.getInstance().isPlaying() ? YoutubePlayerManager.getInstance().getCurrentTrack().getTitle() : null;
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
