/*
 * Base Glide DataFetcher for track artwork. loadData calls openStream, which stores the subclass's
 * fetchStream result so cleanup can close it.
 */
package music.acsllc.musicplayer.glide.fetcher.media;

import com.bumptech.glide.Priority;

import java.io.IOException;
import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;

abstract class BaseFetcher implements com.bumptech.glide.load.data.DataFetcher {
    protected MediaSource source;
    /**
     * The last stream returned by openStream. cleanup closes it if present and ignores close
     * errors.
     */
    protected InputStream stream;

    @Override
    public Object loadData(Priority priority) throws Exception {
        return openStream(priority);
    }

    BaseFetcher(MediaSource source) {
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
        // Example: key "k" with TagFetcher gives "k_TagFetcher", so each fetcher type is
        // identified separately for the same source.
        return source.getKey() + "_" + getFetcherName();
    }

    protected abstract String getFetcherName();
    protected abstract InputStream fetchStream() throws IOException;

    /**
     * Local streams have nothing to abort, so cancel is left empty.
     */
    @Override
    public void cancel() {
        // do nothing;
    }
}
