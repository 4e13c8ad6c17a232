package music.acsllc.musicplayer.pairing;

import android.support.v7.d.c_2;

import java.util.List;

import music.acsllc.musicplayer.model.Genre;

/**
 * Compares old and new Genre lists. The constructor takes the new list first, then the old one.
 */
public class SongDiffCallback extends c_2.a_2 {

    private List<Genre> songsOld;
    private List<Genre> songsNew;

    public SongDiffCallback(List<Genre> songsNew, List<Genre> songsOld) {
        this.songsOld = songsOld;
        this.songsNew = songsNew;
    }

    @Override
    public int a() {
        // A null list counts as empty, so items are never read from it.
        return songsOld != null ? songsOld.size() : 0;
    }

    @Override
    public int b() {
        return songsNew != null ? songsNew.size() : 0;
    }

    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        // Same entry when genreId matches. equals then decides whether the row changed.
        return songsOld.get(oldItemPosition).genreId == songsNew.get(newItemPosition).genreId;
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return songsOld.get(oldItemPosition).equals(songsNew.get(newItemPosition));
    }
}
