/*
 * Plays a page through to its end and checks the celebration from outside. It reads view
 * visibility and the log lines Robolectric captures, and finds a balloon by its colour on the
 * drawn game view. Time moves on the main looper through idleFor and waitFor. The win sound and
 * the hiding of the congratulations are checked only after looper time has been advanced. The
 * second test mutes sound first and expects the balloons without the win sound.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Completion: a finished page shows the congratulations, plays the win sound, runs the balloons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompletionTest {
    /**
     * Must match the balloon drawable's pixels exactly, since balloon() compares colours for
     * equality.
     */
    static final int BALLOON = 0xFFE53935;

    /**
     * True when any captured entry under the tag has exactly this message.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    /** Fills the inside of the page's shape, then the outside. */
    static void finishPage(AppDriver app) {
        View zoom = app.find(R.id.zoomView);
        // The centre tap fills the shape's inside; the tap at (3,3) near the corner fills the
        // outside.
        AppDriver.tap(zoom, zoom.getWidth() / 2f, zoom.getHeight() / 2f);
        AppDriver.tap(zoom, 3, 3);
    }

    /** Where a balloon's middle is now, or null: its red pixels on the drawn game view. */
    static int[] balloon(View gameView) {
        Bitmap frame = Bitmap.createBitmap(gameView.getWidth(), gameView.getHeight(), Bitmap.Config.ARGB_8888);
        gameView.draw(new Canvas(frame));
        // Scans every fourth pixel from the top and stops 40 px short of the bottom, so y + 20
        // stays on the frame. The first red hit is the balloon's top edge, and the point 20 px
        // below it is taken as its middle.
        for (int y = 0; y < frame.getHeight() - 40; y += 4) {
            for (int x = 0; x < frame.getWidth(); x += 4) {
                if (frame.getPixel(x, y) == BALLOON) return new int[] {x, y + 20};
            }
        }
        return null;
    }

    @Test
    public void aFinishedPageCelebratesWithBalloonsThatPopAndEnd() {
        AppDriver app = AppDriver.start();
        app.openPicture(1);
        View congratulations = app.find(R.id.ivCongratulations);
        View gameView = app.find(R.id.gameView);
        assertEquals(View.INVISIBLE, congratulations.getVisibility());
        finishPage(app);

        // The request for a full-screen ad is checked through its log line under the ads tag.
        assertTrue("the interstitial is asked for", logged("UnityAds", "show coloring"));
        assertEquals(View.VISIBLE, congratulations.getVisibility());
        assertEquals(View.VISIBLE, gameView.getVisibility());
        // The test expects the win sound only after 600 ms of looper time have passed since the
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the win sound plays", logged("SoundManager", "play WinSound"));

        int[][] at = new int[1][];
        AppDriver.waitFor("a balloon on the screen", () -> (at[0] = balloon(gameView)) != null);
        // Taps a little above and left of the estimated middle, a point the test expects to fall
        // on the balloon.
        AppDriver.tap(gameView, at[0][0] - 12, at[0][1] - 12);
        AppDriver.waitFor("the balloon to pop", () -> logged("SoundManager", "play BalloonPop"));

        // The game view must hide once every balloon has popped or left. Then 4 more seconds of
        // looper time must pass before the congratulations hide.
        AppDriver.waitFor("the game to end", () -> gameView.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, congratulations.getVisibility());

        // A second page finished later starts a new game.
        app.click(R.id.btnBack);
        AppDriver.waitFor("the gallery", () -> app.activity.getSupportFragmentManager().findFragmentByTag("paint") == null);
        app.galleryPage().findViewById(AppDriver.slotId(2)).performClick();
        AppDriver.idle();
        app.waitForPicture();
        finishPage(app);
        assertEquals(View.VISIBLE, gameView.getVisibility());
        // The engine object is still held after the first round, and a new round still shows the
        // game view.
        assertNotNull(app.activity.mGameEngine);
    }

    @Test
    public void aMutedAppCelebratesWithoutTheWinSound() {
        AppDriver app = AppDriver.start();
        // The sound button is tapped before a picture opens, so the whole round runs muted.
        app.click(R.id.btnSound);
        app.openPicture(2);
        finishPage(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, app.find(R.id.gameView).getVisibility());
        // Balloons still run when muted; only the win sound's log line must be missing.
        assertTrue(!logged("SoundManager", "play WinSound"));
    }
}
