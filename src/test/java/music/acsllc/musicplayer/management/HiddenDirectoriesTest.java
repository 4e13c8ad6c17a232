/*
 * A Robolectric test that hides the Jazz folder from its popup in the Folders tab, then unhides it
 * from the Hidden folders screen. While the folder is hidden, Tangent must leave the list and
 * Signal Fires must stay. The hidden entry must show "3 songs", and after the unhide, Tangent and
 * Small Rooms must be back on the main screen.
 */
package music.acsllc.musicplayer.management;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppDriver;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;

/** Job 25: hide a folder from its popup, list and unhide it in Hidden folders. */
@RunWith(RobolectricTestRunner.class)
public class HiddenDirectoriesTest {
    @Before
    public void device() throws Exception {
        LibraryScreens.newDevice();
    }

    @Test
    public void aHiddenFolderTakesItsSongsAwayUntilUnhidden() {
        AppDriver.scanLibrary();
        MainActivity main = AppDriver.launch();
        AppDriver.tap(AppDriver.viewWithText(main, main.getString(R.string.folders)));
        AppDriver.waitFor(() -> AppDriver.viewWithText(main, "Jazz") != null, 10000);
        // The popup item is found by its visible text, "Ignore this folder", not by a resource id.
        LibraryScreens.popupItem(main, "Jazz", "Ignore this folder");
        AppDriver.waitFor(() -> !AppDriver.texts(main).contains("Tangent"), 10000);
        assertTrue(AppDriver.texts(main).contains("Signal Fires"));

        AppDriver.tap(AppDriver.viewWithText(main, main.getString(R.string.hidden_directory)));
        AppDriver.waitFor(() -> AppDriver.viewWithText(main, "Jazz") != null, 10000);
        // The hidden entry reports how many songs the folder holds.
        assertTrue(AppDriver.texts(main).contains("3 songs"));
        // action_view inside the Jazz row is the unhide control; the row has to disappear from the
        // hidden list afterwards.
        AppDriver.tap(LibraryScreens.row(main, "Jazz").findViewById(R.id.action_view));
        AppDriver.waitFor(() -> AppDriver.viewWithText(main, "Jazz") == null, 10000);
        // Going back returns to the main screen, which must pick up the unhidden folder without a
        // rescan.
        main.onBackPressed();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Tangent"), 10000);
        assertTrue(AppDriver.texts(main).contains("Small Rooms"));
    }
}
