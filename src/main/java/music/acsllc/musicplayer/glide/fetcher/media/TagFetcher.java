/*
 * Track-artwork fetcher that streams the picture from the source's tags through openTagArt.
 */
package music.acsllc.musicplayer.glide.fetcher.media;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;

public class TagFetcher extends BaseFetcher{
    /**
     * Simple class name, used in BaseFetcher ids as "<key>_TagFetcher".
     */
    String name = TagFetcher.class.getSimpleName();

    public TagFetcher(MediaSource source) {
        super(source);
    }

    @Override
    protected InputStream fetchStream() {
        return source.openTagArt();
    }

    @Override
    protected String getFetcherName() {
        return name;
    }
}
