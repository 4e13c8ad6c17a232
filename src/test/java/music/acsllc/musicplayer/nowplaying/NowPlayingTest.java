/*
 * Robolectric tests for the now-playing screen, plus shared helpers that QueueTest,
 * SleepTimerTest, EqualizerTest and StyleChooserTest call. playFromSongs scans, relaunches
 * MainActivity and taps a title until PlayerBroadcastRelay reports that song playing.
 * openNowPlaying taps the same title again and builds the NowPlayingActivity it started. next
 * turns the last intent an activity started into a set-up activity of the given type.
 */
package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    @Test
    public void tappingThePlayingSongOpensStyle7WhoseControlsDrivePlayback() {
        NowPlayingActivity np = openNowPlaying("Signal Fires");
        // Title, artist, album and the 3:07 length must all show before the fragment is checked.
        AppDriver.waitForService(() -> AppDriver.texts(np).containsAll(Arrays.asList("Signal Fires", "Copper Wren", "Iron Bridge", "3:07")), 10000);
        // The default now-playing style is NowPlaying7Fragment in the container.
        assertTrue(np.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NowPlaying7Fragment);

        AppDriver.tap(np.findViewById(R.id.next));
        // Next must show the following song, Small Rooms, and keep playback running.
        AppDriver.waitForService(() -> AppDriver.texts(np).contains("Small Rooms") && PlaybackController.isPlaying(), 10000);

        AppDriver.tap(np.findViewById(R.id.playpausefloating));
        // Pausing is checked through both the controller and the broadcast relay, so the broadcast
        // side has to catch up too.
        AppDriver.waitForService(() -> !PlaybackController.isPlaying() && !PlayerBroadcastRelay.playing, 10000);
        assertFalse(PlaybackController.isPlaying());
    }

    /** Launch, scan, play the song from the Songs tab, then tap it again: the now-playing screen. */
    static NowPlayingActivity openNowPlaying(String title) {
        MainActivity main = playFromSongs(title);
        AppDriver.tap(AppDriver.viewWithText(main, title));
        return next(main, NowPlayingActivity.class);
    }

    static MainActivity playFromSongs(String title) {
        // The first launch runs before the scan, and the MainActivity launched after the scan is
        // the one the rest of the steps drive.
        AppDriver.launch();
        AppDriver.scanLibrary();
        MainActivity main = AppDriver.launch();
        AppDriver.waitForService(() -> AppDriver.viewWithText(main, title) != null, 10000);
        AppDriver.tap(AppDriver.viewWithText(main, title));
        // The relay's current song has to match the title, not just be playing, so an earlier song
        // does not satisfy the wait.
        AppDriver.waitForService(() -> PlayerBroadcastRelay.playing && PlayerBroadcastRelay.currentSong != null
                && title.equals(PlayerBroadcastRelay.currentSong.title), 10000);
        return main;
    }

    /** The activity the given one started last, brought up as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        T activity = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
        // The condition holds at once; the call is there for the pending work that waitForService
        // lets run, capped at 500 ms.
        AppDriver.waitForService(() -> true, 500);
        return activity;
    }
}
