/*
 * Draws an Android Drawable as a konfetti particle shape, tinted with the particle's paint color.
 */
package coloring.book.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import nl.dionsegijn.konfetti.models.Shape;

public class VectorShape implements Shape {

    private Drawable vectorDrawable;

    public VectorShape(Drawable drawable) {
        this.vectorDrawable = drawable;
    }

    /**
     * The size is truncated to whole pixels, so 12.7 draws a 12 by 12 square at the canvas origin.
     */
    @Override
    public void draw(Canvas canvas, Paint paint, float size) {
        int width = (int)size;
        int height = (int)size;
        vectorDrawable.setBounds(0, 0, width, height);
        DrawableCompat.setTint(vectorDrawable, paint.getColor());
        vectorDrawable.draw(canvas);
    }

}
