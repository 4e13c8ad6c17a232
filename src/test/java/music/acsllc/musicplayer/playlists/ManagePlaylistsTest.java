/*
 * Tests the playlist manager that the drawer's "Playlists" item opens. The test creates a
 * playlist, starts the manager from the drawer, reorders it by dragging and deletes another
 * playlist. Each change is checked on both the manager and the main tab, because the tab must
 * reflect what the manager stores.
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

import android.support.design.widget.NavigationView;

import org.robolectric.Robolectric;

import music.acsllc.musicplayer.activities.PlaylistManageActivity;

/** Job 20: the playlist manager (drawer "Playlists"): drag reorder and multi-delete. */
@RunWith(RobolectricTestRunner.class)
public class ManagePlaylistsTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        PlaylistScreens.newProcess();
    }

    @Test
    public void managerReordersAndDeletesTheChosenPlaylists() {
        MainActivity main = PlaylistScreens.openTab();
        PlaylistScreens.create(main, "Evening");
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_playlists, 0);
        PlaylistManageActivity manage = Robolectric.buildActivity(PlaylistManageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.waitFor(() -> AppDriver.texts(manage).contains("Evening"), 10000);

        // Drags the second row (index 1) by its handle onto the first row (index 0).
        PlaylistScreens.drag(manage.findViewById(R.id.playlist_recycler), 1, 0);
        // The main tab must now list "Evening" above "Road Trip", so the order written by the
        // manager reaches the tab.
        AppDriver.waitFor(() -> AppDriver.texts(main).indexOf("Evening") < AppDriver.texts(main).indexOf("Road Trip"), 10000);
        // Tapping a row marks it as chosen, and the delete layout then acts on the chosen rows
        // after the dialog is confirmed.
        AppDriver.tap(AppDriver.viewWithText(manage, "Road Trip"));
        AppDriver.tap(manage.findViewById(R.id.delete_layout));
        PlaylistScreens.confirm();
        AppDriver.waitFor(() -> !AppDriver.texts(manage).contains("Road Trip") && PlaylistScreens.count(main, "Road Trip") == -1, 10000);
        // "Evening" was not chosen, so it must survive the delete.
        assertTrue(AppDriver.texts(manage).contains("Evening"));
    }
}
