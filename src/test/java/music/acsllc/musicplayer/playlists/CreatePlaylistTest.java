/*
 * Covers making a playlist: the create dialog with its case-insensitive duplicate-name check, then
 * the song picker that fills the playlist. PlaylistScreens.create types the name and ticks the
 * given songs, and open returns the titles shown in the playlist.
 */
package music.acsllc.musicplayer.playlists;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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

/** Job 17: the create dialog (with its duplicate-name check) and the song picker after it. */
@RunWith(RobolectricTestRunner.class)
public class CreatePlaylistTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void newPlaylistHoldsTheSongsTickedInThePicker() {
        MainActivity main = PlaylistScreens.openTab();
        // The songs are ticked as Tangent then Signal Fires, yet open returns Signal Fires first,
        // so the stored order does not follow the order of ticking.
        PlaylistScreens.create(main, "Evening", "Tangent", "Signal Fires");
        assertEquals(Arrays.asList("Signal Fires", "Tangent"), PlaylistScreens.open(main, "Evening", 2));
    }

    @Test
    public void aNameAlreadyTakenInAnyCaseIsRefused() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Drive");
        // "drive" differs from "Drive" only in case, and must still be refused.
        PlaylistScreens.typeName(main, "drive");
        assertTrue(AppDriver.texts(main).contains("A playlist named drive already exists"));
        assertNull(shadowOf(main).getNextStartedActivity());
        // -1 means no playlist with this name appears: the refused name created nothing, and no
        // picker was started.
        assertEquals(-1, PlaylistScreens.count(main, "drive"));
    }
}
