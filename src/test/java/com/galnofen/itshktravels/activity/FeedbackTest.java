/*
 * Tests the feedback form: each bad input must raise its own toast. Good input must be stored by
 * the stub service and acknowledged in a dialog whose OK button closes the screen. A last test
 * stops the screen while the send is held back, then checks that the progress dialog is gone once
 * the reply shows after resuming.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.res.StringIds;
import app.res.ViewIds;
import stubs.Store;

/** Job 3: each validation message, and good input stored by the service with its message shown. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private FeedbackActivity activity;
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
        // A fresh screen is built for each test, so field text from one test does not carry over.
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    /**
     * Submits at once, so each call is one full attempt and the latest toast holds that attempt's
     * message.
     */
    private void fill(String name, String phone, String email, String comment) {
        ((EditText) activity.findViewById(ViewIds.NAME_INPUT)).setText(name);
        ((EditText) activity.findViewById(ViewIds.PHONE_INPUT)).setText(phone);
        ((EditText) activity.findViewById(ViewIds.EMAIL_INPUT)).setText(email);
        ((EditText) activity.findViewById(ViewIds.COMMENT_INPUT)).setText(comment);
        activity.findViewById(ViewIds.SUBMIT_BUTTON).performClick();
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachBadInputShowsItsMessage() {
        // The checks fire in order. A missing phone gives the fill-all-fields message, a
        // five-digit phone the phone message, and an address with no dot after the @ the email
        // message. An empty comment gets its own message rather than fill-all-fields.
        fill("Asha", "", "asha@example.com", "Late bus");
        assertToast(StringIds.FILL_ALL_FIELDS);
        fill("Asha", "98765", "asha@example.com", "Late bus");
        assertToast(StringIds.PHONE_INVALID);
        fill("Asha", "9876543210", "asha@example", "Late bus");
        assertToast(StringIds.EMAIL_INVALID);
        fill("Asha", "9876543210", "asha@example.com", "");
        assertToast(StringIds.COMMENT_REQUIRED);
    }

    @Test
    public void goodInputIsStoredAndTheServiceMessageShows() {
        ((Spinner) activity.findViewById(ViewIds.TYPE_SPINNER)).setSelection(1);
        ((Spinner) activity.findViewById(ViewIds.MODULE_SPINNER)).setSelection(4);
        // Idling lets the spinners' selection listeners run before submit reads them.
        shadowOf(Looper.getMainLooper()).idle();
        fill("Asha", "9876543210", "asha@example.com", "Late bus");
        // Requiring the message view makes the wait pass on the reply dialog, not on the progress
        // dialog.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ViewIds.DIALOG_MESSAGE) != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(ViewIds.DIALOG_MESSAGE)).getText().toString().startsWith("Thank you Asha"));
        Map<String, String> stored = store.feedback.get(0);
        assertEquals("9876543210", stored.get("Phone"));
        assertTrue(stored.get("Message").endsWith("Comment: Late bus"));
        // Stored codes are the spinner positions plus one: module position 4 is sent as "5" and
        // type position 1 as "2".
        assertEquals("5", stored.get("Module"));
        assertEquals("2", stored.get("Type"));

        dialog.findViewById(ViewIds.DIALOG_OK_BUTTON).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theReplyToAScreenStoppedWhileSendingShowsWhenItComesBack() {
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        activity = controller.get();
        Dialog progress;
        // The store's monitor is held while submitting and stopping, so an answer that
        // synchronizes on the store cannot arrive before the stop. The progress dialog is kept for
        // the final check.
        synchronized (store) {
            fill("Asha", "9876543210", "asha@example.com", "Late bus");
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.DIALOG_MESSAGE) != null);
        // The progress dialog shown at submit must be dismissed once the held reply is handled.
        assertFalse(progress.isShowing());
    }
}
