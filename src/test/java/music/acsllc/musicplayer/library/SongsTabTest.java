/*
 * Tests the Songs tab: title order, tapping to play, Shuffle all, and the row menu's Play next and
 * Add to queue. The setup installs the device, starts the music service, launches the library and
 * keeps the tab's view in songs. Queue checks compare against TITLE_ORDER, the ids in the order
 * the tab lists them. choose opens a row's menu and taps an item.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.fragments.SongsFragment;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest {
    /** Song ids (MediaStore order of tags.tsv) of the titles as the tab lists them, A to Z. */
    private static final long[] TITLE_ORDER = {4, 8, 3, 7, 1, 2, 6, 5};

    private MainActivity main;
    private View songs;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        songs = AppDriver.openTab(main, "Songs", SongsFragment.class);
    }

    @Test
    public void tapPlaysTheListedSongsFromTheTappedOneAndATapOnThePlayingSongOpensNowPlaying() {
        List<String> shown = AppDriver.texts(songs);
        // Two pairs of titles check that the tab sorts by title.
        assertTrue(shown.indexOf("Blue Hour Walk") < shown.indexOf("Interlude"));
        assertTrue(shown.indexOf("Small Rooms") < shown.indexOf("Tangent"));

        AppDriver.tap(AppDriver.viewWithText(songs, "Signal Fires"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying() && PlayerBroadcastRelay.sessionId == 2, 10000);
        // The whole tab is queued in listed order, and position 5 holds Signal Fires, id 2 in
        // TITLE_ORDER.
        assertArrayEquals(TITLE_ORDER, PlaybackController.getQueue());
        assertEquals(5, PlaybackController.getQueuePosition());

        // A second tap on the song already playing must open NowPlayingActivity rather than
        // restart playback.
        AppDriver.tap(AppDriver.viewWithText(songs, "Signal Fires"));
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shuffleAllQueuesEverySongInShuffleMode() {
        AppDriver.tap(AppDriver.viewWithText(songs, "Shuffle all"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Shuffle all sets the SHUFFLE_ALL mode but leaves the queue in title order.
        assertEquals(RepeatMode.SHUFFLE_ALL, PlaybackController.getRepeatMode());
        assertArrayEquals(TITLE_ORDER, PlaybackController.getQueue());
    }

    @Test
    public void popupPlayNextPutsTheSongAfterTheCurrentOneAndAddToQueueMovesAPlayedOneToTheEnd() {
        AppDriver.tap(AppDriver.viewWithText(songs, "Low Ceiling"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);

        // Low Ceiling (3) plays at position 2; Play next moves Tangent (5) from the end to
        // position 3, giving {4, 8, 3, 5, 7, 1, 2, 6}.
        choose("Tangent", "Play next");
        AppDriver.waitForService(() -> PlaybackController.getQueue()[3] == 5, 5000);
        assertArrayEquals(new long[]{4, 8, 3, 5, 7, 1, 2, 6}, PlaybackController.getQueue());

        // Blue Hour Walk (4), already played at position 0, moves to the end; removing it ahead of
        // the current song shifts the position from 2 to 1.
        choose("Blue Hour Walk", "Add to queue");
        AppDriver.waitForService(() -> PlaybackController.getQueue()[7] == 4, 5000);
        assertArrayEquals(new long[]{8, 3, 5, 7, 1, 2, 6, 4}, PlaybackController.getQueue());
        assertEquals(1, PlaybackController.getQueuePosition());
    }

    /** Opens the ⋮ menu of the song's row and taps the item with this title. */
    private void choose(String song, String item) {
        View row = AppDriver.viewWithText(songs, song);
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), item));
    }
}
