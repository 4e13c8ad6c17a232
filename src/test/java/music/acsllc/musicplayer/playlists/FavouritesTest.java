/*
 * Tests favourites end to end under Robolectric. Each test resets the device and process state,
 * then opens the Playlists tab. It toggles songs by sending the same broadcast the widget's heart
 * sends, and polls the "My favourites" row count until it reaches the expected value.
 * DeviceHost.install must run before PlaylistScreens.newProcess, because newProcess reads the
 * application that install prepared.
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

import android.content.Intent;

import music.acsllc.musicplayer.receiver.ToggleFavouriteReceiver;

/** Job 21: favourites, through the 4x1 widget's heart (ToggleFavouriteReceiver) and the detail menu. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void widgetHeartAddsTheSongToFavouritesAndTakesItOutAgain() throws Exception {
        MainActivity main = PlaylistScreens.openTab();
        // The first toggle adds the song, so the row count goes from 0 to 1.
        heart(main, "Download/Interlude.wav");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "My favourites") == 1, 10000);
        // The same path is sent a second time, and the count must drop back to 0. This shows the
        // receiver toggles the song rather than only adding it.
        heart(main, "Download/Interlude.wav");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "My favourites") == 0, 10000);
    }

    @Test
    public void clearingFavouritesEmptiesThem() throws Exception {
        MainActivity main = PlaylistScreens.openTab();
        heart(main, "Download/Interlude.wav");
        heart(main, "Music/Jazz/02 Tangent.wav");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "My favourites") == 2, 10000);
        // open waits until the detail screen lists both titles, so the clear action below works on
        // a loaded favourites list.
        PlaylistScreens.open(main, "My favourites", 2);
        // The options menu's clear item empties the favourites playlist, and the tab row's count
        // falls to 0.
        shadowOf(main).clickMenuItem(R.id.action_clear_auto_playlist);
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "My favourites") == 0, 10000);
    }

    /** The broadcast the widget's heart sends for the song it shows. */
    private static void heart(MainActivity main, String sample) throws Exception {
        // The intent names ToggleFavouriteReceiver as its component, so only that receiver gets
        // it. The song is passed as the canonical path of the device file in the "path" extra.
        main.sendBroadcast(new Intent(main, ToggleFavouriteReceiver.class)
                .setAction("music.acsllc.musicplayer.action.toggle_favourite")
                .putExtra("path", DeviceHost.deviceFile(sample).getCanonicalPath()));
        // Runs the main looper so the queued broadcast is delivered before the caller starts
        // polling.
        AppDriver.idle();
    }
}
