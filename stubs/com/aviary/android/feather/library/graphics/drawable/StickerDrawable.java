// Stand-in for the Aviary sticker library (not served here): a small replacement with only the members the app calls.
package com.aviary.android.feather.library.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

import java.io.InputStream;

/** A sticker: the bitmap read from the stream, drawn into the drawable's bounds. */
public class StickerDrawable extends FeatherDrawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private boolean dropShadow;

    public StickerDrawable(Resources resources, InputStream stream, String name, String type) {
        bitmap = BitmapFactory.decodeStream(stream);
    }

    public void setAntiAlias(boolean antiAlias) {
        paint.setAntiAlias(antiAlias);
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    public int getBitmapWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public float getCurrentWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public float getCurrentHeight() {
        return getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (dropShadow) {
            paint.setShadowLayer(4, 2, 2, 0x80000000);
        }
        canvas.drawBitmap(bitmap, null, bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
