/*
 * Tests the Genres tab: its genre list with counts, opening a genre's screen and playing from a
 * song, and the genre menu's Play next and Rename. The setup installs the device, starts the music
 * service, launches the library and keeps the tab's view in genres. The choose helper opens a
 * genre row's menu and taps an item, and nextThree reads the queue entries that follow a position.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.GenreListFragment;

@RunWith(RobolectricTestRunner.class)
public class GenresTest {
    private MainActivity main;
    private View genres;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        genres = AppDriver.openTab(main, "Genres", GenreListFragment.class);
    }

    @Test
    public void genreRowOpensItsAlbumsAndSongsAndATapPlaysThemFromThatSong() {
        // The whole tab is three genres, each followed by its song count.
        assertEquals(Arrays.asList("Jazz", "3 songs", "Pop", "2 songs", "Rock", "3 songs"), AppDriver.texts(genres));

        AppDriver.tap(AppDriver.viewWithText(genres, "Pop"));
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.topScreen(main), "Paper Moons") != null, 5000);
        // The genre screen lists more than songs; Quiet Engines must be shown alongside them.
        assertTrue(AppDriver.texts(AppDriver.topScreen(main)).contains("Quiet Engines"));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "Paper Moons"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Pop's two songs are queued as {8, 7}, with position 1 on the tapped Paper Moons.
        assertArrayEquals(new long[]{8, 7}, PlaybackController.getQueue());
        assertEquals(1, PlaybackController.getQueuePosition());
    }

    @Test
    public void genrePopupPutsItsSongsNextInTheQueueAndRenameOffersTheName() {
        // The position is read before Play next so the test can check that the inserted songs land
        // right after it and that it does not move.
        int current = PlaybackController.getQueuePosition();
        choose("Rock", "Play next");
        // Rock's three songs, in whatever order they are inserted, must fill the three slots after
        // the position; sorting makes the check order-free.
        AppDriver.waitForService(() -> Arrays.equals(new long[]{1, 2, 3}, nextThree(current)), 10000);
        assertEquals(current, PlaybackController.getQueuePosition());

        choose("Jazz", "Rename");
        // The rename dialog must offer the genre's current name.
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("Jazz"));
    }

    /** The ids of the three queue entries after the position, in id order. */
    private static long[] nextThree(int position) {
        // If fewer than three entries follow the position, copyOfRange pads with zeros, so the
        // wait keeps polling until all three have arrived.
        long[] next = Arrays.copyOfRange(PlaybackController.getQueue(), position + 1, position + 4);
        Arrays.sort(next);
        return next;
    }

    private void choose(String genre, String item) {
        View row = AppDriver.viewWithText(genres, genre);
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), item));
    }
}
