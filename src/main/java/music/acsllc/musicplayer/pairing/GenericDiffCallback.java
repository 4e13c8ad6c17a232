/*
 * Diffs two lists of Playlist or any Playlist subtype, which the wildcards allow. Items match by
 * playlistId and are unchanged when equals holds. Either list may be null, which reads as empty.
 * The constructor expects the new list first, then the old.
 */
package music.acsllc.musicplayer.pairing;

import android.support.v7.util.DiffUtil;

import java.util.List;

import music.acsllc.musicplayer.model.Playlist;

public class GenericDiffCallback extends DiffUtil.Callback {

    private List<? extends Playlist> itemsOld;
    private List<? extends Playlist> itemsNew;

    public GenericDiffCallback(List<? extends Playlist> itemsNew, List<? extends Playlist> itemsOld) {
        this.itemsOld = itemsOld;
        this.itemsNew = itemsNew;
    }

    @Override
    public int getOldListSize() {
        return itemsOld != null ? itemsOld.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return itemsNew != null ? itemsNew.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil calls this only for positions inside both sizes, so empty or null lists never
        // reach it.
        return itemsOld.get(oldItemPosition).playlistId == itemsNew.get(newItemPosition).playlistId;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return itemsOld.get(oldItemPosition).equals(itemsNew.get(newItemPosition));
    }
}
