/*
 * Checks the launch screen's start-up against the test server: what it saves from the service, and
 * which screen it opens for each reply. Each test edits the shared store before launch to pick the
 * case, such as a newer version code, a switched-off activity flag or a stopped server.
 * nextStarted waits for the splash to start its next screen, since that start depends on the
 * server's reply.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.database.AppPreferences;
import app.database.DatabaseHelper;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.OperatorServer;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private Store store;

    @Before
    public void startServer() {
        store = TestSupport.server().store();
    }

    private SplashScreen launch() {
        return Robolectric.buildActivity(SplashScreen.class).setup().get();
    }

    private static Intent nextStarted(Activity activity) {
        // peekNextStartedActivity leaves the Intent in place while waiting; getNextStartedActivity
        // then takes it.
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchSavesTheVersionCheckAndBannersThenOpensHome() {
        store.minimumRecharge = "150";
        // Turning flag 19 off makes the last of the 19 saved activity codes 0 while the rest stay
        // 1.
        store.activityFlags = store.activityFlags.replace("19:1", "19:0");
        SplashScreen splash = launch();

        Intent next = nextStarted(splash);
        assertEquals(NavigationDrawerActivity.class.getName(), next.getComponent().getClassName());
        AppPreferences preferences = new AppPreferences(splash);
        assertEquals("1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0", preferences.getActivityCodes());
        assertEquals("150", preferences.getMinimumRechargeAmount());
        assertEquals(store.whatsNew, preferences.getWhatsNew());
        assertEquals(store.idProofs.get(0).name, preferences.getDocumentNames().get(0));
        assertTrue(new DatabaseHelper(splash).getBannersType4().size() > 0);
    }

    @Test
    public void launchGoesOnWhenTheScreenComesBackDuringTheVersionCheck() {
        ActivityController<SplashScreen> controller;
        // Code that locks the store waits until the splash has been built and stopped, so the
        // version check is answered while the screen is stopped.
        synchronized (store) {
            controller = Robolectric.buildActivity(SplashScreen.class).setup();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        assertEquals(NavigationDrawerActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
    }

    @Test
    public void shortActivityListKeepsTheCodesItHas() {
        // Only codes 1 to 3 come back, and 3 is off; the saved list still has 19 codes, with the
        // third 0 and the others 1.
        store.activityFlags = "1:1,2:1,3:0";
        SplashScreen splash = launch();
        assertEquals(NavigationDrawerActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals("1,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", new AppPreferences(splash).getActivityCodes());
    }

    @Test
    public void optionalUpdateDialogCanBeSkippedToTheHomeScreen() {
        // A higher version code with download type 1 shows the update dialog with its no button,
        // which leads on to the home screen.
        store.versionCode = 5;
        store.downloadType = 1;
        SplashScreen splash = launch();

        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(ViewIds.no).performClick();
        assertEquals(NavigationDrawerActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void forcedUpdateLeavesOnlyTheStoreLink() {
        // Download type 2 hides the no button, so the only way on is the yes button that opens the
        // store page and finishes the splash.
        store.versionCode = 5;
        store.downloadType = 2;
        SplashScreen splash = launch();

        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(ViewIds.no).getVisibility());
        dialog.findViewById(ViewIds.yes).performClick();
        // This local Intent hides the store field for the rest of the method.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().contains("id=com.galnofen.itshktravels"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void unreachableServiceOpensTheRetryScreenThatRestartsTheSplash() {
        OperatorServer server = TestSupport.server();
        // With the server stopped the splash opens the internet-error screen, passing SplashScreen
        // as the caller so retry starts the splash again.
        server.stop();
        SplashScreen splash = launch();

        Intent error = nextStarted(splash);
        assertEquals(InternetErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("SplashScreen", error.getStringExtra("caller"));
        InternetErrorActivity retry = Robolectric.buildActivity(InternetErrorActivity.class, error).setup().get();
        retry.findViewById(ViewIds.btnRetry).performClick();
        Intent again = shadowOf(retry).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(SplashScreen.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void appSwitchedOffOpensTheDisabledNotice() {
        // The anchored pattern changes only a leading 1:1, turning activity code 1 off, which
        // sends launch to the disabled notice.
        store.activityFlags = store.activityFlags.replaceFirst("^1:1", "1:0");
        SplashScreen splash = launch();

        Intent next = nextStarted(splash);
        assertEquals(DisabledActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SplashScreen", next.getStringExtra("Activity"));
    }
}
