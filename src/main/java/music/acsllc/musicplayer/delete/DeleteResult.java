/*
 * Holds the activity that asked for a deletion and the songs to remove, exposed through getters
 * only.
 */
package music.acsllc.musicplayer.delete;

import android.app.Activity;

import java.util.List;

import music.acsllc.musicplayer.model.Song;

public class DeleteResult {

    private Activity activity;
    private List<Song> songs;

    public DeleteResult(Activity context, List<Song> songs) {
        this.activity = context;
        this.songs = songs;
    }

    public Activity getActivity() {
        return activity;
    }

    public List<Song> getSongs() {
        return songs;
    }
}
