/*
 * Sets the activity's theme key through ThemeUtils, applies the stored language to the base
 * context and logs each start. In onCreate, a non-premium user on a dark theme whose skin is not
 * unlocked is moved back to a theme they can use before the activity is created.
 */
package music.acsllc.musicplayer.activities;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.appthemeengine.ATEActivity;

import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AppPreferences;
import music.acsllc.musicplayer.utils.DeviceUtils;
import music.acsllc.musicplayer.utils.LanguageUtils;
import music.acsllc.musicplayer.utils.Logger2;
import music.acsllc.musicplayer.utils.ThemeUtils;

/**
 * Base Activity, with common theme customization implemented here.
 */

public class BaseThemedActivity extends ATEActivity {

    @Override
    public String a() {
        return ThemeUtils.getThemeKey(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fallback runs before super.onCreate, so whatever super.onCreate does sees the
        // corrected theme setting.
        if (!AppPreferences.getInstance(this).isPremiumUser()) {
            if (ThemeHelper.isDarkTheme(this)) {
                if (!AppPreferences.getInstance(this).isSkinPremium(ThemeHelper.getThemeIndex(this))) {
                    int lastTheme = AppPreferences.getInstance(this).getLastNotPremiumTheme();
                    Log.e("Theme", "Last theme:" + lastTheme);
                    // A stored last theme of 0 falls back to applyPrimaryTheme; any other value is
                    // passed to updateTheme.
                    if (lastTheme == 0) {
                        ThemeHelper.applyPrimaryTheme(this);
                    } else {
                        ThemeHelper.updateTheme(this, lastTheme);
                    }
                }
            }
        }
        super.onCreate(savedInstanceState);
        // On non-tablets the hardware volume keys control the music stream.
        if (!DeviceUtils.isTablet()) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applyLanguage(newBase, (AppPreferences.getInstance(newBase).getLanguage())));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger2.logStart(getClass().getSimpleName());
    }
}
