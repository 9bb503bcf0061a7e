/*
 * Starts the app and checks that the five home buttons are visible and on screen, and that the
 * assets were copied under the external files dir. It writes a screenshot to the path in the
 * "screenshot" system property, or to target/home.png. It then checks that a second start of the
 * same version does not copy again.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start job: launcher, splash with the asset copy, then the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsToHomeAndCopiesAssetsOncePerVersion() throws Exception {
        AppDriver app = AppDriver.start();
        for (int id : new int[] {R.id.btnPlay, R.id.btnRate, R.id.btnPrivacyPolicy, R.id.btnSound, R.id.btnRemoveAds}) {
            assertEquals(View.VISIBLE, app.find(id).getVisibility());
            assertTrue(app.find(id).isShown());
        }
        File sticker = new File(app.activity.getExternalFilesDir(null), "assets/sd/stickers/1_sun.png");
        File page = new File(app.activity.getExternalFilesDir(null), "assets/sd/a_circle.png");
        assertTrue(sticker.isFile());
        assertTrue(page.isFile());
        AppDriver.screenshot(app.activity, new File(System.getProperty("screenshot", "target/home.png")));

        // The same version starts again without copying.
        assertTrue(page.delete());
        AppDriver.start();
        assertFalse(page.exists());
    }
}
