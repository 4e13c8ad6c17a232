package music.acsllc.musicplayer.pairing;

import android.support.v7.d.c_2;

import java.util.List;

import music.acsllc.musicplayer.model.AlbumArt;

/**
 * Compares the old and new album lists. The constructor takes the new list first, then the old
 * one.
 */
public class AlbumDiffCallback extends c_2.a_2 {

    private List<AlbumArt> albumsOld;
    private List<AlbumArt> albumsNew;

    public AlbumDiffCallback(List<AlbumArt> albumsNew, List<AlbumArt> albumsOld) {
        this.albumsOld = albumsOld;
        this.albumsNew = albumsNew;
    }

    @Override
    public int a() {
        // A null list counts as empty, so items are never read from it.
        return albumsOld != null ? albumsOld.size() : 0;
    }

    @Override
    public int b() {
        return albumsNew != null ? albumsNew.size() : 0;
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        // Same album when albumId matches. equals then decides whether the row changed.
        return albumsOld.get(oldItemPosition).albumId == albumsNew.get(newItemPosition).albumId;
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return albumsOld.get(oldItemPosition).equals(albumsNew.get(newItemPosition));
    }
}
