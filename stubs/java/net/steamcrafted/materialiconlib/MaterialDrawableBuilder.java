// Stands in for materialiconlib's MaterialDrawableBuilder: builds a square drawable that draws the
// icon's glyph in the colour and size set (setSizeDp is b, setColor is d, build is a).
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class MaterialDrawableBuilder {
    /**
     * Unlike the library's full icon set, only SHUFFLE exists, and its glyph is one Unicode
     * character drawn in the default typeface, not the library's icon font.
     */
    public enum IconValue {
        SHUFFLE("\u21C4");

        final String glyph;

        IconValue(String glyph) {
            this.glyph = glyph;
        }
    }

    private final Context context;
    private IconValue icon = IconValue.SHUFFLE;
    private int sizeDp = 24;
    private int color = Color.BLACK;

    private MaterialDrawableBuilder(Context context) {
        this.context = context;
    }

    public static MaterialDrawableBuilder with(Context context) {
        return new MaterialDrawableBuilder(context);
    }

    public MaterialDrawableBuilder setIcon(IconValue icon) {
        this.icon = icon;
        return this;
    }

    public MaterialDrawableBuilder b(int sizeDp) {
        this.sizeDp = sizeDp;
        return this;
    }

    public MaterialDrawableBuilder d(int color) {
        this.color = color;
        return this;
    }

    public Drawable a() {
        final int size = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        final String glyph = icon.glyph;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        return new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                paint.setTextSize(Math.min(bounds.width(), bounds.height()));
                canvas.drawText(glyph, bounds.exactCenterX(), bounds.exactCenterY() - (paint.descent() + paint.ascent()) / 2, paint);
            }

            @Override
            public void setAlpha(int alpha) {
                paint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {
                paint.setColorFilter(colorFilter);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }

            @Override
            public int getIntrinsicWidth() {
                return size;
            }

            @Override
            public int getIntrinsicHeight() {
                return size;
            }
        };
    }
}
