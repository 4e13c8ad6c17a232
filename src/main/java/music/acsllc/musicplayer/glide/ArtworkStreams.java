/*
 * Opens artwork as an InputStream from local sources: a song's own cover file, the album-art rows
 * of a content provider looked up by album id, or a picture embedded in an audio file's tags. Each
 * opener returns null when nothing readable is found, so callers can move on to the next source.
 * openSongArt falls back to queryAlbumArt, and openTrackArt goes straight to it.
 */
package music.acsllc.musicplayer.glide;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import music.acsllc.musicplayer.model.AlbumArt;
import music.acsllc.musicplayer.model.Song;
import music.acsllc.musicplayer.provider.ProviderUris;
import music.acsllc.musicplayer.utils.AppContext;

public class ArtworkStreams {

    /**
     * Uses the file at song.coverUrl only when the path is non-empty and the file exists and is
     * readable. A null or empty path, a missing file, or a failed open all fall through to the
     * album lookup by song.albumId.
     */
    public static InputStream openSongArt(Song song) {
        if (!TextUtils.isEmpty(song.coverUrl)) {
            File coverFile = new File(song.coverUrl);
            if (coverFile.exists() && coverFile.canRead()) {
                try {
                    return new FileInputStream(coverFile);
                } catch (FileNotFoundException ignored) {
                    // continue to the album art query;
                }
            }
        }

        return queryAlbumArt(song.albumId);
    }


    public static InputStream openTrackArt(AlbumArt albumArt) {
        return queryAlbumArt(albumArt.albumId);
    }

    /**
     * Reads at most one row for the album id. modified_album_art is tried before album_art, and
     * the first readable file wins. Returns null when no row matches, both paths are empty or
     * unreadable, or any exception occurs; exceptions are logged, not rethrown.
     */
    public static InputStream queryAlbumArt(long albumId) {
        InputStream stream = null;

        Cursor cursor = null;
        try {
            cursor = AppContext.getInstance().getContext().getContentResolver().query(
                    ProviderUris.AlbumArtUris.uri, // table
                    new String[]{"album_art", "modified_album_art"},
                    "_id=?", new String[] { String.valueOf(albumId) }, // WHERE
                    null // SORT BY
            );

            if (cursor != null && cursor.moveToNext()) {

                // getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
                // column. The outer catch turns that into a null result.
                String path = cursor.getString(cursor.getColumnIndexOrThrow("modified_album_art"));

                if (!TextUtils.isEmpty(path)){
                    File mediaStoreCoverFile = new File(path);
                    if (mediaStoreCoverFile.exists() && mediaStoreCoverFile.canRead()) {
                        try {
                            stream = new FileInputStream(mediaStoreCoverFile);
                        } catch (FileNotFoundException ignored) {
                            // continue
                        }
                    }
                }
                // The stored album_art path is only consulted when the modified path gave no
                // stream.
                if (stream == null) {
                    String mediaStorePath = cursor.getString(cursor.getColumnIndexOrThrow("album_art"));
                    if (!TextUtils.isEmpty(mediaStorePath)) {
                        File mediaStoreCoverFile = new File(mediaStorePath);
                        if (mediaStoreCoverFile.exists() && mediaStoreCoverFile.canRead()) {
                            try {
                                stream = new FileInputStream(mediaStoreCoverFile);
                            } catch (FileNotFoundException ignored) {
                                // continue
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        } finally {
            // Closing in finally releases the cursor on success, on an empty result and after an
            // exception alike.
            if (cursor != null) {
                cursor.close();
            }
        }
        return stream;
    }



    /**
     * Copies the embedded picture bytes into memory and returns null when the file has no picture.
     * An exception from setDataSource is not caught here and reaches the caller, but the retriever
     * is still released in finally.
     */
    public static InputStream openEmbeddedArt(String filePath) {
        InputStream stream;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            stream = mmr.getEmbeddedPicture() != null ? new ByteArrayInputStream(mmr.getEmbeddedPicture()) : null;
        } finally {
            try { mmr.release(); } catch (java.io.IOException ignored) { } // release() throws since API 29
        }
        return stream;
    }
}
