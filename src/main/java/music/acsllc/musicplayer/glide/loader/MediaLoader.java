/*
 * Glide ModelLoader that turns a MediaSource into a CompositeFetcher for each load. Its Factory is
 * the one CustomGlideModule registers. The requested size is ignored and the artwork is fetched as
 * stored.
 */
package music.acsllc.musicplayer.glide.loader;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;
import music.acsllc.musicplayer.glide.fetcher.media.CompositeFetcher;

public class MediaLoader implements ModelLoader<MediaSource, InputStream> {
    private boolean enabled;

    public MediaLoader(boolean enabled) {
        this.enabled =enabled;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(MediaSource model, int width, int height) {
        // Passes enabled on as CompositeFetcher's fallback flag. A new fetcher is created per
        // request because CompositeFetcher tracks which fetcher is current.
        return new CompositeFetcher(model, enabled);
    }

    public static class Factory implements ModelLoaderFactory<MediaSource, InputStream> {
        @Override
        public ModelLoader<MediaSource, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory multiFactory) {
            // Always built enabled. The factory holds no state, so teardown has nothing to
            // release.
            return new MediaLoader(true);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}
