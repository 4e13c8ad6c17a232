package music.acsllc.musicplayer.provider;

import io.reactivex.Observable;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.squareup.sqlbrite2.BriteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.data.CursorMapper;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Artist;
import music.acsllc.musicplayer.model.Genre;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.FormatUtils;

/**
 * Manages the cache music library.
 */

public class MusicLibraryStore {
    /**
     * Private so the holder's instance is the only one.
     */
    private MusicLibraryStore() { }

    public static MusicLibraryStore getInstance() {
        return InstanceHolder.instance;
    }

    public void onCreate(SQLiteDatabase db) {
        // musics and album_art are created before album_info because the view selects from both.
        createMusicsTable(db);
        createAlbumsTable(db);
        createAlbumArtTable(db);
        createArtistsTable(db);
        createAudioGenresTable(db);
        createAudioGenresMapTable(db);
        createAlbumInfoView(db);
    }

    /**
     * A version change runs no migration; the schema stays as onCreate built it.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createAudioGenresMapTable(SQLiteDatabase db) {
        // UNIQUE (audio_id, genre_id) ON CONFLICT IGNORE silently drops repeated pairs; inserting
        // (5, 2) twice keeps one row. A track may still map to several genres.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "audio_genres_map" +
                "(" + "_id" + " INTEGER PRIMARY KEY, " +
                "audio_id" + " INTEGER NOT NULL, " +
                "genre_id" + " INTEGER NOT NULL," +
                "UNIQUE (" + "audio_id" + "," +
                "genre_id" + ") ON CONFLICT IGNORE)");
    }

    private void createAudioGenresTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "audio_genres" + "(" +
                "_id" + " INTEGER PRIMARY KEY, " +
                "name" + " TEXT NOT NULL)");
    }

    private void createArtistsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "artists" + " (" +
                "_id" + " INTEGER PRIMARY KEY, " +
                "artist" + " TEXT, " +
                "artist_art" + " TEXT" +
                ")");
    }

    private void createAlbumsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "albums" + " (" +
                "_id" + " INTEGER PRIMARY KEY, " +
                "album" + " TEXT" +
                ")");
    }

    private void createAlbumArtTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "album_art" + " (" +
                "_id" + " INTEGER PRIMARY KEY, " +
                "album_art" + " TEXT," +
                "modified_album_art" + " TEXT" +
                ")");
    }

    private void createAlbumInfoView(SQLiteDatabase db) {
        // Unlike the tables, the view has no IF NOT EXISTS, so onCreate can run only on a database
        // without album_info. It yields one row per musics.album_id and exposes that ID as _id.
        // The album and artist values come from one of the grouped tracks. The LEFT OUTER JOIN
        // keeps albums with no album_art row, with null art columns.
        db.execSQL("CREATE VIEW " + "album_info" + " AS SELECT " +
                "musics" + "." + "album_id" + " AS " + "_id" + ", " +
                "album" + ", " + "artist" + ", " + "artist_id" + ", " +
                "album_art" + ", " + "modified_album_art" +
                " FROM " + "musics" +
                " LEFT OUTER JOIN " + "album_art" +
                " ON " + "musics" + "." + "album_id" + "=" + "album_art" + "." + "_id" +
                " GROUP BY " + "musics" + "." + "album_id");

    }


    private void createMusicsTable(SQLiteDatabase db) {
        // _data is UNIQUE, so there is one row per file path, and a CONFLICT_IGNORE insert of an
        // already cached path leaves the existing row unchanged. _id is INTEGER PRIMARY KEY, so
        // SQLite assigns it when none is supplied.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + "musics" + " (" +
                "_id" + " INTEGER PRIMARY KEY, " +
                "title" + " TEXT, " +
                "album_id" + " INTEGER NOT NULL, " +
                "album" + " TEXT, " +
                "artist_id" + " INTEGER NOT NULL, " +
                "artist" + " TEXT, " +
                "_data" + " TEXT UNIQUE, " +
                "duration" + " INTEGER DEFAULT 0, " +
                "_size" + " INTEGER, " +
                "track" + " INTEGER, " +
                "data_added" + " INTEGER, " +
                "data_modified" + " INTEGER, " +
                "cover_url" + " TEXT" +
                ")");
    }

    /**
     * Inserts list of tracks in the Cache database.
     *
     * @return true after the tracks are inserted.
     */
    public boolean insertTracks(List<Song> tracks, boolean assignOldIds) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            // With assignOldIds, the track keeps its songId, albumId and artistId as given.
            // Otherwise the album and artist IDs are looked up by name, and -1 is stored on a
            // miss. The looked-up IDs are also written back onto the Song objects passed in.
            for (Song track : tracks) {
                ContentValues values = new ContentValues();
                if (assignOldIds) {
                    values.put("_id", track.songId);
                } else {
                    track.albumId = findAlbumId(track.albumName, track.artistName, false);
                    track.artistId = findArtistId(track.artistName);
                }
                values.put("title", track.title);
                values.put("album_id", track.albumId);
                values.put("album", track.albumName);
                values.put("artist_id", track.artistId);
                values.put("artist", track.artistName);
                values.put("_data", track.path);
                values.put("duration", track.durationMs);
                values.put("_size", track.sizeBytes);
                values.put("track", track.trackNumber);
                values.put("data_added", track.dateAdded);
                values.put("data_modified", track.dateModified);
                values.put("cover_url", track.coverUrl);

                // A track whose path, or supplied _id, is already in musics is skipped, not
                // updated; true is returned either way.
                db.insert("musics", values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Filters the specified expected list by comparing the track paths with the ones in the cache,
     * keeping only tracks whose file exists.
     *
     * @param expected The expected list to filter.
     * @return The filtered list, or the specified list itself if it or the cache is empty.
     */
    public List<Song> filterExistingTracks(List<Song> expected) {
        if (expected.isEmpty()) {
            return expected;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "_data" + " FROM " + "musics", new String[0]);
        // With a null cursor or an empty cache, the input list is returned as is, without the file
        // existence check.
        if (cursor == null) {
            return expected;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return expected;
        }
        List<String> paths = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
            }
        } finally {
            cursor.close();
        }

        // Paths are compared exactly and case-sensitively. The file check uses File.exists() on
        // each song's path.
        return Stream.of(expected)
                .filterNot((song) -> Stream.of(paths).anyMatch((path -> path.equals(song.path))))
                .filter((song) -> new File(song.path).exists())
                .toList();
    }

    /**
     * Saves the specified tracks in the Cache.
     * If the cache has no tracks yet, the track IDs are kept.
     *
     * @param tracks The track list to save.
     * @return true if saving was successful, false otherwise.
     */
    public boolean saveTracks(List<Song> tracks) {
        // Empty input reports success without database access; a null cursor reports failure.
        if (tracks.isEmpty()) {
            return true;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "_data" + " FROM " + "musics", new String[0]);
        if (cursor == null) {
            return false;
        }
        // An empty cache means a first fill, so source IDs are kept. Once any track exists, new
        // tracks get fresh IDs, and their album and artist IDs are resolved against the cache.
        if (cursor.getCount() == 0) {
            cursor.close();
            return insertTracks(tracks, true);
        }
        cursor.close();
        return insertTracks(tracks, false);
    }

    /**
     * Updates an existing track that is stored in the cache.
     *
     * @param track The updated track to be stored in the database.
     * @return true if the update was successful, false otherwise.
     */
    public boolean updateTrack(Song track) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        ContentValues values = new ContentValues();
        values.put("_id", track.songId);
        values.put("title", track.title);
        values.put("album_id", track.albumId);
        values.put("album", track.albumName);
        values.put("artist_id", track.artistId);
        values.put("artist", track.artistName);
        values.put("_data", track.path);
        values.put("duration", track.durationMs);
        values.put("_size", track.sizeBytes);
        values.put("track", track.trackNumber);
        values.put("data_added", track.dateAdded);
        // The modification time is stored in seconds: 12,345,678 ms becomes 12,345. All other
        // columns are overwritten from the track as given.
        values.put("data_modified", System.currentTimeMillis() / 1000);
        values.put("cover_url", track.coverUrl);
        return db.update("musics", values, SQLiteDatabase.CONFLICT_REPLACE, "_data = ?", new String[]{track.path}) > 0;
    }

    /***
     * Observes whenever there is a change in the music list. It basically transforms the received data in the cursor into a list of tracks.
     *
     * @return an observable list of tracks that are created from the cursor.
     */
    public Observable<List<Song>> observeTracks() {
        return CursorMapper.mapToList(DataManager.getInstance().getCacheDatabase().createQuery(
                "musics",
                "SELECT * FROM " + "musics", new String[0]),
                Song::fromCursor
        );
    }

    public List<String> getTrackPaths() {
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "_data" + " FROM " + "musics", new String[0]);
        List<String> paths = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    paths.add(cursor.getString(cursor.getColumnIndex("_data")));
                }
            } catch (Exception e) {
                // Paths read before an exception are kept, so a partial list can be returned.
                // getColumnIndex gives -1 rather than throwing for a missing column.
                ThrowableExtension.printStackTrace(e);
            } finally {
                cursor.close();
            }
        }
        return paths;
    }

    /**
     * Bulk inserts the specified genres to the Cache.
     *
     * @param genres     The genres to insert.
     * @param backupMode If true, the genre IDs are also inserted.
     * @return true after the genres are inserted.
     */
    public boolean insertGenres(List<Genre> genres, boolean backupMode) {
        if (genres.isEmpty()) {
            return true;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Genre genre : genres) {
                ContentValues values = new ContentValues();
                if (backupMode) {
                    values.put("_id", genre.genreId);
                }
                values.put("name", genre.genreName);
                db.insert("audio_genres", values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Saves the specified genre list. This filters genre items that does not exist in cache.
     *
     * @param genres The genres to save.
     * @return true if the save was successful, false otherwise.
     */
    public boolean saveGenres(List<Genre> genres) {
        if (genres.isEmpty()) {
            return true;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "name" + " FROM " + "audio_genres", new String[0]);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            // An empty genre table is filled with the given IDs kept; later calls omit _id so
            // SQLite assigns new ones.
            return insertGenres(genres, true);
        }
        List<String> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }

        // Names are compared here with equalsIgnoreCase, while findGenreId uses SQL "=", which is
        // case-sensitive under SQLite's default collation. "Rock" and "rock" count as one genre
        // here but differ in findGenreId.
        return insertGenres(Stream.of(genres)
                .filterNot((genre) -> Stream.of(list).anyMatch((name) -> name.equalsIgnoreCase(genre.genreName)))
                .toList(), false);
    }

    /**
     * Bulk inserts the specified genre mapping indexes. Can be used to backup the genre mapping.
     *
     * @param mapIndexes A pair list containing the ID of the audio file and its genre (audio id, genre id)
     * @return true after the mappings are inserted.
     */
    public boolean insertGenreMappings(List<Pair<Integer, Integer>> mapIndexes) {
        if (mapIndexes.isEmpty()) {
            return true;
        }
        BriteDatabase mDb = DataManager.getInstance().getCacheDatabase();

        BriteDatabase.Transaction transaction = mDb.newTransaction();
        try {
            for (Pair<Integer, Integer> index : mapIndexes) {
                ContentValues values = new ContentValues();
                values.put("audio_id", index.first);
                values.put("genre_id", index.second);
                mDb.insert("audio_genres_map", values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Bulk inserts the specified artists to the Cache.
     *
     * @param artists    The artists to insert.
     * @param backupMode If true, the artist IDs are also inserted.
     * @return true after the artists are inserted.
     */
    public boolean insertArtists(List<Artist> artists, boolean backupMode) {
        if (artists.isEmpty()) {
            return true;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Artist artist : artists) {
                ContentValues values = new ContentValues();
                if (backupMode) {
                    values.put("_id", artist.artistId);
                }
                values.put("artist", artist.artistName);
                db.insert("artists", values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Saves the specified artist list. This filters artist items that does not exist in cache.
     *
     * @param artists The artists to save.
     * @return true if the save was successful, false otherwise.
     */
    public boolean saveArtists(List<Artist> artists) {
        if (artists.isEmpty()) {
            return true;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "artist" + " FROM " + "artists", new String[0]);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return insertArtists(artists, true);
        }
        List<String> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("artist")));
            }
        } finally {
            cursor.close();
        }

        // Same case-insensitive match as for genres, while findArtistId matches case-sensitively
        // in SQL.
        return insertArtists(Stream.of(artists)
                .filterNot((artist) -> Stream.of(list).anyMatch((name) -> name.equalsIgnoreCase(artist.artistName)))
                .toList(), false);
    }

    /**
     * Bulk inserts the specified albums to the Cache.
     *
     * @param albums     The albums to insert.
     * @param backupMode If true, the album IDs are also inserted.
     * @return true after the albums are inserted.
     */
    public boolean insertAlbums(List<AlbumArt> albums, boolean backupMode) {
        if (albums.isEmpty()) {
            return true;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (final AlbumArt album : albums) {
                ContentValues values = new ContentValues();
                if (backupMode) {
                    values.put("_id", album.albumId);
                }
                values.put("album", album.albumName);

                // In backupMode the album keeps its old ID, so tracks carrying that album_id still
                // point at it. A row whose ID already exists is skipped by CONFLICT_IGNORE.
                long albumId = db.insert("albums", values, SQLiteDatabase.CONFLICT_IGNORE);
                // The art path goes into the album_art column, under the ID held in albumId from
                // the albums insert. Albums with a null or empty modifiedArt get no album_art row.
                if (!TextUtils.isEmpty(album.modifiedArt)) {
                    ContentValues artValues = new ContentValues();
                    artValues.put("_id", albumId);
                    artValues.put("album_art", album.modifiedArt);
                    db.insert("album_art", artValues, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Saves the specified album art list. This filters album art items that does not exist in cache.
     * However, this separately updates their art path in case they are differed.
     *
     * @param albums The album list to save.
     * @return true if the save was successful, false otherwise.
     */
    public boolean saveAlbums(List<AlbumArt> albums) {
        if (albums.isEmpty()) {
            return true;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "_id" + "," + "album" + "," +
                        "album_art" + "," + "artist" +
                        " FROM " + "album_info", new String[0]);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return insertAlbums(albums, true);
        }
        List<AlbumArt> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                int trackId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                // The first argument is album_info's _id, which the view takes from
                // musics.album_id, so it is an album ID despite the variable name.
                AlbumArt art = new AlbumArt(trackId, album, artist, 0L, 0, 0);
                // modifiedArt is filled from the album_art column, not modified_album_art.
                // updateAlbumArtPaths writes it back to album_art, so this path never touches
                // modified_album_art.
                art.modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                list.add(art);
            }
        } finally {
            cursor.close();
        }

        // Albums match cached entries on both album name and artist name. A cached album with the
        // same title under another artist does not match.
        List<AlbumArt> filtered = Stream.of(albums)
                .filterNot((album) -> Stream.of(list).anyMatch((info) -> FormatUtils.equalsNullSafe(info.albumName, album.albumName) && FormatUtils.equalsNullSafe(info.artistName, album.artistName)))
                .toList();
        // Cached albums whose art path differs take the new path
        List<AlbumArt> toUpdate = Stream.of(list)
                .filter((info) -> Stream.of(albums).anyMatch((album) -> {
                    // The predicate also copies the new path into the cached entry before
                    // accepting it. Those mutated entries are what updateAlbumArtPaths writes, so
                    // the assignment must stay before return true.
                    if (FormatUtils.equalsNullSafe(info.albumName, album.albumName) && FormatUtils.equalsNullSafe(info.artistName, album.artistName)
                            && !FormatUtils.equalsNullSafe(info.modifiedArt, album.modifiedArt)) {
                        info.modifiedArt = album.modifiedArt;
                        return true;
                    }
                    return false;
                }))
                .toList();

        // The inserts run before the art-path updates. Both helpers return true whenever they
        // finish without throwing, so this returns true unless an exception propagates.
        if (!insertAlbums(filtered, false) || !updateAlbumArtPaths(toUpdate)) {
            return false;
        }
        return true;
    }

    /**
     * Updates the specified list of albums on Cache database.
     *
     * @param updateAlbums List of albums to update.
     * @return true if successfully updated, false otherwise.
     */
    public boolean updateAlbumArt(List<AlbumArt> updateAlbums) {
        // Unlike saveAlbums, null or empty input and an empty cache return false, not true.
        if (updateAlbums == null || updateAlbums.isEmpty()) {
            return false;
        }
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT " + "_id" + "," + "album" + "," +
                        "artist" + "," + "album_art" +
                        " FROM " + "album_info", new String[0]);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }
        List<AlbumArt> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                int trackId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                String modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                AlbumArt art = new AlbumArt(trackId, album, artist, 0L, 0, 0);
                art.modifiedArt = modifiedArt;
                list.add(art);
            }
        } finally {
            cursor.close();
        }

        // The predicate accepts a cached album only when name and artist match and the art path
        // differs, copying the new path into it first.
        return updateAlbumArtPaths(Stream.of(list)
                .filter((info) -> Stream.of(updateAlbums).anyMatch((album) -> {
                    if (FormatUtils.equalsNullSafe(info.albumName, album.albumName) && FormatUtils.equalsNullSafe(info.artistName, album.artistName)
                            && !FormatUtils.equalsNullSafe(info.modifiedArt, album.modifiedArt)) {
                        info.modifiedArt = album.modifiedArt;
                        return true;
                    }
                    return false;
                }))
                .toList());
    }

    /**
     * Updates the album art path for the specified albums.
     *
     * @param albums The albums to update.
     * @return true after the update.
     */
    private boolean updateAlbumArtPaths(List<AlbumArt> albums) {
        // Each album updates the album_art row whose _id equals its albumId. No row is inserted
        // here, so an album with no album_art row stays without art.
        if (albums.isEmpty()) {
            return true;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (final AlbumArt album : albums) {
                ContentValues values = new ContentValues();
                values.put("album_art", album.modifiedArt);
                db.update("album_art",
                        values,
                        "_id" + "= ?",
                        new String[]{album.albumId + ""});
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return true;
    }

    /**
     * Sets the modified album art path.
     *
     * @param albumId The ID of the album to update.
     * @param imgPath The path of the modified art path.
     * @return true if successful, false otherwise.
     */
    public boolean setModifiedAlbumArt(int albumId, String imgPath) {
        // Returns false without touching the database for a null path, or for a file that is
        // missing or unreadable. Exceptions during the query or write are logged and also yield
        // false.
        if (imgPath == null) {
            return false;
        }
        File file = new File(imgPath);
        if (!file.exists() || !file.canRead()) {
            return false;
        }
        boolean updated = false;
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        Cursor cursor = db.query(
                "SELECT * FROM " + "album_art" + " WHERE " + "_id" + "= ?",
                new String[]{albumId + ""});
        if (cursor != null) {
            try {
                // When no album_art row exists, one is inserted holding only modified_album_art
                // and _id. Otherwise only modified_album_art is updated, so an album_art path
                // already stored for the album is kept.
                if (cursor.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("modified_album_art", imgPath);
                    values.put("_id", albumId);
                    if (db.insert("album_art", values) > 0) {
                        updated = true;
                    }
                } else {
                    ContentValues values = new ContentValues();
                    values.put("modified_album_art", imgPath);
                    if (db.update("album_art", values,
                            "_id" + "= ?",
                            new String[]{albumId + ""}) > 0) {
                        updated = true;
                    }
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            } finally {
                cursor.close();
            }
        }
        return updated;
    }

    /**
     * Finds a specific artist ID using its name.
     *
     * @param mArtist The artist name.
     * @return The found artist ID, or -1 if not found.
     */
    public long findArtistId(String mArtist) {
        // Null or empty names map to "<unknown>", so unnamed artists share one row. The match is
        // exact and case-sensitive. _id is read as int and widened to long, and the first returned
        // row wins if several share the name.
        if (TextUtils.isEmpty(mArtist)) {
            mArtist = "<unknown>";
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        long artistId = -1;
        Cursor cursor = db.query(
                "SELECT * FROM " + "artists" + " WHERE " + "artist" + " = ?",
                new String[]{mArtist});
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    artistId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return artistId;
    }

    public long getOrCreateArtistId(String mArtist) {
        if (TextUtils.isEmpty(mArtist)) {
            mArtist = "<unknown>";
        }

        long artistId = findArtistId(mArtist);
        if (artistId != -1) {
            return artistId;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        ContentValues values = new ContentValues();
        values.put("artist", mArtist);
        return db.insert("artists", values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Finds a specific album ID.
     *
     * @param album    The album name
     * @param artist   The artist name.
     * @param withInfo If false and the album is not found in the album info, the albums are searched by name only.
     * @return The found album ID, or -1 if not found.
     */
    public long findAlbumId(String album, String artist, boolean withInfo) {
        // Null or empty album and artist names map to "<unknown>", so lookups for unnamed albums
        // match rows stored under that name.
        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }
        if (TextUtils.isEmpty(artist)) {
            artist = "<unknown>";
        }

        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        long albumId = -1;
        Cursor cursor = db.query(
                "SELECT * FROM " + "album_info" +
                        " WHERE " + "album" + " = ? AND " +
                        "artist" + " = ?",
                new String[]{album, artist}
        );
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    albumId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        // album_info is built from musics, so an albums row that has no track is invisible to the
        // first query. With withInfo false, the fallback matches albums by name alone and ignores
        // the artist. Two artists' albums with the same title then resolve to the same ID.
        if (albumId == -1 && !withInfo) {
            Cursor albumCursor = db.query(
                    "SELECT * FROM " + "albums" + " WHERE " + "album" + " = ?",
                    new String[]{album}
            );
            if (albumCursor != null) {
                try {
                    if (albumCursor.moveToNext()) {
                        albumId = albumCursor.getInt(albumCursor.getColumnIndexOrThrow("_id"));
                    }
                } finally {
                    albumCursor.close();
                }
            }
        }
        return albumId;
    }

    /**
     * Creates a new album in the database, or gets the existing one in case it's already created.
     *
     * @param album  The album name to add.
     * @param artist The artist name.
     * @return The ID of the created album.
     */
    public long getOrCreateAlbumId(String album, String artist) {
        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }
        // withInfo is true here, so an albums row that exists only by name, with no track yet, is
        // not reused, and a second row with that name is inserted. The artist is used only for the
        // lookup, since albums has no artist column. findAlbumId maps an empty artist to
        // "<unknown>".
        long albumId = findAlbumId(album, artist, true);
        if (albumId != -1) {
            return albumId;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        ContentValues values = new ContentValues();
        values.put("album", album);
        return db.insert("albums", values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Creates a new album in the database from the album art item, then copies the art paths
     * stored for the item's album ID to the new album.
     *
     * @param albumArt The album art to create.
     * @return The ID of the existing or created album.
     */
    public long getOrCreateAlbum(AlbumArt albumArt) {
        String album = albumArt.albumName;
        String artist = albumArt.artistName;

        if (TextUtils.isEmpty(album)) {
            album = "<unknown>";
        }

        long albumId = findAlbumId(album, artist, true);
        if (albumId != -1) {
            return albumId;
        }

        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        // newAlbumId is set to 0 if an exception is thrown, since the transaction is then rolled back.
        // Exceptions are logged, not rethrown, so the caller then receives 0.
        long newAlbumId = 0L;
        String imgPath = null;
        String modifiedArt = null;
        try {
            ContentValues values = new ContentValues();
            values.put("album", album);
            newAlbumId = db.insert("albums", values, SQLiteDatabase.CONFLICT_IGNORE);

            // Art is read under albumArt.albumId, the item's old ID, and copied to the new album's
            // ID.
            Cursor cursor = db.query("SELECT * FROM " + "album_art" + " WHERE " + "_id" + " = ?",
                    new String[]{albumArt.albumId + ""});
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    imgPath = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                    modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow("modified_album_art"));
                }
                cursor.close();
            }

            // An album_art row is written for the new ID even when the old album had no paths; it
            // then holds only _id.
            ContentValues artValues = new ContentValues();
            artValues.put("_id", newAlbumId);
            if (!TextUtils.isEmpty(imgPath)) {
                artValues.put("album_art", imgPath);
            }
            if (!TextUtils.isEmpty(modifiedArt)) {
                artValues.put("modified_album_art", modifiedArt);
            }
            db.insert("album_art", artValues);

            transaction.markSuccessful();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            newAlbumId = 0L;
        } finally {
            transaction.end();
        }

        return newAlbumId;
    }

    /**
     * Creates the specified genre to the Cache, or retrieves the existing one.
     *
     * @param genreName The name of the genre.
     * @return The ID of the created genre.
     */
    public int getOrCreateGenreId(String genreName) {
        // An empty name returns -1 without touching the database; -1 is also findGenreId's result
        // on a miss.
        if (TextUtils.isEmpty(genreName)) {
            return -1;
        }

        int genreId = findGenreId(genreName);
        if (genreId != -1) {
            return genreId;
        }
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        ContentValues values = new ContentValues();
        values.put("name", genreName);
        return (int) db.insert("audio_genres", values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /***
     * Observes whenever there is a change in the genres list. It basically transforms the received data in the cursor into a list of genres.
     *
     * @return an observable list of genres that are created from the cursor.
     */
    public Observable<List<Genre>> observeGenres() {
        return CursorMapper.mapToList(DataManager.getInstance().getCacheDatabase().createQuery(
                "audio_genres",
                "SELECT * FROM " + "audio_genres", new String[0]),
                Genre::fromCursor
        );
    }

    /**
     * Gets the list of tracks for a specific genre.
     *
     * @param context The context.
     * @param genreId The ID of the genre.
     * @return The list of tracks for the specified genre ID.
     */
    public List<Song> getTracksByGenre(Context context, int genreId) {
        List<Song> list = new ArrayList<>();
        // SELECT * yields both tables' columns, including two named _id, with audio_genres_map's
        // first. A track appears once per matching mapping row.
        Cursor cursor = DataManager.getInstance().getCacheDatabase().query(
                "SELECT * FROM " + "audio_genres_map" + "," + "musics" +
                        " WHERE " + "genre_id" + " = ?" +
                        " AND " + "audio_genres_map" + "." + "audio_id" + " == " +
                        "musics" + "." + "_id",
                new String[]{genreId + ""});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(Song.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    public Observable<List<Song>> observeTracksByGenre(int genreId) {
        return CursorMapper.mapToList(DataManager.getInstance().getCacheDatabase().createQuery(
                "audio_genres_map",
                "SELECT * FROM " + "audio_genres_map" + " WHERE " + "genre_id" + " = ?",
                new String[]{genreId + ""}),
                cursor -> {
                    Song song = new Song();
                    // Only songId is filled, from audio_id; the other Song fields are not read
                    // from the cursor.
                    song.songId = cursor.getInt(cursor.getColumnIndexOrThrow("audio_id"));
                    return song;
                }
        );
    }

    /**
     * Gets the genre which the specified track is assigned to.
     *
     * @param audioId The ID of the track.
     * @return The genre assigned for the specified audio ID, with ID -1 if not found.
     */
    public Genre getGenreForTrack(int audioId) {
        int id = -1;
        String name = "";
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        // The join condition sits in WHERE, so a mapping whose genre row is missing produces no
        // row. The result then keeps ID -1 and an empty name. A track mapped to several genres
        // yields only the first row returned.
        Cursor cursor = db.query(
                "SELECT * FROM " + "audio_genres_map" +
                        " LEFT OUTER JOIN " + "audio_genres" +
                        " WHERE " + "audio_id" + " = ? AND " +
                        "audio_genres_map" + "." + "genre_id" + " =" + "audio_genres" + "." + "_id",
                new String[]{audioId + ""});
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("genre_id"));
                    name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                }
            } finally {
                cursor.close();
            }
        }
        return new Genre(id, name, 0);
    }

    /**
     * Gets the track ID from the track path.
     *
     * @param mTrackPath The track path.
     * @return The track ID, or -1 if not found.
     */
    public int findTrackId(String mTrackPath) {
        int id = -1;
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        Cursor cursor = db.query(
                "SELECT " + "_id" + " FROM " + "musics" + " WHERE " + "_data" + " = ?",
                new String[]{mTrackPath}
        );
        if (cursor != null) {
            try {
                // _data is UNIQUE, so at most one row matches; -1 is returned when none does.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Finds the genre ID for the specified genre name.
     *
     * @param genreName The name of the genre
     * @return The found ID, or -1 if not found.
     */
    public int findGenreId(String genreName) {
        int id = -1;
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        Cursor cursor = db.query(
                "SELECT " + "_id" + " FROM " + "audio_genres" + " WHERE " + "name" + " = ?",
                new String[]{genreName}
        );
        if (cursor != null) {
            try {
                // name is not unique in audio_genres, so with duplicates the last row's ID is
                // returned. The match is case-sensitive.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Changes the old genre mapping to the new specified one.
     *
     * @param newGenre The new pair containing the audio and genre ID to replace with.
     * @param oldGenre The pair containing the audio and genre ID to be updated.
     * @return True if successfully updated, false otherwise.
     */
    public boolean updateGenreMapping(Pair<Integer, Integer> newGenre, Pair<Integer, Integer> oldGenre) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();

        ContentValues values = new ContentValues();
        values.put("audio_id", newGenre.first);
        // The mapping is found by the old (audio, genre) pair, and both columns are rewritten.
        values.put("genre_id", newGenre.second);

        return db.update("audio_genres_map", values, "audio_id" + " = ? AND " + "genre_id" + " = ?",
                new String[]{oldGenre.first + "", oldGenre.second + ""}) > 0;
    }

    /**
     * Deletes a list of tracks using their paths.
     *
     * @param trackPaths The list of track paths.
     */
    public void deleteTracksByPath(List<String> trackPaths) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            // One statement per path, all inside the same try block; an empty list issues none.
            for (String deletePath : trackPaths) {
                db.delete("musics", "_data" + "= ?", deletePath);
            }

            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Updates all tracks based on their old album ID to their new album ID.
     *
     * @param oldAlbumId        The old ID.
     * @param newAlbumId        The new ID.
     * @param newAlbumName      The new album name.
     * @return True if successfully updated, false otherwise.
     */
    public boolean updateTracksAlbum(long oldAlbumId, long newAlbumId, String newAlbumName) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();

        String whereClause = "album_id" + " = ?";

        ContentValues values = new ContentValues();
        // The album text is rewritten together with album_id so the two columns stay consistent on
        // every moved track.
        values.put("album_id", newAlbumId);
        values.put("album", newAlbumName);

        return db.update("musics", values,
                whereClause, new String[]{oldAlbumId + ""}) > 0;
    }

    /**
     * Updates all tracks based on their old artist ID to their new artist ID.
     *
     * @param oldArtistId   The old ID.
     * @param newArtistId   The new ID.
     * @param newArtistName The new artist name.
     * @return True if successfully updated, false otherwise.
     */
    public boolean updateTracksArtist(long oldArtistId, long newArtistId, String newArtistName) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();

        String whereClause = "artist_id" + " = ?";

        ContentValues values = new ContentValues();
        // The artist text is rewritten together with artist_id so the two columns stay consistent
        // on every moved track.
        values.put("artist_id", newArtistId);
        values.put("artist", newArtistName);

        return db.update("musics", values, whereClause,
                new String[]{oldArtistId + ""}) > 0;
    }

    /**
     * Updates all mapped genre IDs based on their old genre ID to their new genre ID.
     *
     * @param oldGenreId        The old genre ID.
     * @param newGenreId        The new genre ID.
     * @return True if successfully updated, false otherwise.
     */
    public boolean updateGenreOfMappings(int oldGenreId, int newGenreId) {
        BriteDatabase db = DataManager.getInstance().getCacheDatabase();

        String whereClause = "genre_id" + " = ?";

        ContentValues values = new ContentValues();
        values.put("genre_id", newGenreId);
        return db.update("audio_genres_map", values,
                whereClause, new String[]{oldGenreId + ""}) > 0;
    }

    /**
     * Observes all of the album art entries that have a modified album art.
     *
     * @return an observable list of album arts with a modified art.
     */
    public Observable<List<AlbumArt>> observeAlbumsWithArt() {
        // Only rows with modified_album_art set are emitted. In this class that column is written
        // only by setModifiedAlbumArt and getOrCreateAlbum.
        return CursorMapper.mapToList(DataManager.getInstance().getCacheDatabase().createQuery(
                "album_art",
                "SELECT * FROM " + "album_art" + " WHERE " + "modified_album_art" + " IS NOT NULL",
                new String[0]),
                AlbumArt::fromCursor
        );
    }

    /**
     * The holder class is initialized on the first getInstance call. JVM class initialization
     * makes that creation lazy and thread-safe without explicit locking.
     */
    private static final class InstanceHolder {
        private static final MusicLibraryStore instance = new MusicLibraryStore();
    }
}
