/*
 * Draws after the image view's own content, painting the stickers in list order so later ones
 * cover earlier ones. Hit testing runs in reverse, so the topmost sticker takes the touch. A
 * gesture runs as a small state machine: ACTION_DOWN sets mTouching and mMode from getHit,
 * ACTION_MOVE applies that mode, and ACTION_UP or ACTION_CANCEL resets both.
 * setSelectedHighlightView keeps each sticker's own selected flag in step with mSelected.
 */
package coloring.book.engine.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker layer over the picture: holds, draws and hit-tests the stickers. While touch is
 * enabled a touch takes hold of the sticker under it (the last added on top) and selects it; a
 * drag moves it, the corner handle scales and turns it, the delete handle deletes it, and a touch
 * outside every sticker applies the selected one.
 */
public class ImageViewDrawableOverlay extends ImageViewTouch2 {
    /**
     * Stacking order: index 0 is drawn first and lies at the bottom.
     */
    private final List<DrawableHighlightView> mOverlayViews = new ArrayList<>();
    /**
     * mSelected lasts across gestures, while mTouching lasts only from a down to its up or cancel.
     */
    private DrawableHighlightView mSelected;
    private DrawableHighlightView mTouching;
    private int mMode = DrawableHighlightView.NONE;
    /**
     * The previous event position, updated after every handled event so that each move gets the
     * delta since the last event.
     */
    private float mLastX;
    private float mLastY;

    public ImageViewDrawableOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHighlightView(DrawableHighlightView hv) {
        mOverlayViews.add(hv);
        invalidate();
    }

    public void removeHighlightView(DrawableHighlightView hv) {
        mOverlayViews.remove(hv);
        // Clearing the selection here stops a later touch outside every sticker from applying a
        // sticker that is no longer shown.
        if (mSelected == hv) {
            mSelected = null;
        }
        invalidate();
    }

    public void setSelectedHighlightView(DrawableHighlightView hv) {
        if (mSelected != null) {
            mSelected.setSelected(false);
        }
        mSelected = hv;
        if (hv != null) {
            hv.setSelected(true);
        }
        invalidate();
    }

    public int getHighlightCount() {
        return mOverlayViews.size();
    }

    public DrawableHighlightView getHighlightViewAt(int index) {
        return mOverlayViews.get(index);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOverlay(canvas);
    }

    @Override
    protected void drawOverlay(Canvas canvas) {
        for (DrawableHighlightView hv : mOverlayViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While touch is disabled, the view declines the gesture and no sticker state changes.
        if (!isTouchEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouching = null;
                mMode = DrawableHighlightView.NONE;
                for (int i = mOverlayViews.size() - 1; i >= 0; i--) {
                    DrawableHighlightView hv = mOverlayViews.get(i);
                    int hit = hv.getHit(x, y);
                    if (hit != DrawableHighlightView.NONE) {
                        mTouching = hv;
                        mMode = hit;
                        // Any hit, including one on the delete handle, selects that sticker first.
                        setSelectedHighlightView(hv);
                        if (hit == DrawableHighlightView.GROW) {
                            hv.startGrow(x, y);
                        }
                        break;
                    }
                }
                // A down that hits no sticker applies the selected one, and the selection itself
                // stays set.
                if (mTouching == null && mSelected != null) {
                    mSelected.apply();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // mTouching is set whenever mMode is MOVE or GROW, because ACTION_DOWN sets both
                // together.
                if (mMode == DrawableHighlightView.MOVE) {
                    mTouching.moveBy(x - mLastX, y - mLastY);
                } else if (mMode == DrawableHighlightView.GROW) {
                    mTouching.growTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Deletes only if the finger is still on the delete handle when it lifts, so
                // sliding off the handle cancels the delete.
                if (mMode == DrawableHighlightView.DELETE && mTouching.getHit(x, y) == DrawableHighlightView.DELETE) {
                    mTouching.delete();
                }
                mMode = DrawableHighlightView.NONE;
                mTouching = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                mMode = DrawableHighlightView.NONE;
                mTouching = null;
                break;
        }
        // Updated for every action, down included, so the first move is measured from the down
        // point.
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }
}
