/*
 * Keeps one process-wide instance that turns hardware media keys, headset plug changes and
 * audio-becoming-noisy broadcasts into calls on a single MediaButtonListener. register creates a
 * MediaSessionCompat on its first call. The session callback forwards transport commands and raw
 * button intents, and register also adds a receiver for plug and noisy broadcasts; both paths end
 * in handleIntent. Single-key presses are counted over an 800 ms window and dispatched through a
 * main-looper Handler, so one, two or three quick presses become play/pause, next or previous. The
 * registered flag gates dispatch and pairs register with teardown, while the session itself is
 * kept and reused across cycles.
 */
package music.acsllc.musicplayer.youtube.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import music.acsllc.musicplayer.utils.DebugConfig;

/**
 * Turns media button, headset and becoming-noisy events into player commands.
 */
public class MediaButtonHelper {

    /**
     * Shared by getInstance and unregister; created on the first call and never cleared, only its
     * listener and registration state change.
     */
    private static MediaButtonHelper instance;
    /**
     * Presses of the same key inside the current 800 ms window; reset to 0 for a new window, for a
     * different key, or after the third press.
     */
    private int clickCount;
    private int lastKeyCode;
    /**
     * Set from the state extra of HEADSET_PLUG broadcasts: 1 sets it, 0 clears it.
     */
    private boolean headsetPlugged;
    /**
     * True after a counted key-down until an event with any other action arrives, so a held or
     * repeated press is counted once.
     */
    private boolean keyHandled;
    /**
     * Event time of the last counted press, on the same clock as KeyEvent.getEventTime; starting
     * at 0 makes the first gap the whole event time.
     */
    private long lastClickTime = 0L;
    /**
     * Set at the start of register, so a second call returns early; every callback and dispatch
     * checks it.
     */
    private boolean registered;
    /**
     * Registered with the application context for noisy and plug broadcasts in register and
     * unregistered in teardown; it is a separate instance from headsetReceiver.
     */
    private BroadcastReceiver receiver = new HeadsetReceiver();
    private MediaSessionCompat mediaSession;
    private MediaButtonListener listener;
    /**
     * Only created below API 21, where it receives the app's local media-button action.
     */
    private HeadsetReceiver headsetReceiver;
    private MediaButtonHelper.ClickHandler clickHandler;
    /**
     * Sends play/pause if still registered; handleIntent removes it from the handler before each
     * counted press.
     */
    private final Runnable clickTimeout = new Runnable() {
        public void run() {
            if (!MediaButtonHelper.this.registered) {
                return;
            }
            if (MediaButtonHelper.this.listener != null) {
                MediaButtonHelper.this.listener.onPlayPause();
            }
        }
    };

    /**
     * Returns the single instance and replaces its listener with the caller's on every call, so
     * the last caller receives all events; register must still be called separately.
     */
    public static MediaButtonHelper getInstance(MediaButtonListener listener) {
        if (instance == null) {
            instance = new MediaButtonHelper(listener);
        } else {
            instance.listener = listener;
        }

        return instance;
    }

    /**
     * Tears down only if the given listener is still the current one, so an owner replaced by a
     * later getInstance call cannot stop the newer owner's events.
     */
    public static void unregister(Context context, MediaButtonListener listener) {
        if (instance != null && instance.listener == listener) {
            instance.teardown(context);
        }

    }

    private MediaButtonHelper(MediaButtonListener listener) {
        // Bound to the main looper, so delayed click messages are handled on the main thread
        // whichever thread posted them.
        this.clickHandler = new ClickHandler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    // number of headset clicks: 1 = play/pause, 2 = next, 3 = previous
                    int count = message.arg1;
                    if (DebugConfig.DEBUG) {
                        Log.v("MediaButtonHelper", "Handling headset click, count = " + count);
                    }

                    switch(count) {
                        case 1:
                            if (MediaButtonHelper.this.listener != null)
                                MediaButtonHelper.this.listener.onPlayPause();

                            return;
                        case 2:
                            if (MediaButtonHelper.this.listener != null)
                                MediaButtonHelper.this.listener.onNext();

                            return;
                        case 3:
                            if (MediaButtonHelper.this.listener != null)
                                MediaButtonHelper.this.listener.onPrevious();

                            return;
                        // handleIntent resets the count after the third press, so it never posts a
                        // count above 3.
                        default:
                            return;
                    }
                }

            }
        };
        this.listener = listener;
    }

    /**
     * Uses the application context so the receivers are not tied to the caller. The session and
     * its callback are built only when no session exists; after a teardown, a later call just
     * reactivates the kept session and registers the noisy/plug receiver again.
     */
    public void register(Context context) {
        if (this.registered) {
            return;
        }
        Context appContext = context.getApplicationContext();
        this.registered = true;
        if (this.mediaSession == null) {
            // From API 21 the session gets HeadsetReceiver as its media-button component; below
            // that, intents with the app's own media-button action arrive through
            // LocalBroadcastManager instead.
            if (Build.VERSION.SDK_INT >= 21) {
                this.mediaSession = new MediaSessionCompat(appContext, "MP3 Player", new ComponentName(appContext.getPackageName(), HeadsetReceiver.class.getName()), null);
            } else {
                if (this.headsetReceiver == null) {
                    this.headsetReceiver = new HeadsetReceiver();
                }

                LocalBroadcastManager.getInstance(appContext).registerReceiver(this.headsetReceiver, new IntentFilter("music.acsllc.musicplayer.media_button"));
                this.mediaSession = new MediaSessionCompat(appContext, "MP3 Player");
            }

            this.mediaSession.setCallback(new MediaSessionCompat.Callback() {
                public void onPlay() {
                    if (!MediaButtonHelper.this.registered) {
                        return;
                    }

                    if (MediaButtonHelper.this.listener != null) {
                        MediaButtonHelper.this.listener.onPlay();
                    }
                }

                // Raw button intents go through the same counting as broadcasts; returning true
                // marks the event as consumed, so the session's default mapping to onPlay, onPause
                // or skip is not applied.
                public boolean onMediaButtonEvent(Intent intent) {
                    return MediaButtonHelper.this.handleIntent(intent);
                }

                public void onPause() {
                    if (!MediaButtonHelper.this.registered) {
                        return;
                    }

                    if (MediaButtonHelper.this.listener != null) {
                        MediaButtonHelper.this.listener.onPause();
                    }

                }

                public void onSkipToNext() {
                    if (!MediaButtonHelper.this.registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.listener != null) {
                        MediaButtonHelper.this.listener.onNext();
                    }

                }

                public void onSkipToPrevious() {
                    if (!MediaButtonHelper.this.registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.listener != null) {
                        MediaButtonHelper.this.listener.onPrevious();
                    }

                }
            });
        }

        this.mediaSession.setFlags(3);
        this.mediaSession.setActive(true);
        IntentFilter filter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
        filter.addAction("android.intent.action.HEADSET_PLUG");
        filter.setPriority(2147483647);
        appContext.registerReceiver(this.receiver, filter);
    }

    public MediaSessionCompat getMediaSession() {
        return this.mediaSession;
    }

    /**
     * Undoes register: it unregisters both receivers, deactivates the session without releasing
     * it, and clears registered. The early return keeps unregisterReceiver from throwing for a
     * receiver that is not registered.
     */
    private void teardown(Context context) {
        if (!this.registered) {
            return;
        }
        Context appContext = context.getApplicationContext();
        appContext.unregisterReceiver(this.receiver);
        if (this.mediaSession != null && this.mediaSession.isActive()) {
            this.mediaSession.setActive(false);

        }

        if (this.headsetReceiver != null) {
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(this.headsetReceiver);
        }

        this.registered = false;
    }

    /**
     * Returns true for media-button and noisy intents it consumed; plug changes, missing actions
     * and other actions return false. Next and previous keys act at once, and any other key goes
     * through press counting.
     */
    private boolean handleIntent(Intent intent) {
        if (!this.registered) {
            return false;
        }
        String action = intent.getAction();
        if (action != null) {
            if ("android.intent.action.MEDIA_BUTTON".equals(action) || "music.acsllc.musicplayer.media_button".equals(action)) {
                KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if (keyEvent == null) {
                    return false;
                }

                // Only events with action 0 are counted; any other action clears keyHandled so the
                // next press is accepted.
                if (keyEvent.getAction() == 0) {
                        int keyCode = keyEvent.getKeyCode();
                        long eventTime = keyEvent.getEventTime();
                        switch(keyEvent.getKeyCode()) {
                            // media next
                            case 87:
                                if (this.listener != null) {
                                    this.listener.onNext();
                                }
                                break;
                            // media previous
                            case 88:
                                if (this.listener != null) {
                                    this.listener.onPrevious();
                                }
                                break;
                            default:
                                // clicks of the same key within 800 ms are counted together
                                if (!this.keyHandled && keyEvent.getRepeatCount() == 0) {
                                    // Example: three presses of one key at 1000, 1500 and 1900 ms
                                    // give counts 1, 2 and 3. Each press cancels the pending
                                    // message, so only the third fires, at once, calling
                                    // onPrevious. A press at 2800 ms after a lone press at 1000 ms
                                    // has a gap of 1800 and starts over at 1.
                                    if (eventTime - this.lastClickTime >= 800L || this.lastKeyCode != keyCode) {
                                        this.clickCount = 0;
                                    }

                                    this.lastKeyCode = keyCode;
                                    ++this.clickCount;
                                    if (DebugConfig.DEBUG) {
                                        Log.v("MediaButtonHelper", "Got headset click, count = " + this.clickCount);
                                    }

                                    // Drops any pending dispatch so only the final count of a
                                    // burst is delivered.
                                    this.clickHandler.removeCallbacks(this.clickTimeout);
                                    this.clickHandler.removeMessages(1);
                                    Message message = this.clickHandler.obtainMessage(1, this.clickCount, 0);
                                    // The third press dispatches without delay and resets the
                                    // count, so a fourth quick press starts a new burst at 1.
                                    long delay = this.clickCount >= 3 ? 0L : 800L;
                                    if (this.clickCount >= 3) {
                                        this.clickCount = 0;
                                    }

                                    this.lastClickTime = eventTime;
                                    this.clickHandler.sendMessageDelayed(message, delay);
                                    this.keyHandled = true;
                                }
                                break;
                        }
                } else {
                    this.keyHandled = false;
                }

                return true;
            }

            if ("android.media.AUDIO_BECOMING_NOISY".equals(action)) {
                if (this.listener != null) {
                    this.listener.onBecomingNoisy();
                }

                return true;
            }

            // Plug state 0 also reports onBecomingNoisy, state 1 only records the plug, and a
            // missing extra reads as -1 and is ignored.
            if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                switch(intent.getIntExtra("state", -1)) {
                    case 0:
                        this.headsetPlugged = false;
                        if (this.listener != null) {
                            this.listener.onBecomingNoisy();
                        }

                        return false;
                    case 1:
                        this.headsetPlugged = true;
                        return false;
                    default:
                        return false;
                }
            }
        }

        return false;
    }

    private static class ClickHandler extends Handler {
        public ClickHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Forwards every received intent to handleIntent and discards its result.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        HeadsetReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            MediaButtonHelper.this.handleIntent(intent);
        }
    }

    /**
     * Each call is made only when a listener is set.
     */
    public interface MediaButtonListener {
        void onPlayPause();

        void onPause();

        void onPlay();

        void onBecomingNoisy();

        void onNext();

        void onPrevious();
    }
}
