/*
 * Tests the multi-select screen: picking songs, adding them to a playlist and deleting them from
 * the device, and limiting it to one album's songs when it is opened from that album. The setup
 * installs the device, starts the music service and launches the library. manage taps a screen's
 * manage button and builds the SongsMultipleSelectActivity from the intent that main started,
 * because Robolectric does not start it on its own. The tests then tap rows and buttons on that
 * activity and check the files, the playlist and the tabs.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.SongsMultipleSelectActivity;
import music.acsllc.musicplayer.fragments.AlbumFragment;
import music.acsllc.musicplayer.fragments.SongsFragment;
import music.acsllc.musicplayer.provider.PlaylistProvider;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectTest {
    private MainActivity main;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
    }

    @Test
    public void selectedSongsGoToAPlaylistAndAreDeletedFromTheDevice() {
        View songs = AppDriver.openTab(main, "Songs", SongsFragment.class);
        Activity select = manage(songs);
        AppDriver.tap(AppDriver.viewWithText(select, "Tangent"));
        AppDriver.tap(AppDriver.viewWithText(select, "Interlude"));
        // Two taps toggle two rows, and the header must count them.
        assertTrue(AppDriver.texts(select).contains("2 songs selected"));

        AppDriver.tap(select.findViewById(R.id.add_to_playlist_layout));
        // dialog() may be null until the playlist dialog opens, so the wait checks it before
        // searching it.
        AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.viewWithText(AppDriver.dialog(), "My favourites") != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "My favourites"));
        // Membership is checked by the files' canonical paths, one per selected song.
        AppDriver.waitFor(() -> PlaylistProvider.isFavourite(main, favouritePath("Music/Jazz/02 Tangent.wav")), 5000);
        assertTrue(PlaylistProvider.isFavourite(main, favouritePath("Download/Interlude.wav")));

        AppDriver.tap(select.findViewById(R.id.delete_layout));
        // The confirmation text must name the selection's count, 2 songs.
        AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.viewWithText(AppDriver.dialog(), "Delete 2 songs from the device?") != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Delete"));
        // The deleted rows must leave the select screen, the Interlude file must leave the device,
        // and its row must leave the Songs tab too.
        AppDriver.waitFor(() -> AppDriver.viewWithText(select, "Tangent") == null, 5000);
        assertFalse(DeviceHost.deviceFile("Download/Interlude.wav").exists());
        AppDriver.waitFor(() -> AppDriver.viewWithText(songs, "Interlude") == null, 5000);
    }

    @Test
    public void theAlbumDetailsManageButtonOffersOnlyThatAlbumsSongs() {
        View albums = AppDriver.openTab(main, "Albums", AlbumFragment.class);
        AppDriver.tap(AppDriver.viewWithText(albums, "Iron Bridge"));
        Activity select = manage(AppDriver.topScreen(main));
        List<String> shown = AppDriver.texts(select);
        // Past the Select all text, rows read as title then artist; the six texts are Iron
        // Bridge's three songs, all by Copper Wren, and nothing else.
        assertEquals(Arrays.asList("Low Ceiling", "Copper Wren", "Rust Belt Morning", "Copper Wren", "Signal Fires", "Copper Wren"),
                shown.subList(shown.indexOf("Select all") + 1, shown.indexOf("Select all") + 7));
    }

    /** Taps the screen's "manage" button and shows the multi-select screen it starts. */
    private Activity manage(View screen) {
        AppDriver.waitFor(() -> screen.findViewById(R.id.manage_songs) != null, 5000);
        AppDriver.tap(screen.findViewById(R.id.manage_songs));
        // getNextStartedActivity returns the intent that the tap recorded; setup runs the activity
        // through its create and resume steps.
        Activity select = Robolectric.buildActivity(SongsMultipleSelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Signal Fires is listed in both cases the tests use, so its row shows the list has
        // loaded.
        AppDriver.waitFor(() -> AppDriver.viewWithText(select, "Signal Fires") != null, 5000);
        return select;
    }

    private static String favouritePath(String relative) {
        try {
            // The canonical path is the form that isFavourite is given; an IOException fails the
            // test as an AssertionError.
            return DeviceHost.deviceFile(relative).getCanonicalPath();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
