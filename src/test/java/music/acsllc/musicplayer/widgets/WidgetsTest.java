/*
 * Places each home-screen widget through the shadowed AppWidgetManager, runs the drawing work the
 * app enqueues, and checks what the hosted views show and what their taps start or change.
 * HomeScreen turns an update addressed by provider into an update of every placed id. Jobs records
 * each enqueued JobWorkItem so that runJobs can pass it to the service's onHandleWork on a worker
 * thread. Wait conditions call runJobs first, so pending work is drained on every poll. device()
 * resets Jobs and the app's IntentJobQueue so that no work from a previous test is replayed.
 */
package music.acsllc.musicplayer.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.JobIntentService;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.QueueActivity;
import music.acsllc.musicplayer.provider.PlaylistProvider;
import music.acsllc.musicplayer.utils.ActivityHelper;
import music.acsllc.musicplayer.utils.IntentJobQueue;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;
import music.acsllc.musicplayer.widgets.desktop.IconWidget;
import music.acsllc.musicplayer.widgets.desktop.SmallWidget;
import music.acsllc.musicplayer.widgets.desktop.StandardWidget;
import music.acsllc.musicplayer.widgets.desktop.StandardWidget4x1;

/**
 * The home-screen widgets as a launcher hosts them: placed while a song plays, drawn by their
 * JobIntentServices (run here as the job scheduler would), tapped like a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {WidgetsTest.HomeScreen.class, WidgetsTest.Jobs.class})
public class WidgetsTest {
    private Application app;
    // Widgets are created, read and tapped through this shadow of the app's widget manager.
    private ShadowAppWidgetManager home;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        AppDriver.musicService();
        // This must run before any widget is placed; otherwise work queued in a previous test
        // would be drawn into this one.
        Jobs.newProcess();
        home = shadowOf(AppWidgetManager.getInstance(app));
    }

    @Test
    public void iconWidgetOpensTheApp() {
        // The widget is placed with no song playing; only what its cover tap starts is checked.
        int widget = home.createWidget(IconWidget.class, R.layout.widget_icon);
        assertEquals(MainActivity.class.getName(), opens(widget, R.id.imageView_cover));
    }

    @Test
    public void smallWidgetShowsThePlayingSongAndDrivesPlayback() {
        int widget = placeWhilePlaying(SmallWidget.class, R.layout.widget_small);
        drivesPlayback(widget, R.drawable.icon_pause_vector, R.drawable.icon_play_vector);
    }

    @Test
    public void standardWidgetShowsThePlayingSongAndDrivesPlayback() {
        int widget = placeWhilePlaying(StandardWidget.class, R.layout.widget_standard);
        assertEquals("Copper Wren", text(widget, R.id.textView_subtitle));
        drivesPlayback(widget, R.drawable.icon_pause_big_vector, R.drawable.icon_play_big_vector);
    }

    @Test
    public void standardWidget4x1TogglesTheFavouriteAndOpensTheQueue() throws Exception {
        int widget = placeWhilePlaying(StandardWidget4x1.class, R.layout.widget_standard_4x1);
        // The canonical path is the form PlaylistProvider.isFavourite is asked about below.
        String path = DeviceHost.deviceFile("Music/Rock/02 Signal Fires.wav").getCanonicalPath();
        tap(widget, R.id.image_favourite);
        // Each tap toggles the favourite; the wait ends only once the song is stored as a
        // favourite and the icon has been redrawn to match.
        AppDriver.waitForService(() -> runJobs() && PlaylistProvider.isFavourite(app, path)
                && shows(widget, R.id.image_favourite, R.drawable.icon_favourite_added_vector), 10000);
        tap(widget, R.id.image_favourite);
        AppDriver.waitForService(() -> runJobs() && !PlaylistProvider.isFavourite(app, path)
                && shows(widget, R.id.image_favourite, R.drawable.icon_favourite_vector), 10000);
        assertEquals(QueueActivity.class.getName(), opens(widget, R.id.image_playqueue));
        drivesPlayback(widget, R.drawable.icon_pause_big_vector, R.drawable.icon_play_big_vector);
    }

    /** Without storage permission a widget only opens the app: its service is not asked to draw it. */
    @Test
    public void withoutStoragePermissionTheSmallWidgetOnlyOpensTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int widget = home.createWidget(SmallWidget.class, R.layout.widget_small);
        // The condition is always true, so this only lets queued work run for up to 500 ms;
        // afterwards Jobs.next must be null, which shows nothing was enqueued.
        AppDriver.waitForService(() -> true, 500);
        assertNull(Jobs.next());
        assertEquals(MainActivity.class.getName(), opens(widget, R.id.imageView_cover));
    }

    /** Plays "Signal Fires" from the Songs tab, then places the widget on the home screen. */
    private int placeWhilePlaying(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        MainActivity main = AppDriver.launchWithLibrary();
        AppDriver.tap(AppDriver.viewWithText(main, "Signal Fires"));
        // The app has heard of the song and the play state: the widget placed now learns of them
        // only by asking.
        AppDriver.waitForService(() -> PlaybackController.isPlaying() && PlayerBroadcastRelay.playing
                && PlayerBroadcastRelay.currentSong != null && "Signal Fires".equals(PlayerBroadcastRelay.currentSong.title), 10000);
        // Idling the main looper for two seconds runs delayed messages from starting playback
        // before the widget is placed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.idle();
        int widget = home.createWidget(provider, layout);
        // The title appears only after runJobs has drawn the widget, which learns the song by
        // asking for it.
        AppDriver.waitForService(() -> runJobs() && "Signal Fires".equals(text(widget, R.id.textView_title)), 10000);
        return widget;
    }

    /** Title and play state shown, next, previous and play/pause through the widget's buttons. */
    private void drivesPlayback(int widget, int pauseIcon, int playIcon) {
        assertTrue(shows(widget, R.id.image_playpause, pauseIcon));
        tap(widget, R.id.image_next);
        // Next must change the title to "Small Rooms", the song the test expects after "Signal
        // Fires"; previous must bring "Signal Fires" back.
        AppDriver.waitForService(() -> runJobs() && "Small Rooms".equals(text(widget, R.id.textView_title)), 10000);
        tap(widget, R.id.image_prev);
        AppDriver.waitForService(() -> runJobs() && "Signal Fires".equals(text(widget, R.id.textView_title)), 10000);
        tap(widget, R.id.image_playpause);
        // The pause is checked both in the controller and in the button, which must switch to the
        // play icon.
        AppDriver.waitForService(() -> runJobs() && !PlaybackController.isPlaying() && shows(widget, R.id.image_playpause, playIcon), 10000);
        assertEquals(MainActivity.class.getName(), opens(widget, R.id.imageView_cover));
    }

    private void tap(int widget, int viewId) {
        // Clicking the view returned by getViewFor runs the click action the widget's RemoteViews
        // set on it.
        home.getViewFor(widget).findViewById(viewId).performClick();
    }

    /** The activity a tap on the view starts. */
    private String opens(int widget, int viewId) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drained earlier starts, so the next started activity read is the one this
        // tap starts; a tap that starts nothing makes getComponent throw on null.
        tap(widget, viewId);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private String text(int widget, int viewId) {
        return ((TextView) home.getViewFor(widget).findViewById(viewId)).getText().toString();
    }

    /** Whether the button shows this icon, drawn as the widgets draw their icons. */
    private boolean shows(int widget, int viewId, int iconRes) {
        // The expected icon is drawn into a fresh widget_small layout with the widgets' own
        // tinting helper; the image_playpause slot there only serves as a canvas.
        RemoteViews expected = new RemoteViews(app.getPackageName(), R.layout.widget_small);
        ActivityHelper.setTintedIcon(app, expected, R.id.image_playpause, iconRes);
        ImageView icon = expected.apply(app, null).findViewById(R.id.image_playpause);
        ImageView shown = home.getViewFor(widget).findViewById(viewId);
        // A drawable that is not a bitmap counts as not shown; otherwise the two bitmaps must
        // match pixel for pixel.
        return shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    /** Runs the widget jobs the app enqueued, each on a worker thread, as the job scheduler does. */
    private boolean runJobs() {
        Intent work;
        // Items are taken in order until none is left, including work enqueued while earlier items
        // ran.
        while ((work = Jobs.next()) != null) {
            try {
                // A fresh service is built and created for each item, using the component that
                // Jobs stored on the intent.
                JobIntentService service = (JobIntentService) Robolectric.buildService(
                        Class.forName(work.getComponent().getClassName()).asSubclass(JobIntentService.class)).create().get();
                // onHandleWork is protected, so it is reached by reflection.
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                // work is reassigned by the loop, so it is copied into a local that the lambda can
                // capture.
                Intent intent = work;
                // JobIntentService runs onHandleWork off the main thread, so it is run on its own
                // thread here too.
                Thread worker = new Thread(() -> {
                    try {
                        onHandleWork.invoke(service, intent);
                    } catch (ReflectiveOperationException e) {
                        // This AssertionError is thrown on the worker thread, not on the test
                        // thread.
                        throw new AssertionError(e);
                    }
                });
                worker.start();
                // Each item gets up to 10 s to finish before the next one is started.
                AppDriver.waitFor(() -> !worker.isAlive(), 10000);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Always true, so it can open an && chain inside a wait condition.
        return true;
    }

    /** The launcher's part: an update by provider name redraws every placed widget of it. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // The update is turned into the id-based update for every placed widget of the
            // provider, which ShadowAppWidgetManager applies to their views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /** Keeps the work that JobIntentService enqueues (Robolectric's scheduler drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Enqueuing threads and the draining test thread share this list, so every access holds
         * its lock.
         */
        private static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            synchronized (work) {
                // The job's service is set as the intent's component so that runJobs knows which
                // service to build.
                work.add(item.getIntent().setComponent(job.getService()));
            }
            // The call still goes through to Robolectric's scheduler, so enqueue returns its usual
            // result.
            return super.enqueue(job, item);
        }

        static Intent next() {
            synchronized (work) {
                // Items are removed from the front, so work runs in the order it was enqueued;
                // null means nothing is left.
                return work.isEmpty() ? null : work.remove(0);
            }
        }

        /** A test is a new process: no work left over, and the app's job queue starts idle. */
        static void newProcess() throws ReflectiveOperationException {
            synchronized (work) {
                work.clear();
            }
            // running and pending are private fields of the IntentJobQueue singleton; setting
            // running to false and emptying pending lets the queue start new work from an idle
            // state.
            Field running = IntentJobQueue.class.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(IntentJobQueue.getInstance(), false);
            Field pending = IntentJobQueue.class.getDeclaredField("pending");
            pending.setAccessible(true);
            ((Queue<?>) pending.get(IntentJobQueue.getInstance())).clear();
        }
    }
}
