/*
 * Robolectric tests that call the app's dialog helpers directly against a started activity. They
 * cover the rate-us prompt's call counting and its yes, later and no branches, and consent storage
 * and withdrawal. They also cover the ColorPicker's mapping from a touch to a hue and the handle
 * it draws. Each test reads the dialog now on screen with shown(), presses a button in it with
 * click(), and then checks the values SettingsHelper stores in preferences, which carry state from
 * one call to the next within a test.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import coloring.book.engine.ColorPicker;
import coloring.book.engine.activities.AllInOneActivity;
import coloring.book.engine.util.Consent;
import coloring.book.engine.util.RateUs;
import coloring.book.engine.util.SettingsHelper;

/** The dialogs and the control that the code offers as calls, called from the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    /**
     * Gives the newest dialog that Robolectric saw created, but only while it is still showing. A
     * dismissed dialog and no dialog at all both give null, so assertNull(shown()) means nothing
     * is on screen.
     */
    static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Idles after the click so that the click handler, and any dialog it opens, has run before the
     * caller looks. An id that is not in the dialog makes findViewById return null, and the click
     * then throws NullPointerException.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppDriver.idle();
    }

    @Test
    public void rateUsCountsFourCallsThenAsks() {
        AppDriver app = AppDriver.start();
        // The first four calls only count and show nothing. The prompt appears on the fifth call.
        for (int i = 0; i < 4; i++) {
            RateUs.showLikeOurAppDialog(app.activity);
            assertNull(shown());
        }
        RateUs.showLikeOurAppDialog(app.activity);
        // "Yes" on the first question opens a second dialog. Choosing "Later" there resets
        // rate_condition to 0 and leaves rated false, so the count starts over.
        click(shown(), R.id.btnRateUsYes);
        click(shown(), R.id.btnRateUsLater);
        assertEquals(0, SettingsHelper.getInt(app.activity, "rate_condition", -1));
        assertFalse(SettingsHelper.getBoolean(app.activity, "rated", true));

        // After the reset to 0, this needs five calls again: four silent ones and a fifth that
        // asks, so shown() finds the new prompt.
        for (int i = 0; i < 5; i++) {
            RateUs.showLikeOurAppDialog(app.activity);
        }
        click(shown(), R.id.btnRateUsYes);
        // The second "Yes" opens rateUrlPrefix followed by the package name and sets rated to
        // true. A rated app is then never prompted again.
        click(shown(), R.id.btnRateUsYes);
        assertEquals(app.activity.getString(R.string.rateUrlPrefix) + app.activity.getPackageName(),
                shadowOf(app.activity).getNextStartedActivity().getDataString());
        assertTrue(SettingsHelper.getBoolean(app.activity, "rated", false));
        RateUs.showLikeOurAppDialog(app.activity);
        assertNull("a rated app is not asked again", shown());
    }

    @Test
    public void rateUsNoLeadsToFeedback() {
        AppDriver app = AppDriver.start();
        // Storing 4 counts as four earlier calls, so this one call is the fifth and the prompt
        // shows at once.
        SettingsHelper.setInt(app.activity, "rate_condition", 4);
        RateUs.showLikeOurAppDialog(app.activity);
        // "No" opens a feedback dialog titled "Tell us more". Its own button with the same id also
        // sets rated to true, so declining feedback stops further prompts too.
        click(shown(), R.id.btnRateUsNo);
        Dialog feedback = shown();
        assertEquals("Tell us more", ((android.widget.TextView) feedback.findViewById(R.id.tvTitle)).getText().toString());
        click(feedback, R.id.btnRateUsNo);
        assertTrue(SettingsHelper.getBoolean(app.activity, "rated", false));
    }

    @Test
    public void consentIsStoredAndCanBeWithdrawn() {
        AppDriver app = AppDriver.start();
        // A one-element array lets the lambdas count how often the callback runs, because a plain
        // local int cannot be changed inside a lambda.
        int[] ran = {0};
        Consent.showConsentDialog(app.activity, () -> ran[0]++);
        click(shown(), R.id.btnConsentYes);
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED, Consent.getConsentType(app.activity));
        assertEquals(1, ran[0]);

        // Resetting to NOT_ACCEPTED lets the dialog show again. The "no" text link must then store
        // ACCEPTED_ONLY_NPA and still run the callback, which brings the count to 2.
        Consent.setConsentType(app.activity, Consent.CONSENT_TYPE_NOT_ACCEPTED);
        Consent.showConsentDialog(app.activity, () -> ran[0]++);
        click(shown(), R.id.tvConsentNo);
        assertEquals(Consent.CONSENT_TYPE_ACCEPTED_ONLY_NPA, Consent.getConsentType(app.activity));
        assertEquals(2, ran[0]);

        // Confirming the withdrawal closes the dialog, stores NOT_ACCEPTED, starts
        // AllInOneActivity and finishes the current activity.
        Consent.showWithdrawConsentDialog(app.activity);
        Dialog withdraw = shown();
        click(withdraw, R.id.buttonYes);
        assertFalse(withdraw.isShowing());
        assertEquals(Consent.CONSENT_TYPE_NOT_ACCEPTED, Consent.getConsentType(app.activity));
        Intent restart = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(AllInOneActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void colorPickerMovesItsHandleAndReportsTheHue() {
        AppDriver app = AppDriver.start();
        ColorPicker picker = new ColorPicker(app.activity);
        ((ViewGroup) app.find(R.id.fragment_container)).addView(picker, new FrameLayout.LayoutParams(60, 360));
        AppDriver.idle();
        float[] hue = {-1};
        picker.setOnColorChange(newHue -> hue[0] = newHue);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 90, 0));
        // A quarter of the way down the strip lies halfway from magenta to blue.
        assertEquals(270f, hue[0], 3f);
        // Drawing into an off-screen bitmap of the same size shows where the handle is. The pixel
        // at the touch point has the handle colour, and a point far below it at y=300 does not.
        Bitmap drawn = Bitmap.createBitmap(60, 360, Bitmap.Config.ARGB_8888);
        picker.draw(new Canvas(drawn));
        assertEquals(0xFF212121, drawn.getPixel(30, 90));
        assertTrue(drawn.getPixel(30, 300) != 0xFF212121);
    }
}
