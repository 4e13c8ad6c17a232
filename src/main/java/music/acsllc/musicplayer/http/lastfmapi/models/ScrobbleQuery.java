package music.acsllc.musicplayer.http.lastfmapi.models;

/**
 * One track.scrobble: artist, track title and the start time in seconds since the epoch.
 */
public class ScrobbleQuery {

    public String mArtist;
    public String mTrack;
    public long mTimestamp;

    public ScrobbleQuery(String artist, String track, long timestamp) {
        mArtist = artist;
        mTrack = track;
        mTimestamp = timestamp;
    }

}
