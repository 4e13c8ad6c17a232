/*
 * Persists the play queue and the shuffle history in two stats-database tables and reads them back
 * in the order they were written. saveQueue wipes and rewrites both tables inside one transaction,
 * while loadQueue and createShuffleHistory read rows by ascending _id, which follows insertion
 * order. Every method synchronizes on the single shared instance, so a save and a load never
 * interleave.
 */
package music.acsllc.musicplayer.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import music.acsllc.musicplayer.helpers.QueueItem;
import music.acsllc.musicplayer.utils.MusicUtils;

/**
 * Saves the play queue and the shuffle history in the stats database, so MusicService can restore
 * them on its next start.
 */
public class QueueStore {

    /**
     * Created lazily under the class lock in getInstance; the same object is returned to every
     * caller.
     */
    private static QueueStore instance;

    private QueueStore() {
    }

    public static synchronized QueueStore getInstance() {
        if (instance == null) {
            instance = new QueueStore();
        }
        return instance;
    }

    /**
     * Replaces the saved queue. A null history clears the saved shuffle history.
     */
    public synchronized void saveQueue(Context context, List<QueueItem> queue, List<Integer> history) {
        // Both tables are cleared and refilled in one transaction: if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the previously saved queue and
        // history stay as they were.
        SQLiteDatabase db = StatsDatabase.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows are inserted in list order, so their _id values rise in the same order and
            // loadQueue's _id sort rebuilds the list.
            db.delete(StatsDatabase.QUEUE, null, null);
            for (QueueItem item : queue) {
                ContentValues values = new ContentValues(4);
                values.put("songid", item.songId);
                values.put("sourceid", item.sourceId);
                // The media group is stored by its numeric id and mapped back with
                // MediaGroup.fromId on load.
                values.put("sourcetype", item.sourceType.id);
                values.put("sourceposition", item.sourcePosition);
                db.insert(StatsDatabase.QUEUE, null, values);
            }
            // The old history is deleted even when history is null, which is how a null argument
            // clears it.
            db.delete(StatsDatabase.SHUFFLE_HISTORY, null, null);
            if (history != null) {
                for (Integer position : history) {
                    ContentValues values = new ContentValues(1);
                    // Positions are saved as queue indexes without checks; out-of-range ones are
                    // dropped on read.
                    values.put("position", position);
                    db.insert(StatsDatabase.SHUFFLE_HISTORY, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<QueueItem> loadQueue(Context context) {
        List<QueueItem> queue = new ArrayList<>();
        Cursor cursor = StatsDatabase.getInstance(context).getReadableDatabase().query(StatsDatabase.QUEUE,
                new String[]{"songid", "sourceid", "sourcetype", "sourceposition"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                // Column indexes 0 to 3 follow the projection order; an empty table gives an empty
                // list.
                queue.add(new QueueItem(cursor.getLong(0), cursor.getLong(1),
                        MusicUtils.MediaGroup.fromId(cursor.getInt(2)), cursor.getInt(3)));
            }
        } finally {
            cursor.close();
        }
        return queue;
    }

    /**
     * The saved shuffle history, without positions that no longer fit a queue of queueSize items.
     */
    public synchronized LinkedList<Integer> createShuffleHistory(Context context, int queueSize) {
        LinkedList<Integer> history = new LinkedList<>();
        Cursor cursor = StatsDatabase.getInstance(context).getReadableDatabase().query(StatsDatabase.SHUFFLE_HISTORY,
                new String[]{"position"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                int position = cursor.getInt(0);
                // Example: with queueSize 3, saved positions 0, 4, 2, -1 give [0, 2]; with
                // queueSize 0 every position is dropped.
                if (position >= 0 && position < queueSize) {
                    history.add(position);
                }
            }
        } finally {
            cursor.close();
        }
        return history;
    }
}
