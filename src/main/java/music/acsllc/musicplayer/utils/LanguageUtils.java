package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The stored language (AppPreferences.getLanguage) is an index into languageNames and LOCALES; a
 * negative index keeps the system language.
 */
public class LanguageUtils {

    public static final String[] languageNames = {
            "English",
            "Español",
            "Português",
            "Français",
            "Deutsch",
            "Italiano",
            "Русский",
            "Türkçe",
            "Bahasa Indonesia",
            "Tiếng Việt",
            "ไทย",
            "العربية",
            "हिन्दी",
            "日本語",
            "한국어",
            "简体中文",
            "繁體中文",
    };

    private static final Locale[] LOCALES = {
            Locale.ENGLISH,
            new Locale("es"),
            new Locale("pt"),
            Locale.FRENCH,
            Locale.GERMAN,
            Locale.ITALIAN,
            new Locale("ru"),
            new Locale("tr"),
            new Locale("in"),
            new Locale("vi"),
            new Locale("th"),
            new Locale("ar"),
            new Locale("hi"),
            Locale.JAPANESE,
            Locale.KOREAN,
            Locale.SIMPLIFIED_CHINESE,
            Locale.TRADITIONAL_CHINESE,
    };

    /**
     * Returns a context whose resources use the chosen language, to hand to attachBaseContext. The
     * given context's own resources and the default locale are switched too, so code that keeps
     * the application context follows the change.
     */
    @SuppressWarnings("deprecation")
    public static Context applyLanguage(Context context, int index) {
        if (index < 0 || index >= LOCALES.length) {
            return context;
        }
        Locale locale = LOCALES[index];
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return context.createConfigurationContext(config);
    }
}
