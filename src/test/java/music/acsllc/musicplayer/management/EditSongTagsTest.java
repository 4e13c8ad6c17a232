/*
 * Robolectric tests that drive the tag editor opened from a song row's popup, then check what was
 * saved through the relaunched main screen and through DataManager's song list. Each test starts
 * from LibraryScreens.newDevice(). openEditor scans the sample library, launches MainActivity and
 * turns the intent started by the popup's edit-tags item into a live SongTagEditorActivity. Saving
 * goes through the menu_save item, and most tests wait up to 10 s for the editor to finish before
 * they inspect anything. New covers come from LibraryScreens.cropNewCover, which answers the
 * editor's pick and crop requests with generated JPEGs.
 */
package music.acsllc.musicplayer.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import host.AppDriver;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.SongTagEditorActivity;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.storage.BackupPaths;

/** Job 26: a song's popup "Edit tags": title, genre and a cropped cover into the app's library. */
@RunWith(RobolectricTestRunner.class)
public class EditSongTagsTest {
    @Before
    public void device() throws Exception {
        LibraryScreens.newDevice();
    }

    @Test
    public void aNewTitleAndCoverShowInTheLists() throws Exception {
        // The cover is cropped before the title is typed, so a single save has to carry both
        // changes.
        SongTagEditorActivity editor = openEditor("Signal Fires");
        LibraryScreens.cropNewCover(editor);
        ((EditText) editor.findViewById(R.id.new_track_name)).setText("Signal Flares");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        AppDriver.waitFor(editor::isFinishing, 10000);

        // A fresh MainActivity reads the library again, so the lists show only what the save
        // wrote.
        MainActivity main = AppDriver.launch();
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Signal Flares"), 10000);
        assertFalse(AppDriver.texts(main).contains("Signal Fires"));
        Song edited = song("Signal Flares");
        // The cropped image has to be stored under the app's own artwork directory. Pointing at
        // the crop's output or the picked file would not pass, and the file must not be empty.
        assertTrue(edited.coverUrl.startsWith(BackupPaths.getArtworkDir(main)));
        assertTrue(new File(edited.coverUrl).length() > 0);
    }

    @Test
    public void anEmptyTitleIsRefusedAndNothingIsSaved() {
        // The album field is changed too, so the test can tell whether a refused save still wrote
        // any tag.
        SongTagEditorActivity editor = openEditor("Signal Fires");
        ((EditText) editor.findViewById(R.id.new_album_name)).setText("Iron Bridge Live");
        ((EditText) editor.findViewById(R.id.new_track_name)).setText("  ");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // No finish is awaited here; idle just lets the click's work and its toast run.
        AppDriver.idle();

        assertEquals(editor.getString(R.string.title_is_null), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        // The stored album is still "Iron Bridge", which shows the refusal came before any write,
        // including the album typed above.
        assertEquals("Iron Bridge", song("Signal Fires").albumName);
    }

    @Test
    public void aNewGenreMovesTheSongToIt() {
        SongTagEditorActivity editor = openEditor("Signal Fires");
        ((EditText) editor.findViewById(R.id.new_genre_name)).setText("Post Rock");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        AppDriver.waitFor(editor::isFinishing, 10000);

        MainActivity main = AppDriver.launch();
        // The Genres tab lists each genre name followed by its song count, so the text right after
        // "Post Rock" is that genre's count.
        AppDriver.tap(AppDriver.viewWithText(main, main.getString(R.string.genres)));
        AppDriver.waitFor(() -> AppDriver.texts(main).contains("Post Rock"), 10000);
        List<String> texts = AppDriver.texts(main);
        assertEquals("1 song", texts.get(texts.indexOf("Post Rock") + 1));
    }

    @Test
    public void aSaveThatEndsWhileTheScreenIsPausedStillTakesItsProgressAway() {
        SongTagEditorActivity editor = openEditor("Signal Fires");
        ((EditText) editor.findViewById(R.id.new_track_name)).setText("Signal Flares");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Pausing the editor straight after the click makes the save end while the screen is
        // paused.
        new Instrumentation().callActivityOnPause(editor);
        // The latest dialog is taken to be the save's progress dialog; it has to close even though
        // the activity is paused.
        AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        // song() throws AssertionError if no song has this title, so this call is the check that
        // the rename was saved.
        song("Signal Flares");
    }

    @Test
    public void aNewCoverThatIsDiscardedLeavesTheSavedCover() throws Exception {
        SongTagEditorActivity editor = openEditor("Signal Fires");
        LibraryScreens.cropNewCover(editor);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        AppDriver.waitFor(editor::isFinishing, 10000);
        // The first save's cover path is kept as the value the discarded edit must not change.
        String saved = song("Signal Fires").coverUrl;

        SongTagEditorActivity again = editorFromPopup(AppDriver.launch(), "Signal Fires");
        LibraryScreens.cropNewCover(again);
        // Back with an unsaved cover brings up a MaterialDialog. Its positive button leaves
        // without saving, and the editor must then finish.
        again.onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(again.isFinishing());
        assertEquals(saved, song("Signal Fires").coverUrl);
        assertTrue(new File(saved).length() > 0);
    }

    /** Scans, and opens the editor from the song's popup in the Songs tab. */
    private static SongTagEditorActivity openEditor(String title) {
        // Scanning comes before the launch, so the Songs tab already has the title that
        // editorFromPopup waits for.
        AppDriver.scanLibrary();
        return editorFromPopup(AppDriver.launch(), title);
    }

    private static SongTagEditorActivity editorFromPopup(MainActivity main, String title) {
        AppDriver.waitFor(() -> AppDriver.texts(main).contains(title), 10000);
        LibraryScreens.popupItem(main, title, main.getString(R.string.edit_tags));
        // The popup only records an intent under Robolectric. Building the activity from it
        // creates the editor with the extras the app put there.
        SongTagEditorActivity editor = Robolectric.buildActivity(SongTagEditorActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.idle();
        return editor;
    }

    private static Song song(String title) {
        // blockingFirst takes the first list DataManager emits, so this reads the stored songs at
        // the moment of the call.
        for (Song song : DataManager.getInstance().getSongs().blockingFirst()) {
            if (title.equals(song.title)) return song;
        }
        throw new AssertionError("no song " + title);
    }
}
