/*
 * Carries one queue entry across a Parcel. writeToParcel writes the four fields in a fixed order,
 * and CREATOR rebuilds the entry through the Parcel constructor, which reads them back in that
 * same order.
 */
package music.acsllc.musicplayer.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import music.acsllc.musicplayer.utils.MusicUtils;

/**
 * One entry of the play queue: the song id and where it was queued from. Two entries are equal
 * when they hold the same song, so the queue keeps a song only once.
 */
public class QueueItem implements Parcelable {

    public long songId;
    public long sourceId;
    public MusicUtils.MediaGroup sourceType;
    public int sourcePosition;

    public QueueItem(long songId, long sourceId, MusicUtils.MediaGroup sourceType, int sourcePosition) {
        this.songId = songId;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.sourcePosition = sourcePosition;
    }

    /**
     * Reads two longs, the source type's id and the position, in the order writeToParcel writes
     * them. Changing one side alone would misread every field after the change.
     */
    protected QueueItem(Parcel in) {
        songId = in.readLong();
        sourceId = in.readLong();
        sourceType = MusicUtils.MediaGroup.fromId(in.readInt());
        sourcePosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(songId);
        dest.writeLong(sourceId);
        // sourceType must be non-null here, because its id is written as the int that fromId turns
        // back into the type.
        dest.writeInt(sourceType.id);
        dest.writeInt(sourcePosition);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel in) {
            return new QueueItem(in);
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QueueItem)) return false;
        return songId == ((QueueItem) o).songId;
    }

    @Override
    public int hashCode() {
        // Folds the long the same way Long.hashCode does, which keeps it consistent with equals on
        // songId. For example, songId 5 gives 5, and 4294967297 (2^32 + 1) gives 4294967297 ^ 1 =
        // 4294967296, whose low 32 bits are 0.
        return (int) (songId ^ (songId >>> 32));
    }
}
