package music.acsllc.musicplayer.glide.fetcher.media;

import com.b.a.i_2;

import java.io.IOException;
import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;

/**
 * Shared base for media artwork fetchers. The opened stream is kept so a() can close it.
 */
abstract class BaseFetcher implements com.b.a.d.a.c_2 {
    protected MediaSource source;
    protected InputStream stream;

    @Override
    public Object a(i_2 priority) throws Exception {
        return openStream(priority);
    }

    BaseFetcher(MediaSource source) {
        this.source = source;
    }

    public InputStream openStream(i_2 priority) throws Exception {
        stream = fetchStream();
        return stream;
    }

    @Override
    public void a() {
        // A close failure is swallowed, so cleanup never throws.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignore) {
        }
    }

    @Override
    public String b() {
        // Key is the source key plus the fetcher name, so results from different fetchers of one
        // source do not share a key.
        return source.getKey() + "_" + getFetcherName();
    }

    protected abstract String getFetcherName();
    protected abstract InputStream fetchStream() throws IOException;

    @Override
    public void c() {
        // do nothing;
    }
}
