package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.res.AnimIds;
import app.res.ViewIds;
import stubs.Store;

/** Job 1: the service's About-us and Terms texts load into the WebView; back closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTermsTest {
    /**
     * Store of the server that setUp starts; its aboutUs and termsAndConditions fields hold the
     * texts expected on screen.
     */
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
    }

    /**
     * Takes the WebView as the first child of the given container, waits until something has been
     * passed to its loadData, and returns that HTML; callers only check that the store's text is
     * contained in it.
     */
    private static String loadedHtml(Activity activity, int containerId) {
        WebView webView = (WebView) ((LinearLayout) activity.findViewById(containerId)).getChildAt(0);
        TestSupport.await(() -> shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadData().data;
    }

    @Test
    public void aboutUsShowsTheCompanyTextAndBackClosesWithItsTransition() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertTrue(loadedHtml(activity, ViewIds.webContainer).contains(store.aboutUs));

        // The back button must both finish the screen and leave slide_in_left as the enter
        // animation of the pending transition.
        activity.findViewById(ViewIds.backButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(AnimIds.slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void termsShowTheServiceTextAndBackCloses() {
        TermsConditionActivity activity = Robolectric.buildActivity(TermsConditionActivity.class).setup().get();
        assertTrue(loadedHtml(activity, ViewIds.WebViewLayout).contains(store.termsAndConditions));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutUsStoppedWhileLoadingShowsTheTextWhenItComesBack() {
        ActivityController<AboutUsActivity> controller;
        Dialog progress;
        // The build and the stop happen while this test holds the store's lock, so any code that
        // synchronizes on the store, as TestSupport.newUser does, waits until the screen is
        // already stopped. The progress dialog is captured before the stop so it can be checked
        // after resume.
        synchronized (store) {
            controller = Robolectric.buildActivity(AboutUsActivity.class).setup();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        assertTrue(loadedHtml(controller.get(), ViewIds.webContainer).contains(store.aboutUs));
        // The dialog shown for the load must be closed once the text has arrived after the
        // restart.
        assertFalse(progress.isShowing());
    }

    @Test
    public void termsStoppedWhileLoadingShowWhenTheScreenComesBack() {
        ActivityController<TermsConditionActivity> controller;
        Dialog progress;
        // Same order as the About-us case: take the lock, build the screen, grab its dialog, stop
        // it, then restart and wait for the text.
        synchronized (store) {
            controller = Robolectric.buildActivity(TermsConditionActivity.class).setup();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        assertTrue(loadedHtml(controller.get(), ViewIds.WebViewLayout).contains(store.termsAndConditions));
        assertFalse(progress.isShowing());
    }
}
