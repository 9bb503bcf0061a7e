/*
 * Keeps the sticker as three parts: a rectangle in picture coordinates (mCropRect), a rotation
 * about its centre (mRotateMatrix), and a picture-to-view matrix (mMatrix). The full transform
 * applies the rotation first and then mMatrix; drawing, hit testing and handle placement all go
 * through it. Moves map view distances back through mMatrix alone, and growing measures the finger
 * against the centre in view coordinates. The owning view drives each gesture: getHit on touch
 * down, then moveBy, or startGrow followed by growTo, or delete, and apply on a touch elsewhere.
 */
package coloring.book.engine.sticker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.aviary.android.feather.library.graphics.drawable.FeatherDrawable;
import com.jalsanex.kids.coloring.book.R;

/**
 * One sticker on the overlay: its drawable in a rectangle of picture coordinates, turned about
 * the rectangle's centre. When selected it is drawn with its frame, the delete handle on the top
 * left corner and the scale-and-turn handle on the bottom right one.
 */
public class DrawableHighlightView {

    public interface OnDeleteClickListener {
        void onDeleteClick();
    }

    public interface OnFlipClickListener {
        void onFlipClick();
    }

    public interface OnApplyClickListener {
        void onApplyClick();
    }

    /**
     * The results of getHit, which the overlay also stores as its touch mode.
     */
    public static final int NONE = 0;
    public static final int MOVE = 1;
    public static final int GROW = 2;
    public static final int DELETE = 3;

    /**
     * Lower bound, in picture units, for each side while growing, so a sticker cannot shrink to
     * nothing.
     */
    private static final float MIN_SIZE = 16f;

    public String stickerName;
    /**
     * The rotation by mRotation about the rectangle's centre in picture coordinates, rebuilt by
     * updateRotateMatrix.
     */
    public Matrix mRotateMatrix = new Matrix();

    /**
     * The owning view: it is invalidated after changes and supplies resources and display density.
     */
    private final View mContext;
    private final boolean mWithHandles;
    private FeatherDrawable mContent;
    private final Drawable mDeleteHandle;
    private final Drawable mResizeHandle;
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Matrix mMatrix = new Matrix();
    private RectF mCropRect = new RectF();
    private float mRotation;
    private boolean mSelected;
    private boolean mScaleEnabled = true;
    private int mAlpha = 255;

    /**
     * Set by startGrow and read throughout growTo: the view-space distance and angle from the
     * centre to the finger, and the rotation and rectangle at that moment.
     */
    private float mGrowStartDistance;
    private float mGrowStartAngle;
    private float mGrowStartRotation;
    private RectF mGrowStartRect;

    private OnDeleteClickListener mDeleteClickListener;
    private OnFlipClickListener mFlipClickListener;
    private OnApplyClickListener mApplyClickListener;

    public DrawableHighlightView(View context, int styleId, FeatherDrawable content, boolean withHandles) {
        mContext = context;
        mContent = content;
        mWithHandles = withHandles;
        TypedArray a = context.getContext().obtainStyledAttributes(styleId, R.styleable.AviaryStickerHighlightView);
        // A handle may be missing from the style: drawHandle skips a null handle, and handleRadius
        // falls back to 24 dp.
        mDeleteHandle = a.getDrawable(R.styleable.AviaryStickerHighlightView_aviaryDeleteDrawable);
        mResizeHandle = a.getDrawable(R.styleable.AviaryStickerHighlightView_aviaryResizeDrawable);
        mFramePaint.setColor(a.getColor(R.styleable.AviaryStickerHighlightView_aviaryStrokeColor, 0xFFFFFFFF));
        a.recycle();
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /** Places the sticker: m maps picture to view coordinates, cropRect is in picture ones. */
    public void setup(Context context, Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        // Copies m and cropRect, so later changes to the caller's objects do not move the sticker.
        mMatrix = new Matrix(m);
        mCropRect = new RectF(cropRect);
        updateRotateMatrix();
    }

    public void setStickerName(String stickerName) {
        this.stickerName = stickerName;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        mScaleEnabled = scaleEnabled;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
        updateRotateMatrix();
    }

    public RectF getCropRectF() {
        // Returns the live rectangle, so changing it moves the sticker while mRotateMatrix keeps
        // the old pivot until updateRotateMatrix runs.
        return mCropRect;
    }

    public Matrix getRotationMatrix() {
        return mRotateMatrix;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
        mContext.invalidate();
    }

    public void changeContent(FeatherDrawable content) {
        mContent = content;
        mContext.invalidate();
    }

    public void dispose() {
        // With the listeners dropped, delete and apply do nothing afterwards.
        mDeleteClickListener = null;
        mFlipClickListener = null;
        mApplyClickListener = null;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mDeleteClickListener = listener;
    }

    public void setOnFlipClickListener(OnFlipClickListener listener) {
        mFlipClickListener = listener;
    }

    public void setOnApplyClickListener(OnApplyClickListener listener) {
        mApplyClickListener = listener;
    }

    void delete() {
        if (mDeleteClickListener != null) {
            mDeleteClickListener.onDeleteClick();
        }
    }

    void apply() {
        if (mApplyClickListener != null) {
            mApplyClickListener.onApplyClick();
        }
    }

    /**
     * Must run after every change to mCropRect or mRotation, because the pivot is the rectangle's
     * centre.
     */
    private void updateRotateMatrix() {
        mRotateMatrix.setRotate(mRotation, mCropRect.centerX(), mCropRect.centerY());
    }

    private Matrix getFullMatrix() {
        // postConcat puts mMatrix after the rotation, so the sticker turns in picture space before
        // it is mapped to the view.
        Matrix full = new Matrix(mRotateMatrix);
        full.postConcat(mMatrix);
        return full;
    }

    private float handleRadius() {
        // The touch radius of both handles is half the larger of the resize handle's width and 24
        // dp. A 40 px handle at density 2 gives max(40, 48)/2 = 24 px.
        int size = mResizeHandle != null ? mResizeHandle.getIntrinsicWidth() : 0;
        return Math.max(size, 24 * mContext.getResources().getDisplayMetrics().density) / 2f;
    }

    /** What a touch at (x, y), in view coordinates, takes hold of. */
    public int getHit(float x, float y) {
        // The left-top and right-bottom corners are mapped through the full transform, so the
        // handles are found where they are drawn, even on a turned sticker.
        float[] corners = {mCropRect.left, mCropRect.top, mCropRect.right, mCropRect.bottom};
        getFullMatrix().mapPoints(corners);
        float r = handleRadius();
        // Delete is tested before grow, so where both circles overlap on a tiny sticker the delete
        // handle wins. Handles count only while the sticker is selected.
        if (mSelected && Math.hypot(x - corners[0], y - corners[1]) <= r) {
            return DELETE;
        }
        if (mSelected && mScaleEnabled && Math.hypot(x - corners[2], y - corners[3]) <= r) {
            return GROW;
        }
        // Other points are mapped back into the unrotated rectangle, so a turned sticker is hit by
        // its real outline, not its bounding box.
        float[] point = {x, y};
        Matrix inverse = new Matrix();
        getFullMatrix().invert(inverse);
        inverse.mapPoints(point);
        return mCropRect.contains(point[0], point[1]) ? MOVE : NONE;
    }

    /** Moves the sticker by a distance in view coordinates. */
    public void moveBy(float dx, float dy) {
        float[] vector = {dx, dy};
        Matrix inverse = new Matrix();
        mMatrix.invert(inverse);
        // mapVectors ignores translation, so only the scale and turn of mMatrix convert the drag.
        // At a picture-to-view scale of 2, a 10 px drag moves the rectangle 5 picture units.
        inverse.mapVectors(vector);
        mCropRect.offset(vector[0], vector[1]);
        updateRotateMatrix();
        mContext.invalidate();
    }

    public void startGrow(float x, float y) {
        float[] center = centerInView();
        // The distance is at least 1, so growTo never divides by zero when the finger starts on
        // the centre.
        mGrowStartDistance = Math.max(1f, (float) Math.hypot(x - center[0], y - center[1]));
        mGrowStartAngle = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
        mGrowStartRotation = mRotation;
        mGrowStartRect = new RectF(mCropRect);
    }

    /** Scales the sticker about its centre and turns it as the handle follows (x, y). */
    public void growTo(float x, float y) {
        float[] center = centerInView();
        // The scale is the finger's current distance from the centre over its start distance.
        // Starting 100 px away and moving to 150 px turns a 60 by 40 rectangle into 90 by 60.
        float scale = (float) Math.hypot(x - center[0], y - center[1]) / mGrowStartDistance;
        float halfW = Math.max(MIN_SIZE, mGrowStartRect.width() * scale) / 2f;
        float halfH = Math.max(MIN_SIZE, mGrowStartRect.height() * scale) / 2f;
        // The centre stays in place, so the sticker grows and shrinks about it.
        float cx = mCropRect.centerX();
        float cy = mCropRect.centerY();
        mCropRect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        float angle = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
        // The turn is the change in the finger's angle around the centre, added to the rotation at
        // startGrow. A start angle of 0° and a rotation of 30°, with the finger now at 45°, give
        // 75°.
        setRotation(mGrowStartRotation + angle - mGrowStartAngle);
        mContext.invalidate();
    }

    private float[] centerInView() {
        float[] center = {mCropRect.centerX(), mCropRect.centerY()};
        mMatrix.mapPoints(center);
        return center;
    }

    public void draw(Canvas canvas) {
        if (mContent == null) {
            return;
        }
        canvas.save();
        canvas.concat(getFullMatrix());
        Rect bounds = new Rect();
        // The drawable's bounds are the rectangle rounded to whole picture units; the concatenated
        // matrix then maps them to the view.
        mCropRect.round(bounds);
        mContent.setBounds(bounds);
        mContent.setAlpha(mAlpha);
        mContent.draw(canvas);
        if (mSelected && mWithHandles) {
            // The frame and handles are drawn under the full transform, so they turn and scale
            // with the sticker, and so does the 2 dp stroke width.
            canvas.drawRect(mCropRect, mFramePaint);
            drawHandle(canvas, mDeleteHandle, mCropRect.left, mCropRect.top);
            drawHandle(canvas, mResizeHandle, mCropRect.right, mCropRect.bottom);
        }
        canvas.restore();
    }

    private void drawHandle(Canvas canvas, Drawable handle, float x, float y) {
        if (handle == null) {
            return;
        }
        // Each handle is centred on its corner at its intrinsic size, halved with integer
        // division.
        int w = handle.getIntrinsicWidth() / 2;
        int h = handle.getIntrinsicHeight() / 2;
        handle.setBounds((int) x - w, (int) y - h, (int) x + w, (int) y + h);
        handle.draw(canvas);
    }
}
