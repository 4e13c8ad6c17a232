/*
 * Shared instance, built on the play-counts uri, that turns one play of a song into new values for
 * it: the score stored for the song, read through the given resolver and uri, plus 1.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Play counts: each play adds 1 to the song's playcountscore.
 */
public class AlbumCache extends StatsCache {

    private static final AlbumCache instance = new AlbumCache();

    private AlbumCache() {
        super(ProviderUris.PlayCounts.CONTENT_URI);
    }

    public static AlbumCache getInstance() {
        return instance;
    }

    @Override
    protected ContentValues buildValues(ContentResolver resolver, Uri uri, long songId) {
        // A song with no row, or a null cursor, starts from 0, so its first play stores 1.
        float score = 0;
        Cursor cursor = resolver.query(uri, new String[]{"playcountscore"}, "songid = ?",
                new String[]{String.valueOf(songId)}, null);
        if (cursor != null) {
            try {
                // If several rows match, the first one's score is used.
                if (cursor.moveToFirst()) {
                    score = cursor.getFloat(0);
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues(2);
        // Only the score is put, for example a stored 4.0 becomes 5.0.
        values.put("playcountscore", score + 1);
        return values;
    }
}
