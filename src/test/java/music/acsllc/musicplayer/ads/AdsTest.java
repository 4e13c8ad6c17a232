/*
 * Checks three things about ads: no ad slot takes room on any tab or on the Now Playing screen;
 * the interstitial is requested only once its interval has passed and never for a user marked
 * paid; and a remote ad interval of zero still lists the songs. Before each test, the AdConfig
 * singleton is cleared, the shared ListenerRegistry is released and the music service is started.
 * After each test, the default preferences are cleared. Ads are found by walking the view tree for
 * the listed ad ids, and a request is found by reading the registry's private loader field.
 */
package music.acsllc.musicplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.activities.StartUpActivity;
import music.acsllc.musicplayer.config.AdConfig;
import music.acsllc.musicplayer.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Ids of the app's ad slots; collect reports a view only when its id is one of these.
     */
    private static final int[] AD_VIEWS = {R.id.ad_layout, R.id.ad_container, R.id.ad_wrap, R.id.ad_native_layout, R.id.ad_cover_layout};

    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        // A test is a new process: the app's preference holders start on this test's app.
        new AppPreferences(RuntimeEnvironment.getApplication());
        // Clears the static AdConfig instance, so this test builds its config from its own
        // preferences instead of keeping one from an earlier test.
        Field config = AdConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        // Releases the shared registry, so a loader left by an earlier test is not taken for a
        // request made in this one.
        ListenerRegistry.getInstance().release(null);
        AppDriver.musicService();
    }

    /** AppPreferences keeps this test's store in a static field: later tests must not find a paid user or a theme in it. */
    @After
    public void forgetSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void everyTabAndTheNowPlayingCardShowNoAd() {
        MainActivity main = AppDriver.launchWithLibrary();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Walks the pages from last to first and idles after each switch, so each page is laid out
        // before it is checked; heights stay zero until layout.
        for (int page = pager.getAdapter().getCount() - 1; page >= 0; page--) {
            pager.setCurrentItem(page);
            AppDriver.idle();
            assertEquals(new ArrayList<View>(), shownAds(main));
        }
        AppDriver.tap(AppDriver.viewWithText(main, "Signal Fires"));
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_nowplaying, 0);
        // Playing a song gives the Now Playing screen a track; that screen is then built from the
        // intent that the drawer item made main record.
        NowPlayingActivity playing = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppDriver.waitForService(() -> AppDriver.texts(playing).contains("Signal Fires"), 5000);
        assertEquals(new ArrayList<View>(), shownAds(playing));
    }

    @Test
    public void theInterstitialIsAskedForOnlyOnceItsIntervalHasPassedAndNeverForAPaidUser() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // At 29 minutes the interval has not passed, so coming back must not request an
        // interstitial; the 31 minutes set below lie past it.
        prefs.setInterstitialShowTime(System.currentTimeMillis() - 29 * 60 * 1000L);
        // The launcher activity starts MainActivity, and the intent it recorded is used to build
        // MainActivity as the app would.
        Intent start = shadowOf(Robolectric.buildActivity(StartUpActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, start).setup();
        leaveAndComeBack(main);
        assertNull(interstitialRequest());
        prefs.setInterstitialShowTime(System.currentTimeMillis() - 31 * 60 * 1000L);
        // Past the interval but marked paid: coming back must still make no request.
        prefs.setNoAdUser(true);
        leaveAndComeBack(main);
        assertNull(interstitialRequest());
        prefs.setNoAdUser(false);
        leaveAndComeBack(main);
        // Unpaid and past the interval, so a request must now appear; it may come after queued
        // work, hence the wait.
        AppDriver.waitFor(() -> interstitialRequest() != null, 5000);
    }

    @Test
    public void aRemoteAdIntervalOfZeroStillListsEverySong() {
        // Writes an ad_interval of zero into the ad_config store before launch; the four titles
        // checked below must all still be among the shown texts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_config", Context.MODE_PRIVATE).edit().putInt("ad_interval", 0).commit();
        MainActivity main = AppDriver.launchWithLibrary();
        assertTrue(AppDriver.texts(main).containsAll(java.util.Arrays.asList("Blue Hour Walk", "Interlude", "Low Ceiling", "Paper Moons")));
    }

    /** The user leaves the app (home) and returns to it: MainFragment resumes on screen. */
    private static void leaveAndComeBack(ActivityController<MainActivity> main) {
        // Runs pause, stop, restart, start and resume in the order the system uses when the user
        // returns from home.
        main.pause().stop().restart().start().resume();
        AppDriver.idle();
    }

    private static Object interstitialRequest() {
        try {
            // The test reads the private loader field by reflection and takes null to mean that no
            // interstitial request has been made.
            Field loader = ListenerRegistry.class.getDeclaredField("loader");
            loader.setAccessible(true);
            return loader.get(ListenerRegistry.getInstance());
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test, instead of reading as null and passing.
            throw new AssertionError(e);
        }
    }

    /** The ad slots that show something: visible and taking room on the screen. */
    static List<View> shownAds(Activity activity) {
        List<View> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        return shown;
    }

    private static void collect(View v, List<View> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) return;
        // A matching slot with zero height is laid out but takes no room, so it is not counted.
        for (int id : AD_VIEWS) if (v.getId() == id && v.getHeight() > 0) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
