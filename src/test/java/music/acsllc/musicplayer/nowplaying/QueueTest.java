package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import host.AppDriver;
import host.DeviceHost;
import music.acsllc.musicplayer.PlaybackController;
import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.NowPlayingActivity;
import music.acsllc.musicplayer.activities.QueueActivity;
import music.acsllc.musicplayer.helpers.RepeatMode;
import music.acsllc.musicplayer.utils.PlayerBroadcastRelay;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @Before
    public void device() throws Exception {
        DeviceHost.install(RuntimeEnvironment.getApplication());
        AppDriver.musicService();
    }

    @Test
    public void queueScreenPlaysRemovesAndCyclesTheRepeatMode() {
        NowPlayingActivity np = NowPlayingTest.openNowPlaying("Signal Fires");
        AppDriver.tap(np.findViewById(R.id.play_queue));
        QueueActivity queue = NowPlayingTest.next(np, QueueActivity.class);
        AppDriver.waitForService(() -> AppDriver.viewWithText(queue, "Tangent") != null, 10000);

        AppDriver.tap(AppDriver.viewWithText(queue, "Tangent"));
        AppDriver.waitForService(() -> PlayerBroadcastRelay.currentSong.title.equals("Tangent") && PlaybackController.isPlaying(), 10000);

        View row = AppDriver.viewWithText(queue, "Interlude");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        Dialog popup = ShadowDialog.getLatestDialog();
        AppDriver.tap(find(popup.getWindow().getDecorView(), "Remove from queue"));
        AppDriver.waitForService(() -> PlaybackController.getQueue().length == 7, 10000);
        assertFalse(AppDriver.texts(queue).contains("Interlude"));

        RepeatMode before = PlaybackController.getRepeatMode();
        Toolbar toolbar = queue.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_shuffle, 0);
        AppDriver.waitForService(() -> PlaybackController.getRepeatMode() != before, 10000);
        assertEquals(RepeatMode.values()[(before.ordinal() + 1) % 4], PlaybackController.getRepeatMode());
    }

    private static View find(View v, String text) {
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
