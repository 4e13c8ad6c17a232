/*
 * Represents one audio track read from the media store, with a derived bit rate and a lossless
 * flag taken from the file extension. Instances come from a Cursor (the constructor and fromCursor
 * expect different column sets), from explicit values, or from a Parcel; writeToParcel and the
 * Parcel constructor must use the same field order. The same object acts as an artwork source:
 * getKey combines artist, album, a path hash and the cover URL hash, and the two open methods
 * delegate to ArtworkStreams. showQualityBadge picks a badge from isHq and bitRate.
 */
package music.acsllc.musicplayer.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.appthemeengine.c.b_2;

import java.io.InputStream;
import java.io.Serializable;

import music.acsllc.musicplayer.R;
import music.acsllc.musicplayer.glide.ArtworkStreams;
import music.acsllc.musicplayer.glide.MediaSource;

public class Song extends BaseItem implements Parcelable, Serializable, MediaSource {

    /**
     * Bytes times 8 divided by milliseconds, which is kilobits per second; -1 when the duration is
     * not positive.
     */
    public final int bitRate;
    /**
     * True only for paths ending in .flac, .ape or .wav, in any letter case.
     */
    public final boolean isHq;

    public long songId;
    public long albumId;
    public long artistId;
    public String title;
    public String artistName;
    public String albumName;
    public int durationMs;
    public final int trackNumber;
    public long playCount;
    public long lastPlayed;
    public float replayGain;
    public final String path;
    public int dateAdded;
    public int dateModified;
    /**
     * 0 for objects built by the no-argument or protected constructors.
     */
    public final long sizeBytes;
    public String coverUrl;
    /**
     * Rebuilt on every getKey call, never read directly.
     */
    private String cacheKey;

    public Song() {
        this.songId = -1L;
        this.albumId = -1L;
        this.artistId = -1L;
        this.title = "";
        this.artistName = "";
        this.albumName = "";
        this.durationMs = -1;
        this.trackNumber = -1;
        this.bitRate = -1;
        this.isHq = false;
        this.path = "";
        this.sizeBytes = 0;
    }

    /**
     * Needs the columns from getProjection; getColumnIndexOrThrow throws IllegalArgumentException
     * for any that are missing, except DATE_MODIFIED, which is optional.
     */
    public Song(Cursor cursor) {
        this.songId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        this.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        this.artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        this.artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        this.albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        this.albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        // A null album becomes "Unknown" so name comparisons and the cache key never see null
        // here.
        if (this.albumName == null) this.albumName = "Unknown";
        this.durationMs = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        int track = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TRACK));
        // Strip the disc number encoded in the thousands
        while (track >= 1000) {
            track -= 1000;
        }
        this.trackNumber = track;
        this.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        this.sizeBytes = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
        this.dateAdded = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
        // getProjection does not request DATE_MODIFIED, so with that projection the lookup throws
        // and dateModified stays 0.
        try {
            this.dateModified = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
        } catch (Exception ignored) {
        }
        // Example: 9,600,000 bytes over 240,000 ms gives 76,800,000 / 240,000 = 320.
        this.bitRate = (int) (durationMs > 0 ? sizeBytes * 8L / durationMs : -1L);
        // path has already been assigned above, so isLossless sees the real value.
        this.isHq = isLossless(path);
    }

    /**
     * Derives bitRate and isHq from the size, duration and path; dates, coverUrl and play stats
     * keep their defaults.
     */
    public Song(long songId, long albumId, long artistId, String title, String artistName,
                String albumName, int durationMs, int trackNumber, int sizeBytes,
                String path) {

        this.songId = songId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.durationMs = durationMs;
        this.trackNumber = trackNumber;
        this.sizeBytes = sizeBytes;
        // The 8L widens the product to long, so a size above about 268 million bytes does not
        // overflow int before the division.
        this.bitRate = durationMs > 0 ? (int) ((sizeBytes * 8L) / this.durationMs) : -1;
        // Passes the parameter, so it does not matter that the path field is assigned on the next
        // line.
        this.isHq = isLossless(path);
        this.path = path;

    }

    /**
     * Takes bitRate and isHq as given instead of deriving them, and sets sizeBytes to 0 because no
     * size is supplied.
     */
    protected Song(long songId, long albumId, long artistId, String title, String artistName,
                   String albumName, int durationMs, int trackNumber, int bitRate, boolean isHQ,
                   String path) {

        this.songId = songId;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.durationMs = durationMs;
        this.trackNumber = trackNumber;
        this.bitRate = bitRate;
        this.isHq = isHQ;
        this.path = path;
        this.sizeBytes = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; playCount, lastPlayed and
     * replayGain are not carried and come back as 0.
     */
    protected Song(Parcel in) {
        albumId = in.readLong();
        albumName = in.readString();
        artistId = in.readLong();
        artistName = in.readString();
        durationMs = in.readInt();
        songId = in.readLong();
        title = in.readString();
        trackNumber = in.readInt();
        bitRate = in.readInt();
        isHq = in.readByte() != 0;
        path = in.readString();
        coverUrl = in.readString();
        dateAdded = in.readInt();
        dateModified = in.readInt();
        sizeBytes = in.readLong();
    }

    /**
     * Required by Parcelable so the platform can rebuild Songs and arrays of Songs from a Parcel.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {

        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    /**
     * The column set the Cursor constructor reads; it omits DATE_MODIFIED and the data_added,
     * data_modified and cover_url columns that fromCursor requires.
     */
    public static String[] getProjection() {
        return new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_ADDED
        };
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order must be made in the Parcel constructor too, or fields will be
        // read into the wrong slots.
        dest.writeLong(albumId);
        dest.writeString(albumName);
        dest.writeLong(artistId);
        dest.writeString(artistName);
        dest.writeInt(durationMs);
        dest.writeLong(songId);
        dest.writeString(title);
        dest.writeInt(trackNumber);
        dest.writeInt(bitRate);
        dest.writeByte((byte) (isHq ? 1 : 0));
        dest.writeString(path);
        dest.writeString(coverUrl);
        dest.writeInt(dateAdded);
        dest.writeInt(dateModified);
        dest.writeLong(sizeBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Looks at the text from the last dot onward, lowercased. Example: "a.FLAC" gives ".flac"
     * (true), "a.flac.mp3" gives ".mp3" (false), and a path with no dot is false.
     */
    private boolean isLossless(String path) {
        if (path != null && path.length() > 0) {
            int dotAt = path.lastIndexOf(".");
            if (dotAt >= 0) {
                switch (path.substring(dotAt).toLowerCase()) {
                    case ".flac":
                    case ".ape":
                    case ".wav":
                        return true;
                    default:
                        break;
                }
            }
        }

        return false;
    }

    /**
     * The lossless check wins over bit rate; otherwise 320 kbps or more shows the 320k badge, and
     * anything lower, such as 256 or the -1 of an unknown duration, hides the view.
     */
    public void showQualityBadge(ImageView imageView) {
        b_2.a(imageView, ThemeHelper.getControlColor(imageView.getContext()));
        if (isHq) {
            imageView.setImageResource(R.drawable.rate_hq);
            imageView.setVisibility(View.VISIBLE);
        } else if (bitRate >= 320) {
            imageView.setImageResource(R.drawable.rate_320k);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle() {
        // Returns the title lowercased with the default locale; the title field itself keeps its
        // case.
        return title.toLowerCase();
    }

    /**
     * Compares the three ids, title, both names and coverUrl, ignoring path, duration and bit
     * rate; the getClass check means a SelectedSong never equals a plain Song.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        if (songId != song.songId || artistId != song.artistId || albumId != song.albumId)
            return false;
        if (title != null ? !title.equals(song.title) : song.title != null) return false;
        if (albumName != null ? !albumName.equals(song.albumName) : song.albumName != null)
            return false;
        if (artistName != null ? !artistName.equals(song.artistName) : song.artistName != null)
            return false;
        return coverUrl != null ? coverUrl.equals(song.coverUrl) : song.coverUrl == null;

    }

    /**
     * Hashes the same seven fields equals compares, so equal songs get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = (int) (songId ^ (songId >>> 32));
        result = 31 * result + (int) (artistId ^ (artistId >>> 32));
        result = 31 * result + (int) (albumId ^ (albumId >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (albumName != null ? albumName.hashCode() : 0);
        result = 31 * result + (artistName != null ? artistName.hashCode() : 0);
        result = 31 * result + (coverUrl != null ? coverUrl.hashCode() : 0);
        return result;
    }

    /**
     * Leaves out coverUrl and dateModified.
     */
    @Override
    public String toString() {
        return "Song{" +
                "albumId=" + albumId +
                ", albumName='" + albumName + '\'' +
                ", artistId=" + artistId +
                ", artistName='" + artistName + '\'' +
                ", duration=" + durationMs +
                ", id=" + songId +
                ", title='" + title + '\'' +
                ", trackNumber=" + trackNumber +
                ", bitRate=" + bitRate +
                ", isHQ=" + isHq +
                ", path='" + path + '\'' +
                ", size=" + sizeBytes +
                ", dateAdded=" + dateAdded +
                '}';
    }

    /**
     * Unlike the Cursor constructor, this needs data_added, data_modified and cover_url columns,
     * reads ids as int, and keeps any thousands part in the track number; bitRate and isHq come
     * from the ten-argument constructor.
     */
    public static Song fromCursor(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        int artistId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
        String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        int albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
        String albumName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        if (albumName == null) albumName = "Unknown";
        int durationMs = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
        int trackNumber = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TRACK));
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        final int sizeBytes = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));

        Song song =  new Song(id, albumId, artistId, title, artistName, albumName,
                durationMs, trackNumber, sizeBytes,
                path);
        song.dateAdded = cursor.getInt(cursor.getColumnIndexOrThrow("data_added"));
        song.dateModified = cursor.getInt(cursor.getColumnIndexOrThrow("data_modified"));
        song.coverUrl = cursor.getString(cursor.getColumnIndexOrThrow("cover_url"));
        return song;
    }

    /**
     * Rebuilt each time, so a coverUrl set after construction changes the key.
     */
    @Override
    public String getKey() {
        buildCacheKey();
        return cacheKey;
    }

    /**
     * Empty for a null or empty path, otherwise the decimal String hashCode of the path.
     */
    public String getPathHash() {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return "" + path.hashCode();
    }

    /**
     * Example: artist "A", album "B", an empty path and no cover URL give "A_B__"; a cover URL
     * whose hash is 7 gives "A_B__7".
     */
    private void buildCacheKey() {
        String postKey = "";
        String pathKey = getPathHash();
        if (!TextUtils.isEmpty(coverUrl)) postKey = "" + coverUrl.hashCode();

        cacheKey = String.format("%s_%s_%s_%s",
                artistName,
                albumName,
                pathKey,
                postKey);
    }

    @Override
    public InputStream openAlbumArt() {
        return ArtworkStreams.openSongArt(this);
    }

    /**
     * Reads artwork embedded in the file at path rather than album-level art.
     */
    @Override
    public InputStream openTagArt() {
        return ArtworkStreams.openEmbeddedArt(path);
    }


}
