/*
 * Tests the online playlist flow on a fresh device. addToNewPlaylist goes from a track row's
 * action button through the add-to-playlist and create-new-playlist dialogs, types a name into the
 * latest MaterialDialog and confirms. One test adds a track to a new playlist and plays another.
 * It then checks on the Playlists tab that the new list holds the first track and history holds
 * one played song. The other expects a second playlist with the same name to be refused with the
 * already-exists text.
 */
package music.acsllc.musicplayer.online;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.AppDriver;
import host.ChartServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlaylistsTest {
    ChartServer server;

    @Before
    public void device() throws Exception {
        server = Online.device();
    }

    @After
    public void end() {
        Online.end();
    }

    @Test
    public void aTrackGoesIntoANewPlaylistAndAPlayedOneIntoHistory() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        addToNewPlaylist(main, "Gentle Tides", "Night Drive");
        Online.play(main, "Electric Windows");
        Online.clockUntil(() -> "Electric Windows".equals(Online.playing()), 5);

        // Two back presses leave the chart's track list before the Playlists tab is tapped.
        main.onBackPressed();
        main.onBackPressed();
        Online.tap(AppDriver.viewWithText(main, "Playlists"));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Night Drive"), 10000);
        List<String> texts = AppDriver.texts(main);
        // Each row's title is followed in the text list by its count, so the text right after the
        // history title must read 1 song, the single track played.
        assertTrue(texts.get(texts.indexOf(main.getString(R.string.youtube_history)) + 1).equals("1 song"));

        Online.tap(AppDriver.viewWithText(main, "Night Drive"));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Gentle Tides"), 10000);
        main.onBackPressed();
        Online.tap(AppDriver.viewWithText(main, main.getString(R.string.youtube_history)));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Mina Castellan"), 10000);
    }

    @Test
    public void aNewPlaylistWithATakenNameIsRefused() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        addToNewPlaylist(main, "Gentle Tides", "Night Drive");
        // Waits for the first create dialog to close, so the second run does not tap its buttons.
        AppDriver.waitFor(() -> Online.dialogView(main.getString(R.string.create)) == null, 5000);
        addToNewPlaylist(main, "Electric Windows", "Night Drive");
        String refused = main.getString(R.string.playlist_already_exist, "Night Drive");
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(refused), 5000);
    }

    private static void addToNewPlaylist(MainActivity main, String track, String name) {
        View row = AppDriver.viewWithText(main, track);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        Online.tap(row.findViewById(R.id.action_view));
        Online.tap(Online.dialogView(main.getString(R.string.add_to_playlist)));
        AppDriver.waitFor(() -> Online.dialogView(main.getString(R.string.create_new_playlist)) != null, 5000);
        Online.tap(Online.dialogView(main.getString(R.string.create_new_playlist)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(name);
        Online.tap(Online.dialogView(main.getString(R.string.create)));
    }
}
