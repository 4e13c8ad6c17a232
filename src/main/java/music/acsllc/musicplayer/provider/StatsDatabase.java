package music.acsllc.musicplayer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The small playback database: play counts and history (served by MusicContentProvider) and the
 * saved play queue with its shuffle history (QueueStore).
 */
public class StatsDatabase extends SQLiteOpenHelper {

    static final String PLAY_COUNTS = "playcount";
    static final String HISTORY = "history";
    static final String QUEUE = "playbackqueue";
    static final String SHUFFLE_HISTORY = "playbackhistory";

    private static StatsDatabase instance;

    private StatsDatabase(Context context) {
        super(context, "stats.db", null, 1);
    }

    public static synchronized StatsDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StatsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per song: the play count score, and the last time the song was played in ms.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + PLAY_COUNTS + " (" +
                "songid INTEGER PRIMARY KEY, " +
                "playcountscore REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY + " (" +
                "songid INTEGER PRIMARY KEY, " +
                "timeplayed INTEGER NOT NULL)");
        // Rows are read back in _id order, which is the queue order.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + QUEUE + " (" +
                "_id INTEGER PRIMARY KEY, " +
                "songid INTEGER NOT NULL, " +
                "sourceid INTEGER NOT NULL, " +
                "sourcetype INTEGER NOT NULL, " +
                "sourceposition INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + SHUFFLE_HISTORY + " (" +
                "_id INTEGER PRIMARY KEY, " +
                "position INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
