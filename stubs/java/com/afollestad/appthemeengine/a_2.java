// Stands in for AppThemeEngine's ATE class (a_2, customised fork): hands out the config editor of a
// key and applies the key's values to activities (window background, status bar), toolbars,
// navigation views and menus. Nothing is applied for a key that was never configured.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.appthemeengine.util.TintHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

public class a_2 {
    /** The editor of the key's values (commit with b()). */
    public static e_2 a(Context context, String key) {
        return new e_2(context, key);
    }

    /** Whether values were ever committed for the key. */
    public static boolean c(Context context, String key) {
        return Config.prefs(context, key).getBoolean(Config.CONFIGURED, false);
    }

    /** Marks the key's values changed, so its themed activities recreate on resume. */
    public static void d(Context context, String key) {
        Config.prefs(context, key).edit().putLong(Config.CHANGED, System.currentTimeMillis()).apply();
    }

    static boolean changedSince(Context context, String key, long time) {
        return Config.prefs(context, key).getLong(Config.CHANGED, 0L) > time;
    }

    /** Applies the key to the whole activity: window background, status bar and its views. */
    public static void b(Activity activity, String key) {
        if (!c(activity, key)) return;
        int theme = Config.h(activity, key);
        String path = Config.a(activity, key);
        if (theme >= 1 && theme <= 7) {
            int res = Config.get(activity, key, Config.BG_RES, 0);
            if (res != 0) activity.getWindow().setBackgroundDrawableResource(res);
        } else if (theme == 0 && !TextUtils.isEmpty(path)) {
            int blur = Config.b(activity, key);
            Glide.with(activity).load(path)
                    .bitmapTransform(new BlurTransformation(activity, blur, Math.max(1, blur / 4)),
                            new ColorFilterTransformation(activity, Color.argb(Config.c(activity, key), 0, 0, 0)))
                    .into(new SimpleTarget<GlideDrawable>() {
                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                            activity.getWindow().setBackgroundDrawable(resource);
                        }
                    });
        }
        statusBar(activity, key);
        a(activity, key, activity.getWindow().getDecorView());
    }

    /** Status bar in the darkened theme colour (mode 1) or transparent over the background (mode 0). */
    static void statusBar(Activity activity, String key) {
        if (!c(activity, key) || Build.VERSION.SDK_INT < 21) return;
        int color = Color.TRANSPARENT;
        if (Config.get(activity, key, Config.STATUS_MODE, 1) == 1) {
            float[] hsv = new float[3];
            Color.colorToHSV(Config.h(activity, key), hsv);
            hsv[2] *= 0.9f;
            color = Color.HSVToColor(hsv);
        }
        activity.getWindow().setStatusBarColor(color);
    }

    public static void a(Fragment fragment, String key) {
        if (fragment.getActivity() != null && fragment.getView() != null)
            a(fragment.getActivity(), key, fragment.getView());
    }

    /** Themes the toolbars and navigation views found in the view tree. */
    public static void a(Activity activity, String key, View view) {
        if (!c(activity, key)) return;
        int title = Config.titleColor(activity, key);
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            boolean colored = Config.get(activity, key, Config.TOOLBAR_MODE, 1) == 1;
            toolbar.setBackgroundColor(colored ? Config.h(activity, key) : Color.TRANSPARENT);
            toolbar.setTitleTextColor(title);
            toolbar.setSubtitleTextColor(title);
            TintHelper.createTintedDrawable(toolbar.getNavigationIcon(), title);
            TintHelper.createTintedDrawable(toolbar.getOverflowIcon(), title);
        } else if (view instanceof NavigationView) {
            ((NavigationView) view).setItemIconTintList(ColorStateList.valueOf(Config.iconColor(activity, key)));
            ((NavigationView) view).setItemTextColor(ColorStateList.valueOf(Config.n(activity, key)));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                a(activity, key, ((ViewGroup) view).getChildAt(i));
        }
    }

    /** Tints the menu's icons with the toolbar title colour. */
    public static void a(Activity activity, String key, Menu menu) {
        if (!c(activity, key)) return;
        int color = Config.titleColor(activity, key);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null)
                menu.getItem(i).setIcon(TintHelper.createTintedDrawable(menu.getItem(i).getIcon().mutate(), color));
        }
    }
}
