/*
 * Renders a sample brush stroke so a brush, color and width can be previewed. A fixed zigzag given
 * as fractions of the view size is scaled to pixels and smoothed into quadratic segments in a
 * SerializablePath. onDraw then strokes that path once with each Paint held in the shared
 * MagicPaint. Each setter stores its value, rebuilds the Paint list through changeMagicPaint and
 * invalidates, so the next draw uses the new settings.
 */
package coloring.book.engine;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalsanex.kids.coloring.book.R;

import java.util.Random;

public class PreviewView extends View {

    /**
     * Sample stroke in pixels, rebuilt by calcPath on every draw.
     */
    private SerializablePath path = new SerializablePath();
    /**
     * Paints drawn in list order over the same path; changeMagicPaint replaces the whole list on
     * each setting change.
     */
    private MagicPaint magicPaint = new MagicPaint();
    /**
     * Last point accepted by touch_move, used as the control point of the next quadratic segment.
     */
    private float mX, mY;
    /**
     * Minimum move in pixels along x or y before touch_move adds a segment.
     */
    private static final float TOUCH_TOLERANCE = 4;

    private float strokeWidth = 8;
    private int color = Color.RED;
    private int brushNumber = BRUSH_NORMAL;

    /**
     * BRUSH_ERASE, BRUSH_NORMAL and any number with no case in changeMagicPaint are all drawn with
     * the single plain base paint.
     */
    public static final int BRUSH_ERASE = -1;

    public static final int BRUSH_NORMAL = 0;
    public static final int BRUSH_NEON = 1;
    public static final int BRUSH_DASH = 2;
    public static final int BRUSH_BLUR = 3;
    public static final int BRUSH_ALPHA = 4;
    public static final int BRUSH_GLOW = 5;
    public static final int BRUSH_SOFT = 6;
    public static final int BRUSH_STARLINE = 7;
    public static final int BRUSH_CANDY = 8;
    public static final int BRUSH_RAINBOW = 9;
    public static final int BRUSH_TRIANGLELINE = 10;
    public static final int BRUSH_LINE = 11;
    public static final int BRUSH_DROPSHADOW = 12;
    public static final int BRUSH_STAR = 13;
    public static final int BRUSH_HEART = 14;
    public static final int BRUSH_TRIANGLE = 15;
    public static final int BRUSH_CIRCLE = 16;
    private Context context;

    public PreviewView(Context context) {
        this(context, null);
        initMagicPaint();
    }

    /**
     * Sets an 8 dp width (density × 4 × 2, e.g. 16 px at density 2) and the pencil color, then
     * builds the first path and Paint list; the Paint added here is dropped when changeMagicPaint
     * clears the list.
     */
    private void initMagicPaint() {
        strokeWidth = getResources().getDisplayMetrics().density * 4 * 2;
        magicPaint.magicPaint.clear();
        magicPaint.magicPaint.add(new Paint());
        color = getResources().getColor(R.color.pencilColor);
        // Before layout getWidth and getHeight are 0, so every point lands on the origin and each
        // touch_move falls under the tolerance; onDraw rebuilds the path at the real size.
        calcPath();
        changeMagicPaint();
    }

    /**
     * Traces the fixed zigzag as fractions of width and height, so the stroke fills the view at
     * any size; reset drops the previous segments and their records.
     */
    private void calcPath() {
        path.reset();
        touch_start(0.111666664f, 0.32592592f);
        touch_move(0.22f, 0.7037037f);
        touch_move(0.5566667f, 0.22222222f);
        touch_move(0.76f, 0.6f);
        touch_move(1f, 0.4814815f);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initMagicPaint();
    }

    public PreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initMagicPaint();
    }

    public void setColor(int color) {
        this.color = color;
        changeMagicPaint();
        invalidate();
    }


    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        changeMagicPaint();
        invalidate();
    }


    public void setBrush(int brushNumber) {
        this.brushNumber = brushNumber;
        changeMagicPaint();
        invalidate();
    }

    public void setBrushAndColor(int brushNumber, int color) {
        this.brushNumber = brushNumber;
        this.color = color;
        changeMagicPaint();
        invalidate();
    }

    public MagicPaint getMagicPaint() {
        return magicPaint;
    }

    public int getBrush() {
        return brushNumber;
    }

    /**
     * Appends a stroke Paint of the current width to the list and returns it for further setup;
     * its pencil color is later replaced by the brush color in changeMagicPaint.
     */
    private Paint createSimplePaint() {
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.pencilColor));
        paint.setStyle(Paint.Style.STROKE);
        magicPaint.magicPaint.add(paint);
        return paint;
    }

    /**
     * Builds the stamp brushes, which draw the stroke as shapes strokeWidth × k pixels wide, e.g.
     * 16 px with k = 4 gives 64 px shapes, all tinted by one rainbow gradient.
     */
    private void drawShape(ICalcShape shape, float k) {
        float width = strokeWidth * k;
        PathDashPathEffect.Style style = PathDashPathEffect.Style.ROTATE;
        Path shapePath = shape.calcShape((int) width);
        PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(shapePath, width, 10, style);
        int[] colors = getRainbowColors();

        // The gradient spans five shape widths and mirrors beyond them; rotating it by 90° turns
        // its vertical run into a horizontal one.
        Shader shader = new LinearGradient(0, 0, 0, width * 5, colors, null, Shader.TileMode.MIRROR);
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        shader.setLocalMatrix(matrix);

        magicPaint.magicPaint.get(0).setPathEffect(pathDashPathEffect);
        // Each of five extra paints stamps the shape at a random size between 0.1 and 1.1 times
        // width, five sizes apart, with phase i × width + 10, so the layers scatter instead of
        // lining up.
        Random r = new Random();
        for (int i = 0; i < 5; i++) {
            float size = width * (r.nextFloat() + 0.1f);
            Path path2 = shape.calcShape((int) size);
            PathDashPathEffect pathDashPathEffect2 = new PathDashPathEffect(path2, size * 5, i * width + 10, style);
            Paint p = createSimplePaint();
            p.setPathEffect(pathDashPathEffect2);

        }
        // With index 0 removed, only the five random-size paints remain, and each gets the shared
        // gradient.
        magicPaint.magicPaint.remove(0);
        for (int i = 0; i < magicPaint.magicPaint.size(); i++) {
            magicPaint.magicPaint.get(i).setShader(shader);
        }
    }

    /**
     * Rebuilds the Paint list in a fixed order: one base paint, then effects for the current
     * brush, then the color on every paint. Most brushes change only index 0, while SOFT, NEON and
     * the shape brushes change how many paints there are.
     */
    public void changeMagicPaint() {
        magicPaint.magicPaint.clear();
        magicPaint.color = color;
        createSimplePaint();
        // software layer so that BlurMaskFilter takes effect
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (brushNumber == BRUSH_DROPSHADOW) {
            // Shadow blurred by 15 px and offset 5 px right and down, in the brush color.
            magicPaint.magicPaint.get(0).setShadowLayer(15.0f, 5.0f, 5.0f, color);
        }
        if (brushNumber == BRUSH_DASH) {
            // Dashes 60 px long with 10 px gaps.
            float[] inter = {60, 10};
            DashPathEffect dashPathEffect = new DashPathEffect(inter, 0);
            magicPaint.magicPaint.get(0).setPathEffect(dashPathEffect);
        }
        if (brushNumber == BRUSH_BLUR) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);
            magicPaint.magicPaint.get(0).setMaskFilter(blurMaskFilter);
        }
        if (brushNumber == BRUSH_ALPHA) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.INNER);
            magicPaint.magicPaint.get(0).setMaskFilter(blurMaskFilter);
        }
        // SOFT draws a blurred paint with a sharp paint of the same width on top of it.
        if (brushNumber == BRUSH_SOFT) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);
            magicPaint.magicPaint.get(0).setMaskFilter(blurMaskFilter);
            createSimplePaint();
        }
        if (brushNumber == BRUSH_GLOW) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.OUTER);
            magicPaint.magicPaint.get(0).setMaskFilter(blurMaskFilter);
        }
        if (brushNumber == BRUSH_STARLINE) {
            PathDashPathEffect.Style style = PathDashPathEffect.Style.ROTATE;
            // Stamps a star sized by strokeWidth every strokeWidth pixels, rotated to follow the
            // path.
            PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(new CalcStar().calcShape((int) strokeWidth), strokeWidth, 10, style);
            magicPaint.magicPaint.get(0).setPathEffect(pathDashPathEffect);
            Log.d("magic", "prepare draw: " + magicPaint.magicPaint.size());
        }

        if (brushNumber == BRUSH_CANDY) {
            int[] colors = getRainbowColors();
            // Vertical gradient whose mirrored bands repeat every strokeWidth pixels, unlike the
            // rotated gradient of BRUSH_RAINBOW.
            Shader shader = new LinearGradient(0, 0, 0, this.strokeWidth, colors, null, Shader.TileMode.MIRROR);
            magicPaint.magicPaint.get(0).setShader(shader);
        }

        if (brushNumber == BRUSH_TRIANGLELINE) {
            PathDashPathEffect.Style style = PathDashPathEffect.Style.ROTATE;
            PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(new CalcTriangle().calcShape(strokeWidth), strokeWidth, 10, style);
            magicPaint.magicPaint.get(0).setPathEffect(pathDashPathEffect);
        }

        if (brushNumber == BRUSH_LINE) {
            // MORPH bends each stamp along the curve; stamps are placed 0.75 × strokeWidth apart.
            PathDashPathEffect.Style style = PathDashPathEffect.Style.MORPH;
            PathDashPathEffect pathDashPathEffect = new PathDashPathEffect(new CalcBrushLine().calcShape(strokeWidth), strokeWidth * 0.75f, 10, style);
            magicPaint.magicPaint.get(0).setPathEffect(pathDashPathEffect);
        }

        if (brushNumber == BRUSH_STAR) {
            drawShape(new CalcStar(), 4);
        }

        if (brushNumber == BRUSH_TRIANGLE) {
            drawShape(new CalcTriangle(), 4);
        }

        if (brushNumber == BRUSH_HEART) {
            drawShape(new CalcHeart(), 8);
        }

        if (brushNumber == BRUSH_CIRCLE) {
            drawShape(new CalcCircle(), 4);
        }

        if (brushNumber == BRUSH_RAINBOW) {

            int[] colors = getRainbowColors();
            Shader shader = new LinearGradient(0, 0, 0, this.strokeWidth, colors, null, Shader.TileMode.MIRROR);
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            shader.setLocalMatrix(matrix);
            magicPaint.magicPaint.get(0).setShader(shader);
        }

        // Applies the brush color to every paint; where a shader is set, only the color's alpha
        // still shows.
        for (int i = 0; i < magicPaint.magicPaint.size(); i++) {
            magicPaint.magicPaint.get(i).setColor(color);
        }

        // NEON runs after the color loop so its added core stays white: the colored base is
        // doubled in width and blurred into a halo, and a half-width white line is drawn over it.
        if (brushNumber == BRUSH_NEON) {
            BlurMaskFilter blurMaskFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);
            magicPaint.magicPaint.get(0).setMaskFilter(blurMaskFilter);
            Paint paint2 = new Paint();
            magicPaint.magicPaint.get(0).setStrokeWidth(strokeWidth * 2);
            paint2.setStrokeWidth(strokeWidth / 2);
            paint2.setColor(Color.WHITE);
            paint2.setAntiAlias(true);
            paint2.setStyle(Paint.Style.STROKE);
            magicPaint.magicPaint.add(paint2);
        }
    }

    /**
     * Picks a random palette color other than the given one; the seven entries differ, so the loop
     * ends, and a color not in the palette is replaced on the first pick.
     */
    public int generatePencilColor(int color) {
        Random rnd = new Random();
        int[] colors = {
                Color.parseColor("#06FF86"),
                Color.parseColor("#05FCFF"),
                Color.parseColor("#FF5353"),
                Color.parseColor("#E1E1E1"),
                Color.parseColor("#3664FF"),
                Color.parseColor("#F335FF"),
                Color.parseColor("#FFF951")
        };
        int newColor = color;
        while (newColor == color) {
            newColor = colors[rnd.nextInt(7)];
        }
        return newColor;
    }

    private int[] getRainbowColors() {
        return new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA};
    }

    /**
     * Rebuilds the path at the current size on each draw, then strokes it once per paint in list
     * order, so later paints such as the NEON core land on top.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        calcPath();
        for (int i = 0; i < magicPaint.magicPaint.size(); i++) {
            canvas.drawPath(path, magicPaint.magicPaint.get(i));
        }
    }

    /**
     * Converts a fractional point to pixels and starts the path there, making it the reference for
     * the next segment.
     */
    private void touch_start(float x, float y) {
        float x1 = x * getWidth();
        float y1 = y * getHeight();

        path.moveTo(x1, y1);
        mX = x1;
        mY = y1;
    }

    /**
     * Adds a quadratic segment with the previous point as control and the midpoint as end, which
     * smooths the polyline. In a 300×270 view the first move runs from (33.5, 88) toward (66, 190)
     * and ends at (49.75, 139); the final point is never reached.
     */
    private void touch_move(float x, float y) {
        float x1 = x * getWidth();
        float y1 = y * getHeight();
        float dx = Math.abs(x1 - mX);
        float dy = Math.abs(y1 - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            path.quadTo(mX, mY, (x1 + mX) / 2, (y1 + mY) / 2);
            mX = x1;
            mY = y1;

        }
    }
}
