/*
 * Reads and writes the incexc folder table of DataManager's main BriteDatabase. The reads run a
 * raw SQL query and turn each row into an IncludeExcludeItem. The writes insert data/type pairs,
 * or delete rows by path and type or by row id. The multi-row update runs inside one transaction.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.squareup.sqlbrite2.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.model.IncludeExcludeItem;

/**
 * Reads and writes the folder include/exclude table incexc of the main database. Writes go through
 * SqlBrite, so DataManager's exclusion stream sees them.
 */
public class MediaStoreProvider {

    /**
     * One shared instance; all state lives in the database.
     */
    private static final MediaStoreProvider instance = new MediaStoreProvider();

    private MediaStoreProvider() {
    }

    public static MediaStoreProvider getInstance() {
        return instance;
    }

    public List<IncludeExcludeItem> getIncludeExcludeItems(Context context) {
        // Rows of every type; with no ORDER BY, they come in whatever order SQLite returns.
        return queryItems("SELECT * FROM incexc");
    }

    // Items of type 1: excluded (hidden) folders and files
    public List<IncludeExcludeItem> getExcludedItems(Context context) {
        return queryItems("SELECT * FROM incexc WHERE type = ?", "1");
    }

    public void saveItem(Context context, IncludeExcludeItem item) {
        // Each call inserts a new row, so saving the same path and type twice stores two rows.
        DataManager.getInstance().getMainDatabase().insert("incexc", toValues(item.path, item.filterType));
    }

    public void removeHiddenDirectory(Context context, String path) {
        // Deletes only the excluded rows for this exact path; an included row with the same path
        // stays.
        DataManager.getInstance().getMainDatabase().delete("incexc", "data = ? AND type = ?", path, "1");
    }

    /**
     * Adds the paths as excluded items and removes the given items, in one transaction.
     */
    public void updateItems(Context context, List<String> excludedPaths, List<IncludeExcludeItem> removeItems) {
        BriteDatabase db = DataManager.getInstance().getMainDatabase();
        // markSuccessful is reached only when every insert and delete ran without throwing;
        // otherwise end() in the finally block rolls all of them back. SqlBrite also holds the
        // change notification until the transaction ends.
        BriteDatabase.Transaction transaction = db.newTransaction();
        try {
            for (String path : excludedPaths) {
                // Every path is stored as type 1, an excluded folder.
                db.insert("incexc", toValues(path, 1));
            }
            for (IncludeExcludeItem item : removeItems) {
                // Removal goes by row id, so the items must have been read from this table.
                db.delete("incexc", "_id = ?", String.valueOf(item.itemId));
            }
            transaction.markSuccessful();
        } finally {
            transaction.end();
        }
    }

    private static ContentValues toValues(String path, int type) {
        ContentValues values = new ContentValues(2);
        values.put("data", path);
        values.put("type", type);
        return values;
    }

    private static List<IncludeExcludeItem> queryItems(String sql, String... args) {
        List<IncludeExcludeItem> items = new ArrayList<>();
        // The unfiltered query passes an empty args array.
        Cursor cursor = DataManager.getInstance().getMainDatabase().query(sql, args);
        try {
            // Starting before the first row, moveToNext visits each row in turn; an empty table
            // gives an empty list.
            while (cursor.moveToNext()) {
                items.add(new IncludeExcludeItem(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
