/*
 * Stores string settings as rows of a two-column table keyed by name, in the shared database from
 * AppDatabase. save overwrites an existing key, getString reads a key back, and getLong parses
 * what getString returns.
 */
package music.acsllc.musicplayer.youtube.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

/**
 * Key/value settings of the online player, such as the total played time.
 */
public class SettingsDao {

    static final String TABLE_NAME = "settings";
    static final String COLUMN_KEY = "name";
    static final String COLUMN_VALUE = "value";

    SettingsDao() {
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT)");
    }

    /**
     * CONFLICT_REPLACE makes a second save of the same key replace the earlier row, so each key
     * holds at most one value; a null second is stored as SQL NULL.
     */
    public void save(Pair<String, String> setting) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_KEY, setting.first);
        values.put(COLUMN_VALUE, setting.second);
        AppDatabase.getInstance().getDatabase().insert(TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String getString(String key, String defaultValue) {
        Cursor cursor = AppDatabase.getInstance().getDatabase().query(
                "SELECT " + COLUMN_VALUE + " FROM " + TABLE_NAME + " WHERE " + COLUMN_KEY + " = ?", key);
        String value = defaultValue;
        if (cursor != null) {
            // An empty result and a NULL value both leave defaultValue in place.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    /**
     * A missing or unparsable value gives defaultValue.
     */
    public long getLong(String key, long defaultValue) {
        // A null default lets a missing row return early, before any parsing is tried.
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
