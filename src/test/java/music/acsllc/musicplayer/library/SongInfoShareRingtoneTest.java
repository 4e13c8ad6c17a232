/*
 * Tests three items on a Songs tab row's menu: Details, Share and Set as ringtone. The setup
 * installs the device, starts the music service, launches the library and keeps the tab's view in
 * songs. choose opens a row's menu and taps an item. The results are read back through the
 * dialog's texts, the started chooser intent, the shared content Uri and the system ringtone
 * setting together with the media store row.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.fragments.SongsFragment;

@RunWith(RobolectricTestRunner.class)
public class SongInfoShareRingtoneTest {
    private MainActivity main;
    private View songs;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        songs = AppDriver.openTab(main, "Songs", SongsFragment.class);
    }

    @Test
    public void detailsShowTheSongsTagsAndShareSendsTheFileThroughTheAppsFileProvider() throws Exception {
        choose("Tangent", "Details");
        List<String> details = AppDriver.texts(AppDriver.dialog());
        // The details dialog must hold the title, album, artist, genre and the 4:28 duration.
        assertTrue(details.containsAll(java.util.Arrays.asList("Tangent", "Late Set", "Orrin Quartet", "Jazz", "4:28")));

        choose("Tangent", "Share");
        // Share starts a chooser; the send intent it wraps is in EXTRA_INTENT, and the file's Uri
        // is in that intent's EXTRA_STREAM.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri must belong to the app's file provider authority.
        assertEquals("music.acsllc.musicplayer.fileprovider", stream.getAuthority());
        // Querying the shared Uri must report the file's own name and its byte length on the
        // device.
        try (Cursor shared = main.getContentResolver().query(stream, null, null, null, null)) {
            shared.moveToFirst();
            assertEquals("02 Tangent.wav", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(DeviceHost.deviceFile("Music/Jazz/02 Tangent.wav").length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void setAsRingtoneMarksTheSongAndMakesItTheDefaultRingtone() {
        choose("Small Rooms", "Set as ringtone");
        // The default ringtone is null until the menu action has run, so the wait polls for it to
        // be set.
        AppDriver.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE) != null, 5000);
        // Small Rooms is media store id 6; the default must be exactly that song's row Uri.
        Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 6);
        assertEquals(song, RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE));
        try (Cursor row = main.getContentResolver().query(song, new String[]{MediaStore.Audio.Media.IS_RINGTONE}, null, null, null)) {
            row.moveToFirst();
            // The row's IS_RINGTONE column must be 1 once the song has been set.
            assertEquals(1, row.getInt(0));
        }
    }

    private void choose(String song, String item) {
        View row = AppDriver.viewWithText(songs, song);
        while (row.findViewById(R.id.popup_menu) == null) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        AppDriver.tap(AppDriver.viewWithText(AppDriver.dialog(), item));
    }
}
