package music.acsllc.musicplayer.model;

/**
 * Copies a Playlist's id, name, song count and type and adds a highlighted flag that starts false.
 */
public class HighlightedItem extends Playlist {

    public boolean highlighted = false;

    public HighlightedItem(Playlist playlist) {
        super(playlist.playlistId, playlist.playlistName, playlist.songCount);
        type = playlist.type;
    }
}
