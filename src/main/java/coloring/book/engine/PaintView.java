/*
 * Shows a coloring page that can be filled by tapping closed regions and drawn on with freehand
 * brush strokes, and keeps both kinds of change undoable. loadFromBitmap turns a source picture
 * into an outline bitmap and a byte mask of fillable pixels, kept with the painted pixels in one
 * State that is swapped under this object's lock; onSizeChanged must have stored the view size
 * first, because that size becomes the page size. Taps run FloodFill over the State arrays and are
 * logged as PaintPoint entries, while strokes collect into MagicPathes groups that are baked into
 * an off-screen layer. Each PaintPoint and group is stamped from one increasing counter, and undo
 * and redo compare these stamps to choose which history to step. drawArt layers fills, outline, an
 * optional background image, the stroke layer and the live stroke, both for onDraw and for the
 * save methods.
 */
package coloring.book.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import obtevia.ObteViaEvent;

import com.jalsanex.kids.coloring.book.R;
import com.smsbackupandroid.lib.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import sage.GameEngine;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class PaintView extends AppCompatImageView {

    /**
     * In MODE_FILL a tap fills a region and in MODE_STROKE a drag draws, but onTouchEvent still
     * routes touches to the tap path in either mode while zoomed past 1.
     */
    public static final int MODE_FILL = 0;
    public static final int MODE_STROKE = 1;

    /**
     * 0xE0 is 224. A pixel whose darkness (255 - brightness) is below it counts as fillable:
     * brightness 40 gives 215 and is fillable, while brightness 20 gives 235 and is outline.
     */
    private static final int ALPHA_THRESHOLD = 0xE0;

    private ZoomView zoomView;
    private Context context;
    private LifecycleListener lifecycleListener;
    /**
     * Placement of bmp inside the view; it is recomputed only when drawArt rebuilds the stroke
     * layer.
     */
    private Matrix matrix;
    private Matrix loadMatrix = new Matrix();
    private float loadScale = 1;

    /**
     * bmp is the optional background image read from imagePath. bmpLayer holds baked brush strokes
     * at view size and is recreated by drawArt whenever it has been set to null.
     */
    private Bitmap bmp;
    private Bitmap bmpLayer;

    private int mode = MODE_FILL;

    private String imagePath;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initMagicPaint();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initMagicPaint();
    }

    public void setGameEngine(GameEngine gameEngine) {
        this.gameEngine = gameEngine;
    }

    private GameEngine gameEngine;

    private int brushNumber = 0;

    /**
     * Pre-increments, so the first stamp is 1 and stamps rise strictly; undo and redo depend on
     * this order and use -1 or Long.MAX_VALUE to mean no entry.
     */
    private long getCurrentOp() {
        currentOp++;
        return currentOp;
    }

    /**
     * Dropping the layer makes the next drawArt recreate it, and needLoadBitmap makes that same
     * pass reload bmp from the new path and recompute its matrix.
     */
    public void setImagePath(String path) {
        imagePath = path;
        if (bmpLayer != null) {
            if (!bmpLayer.isRecycled()) {
                bmpLayer.recycle();
            }
            bmpLayer = null;
        }

        needLoadBitmap = true;
        invalidate();
    }

    public void setMode(int mode) {
        Log.d("AAA", "mode = " + mode);
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public MagicPaint getLastPaint() {
        return getLastMagicPathes().paint;

    }

    public List<SerializablePath> getLastPathes() {
        return getLastMagicPathes().pathes;
    }

    /**
     * Never fails on an empty list: initDefaultPaint first adds a group with an 8 px pencil-colour
     * stroke paint, which also clears both redo lists.
     */
    public MagicPathes getLastMagicPathes() {
        if (magicPathes.size() == 0) {
            initDefaultPaint();
        }
        return magicPathes.get(magicPathes.size() - 1);
    }

    /**
     * Clears strokes and both redo lists; fill points in points are kept.
     */
    public void clearMagicPathes() {
        magicPathes.clear();
        redoPoints.clear();
        redoMagicPathes.clear();
        invalidate();
    }

    /**
     * A non-empty group counts only at index 1 or later; otherwise undo is reported active just
     * when fill points exist.
     */
    public boolean isUndoActive() {
        int last = 0;

        for (int i = magicPathes.size() - 1; i >= 0; i--) {
            if (magicPathes.get(i).pathes.size() != 0) {
                last = i;
                break;
            }
        }
        return last > 0 || points.size() != 0;
    }

    public boolean isRedoActive() {
        return redoMagicPathes.size() != 0 || redoPoints.size() != 0;
    }

    /**
     * Undoes whichever kind of action is newest by comparing the largest stamp among non-empty
     * stroke groups with the largest among fill points. For example, a group stamped 7 and a fill
     * stamped 9 undoes the fill. With both histories empty both values stay -1, and undoFill
     * returns at once.
     */
    public void undo(Context context) {
        long lastPathOp = -1;
        long lastPointOp = -1;

        for (int i = 0; i < magicPathes.size(); i++) {
            if (lastPathOp < magicPathes.get(i).currentOp && magicPathes.get(i).pathes.size() > 0) {
                lastPathOp = magicPathes.get(i).currentOp;
            }
        }
        for (int i = 0; i < points.size(); i++) {
            if (lastPointOp < points.get(i).currentOp) {
                lastPointOp = points.get(i).currentOp;
            }
        }

        if (lastPathOp > lastPointOp) {
            undoMagicPath();
        } else {
            undoFill(context);
        }
    }

    /**
     * Chooses the stroke redo when the smallest stamp among non-empty redo groups is below the
     * smallest among redo points. An empty list leaves Long.MAX_VALUE, so if only redo points
     * exist the call goes to redoFill, and if both lists are empty redoFill returns at once.
     */
    public void redo(Context context) {
        long firstPathOp = Long.MAX_VALUE;
        long firstPointOp = Long.MAX_VALUE;

        for (int i = 0; i < redoMagicPathes.size(); i++) {
            if (firstPathOp > redoMagicPathes.get(i).currentOp && redoMagicPathes.get(i).pathes.size() > 0) {
                firstPathOp = redoMagicPathes.get(i).currentOp;
            }
        }
        for (int i = 0; i < redoPoints.size(); i++) {
            if (firstPointOp > redoPoints.get(i).currentOp) {
                firstPointOp = redoPoints.get(i).currentOp;
            }
        }

        if (firstPathOp < firstPointOp) {
            redoMagicPath();
        } else {
            redoFill(context);
        }
    }

    /**
     * Trailing empty groups, such as the one appended after each stroke, are discarded before the
     * newest drawn group moves to the redo list. A new empty group copying current's paint is then
     * appended so that further strokes have a target. The layer is dropped and needRedraw set
     * because baked strokes cannot be removed one at a time; drawArt rebuilds the layer from the
     * remaining groups.
     */
    public void undoMagicPath() {
        if (magicPathes.size() == 0) {
            return;
        }
        while (magicPathes.size() != 0 && magicPathes.get(magicPathes.size() - 1).pathes.size() == 0) {
            magicPathes.remove(magicPathes.size() - 1);
        }

        if (magicPathes.size() != 0) {
            redoMagicPathes.add(magicPathes.remove(magicPathes.size() - 1));
        }

        magicPathes.add(current.createPaintCopy(getCurrentOp()));

        if (bmpLayer != null) {
            if (!bmpLayer.isRecycled()) {
                bmpLayer.recycle();
            }
            bmpLayer = null;
        }
        needRedraw = true;
        invalidate();
    }

    /**
     * Reverses a fill by filling again at the same point with the colour and glitter recorded
     * before it. The five-argument paint logs no new point, so the two lists change only here.
     */
    public void undoFill(Context context) {
        if (points.size() == 0) {
            return;
        }
        PaintPoint p = points.remove(points.size() - 1);
        paint(context, p.paintPointX, p.paintPointY, p.oldColor, p.oldGlitter);
        redoPoints.add(p);
    }

    /**
     * Re-applies the recorded new colour and glitter at the same point and returns the entry to
     * points.
     */
    public void redoFill(Context context) {
        if (redoPoints.size() == 0) {
            return;
        }
        PaintPoint p = redoPoints.remove(redoPoints.size() - 1);
        paint(context, p.paintPointX, p.paintPointY, p.newColor, p.newGlitter);
        points.add(p);
    }

    /**
     * Restores the most recently undone group; as in undoMagicPath, the layer is discarded so that
     * drawArt replays every group.
     */
    public void redoMagicPath() {
        if (redoMagicPathes.size() == 0) {
            return;
        }
        magicPathes.add(redoMagicPathes.remove(redoMagicPathes.size() - 1));
        if (bmpLayer != null) {
            if (!bmpLayer.isRecycled()) {
                bmpLayer.recycle();
            }
            bmpLayer = null;
        }
        needRedraw = true;
        invalidate();
    }

    public ZoomView getZoomView() {
        return zoomView;
    }

    public void setZoomView(ZoomView zoomView) {
        this.zoomView = zoomView;
    }

    public PaintView(Context context) {
        this(context, null);
        initMagicPaint();
    }

    /**
     * Last point reached by the stroke in progress, in view coordinates.
     */
    private float mX, mY;
    /**
     * Supplies the paint copied into the empty group that undoMagicPath appends; setMagicPaint
     * replaces it.
     */
    private MagicPathes current = new MagicPathes(0);

    /**
     * Filled between startAddMagicPathes and finishAddMagicPathes, then becomes magicPathes
     * itself.
     */
    private List<MagicPathes> loadedMagicPathes = new ArrayList<>();
    private List<MagicPathes> magicPathes = new ArrayList<>();

    private List<MagicPathes> redoMagicPathes = new ArrayList<>();

    private boolean needRedraw = false;
    private boolean needLoadBitmap = false;

    /**
     * Minimum movement in pixels along either axis before touch_move adds a segment.
     */
    private static final float TOUCH_TOLERANCE = 4;

    /**
     * Any new stroke clears both redo lists. currentPath lets drawArt show the stroke before
     * touch_up bakes it.
     */
    private void touch_start(float x, float y) {
        SerializablePath path = new SerializablePath();
        path.moveTo(x, y);
        getLastPathes().add(path);
        redoPoints.clear();
        redoMagicPathes.clear();
        mX = x;
        mY = y;
        currentPath = path;
    }

    /**
     * Smooths the stroke by using the previous point as the curve's control point and the midpoint
     * as its end. Moving from (10,10) to (16,12) gives dx 6, so quadTo(10,10,13,11) is added and
     * (16,12) becomes the last point; smaller moves add nothing but still clear redo.
     */
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);

        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            getLastPathes().get(getLastPathes().size() - 1).quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
        redoPoints.clear();
        redoMagicPathes.clear();
    }

    /**
     * Ends the path at the last accepted point and draws it once into the layer with every paint
     * of the last group, so later frames show it from bmpLayer. Any exception, for example
     * canvasLayer still being null before the first draw, skips the rest of the block and leaves
     * currentPath set; the listener is told in either case.
     */
    private void touch_up() {
        try {
            getLastPathes().get(getLastPathes().size() - 1).lineTo(mX, mY);
            redoPoints.clear();
            redoMagicPathes.clear();

            MagicPathes mp = magicPathes.get(magicPathes.size() - 1);
            for (int k = 0; k < mp.paint.magicPaint.size(); k++) {
                canvasLayer.drawPath(mp.pathes.get(mp.pathes.size() - 1), mp.paint.magicPaint.get(k));
                Log.d("magic", "draw: touch up draw");
            }
            currentPath = null;
        } catch (Exception e) {
        }

        if (onPaintReady != null) {
            onPaintReady.onFill(mX, mY, color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // zoomView must be set before touches arrive, because getZoom is called on every event.
        Log.d("Zoom", "zoom = " + zoomView.getZoom());

        // While zoomed beyond 1.0001, strokes are never drawn and touches take the tap path even
        // in MODE_STROKE.
        if (mode == MODE_FILL || zoomView.getZoom() > 1.0001) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int i = (int) event.getX();
                int j = (int) event.getY();

                Log.d("AAA", "touchX = " + touchX + " currentX = " + event.getX() + " difX = " + Math.abs(touchX - event.getX()) +
                        "touchY = " + touchY + " currentY = " + event.getY() + " difY = " + Math.abs(touchY - event.getY()));
                // Fills only when the finger lifted within 20 px of where it went down on both
                // axes. Down at (100,100) and up at (115,90) fills; up at (125,100) does not. View
                // coordinates are used directly as pixel indices.
                if (Math.abs(touchX - event.getX()) < 20 &&
                        Math.abs(touchY - event.getY()) < 20) {
                    redoPoints.clear();
                    redoMagicPathes.clear();
                    paint(context,  i, j);
                }

                // Called on every lift, including those that moved too far to fill.
                if (onPaintReady != null) {
                    onPaintReady.onFill(touchX, touchY, color);
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
        } else {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Starts a path when the last group has none yet, for example when the DOWN
                    // went through the tap branch.
                    if (getLastPathes().size() == 0) {
                        touch_start(x, y);
                    } else {
                        touch_move(x, y);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();

                    invalidate();

                    // Each finished stroke closes its group: a copy with the same paint and a new
                    // stamp is appended, so undo removes one stroke at a time.
                    MagicPathes mp = magicPathes.get(magicPathes.size() - 1);
                    magicPathes.add(mp.createPaintCopy(getCurrentOp()));

                    break;
            }
        }
        return true;
    }

    /**
     * Starts a new group with its own stamp for the given paint and makes it current, so earlier
     * strokes keep their old paint.
     */
    public void setMagicPaint(MagicPaint paint) {
        current = new MagicPathes(getCurrentOp());
        magicPathes.add(current);
        magicPathes.get(magicPathes.size() - 1).paint = paint;
        magicPathes.get(magicPathes.size() - 1).color = paint.color;
        redoPoints.clear();
        redoMagicPathes.clear();
    }

    /**
     * Both current and the last group get the number; after setMagicPaint they are the same
     * object.
     */
    public void setBrushNumber(int brushNumber) {
        this.brushNumber = brushNumber;
        current.brushNumber = brushNumber;

        getLastMagicPathes().brushNumber = brushNumber;
        redoPoints.clear();
        redoMagicPathes.clear();
    }

    public int getBrushNumber() {
        return brushNumber;
    }

    /**
     * Creates a group only when none exists, then adds a stroke paint to the last group's paint
     * list.
     */
    private void initDefaultPaint() {
        if (magicPathes.size() == 0) {
            magicPathes.add(new MagicPathes(getCurrentOp()));
        }
        Paint p = new Paint();
        p.setStrokeWidth(8);
        p.setColor(getResources().getColor(R.color.pencilColor));
        p.setStyle(Paint.Style.STROKE);
        magicPathes.get(magicPathes.size() - 1).paint.magicPaint.add(p);
        redoPoints.clear();
        redoMagicPathes.clear();
    }

    public int getPaintColor() {
        return color;
    }

    private Canvas canvasLayer;
    private SerializablePath currentPath;
    private Paint paint = new Paint();

    /**
     * Switches the view to a software layer and starts with the pencil colour.
     */
    private void initMagicPaint() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        color = getResources().getColor(R.color.pencilColor);
    }

    public synchronized void setLifecycleListener(LifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
    }

    public interface LifecycleListener {
        void onPreparedToLoad();
    }

    public interface OnPaintReady {
        void paintReady();

        void onFill(float x, float y, int color);
    }

    /**
     * Replaced whole by loadFromBitmap and setState; readers take the lock so that onDraw never
     * sees a half-built page.
     */
    private State state = new State();

    private OnPaintReady onPaintReady;

    /**
     * Returns the State as an opaque Object; setState casts it back, so passing anything else
     * throws ClassCastException.
     */
    public synchronized Object getState() {
        return state;
    }

    public synchronized void setState(Object state) {
        this.state = (State) state;
    }

    /**
     * Needs the page size from onSizeChanged, because with width or height still 0
     * Bitmap.createBitmap throws. The heavy work builds a private State outside the lock, and only
     * the final swap is synchronized. Progress reports 10 after scaling and 1 per chunk, 100 in
     * total, then sends message 2 once the new state is live. The passed bitmap is recycled and
     * must not be used afterwards.
     */
    public void loadFromBitmap(Bitmap bitmap, Handler progressHandler) {
        // Remember last painted
        State newState = new State();
        int width;
        int height;
        synchronized (this) {
            width = state.width;
            height = state.height;
            newState.color = state.color;
            newState.glitter = state.glitter;
            newState.width = width;
            newState.height = height;
        }
        final int size = width * height;

        // Scale bitmap to fill screen
        Bitmap adjusted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap.getHeight() != bitmap.getWidth()) {
            // Scale proportionally
            Canvas canvas = new Canvas(adjusted);
            canvas.drawColor(Color.WHITE);

            loadMatrix = new Matrix();
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // Fits the width and centres vertically: an 800x600 source on a 1080x1920 page scales
            // by 1.35 to 1080x810, giving cx 0 and cy (1920-810)/2 = 555, and the rest stays
            // white.
            loadScale = width / w;
            loadMatrix.preScale(loadScale, loadScale);

            int cx = (int) ((width - w * loadScale) / 2);
            int cy = (int) ((height - h * loadScale) / 2);
            loadMatrix.postTranslate(cx, cy);

            canvas.drawBitmap(bitmap, loadMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        } else {
            // Scale with saving proportions, cutting
            DrawUtils.convertSizeClip(bitmap, adjusted);
        }
        Progress.sendIncrementProgress(progressHandler, 10);

        // Prepare outline bitmap
        newState.outlineBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newState.paintMask = new byte[size];

        int[] pixels = new int[size];
        adjusted.getPixels(pixels, 0, width, 0, 0, width, height);
        // Process the pixels in 90 chunks, reporting progress after each
        for (int chunk = 0; chunk < 90; chunk++) {
            // Chunk bounds split size evenly: with size 900, chunk 0 covers indexes 0 to 9 and
            // chunk 89 ends exactly at 900.
            int p = chunk * size / 90;
            int j = (chunk + 1) * size / 90;
            for (; p < j; p++) {
                int v = DrawUtils.brightness(pixels[p]);
                // Darkness becomes the outline alpha, so black lines stay opaque and white turns
                // transparent; pixels darker than ALPHA_THRESHOLD are outside the fillable mask.
                int b = 255 - v;
                newState.paintMask[p] = (byte) ((b < ALPHA_THRESHOLD) ? 1 : 0);
                // Outline pixels are pure black with alpha b, so brightness 200 gives alpha 55, a
                // faint grey over the fills.
                pixels[p] = b << 24;
            }
            Progress.sendIncrementProgress(progressHandler, 1);
        }
        newState.outlineBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        recycleBitmap(adjusted);
        recycleBitmap(bitmap);

        // Prepare painted bitmap
        newState.paintedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        newState.paintedBitmap.eraseColor(Color.WHITE);
        newState.workingMask = new byte[size];
        newState.pixels = new int[size];
        newState.markPixels = new int[size];
        newState.clearPixels = new int[size];
        newState.markGlitterPixels = new int[size];
        // 0xFFFFFFFF is opaque white. markPixels entries still white count as unfilled in the
        // completion check in paint.
        Arrays.fill(newState.pixels, 0xFFFFFFFF);
        Arrays.fill(newState.markPixels, 0xFFFFFFFF);
        Arrays.fill(newState.clearPixels, 0xFFFFFFFF);
        Arrays.fill(newState.markGlitterPixels, 0xFFFFFFFF);

        // Replace state
        State oldState;
        synchronized (this) {
            oldState = state;
            state = newState;
        }

        // Recycle last bitmaps, which onDraw no longer reaches
        recycleBitmap(oldState.outlineBitmap);
        recycleBitmap(oldState.paintedBitmap);
        progressHandler.sendEmptyMessage(2);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Draws a copy of the fills with drawArt over it, so the outline, background image and strokes
     * are included, then writes it as PNG; the live bitmap is left unchanged. paintedBitmap exists
     * only after loadFromBitmap, so this needs a loaded page.
     */
    public void saveToFile(File imageFile) {
        synchronized (this) {
            Bitmap bmp = state.paintedBitmap.copy(state.paintedBitmap.getConfig(), true);
            if (bmp != null) {
                drawArt(new Canvas(bmp));
                saveFile(imageFile, bmp);
                bmp.recycle();
            }
        }
    }

    /**
     * The caller owns the returned copy and must recycle it; the result is null when the copy
     * could not be made.
     */
    public Bitmap saveToBitmap() {
        Bitmap bmp;
        synchronized (this) {
            bmp = state.paintedBitmap.copy(state.paintedBitmap.getConfig(), true);
            if (bmp != null) {
                drawArt(new Canvas(bmp));
            }
        }
        return bmp;
    }

    /**
     * Loading strokes takes three steps: startAddMagicPathes, one addMagicPathes per saved group,
     * then finishAddMagicPathes.
     */
    public void startAddMagicPathes() {
        loadedMagicPathes.clear();
    }

    /**
     * Each group gets a fresh stamp and a paint built by a PreviewView for the brush and colour,
     * in the same way setPaintColor builds paints; empty path lists are skipped.
     */
    public void addMagicPathes(int color, int brushNumber, List<SerializablePath> pathes) {
        for (int i = 0; i < pathes.size(); i++) {
            pathes.get(i).loadPathPointsAsQuadTo();
        }
        if (pathes.size() > 0) {
            PreviewView previewView = new PreviewView(context);
            previewView.setBrushAndColor(brushNumber, color);

            MagicPathes tmp = new MagicPathes(getCurrentOp());
            tmp.pathes.addAll(pathes);
            tmp.paint = previewView.getMagicPaint();
            tmp.brushNumber = brushNumber;
            tmp.color = color;
            loadedMagicPathes.add(tmp);
        }
    }

    /**
     * After this assignment magicPathes and loadedMagicPathes are the same list, so a later
     * startAddMagicPathes also clears the shown strokes. The layer is dropped and needRedraw set
     * so that drawArt draws the loaded groups.
     */
    public void finishAddMagicPathes() {
        magicPathes = loadedMagicPathes;

        for (int i = 0; i < magicPathes.size(); i++) {
            if (magicPathes.get(i).pathes.size() == 0) {
                magicPathes.remove(i);
                i--;
            }
        }

        currentPath = null;

        if (bmpLayer != null) {
            if (!bmpLayer.isRecycled()) {
                bmpLayer.recycle();
            }
            bmpLayer = null;
        }
        needRedraw = true;
        invalidate();
    }

    /**
     * For each group the stroke file holds three objects in order: the path list, the brush number
     * and the colour, the last two as boxed Integers. There is no count, so a reader reads triples
     * until the end of the stream. The fill file has one line per fill in the form
     * x;y;color;glitter, with the colour as a signed decimal int, for example 12;40;-65536;false.
     */
    public void saveToFile(File imageFile, File ptsFile, File ptsMagicFile) {
        synchronized (this) {
            Bitmap bmp = state.paintedBitmap.copy(state.paintedBitmap.getConfig(), true);
            if (bmp != null) {
                drawArt(new Canvas(bmp));
                saveFile(imageFile, bmp);
                bmp.recycle();
            }
            if (ptsMagicFile != null) {
                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(ptsMagicFile))) {
                    for (int i = 0; i < magicPathes.size(); i++) {
                        oos.writeObject(magicPathes.get(i).pathes);
                        oos.writeObject(magicPathes.get(i).brushNumber);
                        oos.writeObject(magicPathes.get(i).color);
                    }
                    oos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try (FileWriter fw = new FileWriter(ptsFile)) {
                for (int i = 0; i < points.size(); i++) {
                    fw.write(points.get(i).paintPointX + ";" +
                            points.get(i).paintPointY + ";" +
                            points.get(i).newColor + ";" +
                            points.get(i).newGlitter + "\n");
                }
                fw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the same two files as the three-argument saveToFile, but returns the composed bitmap
     * to the caller instead of writing it out.
     */
    public Bitmap saveToBitmap(File ptsFile, File ptsMagicFile) {
        Bitmap bmp;
        synchronized (this) {
            bmp = state.paintedBitmap.copy(state.paintedBitmap.getConfig(), true);
            if (bmp != null) {
                drawArt(new Canvas(bmp));
            }
            if (ptsMagicFile != null) {
                try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(ptsMagicFile))) {
                    for (int i = 0; i < magicPathes.size(); i++) {
                        oos.writeObject(magicPathes.get(i).pathes);
                        oos.writeObject(magicPathes.get(i).brushNumber);
                        oos.writeObject(magicPathes.get(i).color);
                    }
                    oos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The preview folder does not exist before the first save.
            ptsFile.getParentFile().mkdirs();
            try (FileWriter fw = new FileWriter(ptsFile)) {
                for (int i = 0; i < points.size(); i++) {
                    fw.write(points.get(i).paintPointX + ";" +
                            points.get(i).paintPointY + ";" +
                            points.get(i).newColor + ";" +
                            points.get(i).newGlitter + "\n");
                }
                fw.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * PNG is lossless, so the quality value 90 has no effect; the parent folder is created first.
     */
    public void saveFile(File imageFile, Bitmap bmp) {
        imageFile.getParentFile().mkdirs();
        try (OutputStream fos = new FileOutputStream(imageFile)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True once loadFromBitmap has installed a page.
     */
    public synchronized boolean isInitialized() {
        return state.paintedBitmap != null;
    }

    private int color;

    /**
     * Through state, the colour applies to later fills. In stroke mode a new stroke group is also
     * started, with a brush paint built from the current brush number and this colour, which
     * clears both redo lists.
     */
    public synchronized void setPaintColor(int color, boolean glitter) {
        state.color = color;
        state.glitter = glitter;
        paint.setColor(color);
        this.color = color;

        if (mode == MODE_STROKE) {
            PreviewView previewView = new PreviewView(context);
            previewView.setBrush(brushNumber);
            previewView.setColor(color);
            setMagicPaint(previewView.getMagicPaint());
            setBrushNumber(previewView.getBrush());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this) {
            // Only the first non-zero size is kept, so later size changes leave the page size as
            // it is; the listener is told once that loading can begin.
            if (state.width == 0 || state.height == 0) {
                state.width = w;
                state.height = h;
                Log.d("ColoringBook", "state.width = " + state.width + " state.height = " + state.height);
                if (lifecycleListener != null) {
                    lifecycleListener.onPreparedToLoad();
                }
            }
        }
    }

    /**
     * Replaces any earlier image, recycling it first; does nothing when no path is set.
     */
    private void loadBitmap() {
        if (imagePath != null) {
            if (bmp != null) {
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                bmp = null;
            }
            bmp = Utils.getThumbnailFromPath(imagePath, getWidth(), getHeight());
        }
    }

    /**
     * Layers from bottom to top: fills, outline, background image, baked strokes, then the stroke
     * in progress. The save methods also call this with a canvas over a copy, and that call can
     * create or rebuild the shared layer too. The layer is sized to the view, so the view must
     * already be laid out.
     */
    public void drawArt(Canvas canvas) {
        if (state.paintedBitmap != null) {
            canvas.drawBitmap(state.paintedBitmap, 0, 0, paint);
        }
        if (state.outlineBitmap != null) {
            canvas.drawBitmap(state.outlineBitmap, 0, 0, paint);
        }
        if (bmpLayer == null) {
            bmpLayer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            canvasLayer = new Canvas(bmpLayer);

            if (imagePath != null) {
                if (needLoadBitmap) {
                    loadBitmap();
                    needLoadBitmap = false;
                }


                matrix = new Matrix();

                int cx, cy;
                // Covers the view using the larger ratio, then clamps it: an image wider than the
                // view is never enlarged and a narrower one is never shrunk. On 1080x1920, a
                // 540x960 image scales by 2 and fills the view exactly; a 2000x1000 image gets
                // 1.92, clamped to 1, and is centred at cx -460, cy 460.
                double scaleX = getWidth() * 1. / bmp.getWidth();
                double scaleY = getHeight() * 1. / bmp.getHeight();
                float scale = (float) Math.max(scaleX, scaleY);

                if (bmp.getWidth() > getWidth()) {
                    scale = Math.min(scale, 1);
                } else {
                    scale = Math.max(scale, 1);
                }

                cx = (int) ((getWidth() - bmp.getWidth() * scale) / 2);
                cy = (int) ((getHeight() - bmp.getHeight() * scale) / 2);

                matrix.preScale(scale, scale);
                matrix.postTranslate(cx, cy);
            }
        }
        if (bmp != null) {
            canvas.drawBitmap(bmp, matrix, null);
        }
        // Set by undo, redo and loading after the layer was dropped; every group is replayed into
        // the new empty layer with each of its paints.
        if (needRedraw) {
            Log.d("magic", "draw: need redraw");

            for (int k = 0; k < magicPathes.size(); k++) {
                MagicPathes mp = magicPathes.get(k);

                Log.d("AAA", "finishAddMagicPathes needRedraw tag = " + mp.tag);

                for (int i = 0; i < mp.pathes.size(); i++) {

                    Log.d("magic", "draw: drawPath");
                    for (int j = 0; j < mp.paint.magicPaint.size(); j++) {
                        Log.d("magic", "draw: --with paint");
                        canvasLayer.drawPath(mp.pathes.get(i), mp.paint.magicPaint.get(j));
                    }
                }
            }
            Log.d("magic", "draw: finish redraw");
            needRedraw = false;
        }

        canvas.drawBitmap(bmpLayer, new Matrix(), null);
        if (!needRedraw && magicPathes.size() != 0) {

            if (currentPath != null) {
                MagicPathes mp = magicPathes.get(magicPathes.size() - 1);

                for (int j = 0; j < mp.paint.magicPaint.size(); j++) {
                    // Normal brushes draw the live path only on the output canvas and leave the
                    // layer to touch_up; with brush -1 the live path goes straight into the layer
                    // on each draw.
                    if (brushNumber != -1) {
                        canvas.drawPath(currentPath, mp.paint.magicPaint.get(j));
                        Log.d("AAA", "draw: currentPath with Paint");
                    } else {
                        canvasLayer.drawPath(currentPath, mp.paint.magicPaint.get(j));

                        Log.d("magic", "draw: drawPath with Paint erase");
                        Log.d("AAA", "finishAddMagicPathes tag = " + mp.tag);
                    }
                }
            }

        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        drawArt(canvas);
    }

    /**
     * The per-pixel arrays are row-major with width*height entries, indexed x + y*width. paint
     * reads clearPixels as a pixel's colour before a fill and treats a non-white markGlitterPixels
     * entry as glitter; pixels is what gets copied into paintedBitmap.
     */
    private static class State {
        private int[] clearPixels;
        private byte[] paintMask;
        private byte[] workingMask;
        private int[] pixels;
        private int[] markPixels;
        private int[] markGlitterPixels;
        private Bitmap outlineBitmap;
        private Bitmap paintedBitmap;
        private int width;
        private int height;
        private int color;
        private boolean glitter = false;
    }

    /**
     * Where the current tap went down; onTouchEvent compares it with the lift point.
     */
    private float touchX = 0;
    private float touchY = 0;

    /**
     * Set at the first completion so the win sound plays only once; never reset in this class.
     */
    private boolean paintAlreadyReady = false;

    /**
     * Fills with the current colour and logs a PaintPoint with a new stamp, but only if the point
     * passed the bounds check; refused points are not logged.
     */
    private void paint(Context context, int paintPointX, int paintPointY) {
        int usedColor;
        boolean usedGlitter;
        synchronized (this) {
            usedColor = state.color;
            usedGlitter = state.glitter;
            PaintResult result = paint(context, paintPointX, paintPointY, usedColor, usedGlitter);
            if (result.xyInside) {
                PaintPoint paintPoint = new PaintPoint(paintPointX, paintPointY, result, usedColor, usedGlitter, getCurrentOp());
                points.add(paintPoint);
            }
        }
    }

    /**
     * Fill history used by undo and by the fill file; redoPoints holds undone fills.
     */
    private List<PaintPoint> points = new ArrayList<>();
    private List<PaintPoint> redoPoints = new ArrayList<>();

    private long currentOp = 0;

    /**
     * Also makes the replayed colour and glitter the current ones, so after loadPts the last
     * loaded colour stays selected.
     */
    private synchronized void paintPoints(Context context, int paintPointX, int paintPointY, int usedColor, boolean usedGlitter) {
        state.color = usedColor;
        state.glitter = usedGlitter;
        PaintResult result = paint(context, paintPointX, paintPointY, usedColor, usedGlitter);
        if (result.xyInside) {
            PaintPoint paintPoint = new PaintPoint(paintPointX, paintPointY, result, usedColor, usedGlitter, getCurrentOp());
            points.add(paintPoint);
        }
    }

    /**
     * Replays saved fills in their saved order, so later fills overwrite earlier ones as they did
     * when first made.
     */
    public void loadPts(Context context, List<PaintPoint> pts) {
        for (int i = 0; i < pts.size(); ++i) {
            paintPoints(context,
                    pts.get(i).paintPointX,
                    pts.get(i).paintPointY,
                    pts.get(i).newColor,
                    pts.get(i).newGlitter);
            invalidate();
        }
    }

    private synchronized PaintResult paint(Context context, int x, int y, int color, boolean glitter) {
        PaintResult paintResult = new PaintResult();
        // Refuses indexes at or past the last array slot: on a 1080x1920 page, (1079,1919) gives
        // 2,073,599, which equals length - 1 and is refused.
        if (state.pixels.length - 1 <= x + y * state.width) {
            paintResult.xyInside = false;
            return paintResult;
        }
        paintResult.oldColor = state.clearPixels[x + y * state.width];
        paintResult.oldGlitter = state.markGlitterPixels[x + y * state.width] != 0xFFFFFFFF;

        // FloodFill gets a fresh copy of the mask each time, so paintMask itself is never passed
        // to it and every fill starts from the full set of fillable pixels.
        System.arraycopy(state.paintMask, 0, state.workingMask, 0, state.width * state.height);
        FloodFill.fillRaw(context, x, y, state.width, state.height, state.workingMask, state.pixels,
                state.markPixels, state.clearPixels, state.markGlitterPixels, color, glitter);
        state.paintedBitmap.setPixels(state.pixels, 0, state.width, 0, 0, state.width, state.height);
        // Counts unfilled pixels minus outline pixels. With 300,000 outline pixels, the page
        // counts as done once fewer than 301,000 markPixels entries are still white, and from then
        // on every further fill calls paintReady again.
        int count = 0;
        for (int i = 0; i < state.markPixels.length; ++i) {
            if (state.markPixels[i] == 0xFFFFFFFF) {
                count++;
            }
        }
        for (int j = 0; j < state.paintMask.length; ++j) {
            if (state.paintMask[j] == 0) {
                count--;
            }
        }
        if (count < 1000 && onPaintReady != null) {
            startSoundWin();
            paintAlreadyReady = true;
            onPaintReady.paintReady();
        }
        invalidate();
        return paintResult;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; if an engine is set, the event is sent 500 ms later.
     */
    private void startSoundWin() {
        if (paintAlreadyReady) {
            return;
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gameEngine != null) {
                    gameEngine.onGameEvent(ObteViaEvent.WinSound);
                }
            }
        }, 500);
    }

    public void setOnPaintReady(OnPaintReady onPaintReady) {
        this.onPaintReady = onPaintReady;
    }

    /**
     * Picks at random among seven colours until the result differs from the given one; a colour
     * that is not in the array is replaced on the first pick.
     */
    public int generatePencilColor(int color) {
        int[] colorArray = {Color.parseColor("#06FF86"), Color.parseColor("#05FCFF"),
                Color.parseColor("#FF5353"), Color.parseColor("#E1E1E1"),
                Color.parseColor("#3664FF"), Color.parseColor("#F335FF"),
                Color.parseColor("#FFF951")};
        Random random = new Random();
        int newColor = color;
        while (newColor == color) {
            newColor = colorArray[random.nextInt(7)];
        }
        return newColor;
    }
}
