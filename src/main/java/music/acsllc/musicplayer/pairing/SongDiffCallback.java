/*
 * Compares two Genre lists for DiffUtil. Items match on genreId and are unchanged when
 * Genre.equals holds. A null list has size zero. The constructor takes the new list, then the old.
 */
package music.acsllc.musicplayer.pairing;

import android.support.v7.util.DiffUtil;

import java.util.List;

import music.acsllc.musicplayer.model.Genre;

public class SongDiffCallback extends DiffUtil.Callback {

    private List<Genre> songsOld;
    private List<Genre> songsNew;

    public SongDiffCallback(List<Genre> songsNew, List<Genre> songsOld) {
        this.songsOld = songsOld;
        this.songsNew = songsNew;
    }

    @Override
    public int getOldListSize() {
        return songsOld != null ? songsOld.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return songsNew != null ? songsNew.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Only called for positions inside both reported sizes, so a null list is never read here.
        return songsOld.get(oldItemPosition).genreId == songsNew.get(newItemPosition).genreId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return songsOld.get(oldItemPosition).equals(songsNew.get(newItemPosition));
    }
}
