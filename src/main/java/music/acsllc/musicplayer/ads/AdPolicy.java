package music.acsllc.musicplayer.ads;

import android.app.Activity;

import com.obrobex.baseadlib.utils.MemoryMonitor;

import music.acsllc.musicplayer.config.AdConfig;

/**
 * Decides whether ads may be requested at all: not when the remote switch is off or the user has
 * paid (AdConfig.isAdEnabled), nor while the system is low on memory.
 */
public class AdPolicy {

    private static AdPolicy instance;

    public static synchronized AdPolicy getInstance() {
        if (instance == null) {
            instance = new AdPolicy();
        }
        return instance;
    }

    public boolean isAdBlocked(Activity activity) {
        return !AdConfig.isAdEnabled(activity) || MemoryMonitor.getInstance().isLowMemory(activity);
    }
}
