package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import coloring.book.engine.activities.AllInOneActivity;
import coloring.book.engine.activities.SplashActivity;

/** Drives the app as a person would, from its own start, under Robolectric. */
public final class AppDriver {
    public ActivityController<AllInOneActivity> controller;
    public AllInOneActivity activity;

    public static void idle() {
        // Runs the main looper's tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds; background threads run for real. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 1500 rounds of a 10 ms sleep: about 15 seconds of real time before the test fails.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** StartActivity, as the launcher starts it, through the splash screen to the main screen. */
    public static AppDriver start() {
        // StartActivity is expected to start the splash screen during setup.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Intent splashIntent = shadowOf(start.get()).getNextStartedActivity();
        assertNotNull(splashIntent);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();
        Intent[] main = new Intent[1];
        // The array lets the lambda hand out the intent; the splash starts the main screen only
        // later, so it is polled.
        waitFor("the main screen to be started", () -> (main[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
        AppDriver app = new AppDriver();
        // Robolectric does not start the next activity itself; it is built from the captured
        // intent.
        app.controller = Robolectric.buildActivity(AllInOneActivity.class, main[0]).setup();
        app.activity = app.controller.get();
        idle();
        return app;
    }

    /** The view of the screen on top (fragments are stacked in one container), else of the window. */
    public View find(int id) {
        // Looks in the top fragment first, so an id that also exists in a fragment below is found
        // on the screen shown.
        androidx.fragment.app.Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View view = top != null && top.getView() != null ? top.getView().findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    public void click(int id) {
        find(id).performClick();
        idle();
    }

    /** Play on home, then the picture in the given slot (1..6) of the gallery's first page. */
    public void openPicture(int slot) {
        click(R.id.btnPlay);
        View page = galleryPage();
        // slot outside 1..6 throws in slotId.
        page.findViewById(slotId(slot)).performClick();
        idle();
        waitForPicture();
    }

    public View galleryPage() {
        RecyclerView pager = (RecyclerView) find(R.id.picturesPager);
        waitFor("the gallery page", () -> pager.getChildCount() > 0);
        // Only the first page: child 0 of the pager.
        return pager.getChildAt(0);
    }

    public static int slotId(int slot) {
        int[] ids = {R.id.squareImageView1, R.id.squareImageView2, R.id.squareImageView3,
                R.id.squareImageView4, R.id.squareImageView5, R.id.squareImageView6};
        return ids[slot - 1];
    }

    public void waitForPicture() {
        waitFor("the picture to load", () -> {
            View paint = find(R.id.paint_view);
            // Loaded once the paint view shows and the progress bar is gone.
            return paint != null && paint.getVisibility() == View.VISIBLE
                    && find(R.id.progressBar).getVisibility() == View.GONE;
        });
    }

    /** A one-finger tap, sent to the view as the window would. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the down time t; the up comes 50 ms later in event time.
        touch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    public static void touch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch and must not be used by the caller again.
        event.recycle();
    }

    /** Draws what the window shows into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height fails in createBitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
