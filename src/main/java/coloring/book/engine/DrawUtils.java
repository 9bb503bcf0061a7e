package coloring.book.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

public class DrawUtils {

    /** The perceived brightness of a colour, 0 for black to 255 for white. */
    public static int brightness(int argb) {
        // The weights add up to 1000, so white gives exactly 255 and black 0.
        return (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
    }

    /** Scales src keeping its proportions so that it covers dst, centred; the rest is cut. */
    public static void convertSizeClip(Bitmap src, Bitmap dst) {
        // The larger factor makes both sides cover dst. For example, src 100x50 into 200x200 gives
        // scale 4, so 400x200, and 100 is cut from each side.
        float scale = Math.max(dst.getWidth() / (float) src.getWidth(), dst.getHeight() / (float) src.getHeight());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((dst.getWidth() - src.getWidth() * scale) / 2f, (dst.getHeight() - src.getHeight() * scale) / 2f);
        new Canvas(dst).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}
