// Stands in for AppThemeEngine's Config (customised fork): the theme values of one ATE key, kept in
// SharedPreferences "ate_" + key. Static (Context,String) getters read them; an instance, got from
// a_2.a(Context,String), is the editor whose chained setters write them and b() commits.
package com.afollestad.appthemeengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

public class Config {
    static final String CHANGED = "values_changed", CONFIGURED = "is_configured";
    static final String PATH = "background_path", THEME = "theme_color", PRIMARY = "primary_color",
            ACCENT = "accent_color", TEXT = "text_primary", TEXT2 = "text_secondary", TINT = "tint_color",
            BG = "background_color", TOAST = "toast_color", BLUR = "blur_radius", ALPHA = "cover_alpha",
            BG_RES = "background_res", STATUS_MODE = "status_bar_mode", TOOLBAR_MODE = "toolbar_mode",
            TITLE = "title_color", ICON = "icon_color", ADS_RES = "ads_icon_res", CONFIRM_RES = "confirm_icon_res";

    private final Context context;
    private final SharedPreferences.Editor editor;

    protected Config(Context context, String key) {
        this.context = context;
        this.editor = prefs(context, key).edit();
    }

    static SharedPreferences prefs(Context context, String key) {
        return context.getSharedPreferences("ate_" + key, Context.MODE_PRIVATE);
    }

    static int get(Context context, String key, String name, int def) {
        return prefs(context, key).getInt(name, def);
    }

    /** A colour of the context's theme attribute, or the fallback when the theme has none. */
    static int attr(Context context, int attr, int fallback) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return ta.getColor(0, fallback);
        } catch (RuntimeException e) {
            return fallback;
        } finally {
            ta.recycle();
        }
    }

    // ---- getters ----

    /** Path of the custom background image ("" when none). */
    public static String a(Context context, String key) {
        return prefs(context, key).getString(PATH, "");
    }

    /** Blur radius of the custom background. */
    public static int b(Context context, String key) {
        return get(context, key, BLUR, 0);
    }

    /** Alpha (0-255) of the black cover over the custom background. */
    public static int c(Context context, String key) {
        return get(context, key, ALPHA, 0);
    }

    /** Primary colour (the chosen custom colour; alert yellow for image and white themes). */
    public static int d(Context context, String key) {
        return get(context, key, PRIMARY, attr(context, android.support.v7.appcompat.R.attr.colorPrimary, 0xFF3F51B5));
    }

    /** Background colour taken from the custom background image. */
    public static int e(Context context, String key) {
        return get(context, key, BG, Color.WHITE);
    }

    /** Theme colour: 0 custom/primary theme, 1-7 background-image themes, else an ARGB colour. */
    public static int h(Context context, String key) {
        return get(context, key, THEME, 0);
    }

    /** Accent (control) colour. */
    public static int j(Context context, String key) {
        return get(context, key, ACCENT, attr(context, android.support.v7.appcompat.R.attr.colorAccent, 0xFFFF4081));
    }

    /** Primary text colour. */
    public static int n(Context context, String key) {
        return get(context, key, TEXT, attr(context, android.R.attr.textColorPrimary, 0xDE000000));
    }

    /** Secondary text colour. */
    public static int p(Context context, String key) {
        return get(context, key, TEXT2, attr(context, android.R.attr.textColorSecondary, 0x8A000000));
    }

    /** Toast colour; the primary colour until one is set. */
    public static int B(Context context, String key) {
        return get(context, key, TOAST, d(context, key));
    }

    /** Tint colour of icons; the secondary text colour until one is set. */
    public static int D(Context context, String key) {
        return get(context, key, TINT, p(context, key));
    }

    static int titleColor(Context context, String key) {
        return get(context, key, TITLE, n(context, key));
    }

    static int iconColor(Context context, String key) {
        return get(context, key, ICON, D(context, key));
    }

    // ---- editor ----

    private Config put(String name, int value) {
        editor.putInt(name, value);
        return this;
    }

    private Config putRes(String name, int colorRes) {
        return put(name, ContextCompat.getColor(context, colorRes));
    }

    public Config a(String backgroundPath) {
        editor.putString(PATH, backgroundPath);
        return this;
    }

    public Config b(int themeColor) { return put(THEME, themeColor); }

    public Config d(int primaryColor) { return put(PRIMARY, primaryColor); }

    public Config f(int textColorRes) { return putRes(TEXT, textColorRes); }

    public Config h(int textSecondaryColorRes) { return putRes(TEXT2, textSecondaryColorRes); }

    /** Status bar mode: 0 transparent over the window background, 1 coloured. */
    public Config i(int mode) { return put(STATUS_MODE, mode); }

    /** Toolbar mode: 0 transparent, 1 in the theme colour. */
    public Config j(int mode) { return put(TOOLBAR_MODE, mode); }

    public Config l(int iconColorRes) { return putRes(ICON, iconColorRes); }

    public Config n(int titleColorRes) { return putRes(TITLE, titleColorRes); }

    public Config o(int accentColor) { return put(ACCENT, accentColor); }

    public Config p(int backgroundRes) { return put(BG_RES, backgroundRes); }

    public Config q(int tintColorRes) { return putRes(TINT, tintColorRes); }

    public Config r(int adsIconRes) { return put(ADS_RES, adsIconRes); }

    public Config s(int confirmIconRes) { return put(CONFIRM_RES, confirmIconRes); }

    public Config t(int toastColor) { return put(TOAST, toastColor); }

    public Config u(int blurRadius) { return put(BLUR, blurRadius); }

    public Config v(int coverAlpha) { return put(ALPHA, coverAlpha); }

    public Config w(int backgroundColor) { return put(BG, backgroundColor); }

    /** Commits the values and marks them changed, so themed activities recreate on resume. */
    public void b() {
        editor.putLong(CHANGED, System.currentTimeMillis()).putBoolean(CONFIGURED, true).apply();
    }
}
