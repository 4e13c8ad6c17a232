/*
 * Owner is a listener that records the what of each message it gets, and the test idles
 * Robolectric's main looper to deliver the handler's messages.
 */
package music.acsllc.musicplayer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeakHandlerTest {

    static class Owner implements WeakHandler.MessageListener {
        final List<Integer> received = new ArrayList<>();

        @Override
        public void onBroadcastMessage(Message msg) {
            received.add(msg.what);
        }
    }

    /**
     * Messages reach the owner; a pending message does not keep a finished owner alive, and is
     * dropped when it comes due.
     */
    @Test
    public void handsMessagesOnWithoutKeepingItsOwner() {
        Owner owner = new Owner();
        WeakHandler<Owner> handler = new WeakHandler<>(owner);
        handler.sendEmptyMessage(1);
        ShadowLooper.idleMainLooper();
        // Message 1 is delivered only when the looper runs, so the list is checked after idling.
        assertEquals(List.of(1), owner.received);

        handler.sendEmptyMessageDelayed(2, 60000);
        WeakReference<Owner> gone = new WeakReference<>(owner);
        // Drops the test's only strong reference; from here, only the handler and the pending
        // message could still point to the owner.
        owner = null;
        // Collects up to 50 times and stops as soon as the reference clears, since one System.gc
        // call need not collect.
        for (int i = 0; i < 50 && gone.get() != null; i++) {
            System.gc();
        }
        assertNull(gone.get());
        // Lets the delayed message come due; with its owner gone, it must be dropped without an
        // error.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
    }
}
