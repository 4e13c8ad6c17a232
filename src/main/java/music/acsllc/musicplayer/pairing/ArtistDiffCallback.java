/*
 * Gives DiffUtil the rules for comparing two artist lists. Artists match by artistId and are
 * unchanged when Artist.equals holds. A null list reports size zero. Note the constructor order:
 * new list, then old.
 */
package music.acsllc.musicplayer.pairing;

import android.support.v7.util.DiffUtil;

import java.util.List;

import music.acsllc.musicplayer.model.Artist;

public class ArtistDiffCallback extends DiffUtil.Callback {

    private List<Artist> artistsOld;
    private List<Artist> artistsNew;

    public ArtistDiffCallback(List<Artist> artistsNew, List<Artist> artistsOld) {
        this.artistsOld= artistsOld;
        this.artistsNew= artistsNew;
    }


    @Override
    public int getOldListSize() {
        return artistsOld != null ? artistsOld.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return artistsNew != null ? artistsNew.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Compares ids with ==; equality of the other fields is left to areContentsTheSame.
        return artistsOld.get(oldItemPosition).artistId == artistsNew.get(newItemPosition).artistId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return artistsOld.get(oldItemPosition).equals(artistsNew.get(newItemPosition));
    }
}
