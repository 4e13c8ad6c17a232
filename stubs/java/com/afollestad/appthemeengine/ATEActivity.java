// Stands in for AppThemeEngine's ATEActivity (customised fork): the base activity themed by its ATE key.
package com.afollestad.appthemeengine;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

public class ATEActivity extends AppCompatActivity {
    private long updateTime = -1L;

    /** The ATE key whose values theme this activity. */
    public String a() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof com.afollestad.appthemeengine.a.a_2)
            setTheme(((com.afollestad.appthemeengine.a.a_2) this).b());
        super.onCreate(savedInstanceState);
        updateTime = System.currentTimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();
        a_2.b(this, a());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (a_2.changedSince(this, a(), updateTime)) recreate();
    }

    /** Applies the status bar colour of the activity's key again. */
    public static void a(Activity activity) {
        if (activity instanceof ATEActivity) a_2.statusBar(activity, ((ATEActivity) activity).a());
    }

    /** Makes the status bar transparent and lays the content out behind it. */
    public static void b(Activity activity) {
        if (Build.VERSION.SDK_INT < 21) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
