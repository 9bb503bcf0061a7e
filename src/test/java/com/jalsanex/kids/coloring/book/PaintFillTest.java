/*
 * Tests the PaintView fill job through the picture screen, using the centre pixel of the saved
 * bitmap as the record of fill state. A tap through the zoom view fills the circle with glitter,
 * undo and redo move that pixel between white and glitter, and going back writes the preview and
 * the fill record into .previewsd. Reopening must replay the fills exactly, and trash must clear
 * them and delete the record. A second test loads a wide bitmap straight into PaintView and checks
 * how it is placed.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import coloring.book.engine.PaintView;

/** The fill job: tap fills the region, glitter, undo/redo, kept on back and reopen, cleared by trash. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintFillTest {
    /**
     * This is opaque white in ARGB.
     */
    static final int WHITE = 0xFFFFFFFF;

    /**
     * Reads from saveToBitmap, so it checks what would be saved rather than what is on screen. For
     * the circle picture the centre lies inside the outline.
     */
    static int centre(PaintView paint) {
        Bitmap b = paint.saveToBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void fillsUndoesKeepsAndClears() {
        AppDriver app = AppDriver.start();
        app.openPicture(1); // the circle
        PaintView paint = (PaintView) app.find(R.id.paint_view);
        View zoom = app.find(R.id.zoomView);
        int w = paint.getWidth();
        int h = paint.getHeight();
        assertEquals(WHITE, centre(paint));

        // The first palette page is glitter: the circle's inside gets the sparkle pattern.
        AppDriver.tap(zoom, w / 2f, h / 2f);
        Bitmap filled = paint.saveToBitmap();
        Set<Integer> colours = new HashSet<>();
        // Samples 41 pixels along the centre row. A single-colour fill would give one value, so
        // more than two distinct values shows a pattern.
        for (int d = -20; d <= 20; d++) {
            colours.add(filled.getPixel(w / 2 + d, h / 2));
        }
        assertTrue("glitter shows a pattern", colours.size() > 2);
        assertEquals("outside the outline stays white", WHITE, filled.getPixel(3, 3));

        app.click(R.id.btnUndo);
        assertEquals(WHITE, centre(paint));
        app.click(R.id.btnRedo);
        // Kept so that the replayed fill after reopening can be compared with this exact pixel.
        int glitterCentre = centre(paint);
        assertNotEquals(WHITE, glitterCentre);

        // Back saves the preview and the fills; the gallery shows the preview, reopening replays them.
        app.click(R.id.btnBack);
        AppDriver.waitFor("the gallery", () -> app.activity.getSupportFragmentManager().findFragmentByTag("paint") == null);
        // Both files are named after the picture asset a_circle: .png holds the preview and .pts
        // holds the fills.
        File preview = new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd/a_circle.png");
        assertTrue(preview.isFile());
        assertTrue(new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd/a_circle.pts").isFile());
        app.galleryPage().findViewById(AppDriver.slotId(1)).performClick();
        AppDriver.idle();
        app.waitForPicture();
        PaintView reopened = (PaintView) app.find(R.id.paint_view);
        // The fills are replayed after the picture opens, so the test polls until the centre
        // matches the saved glitter pixel.
        AppDriver.waitFor("the fills to be replayed", () -> centre(reopened) == glitterCentre);

        app.click(R.id.btn_trash);
        // Trash reloads the picture, so the PaintView is looked up again. The new one must be
        // white and the .pts file gone.
        app.waitForPicture();
        PaintView cleared = (PaintView) app.find(R.id.paint_view);
        assertEquals(WHITE, centre(cleared));
        assertTrue(!new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd/a_circle.pts").exists());
    }

    @Test
    public void aWidePictureIsScaledToTheWidthAndCentred() {
        AppDriver app = AppDriver.start();
        app.openPicture(1);
        PaintView paint = (PaintView) app.find(R.id.paint_view);
        // The bitmap is 200 by 100 with a 4 px black band on rows 48 to 51, its vertical middle.
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.WHITE);
        canvas.clipRect(0, 48, 200, 52);
        canvas.drawColor(Color.BLACK); // a line across the picture's middle
        paint.loadFromBitmap(wide, new Handler(Looper.getMainLooper()));
        AppDriver.idle();
        Bitmap loaded = paint.saveToBitmap();
        // The view's centre lands on the band and a point a quarter of the way down is white, as
        // expected when the picture is scaled to the width and centred vertically.
        assertNotEquals(WHITE, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2));
        assertEquals(WHITE, loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 4));
    }
}
