/*
 * Artwork helpers that crop, round and blur bitmaps for backgrounds. The blurred backgrounds go
 * through blur, which shrinks the source by the sample size, runs blurBitmap on the small copy and
 * paints the overlay color over it; the public factories then wrap that bitmap as a plain or
 * rounded drawable. blurBitmap works on an int array of packed ARGB pixels, with boxBlur sliding a
 * running sum along each row, then each column.
 */
package music.acsllc.musicplayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * Bitmap helpers for artwork backgrounds. Every method returns a new bitmap and leaves its input
 * alone, so callers recycle inputs themselves.
 */
public class BitmapUtils {

    /**
     * True only for a bitmap that can still be drawn: present, not recycled and at least one pixel
     * in each direction.
     */
    public static boolean isValidBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Scales the source to cover width x height and cuts away what sticks out on either side.
     */
    public static Bitmap centerCropBitmap(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The larger ratio makes the scaled source cover both sides; e.g. a 200x100 source into
        // 100x100 gives max(0.5, 1.0) = 1.0.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centers the scaled image so the overflow is cut evenly: in that example x moves by (100
        // - 200) / 2 = -50, dropping 50 pixels on each side.
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Copies the source into a width x height bitmap whose corners are rounded by radius.
     */
    public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, int radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the source is stretched to fill width x height rather
        // than cropped; CLAMP repeats edge pixels should the shader reach past them.
        matrix.setScale((float) width / source.getWidth(), (float) height / source.getHeight());
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    /**
     * Box blur run three times over rows and columns, which comes close to a gaussian blur of the
     * same radius.
     */
    public static Bitmap blurBitmap(Bitmap source, int radius) {
        // The copy is mutable, which setPixels needs; a radius below 1 returns this unblurred
        // copy.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return result;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs rows from pixels into buffer, then columns from buffer back into pixels,
        // so after every pass the result sits in pixels again.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    // One pass along rows (horizontal) or columns, with the edge pixels repeated past the border.
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        // Neighbours along a row are 1 apart in the array, along a column a full row width apart.
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            // Primes the sums with the window centered on index 0; with radius 2 it reads indices
            // -2..2, clamped to 0, 0, 0, 1, 2.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // The unsigned shift keeps alpha in 0..255; a signed shift would make opaque
                // pixels negative.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Writes the truncated average, then slides the window one step: the pixel at i -
                // radius leaves and the one at i + radius + 1 enters, so each output costs the
                // same work whatever the radius.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * The source shrunk by sampleSize, blurred by radius and darkened with overlayColor (an ARGB
     * color drawn over it; 0 draws nothing).
     */
    public static Drawable createBlurredBackground(Bitmap source, Context context, int sampleSize, int radius, int overlayColor) {
        return new BitmapDrawable(context.getResources(), blur(source, sampleSize, radius, overlayColor));
    }

    public static Drawable createBlurredBackground(Bitmap source, Context context, int sampleSize, int radius) {
        return createBlurredBackground(source, context, sampleSize, radius, 0);
    }

    /**
     * Like createBlurredBackground, with corners rounded by 4 dp.
     */
    public static Drawable createBlurredRoundedBackground(Bitmap source, Context context, int sampleSize, int radius, int overlayColor) {
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(),
                blur(source, sampleSize, radius, overlayColor));
        // Radius in pixels is 4 dp times the display density, e.g. 12 px at density 3.
        drawable.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
        drawable.setAntiAlias(true);
        return drawable;
    }

    private static Bitmap blur(Bitmap source, int sampleSize, int radius, int overlayColor) {
        // A sample size below 1 is treated as 1; e.g. 4 on a 400x300 source gives 100x75, and each
        // side keeps at least 1 pixel.
        int sample = Math.max(sampleSize, 1);
        int width = Math.max(source.getWidth() / sample, 1);
        int height = Math.max(source.getHeight() / sample, 1);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        Bitmap blurred = blurBitmap(small, radius);
        // createScaledBitmap can hand back the source itself when the size is unchanged, and the
        // caller's bitmap must not be recycled here.
        if (small != source) {
            small.recycle();
        }
        if (overlayColor != 0) {
            // drawColor blends the overlay over the blurred pixels, so a translucent color darkens
            // them rather than replacing them.
            new Canvas(blurred).drawColor(overlayColor);
        }
        return blurred;
    }
}
