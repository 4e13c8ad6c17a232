/*
 * Maps five content uris to tables. songs, albums and album_art go to tables of DataManager's
 * cache database; playcounts and history go to StatsDatabase. query picks the table and database
 * from the uri, adds a default sort for the two stats tables and an optional limit, and registers
 * the uri for change notifications. insert, update and delete all go through statsTable, so only
 * the two stats uris can be written, and each write notifies observers of its uri afterwards.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import music.acsllc.musicplayer.data.DataManager;

/**
 * Serves ProviderUris. The library tables of the cache database are read-only here; play counts
 * and history can be queried, inserted (replacing the song's row), updated and deleted.
 */
public class MusicContentProvider extends ContentProvider {

    /**
     * Match codes set up below; a uri that matches none of them returns UriMatcher.NO_MATCH and is
     * rejected.
     */
    private static final int SONGS = 1;
    private static final int ALBUMS = 2;
    private static final int ALBUM_ART = 3;
    private static final int PLAY_COUNTS = 4;
    private static final int HISTORY = 5;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ProviderUris.AUTHORITY, "songs", SONGS);
        matcher.addURI(ProviderUris.AUTHORITY, "albums", ALBUMS);
        matcher.addURI(ProviderUris.AUTHORITY, "album_art", ALBUM_ART);
        matcher.addURI(ProviderUris.AUTHORITY, "playcounts", PLAY_COUNTS);
        matcher.addURI(ProviderUris.AUTHORITY, "history", HISTORY);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each call gets its database when it needs it.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        String table;
        SQLiteDatabase db;
        switch (match) {
            case SONGS:
                table = "musics";
                db = DataManager.getInstance().getCacheDatabase().getReadableDatabase();
                break;
            case ALBUMS:
                table = "album_info";
                db = DataManager.getInstance().getCacheDatabase().getReadableDatabase();
                break;
            case ALBUM_ART:
                table = "album_art";
                db = DataManager.getInstance().getCacheDatabase().getReadableDatabase();
                break;
            case PLAY_COUNTS:
                table = StatsDatabase.PLAY_COUNTS;
                db = StatsDatabase.getInstance(getContext()).getReadableDatabase();
                // Used only when the caller gives no order: highest score first here, and latest
                // play first for history.
                if (sortOrder == null) sortOrder = "playcountscore DESC";
                break;
            case HISTORY:
                table = StatsDatabase.HISTORY;
                db = StatsDatabase.getInstance(getContext()).getReadableDatabase();
                if (sortOrder == null) sortOrder = "timeplayed DESC";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // When the parameter is missing, limit stays null. A value of 0 or less also becomes null,
        // and null means no LIMIT. A positive value such as 20 becomes the LIMIT clause. A value
        // that is not a number makes parseInt throw NumberFormatException.
        String limit = uri.getQueryParameter(ProviderUris.LIMIT);
        if (!TextUtils.isEmpty(limit) && Integer.parseInt(limit) <= 0) {
            limit = null;
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
        // Watching the request uri lets this cursor hear the notifyChange that insert, update and
        // delete send for the same uri.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on a unique key replaces the old one. The
        // returned uri ends in the new row id, or in -1 when the insert failed.
        long id = statsDatabase().insertWithOnConflict(statsTable(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Sent after the write, so observers that query again see the new row.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row of the table; the count of deleted rows is returned.
        int count = statsDatabase().delete(statsTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = statsDatabase().update(statsTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private SQLiteDatabase statsDatabase() {
        // Fetched from the shared StatsDatabase instance on every write.
        return StatsDatabase.getInstance(getContext()).getWritableDatabase();
    }

    private static String statsTable(Uri uri) {
        // Only playcounts and history resolve; the cache-table uris and unknown uris throw before
        // anything is written.
        switch (matcher.match(uri)) {
            case PLAY_COUNTS:
                return StatsDatabase.PLAY_COUNTS;
            case HISTORY:
                return StatsDatabase.HISTORY;
            default:
                throw new UnsupportedOperationException("Read-only uri " + uri);
        }
    }
}
