package music.acsllc.musicplayer.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.KeyEvent;

import music.acsllc.musicplayer.MusicService;

/**
 * Turns headset and media keys into service commands. The service is started with the key's
 * command and the extra frommediabutton; a wake lock is held until the service hands the intent
 * back through handleIntent.
 */
public class MediaButtonIntentReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the first press counts; key releases and repeats are ignored.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        String command = null;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                command = "togglepause";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                command = "play";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                command = "pause";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                command = "stop";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                command = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                command = "previous";
                break;
            default:
                break;
        }
        if (command == null) {
            return;
        }
        final Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("music.acsllc.musicplayer.musicservicecommand");
        serviceIntent.putExtra("command", command);
        serviceIntent.putExtra("frommediabutton", true);
        startWakefulService(context, serviceIntent);
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    /**
     * Called by the service once it has taken the command: releases the wake lock held for it.
     */
    public static void handleIntent(Intent intent) {
        completeWakefulIntent(intent);
    }
}
