/*
 * Drives the Albums tab on the sample library: the grid's order, an album's detail list in track
 * order with its collapsing title, Play All queuing the album and opening Now Playing, and the
 * three sorts in the detail menu. Setup installs the device, starts the music service, launches
 * with the library and opens the tab. songsShown reads titles from the detail list's attached
 * rows, and sortBy picks a menu item once the toolbar menu has it.
 */
package music.acsllc.musicplayer.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.fragments.AlbumFragment;

@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
    private MainActivity main;
    private View albums;

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
        main = AppDriver.launchWithLibrary();
        albums = AppDriver.openTab(main, "Albums", AlbumFragment.class);
    }

    @Test
    public void albumCardOpensItsSongsByTrackAndPlayAllQueuesThemAndOpensNowPlaying() {
        List<String> grid = AppDriver.texts(albums);
        // The grid's texts come in pairs of album name then artist, and only the first three cards
        // are checked.
        assertEquals(Arrays.asList("Iron Bridge", "Copper Wren", "Late Set", "Orrin Quartet", "Quiet Engines", "Tessa Vale"), grid.subList(0, 6));

        AppDriver.tap(AppDriver.viewWithText(albums, "Iron Bridge"));
        // The detail list loads after the tap; the wait ends once its three rows are bound.
        AppDriver.waitFor(() -> songsShown().size() == 3, 5000);
        assertEquals(Arrays.asList("Rust Belt Morning", "Signal Fires", "Low Ceiling"), songsShown());
        // The name is drawn once: by the header while expanded, by the toolbar once collapsed.
        CollapsingToolbarLayout bar = AppDriver.topScreen(main).findViewById(R.id.collapsing_toolbar);
        assertEquals("Iron Bridge", bar.getTitle());
        // collapsingTextHelper and its colour getters are not public, so they are reached by
        // reflection.
        Object title = ReflectionHelpers.getField(bar, "collapsingTextHelper");
        assertEquals(0, Color.alpha(ReflectionHelpers.<ColorStateList>callInstanceMethod(title, "getExpandedTextColor").getDefaultColor()));
        assertEquals(255, Color.alpha(ReflectionHelpers.<ColorStateList>callInstanceMethod(title, "getCollapsedTextColor").getDefaultColor()));

        AppDriver.topScreen(main).findViewById(R.id.fab).performClick();
        AppDriver.waitForService(() -> PlaybackController.isPlaying(), 10000);
        // The queue holds the album's MediaStore ids in the order of the list shown above.
        assertArrayEquals(new long[]{1, 2, 3}, PlaybackController.getQueue());
        // NowPlayingActivity is only looked for in the recorded intent; it is not built here.
        assertEquals(NowPlayingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailMenuSortsTheSongsZToAThenAToZThenBackByTrack() {
        AppDriver.tap(AppDriver.viewWithText(albums, "Late Set"));
        AppDriver.waitFor(() -> songsShown().size() == 3, 5000);
        // Each sort is applied to the same three songs and each expected list differs from the one
        // before it, so a sort that changed nothing would fail.
        sortBy(R.id.menu_sort_by_za);
        assertEquals(Arrays.asList("Tangent", "Small Rooms", "Blue Hour Walk"), songsShown());
        sortBy(R.id.menu_sort_by_az);
        assertEquals(Arrays.asList("Blue Hour Walk", "Small Rooms", "Tangent"), songsShown());
        sortBy(R.id.menu_sort_by_year);
        assertEquals(Arrays.asList("Blue Hour Walk", "Tangent", "Small Rooms"), songsShown());
    }

    /** Picks the item in the detail screen's toolbar menu, as a user does from its overflow. */
    private void sortBy(int item) {
        Toolbar toolbar = AppDriver.topScreen(main).findViewById(R.id.toolbar);
        // The toolbar menu is filled after the screen opens, so the item is waited for before it
        // is used.
        AppDriver.waitFor(() -> toolbar.getMenu().findItem(item) != null, 5000);
        toolbar.getMenu().performIdentifierAction(item, 0);
        AppDriver.idle();
    }

    /** The song titles of the album detail list, top to bottom. */
    private List<String> songsShown() {
        android.support.v7.widget.RecyclerView list = AppDriver.topScreen(main).findViewById(R.id.recyclerview);
        List<String> titles = new java.util.ArrayList<>();
        // Only rows attached to the RecyclerView are read; the waits above ensure all three are
        // attached.
        for (int i = 0; i < list.getChildCount(); i++) {
            // A child with no song_title view is skipped instead of failing.
            android.widget.TextView title = list.getChildAt(i).findViewById(R.id.song_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }
}
