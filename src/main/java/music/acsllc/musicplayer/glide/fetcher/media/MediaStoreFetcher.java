/*
 * Track-artwork fetcher that streams the source's album art through openAlbumArt.
 */
package music.acsllc.musicplayer.glide.fetcher.media;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.MediaSource;

public class MediaStoreFetcher extends BaseFetcher {
    /**
     * Simple class name, used in BaseFetcher ids as "<key>_MediaStoreFetcher".
     */
    String name = MediaStoreFetcher.class.getSimpleName();

    public MediaStoreFetcher(MediaSource source) {
        super(source);
    }

    @Override
    protected InputStream fetchStream() {
        return source.openAlbumArt();
    }

    @Override
    protected String getFetcherName() {
        return name;
    }
}
