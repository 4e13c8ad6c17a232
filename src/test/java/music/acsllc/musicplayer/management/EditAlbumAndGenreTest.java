/*
 * Tests the rename editors end to end: the album editor, which also changes the cover, and the
 * rename dialogs for a genre and an artist. The setup builds a new device and scans its library.
 * Each test edits through a freshly launched MainActivity, then launches again with libraryOn and
 * checks the tab, DataManager's album art and songs. rename fills in and confirms whichever dialog
 * is open, and song finds a song by title in the first emission of the song list.
 */
package music.acsllc.musicplayer.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import host.AppDriver;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.AlbumEditorActivity;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.storage.BackupPaths;
import music.acsllc.musicplayer.tagger.TaggerDialog;

/** Job 27: an album's name and cover (AlbumEditorActivity); a genre's or an artist's name (TaggerDialog). */
@RunWith(RobolectricTestRunner.class)
public class EditAlbumAndGenreTest {
    @Before
    public void device() throws Exception {
        LibraryScreens.newDevice();
        AppDriver.scanLibrary();
    }

    @Test
    public void aRenamedAlbumWithANewCoverShowsInTheAlbums() throws Exception {
        MainActivity main = libraryOn(R.string.albums, "Late Set");
        LibraryScreens.popupItem(main, "Late Set", main.getString(R.string.edit_tags));
        // The menu item only records the editor's intent; the test builds and sets up
        // AlbumEditorActivity from it.
        AlbumEditorActivity editor = Robolectric.buildActivity(AlbumEditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LibraryScreens.cropNewCover(editor);
        ((EditText) editor.findViewById(R.id.new_album_name)).setText("Early Set");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving finishes the editor once the edit is done, so the test waits for isFinishing
        // before relaunching.
        AppDriver.waitFor(editor::isFinishing, 10000);

        MainActivity after = libraryOn(R.string.albums, "Early Set");
        assertFalse(AppDriver.texts(after).contains("Late Set"));
        long albumId = song("Tangent").albumId;
        // The first album art entry must be the edited album, found through Tangent's albumId, and
        // its modified art must sit under the app's artwork directory.
        AlbumArt cover = DataManager.getInstance().albumList().blockingFirst().get(0);
        assertEquals(albumId, cover.albumId);
        assertTrue(cover.modifiedArt.startsWith(BackupPaths.getArtworkDir(after)));
    }

    @Test
    public void aRenamedGenreShowsInTheGenres() {
        MainActivity main = libraryOn(R.string.genres, "Jazz");
        LibraryScreens.popupItem(main, "Jazz", main.getString(R.string.edit_tag));
        rename(R.id.new_genre_name, "Bebop");

        MainActivity after = libraryOn(R.string.genres, "Bebop");
        List<String> texts = AppDriver.texts(after);
        // The count after the new name must still be 3 songs.
        assertEquals("3 songs", texts.get(texts.indexOf("Bebop") + 1));
    }

    @Test
    public void aRenamedArtistShowsInTheArtists() {
        // No screen offers the artist rename: the dialog is opened as the genre popup opens its own.
        MainActivity main = libraryOn(R.string.artists, "Tessa Vale");
        Artist tessa = null;
        // The loop keeps the last artist named Tessa Vale.
        for (Artist artist : DataManager.getInstance().artists().blockingFirst()) {
            if ("Tessa Vale".equals(artist.artistName)) tessa = artist;
        }
        TaggerDialog.newInstance(tessa).showDialog(main.getSupportFragmentManager());
        AppDriver.idle();
        rename(R.id.new_artist_name, "Tess Vale");

        libraryOn(R.string.artists, "Tess Vale");
        // A song by the artist must now carry the new name.
        assertEquals("Tess Vale", song("Interlude").artistName);
    }

    /** Types the new name into the open rename dialog and taps OK. */
    private static void rename(int field, String name) {
        // The latest dialog shown is taken to be the open rename dialog.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Idling runs the queued rename work before callers relaunch and check.
        AppDriver.idle();
    }

    /** Starts the app and shows the tab once it lists the text. */
    private static MainActivity libraryOn(int tab, String text) {
        // Each call launches a new MainActivity, so it shows the data as it stands after the edit.
        MainActivity main = AppDriver.launch();
        AppDriver.tap(AppDriver.viewWithText(main, main.getString(tab)));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(text), 10000);
        return main;
    }

    private static Song song(String title) {
        for (Song song : DataManager.getInstance().getSongs().blockingFirst()) {
            if (title.equals(song.title)) return song;
        }
        // A missing title fails the test instead of returning null.
        throw new AssertionError("no song " + title);
    }
}
