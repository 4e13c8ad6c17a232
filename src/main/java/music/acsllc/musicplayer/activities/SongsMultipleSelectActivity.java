/*
 * Hosts the multiple-song selection fragment in an empty container, but only after a storage
 * permission check, and keeps a delete handler that receives activity results. Without permission
 * it hands off to the main screen and skips all setup, so the delete handler stays null. Otherwise
 * the "ArgSource" extra is passed straight to the fragment. A disposable container is given to the
 * delete handler and cleared when the activity is destroyed.
 */
package music.acsllc.musicplayer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;

import io.reactivex.disposables.CompositeDisposable;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.delete.DeleteHandler;
import music.acsllc.musicplayer.fragments.SongsMultipleSelectFragment;
import music.acsllc.musicplayer.model.ThemeHelper;
import music.acsllc.musicplayer.utils.AnalyticsUtils;
import static music.acsllc.musicplayer.utils.ActivityHelper.applyTheme;
import music.acsllc.musicplayer.utils.PermissionUtils;

/**
 * The base activity for songs multiple select Fragment
 */
public class SongsMultipleSelectActivity extends BaseThemedActivity implements com.afollestad.appthemeengine.a.a_2 {

    private DeleteHandler eventHelper;

    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish is called before startActivity. The early return skips setContentView, the
        // fragment and the delete handler.
        if (!PermissionUtils.hasStoragePermissions(this)) {
            finish();
            startActivity(new Intent(SongsMultipleSelectActivity.this, MainActivity.class));
            return;
        }
        final Serializable args = getIntent().getSerializableExtra("ArgSource");

        setContentView(R.layout.empty_fragment_activity);

        if (ThemeHelper.isLightTheme(this))
            applyTheme(this);


        // args is null when the intent has no such extra, and newInstance receives it as it is.
        final SongsMultipleSelectFragment fragment = SongsMultipleSelectFragment.newInstance(args);

        final FragmentManager fm = getSupportFragmentManager();
        // A failed commit is only printed, which leaves the container empty while the activity
        // stays open.
        try {
            fm.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }


        eventHelper = new DeleteHandler(this, compositeDisposable);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsUtils.logPageView(this, "歌曲多选界面");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // Returning false leaves every other menu item unhandled here.
        return false;
    }

    /**
     * Supplies the theme style from the "dark_theme" preference, falling back to the light style
     * when the preference is unset.
     */
    @Override
    public int b() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false) ?
                R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is null when onCreate returned early because permission was missing.
        if (eventHelper != null) {
            eventHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear disposes whatever subscriptions were added to the container that was handed to the
        // delete handler.
        compositeDisposable.clear();
    }
}
