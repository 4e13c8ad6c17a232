/*
 * Robolectric tests for the sleep timer dialog reached from the now-playing toolbar. The first
 * test seeks near the end of Signal Fires, picks the tv_item5 choice and expects playback to stop
 * once the song ends. The second test opens the custom-time dialog and checks that Set with no
 * input keeps it open, while 20 minutes closes it and sets the timer. Both read the results from
 * PlaybackController and PlayerBroadcastRelay.
 */
package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    @Test
    public void afterThisSongPausesPlaybackWhenTheSongEnds() {
        NowPlayingActivity np = NowPlayingTest.openNowPlaying("Signal Fires");
        SeekBar bar = np.findViewById(R.id.song_progress);
        // A seek is simulated by calling the listener as a user drag would, with fromUser true.
        // 180000 ms is 3:00 into a 3:07 song, about 7 s before the end.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 180000, true);
        // Reaching 180000 on getDuration is taken as the sign that the seek has landed.
        AppDriver.waitForService(() -> PlaybackController.getDuration() >= 180000, 10000);

        Toolbar toolbar = np.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sleep_timer, 0);
        AppDriver.idle();
        Dialog timer = ShadowDialog.getLatestDialog();
        // Right after the choice is tapped, playback must still be running; the timer acts later.
        AppDriver.tap(timer.findViewById(R.id.tv_item5));
        assertTrue(PlaybackController.isPlaying());

        // The queue goes on after this song: only the timer stops it.
        AppDriver.waitForService(() -> !PlaybackController.isPlaying() && !PlayerBroadcastRelay.playing, 20000);
        assertFalse(PlaybackController.isPlaying());
    }

    @Test
    public void aCustomTimeSetsTheTimerAndSetWithNoMinutesLeavesTheDialogOpen() {
        NowPlayingActivity np = NowPlayingTest.openNowPlaying("Signal Fires");
        Toolbar toolbar = np.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_sleep_timer, 0);
        AppDriver.idle();
        // tv_custom opens a second dialog, which becomes the latest one.
        AppDriver.tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_custom));
        MaterialDialog custom = (MaterialDialog) ShadowDialog.getLatestDialog();
        AppDriver.tap(custom.getActionButton(DialogAction.POSITIVE));
        // Set with an empty input must not close the dialog.
        assertTrue(custom.isShowing());

        ((EditText) custom.findViewById(R.id.input)).setText("20");
        AppDriver.tap(custom.getActionButton(DialogAction.POSITIVE));
        assertFalse(custom.isShowing());
        // 20 minutes is 1,200,000 ms. The check only needs more than 19 × 60000 = 1,140,000, which
        // leaves room for time that has already passed.
        AppDriver.waitForService(() -> PlaybackController.getTrackDuration() > 19 * 60000, 10000);
    }
}
