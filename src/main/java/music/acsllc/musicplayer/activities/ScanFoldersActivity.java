/*
 * Hosts the folder picker fragment under a toolbar titled with the folders string. Both the
 * toolbar's up arrow and the back key go through onBackPressed. While the picker fragment is
 * attached, leaving is handed to its finishWithResult instead of the default back handling.
 */
package music.acsllc.musicplayer.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.fragments.ScanFoldersFragment;

/**
 * Folder picker of the scan screen. Leaving it hands the chosen folders back to ScanActivity
 * ("ScanFolders" extra) through the fragment.
 */
public class ScanFoldersActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_toolbar_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.folders);
        }
        // Only a fresh start adds the picker; after recreation the fragment manager has restored
        // it already.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ScanFoldersFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed so it takes the same result path as the back
        // key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // If the container holds no attached picker, for instance while the add transaction is
        // still pending, the default back behaviour closes the screen with no result.
        if (fragment instanceof ScanFoldersFragment && fragment.isAdded()) {
            ((ScanFoldersFragment) fragment).finishWithResult();
        } else {
            super.onBackPressed();
        }
    }
}
