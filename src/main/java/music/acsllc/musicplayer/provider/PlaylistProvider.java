/*
 * Creates the playlist database and edits it. onCreate makes both tables and adds the two
 * favourites playlists. The static methods go through DataManager's legacy BriteDatabase: reads
 * return SqlBrite observables that run again when their tables change, and writes that touch
 * several rows run in a single transaction. Positions live in _order: new playlists and new
 * entries get the current maximum plus 1, and a move rewrites the _order of every row in the
 * reordered list.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Pair;

import com.squareup.sqlbrite2.BriteDatabase;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.Playlist;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.AppContext;
import music.acsllc.musicplayer.youtube.model.YoutubeSong;

/**
 * The playlist database: playlist(name, _order, add_time, type) and
 * playlist_music(_data, playlist_id, _order). Type 0 lists hold song paths in _data, type 1 lists
 * hold YouTube video ids. The two favourites are created with the database and found by their
 * localized names. The static operations work on DataManager's SqlBrite wrapper of it.
 */
public class PlaylistProvider extends SQLiteOpenHelper {

    /**
     * Used only in onCreate, to read the localized names of the favourites.
     */
    private final Context context;

    public PlaylistProvider(Context context) {
        // Database version 1; onUpgrade has nothing to migrate at this version.
        super(context, "playlists.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist (" +
                "_id INTEGER PRIMARY KEY, " +
                "name TEXT NOT NULL, " +
                "_order INTEGER NOT NULL DEFAULT 0, " +
                "add_time INTEGER, " +
                "type INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS playlist_music (" +
                "_id INTEGER PRIMARY KEY, " +
                "_data TEXT NOT NULL, " +
                "playlist_id INTEGER NOT NULL, " +
                "_order INTEGER NOT NULL DEFAULT 0)");
        // add_time is in seconds; both favourites share the same value.
        long time = System.currentTimeMillis() / 1000;
        // Local favourites get _order 0 and type 0, online favourites get _order 1 and type 1.
        // Both are found later by name, so a different string for these titles means the old rows
        // are not found and new ones get created.
        db.insert("playlist", null, playlistValues(context.getString(R.string.my_favourite_title), 0, time, 0));
        db.insert("playlist", null, playlistValues(context.getString(R.string.my_favourite_online_title), 1, time, 1));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static BriteDatabase db() {
        // All static operations use this wrapper, so a write made through it re-runs its queries.
        return DataManager.getInstance().getLegacyDatabase();
    }

    private static ContentValues playlistValues(String name, long order, long time, int type) {
        ContentValues values = new ContentValues(4);
        values.put("name", name);
        values.put("_order", order);
        values.put("add_time", time);
        values.put("type", type);
        return values;
    }

    // Every playlist, re-emitted whenever a playlist or its songs change
    public static Observable<List<Playlist>> getPlaylists() {
        // The rows come in table order; sortPlaylists puts them in display order.
        return db().createQuery(Arrays.asList("playlist", "playlist_music"), "SELECT * FROM playlist")
                .mapToList(Playlist::new);
    }

    // In place: by _order, then by id
    public static void sortPlaylists(List<Playlist> playlists) {
        // Lower _order comes first, and a tie goes to the smaller id; for example orders 2, 2, 1
        // with ids 5, 3, 9 sort as ids 9, 3, 5.
        Collections.sort(playlists, (p1, p2) -> p1.order != p2.order
                ? (p1.order < p2.order ? -1 : 1)
                : Long.compare(p1.playlistId, p2.playlistId));
    }

    /**
     * The library songs of a local playlist. Each song's lastPlayed carries its position in the
     * playlist; songs that are not in the library are left out.
     */
    public static Observable<List<Song>> getPlaylistSongs(Playlist playlist) {
        // combineLatest emits once both sources have emitted and again on each later change to
        // either one, so a change to the entries or to the library reruns the matching.
        return Observable.combineLatest(
                db().createQuery("playlist_music", "SELECT _data, _order FROM playlist_music WHERE playlist_id = ?",
                        String.valueOf(playlist.playlistId))
                        .mapToList(cursor -> Pair.create(cursor.getString(0), cursor.getLong(1))),
                DataManager.getInstance().getSongs(),
                (entries, songs) -> {
                    // A path stored twice keeps the _order of its last row read.
                    Map<String, Long> orders = new HashMap<>();
                    for (Pair<String, Long> entry : entries) {
                        orders.put(entry.first, entry.second);
                    }
                    List<Song> playlistSongs = new ArrayList<>();
                    // The result follows library order, not playlist order; each song's lastPlayed
                    // is set on the Song object the library stream emitted. Example: entries a at
                    // 2 and b at 1 give a and b in library order, with lastPlayed 2 and 1.
                    for (Song song : songs) {
                        Long order = orders.get(song.path);
                        if (order != null) {
                            song.lastPlayed = order;
                            playlistSongs.add(song);
                        }
                    }
                    return playlistSongs;
                });
    }

    // The stored entries (paths or video ids) of a playlist, in playlist order
    public static Observable<List<String>> getSongIds(Playlist playlist) {
        // Gives raw entries for either kind of playlist, sorted by _order.
        return queryEntries(playlist.playlistId);
    }

    // The tracks of a YouTube playlist; only their ids are filled in
    public static Observable<List<YoutubeSong>> getPlaylistSongs(int playlistId) {
        // For example, ids ["x", "y"] give two YoutubeSongs with only those ids set.
        return queryEntries(playlistId).map(ids -> {
            List<YoutubeSong> songs = new ArrayList<>(ids.size());
            for (String id : ids) {
                YoutubeSong song = new YoutubeSong();
                song.setId(id);
                songs.add(song);
            }
            return songs;
        });
    }

    private static Observable<List<String>> queryEntries(long playlistId) {
        // Rows with equal _order come in whatever order SQLite returns.
        return db().createQuery("playlist_music",
                "SELECT _data FROM playlist_music WHERE playlist_id = ? ORDER BY _order",
                String.valueOf(playlistId))
                .mapToList(cursor -> cursor.getString(0));
    }

    // The new playlist goes after all others. Returns its id, or -1 on failure.
    public static long createPlaylist(String name, int type) {
        BriteDatabase db = db();
        // maxOrder gives 0 for an empty table, so the first playlist gets 1; with only the
        // favourites at 0 and 1, a new playlist gets 2. The insert's result is returned, which is
        // -1 when it failed.
        return db.insert("playlist", playlistValues(name, maxOrder(db, "SELECT MAX(_order) FROM playlist") + 1,
                System.currentTimeMillis() / 1000, type));
    }

    // -1 when no playlist has this exact name
    public static long findPlaylistId(String name) {
        long id = -1;
        // Exact, case-sensitive match; when several playlists share the name, the first row
        // returned wins.
        Cursor cursor = db().query("SELECT _id FROM playlist WHERE name = ?", name);
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    // The local favourites playlist, created if it is missing
    public static long getFavouriteId(Context context) {
        // The type 0 is used only if the playlist has to be created.
        return findOrCreate(context.getString(R.string.my_favourite_title), 0);
    }

    // The online (YouTube) favourites playlist, created if it is missing
    public static long getFavouritesPlaylist(Context context) {
        return findOrCreate(context.getString(R.string.my_favourite_online_title), 1);
    }

    private static long findOrCreate(String name, int type) {
        long id = findPlaylistId(name);
        // If creating fails, the -1 from createPlaylist is returned.
        return id != -1 ? id : createPlaylist(name, type);
    }

    // Whether the path or video id is in either favourites playlist
    public static boolean isFavourite(Context context, String data) {
        // Null data gives false without running a query.
        if (data == null) {
            return false;
        }
        // Matches by name, so any playlist named like a favourites playlist counts as well.
        Cursor cursor = db().query("SELECT _id FROM playlist_music WHERE _data = ? AND playlist_id IN " +
                        "(SELECT _id FROM playlist WHERE name = ? OR name = ?)",
                data, context.getString(R.string.my_favourite_title),
                context.getString(R.string.my_favourite_online_title));
        try {
            // True when at least one matching entry exists.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public static void clearFavourites(Context context) {
        // Empties only the local favourites, creating the playlist first if it is missing; the
        // online favourites are left as they are.
        db().delete("playlist_music", "playlist_id = ?", String.valueOf(getFavouriteId(context)));
    }

    /**
     * Appends the entries not yet in the playlist, in the given order. Returns how many were added.
     */
    public static int addSongs(long playlistId, List<String> data) {
        BriteDatabase db = db();
        int added = 0;
        // Reading the existing entries and the highest _order inside the transaction keeps them in
        // step with the inserts that follow.
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            List<String> existing = new ArrayList<>();
            Cursor cursor = db.query("SELECT _data FROM playlist_music WHERE playlist_id = ?", String.valueOf(playlistId));
            try {
                while (cursor.moveToNext()) {
                    existing.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
            // Example: entries at _order 0 to 3 give 3, so three new items get 4, 5 and 6. In an
            // empty playlist maxOrder gives 0 and the first item gets 1.
            long order = maxOrder(db, "SELECT MAX(_order) FROM playlist_music WHERE playlist_id = ?", String.valueOf(playlistId));
            for (String item : data) {
                // Items added in this call join existing, so a repeat within data is skipped too;
                // for example [a, b, a] with a already present adds only b.
                if (existing.contains(item)) {
                    continue;
                }
                ContentValues values = new ContentValues(3);
                values.put("_data", item);
                values.put("playlist_id", playlistId);
                values.put("_order", ++order);
                // A failed insert is not counted, and its _order value stays used, which leaves a
                // gap.
                if (db.insert("playlist_music", values) != -1) {
                    existing.add(item);
                    added++;
                }
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
        return added;
    }

    public static boolean removeFromPlaylist(String data, long playlistId) {
        // Removes every row with this data in the playlist; returns true when at least one row was
        // deleted.
        return db().delete("playlist_music", "_data = ? AND playlist_id = ?", data, String.valueOf(playlistId)) > 0;
    }

    // Removes the paths from every playlist
    public static void removeByPaths(Context context, List<String> paths) {
        BriteDatabase db = db();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (String path : paths) {
                // Deletes the path's rows in every playlist.
                db.delete("playlist_music", "_data = ?", path);
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    public static void deletePlaylist(Playlist playlist) {
        deleteSongs(Collections.singletonList(playlist.playlistId));
    }

    // Deletes the playlists with these ids together with their songs
    public static void deleteSongs(List<Long> playlistIds) {
        BriteDatabase db = db();
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (Long id : playlistIds) {
                // A playlist's entries are deleted before its own row, in the same transaction, so
                // either both go or neither.
                db.delete("playlist_music", "playlist_id = ?", String.valueOf(id));
                db.delete("playlist", "_id = ?", String.valueOf(id));
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    // Returns the number of renamed playlists
    public static int rename(Playlist playlist, String name) {
        ContentValues values = new ContentValues(1);
        values.put("name", name);
        // Returns 0 when no playlist has this id; the new name is not checked against names
        // already in use.
        return db().update("playlist", values, "_id = ?", String.valueOf(playlist.playlistId));
    }

    /**
     * Moves the song at position from to position to, positions being counted in playlist order.
     */
    public static void moveSong(Playlist playlist, int from, int to) {
        BriteDatabase db = db();
        List<Long> rows = new ArrayList<>();
        // from and to index this list of row ids, sorted by _order.
        Cursor cursor = db.query("SELECT _id FROM playlist_music WHERE playlist_id = ? ORDER BY _order",
                String.valueOf(playlist.playlistId));
        try {
            while (cursor.moveToNext()) {
                rows.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        // An out-of-range position changes nothing; when from equals to, the rows are still
        // numbered again.
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
            return;
        }
        // Example: rows [A, B, C, D] with from 0 and to 2: removing A gives [B, C, D], and
        // inserting at 2 gives [B, C, A, D].
        rows.add(to, rows.remove(from));
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            // Numbering from 0 in list order removes any gaps left by earlier inserts.
            for (int i = 0; i < rows.size(); i++) {
                ContentValues values = new ContentValues(1);
                values.put("_order", i);
                db.update("playlist_music", values, "_id = ?", String.valueOf(rows.get(i)));
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    /**
     * Moves a playlist as the manage screen lists them: sorted, without the two favourites.
     */
    public static void movePlaylist(int from, int to) {
        // The names of the favourites come from the app context, since this method takes no
        // Context.
        Context context = AppContext.getInstance().getContext();
        String favourites = context.getString(R.string.my_favourite_title);
        String onlineFavourites = context.getString(R.string.my_favourite_online_title);
        BriteDatabase db = db();
        List<Playlist> playlists = new ArrayList<>();
        Cursor cursor = db.query("SELECT * FROM playlist");
        try {
            while (cursor.moveToNext()) {
                Playlist playlist = new Playlist(cursor);
                // The favourites are left out by name, so their _order values are never rewritten
                // here.
                if (!favourites.equals(playlist.playlistName) && !onlineFavourites.equals(playlist.playlistName)) {
                    playlists.add(playlist);
                }
            }
        } finally {
            cursor.close();
        }
        // Sorted before the bounds check, so from and to index the same order the manage screen
        // shows.
        sortPlaylists(playlists);
        if (from < 0 || to < 0 || from >= playlists.size() || to >= playlists.size()) {
            return;
        }
        // Taken before the move, this is the lowest _order among the listed playlists. Example:
        // orders [2, 3, 5] and a move from 2 to 0 give the list [5, 2, 3], which is renumbered 2,
        // 3, 4.
        int firstOrder = playlists.get(0).order;
        playlists.add(to, playlists.remove(from));
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (int i = 0; i < playlists.size(); i++) {
                ContentValues values = new ContentValues(1);
                values.put("_order", firstOrder + i);
                db.update("playlist", values, "_id = ?", String.valueOf(playlists.get(i).playlistId));
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    private static long maxOrder(BriteDatabase db, String sql, String... args) {
        // An empty result or a NULL MAX gives 0.
        long order = 0;
        Cursor cursor = db.query(sql, args);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                order = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return order;
    }
}
