/*
 * Hosts the playlist manager fragment in the shared empty container layout, and returns early when
 * the base class has already finished the activity.
 */
package music.acsllc.musicplayer.activities;

import android.os.Bundle;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.PlaylistManageFragment;

/**
 * Hosts the playlist manager (multi-delete, reorder); the fragment brings its own toolbar.
 */
public class PlaylistManageActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.empty_fragment_activity);
        // Only a fresh start adds the fragment; after recreation the fragment manager restores it,
        // and adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PlaylistManageFragment())
                    .commitAllowingStateLoss();
        }
    }
}
