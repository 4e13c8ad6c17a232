/*
 * Robolectric tests for the scan screen: the short-song checkbox and the folder chooser it opens
 * for a result. scanToggling opens the chooser, flips one folder row, hands the chooser's result
 * back to ScanActivity, then runs the scan and waits for it to finish. songsAfterScan relaunches
 * MainActivity and returns its visible texts once Signal Fires shows, so each check reads a
 * freshly loaded library.
 */
package music.acsllc.musicplayer.management;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import host.AppDriver;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.ScanActivity;
import music.acsllc.musicplayer.activities.ScanFoldersActivity;

/** Job 24: the scan screen with its short-song option and its folder choice. */
@RunWith(RobolectricTestRunner.class)
public class ScanLibraryTest {
    @Before
    public void device() throws Exception {
        LibraryScreens.newDevice();
    }

    @Test
    public void scanLeavesOutAnUnchosenFolderAndShortSongs() {
        MainActivity first = AppDriver.launch();
        AppDriver.tap(AppDriver.viewWithText(first, first.getString(R.string.scan_library)));
        // The scan screen is built from the intent the main screen's scan entry started, the same
        // path a user takes.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // Ticking this makes the scan leave out short songs; Interlude is the short sample.
        AppDriver.tap(scan.findViewById(R.id.ignore_short_song_checkbox));
        scanToggling(scan, "Jazz");

        List<String> texts = songsAfterScan();
        assertTrue(texts.contains("Paper Moons"));
        assertFalse(texts.contains("Interlude"));   // 45 s
        assertFalse(texts.contains("Tangent"));     // Music/Jazz
    }

    @Test
    public void aLaterScanWithTheFolderChosenAgainBringsItBack() {
        AppDriver.launch();
        // Here the scan screen is built without an intent, and the short-song box is left alone,
        // so Interlude is scanned in both runs.
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scanToggling(scan, "Jazz");
        assertFalse(songsAfterScan().contains("Tangent"));

        ScanActivity again = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Toggling Jazz a second time ticks it again, so the first scan's folder choice must still
        // be in effect when the second scan starts.
        scanToggling(again, "Jazz");
        List<String> texts = songsAfterScan();
        assertTrue(texts.contains("Tangent"));
        assertTrue(texts.contains("Interlude"));
    }

    /** Opens the folder choice, ticks or unticks the folder, and scans; taps Done. */
    private static void scanToggling(ScanActivity scan, String folder) {
        // R.id.textView is the view on the scan screen that opens the folder chooser for a result.
        AppDriver.tap(scan.findViewById(R.id.textView));
        Intent toFolders = shadowOf(scan).getNextStartedActivityForResult().intent;
        ScanFoldersActivity folders = Robolectric.buildActivity(ScanFoldersActivity.class, toFolders).setup().get();
        // Waiting for the "Rock" row means the folder list has loaded before a row is tapped.
        AppDriver.waitFor(() -> AppDriver.viewWithText(folders, "Rock") != null, 10000);
        AppDriver.tap(LibraryScreens.row(folders, folder));
        AppDriver.tap(folders.findViewById(R.id.button_ok));
        // ScanFoldersActivity's result is passed back by hand, since Robolectric does not return
        // it to the caller.
        shadowOf(scan).receiveResult(toFolders, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        TextView button = scan.findViewById(R.id.scan_button);
        button.performClick();
        // The scan may take up to 20 s; it is done once the button's text turns into the done
        // string.
        AppDriver.waitFor(() -> scan.getString(R.string.done).contentEquals(button.getText()), 20000);
        button.performClick();
    }

    /**
     * The relaunch and the wait for Signal Fires make sure the list reflects the scan just run.
     */
    private static List<String> songsAfterScan() {
        MainActivity main = AppDriver.launch();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Signal Fires"), 10000);
        return AppDriver.texts(main);
    }
}
