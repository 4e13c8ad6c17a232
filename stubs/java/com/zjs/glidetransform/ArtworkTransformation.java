// Stands in for the maker's glide-transform ArtworkTransformation: softens a small artwork with a
// box blur of the given radius, so it does not look blocky when it is shown enlarged.
package com.zjs.glidetransform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class ArtworkTransformation extends BitmapTransformation {
    private final int radius;

    public ArtworkTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return BlurTransformation.blur(toTransform.copy(Bitmap.Config.ARGB_8888, true), radius);
    }

    @Override
    public String getId() {
        return "ArtworkTransformation(radius=" + radius + ")";
    }
}
