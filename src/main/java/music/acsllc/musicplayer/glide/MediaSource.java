/*
 * Model for track artwork: two stream openers, plus a key used to build fetcher ids.
 */
package music.acsllc.musicplayer.glide;

import java.io.InputStream;

public interface MediaSource {

    InputStream openTagArt();
    InputStream openAlbumArt();
    String getKey();
}
