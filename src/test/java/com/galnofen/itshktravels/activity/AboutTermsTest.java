package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res.AnimIds;
import app.res.ViewIds;
import stubs.Store;

/** Job 1: the service's About-us and Terms texts load into the WebView; back closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutTermsTest {
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
    }

    private static String loadedHtml(Activity activity, int containerId) {
        WebView webView = (WebView) ((LinearLayout) activity.findViewById(containerId)).getChildAt(0);
        TestSupport.await(() -> shadowOf(webView).getLastLoadData() != null);
        return shadowOf(webView).getLastLoadData().data;
    }

    @Test
    public void aboutUsShowsTheCompanyTextAndBackClosesWithItsTransition() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertTrue(loadedHtml(activity, ViewIds.webContainer).contains(store.aboutUs));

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
}
