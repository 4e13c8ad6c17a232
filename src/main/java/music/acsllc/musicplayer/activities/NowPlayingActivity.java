/*
 * Shows the player fragment for a saved style id in one container and swaps it when the saved
 * style changes while the screen is away. onCreate reads the id into styleId and adds the matching
 * fragment. onResume reads the preference again and replaces the fragment only when the id
 * differs, so coming back from the style settings opened by the menu shows the new choice. The
 * menu also opens the sleep timer dialog.
 */
package music.acsllc.musicplayer.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.SleepTimerDialogFragment;
import music.acsllc.musicplayer.utils.NavigationUtils;

/**
 * Full-screen player. It shows the style saved under "nowplaying_fragment_id" in the "fragment_id"
 * preferences (timber7 when none is saved) and changes to a newly chosen style on return.
 */
public class NowPlayingActivity extends BaseActivity {

    private String styleId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base setup has already finished the activity, no layout or fragment is created.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.empty_fragment_activity);
        styleId = savedStyle();
        // After recreation the fragment manager restores the previous fragment, so adding one
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            showStyle();
        }
    }

    private String savedStyle() {
        return getSharedPreferences("fragment_id", Context.MODE_PRIVATE).getString("nowplaying_fragment_id", "timber7");
    }

    private void showStyle() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, NavigationUtils.createNowPlayingFragment(styleId))
                .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        String style = savedStyle();
        // On a first start this id equals the one just read in onCreate, so the fragment is not
        // replaced a second time.
        if (!style.equals(styleId)) {
            styleId = style;
            showStyle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.now_playing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_nowplaying_style) {
            startActivity(NavigationUtils.createSettingsStyleIntent(this, "style_selector_nowplaying"));
            return true;
        }
        if (item.getItemId() == R.id.action_sleep_timer) {
            new SleepTimerDialogFragment().show(getSupportFragmentManager(), "SleepTimer");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
