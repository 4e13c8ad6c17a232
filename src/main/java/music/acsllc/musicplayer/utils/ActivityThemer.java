package music.acsllc.musicplayer.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import music.acsllc.musicplayer.model.ThemeHelper;

/**
 * System bar and icon tweaks for screens drawn on a light background.
 */
public class ActivityThemer {

    /**
     * Dark status bar icons on a light status bar (Android M and later).
     */
    public static void applyLightStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.getWindow().setStatusBarColor(0xFFFFFFFF);
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Dark navigation bar buttons on a light navigation bar (Android O and later).
     */
    public static void applyLightNavigationBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getWindow().setNavigationBarColor(0xFFFFFFFF);
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Tints the icon with the theme's control color.
     */
    public static void applyTint(ImageView imageView) {
        imageView.setColorFilter(ThemeHelper.getControlColor(imageView.getContext()));
    }
}
