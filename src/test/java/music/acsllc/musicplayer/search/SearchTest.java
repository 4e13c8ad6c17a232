/*
 * Tests SearchActivity, opened from the main screen's search action. Each test types a query,
 * waits for the results and checks what a tap does. Tapping a song plays it inside a queue of the
 * found songs. Tapping an album hands over to MainActivity. A query with no matches shows the
 * no-results text. type sets the query and polls for an expected text, so each step waits for
 * results rather than sleeping.
 */
package music.acsllc.musicplayer.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.SearchActivity;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // Constructing AppPreferences points its static store at this test's application.
        new AppPreferences(RuntimeEnvironment.getApplication());
        // Starts the music service, because the first test checks playback through
        // PlaybackController.
        AppDriver.musicService();
    }

    @Test
    public void aFoundSongPlaysAmongTheFoundSongs() {
        SearchActivity search = openSearch();
        type(search, "wren", "Signal Fires");
        List<String> texts = AppDriver.texts(search);
        // "wren" matches all four titles, so the queue built on tap comes from these results.
        assertTrue(texts.containsAll(java.util.Arrays.asList("Rust Belt Morning", "Signal Fires", "Low Ceiling", "Iron Bridge")));
        AppDriver.tap(AppDriver.viewWithText(search, "Signal Fires"));
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        assertEquals(3, PlaybackController.getQueue().length);
        // titleOf maps the queue entry's song id back to a title through DataManager, so the
        // assertion checks which song the queue position points at.
        assertEquals("Signal Fires", titleOf(PlaybackController.getQueue()[PlaybackController.getQueuePosition()]));
    }

    @Test
    public void aFoundAlbumOpensOnTheMainScreen() {
        SearchActivity search = openSearch();
        type(search, "quiet", "Quiet Engines");
        AppDriver.tap(AppDriver.viewWithText(search, "Quiet Engines"));
        // Search starts MainActivity with the "navigate_album" action and finishes itself.
        // Robolectric records that start, and the next lines build MainActivity from it.
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals("navigate_album", open.getAction());
        assertTrue(search.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // "Interlude" on the main screen shows that the album's tracks were opened.
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Interlude"), 10000);
    }

    @Test
    public void aSearchWithoutMatchesSaysSo() {
        SearchActivity search = openSearch();
        type(search, "vale", "Paper Moons");
        // The new query replaces the old one. Waiting for the no-results text and then checking
        // that "Paper Moons" is gone shows the old results were cleared.
        type(search, "zzz", search.getString(R.string.no_results));
        assertFalse(AppDriver.texts(search).contains("Paper Moons"));
    }

    static SearchActivity openSearch() {
        AppDriver.launch();
        AppDriver.scanLibrary();
        // A new MainActivity, launched after the scan, is the one whose search action is clicked.
        MainActivity main = AppDriver.launch();
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return search;
    }

    static String titleOf(long songId) {
        // blockingFirst takes the first song list the source emits. The method returns null when
        // no song has the id.
        for (Song song : DataManager.getInstance().getSongs().blockingFirst()) {
            if (song.songId == songId) return song.title;
        }
        return null;
    }

    /** Types the query and waits until the screen shows the expected text. */
    static void type(SearchActivity search, String query, String expected) {
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
        // Waits up to 5 s for the expected text to appear.
        AppDriver.waitFor(() -> AppDriver.texts(search).contains(expected), 5000);
    }
}
