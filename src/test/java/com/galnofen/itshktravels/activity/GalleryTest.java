/*
 * Checks the gallery screen. It must page exactly the store's type-3 banners and move to the next
 * page by itself. With no such banners it must show a "Data Not Found." alert. Slides that arrive
 * while the screen is stopped must still show after it resumes.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.res.ViewIds;
import stubs.Store;

/** Job 4: the type-3 slides page through and advance on their own; no slides shows its message. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
    }

    @Test
    public void galleryPagesTheType3SlidesAndAdvancesOnItsOwn() {
        // Counted before the screen opens, from the same store the server answers from.
        long slides = store.banners.stream().filter(banner -> banner.type == 3).count();
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        ViewPager pager = activity.findViewById(ViewIds.PAGER);

        TestSupport.await(() -> pager.getAdapter() != null);
        assertEquals(slides, pager.getAdapter().getCount());
        // Waiting for page 1 without touching the pager shows that the automatic advance ran.
        TestSupport.await(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void noSlidesShowsItsMessage() {
        // Removing every type-3 banner leaves the service no slides to send.
        store.banners.removeIf(banner -> banner.type == 3);
        Robolectric.buildActivity(GalleryActivity.class).setup();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Data Not Found.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void slidesLoadedWhileTheScreenWasStoppedShowWhenItComesBack() {
        ActivityController<GalleryActivity> controller;
        Dialog progress;
        // The store's monitor is held over setup and stop, so an answer that synchronizes on the
        // store comes after the stop. The progress dialog is caught while it shows.
        synchronized (store) {
            controller = Robolectric.buildActivity(GalleryActivity.class).setup();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        ViewPager pager = controller.get().findViewById(ViewIds.PAGER);
        TestSupport.await(() -> pager.getAdapter() != null);
        // Once the adapter is set after resuming, the progress dialog must no longer show.
        assertFalse(progress.isShowing());
    }
}
