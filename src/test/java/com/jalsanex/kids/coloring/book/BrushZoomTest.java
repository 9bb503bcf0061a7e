/*
 * Drives the paint screen through AppDriver and checks results on real pixels, which native
 * graphics mode provides. Strokes and pinches are built from synthetic touch events sent to the
 * ZoomView. The PaintView's saved bitmaps from before and after are compared within a band of rows
 * around each stroke. The last test checks SerializablePath's rebuild on its own, with no screen.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import coloring.book.engine.PaintView;
import coloring.book.engine.SerializablePath;
import coloring.book.engine.ZoomView;

/** Brushes, strokes, their undo/redo against fills, and zoom, through the paint screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushZoomTest {
    /**
     * Opaque white, the colour the tests read as an unpainted pixel.
     */
    static final int WHITE = 0xFFFFFFFF;

    /**
     * One horizontal drag at height y: a down, ten evenly spaced moves and an up. For example, x0
     * 100 and x1 300 send moves at 120, 140, up to 300.
     */
    static void stroke(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        AppDriver.touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            AppDriver.touch(view, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10f, y, 0));
        }
        AppDriver.touch(view, MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
        AppDriver.idle();
    }

    /** How many pixels of a band around y changed between two pictures. */
    static int changed(Bitmap before, Bitmap after, int x0, int x1, int y) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            // A band of 13 rows, from y-6 to y+6, so a thin or slightly offset stroke still
            // counts. y must stay at least 6 px from the bitmap's edges.
            for (int dy = -6; dy <= 6; dy++) {
                if (before.getPixel(x, y + dy) != after.getPixel(x, y + dy)) n++;
            }
        }
        return n;
    }

    static void chooseBrush(AppDriver app, int n) {
        app.click(R.id.btnBrushMenu);
        assertEquals(View.VISIBLE, app.find(R.id.brushMenu).getVisibility());
        // Brush buttons are found by name at runtime, brush1 up to brush17.
        app.click(app.activity.getResources().getIdentifier("brush" + n, "id", app.activity.getPackageName()));
    }

    @Test
    public void everyBrushDrawsAStrokeThatUndoesAndRedoes() {
        AppDriver app = AppDriver.start();
        app.openPicture(4); // the blank page opens with the first brush
        PaintView paint = (PaintView) app.find(R.id.paint_view);
        assertEquals(PaintView.MODE_STROKE, paint.getMode());
        View zoom = app.find(R.id.zoomView);
        int w = paint.getWidth();
        for (int n = 1; n <= 17; n++) {
            chooseBrush(app, n);
            assertEquals(View.INVISIBLE, app.find(R.id.brushMenu).getVisibility());
            // Gives each brush its own row. With a height of 1024 this is 12 + (n-1)*1000/17, so
            // brush 1 draws at 12 and brush 17 at 12 + 941 = 953. Rows about 58 px apart keep the
            // 13-row bands from overlapping.
            int y = 12 + (n - 1) * (paint.getHeight() - 24) / 17;
            Bitmap before = paint.saveToBitmap();
            stroke(zoom, w * 0.2f, w * 0.8f, y);
            Bitmap after = paint.saveToBitmap();
            // Only the middle 30–70 % of the width is checked, away from the stroke's ends, and
            // more than 20 changed pixels are required.
            assertTrue("brush " + n + " draws", changed(before, after, (int) (w * 0.3f), (int) (w * 0.7f), y) > 20);
            if (n == 1) {
                // Only the first brush must show exactly the chosen colour at the centre; for the
                // others, any change is enough.
                assertEquals(paint.getPaintColor(), after.getPixel(w / 2, y));
            }
        }
        Bitmap all = paint.saveToBitmap();
        app.click(R.id.btnUndo);
        // The same row formula with n = 17, the row of the last stroke.
        int lastY = 12 + 16 * (paint.getHeight() - 24) / 17;
        Bitmap undone = paint.saveToBitmap();
        assertTrue(changed(all, undone, (int) (w * 0.3f), (int) (w * 0.7f), lastY) > 20);
        // Row 12 holds brush 1's stroke, so this shows the undo took away only the last stroke.
        assertEquals("earlier strokes keep their look", 0, changed(all, undone, 0, w - 1, 12));
        app.click(R.id.btnRedo);
        // Redo must bring the last stroke back pixel for pixel.
        assertEquals(0, changed(all, paint.saveToBitmap(), 0, w - 1, lastY));
    }

    @Test
    public void fillsAndStrokesUndoAndRedoInTheOrderTheyWereMade() {
        AppDriver app = AppDriver.start();
        app.openPicture(1); // the circle
        PaintView paint = (PaintView) app.find(R.id.paint_view);
        View zoom = app.find(R.id.zoomView);
        int w = paint.getWidth();
        int h = paint.getHeight();
        paint.saveToBitmap();
        AppDriver.tap(zoom, w / 2f, h / 2f);
        Bitmap filled = paint.saveToBitmap();
        chooseBrush(app, 1);
        // Row 6 lies near the top edge, outside the circle, so the stroke and the fill never touch
        // the same pixels.
        stroke(zoom, 2, w - 2, 6);
        Bitmap both = paint.saveToBitmap();
        assertNotEquals(WHITE, both.getPixel(w / 2, 6));

        // Undo must go back in reverse order of creation across both kinds of step, and redo must
        // then go forward in creation order.
        app.click(R.id.btnUndo);
        Bitmap one = paint.saveToBitmap();
        assertEquals("the stroke goes first", WHITE, one.getPixel(w / 2, 6));
        assertEquals(filled.getPixel(w / 2, h / 2), one.getPixel(w / 2, h / 2));
        app.click(R.id.btnUndo);
        assertEquals(WHITE, paint.saveToBitmap().getPixel(w / 2, h / 2));
        app.click(R.id.btnRedo);
        Bitmap redone = paint.saveToBitmap();
        assertEquals("the fill comes back first", filled.getPixel(w / 2, h / 2), redone.getPixel(w / 2, h / 2));
        assertEquals(WHITE, redone.getPixel(w / 2, 6));
        app.click(R.id.btnRedo);
        assertEquals(both.getPixel(w / 2, 6), paint.saveToBitmap().getPixel(w / 2, 6));
    }

    /**
     * Builds one two-finger event: pointers 0 and 1 sit at cx minus and plus spread on row cy,
     * with t as both down time and event time.
     */
    static MotionEvent pinch(long t, int action, float spread, float cx, float cy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -spread : spread);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsInGoesBackToFillAndATapFillsUnderTheFinger() {
        AppDriver app = AppDriver.start();
        app.openPicture(1); // the circle
        PaintView paint = (PaintView) app.find(R.id.paint_view);
        ZoomView zoom = (ZoomView) app.find(R.id.zoomView);
        chooseBrush(app, 2);
        assertEquals(PaintView.MODE_STROKE, paint.getMode());
        float cx = zoom.getWidth() / 2f;
        float cy = zoom.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        AppDriver.touch(zoom, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 20, cy, 0));
        // Second finger down: pointer index 1 is shifted into the action's index bits.
        AppDriver.touch(zoom, pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, cx, cy));
        AppDriver.touch(zoom, pinch(t + 20, MotionEvent.ACTION_MOVE, 40, cx, cy));
        AppDriver.touch(zoom, pinch(t + 40, MotionEvent.ACTION_MOVE, 60, cx, cy));
        AppDriver.touch(zoom, pinch(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, cx, cy));
        AppDriver.touch(zoom, MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, cx - 60, cy, 0));
        AppDriver.idle();
        // The fingers start 40 px apart (spread 20) and end 120 px apart (spread 60), a ratio of
        // 3, hence the expected zoom of 3.
        assertEquals(3f, zoom.getZoom(), 0.01f);
        assertEquals("zooming in with a brush goes back to fill", PaintView.MODE_FILL, paint.getMode());

        // The view's centre still shows the circle's centre: a tap there fills the inside only.
        AppDriver.tap(zoom, cx, cy);
        Bitmap filled = paint.saveToBitmap();
        assertNotEquals(WHITE, filled.getPixel((int) cx, (int) cy));
        // Pixel (3,3) near the corner lies outside the circle and must stay white.
        assertEquals(WHITE, filled.getPixel(3, 3));
    }

    @Test
    public void aRebuiltStrokeGoesOnFromTheEndOfItsCurve() {
        SerializablePath path = new SerializablePath();
        path.moveTo(10, 10);
        path.quadTo(60, 10, 110, 10);
        path.lineTo(110, 110);
        path.lineTo(110, 190); // the rebuild drops the last entry
        path.loadPathPointsAsQuadTo();
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint();
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(4);
        new Canvas(drawn).drawPath(path, pen);
        // Pixel (110,60) is on the line from (110,10) to (110,110). Pixel (85,60) is on the line
        // from the control point (60,10) to (110,110), so it must stay empty.
        assertNotEquals("the line starts at the curve's end", 0, drawn.getPixel(110, 60));
        assertEquals(0, drawn.getPixel(85, 60));
    }
}
