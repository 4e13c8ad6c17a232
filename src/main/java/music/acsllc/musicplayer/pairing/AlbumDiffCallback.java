/*
 * Tells DiffUtil how two album lists differ. Entries count as the same item when their albumId
 * values are equal, and as unchanged when AlbumArt.equals holds. A null list counts as size zero.
 * The constructor takes the new list first and the old one second.
 */
package music.acsllc.musicplayer.pairing;

import android.support.v7.util.DiffUtil;

import java.util.List;

import music.acsllc.musicplayer.model.AlbumArt;

public class AlbumDiffCallback extends DiffUtil.Callback {

    private List<AlbumArt> albumsOld;
    private List<AlbumArt> albumsNew;

    public AlbumDiffCallback(List<AlbumArt> albumsNew, List<AlbumArt> albumsOld) {
        this.albumsOld = albumsOld;
        this.albumsNew = albumsNew;
    }

    @Override
    public int getOldListSize() {
        return albumsOld != null ? albumsOld.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return albumsNew != null ? albumsNew.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil only asks about indices below the reported sizes, so a null list is never
        // indexed.
        return albumsOld.get(oldItemPosition).albumId == albumsNew.get(newItemPosition).albumId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return albumsOld.get(oldItemPosition).equals(albumsNew.get(newItemPosition));
    }
}
