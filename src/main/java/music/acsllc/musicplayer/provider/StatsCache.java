package music.acsllc.musicplayer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * One per-song statistic kept through MusicContentProvider: AlbumCache holds the play counts
 * behind Top tracks, PlaylistCache the history behind Recently played.
 */
public abstract class StatsCache {

    private final Uri uri;

    protected StatsCache(Uri uri) {
        this.uri = uri;
    }

    // Clears the statistic for every song
    public void refresh(Context context) {
        context.getContentResolver().delete(uri, null, null);
    }

    public void remove(Context context, long songId) {
        context.getContentResolver().delete(uri, "songid = ?", new String[]{String.valueOf(songId)});
    }

    /**
     * Records one play of the song. A negative id means no current song and records nothing.
     */
    public void updateForSong(Context context, long songId) {
        if (songId < 0) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = buildValues(resolver, uri, songId);
        values.put("songid", songId);
        resolver.insert(uri, values);
    }

    // The new values of the song's row, which replace the old row
    protected abstract ContentValues buildValues(ContentResolver resolver, Uri uri, long songId);
}
