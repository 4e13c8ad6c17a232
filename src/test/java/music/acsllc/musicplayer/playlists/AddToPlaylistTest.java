/*
 * Adds songs to playlists through the add-to-playlist sheet reached from a row's popup: from the
 * songs list, and from an album in the Albums tab. PlaylistScreens opens the tab, creates
 * playlists, taps dialog entries and counts a playlist's songs on the tab. The second test creates
 * the playlist from inside the sheet and expects no picker screen to open.
 */
package music.acsllc.musicplayer.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

/** Job 18: adding songs from other lists through the add-to-playlist sheet. */
@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void songsFromTheSongsAndAlbumsListsGoIntoThePlaylistOnce() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Drive");
        PlaylistScreens.popup(main, "Small Rooms", "Add to playlist");
        PlaylistScreens.tapInDialog("Drive");
        AppDriver.tap(AppDriver.viewWithText(main, "Albums"));
        // The Albums tab loads its rows after the tap, so the album's row is awaited before its
        // popup is opened.
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Late Set"), 10000);
        PlaylistScreens.popup(main, "Late Set", "Add to playlist");
        PlaylistScreens.tapInDialog("Drive");
        // Three is the total expected from the single song plus the album added on the lines
        // above.
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Drive") == 3, 10000);
    }

    @Test
    public void aNewPlaylistMadeFromTheSheetTakesTheSongWithoutThePicker() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.popup(main, "Small Rooms", "Add to playlist");
        PlaylistScreens.tapInDialog("New playlist");
        PlaylistScreens.confirmName("Late Night");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Late Night") == 1, 10000);
        // No started activity means the song picker was never opened; the new playlist took the
        // song straight from the sheet.
        assertEquals(null, org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
    }
}
