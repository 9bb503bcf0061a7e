/*
 * Sizes the gallery tile as a square once the normal image measurement has run, and draws a frame
 * over the image while setSelected has switched it on. The frame width is fixed at six
 * density-independent pixels, and its colour is chosen at each draw from the kind that was last
 * stored.
 */
package coloring.book.engine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** A square picture of the gallery; a pressed one shows a frame, one colour per kind. */
public class SquareImageView extends AppCompatImageView {
    public static final int KIND_PROMO = 0;
    public static final int KIND_PICTURE = 1;

    private final Paint framePaint = new Paint();
    private boolean pressedFrame;
    private int pressedKind;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setSelected(int kind, boolean on) {
        pressedKind = kind;
        pressedFrame = on;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With an exact height the side is the smaller measured size, so the square fits both
        // ways. Otherwise the width decides, so a tile 300 wide in a wrap-content row becomes 300
        // by 300.
        int side = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? Math.min(getMeasuredWidth(), getMeasuredHeight()) : getMeasuredWidth();
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pressedFrame) {
            // Any kind other than KIND_PROMO, unknown values included, gets the second colour. The
            // stroke is centred on the view's edge, so half its width lies outside the view's
            // bounds.
            framePaint.setColor(pressedKind == KIND_PROMO ? 0xFFFF9800 : 0xFF2196F3);
            canvas.drawRect(0, 0, getWidth(), getHeight(), framePaint);
        }
    }
}
