/*
 * A Robolectric test for the now-playing style chooser. It plays Signal Fires and opens
 * NowPlayingActivity through its own ActivityController, so the screen can later be paused and
 * resumed. From the toolbar it opens the chooser (a SettingsActivity) and picks page 3. After the
 * resume, the container must hold NowPlaying3Fragment.
 */
package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.activities.SettingsActivity;
import music.acsllc.musicplayer.subfragments.StylePageFragment;

@RunWith(RobolectricTestRunner.class)
public class StyleChooserTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    @Test
    public void theStylePickedInTheChooserIsTheOneNowPlayingShows() {
        MainActivity main = NowPlayingTest.playFromSongs("Signal Fires");
        AppDriver.tap(AppDriver.viewWithText(main, "Signal Fires"));
        // The controller is kept, and not taken from NowPlayingTest.next, because the same
        // activity has to be paused and resumed later.
        ActivityController<NowPlayingActivity> controller = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        NowPlayingActivity np = controller.get();
        AppDriver.waitForService(() -> true, 500);
        Toolbar toolbar = np.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_nowplaying_style, 0);
        SettingsActivity chooser = NowPlayingTest.next(np, SettingsActivity.class);

        ViewPager pager = chooser.findViewById(R.id.pager);
        // Page 3 is brought into view and idled, so its fragment exists before it is looked up.
        pager.setCurrentItem(3);
        AppDriver.idle();
        AppDriver.tap(page(chooser, 3).getView().findViewById(R.id.style_image));
        // Tapping a style image has to finish the chooser straight away.
        assertTrue(chooser.isFinishing());

        // Pause then resume stands in for coming back from the chooser, and the style is re-read
        // on return.
        controller.pause().resume();
        AppDriver.waitForService(() -> AppDriver.texts(np).contains("Signal Fires"), 10000);
        assertEquals(NowPlaying3Fragment.class, np.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }

    private static Fragment page(SettingsActivity chooser, int number) {
        Fragment selector = chooser.getSupportFragmentManager().findFragmentById(R.id.container);
        // The page fragments are children of the fragment in the container. Each one carries its
        // index under the "pageNumber" argument.
        for (Fragment f : selector.getChildFragmentManager().getFragments()) {
            if (f instanceof StylePageFragment && f.getArguments().getInt("pageNumber") == number) return f;
        }
        throw new AssertionError("no page " + number);
    }
}
