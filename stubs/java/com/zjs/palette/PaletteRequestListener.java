// Stands in for the maker's PaletteRequestListener: a Glide request listener that generates a
// Palette from the bitmap loaded for its url and hands it to the callback. When the load fails the
// callback gets a palette with no targets, so every getter returns the caller's default colour.
package com.zjs.palette;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.Collections;

public class PaletteRequestListener implements RequestListener<String, GlideDrawable> {
    public interface Callback {
        void onPaletteLoaded(Palette palette);
    }

    private final String url;
    private Callback callback;

    private PaletteRequestListener(String url) {
        this.url = url;
    }

    public static PaletteRequestListener forUrl(String url) {
        return new PaletteRequestListener(url);
    }

    public PaletteRequestListener withCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
        if (callback != null && TextUtils.equals(url, model))
            callback.onPaletteLoaded(new Palette.Builder(Collections.singletonList(new Palette.Swatch(Color.BLACK, 1)))
                    .clearTargets().generate());
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        if (callback != null && TextUtils.equals(url, model) && resource instanceof GlideBitmapDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable) resource).getBitmap();
            Palette.from(bitmap).generate(palette -> callback.onPaletteLoaded(palette));
        }
        return false;
    }
}
