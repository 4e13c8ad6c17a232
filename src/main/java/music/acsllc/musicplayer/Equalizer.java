package music.acsllc.musicplayer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The service's equalizer: an android.media.audiofx.Equalizer on the playing audio session, set
 * from the preferences file "equalizer". Keys: "enabled" (boolean), "preset" (int, -1 for the
 * user's own band levels) and "band_&lt;index&gt;" (int, millibels). The equalizer screen writes
 * them and then calls enable, disable, applyPreset, applyBands or reset through the binder.
 */
public class Equalizer {

    private final Context context;
    private final SharedPreferences prefs;
    private android.media.audiofx.Equalizer effect;
    private int sessionId = -1;

    public Equalizer(MusicService service) {
        this.context = service;
        this.prefs = service.getSharedPreferences("equalizer", Context.MODE_PRIVATE);
    }

    /**
     * Tells effect apps that sessionId has ended; the service sends this for the session it leaves.
     */
    public static void broadcastSession(MusicService service, int sessionId) {
        AudioEffects.closeSession(service, sessionId);
    }

    /**
     * The player moved to another audio session: the effect is rebuilt on it and effect apps are
     * told about the new session.
     */
    public synchronized void onTrackChanged(int sessionId) {
        releaseEffect();
        this.sessionId = sessionId;
        AudioEffects.openSession(context, sessionId);
        attach();
    }

    public synchronized void enable() {
        prefs.edit().putBoolean("enabled", true).apply();
        if (effect == null) {
            attach();
        } else {
            effect.setEnabled(true);
        }
    }

    public synchronized void disable() {
        prefs.edit().putBoolean("enabled", false).apply();
        if (effect != null) {
            effect.setEnabled(false);
        }
    }

    /**
     * Applies the saved preset and stores the band levels it results in.
     */
    public synchronized void applyPreset() {
        if (effect == null) {
            return;
        }
        int preset = prefs.getInt("preset", -1);
        if (preset < 0 || preset >= effect.getNumberOfPresets()) {
            return;
        }
        effect.usePreset((short) preset);
        SharedPreferences.Editor editor = prefs.edit();
        short bands = effect.getNumberOfBands();
        for (short i = 0; i < bands; i++) {
            editor.putInt("band_" + i, effect.getBandLevel(i));
        }
        editor.apply();
    }

    /**
     * Applies the saved band levels, clamped to the range the effect supports.
     */
    public synchronized void applyBands() {
        if (effect == null) {
            return;
        }
        short[] range = effect.getBandLevelRange();
        short bands = effect.getNumberOfBands();
        for (short i = 0; i < bands; i++) {
            int level = prefs.getInt("band_" + i, 0);
            level = Math.max(range[0], Math.min(range[1], level));
            effect.setBandLevel(i, (short) level);
        }
    }

    /**
     * Flat response: every band at 0 and no preset.
     */
    public synchronized void reset() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("preset", -1);
        if (effect != null) {
            short bands = effect.getNumberOfBands();
            for (short i = 0; i < bands; i++) {
                editor.putInt("band_" + i, 0);
                effect.setBandLevel(i, (short) 0);
            }
        }
        editor.apply();
    }

    /**
     * Closes sessionId for effect apps and drops the effect.
     */
    public synchronized void closeSession(int sessionId) {
        AudioEffects.closeSession(context, sessionId);
        releaseEffect();
    }

    public synchronized void release() {
        releaseEffect();
    }

    private void attach() {
        // Session 0 is the global output mix; without a real session there is nothing to attach.
        if (sessionId <= 0) {
            return;
        }
        try {
            effect = new android.media.audiofx.Equalizer(0, sessionId);
            AudioEffects.effect = effect;
            if (prefs.getInt("preset", -1) >= 0) {
                applyPreset();
            } else {
                applyBands();
            }
            effect.setEnabled(prefs.getBoolean("enabled", false));
        } catch (RuntimeException e) {
            // The device may offer no equalizer for this session.
            e.printStackTrace();
            releaseEffect();
        }
    }

    private void releaseEffect() {
        if (effect != null) {
            if (AudioEffects.effect == effect) {
                AudioEffects.effect = null;
            }
            effect.release();
            effect = null;
        }
    }
}
