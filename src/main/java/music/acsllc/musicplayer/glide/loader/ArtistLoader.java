/*
 * Glide ModelLoader that turns an ArtistSource into a LastFmFetcher for each load. Its Factory is
 * the one CustomGlideModule registers. The requested width and height do not affect the fetch;
 * LastFmFetcher applies its own fixed 1024-pixel limit.
 */
package music.acsllc.musicplayer.glide.loader;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.fetcher.artist.ArtistSource;
import music.acsllc.musicplayer.glide.fetcher.artist.LastFmFetcher;

public class ArtistLoader implements ModelLoader<ArtistSource, InputStream> {
    private boolean enabled;

    public ArtistLoader(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ArtistSource model, int width, int height) {
        return new LastFmFetcher(model);
    }

    public static class Factory implements ModelLoaderFactory<ArtistSource, InputStream> {
        @Override
        public ModelLoader<ArtistSource, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory multiFactory) {
            // Always built enabled. The factory keeps no state, so teardown has nothing to
            // release.
            return new ArtistLoader(true);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
