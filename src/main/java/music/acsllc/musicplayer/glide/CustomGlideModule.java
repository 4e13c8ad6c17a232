/*
 * Registers the app's two image models with Glide so each can be loaded as an InputStream:
 * MediaSource goes through MediaLoader and ArtistSource through ArtistLoader.
 */
package music.acsllc.musicplayer.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.InputStream;

import music.acsllc.musicplayer.glide.fetcher.artist.ArtistSource;
import music.acsllc.musicplayer.glide.loader.ArtistLoader;
import music.acsllc.musicplayer.glide.loader.MediaLoader;

public class CustomGlideModule implements com.bumptech.glide.module.GlideModule {
    /**
     * Left empty, so Glide's default builder options apply.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        // Each factory is asked for a loader, which then creates a new fetcher for every load
        // request.
        registry.register(MediaSource.class, InputStream.class, new MediaLoader.Factory());
        registry.register(ArtistSource.class, InputStream.class, new ArtistLoader.Factory());
    }
}
