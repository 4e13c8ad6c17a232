/*
 * Checks that a MediaStore playlist on the simulated device appears in the Playlists tab with its
 * songs in order. It also checks that a playlist already imported is not imported again on a later
 * start. The count helper returns -1 when no row shows a name, which lets the second test assert
 * that a row is absent.
 */
package music.acsllc.musicplayer.playlists;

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
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

/** Job 23: the device's MediaStore playlists are copied into the app's playlists at start. */
@RunWith(RobolectricTestRunner.class)
public class ImportPlaylistsTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void deviceMediaStorePlaylistShowsInTheTabWithItsSongsInOrder() {
        MainActivity main = PlaylistScreens.openTab();
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Road Trip") == 2, 10000);
        // open returns titles in on-screen order, so comparing them as a list also checks the
        // order, not only which songs are present.
        assertEquals(Arrays.asList("Signal Fires", "Paper Moons"), PlaylistScreens.open(main, "Road Trip", 2));
    }

    @Test
    public void anImportedPlaylistIsNotImportedAgainOnTheNextStart() {
        MainActivity main = PlaylistScreens.openTab();
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Road Trip") == 2, 10000);
        // The playlist is renamed so its tab row no longer matches the MediaStore name. If the
        // import ran again, a second "Road Trip" row would appear.
        PlaylistScreens.popup(main, "Road Trip", "Rename");
        PlaylistScreens.confirmName("Long Drive");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Long Drive") == 2, 10000);

        // This second launch stays in the same process without calling newProcess, so the app's
        // databases from the first start are kept.
        MainActivity again = AppDriver.launch();
        AppDriver.tap(AppDriver.viewWithText(again, "Playlists"));
        AppDriver.waitFor(() -> PlaylistScreens.count(again, "Long Drive") == 2, 10000);
        // -1 means no row shows "Road Trip", so the renamed copy was not joined by a fresh import.
        assertEquals(-1, PlaylistScreens.count(again, "Road Trip"));
    }
}
