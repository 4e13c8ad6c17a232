/*
 * Stores YouTube song metadata in a SQLite table keyed by video id and rebuilds songs from it. A
 * single instance, created lazily through the nested holder class, provides the table's create
 * statement and version hooks. Its insert and lookup methods fetch the BriteDatabase from
 * AppDatabase on each call. Inserts replace any row with the same id, so saving a song twice keeps
 * only its latest title, artist and duration.
 */
package music.acsllc.musicplayer.youtube.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite2.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import music.acsllc.musicplayer.youtube.model.YoutubeSong;

/**
 * 此类为Youtube在线歌曲数据表
 */
public class VideoDatabase {
    /**
     * 数据表名
     */
    public static final String TABLE_NAME = "videos";
    /**
     * 列 - Youtube id
     */
    public static final String COLUMN_ID = "video_id";
    /**
     * 列 - 歌曲标题
     */
    public static final String COLUMN_TITLE = "title";
    /**
     * 列 - 艺术家
     */
    public static final String COLUMN_ARTIST = "artist";
    /**
     * 列 - 歌曲时长
     */
    public static final String COLUMN_DURATION = "duration";
    
    /**
     * The private constructor leaves InstanceHolder as the only place an instance is created.
     */
    private VideoDatabase(){}
    
    protected static VideoDatabase getInstance() {
        return VideoDatabase.InstanceHolder.INSTANCE;
    }
    
    public void createTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE_NAME);
        builder.append(" (");
        // The video id is the primary key, which is what lets CONFLICT_REPLACE overwrite an
        // earlier row for the same video.
        builder.append(COLUMN_ID).append(" TEXT PRIMARY KEY, ");
        builder.append(COLUMN_TITLE).append(" TEXT, ");
        builder.append(COLUMN_ARTIST).append(" TEXT,");
        builder.append(COLUMN_DURATION).append(" INTEGER");
        builder.append("); ");
        db.execSQL(builder.toString());
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    
    public boolean insertVideo(YoutubeSong video) {
        BriteDatabase db = AppDatabase.getInstance().getDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, video.getId());
        values.put(COLUMN_TITLE, video.getTitle());
        values.put(COLUMN_ARTIST, video.getArtist());
        values.put(COLUMN_DURATION, video.getDuration());
        // insert returns the new row id, or -1 when it fails, so any positive id counts as
        // success.
        long rowId = db.insert(TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId > 0;
    }
    
    public boolean insertVideos(List<YoutubeSong> videos) {
        BriteDatabase db = AppDatabase.getInstance().getDatabase();
        // All rows go in one transaction. If every insert succeeds, markSuccessful makes end
        // commit them. If any insert throws, end runs without that mark, rolls back the whole
        // batch, and false is returned.
        BriteDatabase.Transaction t = db.newTransaction();
        try {
            for(YoutubeSong video : videos) {
                ContentValues values = new ContentValues();
                values.put(COLUMN_ID, video.getId());
                values.put(COLUMN_TITLE, video.getTitle());
                values.put(COLUMN_ARTIST, video.getArtist());
                values.put(COLUMN_DURATION, video.getDuration());
                db.insert(TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            t.markSuccessful();
            return true;
        } catch(Throwable e) {
        } finally {
            t.end();
        }
        return false;
    }
    
    public List<YoutubeSong> getVideosById(List<String> videoIds) {
        List<YoutubeSong> videos = new ArrayList<>();
        // A null or empty id list returns an empty list without querying, which also avoids
        // building an invalid IN () clause.
        if (videoIds == null || videoIds.isEmpty())return videos;
        BriteDatabase db = AppDatabase.getInstance().getDatabase();
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * ");
        builder.append(" FROM ");
        builder.append(TABLE_NAME);
        builder.append(" WHERE ");
        builder.append(COLUMN_ID);
        builder.append(" IN ");
        builder.append("(");
        // ids are quoted literals, so embedded quotes are doubled
        if (videoIds.size() > 1) {
            // With several ids, each quoted id is followed by a comma and the last comma is then
            // deleted; e.g. ids x and y give ('x','y').
            for (String videoId : videoIds) {
                builder.append("'").append(String.valueOf(videoId).replace("'", "''")).append("'");
                builder.append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
        } else {
            builder.append("'").append(String.valueOf(videoIds.get(0)).replace("'", "''")).append("'");
        }
        builder.append(")");
        // The SQL carries its values inline, so the bind-argument array is empty.
        Cursor cursor = db.query(builder.toString(), new String[]{});
        if (cursor != null) {
            // Rows are not guaranteed to come back in the order of videoIds, and ids with no
            // stored row are simply absent from the result.
            while (cursor.moveToNext()) {
                String videoId = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
                String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
                String artistName = cursor.getString(cursor.getColumnIndex(COLUMN_ARTIST));
                int duration = cursor.getInt(cursor.getColumnIndex((COLUMN_DURATION)));
                YoutubeSong video = new YoutubeSong();
                video.setId(videoId);
                video.setTitle(title);
                video.setArtist(artistName);
                video.setDuration(duration);
                videos.add(video);
            }
            cursor.close();
        }
        return videos;
    }
    
    /**
     * The holder class is initialized only on the first getInstance call, and the JVM runs that
     * class initialization once, so the instance is created lazily.
     */
    private static final class InstanceHolder {
        private static final VideoDatabase INSTANCE = new VideoDatabase();
    }
}
