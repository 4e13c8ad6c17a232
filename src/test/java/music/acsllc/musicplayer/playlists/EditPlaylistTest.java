/*
 * Covers the playlist detail screen: dragging songs into a new order, removing a song, deleting
 * the playlist, and clearing the Last added auto list. One test also checks that a drag reorders
 * the play queue only when the queue is playing this playlist. PlaylistScreens opens lists, drags
 * rows in the songs recycler and reads titles and counts.
 */
package music.acsllc.musicplayer.playlists;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.SongsFragment;

/** Job 19: the playlist detail screen: drag reorder, remove a song, delete, reset an auto list. */
@RunWith(RobolectricTestRunner.class)
public class EditPlaylistTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void draggedOrderStaysAndRemovedSongAndDeletedPlaylistAreGone() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Evening", "Blue Hour Walk", "Signal Fires", "Tangent");
        PlaylistScreens.open(main, "Evening", 3);
        // Moving row 0 to 2 sends Blue Hour Walk to the end; the reopen after back checks that the
        // order was saved.
        PlaylistScreens.drag(main.findViewById(R.id.recycler_view_songs), 0, 2);
        main.onBackPressed();
        assertEquals(Arrays.asList("Signal Fires", "Tangent", "Blue Hour Walk"), PlaylistScreens.open(main, "Evening", 3));

        PlaylistScreens.popup(main, "Tangent", "Remove from playlist");
        // Removal shows on the open detail screen, without reopening it.
        AppDriver.waitFor(() -> PlaylistScreens.titles(main).equals(Arrays.asList("Signal Fires", "Blue Hour Walk")), 10000);
        shadowOf(main).clickMenuItem(R.id.action_delete_playlist);
        PlaylistScreens.confirm();
        // Seeing Last added means the screen is back on the tab; a count of -1 means Evening is
        // gone from it.
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Last added") && PlaylistScreens.count(main, "Evening") == -1, 10000);
    }

    @Test
    public void aDragMovesThePlayQueueOnlyWhenItHoldsThisList() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Evening", "Blue Hour Walk", "Signal Fires", "Tangent");
        // Playing from the Songs tab fills the queue from the whole library, not from the
        // playlist.
        AppDriver.tap(AppDriver.viewWithText(AppDriver.openTab(main, "Songs", SongsFragment.class), "Signal Fires"));
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        long[] library = PlaybackController.getQueue();
        AppDriver.tap(AppDriver.viewWithText(main, "Playlists"));
        PlaylistScreens.open(main, "Evening", 3);
        PlaylistScreens.drag(main.findViewById(R.id.recycler_view_songs), 0, 2);
        // Waits for the drag to show on screen, then checks that the library queue was left
        // exactly as it was.
        AppDriver.waitForService(() -> PlaylistScreens.titles(main).get(2).equals("Blue Hour Walk"), 5000);
        assertArrayEquals(library, PlaybackController.getQueue());

        // Tapping a song on the playlist screen plays the playlist, so the queue becomes its three
        // songs.
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "Tangent"));
        AppDriver.waitForService(() -> PlaybackController.getQueue().length == 3, 10000);
        long[] list = PlaybackController.getQueue();
        // Row 2 moved to 0 must also move the queue's third entry to the front, now that the queue
        // holds this list.
        PlaylistScreens.drag(main.findViewById(R.id.recycler_view_songs), 2, 0);
        AppDriver.waitForService(() -> PlaybackController.getQueue()[0] == list[2], 5000);
    }

    @Test
    public void resettingLastAddedEmptiesIt() {
        MainActivity main = PlaylistScreens.openTab();
        AppDriver.tap(PlaylistScreens.row(main, "Last added"));
        // The list is awaited until it has songs, so clearing it is a real change.
        AppDriver.waitFor(() -> !PlaylistScreens.titles(main).isEmpty(), 10000);
        shadowOf(main).clickMenuItem(R.id.action_clear_auto_playlist);
        // A count of 0, not -1: the cleared auto list stays on the tab, only empty.
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Last added") == 0, 10000);
    }
}
