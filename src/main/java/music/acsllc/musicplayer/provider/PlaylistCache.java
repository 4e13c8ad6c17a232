/*
 * A single shared instance gives StatsCache the History URI; updateForSong asks buildValues for
 * the row, adds songid and inserts it.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Play history: each play stores the current time as the song's timeplayed.
 */
public class PlaylistCache extends StatsCache {

    private static final PlaylistCache instance = new PlaylistCache();

    private PlaylistCache() {
        super(ProviderUris.History.CONTENT_URI);
    }

    public static PlaylistCache getInstance() {
        return instance;
    }

    @Override
    protected ContentValues buildValues(ContentResolver resolver, Uri uri, long songId) {
        // Capacity 2 leaves room for the songid that updateForSong adds after this returns.
        ContentValues values = new ContentValues(2);
        values.put("timeplayed", System.currentTimeMillis());
        return values;
    }
}
