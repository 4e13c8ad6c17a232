/*
 * Checks the delete flow from the Songs tab: what a delete does to the device's file, the media
 * store and a playlist, and what happens when the file cannot be removed. The setup installs the
 * device, starts the music service and launches the library, then keeps the Songs tab's view in
 * songs. The delete helper opens a row's menu and waits for the confirmation dialog. A failed
 * delete starts a folder picker, which waitForPicker catches; the test answers it through the
 * activity's shadow.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.PlaylistFragment;
import music.acsllc.musicplayer.fragments.SongsFragment;
import music.acsllc.musicplayer.media.SongQuery;

@RunWith(RobolectricTestRunner.class)
public class DeleteSongsTest {
    private MainActivity main;
    /**
     * The Songs tab's view; delete searches it, so it must be reassigned after switching tabs.
     */
    private View songs;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        songs = AppDriver.openTab(main, "Songs", SongsFragment.class);
    }

    @Test
    public void aConfirmedDeleteRemovesTheFileTheRowAndItsPlaylistEntry() {
        // Playlists is opened and waited on first, so its Road Trip row is loaded before the
        // delete; Songs is then reopened and reassigned because delete reads songs.
        View playlists = AppDriver.openTab(main, "Playlists", PlaylistFragment.class);
        AppDriver.waitFor(() -> AppDriver.viewWithText(playlists, "Road Trip") != null, 5000);
        songs = AppDriver.openTab(main, "Songs", SongsFragment.class);

        delete("Signal Fires");
        assertTrue(AppDriver.texts(AppDriver.dialog()).contains("Delete Signal Fires from the device?"));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Delete"));
        AppDriver.waitFor(() -> AppDriver.viewWithText(songs, "Signal Fires") == null, 5000);
        assertFalse(DeviceHost.deviceFile("Music/Rock/02 Signal Fires.wav").exists());
        // A songId of -1 from the path lookup means the media store no longer holds the deleted
        // file.
        assertEquals(-1, SongQuery.findByPath(main, path("Music/Rock/02 Signal Fires.wav")).songId);
        // The count after Road Trip must drop to 1 song, which shows the deleted song's entry left
        // that playlist.
        AppDriver.waitFor(() -> roadTripCount(playlists).equals("1 song"), 5000);
    }

    @Test
    public void aFileThatCannotBeDeletedAsksForTheStorageFolderAndFailsWhenThePickIsCancelledOrNotARoot() throws Exception {
        File file = DeviceHost.deviceFile("Music/Jazz/02 Tangent.wav");
        // A folder in its place (not empty) cannot be deleted, as a file on an SD card cannot.
        file.delete();
        new File(file, "keep").mkdirs();

        delete("Tangent");
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Delete"));
        // The failed delete starts a tree picker for result; answering it with RESULT_CANCELED
        // must end in the delete_failed message.
        ShadowActivity.IntentForResult pick = waitForPicker();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(main.getString(R.string.delete_failed)), 5000);

        delete("Tangent");
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Delete"));
        pick = waitForPicker();
        // This pick answers OK with a tree for the Music folder rather than a volume root, so the
        // delete must still fail.
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(folder));
        // No condition is awaited here, so idle runs the queued work before the file and the row
        // are checked to remain.
        AppDriver.idle();
        assertTrue(file.exists());
        assertTrue(AppDriver.texts(songs).contains("Tangent"));
    }

    private ShadowActivity.IntentForResult waitForPicker() {
        ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
        // A lambda cannot assign a local, so a one-slot array keeps the started intent that the
        // poll found.
        AppDriver.waitFor(() -> (pick[0] = shadowOf(main).getNextStartedActivityForResult()) != null, 5000);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick[0].intent.getAction());
        return pick[0];
    }

    private String roadTripCount(View playlists) {
        java.util.List<String> shown = AppDriver.texts(playlists);
        // The text right after Road Trip in the tab is that playlist's song count.
        return shown.get(shown.indexOf("Road Trip") + 1);
    }

    private void delete(String song) {
        View row = AppDriver.viewWithText(songs, song);
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), "Delete song"));
        // Waiting for Cancel ensures the confirmation dialog is up before the caller reads or taps
        // it.
        AppDriver.waitFor(() -> AppDriver.viewWithText(AppDriver.dialog(), "Cancel") != null, 5000);
    }

    private static String path(String relative) {
        try {
            // The media store lookup gets the canonical path; an IOException fails the test as an
            // AssertionError.
            return DeviceHost.deviceFile(relative).getCanonicalPath();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
