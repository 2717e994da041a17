/*
 * Checks crash reporting. Once a screen is set up, calling the default uncaught-exception handler
 * must start ExceptionHandlerActivity. That screen must then send the stub server a report holding
 * the screen name, the device id and the stack trace.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.galnofen.itshktravels.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import stubs.Store;

/** Job 5: an uncaught exception on a screen opens ExceptionHandlerActivity, which sends the report. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private Thread.UncaughtExceptionHandler original;
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
        // The handler in place before the test is saved because setting up a screen may install a
        // new process-wide default.
        original = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        // Restored so the handler installed during this test does not catch exceptions in later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionOpensTheReportScreenWhichSendsIt() {
        // A fixed device id gives the report a known AndroidId value to check.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        Robolectric.buildActivity(AboutUsActivity.class).setup();
        // The handler is called directly instead of throwing, so the test thread keeps running and
        // can check which screen was started.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("seat map broke"));

        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionHandlerActivity.class.getName(), report.getComponent().getClassName());
        Robolectric.buildActivity(ExceptionHandlerActivity.class, report).setup();

        TestSupport.await(() -> !store.crashReports.isEmpty());
        Map<String, String> sent = store.crashReports.get(0);
        assertEquals("AboutUsActivity", sent.get("ActivityName"));
        assertEquals("a1b2c3", sent.get("AndroidId"));
        assertTrue(sent.get("StackTrace").contains("seat map broke"));
    }
}
