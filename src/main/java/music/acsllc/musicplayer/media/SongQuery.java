/*
 * Loads songs from the platform audio media table, sorted by the song sort order from preferences.
 * findByPath selects rows whose file path equals the given one and turns the first row into a Song
 * through fromCursor. fromCursor reads the columns by position, in the order queryAudio projects
 * them.
 */
package music.acsllc.musicplayer.media;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.utils.AppPreferences;

public class SongQuery {

    private static final long[] EMPTY_IDS = new long[0];

    /**
     * Returns an empty Song when the cursor is null or has no rows, and closes any non-null cursor
     * after reading. Columns are read by index, so reordering the projection in queryAudio would
     * assign values to the wrong fields.
     */
    public static Song fromCursor(Cursor cursor) {
        Song song = new Song();
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            long id = cursor.getLong(i);
            i++;
            String title = cursor.getString(i);
            i++;
            String artistName = cursor.getString(i);
            i++;
            String albumName = cursor.getString(i);
            i++;
            int duration = cursor.getInt(i);
            i++;
            int trackNumber = cursor.getInt(i);
            i++;
            // The artist id is read as an int and widened to long.
            long artistId = cursor.getInt(i);
            i++;
            long albumId = cursor.getLong(i);
            i++;
            int size = cursor.getInt(i);
            i++;
            String path = cursor.getString(i);
            song =
                    new Song(id, albumId, artistId, title, artistName, albumName, duration,
                            trackNumber, size, path);
        }
        if (cursor != null) {
            cursor.close();
        }
        return song;
    }

    public static Song findByPath(Context context, String path) {
        // The path is passed as a selection argument rather than concatenated, so it is matched
        // exactly as given.
        return fromCursor(query(context,
                MediaStore.Audio.Media.DATA + "= ?",
                new String[]{path}));
    }

    public static Cursor query(Context context, String selection, String[] values) {
        String sortOrder = AppPreferences.getInstance(context).getSongSortOrder();
        return queryAudio(context, selection, values, sortOrder);
    }

    private static Cursor queryAudio(Context context, String selection, String[] values,
                                     String order) {
        // Queries external storage only; the returned cursor may be null, which fromCursor
        // handles.
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA
                },
                selection, values, order);
    }
}
