/*
 * Robolectric tests for the online charts, run against a local ChartServer that Online.device()
 * starts and Online.end() stops after each test. One test opens a chart and checks its track count
 * and the order of its rows. The other makes the server fail, expects a retry prompt with no
 * tracks, then lets the server answer and expects retry to load the tracks.
 */
package music.acsllc.musicplayer.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.ChartServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChartTracksTest {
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
    public void aChartOpensItsTracksInChartOrder() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        List<String> texts = AppDriver.texts(main);
        assertTrue(texts.contains("5 songs"));
        // Each row shows a two-digit rank, then the title, then the artist, so five texts from
        // "01" cover the first row and the start of the second.
        assertEquals(Arrays.asList("01", "Gentle Tides", "Zadie Vance", "02", "Electric Windows"),
                texts.subList(texts.indexOf("01"), texts.indexOf("01") + 5));
        // Later chart entries must appear after earlier ones.
        assertTrue(texts.indexOf("Crimson Avenue") > texts.indexOf("Midnight Windows"));
    }

    @Test
    public void aServerErrorShowsRetryAndRetryLoadsTheTracks() {
        // With the server failing with 500, opening the Spotify chart must show the retry prompt
        // and no tracks.
        server.failWith(500);
        MainActivity main = Online.launch();
        Online.tap(AppDriver.viewWithText(main, "Spotify"));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(main.getString(R.string.tip_retry)), 10000);
        assertFalse(AppDriver.texts(main).contains("Lucky Rivers"));

        // After failWith(0), the same screen's retry has to load the tracks without reopening the
        // chart.
        server.failWith(0);
        Online.tap(AppDriver.viewWithText(main, main.getString(R.string.tip_retry)));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Lucky Rivers"), 10000);
    }
}
