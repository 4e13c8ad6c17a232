package music.acsllc.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;

/**
 * Static side of the equalizer: the effect currently attached to the playing session, and the
 * AudioEffect control-session broadcasts that let system effect apps follow the player.
 */
public class AudioEffects {

    /**
     * The effect Equalizer has attached to the current audio session, or null.
     */
    static android.media.audiofx.Equalizer effect;

    public static int getBandCount() {
        android.media.audiofx.Equalizer eq = effect;
        if (eq == null) {
            return 0;
        }
        try {
            return eq.getNumberOfBands();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getPresetCount() {
        android.media.audiofx.Equalizer eq = effect;
        if (eq == null) {
            return 0;
        }
        try {
            return eq.getNumberOfPresets();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Tells effect apps that this app now plays on sessionId.
     */
    static void openSession(Context context, int sessionId) {
        final Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
    }

    /**
     * Tells effect apps that sessionId has ended.
     */
    static void closeSession(Context context, int sessionId) {
        final Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        context.sendBroadcast(intent);
    }
}
