package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The theme engine keeps one configuration per key; the key follows the "dark_theme" preference,
 * which the editor and scan screens read too. The other getters are the same key under the names
 * their callers use.
 */
public class ThemeUtils {

    public static String getThemeKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false)
                ? "dark_theme" : "light_theme";
    }

    public static String getAteKey(Context context) {
        return getThemeKey(context);
    }

    public static String getThemeName(Context context) {
        return getThemeKey(context);
    }

    public static String getCurrentTheme(Context context) {
        return getThemeKey(context);
    }

    public static String getTheme(Context context) {
        return getThemeKey(context);
    }

    public static String getThemeColor(Context context) {
        return getThemeKey(context);
    }
}
