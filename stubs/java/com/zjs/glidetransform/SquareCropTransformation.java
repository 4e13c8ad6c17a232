// Stands in for the maker's glide-transform SquareCropTransformation: crops the centre square and
// scales it to size x size pixels.
package com.zjs.glidetransform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

public class SquareCropTransformation extends BitmapTransformation {
    private final int size;

    public SquareCropTransformation(Context context, int size) {
        super(context);
        this.size = size;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap recycled = pool.get(size, size, toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888);
        Bitmap result = TransformationUtils.centerCrop(recycled, toTransform, size, size);
        if (recycled != null && recycled != result && !pool.put(recycled)) recycled.recycle();
        return result;
    }

    @Override
    public String getId() {
        return "SquareCropTransformation(size=" + size + ")";
    }
}
