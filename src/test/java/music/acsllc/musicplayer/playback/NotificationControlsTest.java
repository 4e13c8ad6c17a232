/*
 * Drives MusicService from outside the app's screens, under Robolectric. A song is first played
 * from the songs tab. The tests then click buttons inflated from the service's last foreground
 * notification, or send media-button broadcasts to MediaButtonIntentReceiver, and wait for the
 * mini player title or PlaybackController state to follow. Each step depends on the one before it:
 * next must land on Small Rooms before previous can return to Signal Fires, and a pause must be
 * seen before the following toggle can count as a resume.
 */
package music.acsllc.musicplayer.playback;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.MainActivity;
import music.acsllc.musicplayer.helpers.MediaButtonIntentReceiver;

/** Job 11: the notification's buttons and the headset's media buttons reach MusicService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControlsTest {
    /**
     * Set in setUp and used by the helpers as the context for inflating notification views, for
     * addressing the receiver and for reading started services through its shadow.
     */
    private Application app;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceHost.install(app);
        // The returned service is not kept; the tests fetch it again through AppDriver whenever
        // they need it.
        AppDriver.musicService();
    }

    @Test
    public void notificationButtonsControlPlayback() {
        MainActivity main = PlaybackTest.playFromSongsTab("Signal Fires");
        // The notification can appear after playback has started, so this polls until its content
        // view holds a next button instead of clicking at once; notificationButton gives null
        // until then.
        AppDriver.waitForService(() -> notificationButton(R.id.iv_next) != null, 10000);
        notificationButton(R.id.iv_next).performClick();
        AppDriver.waitForService(() -> "Small Rooms".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        notificationButton(R.id.iv_pre).performClick();
        AppDriver.waitForService(() -> "Signal Fires".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        // Play/pause toggles, so the paused state must be observed before the second click, or the
        // two clicks could not be told apart.
        notificationButton(R.id.iv_play_pause).performClick();
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        notificationButton(R.id.iv_play_pause).performClick();
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        // Close is checked only for ending playback; unlike the stop key below, the position is
        // not checked.
        notificationButton(R.id.iv_close).performClick();
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
    }

    @Test
    public void headsetButtonsReachTheService() {
        MainActivity main = PlaybackTest.playFromSongsTab("Signal Fires");
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        AppDriver.waitForService(() -> "Small Rooms".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        AppDriver.waitForService(() -> "Signal Fires".equals(PlaybackTest.miniPlayerTitle(main)), 10000);
        // HEADSETHOOK is expected to act as play/pause: it pauses here, and the next play/pause
        // key resumes.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        AppDriver.waitForService(() -> !PlaybackController.isPlaying(), 10000);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        AppDriver.waitForService(PlaybackController::isPlaying, 10000);
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // Stop is told apart from pause by getDuration also falling back to 0, not just by
        // playback ending.
        AppDriver.waitForService(() -> !PlaybackController.isPlaying() && PlaybackController.getDuration() == 0, 10000);
    }

    @Test
    public void keyReleasesAndOtherKeysAreIgnored() {
        PlaybackTest.playFromSongsTab("Signal Fires");
        // Started services so far; the test reads any growth in this count as the receiver having
        // acted on one of the two events.
        int before = shadowOf(app).getAllStartedServices().size();
        send(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        send(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The condition is always true, so this call is used only to let the service run for a
        // while, giving a wrongly handled key time to show.
        AppDriver.waitForService(() -> true, 500);
        assertFalse(shadowOf(app).getAllStartedServices().size() > before);
        // Playback must still be running after the ignored release and the volume key.
        AppDriver.waitForService(PlaybackController::isPlaying, 1000);
    }

    /** The notification's content view as the status bar shows it, and one of its buttons. */
    private View notificationButton(int id) {
        // Read through the service's Robolectric shadow; this is null until the service has gone
        // to the foreground with a notification.
        Notification notification = shadowOf(AppDriver.musicService()).getLastForegroundNotification();
        if (notification == null || notification.contentView == null) return null;
        // RemoteViews.apply inflates the layout into real views with the FrameLayout as parent, so
        // performClick on a child fires the PendingIntent attached to it, as a click in the status
        // bar would.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        // Null when the layout has no view with this id.
        return shown.findViewById(id);
    }

    private void press(int keyCode) {
        // Only the down event is sent; releases are checked as ignored in
        // keyReleasesAndOtherKeysAreIgnored.
        send(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private void send(KeyEvent event) {
        // The component makes the intent explicit, so it reaches MediaButtonIntentReceiver. It is
        // sent as an ordered broadcast carrying the key event in EXTRA_KEY_EVENT.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)
                .setComponent(new ComponentName(app, MediaButtonIntentReceiver.class));
        app.sendOrderedBroadcast(button, null);
        // Idling delivers the broadcast and runs its queued work before the caller starts waiting.
        AppDriver.idle();
    }
}
