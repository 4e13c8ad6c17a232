// Stands in for the device's MediaStore (authority "media"): audio, albums, artists, genres, playlists and files of the external and internal volumes, kept in SQLite.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

/**
 * Audio rows live in the files table (media_type 2), as on the device. Albums, artists and the
 * member lists are views, so the column names are MediaStore's and projection, selection and sort
 * order run in SQLite. Artist, album and genre ids are given by name when a row is written.
 */
public class MediaStoreStandIn extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_GENRES = 3, ALBUMS = 4, ALBUM_ID = 5,
            ARTISTS = 6, ARTIST_ID = 7, GENRES = 8, GENRE_ID = 9, GENRE_MEMBERS = 10, PLAYLISTS = 11,
            PLAYLIST_ID = 12, PLAYLIST_MEMBERS = 13, FILES = 14, FILE_ID = 15, FS_ID = 16;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"audio/media", "audio/media/#", "audio/media/#/genres", "audio/albums",
                "audio/albums/#", "audio/artists", "audio/artists/#", "audio/genres", "audio/genres/#",
                "audio/genres/#/members", "audio/playlists", "audio/playlists/#",
                "audio/playlists/#/members", "file", "file/#", "fs_id"};
        for (int i = 0; i < paths.length; i++) {
            matcher.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i + 1);
        }
    }

    // Columns of an audio row; the member views repeat them under the same names.
    private static final String[] AUDIO_COLUMNS = {"_id", "volume_name", "_data", "_display_name",
            "_size", "mime_type", "media_type", "title", "title_key", "artist", "artist_id", "artist_key",
            "album", "album_id", "album_key", "genre", "genre_id", "duration", "track", "year",
            "date_added", "date_modified", "is_music", "is_ringtone", "is_alarm", "is_notification",
            "is_podcast", "bookmark"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT,"
                        + " _data TEXT UNIQUE, _display_name TEXT, _size INTEGER, mime_type TEXT,"
                        + " media_type INTEGER DEFAULT 0, title TEXT, title_key TEXT, artist TEXT,"
                        + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT,"
                        + " genre TEXT, genre_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 0,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, bookmark INTEGER)");
                db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, genre_id INTEGER, UNIQUE(audio_id, genre_id) ON CONFLICT IGNORE)");
                db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " volume_name TEXT, name TEXT, _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " audio_id INTEGER, playlist_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE TRIGGER files_cleanup AFTER DELETE ON files BEGIN"
                        + " DELETE FROM audio_genres_map WHERE audio_id = old._id;"
                        + " DELETE FROM audio_playlists_map WHERE audio_id = old._id; END");
                db.execSQL("CREATE TRIGGER genres_cleanup AFTER DELETE ON audio_genres BEGIN"
                        + " DELETE FROM audio_genres_map WHERE genre_id = old._id; END");
                db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON audio_playlists BEGIN"
                        + " DELETE FROM audio_playlists_map WHERE playlist_id = old._id; END");
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
                db.execSQL("CREATE VIEW album_info AS SELECT album_id AS _id, album_id, album, album_key,"
                        + " artist, artist_id, artist_key, volume_name, NULL AS album_art, COUNT(*) AS numsongs,"
                        + " MIN(year) AS minyear, MAX(year) AS maxyear FROM audio GROUP BY volume_name, album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist, artist_key, volume_name,"
                        + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                        + " FROM audio GROUP BY volume_name, artist_id");
                db.execSQL("CREATE VIEW audio_genres_of AS SELECT g._id AS _id, g.name AS name,"
                        + " m.audio_id AS audio_id FROM audio_genres g JOIN audio_genres_map m ON g._id = m.genre_id");
                // In the member views _id is the audio id for genres and the map row for playlists,
                // as on the device; map_id names the map row in both.
                String columns = "";
                for (String column : AUDIO_COLUMNS) {
                    if (!column.equals("_id") && !column.equals("genre_id")) columns += "a." + column + ", ";
                }
                db.execSQL("CREATE VIEW audio_genres_members AS SELECT a._id AS _id, " + columns
                        + "m.audio_id AS audio_id, m.genre_id AS genre_id, m._id AS map_id"
                        + " FROM audio_genres_map m JOIN audio a ON a._id = m.audio_id");
                db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, a.genre_id AS genre_id, "
                        + columns + "m.audio_id AS audio_id, m.playlist_id AS playlist_id,"
                        + " m.play_order AS play_order, m._id AS map_id"
                        + " FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Where a URI reads and writes: the view it reads, the table it writes, the key the two share,
     * and the condition the URI itself sets.
     */
    private static final class Target {
        String view, table, viewKey = "_id", tableKey = "_id", where;
        String[] args;

        Target(String view, String table, String where, String... args) {
            this.view = view;
            this.table = table;
            this.where = where;
            this.args = args;
        }

        // The rows of the table that the URI and the selection pick out in the view.
        String writeWhere(String selection) {
            String all = and(where, selection);
            return tableKey + " IN (SELECT " + viewKey + " FROM " + view + (all == null ? "" : " WHERE " + all) + ")";
        }
    }

    private Target target(Uri uri) {
        int match = matcher.match(uri);
        String volume = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        String id = match == AUDIO_GENRES || match == GENRE_MEMBERS || match == PLAYLIST_MEMBERS
                ? uri.getPathSegments().get(3) : uri.getLastPathSegment();
        Target target;
        switch (match) {
            case AUDIO:
                return new Target("audio", "files", "volume_name = ?", volume);
            case AUDIO_ID:
                return new Target("audio", "files", "volume_name = ? AND _id = ?", volume, id);
            case AUDIO_GENRES:
                return new Target("audio_genres_of", null, "audio_id = ?", id);
            case ALBUMS:
                return new Target("album_info", null, "volume_name = ?", volume);
            case ALBUM_ID:
                return new Target("album_info", null, "volume_name = ? AND _id = ?", volume, id);
            case ARTISTS:
                return new Target("artist_info", null, "volume_name = ?", volume);
            case ARTIST_ID:
                return new Target("artist_info", null, "volume_name = ? AND _id = ?", volume, id);
            case GENRES:
                return new Target("audio_genres", "audio_genres", null);
            case GENRE_ID:
                return new Target("audio_genres", "audio_genres", "_id = ?", id);
            case GENRE_MEMBERS:
                target = new Target("audio_genres_members", "audio_genres_map", "genre_id = ?", id);
                target.viewKey = "map_id";
                return target;
            case PLAYLISTS:
                return new Target("audio_playlists", "audio_playlists", "volume_name = ?", volume);
            case PLAYLIST_ID:
                return new Target("audio_playlists", "audio_playlists", "volume_name = ? AND _id = ?", volume, id);
            case PLAYLIST_MEMBERS:
                target = new Target("audio_playlists_members", "audio_playlists_map", "playlist_id = ?", id);
                target.viewKey = "map_id";
                return target;
            case FILES:
                return new Target("files", "files", "volume_name = ?", volume);
            case FILE_ID:
                return new Target("files", "files", "volume_name = ? AND _id = ?", volume, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String where, String selection) {
        if (TextUtils.isEmpty(selection)) return where;
        return where == null ? selection : where + " AND (" + selection + ")";
    }

    private static String[] join(String[] first, String[] second) {
        if (second == null || second.length == 0) return first;
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (matcher.match(uri) == FS_ID) {
            // The device answers with the id of the volume; here it is fixed per storage folder.
            MatrixCursor cursor = new MatrixCursor(new String[]{"fsid"});
            cursor.addRow(new Object[]{Environment.getExternalStorageDirectory().getAbsolutePath().hashCode()});
            return cursor;
        }
        Target target = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(target.view);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, and(target.where, selection),
                join(target.args, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        int match = matcher.match(uri);
        if (match == AUDIO_ID || match == FILE_ID) {
            Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return match == -1 ? null : "vnd.android.cursor.dir/" + target(uri).view;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = matcher.match(uri);
        String volume = uri.getPathSegments().get(0);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        long now = System.currentTimeMillis() / 1000;
        long id;
        Uri item;
        switch (match) {
            case AUDIO:
            case FILES:
                values.put("volume_name", volume);
                if (match == AUDIO) values.put("media_type", 2);
                if (!values.containsKey("date_added")) values.put("date_added", now);
                String path = values.getAsString("_data");
                if (path != null) {
                    File file = new File(path);
                    if (!values.containsKey("_display_name")) values.put("_display_name", file.getName());
                    if (!values.containsKey("_size") && file.exists()) values.put("_size", file.length());
                    if (!values.containsKey("date_modified")) values.put("date_modified", file.exists() ? file.lastModified() / 1000 : now);
                }
                if (match == AUDIO || Integer.valueOf(2).equals(values.getAsInteger("media_type"))) {
                    if (!values.containsKey("is_music")) values.put("is_music", 1);
                    String name = values.getAsString("_display_name");
                    if (!values.containsKey("title") && name != null) values.put("title", name.replaceFirst("\\.[^.]*$", ""));
                    if (!values.containsKey("artist")) values.put("artist", MediaStore.UNKNOWN_STRING);
                    if (!values.containsKey("album")) values.put("album", path == null ? MediaStore.UNKNOWN_STRING : new File(path).getParentFile().getName());
                }
                resolve(db, values);
                id = db.insertOrThrow("files", null, values);
                if (values.containsKey("genre_id")) addGenre(db, id, values.getAsLong("genre_id"));
                item = ContentUris.withAppendedId(match == AUDIO ? uri : MediaStore.Files.getContentUri(volume), id);
                break;
            case GENRES:
                id = db.insertOrThrow("audio_genres", null, values);
                item = ContentUris.withAppendedId(uri, id);
                break;
            case GENRE_MEMBERS:
                addGenre(db, values.getAsLong("audio_id"), Long.parseLong(uri.getPathSegments().get(3)));
                item = ContentUris.withAppendedId(uri, values.getAsLong("audio_id"));
                break;
            case PLAYLISTS:
                values.put("volume_name", volume);
                if (!values.containsKey("date_added")) values.put("date_added", now);
                if (!values.containsKey("date_modified")) values.put("date_modified", now);
                id = db.insertOrThrow("audio_playlists", null, values);
                item = ContentUris.withAppendedId(uri, id);
                break;
            case PLAYLIST_MEMBERS:
                String playlistId = uri.getPathSegments().get(3);
                values.put("playlist_id", playlistId);
                if (!values.containsKey("play_order")) {
                    values.put("play_order", DatabaseUtils.longForQuery(db,
                            "SELECT IFNULL(MAX(play_order), 0) + 1 FROM audio_playlists_map WHERE playlist_id = ?",
                            new String[]{playlistId}));
                }
                id = db.insertOrThrow("audio_playlists_map", null, values);
                item = ContentUris.withAppendedId(uri, id);
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        notifyChange(uri, item);
        return item;
    }

    private long addGenre(SQLiteDatabase db, long audioId, long genreId) {
        ContentValues map = new ContentValues();
        map.put("audio_id", audioId);
        map.put("genre_id", genreId);
        return db.insert("audio_genres_map", null, map);
    }

    /** Writes the sort keys and the ids that go with the names in values. */
    private static void resolve(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("title")) values.put("title_key", key(values.getAsString("title")));
        if (values.containsKey("artist")) {
            values.put("artist_key", key(values.getAsString("artist")));
            values.put("artist_id", idFor(db, "artist_ids", values.getAsString("artist")));
        }
        if (values.containsKey("album")) {
            values.put("album_key", key(values.getAsString("album")));
            values.put("album_id", idFor(db, "album_ids", values.getAsString("album")));
        }
        if (!TextUtils.isEmpty(values.getAsString("genre"))) {
            values.put("genre_id", idFor(db, "audio_genres", values.getAsString("genre")));
        }
    }

    private static long idFor(SQLiteDatabase db, String table, String name) {
        name = name == null ? MediaStore.UNKNOWN_STRING : name;
        db.execSQL("INSERT OR IGNORE INTO " + table + " (name) VALUES (?)", new Object[]{name});
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE name = ?", new String[]{name});
    }

    // Sorts as MediaStore's keys do: case and leading articles are ignored, unknown comes first.
    private static String key(String name) {
        if (name == null || MediaStore.UNKNOWN_STRING.equals(name)) return "\001";
        String key = name.trim().toLowerCase(Locale.ROOT);
        for (String article : new String[]{"the ", "an ", "a "}) {
            if (key.startsWith(article)) return key.substring(article.length());
        }
        return key;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        Target target = writable(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        if (target.table.equals("files")) resolve(db, values);
        String where = target.writeWhere(selection);
        String[] args = join(target.args, selectionArgs);
        if (values.containsKey("genre_id")) {
            // A new genre tag replaces the rows' genres.
            Cursor cursor = db.rawQuery("SELECT _id FROM files WHERE " + where, args);
            while (cursor.moveToNext()) {
                db.delete("audio_genres_map", "audio_id = ?", new String[]{cursor.getString(0)});
                addGenre(db, cursor.getLong(0), values.getAsLong("genre_id"));
            }
            cursor.close();
        }
        int count = db.update(target.table, values, where, args);
        if (count > 0) notifyChange(uri, uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = writable(uri);
        String where = target.writeWhere(selection);
        int count = helper.getWritableDatabase().delete(target.table, where, join(target.args, selectionArgs));
        if (count > 0) notifyChange(uri, uri);
        return count;
    }

    private Target writable(Uri uri) {
        Target target = target(uri);
        if (target.table == null) throw new UnsupportedOperationException("Read-only URI " + uri);
        return target;
    }

    private void notifyChange(Uri uri, Uri item) {
        getContext().getContentResolver().notifyChange(item, null);
        // Rows of the files table are audio too: observers of the audio collection hear of them.
        if (uri.getPathSegments().get(1).equals("file")) {
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.getContentUri(uri.getPathSegments().get(0)), null);
        }
    }

    /**
     * MediaScannerConnection reaches the provider through call("scan_file", path): the file's row
     * is written from its tags (read with MediaMetadataRetriever), or dropped when the file is gone.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return super.call(method, arg, extras);
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, scanFile(new File(arg)));
        return result;
    }

    private Uri scanFile(File file) {
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri files = MediaStore.Files.getContentUri("external");
        String[] args = {file.getAbsolutePath()};
        if (!file.exists()) {
            delete(files, "_data = ?", args);
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        String mime = mimeType(file.getName());
        values.put("mime_type", mime);
        boolean isAudio = mime != null && mime.startsWith("audio/");
        if (isAudio) {
            values.put("media_type", 2);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                putTag(values, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                putTag(values, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                putTag(values, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                putTag(values, "genre", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                putTag(values, "duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                putTag(values, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                String track = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                // Tags such as "3/12" keep the track number only.
                if (track != null) putTag(values, "track", track.replaceFirst("/.*", ""));
            } catch (RuntimeException ignored) {
                // An unreadable file keeps the names taken from its path.
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        Cursor cursor = query(files, new String[]{"_id"}, "_data = ?", args, null);
        long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        if (id == -1) return insert(isAudio ? audio : files, values);
        Uri item = ContentUris.withAppendedId(isAudio ? audio : files, id);
        update(item, values, null, null);
        return item;
    }

    private static void putTag(ContentValues values, String column, String value) {
        if (!TextUtils.isEmpty(value)) values.put(column, value.trim());
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String[] types = {"mp3", "audio/mpeg", "wav", "audio/x-wav", "flac", "audio/flac", "ogg", "audio/ogg",
                "m4a", "audio/mp4", "aac", "audio/aac", "amr", "audio/amr", "wma", "audio/x-ms-wma",
                "ape", "audio/ape", "mid", "audio/midi", "opus", "audio/ogg"};
        for (int i = 0; i < types.length; i += 2) {
            if (types[i].equals(extension)) return types[i + 1];
        }
        return null;
    }
}
