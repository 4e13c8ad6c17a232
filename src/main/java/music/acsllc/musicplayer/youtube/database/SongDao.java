package music.acsllc.musicplayer.youtube.database;

import java.util.List;

import music.acsllc.musicplayer.youtube.model.YoutubeSong;

/**
 * Title, artist and duration of every YouTube song the app has stored, kept in the videos table of
 * VideoDatabase and keyed by video id.
 */
public class SongDao {

    SongDao() {
    }

    /**
     * Writes or overwrites the song's row; true when the row was written.
     */
    public boolean save(YoutubeSong song) {
        if (song == null) {
            return false;
        }
        return VideoDatabase.getInstance().insertVideo(song);
    }

    public boolean insertAll(List<YoutubeSong> songs) {
        return VideoDatabase.getInstance().insertVideos(songs);
    }

    /**
     * The stored rows of the given ids, in no particular order; ids without a row are left out.
     */
    public List<YoutubeSong> getSongsByIds(List<String> ids) {
        return VideoDatabase.getInstance().getVideosById(ids);
    }
}
