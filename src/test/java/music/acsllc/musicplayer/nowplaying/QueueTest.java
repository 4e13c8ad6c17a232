/*
 * Robolectric tests for the queue screen opened from now playing. The first test taps a row to
 * play it, removes another row through its popup, and cycles the repeat mode from the toolbar. The
 * second test drags a row by its reorder handle with synthetic touch events and checks that the
 * service's queue changed the same way. Queue state is read from PlaybackController, and the
 * current song from PlayerBroadcastRelay.
 */
package music.acsllc.musicplayer.nowplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Tapping a queue row must make that song current and keep it playing.
        AppDriver.waitForService(() -> PlayerBroadcastRelay.currentSong.title.equals("Tangent") && PlaybackController.isPlaying(), 10000);

        // The text's ancestors are climbed to the RecyclerView child, the whole row, which holds
        // the popup button.
        View row = AppDriver.viewWithText(queue, "Interlude");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        AppDriver.tap(row.findViewById(R.id.popup_menu));
        Dialog popup = ShadowDialog.getLatestDialog();
        AppDriver.tap(find(popup.getWindow().getDecorView(), "Remove from queue"));
        // The service's queue must end at 7 entries after the removal before the screen is
        // checked.
        AppDriver.waitForService(() -> PlaybackController.getQueue().length == 7, 10000);
        assertFalse(AppDriver.texts(queue).contains("Interlude"));

        RepeatMode before = PlaybackController.getRepeatMode();
        Toolbar toolbar = queue.findViewById(R.id.toolbar);
        // The toolbar item with id menu_shuffle is the one this test uses to advance the repeat
        // mode.
        toolbar.getMenu().performIdentifierAction(R.id.menu_shuffle, 0);
        AppDriver.waitForService(() -> PlaybackController.getRepeatMode() != before, 10000);
        // Repeat modes advance in enum order and wrap after four. For example, ordinal 3 gives (3
        // + 1) % 4 = 0, the first mode.
        assertEquals(RepeatMode.values()[(before.ordinal() + 1) % 4], PlaybackController.getRepeatMode());
    }

    /** A row dragged by its handle onto another row's place moves its song there in the service's queue too. */
    @Test
    public void draggingARowByItsHandleMovesTheSongInTheQueue() {
        NowPlayingActivity np = NowPlayingTest.openNowPlaying("Signal Fires");
        AppDriver.tap(np.findViewById(R.id.play_queue));
        QueueActivity queue = NowPlayingTest.next(np, QueueActivity.class);
        AppDriver.waitForService(() -> AppDriver.viewWithText(queue, "Low Ceiling") != null, 10000);
        RecyclerView list = queue.findViewById(R.id.recyclerview);
        View from = rowOf(AppDriver.viewWithText(queue, "Blue Hour Walk"));
        View to = rowOf(AppDriver.viewWithText(queue, "Low Ceiling"));
        List<Long> expected = new ArrayList<>();
        for (long id : PlaybackController.getQueue()) expected.add(id);
        // The expected queue is the current one with the dragged song taken out and put in at the
        // target's adapter position. For example, from 2 to 5 turns [a,b,c,d,e,f] into
        // [a,b,d,e,f,c].
        expected.add(list.getChildAdapterPosition(to), expected.remove(list.getChildAdapterPosition(from)));

        View handle = from.findViewById(R.id.reorder);
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        // The handle's rectangle is moved into the list's coordinates, so the touch lands on the
        // handle from the RecyclerView's point of view.
        list.offsetDescendantRectToMyCoords(handle, rect);
        // The drop point is the handle's centre shifted by the gap between the two rows' tops. For
        // example, tops at 120 and 300 put dropY at y + 180.
        float x = rect.exactCenterX(), y = rect.exactCenterY(), dropY = y + to.getTop() - from.getTop();
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A finger moves in steps; RecyclerView hands the steps after the first to the helper.
        touch(list, MotionEvent.ACTION_MOVE, x, (y + dropY) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, dropY);
        touch(list, MotionEvent.ACTION_UP, x, dropY);

        // The whole id order must match, not just the dragged song's new place.
        AppDriver.waitForService(() -> {
            List<Long> now = new ArrayList<>();
            for (long id : PlaybackController.getQueue()) now.add(id);
            return now.equals(expected);
        }, 10000);
        List<String> rows = AppDriver.texts(queue);
        assertTrue(rows.indexOf("Low Ceiling") < rows.indexOf("Blue Hour Walk"));
        // Reordering must not change the song that is playing.
        assertEquals("Signal Fires", PlayerBroadcastRelay.currentSong.title);
    }

    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. Every call builds a fresh event and
        // recycles it after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling after each event lets the list and the drag helper handle it before the next one
        // arrives.
        AppDriver.idle();
    }

    /**
     * A depth-first search for the first TextView whose text equals the given string. It returns
     * null if none does.
     */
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
