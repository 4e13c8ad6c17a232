package music.acsllc.musicplayer.youtube.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One YouTube track. The id is the YouTube video id; the duration is in seconds.
 */
public class YoutubeSong implements Parcelable {

    private String id;
    private String title;
    private String artist;
    private int duration;

    public YoutubeSong() {
    }

    /**
     * The argument order follows the playlist backup file: title and artist from the #EXTINF line,
     * then the video id.
     */
    public YoutubeSong(String title, String artist, String id) {
        this.title = title;
        this.artist = artist;
        this.id = id;
    }

    protected YoutubeSong(Parcel in) {
        id = in.readString();
        title = in.readString();
        artist = in.readString();
        duration = in.readInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeInt(duration);
    }

    public static final Creator<YoutubeSong> CREATOR = new Creator<YoutubeSong>() {
        @Override
        public YoutubeSong createFromParcel(Parcel in) {
            return new YoutubeSong(in);
        }

        @Override
        public YoutubeSong[] newArray(int size) {
            return new YoutubeSong[size];
        }
    };
}
