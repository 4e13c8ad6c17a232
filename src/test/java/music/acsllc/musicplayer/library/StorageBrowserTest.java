/*
 * Tests the storage browser reached from the Folders tab: walking from the storage root to a file,
 * playing a file, and the menu of a file the media store does not yet know. The setup opens
 * Folders, taps Browse storage and enters Internal storage, so each test starts at that root. open
 * waits for a name on the top screen, taps it and idles, so calls can be chained to walk down the
 * tree.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.FoldersFragment;
import music.acsllc.musicplayer.media.SongQuery;

@RunWith(RobolectricTestRunner.class)
public class StorageBrowserTest {
    private MainActivity main;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        View folders = AppDriver.openTab(main, "Folders", FoldersFragment.class);
        AppDriver.tap(AppDriver.viewWithText(folders, "Browse storage"));
        open("Internal storage");
    }

    @Test
    public void browsingFromTheStorageRootToAFileAndTappingItPlaysIt() {
        // After the first two texts, the root lists each entry with a summary: Download with its
        // music files, and Music with its subfolders.
        assertEquals(Arrays.asList("Download", "2 music files", "Music", "2 folders"), AppDriver.texts(AppDriver.topScreen(main)).subList(2, 6));
        open("Music");
        open("Rock");
        assertTrue(AppDriver.texts(AppDriver.topScreen(main)).contains("03 Low Ceiling.wav"));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "02 Signal Fires.wav"));
        // Tapping a file must queue only that file, id 2, and start playing it.
        AppDriver.waitForService(() -> Arrays.equals(new long[]{2}, PlaybackController.getQueue()) && PlaybackController.isPlaying(), 10000);
    }

    @Test
    public void theMenuOfAFileTheMediaStoreLacksScansItOnceAndThenOffersTheSongActions() throws Exception {
        File fresh = DeviceHost.deviceFile("Download/Fresh Take.wav");
        // A copy of an existing file under a new name gives a file that the media store lacks.
        Files.copy(DeviceHost.deviceFile("Download/Paper Moons.wav").toPath(), fresh.toPath());
        open("Download");
        View row = AppDriver.viewWithText(AppDriver.topScreen(main), "Fresh Take.wav");
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        // Opening the menu of an unknown file first triggers a scan, so the wait allows up to 10
        // seconds for the song actions to appear.
        AppDriver.waitFor(() -> AppDriver.dialog() != null && AppDriver.viewWithText(AppDriver.dialog(), "Play next") != null, 10000);
        // A found id greater than 8 shows that the scan added the copy as a new entry.
        assertTrue(SongQuery.findByPath(main, fresh.getAbsolutePath()).songId > 8);
    }

    private void open(String name) {
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.topScreen(main), name) != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), name));
        // Idling lets the next screen finish loading before the following open looks for its
        // names.
        AppDriver.idle();
    }
}
