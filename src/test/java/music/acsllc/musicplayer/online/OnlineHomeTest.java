/*
 * Drives the Online tab through Robolectric, with each test starting from the device
 * Online.device() builds and releasing the online player afterwards. One test checks that the
 * server's charts and genres are listed, opens the all-chart list, goes back and opens a genre.
 * The other turns the youtube_music preference off before launch and expects the tabs to open at
 * Songs with no Online tab.
 */
package music.acsllc.musicplayer.online;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.ChartServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OnlineHomeTest {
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
    public void theOnlineTabShowsTheChartsAndGenresOfTheServer() {
        MainActivity main = Online.launch();
        assertTrue(AppDriver.texts(main).containsAll(java.util.Arrays.asList("Online", "Billboard", "Metal")));

        // The all-chart title is found by id, not text; tap climbs to the nearest clickable
        // ancestor, so a title inside a clickable tile still opens the list.
        Online.tap(main.findViewById(R.id.all_chart_title));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("1. Gentle Tides - Zadie Vance"), 10000);
        assertTrue(AppDriver.texts(main).contains("3. Neon Lanterns - Wren Tamsin"));

        main.onBackPressed();
        AppDriver.idle();
        Online.open(main, "Metal", "Quiet Echoes");
    }

    @Test
    public void withOnlineMusicSwitchedOffTheTabsStartAtSongs() {
        // Committed synchronously before launch, so MainActivity starts with online music already
        // switched off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("youtube_music", false).commit();
        MainActivity main = AppDriver.launch();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Songs"), 10000);
        assertFalse(AppDriver.texts(main).contains("Online"));
    }
}
