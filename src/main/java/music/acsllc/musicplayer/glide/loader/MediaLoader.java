package music.acsllc.musicplayer.glide.loader;

import android.content.Context;

import com.b.a.d.a.c_2;
import com.b.a.d.c.l;
import com.b.a.d.c.m;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;
import music.acsllc.musicplayer.glide.fetcher.media.CompositeFetcher;

/**
 * Builds one CompositeFetcher per request, passing enabled as its fallback flag. Width and height
 * are ignored.
 */
public class MediaLoader implements l<MediaSource, InputStream> {
    private boolean enabled;

    public MediaLoader(boolean enabled) {
        this.enabled =enabled;
    }

    @Override
    public c_2<InputStream> a(MediaSource model, int width, int height) {
        return new CompositeFetcher(model, enabled);
    }

    /**
     * Every loader it creates has enabled set to true; a() holds no resources to release.
     */
    public static class Factory implements m<MediaSource, InputStream> {
        @Override
        public l<MediaSource, InputStream> a(Context context, com.b.a.d.c.c_2 multiFactory) {
            return new MediaLoader(true);
        }

        @Override
        public void a() {
            // Do nothing.
        }
    }
}
