/*
 * Copies a Song's ids, title, names, duration, track, bit rate, quality flag and path, and adds a
 * selected flag that starts false.
 */
package music.acsllc.musicplayer.model;

public class SelectedSong extends Song {
    public boolean selected = false;

    public SelectedSong(Song song) {
        // Uses the protected constructor, so bitRate and isHq are copied rather than recomputed,
        // sizeBytes becomes 0, and coverUrl, dates and play stats keep their defaults.
        super(
                song.songId,
                song.albumId,
                song.artistId,
                song.title,
                song.artistName,
                song.albumName,
                song.durationMs,
                song.trackNumber,
                song.bitRate,
                song.isHq,
                song.path
        );
    }
}
