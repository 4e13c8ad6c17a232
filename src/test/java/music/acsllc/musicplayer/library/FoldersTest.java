/*
 * Tests the Folders tab: its folder list with song counts, opening a folder and playing from a
 * song, hiding a folder, and the folder menu's Play next. The setup installs the device, starts
 * the music service, launches the library and keeps the Folders tab's view in folders. The choose
 * helper opens a folder row's menu and taps an item. Queue checks go through PlaybackController
 * once the service reports the expected state.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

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
import music.acsllc.musicplayer.fragments.FoldersFragment;
import music.acsllc.musicplayer.fragments.SongsFragment;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    private MainActivity main;
    private View folders;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        folders = AppDriver.openTab(main, "Folders", FoldersFragment.class);
    }

    @Test
    public void folderRowOpensItsSongsAndATapPlaysThemFromThatSong() {
        // The first six texts alternate folder name and song count, in name order.
        assertEquals(Arrays.asList("Download", "2 songs", "Jazz", "3 songs", "Rock", "3 songs"), AppDriver.texts(folders).subList(0, 6));

        AppDriver.tap(AppDriver.viewWithText(folders, "Jazz"));
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.topScreen(main), "Small Rooms") != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "Small Rooms"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // The queue is the Jazz folder's songs in listed order, and the position, 1, is the tapped
        // Small Rooms.
        assertArrayEquals(new long[]{4, 6, 5}, PlaybackController.getQueue());
        assertEquals(1, PlaybackController.getQueuePosition());
    }

    @Test
    public void ignoringAFolderHidesItAndItsSongsFromTheTabs() {
        choose("Download", "Ignore this folder");
        AppDriver.waitFor(() -> AppDriver.viewWithText(folders, "Download") == null, 5000);
        View songs = AppDriver.openTab(main, "Songs", SongsFragment.class);
        // Paper Moons and Interlude are the Download songs, so both must vanish from the Songs
        // tab.
        AppDriver.waitFor(() -> AppDriver.viewWithText(songs, "Paper Moons") == null, 5000);
        assertNull(AppDriver.viewWithText(songs, "Interlude"));
        // A non-empty list shows only the ignored folder's songs went, not the whole tab.
        assertFalse(AppDriver.texts(songs).isEmpty());
    }

    @Test
    public void folderPopupPlayNextPutsItsSongsAfterTheCurrentOne() {
        AppDriver.tap(AppDriver.viewWithText(folders, "Rock"));
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.topScreen(main), "Low Ceiling") != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "Low Ceiling"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Back returns from the Rock folder screen to the tab, so choose can find the Download
        // row.
        main.onBackPressed();
        AppDriver.idle();
        choose("Download", "Play next");
        AppDriver.waitForService(() -> PlaybackController.getQueue().length == 5, 10000);
        // Rock was queued as {3, 1, 2} from Low Ceiling (3) at position 0; Play next puts
        // Download's two songs right after it, giving {3, 8, 7, 1, 2}, length 3 + 2 = 5.
        assertArrayEquals(new long[]{3, 8, 7, 1, 2}, PlaybackController.getQueue());
    }

    private void choose(String folder, String item) {
        View row = AppDriver.viewWithText(folders, folder);
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), item));
    }
}
