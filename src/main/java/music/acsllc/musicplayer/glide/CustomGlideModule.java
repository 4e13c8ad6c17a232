package music.acsllc.musicplayer.glide;

import android.content.Context;

import com.b.a.g_2;
import com.b.a.h_2;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.fetcher.artist.ArtistSource;
import music.acsllc.musicplayer.glide.loader.ArtistLoader;
import music.acsllc.musicplayer.glide.loader.MediaLoader;

/**
 * Builder options are left unchanged; only the two loader factories below are added.
 */
public class CustomGlideModule implements com.b.a.f.a_2 {
    @Override
    public void a(Context context, h_2 builder) {

    }

    @Override
    public void a(Context context, g_2 registry) {
        // Both model types yield InputStream data. MediaSource goes to MediaLoader and
        // ArtistSource goes to ArtistLoader.
        registry.a(MediaSource.class, InputStream.class, new MediaLoader.Factory());
        registry.a(ArtistSource.class, InputStream.class, new ArtistLoader.Factory());
    }
}
