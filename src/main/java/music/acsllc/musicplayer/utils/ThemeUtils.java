package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The theme engine keeps one configuration per key; the key follows the "dark_theme" preference,
 * which the editor and scan screens read too.
 */
public class ThemeUtils {

    public static String getThemeKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false)
                ? "dark_theme" : "light_theme";
    }
}
