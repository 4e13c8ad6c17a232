/*
 * Supplies DiffUtil with a comparison of two Song lists. Songs are the same item when their songId
 * values are equal, and unchanged when Song.equals returns true. A null list is treated as empty.
 * The new list comes before the old one in the constructor.
 */
package music.acsllc.musicplayer.pairing;

import android.support.v7.util.DiffUtil;

import java.util.List;

import music.acsllc.musicplayer.model.Song;

public class PlaylistDiffCallback extends DiffUtil.Callback {

    private List<Song> playlistsOld;
    private List<Song> playlistsNew;

    public PlaylistDiffCallback(List<Song> playlistsNew, List<Song> playlistsOld) {
        this.playlistsOld = playlistsOld;
        this.playlistsNew = playlistsNew;
    }

    @Override
    public int getOldListSize() {
        return playlistsOld != null ? playlistsOld.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return playlistsNew != null ? playlistsNew.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the songId alone; a song whose other fields changed is still reported as the
        // same item and then checked by areContentsTheSame.
        return playlistsOld.get(oldItemPosition).songId == playlistsNew.get(newItemPosition).songId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return playlistsOld.get(oldItemPosition).equals(playlistsNew.get(newItemPosition));
    }
}
