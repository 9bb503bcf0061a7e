/*
 * Tests saving and sharing a coloured page through MediaStore. colouredPage grants or withholds
 * READ_MEDIA_IMAGES and fills the circle, and expectNextMediaRow routes the bytes the app writes
 * for its first inserted image row into a stream the test holds. waitForSaved polls for the
 * "Saved" toast. The cases are a good save, a share that saves and then sends, a copy that fails
 * midway, and a refused permission where nothing is written.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import coloring.book.engine.activities.AllInOneActivity;

/** Save and share of the coloured page, with the storage permission granted or refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveShareTest {

    /** Starts the app, grants the permission when asked to, and fills the circle's inside. */
    static AppDriver colouredPage(boolean grant) {
        AppDriver app = AppDriver.start();
        if (grant) {
            // Without this grant, pressing save asks for the permission instead of saving, as
            // aRefusedPermissionSavesNothing shows.
            shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        }
        app.openPicture(1);
        // The tap at the zoom view's centre fills the circle, so the saved image's centre is not
        // white.
        AppDriver.tap(app.find(R.id.zoomView), app.find(R.id.zoomView).getWidth() / 2f, app.find(R.id.zoomView).getHeight() / 2f);
        return app;
    }

    static Uri expectNextMediaRow(AppDriver app, OutputStream out) {
        // The first row inserted gets id 1.
        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        // The stream must be registered before the click, and the uri must match the row the
        // insert returns. That is why each test expects only one row.
        shadowOf(app.activity.getContentResolver()).registerOutputStream(uri, out);
        return uri;
    }

    static void waitForSaved(AppDriver app) {
        // Matches only the exact text "Saved". A "Not saved" toast never ends this wait, which is
        // why the failure test waits for any toast instead.
        AppDriver.waitFor("the saved message", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void saveWritesThePageIntoTheMediaStoreAndThePreviewBeside() {
        AppDriver app = colouredPage(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        expectNextMediaRow(app, out);
        app.click(R.id.btnSave);
        waitForSaved(app);

        // The first insert statement carries the content values the app gave the new image row.
        ShadowContentResolver.InsertStatement row = shadowOf(app.activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals("DCIM/ColoringBook", row.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", row.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Decoding the written bytes shows that a PNG reached the stream and that it holds the
        // fill.
        Bitmap saved = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertNotEquals(0xFFFFFFFF, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        File dir = new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd");
        assertTrue(new File(dir, "a_circle.png").isFile());
        assertTrue(new File(dir, "a_circle.pts").length() > 0);
    }

    @Test
    public void shareSavesThenSendsTheImage() {
        AppDriver app = colouredPage(true);
        // Sharing saves first, with the same "Saved" toast, and then sends ACTION_SEND whose
        // EXTRA_STREAM is the inserted row's uri.
        Uri uri = expectNextMediaRow(app, new ByteArrayOutputStream());
        app.click(R.id.btnShare);
        waitForSaved(app);
        Intent send = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aFailedCopyIsNotReportedAsSaved() {
        AppDriver app = colouredPage(true);
        // Every byte written throws, so the copy fails. The app must then toast "Not saved" and
        // start no send.
        expectNextMediaRow(app, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        app.click(R.id.btnShare);
        AppDriver.waitFor("the save to end", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
    }

    @Test
    public void aRefusedPermissionSavesNothing() {
        AppDriver app = colouredPage(false);
        app.click(R.id.btnSave);
        // Robolectric records the permission request instead of showing a prompt, so the test
        // answers it by calling onRequestPermissionsResult with REQUEST_SAVE and DENIED.
        String[] asked = shadowOf(app.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        app.activity.onRequestPermissionsResult(AllInOneActivity.REQUEST_SAVE, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AppDriver.idle();
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());
        // After a refusal there is no media row and no preview file.
        assertTrue(shadowOf(app.activity.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(!new File(app.activity.getFilesDir(), "dcim/ColoringBook/.previewsd/a_circle.png").exists());
    }
}
