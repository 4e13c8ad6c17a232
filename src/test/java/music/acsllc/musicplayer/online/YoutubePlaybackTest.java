/*
 * Tests online playback end to end on a fresh device from Online.device(). A track is played from
 * the UK chart through the Online helpers, then device time is advanced until the player reports
 * the expected title. The tests cover the queue moving on at a track's end and the full-screen
 * player and back. They also cover seeking after full screen and media-session transport calls.
 * The rest check the sleep timer after a release, in-order versus loop-all at the last track, and
 * network rules (none, wifi-only on mobile, loss mid-play). The last one restarts with a stored
 * player type. The private network helper sets the shadow ConnectivityManager's active network.
 */
package music.acsllc.musicplayer.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.WindowManager;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;



import host.AppDriver;
import host.ChartServer;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.utils.CountdownTimer;
import music.acsllc.musicplayer.youtube.activity.YoutubePlayerActivity;
import music.acsllc.musicplayer.youtube.fragment.BottomPlayerFragment;
import music.acsllc.musicplayer.youtube.fragment.FullScreenPlayerFragment;
import music.acsllc.musicplayer.youtube.fragment.MiniPlayerFragment;
import music.acsllc.musicplayer.youtube.media.MediaButtonHelper;
import music.acsllc.musicplayer.youtube.playback.YoutubePlayerManager;

@RunWith(RobolectricTestRunner.class)
public class YoutubePlaybackTest {
    ChartServer server;

    @Before
    public void device() throws Exception {
        server = Online.device();
    }

    @After
    public void end() {
        Online.end();
    }

    @Test
    public void aTrackPlaysInThePlayerAndTheQueueMovesOnAtItsEnd() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Broken Letters");
        Online.play(main, "Broken Letters");
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);
        // Broken Letters is shown as 5:47, that is 347 seconds, so the 360 one-second clock steps
        // below are enough for it to end; Midnight Windows then shows 2:53.
        assertTrue(AppDriver.texts(main).contains("5:47"));

        Online.clockUntil(() -> "Midnight Windows".equals(Online.playing()), 360);
        assertTrue(AppDriver.texts(main).contains("2:53"));
    }

    @Test
    public void theFullScreenButtonShowsTheFullScreenPlayerOverTheMainScreenAndBackReturns() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Broken Letters");
        Online.play(main, "Broken Letters");
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);

        Online.tap(main.findViewById(R.id.fullscreen_mode));
        // The full-screen fragment is looked up by its class's simple name, the tag it is added
        // under.
        Fragment full = main.getSupportFragmentManager().findFragmentByTag(FullScreenPlayerFragment.class.getSimpleName());
        assertTrue(full != null && full.isVisible());
        assertTrue(AppDriver.texts(full.getView()).containsAll(Arrays.asList("Broken Letters", "Juno Kestrel")));

        // Back must remove the full-screen fragment, show the mini player again and undo both the
        // orientation request and the full-screen window flag.
        main.onBackPressed();
        AppDriver.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(FullScreenPlayerFragment.class.getSimpleName()));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(MiniPlayerFragment.class.getSimpleName()).isVisible());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void thePlayerScreensSeekBarStillSeeksAfterTheFullScreenPlayer() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Broken Letters");
        Online.play(main, "Broken Letters");
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);
        // The player screen that power saving goes back to, where the full-screen player takes the same container
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class).setup().get();
        // Entering and leaving full screen here swaps the shared container; the seek bar taken
        // afterwards must still drive the player.
        Online.tap(player.findViewById(R.id.fullscreen_mode));
        player.onBackPressed();
        AppDriver.idle();

        SeekBar bar = player.findViewById(R.id.song_progress);
        // The listener is called with fromUser true, as a drag would; the player's position is
        // polled until it reaches at least 200.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 200, true);
        AppDriver.waitFor(() -> YoutubePlayerManager.getInstance().getPlayerView(player).getCurrentPosition() >= 200, 5000);
    }

    @Test
    public void theMediaSessionsPauseAndPlayAndNextReachThePlayer() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Broken Letters");
        Online.play(main, "Broken Letters");
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);
        // The framework transport callback is reached by reflection, through the helper's session
        // and its wrapper, so the test can send pause, play and next as a media button would.
        MediaButtonHelper buttons = ReflectionHelpers.getField(YoutubePlayerManager.getInstance(), "mediaSession");
        Object handler = ReflectionHelpers.getField(buttons.getMediaSession().getMediaSession(), "mCallback");
        MediaSession.Callback transport = ReflectionHelpers.getField(handler, "mCallback");

        transport.onPause();
        Online.clockUntil(() -> Online.playing() == null, 5);
        transport.onPlay();
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);
        transport.onSkipToNext();
        Online.clockUntil(() -> "Midnight Windows".equals(Online.playing()), 5);
    }

    @Test
    public void theSleepTimerPausesAPlayerMadeAgainAfterItWasReleased() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Broken Letters");
        Online.play(main, "Broken Letters");
        Online.clockUntil(() -> "Broken Letters".equals(Online.playing()), 5);
        // As local playback taking over does
        YoutubePlayerManager.getInstance().release();
        main.onBackPressed();
        Online.play(main, "Midnight Windows");
        Online.clockUntil(() -> "Midnight Windows".equals(Online.playing()), 5);

        // The timer started with 1 must stop playback within five clock seconds, reaching the
        // player made by the second play rather than the released one.
        CountdownTimer.getInstance().start(1, false);
        Online.clockUntil(() -> Online.playing() == null, 5);
    }

    @Test
    public void inOrderTheLastTrackEndsPlaybackAndLoopAllWrapsToTheFirst() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Crimson Avenue");
        Online.play(main, "Crimson Avenue");
        Online.clockUntil(() -> "Crimson Avenue".equals(Online.playing()), 5);
        // Up to 240 clock seconds for the last track to end, then five more to prove nothing
        // starts after it.
        Online.clockUntil(() -> Online.playing() == null, 240);
        Online.clock(5);
        assertNull(Online.playing());

        // Two shuffle-button taps move the mode on to what the test name calls loop all, where the
        // end of Crimson Avenue must wrap to Gentle Tides, the chart's first track.
        Online.tap(main.findViewById(R.id.shuffle));
        Online.tap(main.findViewById(R.id.shuffle));
        Online.tap(main.findViewById(R.id.playpausefloating));
        Online.clockUntil(() -> "Crimson Avenue".equals(Online.playing()), 5);
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 240);
    }

    @Test
    public void withoutANetworkATapOnlySaysSo() {
        // With no active network, the tap must only show the network error text, and nothing may
        // start even after five clock seconds.
        network(null);
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        Online.tap(AppDriver.viewWithText(main, "Gentle Tides"));
        assertTrue(AppDriver.texts(main).contains(main.getString(R.string.network_error)));
        Online.clock(5);
        assertNull(Online.playing());
    }

    @Test
    public void wifiOnlyAsksBeforeMobileDataAndContinuingTurnsItOff() {
        // With wifi_only on and a mobile connection, the first tap must only raise a dialog.
        // Continue is expected to turn the preference off, and play taps again to start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("wifi_only", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        Online.tap(AppDriver.viewWithText(main, "Gentle Tides"));
        assertNull(Online.playing());

        Online.tap(Online.dialogView(main.getString(R.string._continue)));
        Online.play(main, "Gentle Tides");
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 5);
        // getBoolean defaults to true here, so a missing key fails the check as well as a true
        // one.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(main).getBoolean("wifi_only", true));
    }

    @Test
    public void losingTheNetworkPausesPlayback() {
        MainActivity main = Online.launch();
        Online.open(main, "UK chart", "Gentle Tides");
        Online.play(main, "Gentle Tides");
        Online.clockUntil(() -> "Gentle Tides".equals(Online.playing()), 5);

        network(null);
        // The shadow network is removed first, then the connectivity broadcast is sent so
        // receivers recheck it.
        main.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Online.clockUntil(() -> Online.playing() == null, 5);
    }

    @Test
    public void aRestartAfterOnlinePlayShowsTheOnlineBarWithNothingQueued() {
        // Written before launch so the restart finds it; the quick-controls container must then
        // hold BottomPlayerFragment with nothing playing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("player_type", 1).commit();
        MainActivity main = Online.launch();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.quickcontrols_container) instanceof BottomPlayerFragment);
        assertNull(Online.playing());
    }

    /** The device's active network: none (null) or connected of the given type. */
    private static void network(Integer type) {
        // null clears the active network. Otherwise a connected, available NetworkInfo of the
        // given ConnectivityManager type (for example TYPE_MOBILE) with subtype 0 is set.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
