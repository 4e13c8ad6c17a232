/*
 * Drives the Artists tab on the sample library. Each artist shows with a song count; tapping an
 * artist and then one of its songs queues that artist's songs with the tapped one current; and the
 * row's popup Play queues all of an artist's songs. Setup installs the device, starts the music
 * service, launches with the library and opens the tab.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
import music.acsllc.musicplayer.fragments.ArtistsFragment;

@RunWith(RobolectricTestRunner.class)
public class ArtistsTest {
    private MainActivity main;
    private View artists;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        artists = AppDriver.openTab(main, "Artists", ArtistsFragment.class);
    }

    @Test
    public void artistRowOpensTheArtistsSongsAndATapPlaysThemFromThatSong() {
        // The whole tab's texts are checked in order: artist names sorted, each followed by its
        // count of songs in tags.tsv.
        assertEquals(Arrays.asList("Copper Wren", "3 songs", "Orrin Quartet", "3 songs", "Tessa Vale", "2 songs"), AppDriver.texts(artists));

        AppDriver.tap(AppDriver.viewWithText(artists, "Orrin Quartet"));
        // The artist screen opens above the tabs and loads its list later, so Tangent is waited
        // for there before it is tapped.
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.topScreen(main), "Tangent") != null, 5000);
        AppDriver.tap(AppDriver.viewWithText(AppDriver.topScreen(main), "Tangent"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Playback starts at the tapped song: position 2 of the queue is its id, 5, with the
        // artist's other two ids before it.
        assertArrayEquals(new long[]{4, 6, 5}, PlaybackController.getQueue());
        assertEquals(2, PlaybackController.getQueuePosition());
    }

    @Test
    public void artistPopupPlaysAllTheArtistsSongs() {
        // The title's own view has no popup_menu, so the loop below climbs parents until it
        // reaches the row that holds one.
        View row = AppDriver.viewWithText(artists, "Tessa Vale");
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Play"));
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // Both of Tessa Vale's songs, ids 8 then 7, are queued from the popup alone, without a
        // song being tapped.
        assertArrayEquals(new long[]{8, 7}, PlaybackController.getQueue());
    }
}
