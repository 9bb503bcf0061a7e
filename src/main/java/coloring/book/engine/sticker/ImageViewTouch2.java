package coloring.book.engine.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** The zoomable image view with touch that can be switched off, which saves what it shows. */
public class ImageViewTouch2 extends ImageViewTouch {
    private boolean touchEnabled;

    public ImageViewTouch2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /** Draws what lies over the picture (the stickers) onto a canvas in view coordinates. */
    protected void drawOverlay(Canvas canvas) {
    }

    /** Writes the picture with what lies over it, scaled from this view to the picture, as PNG. */
    public void saveToFile(Bitmap bitmap, File file) {
        Canvas canvas = new Canvas(bitmap);
        // Before the view is laid out its size is 0. The scale is skipped then, which avoids
        // dividing by zero.
        if (getWidth() > 0 && getHeight() > 0) {
            // View coordinates are scaled to the bitmap. For example, a 500px-wide view and a
            // 1000px bitmap give a factor of 2.
            canvas.scale(bitmap.getWidth() / (float) getWidth(), bitmap.getHeight() / (float) getHeight());
        }
        // The overlay is drawn into the bitmap passed in, so the caller's bitmap is changed as
        // well as saved.
        drawOverlay(canvas);
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // The stream is closed even if compress throws.
                out.close();
            }
        } catch (IOException e) {
            // An I/O error is only logged; the caller isn't told the file may be missing or
            // partial.
            e.printStackTrace();
        }
    }
}
