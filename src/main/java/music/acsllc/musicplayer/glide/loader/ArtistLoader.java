package music.acsllc.musicplayer.glide.loader;

import android.content.Context;

import com.b.a.d.a.c_2;
import com.b.a.d.c.l;
import com.b.a.d.c.m;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.fetcher.artist.ArtistSource;
import music.acsllc.musicplayer.glide.fetcher.artist.LastFmFetcher;

/**
 * Builds one LastFmFetcher per artist request. The requested width and height are not used.
 */
public class ArtistLoader implements l<ArtistSource, InputStream> {
    private boolean enabled;

    public ArtistLoader(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public c_2<InputStream> a(ArtistSource model, int width, int height) {
        return new LastFmFetcher(model);
    }

    /**
     * Each call creates a new loader with enabled set to true. a() has nothing to release.
     */
    public static class Factory implements m<ArtistSource, InputStream> {
        @Override
        public l<ArtistSource, InputStream> a(Context context, com.b.a.d.c.c_2 multiFactory) {
            return new ArtistLoader(true);
        }

        @Override
        public void a() {
            // Do nothing.
        }
    }
}
