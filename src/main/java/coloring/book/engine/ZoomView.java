/*
 * Keeps one transform, made of zoom and pan (panX, panY), and applies it in dispatchDraw, so a
 * content point c appears at pan + c·zoom. Every change goes through setZoom, which clamps the pan
 * so the scaled picture's edges stay at or beyond the view's edges, and which reports the zoom to
 * the listener. dispatchTouchEvent splits touches into a pinch mode and a one-finger mode. Pinch
 * mode lasts until the last finger lifts or the gesture is cancelled. The one-finger mode pans and
 * forwards a relocated copy of each event to the children. smoothZoomTo animates the same three
 * values.
 */
package coloring.book.engine;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the picture and draws it zoomed and moved. Two fingers pinch to zoom (never below 1) and
 * move it; one finger reaches the children at their own coordinates and, while zoomed in, also
 * drags the picture. Until enableDispatch is called no touch reaches the children.
 */
public class ZoomView extends FrameLayout {

    public interface ZoomViewListener {
        void onZoomStarted(float zoom, float zoomx, float zoomy);

        void onZooming(float zoom, float zoomx, float zoomy);

        void onZoomEnded(float zoom, float zoomx, float zoomy);

        void onZoomChanged(float zoom);
    }

    /**
     * Upper bound for both pinch and smoothZoomTo; the lower bound of 1 is written inline at each
     * clamp.
     */
    private static final float MAX_ZOOM = 8f;

    private float zoom = 1f;
    private float panX;
    private float panY;
    private boolean dispatchEnabled;
    private ZoomViewListener listener;

    /**
     * True from the second finger down until ACTION_UP or ACTION_CANCEL; while it is true no event
     * reaches the children.
     */
    private boolean pinching;
    private float startDistance;
    private float startZoom;
    /**
     * The picture point under the pinch midpoint when the pinch began; each move pins it again
     * under the current midpoint.
     */
    private float contentX;
    private float contentY;
    private float lastX;
    private float lastY;
    /**
     * The pan when the one-finger gesture went down, used to map that gesture's later events for
     * the children.
     */
    private float downPanX;
    private float downPanY;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getZoom() {
        return zoom;
    }

    public void enableDispatch() {
        // Nothing switches this back off; before this call dispatchTouchEvent consumes every
        // event.
        dispatchEnabled = true;
    }

    public void setListener(ZoomViewListener listener) {
        this.listener = listener;
    }

    /** Animates to the zoom, keeping the picture point under (x, y) where it is if it can. */
    public void smoothZoomTo(final float targetZoom, float x, float y) {
        final float fromZoom = zoom;
        final float fromX = panX;
        final float fromY = panY;
        final float toZoom = Math.max(1f, Math.min(MAX_ZOOM, targetZoom));
        // Keeps the picture point under (x, y) fixed: that point is (x - panX)/zoom in content
        // units, and at toZoom it lands on x when the pan is x - content·toZoom. For example, zoom
        // 1, pan 0, x 100 and toZoom 2 give toX = -100, which lies inside the clamp range [-width,
        // 0] for any width of at least 100.
        final float toX = clampX(x - (x - panX) / zoom * toZoom, toZoom);
        final float toY = clampY(y - (y - panY) / zoom * toZoom, toZoom);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (Float) animation.getAnimatedValue();
                // Each frame interpolates the zoom and both pans linearly from their values at the
                // call, and setZoom clamps the intermediate pan against the intermediate zoom.
                setZoom(fromZoom + (toZoom - fromZoom) * t, fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
            }
        });
        animator.start();
    }

    private float clampX(float x, float z) {
        // The pan ranges from width·(1 - z) to 0. At 0 the picture's left edge is at the view's
        // left; at the lower bound its right edge meets the view's right. For z = 2 on a 500-wide
        // view, x is held in [-500, 0]; for z below 1, min yields 0.
        return Math.min(0f, Math.max(getWidth() - getWidth() * z, x));
    }

    private float clampY(float y, float z) {
        return Math.min(0f, Math.max(getHeight() - getHeight() * z, y));
    }

    private void setZoom(float newZoom, float newPanX, float newPanY) {
        // The zoom is stored unclamped, so callers keep it within [1, MAX_ZOOM]. The listener
        // hears every change, including each animation frame and each one-finger pan step.
        zoom = newZoom;
        panX = clampX(newPanX, newZoom);
        panY = clampY(newPanY, newZoom);
        invalidate();
        if (listener != null) {
            listener.onZoomChanged(zoom);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Translating before scaling keeps the pan in view pixels, so it is not multiplied by the
        // zoom.
        canvas.translate(panX, panY);
        canvas.scale(zoom, zoom);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!dispatchEnabled) {
            return true;
        }
        int action = ev.getActionMasked();
        // Only the step to exactly two fingers starts a pinch, so a third finger does not restart
        // it.
        if (action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2) {
            // A second finger starts a pinch; the child's one-finger gesture is cancelled.
            pinching = true;
            // The distance is at least 1, so later moves never divide by zero when both fingers
            // land on one point.
            startDistance = Math.max(1f, distance(ev));
            startZoom = zoom;
            float midX = (ev.getX(0) + ev.getX(1)) / 2f;
            float midY = (ev.getY(0) + ev.getY(1)) / 2f;
            contentX = (midX - panX) / zoom;
            contentY = (midY - panY) / zoom;
            // The cancel goes through the superclass without relocation, so it carries view
            // coordinates; it ends whatever gesture the children had begun.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            if (listener != null) listener.onZoomStarted(zoom, midX, midY);
            return true;
        }
        if (pinching) {
            if (action == MotionEvent.ACTION_MOVE && ev.getPointerCount() >= 2) {
                float midX = (ev.getX(0) + ev.getX(1)) / 2f;
                float midY = (ev.getY(0) + ev.getY(1)) / 2f;
                // The zoom scales with the finger spread relative to its start. A start zoom of
                // 1.5 with the fingers going from 200 to 300 px apart gives 2.25, which is then
                // clamped to [1, 8].
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, startZoom * distance(ev) / startDistance));
                // The pan puts contentX under the current midpoint, so moving both fingers
                // together also moves the picture.
                setZoom(newZoom, midX - contentX * newZoom, midY - contentY * newZoom);
                if (listener != null) listener.onZooming(zoom, midX, midY);
            } else if (action == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() == 2) {
                if (listener != null) listener.onZoomEnded(zoom, ev.getX(), ev.getY());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                pinching = false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            lastX = ev.getX();
            lastY = ev.getY();
            downPanX = panX;
            downPanY = panY;
        } else if (action == MotionEvent.ACTION_MOVE && zoom > 1f) {
            setZoom(zoom, panX + ev.getX() - lastX, panY + ev.getY() - lastY);
            lastX = ev.getX();
            lastY = ev.getY();
        }
        // The child gets the point of the picture under the finger as it was when the finger went
        // down, so a drag that moves the picture still reads as a move, not as a tap.
        MotionEvent child = MotionEvent.obtain(ev);
        // For example, a finger down at (300, 200) with pan (-100, -50) and zoom 2 gives the child
        // (200, 125). Later events keep using the down pan even after the drag has moved the
        // picture.
        child.setLocation((ev.getX() - downPanX) / zoom, (ev.getY() - downPanY) / zoom);
        boolean handled = super.dispatchTouchEvent(child);
        child.recycle();
        return handled;
    }

    private static float distance(MotionEvent ev) {
        // Uses pointer indices 0 and 1, the first two fingers in the event.
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
