/*
 * Robolectric tests of the home screen links, the music toggle on the home, gallery and picture
 * screens, the remove-ads purchase, and gallery paging with its promo tiles. nextStarted takes
 * each launched intent in turn, lastLog reads the newest matching log line as the record of music
 * and ad state, and shows tells which drawable resource an ImageView holds. The purchase test
 * works through the billing stub, where a purchase exists only after recordPurchase.
 */
package com.jalsanex.kids.coloring.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import coloring.book.engine.activities.GalleryActivity;
import coloring.book.engine.util.SettingsHelper;

/** Home, gallery, sound and the remove-ads purchase, from the app's own start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Each call takes one intent off Robolectric's queue of started activities. Two calls in a row
     * therefore give two successive launches, and null once the queue is empty.
     */
    static Intent nextStarted(AppDriver app) {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /**
     * Keeps the last message under the tag that starts with the prefix, which is the newest state.
     * For example, after "music resumed" and then "music paused", the prefix "music" gives "music
     * paused". It gives null if nothing matches, including after ShadowLog.clear().
     */
    static String lastLog(String tag, String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) last = item.msg;
        }
        return last;
    }

    /**
     * Drawables loaded from the same resource share one ConstantState. Comparing these by
     * reference therefore tells which icon is shown without comparing pixels. A view with no
     * drawable throws NullPointerException here.
     */
    static boolean shows(ImageView view, int drawable) {
        Drawable expected = view.getContext().getDrawable(drawable);
        return view.getDrawable().getConstantState() == expected.getConstantState();
    }

    @Test
    public void homeLinksOpenTheirPages() {
        AppDriver app = AppDriver.start();
        app.click(R.id.btnRate);
        assertEquals(app.activity.getString(R.string.rate_url), nextStarted(app).getDataString());
        app.click(R.id.btnPrivacyPolicy);
        assertEquals(app.activity.getString(R.string.privacy_policy_url), nextStarted(app).getDataString());
        ViewGroup more = (ViewGroup) app.find(R.id.moreAppsPanel);
        // The more-apps panel holds exactly one entry. Its image opens the first link of
        // homescreen_app_links with ACTION_VIEW.
        assertEquals(1, more.getChildCount());
        more.getChildAt(0).findViewById(R.id.image).performClick();
        Intent intent = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.activity.getResources().getStringArray(R.array.homescreen_app_links)[0], intent.getDataString());
    }

    @Test
    public void soundButtonsMuteAndUnmuteOnEveryScreen() {
        AppDriver app = AppDriver.start();
        // Music plays on arrival at home. Each press of the sound button toggles it and swaps the
        // icon.
        assertEquals("music resumed", lastLog("SoundManager", "music"));
        app.click(R.id.btnSound);
        assertEquals("music paused", lastLog("SoundManager", "music"));
        assertTrue(shows((ImageView) app.find(R.id.btnSound), R.drawable.btn_volume_mute));

        app.click(R.id.btnPlay);
        // The muted state carries into the gallery, whose sound button shows the mute icon
        // straight away.
        assertTrue(shows((ImageView) app.find(R.id.btnSound), R.drawable.btn_volume_mute));
        app.click(R.id.btnSound);
        assertEquals("music resumed", lastLog("SoundManager", "music"));
        assertTrue(shows((ImageView) app.find(R.id.btnSound), R.drawable.btn_volume));

        app.galleryPage().findViewById(AppDriver.slotId(1)).performClick();
        AppDriver.idle();
        app.waitForPicture();
        // On the picture screen the same toggle uses the btn_sound and btn_sound_mute icons
        // instead of the volume ones.
        app.click(R.id.btnSound);
        assertEquals("music paused", lastLog("SoundManager", "music"));
        assertTrue(shows((ImageView) app.find(R.id.btnSound), R.drawable.btn_sound_mute));
        app.click(R.id.btnSound);
        assertEquals("music resumed", lastLog("SoundManager", "music"));
        assertTrue(shows((ImageView) app.find(R.id.btnSound), R.drawable.btn_sound));
    }

    @Test
    public void removeAdsAnswersUnpaidUntilAPurchaseIsRecorded() {
        AppDriver app = AppDriver.start();
        // While unpaid, the ad container holds one ad view.
        assertEquals(1, ((ViewGroup) app.find(R.id.adViewContainer)).getChildCount());
        // With no recorded purchase, the billing stub ends the purchase flow as cancelled. The
        // remove_ads flag stays false and the button stays visible.
        app.click(R.id.btnRemoveAds);
        assertFalse(SettingsHelper.getBoolean(app.activity, "remove_ads", false));
        assertEquals(View.VISIBLE, app.find(R.id.btnRemoveAds).getVisibility());

        // Pausing and resuming after recording the purchase lets the app pick it up. The button
        // then becomes INVISIBLE on home and GONE on the picture screen, and no UnityAds "load"
        // message is logged after the clear.
        BillingClient.recordPurchase(app.activity, "remove_ads");
        app.controller.pause().resume();
        AppDriver.idle();
        assertEquals(View.INVISIBLE, app.find(R.id.btnRemoveAds).getVisibility());
        ShadowLog.clear();
        app.openPicture(1);
        assertEquals(View.GONE, app.find(R.id.btnRemoveAds).getVisibility());
        assertEquals(null, lastLog("UnityAds", "load"));

        // A fresh start after the purchase adds no ad view at all.
        AppDriver again = AppDriver.start();
        assertEquals(0, ((ViewGroup) again.find(R.id.adViewContainer)).getChildCount());
    }

    @Test
    public void galleryPagesAreRememberedAndTheLastShowsThePromoTiles() {
        AppDriver app = AppDriver.start();
        app.click(R.id.btnPlay);
        ViewGroup circles = (ViewGroup) app.find(R.id.categoryCircles);
        assertEquals(2, circles.getChildCount());
        RecyclerView pager = (RecyclerView) app.find(R.id.picturesPager);
        // This is the pager's starting position, kept so that later page moves can be checked
        // relative to it.
        int first = ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals(View.INVISIBLE, app.galleryPage().findViewById(R.id.promoTitle).getVisibility());

        app.galleryPage().findViewById(R.id.btnRight).performClick();
        // Two seconds of virtual time let the smooth scroll finish before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(first + 1, ((LinearLayoutManager) pager.getLayoutManager()).findFirstVisibleItemPosition());
        View last = app.galleryPage();
        // The promo title shows only on the last page, and one step right reaches it.
        assertEquals(View.VISIBLE, last.findViewById(R.id.promoTitle).getVisibility());

        // The promo tiles: rate us, share, then the promoted app.
        last.findViewById(AppDriver.slotId(4)).performClick();
        // The rate tile opens a link ending in this app's package and marks the app as rated. The
        // share tile opens a chooser, and the third tile opens the promoted app's link.
        assertTrue(nextStarted(app).getDataString().endsWith(app.activity.getPackageName()));
        assertTrue(SettingsHelper.getBoolean(app.activity, "rated", false));
        last.findViewById(AppDriver.slotId(5)).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted(app).getAction());
        last.findViewById(AppDriver.slotId(6)).performClick();
        assertTrue(nextStarted(app).getDataString().endsWith("id=com.example.kidsgames"));

        app.click(R.id.btnBack);
        assertTrue(app.find(R.id.btnPlay).isShown());
        app.click(R.id.btnPlay);
        RecyclerView reopened = (RecyclerView) app.find(R.id.picturesPager);
        // The pager lays out its pages after the click, so the test polls for child views before
        // reading the position.
        AppDriver.waitFor("the gallery page", () -> reopened.getChildCount() > 0);
        // Reopening the gallery returns to the page left last, first+1, so the page position
        // survives a trip back home.
        assertEquals(first + 1, ((LinearLayoutManager) reopened.getLayoutManager()).findFirstVisibleItemPosition());

        app.galleryPage().findViewById(R.id.btnLeft).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(first, ((LinearLayoutManager) reopened.getLayoutManager()).findFirstVisibleItemPosition());
        assertNotEquals(null, app.galleryPage().findViewById(AppDriver.slotId(1)));
        app.galleryPage().findViewById(AppDriver.slotId(2)).performClick();
        AppDriver.idle();
        app.waitForPicture();
        // Slot 2 on the first page opens the paint fragment with assetPath "sd/b_square.png".
        assertEquals("sd/b_square.png", app.activity.getSupportFragmentManager().findFragmentByTag("paint").getArguments().getString("assetPath"));

        // Back from the picture refreshes the gallery once, however often the screens changed before.
        int[] refreshed = {0};
        // The observer only sees refreshes made after it is registered, so earlier screen changes
        // add nothing to the count.
        reopened.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });
        app.click(R.id.btnBack);
        AppDriver.waitFor("the gallery", () -> app.activity.getSupportFragmentManager().findFragmentByTag("paint") == null);
        int onBack = refreshed[0];
        refreshed[0] = 0;
        ((GalleryActivity) app.activity.getSupportFragmentManager().findFragmentByTag("gallery")).updateGallery();
        // The count from going back is compared with the count from one direct updateGallery call,
        // so going back must refresh exactly once.
        assertEquals("one refresh", refreshed[0], onBack);
    }
}
