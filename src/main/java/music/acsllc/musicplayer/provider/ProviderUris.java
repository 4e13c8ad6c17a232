package music.acsllc.musicplayer.provider;

import android.net.Uri;

/**
 * Content URIs served by MusicContentProvider. Songs, albums and album art come from the cache
 * database; play counts and history from the stats database.
 */
public class ProviderUris {

    public static final String AUTHORITY = "music.acsllc.musicplayer.provider";
    static final String LIMIT = "limit";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private ProviderUris() {
    }

    /**
     * Caps the number of rows a query returns; 0 or a negative limit means no cap.
     */
    public static Uri withLimit(Uri uri, int limit) {
        return uri.buildUpon().appendQueryParameter(LIMIT, String.valueOf(limit)).build();
    }

    // Cached songs, from the musics table
    public static class SongUris {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("songs").build();
    }

    // Albums with their art, one row per album id, from the album_info view
    public static class AlbumUris {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("albums").build();
    }

    // The album_art table: album_art and modified_album_art by album id
    public static class AlbumArtUris {
        public static final Uri uri = BASE_URI.buildUpon().appendPath("album_art").build();
    }

    // songid, playcountscore; highest score first
    public static class PlayCounts {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("playcounts").build();
    }

    // songid, timeplayed; most recent first
    public static class History {
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("history").build();
    }
}
