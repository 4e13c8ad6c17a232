/*
 * Holds a playlist's id, title, track list and reported track count, and carries them between
 * screens as a Parcelable. The count can differ from the list length: the constructors derive it
 * from the list, a parsed body may set it, and getTrackerCount falls back to the list size when
 * the count is 0.
 */
package music.acsllc.musicplayer.youtube.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart, genre or user playlist of YouTube tracks. Charts and genres carry the ids 1 to 19 of
 * the online API; user playlists carry their local playlist id.
 */
public class YoutubePlaylist implements Parcelable {

    private int id;
    private String title;
    private int trackerCount;
    private List<YoutubeSong> trackers;

    public YoutubePlaylist(int id, String title) {
        this(id, title, new ArrayList<>());
    }

    public YoutubePlaylist(int id, String title, List<YoutubeSong> trackers) {
        this.id = id;
        this.title = title;
        this.trackers = trackers;
        // For example, three tracks give trackerCount 3; a null list gives 0, and the list stays
        // null until getTrackers is called.
        this.trackerCount = trackers == null ? 0 : trackers.size();
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them (id, title, count, list);
     * changing one side without the other scrambles the values.
     */
    protected YoutubePlaylist(Parcel in) {
        id = in.readInt();
        title = in.readString();
        trackerCount = in.readInt();
        trackers = in.createTypedArrayList(YoutubeSong.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<YoutubeSong> getTrackers() {
        // A null list is replaced by an empty one and kept, so callers can iterate over it and add
        // to it without null checks.
        if (trackers == null) {
            trackers = new ArrayList<>();
        }
        return trackers;
    }

    /**
     * A body without a count reports the number of tracks it carries.
     */
    public int getTrackerCount() {
        if (trackerCount == 0 && trackers != null) {
            return trackers.size();
        }
        return trackerCount;
    }

    public void setTrackerCount(int trackerCount) {
        this.trackerCount = trackerCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(trackerCount);
        dest.writeTypedList(trackers);
    }

    public static final Creator<YoutubePlaylist> CREATOR = new Creator<YoutubePlaylist>() {
        @Override
        public YoutubePlaylist createFromParcel(Parcel in) {
            return new YoutubePlaylist(in);
        }

        @Override
        public YoutubePlaylist[] newArray(int size) {
            return new YoutubePlaylist[size];
        }
    };
}
