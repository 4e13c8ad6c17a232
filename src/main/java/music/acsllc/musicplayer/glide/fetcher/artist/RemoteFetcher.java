/*
 * Base Glide DataFetcher for artist images. loadData calls openStream, which stores the subclass's
 * fetchStream result in the stream field so cleanup can close it later.
 */
package music.acsllc.musicplayer.glide.fetcher.artist;

import com.bumptech.glide.Priority;

import java.io.IOException;
import java.io.InputStream;

abstract class RemoteFetcher implements com.bumptech.glide.load.data.DataFetcher {
    protected ArtistSource source;
    /**
     * The last stream returned by openStream. cleanup closes it and ignores close errors.
     */
    protected InputStream stream;

    @Override
    public Object loadData(Priority priority) throws Exception {
        return openStream(priority);
    }

    RemoteFetcher(ArtistSource source) {
        this.source = source;
    }

    public InputStream openStream(Priority priority) throws Exception {
        stream = fetchStream();
        return stream;
    }

    @Override
    public void cleanup() {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignore) {
        }
    }

    @Override
    public String getId() {
        // Example: artist "Artist" with LastFmFetcher gives "Artist_LastFmFetcher", so each
        // fetcher type gets its own id per artist.
        return source.getArtistName() + "_" + getFetcherName();
    }

    protected abstract String getFetcherName();
    protected abstract InputStream fetchStream() throws IOException;

    /**
     * No-op here; HttpFetcher overrides it to abort its calls.
     */
    @Override
    public void cancel() {}
}
