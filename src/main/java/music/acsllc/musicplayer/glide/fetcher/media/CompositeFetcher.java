/*
 * Glide fetcher that tries two track-artwork sources in turn. MediaStoreFetcher
 * (source.openAlbumArt) goes first, and TagFetcher (source.openTagArt) is used only if that gives
 * nothing. current always points at the last fetcher tried, so cleanup and cancel act on that one
 * only.
 */
package music.acsllc.musicplayer.glide.fetcher.media;

import com.bumptech.glide.Priority;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;

public class CompositeFetcher implements com.bumptech.glide.load.data.DataFetcher {
    private MediaSource source;
    private com.bumptech.glide.load.data.DataFetcher<InputStream> current;
    private boolean fallback = false;

    @Override
    public Object loadData(Priority priority) throws Exception {
        return openStream(priority);
    }

    public CompositeFetcher(MediaSource source, boolean fallback) {
        this.source = source;
        this.fallback = fallback;
    }

    /**
     * Turns any exception from a fetcher into null and runs that fetcher's cleanup, closing any
     * stream it opened before the next source is tried.
     */
    private InputStream tryFetch(com.bumptech.glide.load.data.DataFetcher<InputStream> fetcher, Priority priority) {
        InputStream stream;
        try {
            stream = fetcher.loadData(priority);
        } catch (Exception ignore) {
            if (fetcher != null) {
                fetcher.cleanup();
            }
            stream = null;
        }
        return stream;
    }

    // Tries the media store artwork first, then the artwork embedded in the tags.
    public InputStream openStream(Priority priority) throws Exception {
        current = new MediaStoreFetcher(source);
        InputStream stream = tryFetch(current, priority);
        if (stream != null) {
            return stream;
        }
        // Reached when the media-store fetch returned null or threw. Replacing current makes later
        // cleanup and cancel target TagFetcher.
        current = new TagFetcher(source);
        stream = tryFetch(current, priority);
        if (stream != null) {
            return stream;
        }
        // Null here means neither source produced artwork.
        return stream;
    }

    @Override
    public void cleanup() {
        if (current != null) {
            current.cleanup();
        }
    }

    @Override
    public void cancel() {
        if (current != null) {
            current.cancel();
        }
    }

    @Override
    public String getId() {
        // The id is the source key alone, so it is the same whichever of the two fetchers supplies
        // the image.
        return source.getKey();
    }
}
