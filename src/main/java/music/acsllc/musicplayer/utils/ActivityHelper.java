package music.acsllc.musicplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.obrobex.funnyad.effects.DensityUtils;

public class ActivityHelper {

    /**
     * Light system bars for screens shown in the light theme.
     */
    public static void applyTheme(Activity activity) {
        ActivityThemer.applyLightStatusBar(activity);
        ActivityThemer.applyLightNavigationBar(activity);
    }

    /**
     * Full-screen window: the content is laid out behind a transparent status bar.
     */
    public static void setupWindow(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Detaches a view from its parent so it can be added elsewhere; a view without a parent is
     * left alone.
     */
    public static void removeFromParent(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * RemoteViews cannot take vector drawables on every launcher, so the icon is drawn into a
     * bitmap, tinted white, and set as the image of viewId.
     */
    public static void setTintedIcon(Context context, RemoteViews views, int viewId, int drawableRes) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableRes);
        if (drawable == null) {
            return;
        }
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, Color.WHITE);
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
        // Drawables without an intrinsic size (shapes, colors) are drawn at 24 dp.
        int fallback = DensityUtils.dp2px(context, 24);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        views.setImageViewBitmap(viewId, bitmap);
    }
}
