package music.acsllc.musicplayer.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its owner weakly and hands every message to it, so a pending message does not
 * keep an activity or service alive.
 */
public class WeakHandler<T extends WeakHandler.MessageListener> extends Handler {

    private final WeakReference<T> owner;

    public WeakHandler(T owner) {
        this(owner, Looper.getMainLooper());
    }

    public WeakHandler(T owner, Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T listener = owner.get();
        // Messages that arrive after the owner is gone are dropped.
        if (listener != null) {
            listener.onBroadcastMessage(msg);
        }
    }

    public interface MessageListener {
        void onBroadcastMessage(Message msg);
    }
}
