/*
 * Checks the order of rows in the Playlists tab: favourites, then the automatic lists, then the
 * user lists in creation order. It also checks that a row's popup "Play" item starts playback of
 * that playlist.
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

import music.acsllc.musicplayer.PlaybackController;

/** Job 16: the Playlists tab and the popup of its rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTabTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void tabListsFavouritesAndAutoListsAboveUserListsAndItsPopupPlaysOne() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Evening", "Tangent");
        List<String> texts = AppDriver.texts(main);
        List<String> rows = Arrays.asList("My favourites", "Last added", "Recently played",
                main.getString(R.string.playlist_top_tracks), "Road Trip", "Evening");
        // Compares the screen positions of each adjacent pair. For example, "My favourites" must
        // come before "Last added", and "Road Trip" before "Evening".
        for (int i = 1; i < rows.size(); i++) assertTrue(texts.indexOf(rows.get(i - 1)) < texts.indexOf(rows.get(i)));

        PlaylistScreens.popup(main, "Road Trip", "Play");
        // Polls with the service running until the queue holds Road Trip's 2 songs and playback
        // has started.
        AppDriver.waitForService(() -> PlaybackController.getQueue().length == 2 && PlaybackController.isPlaying(), 10000);
    }
}
