package music.acsllc.musicplayer.youtube.activity;

import android.os.Bundle;
import android.view.MenuItem;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.activities.BaseThemedActivity;
import music.acsllc.musicplayer.youtube.fragment.QueueFragment;

/**
 * The online play queue, opened from the player screen. The fragment brings its own toolbar.
 */
public class YoutubeQueueActivity extends BaseThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_queue);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new QueueFragment())
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Up closes the screen; the fragment's own up handling would only remove it and leave this
     * screen empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
