/*
 * Hosts one fragment in a toolbar layout, which is either the preference screen or a style chooser
 * depending on the launching intent. The theme overlay is applied before super.onCreate. The
 * action bar title follows the same choice as the fragment. A fragment is created only on a fresh
 * start, not when the activity is recreated.
 */
package music.acsllc.musicplayer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.PreferencesFragment;
import music.acsllc.musicplayer.subfragments.StyleSelectorFragment;

/**
 * Settings screen. The action "settings_style_selector" shows the style chooser of the extra
 * "style_selector_what" instead of the preferences.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The preference screen needs a preferenceTheme whatever theme the activity has.
        getTheme().applyStyle(R.style.SettingsThemeOverlay, true);
        // The overlay is applied before super.onCreate and before setContentView, so every view
        // inflated afterwards resolves attributes against it.
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the base setup, the layout and fragment are
        // skipped.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_toolbar_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        boolean styleSelector = "settings_style_selector".equals(getIntent().getAction());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(styleSelector ? R.string.now_playing_style : R.string.nav_settings);
        }
        // After recreation the fragment manager restores the earlier fragment with its state, so a
        // new instance is made only when there is no saved state.
        if (savedInstanceState == null) {
            Fragment fragment = styleSelector
                    ? StyleSelectorFragment.newInstance(getIntent().getStringExtra("style_selector_what"))
                    : new PreferencesFragment();
            // commitAllowingStateLoss does not throw if state was already saved; the transaction
            // can then be lost on a later restore.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
