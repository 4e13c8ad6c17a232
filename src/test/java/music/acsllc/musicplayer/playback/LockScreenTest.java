/*
 * Runs the lock-screen tests with MusicService up and a song played from the Songs tab through
 * PlaybackTest helpers. screenOff clears recorded activity starts and sends the screen-off
 * broadcast. It waits for the service to start an activity and builds a LockScreenActivity from
 * that intent, because Robolectric only records the start. The tests check that next, previous and
 * play/pause on the lock screen move the mini player and PlaybackController. They also check that
 * turning the lock screen off from its menu makes the next one finish at once, and that nothing
 * starts while paused.
 */
package music.acsllc.musicplayer.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.LockScreenActivity;
import music.acsllc.musicplayer.activities.MainActivity;

/** Job 12: the lock-screen player MusicService opens when the screen goes off during playback. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        AppDriver.musicService();
    }

    @Test
    public void screenOffWhilePlayingOpensTheLockScreenWhoseButtonsControlPlayback() {
        MainActivity main = PlaybackTest.playFromSongsTab("Signal Fires");
        LockScreenActivity lock = screenOff();
        lock.findViewById(R.id.iv_btn_next).performClick();
        // Small Rooms follows Signal Fires, so next then previous must move the mini player there
        // and back.
        AppDriver.waitForService(() -> "Small Rooms".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        lock.findViewById(R.id.iv_btn_pre).performClick();
        AppDriver.waitForService(() -> "Signal Fires".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        lock.findViewById(R.id.iv_btn_play_pause).performClick();
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        lock.findViewById(R.id.iv_btn_play_pause).performClick();
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
    }

    @Test
    public void turnedOffFromItsMenuTheLockScreenNoLongerShows() {
        PlaybackTest.playFromSongsTab("Signal Fires");
        LockScreenActivity lock = screenOff();
        lock.findViewById(R.id.iv_popup_menu).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idle();
        // A later screen-off still starts the activity, which screenOff asserts, but it must
        // finish itself during setup.
        assertTrue(screenOff().isFinishing());
    }

    @Test
    public void screenOffWhilePausedOpensNothing() {
        MainActivity main = PlaybackTest.playFromSongsTab("Signal Fires");
        PlaybackTest.tap(main.findViewById(R.id.play_pause));
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // An already-true condition just lets the service run for 500 ms, so any activity start it
        // makes is recorded before the check.
        AppDriver.waitForService(() -> true, 500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The screen goes off: the activity MusicService starts, as the system would show it. */
    private LockScreenActivity screenOff() {
        // Clearing earlier starts means peekNextStartedActivity sees only what this broadcast
        // triggers.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppDriver.waitForService(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        AppDriver.idle();
        return lock;
    }

    private static String text(LockScreenActivity lock, int id) {
        return ((android.widget.TextView) lock.findViewById(id)).getText().toString();
    }
}
