package music.acsllc.musicplayer.youtube.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.youtube.model.YoutubeSong;

/**
 * The YouTube play history (the "YouTube history" playlist, id -4): one row per video with the
 * time it was last played. Titles and artists come from the videos table.
 */
public class HistoryDao {

    static final String TABLE_NAME = "history";
    static final String COLUMN_ID = "video_id";
    static final String COLUMN_PLAYED_AT = "played_at";

    HistoryDao() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_ID + " TEXT PRIMARY KEY, "
                + COLUMN_PLAYED_AT + " INTEGER)");
    }

    /**
     * A song played again moves to the top of the history instead of appearing twice.
     */
    public void add(YoutubeSong song) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, song.getId());
        values.put(COLUMN_PLAYED_AT, System.currentTimeMillis());
        AppDatabase.getInstance().getDatabase().insert(TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Most recently played first; a limit below 0 returns the whole history.
     */
    public List<YoutubeSong> getSongs(int limit) {
        List<YoutubeSong> songs = new ArrayList<>();
        BriteDatabase db = AppDatabase.getInstance().getDatabase();
        Cursor cursor = db.query("SELECT v." + VideoDatabase.COLUMN_ID + ", v." + VideoDatabase.COLUMN_TITLE
                + ", v." + VideoDatabase.COLUMN_ARTIST + ", v." + VideoDatabase.COLUMN_DURATION
                + " FROM " + TABLE_NAME + " h JOIN " + VideoDatabase.TABLE_NAME + " v ON h." + COLUMN_ID
                + " = v." + VideoDatabase.COLUMN_ID
                + " ORDER BY h." + COLUMN_PLAYED_AT + " DESC LIMIT ?", String.valueOf(limit));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                YoutubeSong song = new YoutubeSong();
                song.setId(cursor.getString(0));
                song.setTitle(cursor.getString(1));
                song.setArtist(cursor.getString(2));
                song.setDuration(cursor.getInt(3));
                songs.add(song);
            }
            cursor.close();
        }
        return songs;
    }
}
