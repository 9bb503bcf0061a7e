/*
 * Tests stickers through the picture screen's touch path. The drag helper feeds a full gesture to
 * the zoom view, and stickerButtons reaches the row of sticker buttons inside the panel. The test
 * places a sticker at the overlay's centre, moves it, scales and turns it with the corner handle,
 * deletes one by a tap at its corner and adds it again. It then checks that going back writes the
 * stickers into the .stickers2 file and the preview, and that reopening restores their rects and
 * rotation.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import coloring.book.engine.sticker.DrawableHighlightView;
import coloring.book.engine.sticker.ImageViewDrawableOverlay;

/** Stickers: the panel, placing, moving, turning, deleting, and keeping them on back and reopen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {

    /**
     * Sends a down, five evenly spaced moves 10 ms apart and an up, so the gesture code sees a
     * steady drag. For example, going from (100,100) to (130,120) passes through (106,104),
     * (112,108) and on to (130,120).
     */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        AppDriver.touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            AppDriver.touch(view, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        AppDriver.touch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        AppDriver.idle();
    }

    static ViewGroup stickerButtons(AppDriver app) {
        // Goes from the panel to its first child and then to that child's first child, which holds
        // the sticker buttons. A change in the layout's nesting breaks this.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) app.find(R.id.stickersPanel)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void placesMovesTurnsDeletesAndKeepsStickers() {
        AppDriver app = AppDriver.start();
        app.openPicture(1);
        View zoom = app.find(R.id.zoomView);
        ImageViewDrawableOverlay overlay = (ImageViewDrawableOverlay) app.find(R.id.image_overlay);
        app.click(R.id.btnStickers);
        assertEquals(View.VISIBLE, app.find(R.id.stickersPanel).getVisibility());
        assertEquals(3, stickerButtons(app).getChildCount());

        stickerButtons(app).getChildAt(0).performClick();
        AppDriver.idle();
        assertEquals(1, overlay.getHighlightCount());
        DrawableHighlightView sun = overlay.getHighlightViewAt(0);
        RectF placed = new RectF(sun.getCropRectF());
        // A new sticker is placed centred in the overlay, to within 1 px.
        assertEquals(overlay.getWidth() / 2f, placed.centerX(), 1f);
        assertEquals(overlay.getHeight() / 2f, placed.centerY(), 1f);

        drag(zoom, placed.centerX(), placed.centerY(), placed.centerX() + 30, placed.centerY() + 20);
        // Dragging from the sticker's centre moves its rect by exactly the drag offset of 30 and
        // 20.
        assertEquals(placed.left + 30, sun.getCropRectF().left, 1f);
        assertEquals(placed.top + 20, sun.getCropRectF().top, 1f);

        // The corner handle: pulled out along the diagonal and a quarter turn around, it doubles
        // the size and turns the sticker by 90 degrees.
        RectF moved = new RectF(sun.getCropRectF());
        float cx = moved.centerX();
        float cy = moved.centerY();
        float dx = moved.right - cx;
        float dy = moved.bottom - cy;
        // The corner's offset from the centre (dx,dy) is turned a quarter to (-dy,dx) and doubled.
        // For a 40 px square centred at (100,100), the corner (120,120) is dragged to (60,140),
        // twice as far from the centre.
        drag(zoom, moved.right, moved.bottom, cx - 2 * dy, cy + 2 * dx);
        assertEquals(moved.width() * 2, sun.getCropRectF().width(), 2f);
        assertEquals(90f, sun.getRotation(), 1f);

        stickerButtons(app).getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals(2, overlay.getHighlightCount());
        DrawableHighlightView heart = overlay.getHighlightViewAt(1);
        RectF h = heart.getCropRectF();
        // A tap at the heart's top-left corner deletes it, taking the count from 2 to 1. Clicking
        // its button again adds it back.
        AppDriver.tap(zoom, h.left, h.top);
        assertEquals(1, overlay.getHighlightCount());
        stickerButtons(app).getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals(2, overlay.getHighlightCount());

        // Back saves the stickers into the preview and the .stickers2 file; reopening puts them back.
        RectF sunRect = new RectF(sun.getCropRectF());
        app.click(R.id.btnBack);
        AppDriver.waitFor("the gallery", () -> app.activity.getSupportFragmentManager().findFragmentByTag("paint") == null);
        File dir = new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd");
        assertTrue(new File(dir, "a_circle.stickers2").isFile());
        Bitmap preview = BitmapFactory.decodeFile(new File(dir, "a_circle.png").getPath());
        // The preview has the sun sticker's colour at the sticker's centre, so stickers are drawn
        // into the saved PNG.
        assertEquals(0xFFFDD835, preview.getPixel((int) sunRect.centerX(), (int) sunRect.centerY()));

        app.galleryPage().findViewById(AppDriver.slotId(1)).performClick();
        AppDriver.idle();
        app.waitForPicture();
        ImageViewDrawableOverlay reopened = (ImageViewDrawableOverlay) app.find(R.id.image_overlay);
        // Stickers are put back after the picture opens, so the test polls for two. The first must
        // return with the same rect, a rotation of about 90 degrees and a sticker name.
        AppDriver.waitFor("the stickers to be put back", () -> reopened.getHighlightCount() == 2);
        DrawableHighlightView again = reopened.getHighlightViewAt(0);
        assertEquals(sunRect, again.getCropRectF());
        assertEquals(90f, again.getRotation(), 1f);
        assertNotEquals(null, again.stickerName);
    }
}
