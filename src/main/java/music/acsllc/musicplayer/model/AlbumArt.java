/*
 * Holds an album's id, names, date, counts and year, and acts as an artwork source. getKey
 * rebuilds a cache key from artist, album and the album's modified-artwork value, which it looks
 * up in DataManager's album list, and openAlbumArt hands the album to ArtworkStreams. Equality and
 * hashing use only the id and the two names, so instances that differ in artwork, counts or year
 * compare equal.
 */
package music.acsllc.musicplayer.model;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import music.acsllc.musicplayer.data.DataManager;
import music.acsllc.musicplayer.glide.ArtworkStreams;
import music.acsllc.musicplayer.glide.MediaSource;

public class AlbumArt extends BaseItem implements Serializable, MediaSource {

    public final long albumId;
    public final String albumName;
    public final String artistName;
    public final long dateAdded;
    /**
     * Set by fromCursor from the modified_album_art column; the hash of the matching list entry's
     * value goes into the cache key.
     */
    public String modifiedArt;
    public int trackCount;
    public final int year;
    private String cacheKey;

    /**
     * Placeholder album with -1 id, date, track count and year, and empty names.
     */
    public AlbumArt() {
        this.albumId = -1;
        this.albumName = "";
        this.artistName = "";
        this.dateAdded = -1L;
        trackCount = -1;
        year = -1;
    }

    public AlbumArt(long id, String name, String artist, long dateAdded, int trackCount, int year) {
        this.albumId = id;
        this.albumName = name;
        this.artistName = artist;
        this.dateAdded = dateAdded;
        this.trackCount = trackCount;
        this.year = year;
    }

    /**
     * Reads only the _ID and modified_album_art columns; names stay empty, date -1, and track
     * count and year 0, so this album's own key and equality depend on the id alone.
     */
    public static AlbumArt fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String modifiedArt = cursor.getString(cursor.getColumnIndexOrThrow("modified_album_art"));
        AlbumArt album = new AlbumArt(id, "", "", -1, 0, 0);
        album.modifiedArt = modifiedArt;
        return album;
    }

    @Override
    public String getTitle() {
        return albumName;
    }

    /**
     * Compares id, album name and artist name; modifiedArt, trackCount, year and dateAdded are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AlbumArt albumArt = (AlbumArt) o;

        if (albumId != albumArt.albumId) return false;
        if (albumName != null ? !albumName.equals(albumArt.albumName) : albumArt.albumName != null)
            return false;
        return artistName != null ? artistName.equals(albumArt.artistName) : albumArt.artistName == null;

    }

    @Override
    public int hashCode() {
        int result = (int) (albumId ^ (albumId >>> 32));
        result = 31 * result + (albumName != null ? albumName.hashCode() : 0);
        result = 31 * result + (artistName != null ? artistName.hashCode() : 0);
        return result;
    }

    /**
     * The key is recomputed on every call, so a changed modifiedArt in the album list shows up
     * without rebuilding this object.
     */
    @Override
    public String getKey() {
        updateCacheKey();
        return cacheKey;
    }

    /**
     * Blocks until the album list emits once, keeps the entries with this albumId and uses the
     * first one. Example: artist "A", album "B", no match gives "A_B_"; a match whose modifiedArt
     * hashes to 42 gives "A_B_m_42".
     */
    private void updateCacheKey() {
        String postKey = "";

        // Include the user's modified artwork (if any) so the cache refreshes when it changes
        List<AlbumArt> albums = DataManager.getInstance().albumList().map(list ->
                com.annimon.stream.Stream.of(list)
                        .filter(al -> al.albumId == albumId)
                        .toList())
                .blockingFirst();
        if (!albums.isEmpty()) {
            AlbumArt album = albums.get(0);
            postKey += "m_" + album.modifiedArt.hashCode();
        }

        cacheKey = String.format("%s_%s_%s",
                artistName,
                albumName,
                postKey);
    }

    @Override
    public InputStream openAlbumArt() {
        return ArtworkStreams.openTrackArt(this);
    }

    /**
     * Always returns null.
     */
    @Override
    public InputStream openTagArt() {
        return null;
    }

}
