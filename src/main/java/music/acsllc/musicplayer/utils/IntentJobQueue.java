package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import java.util.LinkedList;
import java.util.Queue;

// Hands intents to JobIntentService one at a time; later ones wait in the queue.
public class IntentJobQueue {
    private boolean running;
    private Queue<Intent> pending = new LinkedList<>();

    private IntentJobQueue() {
    }

    public static IntentJobQueue getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A null context or intent is dropped silently. The job id comes from the "JobId" extra, or
     * 10000 when that extra is missing.
     */
    public synchronized void enqueue(Context context, Intent intent) {
        if (context != null && intent != null)
            if (running) {
                pending.offer(intent);
            } else {
                running = true;
                    JobIntentService.enqueueWork(context, intent.getComponent(), intent.getIntExtra("JobId", 10000), intent);
            }
        }

    public synchronized void dispatchNext(Context context) {
        if (pending.isEmpty()) {
            running = false;
            return;
        }

        Intent intent = pending.poll();
        if (intent == null) {
            running = false;
            return;
        }

        if (!(intent == null))
            JobIntentService.enqueueWork(context, intent.getComponent(), intent.getIntExtra("JobId", 10000), intent);

        // The flag stays set while the job that was just handed off runs, even when the queue
        // is empty. So the next enqueue waits in the queue until dispatchNext is called again.
        running = true;
    }

    public static final class SingletonHolder {
        public static final IntentJobQueue INSTANCE = new IntentJobQueue();
    }
}
