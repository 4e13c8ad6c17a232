/*
 * Checks that the play queue and its position come back once MusicService has stopped itself and a
 * new service has started. The test plays a song, pauses it, and takes down every screen made
 * through launch. It then advances the main looper past five minutes and waits for AppDriver to
 * return a different service instance. Finally it launches again and compares the queue, the
 * position and the paused state with what it recorded.
 */
package music.acsllc.musicplayer.playback;

import static music.acsllc.musicplayer.playback.PlaybackTest.miniPlayerTitle;
import static music.acsllc.musicplayer.playback.PlaybackTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.MusicService;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.StartUpActivity;

/** Job 7: the queue outlives the service's process; a class of its own, so a process of its own. */
@RunWith(RobolectricTestRunner.class)
public class QueueRestoreTest {

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // The returned service is discarded here; the test later keeps one to tell it apart from
        // its replacement.
        AppDriver.musicService();
    }

    @Test
    public void theQueueSurvivesARestartOfTheService() {
        // The first launch is there for the scan; the second one shows the scanned songs.
        launch();
        AppDriver.scanLibrary();
        MainActivity main = launch();
        AppDriver.waitForService(() -> AppDriver.texts(main).contains("Signal Fires"), 10000);
        tap(AppDriver.viewWithText(main, "Signal Fires"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Recorded before leaving, for the comparison after the restart.
        long[] queue = PlaybackController.getQueue();
        int position = PlaybackController.getQueuePosition();
        // Playback is paused first, so the restored player is expected to come back paused as
        // well.
        tap(main.findViewById(R.id.play_pause));
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        // The user leaves the app; five idle minutes later the service stops itself.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Kept to detect by identity that a new service has replaced this one.
        MusicService stopped = AppDriver.musicService();
        // 301 s of looper time, one second past five minutes, lets the delayed self-stop run.
        ShadowLooper.idleMainLooper(301, TimeUnit.SECONDS);
        AppDriver.waitForService(() -> AppDriver.musicService() != stopped, 10000);

        MainActivity again = launch();
        // The restored queue shows in the mini player of a fresh screen before the controller
        // values are compared.
        AppDriver.waitForService(() -> "Signal Fires".equals(miniPlayerTitle(again)), 10000);
        assertArrayEquals(queue, PlaybackController.getQueue());
        assertEquals(position, PlaybackController.getQueuePosition());
        assertFalse(PlaybackController.isPlaying());
    }

    /**
     * Every MainActivity controller from launch, so that the teardown can pause, stop and destroy
     * each of them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** AppDriver.launch, keeping the screens so that the user can leave them. */
    MainActivity launch() {
        StartUpActivity start = Robolectric.buildActivity(StartUpActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        screens.add(main);
        AppDriver.idle();
        return main.get();
    }

}
