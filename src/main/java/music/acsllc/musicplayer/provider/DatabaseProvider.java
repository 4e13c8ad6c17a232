package music.acsllc.musicplayer.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's two library databases. new DatabaseProvider(context) is the cache database,
 * whose schema MusicLibraryStore owns; create(context) is the main database holding the folder
 * include/exclude table incexc(_id, data, type), where type 1 marks an excluded folder.
 */
public class DatabaseProvider extends SQLiteOpenHelper {

    private static final String CACHE_DATABASE = "music_cache.db";
    private static final String MAIN_DATABASE = "music.db";
    private static final int VERSION = 1;

    private final boolean cache;

    public DatabaseProvider(Context context) {
        this(context, CACHE_DATABASE, true);
    }

    private DatabaseProvider(Context context, String name, boolean cache) {
        super(context, name, null, VERSION);
        this.cache = cache;
    }

    public static DatabaseProvider create(Context context) {
        return new DatabaseProvider(context, MAIN_DATABASE, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (cache) {
            MusicLibraryStore.getInstance().onCreate(db);
        } else {
            db.execSQL("CREATE TABLE IF NOT EXISTS incexc (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "data TEXT NOT NULL, " +
                    "type INTEGER NOT NULL)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (cache) {
            MusicLibraryStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (cache) {
            MusicLibraryStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        }
    }
}
