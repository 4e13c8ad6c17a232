/*
 * Backs up playlists and restores them through the playlists tab header's menu. The tests build
 * playlists, including one with an order set by dragging. backUpDeleteAndRestore then backs them
 * up when asked for a manual backup, deletes each named playlist, and restores from the chosen
 * backup. Contents and order are checked afterwards.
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

import music.acsllc.musicplayer.utils.AppPreferences;

/** Job 22: backing up playlists and restoring them, from the tab header's menu. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void backedUpPlaylistsComeBackAfterTheyWereDeleted() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Evening", "Signal Fires", "Tangent");
        PlaylistScreens.create(main, "Drive");
        PlaylistScreens.popup(main, "Small Rooms", "Add to playlist");
        PlaylistScreens.tapInDialog("Drive");
        AppDriver.tap(AppDriver.viewWithText(main, "Albums"));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Late Set"), 10000);
        PlaylistScreens.popup(main, "Late Set", "Add to playlist");
        PlaylistScreens.tapInDialog("Drive");
        AppDriver.tap(AppDriver.viewWithText(main, "Playlists"));
        // Dragging row 0 to 1 turns the picker's order Signal Fires, Tangent into Tangent, Signal
        // Fires; the restore must bring back that changed order.
        PlaylistScreens.open(main, "Evening", 2);
        PlaylistScreens.drag(main.findViewById(R.id.recycler_view_songs), 0, 1);
        // Back leaves the detail screen for the tab, where the header menu and the rows are.
        main.onBackPressed();

        backUpDeleteAndRestore(main, R.string.manual_backups, "Evening", "Drive");
        // Drive must come back with all three songs it held: one song plus the album.
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Drive") == 3, 10000);
        assertEquals(Arrays.asList("Tangent", "Signal Fires"), PlaylistScreens.open(main, "Evening", 2));
    }

    @Test
    public void aNameWhoseFileNameHoldsASlashComesBackUnchanged() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Why???", "Tangent");
        // Only the name passes through backup and restore; the count of 1 shows its single song
        // came back too.
        backUpDeleteAndRestore(main, R.string.manual_backups, "Why???");
        AppDriver.waitFor(() -> PlaylistScreens.count(main, "Why???") == 1, 10000);
    }

    @Test
    public void theAutomaticBackupMadeAtStartCanBeRestored() {
        MainActivity first = AppDriver.launch();
        // A non-zero last-auto-backup value means the automatic backup made at start has already
        // run.
        AppDriver.waitFor(() -> AppPreferences.getInstance(first).getLastAutoBackupPlaylist() != 0, 10000);
        MainActivity main = PlaylistScreens.openTab();
        // No playlists are named, so nothing is deleted; only the restore from the automatic
        // backup is exercised.
        backUpDeleteAndRestore(main, R.string.auto_backups);
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Playlists restored"), 10000);
    }

    /**
     * A manual backup is taken only when backup is manual_backups; for auto_backups it relies on
     * the backup made at start. The backup id doubles as the label of the restore dialog's entry
     * that is tapped.
     */
    private static void backUpDeleteAndRestore(MainActivity main, int backup, String... playlists) {
        if (backup == R.string.manual_backups) {
            PlaylistScreens.headerMenu(main, R.id.backup_playlist);
            AppDriver.waitFor(() -> AppDriver.texts(main).contains("Playlists backed up"), 10000);
        }
        for (String playlist : playlists) {
            PlaylistScreens.popup(main, playlist, "Delete");
            PlaylistScreens.confirm();
            // A count of -1 means the playlist no longer appears on the tab, so each deletion is
            // finished before the next one starts.
            AppDriver.waitFor(() -> PlaylistScreens.count(main, playlist) == -1, 10000);
        }
        PlaylistScreens.headerMenu(main, R.id.restore_playlist);
        PlaylistScreens.tapInDialog(main.getString(backup));
    }
}
