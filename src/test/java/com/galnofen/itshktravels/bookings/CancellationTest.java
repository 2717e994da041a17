/*
 * Exercises booking cancellation against the test server: the cancellation form looks up a paid
 * booking by PNR and e-mail, then the confirm screen shows its seats, refund and policy. Each test
 * makes its booking directly in the store with BookingFixtures.paidLeg. search fills and submits
 * the form, and confirmScreen takes the Intent it starts and builds the confirm screen from it.
 * later idles the main looper two seconds before a tap so the screens' double-tap guards accept
 * it.
 */
package com.galnofen.itshktravels.bookings;

import static com.galnofen.itshktravels.TestSupport.await;
import static com.galnofen.itshktravels.TestSupport.newUser;
import static com.galnofen.itshktravels.bookings.BookingFixtures.paidLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.CancellationActivity;
import com.galnofen.itshktravels.activity.ConfirmCancelActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class CancellationTest {
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
    }

    /** Lets a second pass, so the screens' double-tap guards take the next tap. */
    static void later() {
        // Unlike only moving the clock, idleFor also runs any main-looper task posted within those
        // two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The cancellation form with its cities loaded from the service, filled in and searched. */
    static CancellationActivity search(String pnr, String email, String journeyDate) {
        CancellationActivity form = Robolectric.buildActivity(CancellationActivity.class).setup().get();
        AutoCompleteTextView from = form.findViewById(ViewIds.fromCityInput);
        AutoCompleteTextView to = form.findViewById(ViewIds.toCityInput);
        // The city lists come from the service, so the form is filled only after the from field
        // has an adapter.
        await(() -> from.getAdapter() != null);
        from.setText("Mumbai");
        // The item listeners are called directly, with positions and ids 1 and 2, and null parent
        // and view.
        from.getOnItemClickListener().onItemClick(null, null, 1, 1);
        to.setText("Pune");
        to.getOnItemClickListener().onItemClick(null, null, 2, 2);
        ((TextView) form.findViewById(ViewIds.dateButton)).setText(journeyDate);
        ((EditText) form.findViewById(ViewIds.pnrInput)).setText(pnr);
        ((EditText) form.findViewById(ViewIds.emailInput)).setText(email);
        form.findViewById(ViewIds.termsCheckBox).performClick();
        // The wait comes after the terms tick so the search tap that follows is not taken as a
        // double tap.
        later();
        form.findViewById(ViewIds.searchButton).performClick();
        return form;
    }

    /** The confirm screen the lookup of this leg's PNR opens. */
    static ConfirmCancelActivity confirmScreen(Store.Order leg, String email) {
        CancellationActivity form = search(String.valueOf(leg.pnr), email, leg.journeyDate);
        // The lookup answers from the server, so the confirm screen's Intent appears only after a
        // wait.
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(ConfirmCancelActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConfirmCancelActivity.class, intent).setup().get();
    }

    @Test
    public void pnrAndEmailFindTheBookingAndOpenTheConfirmScreenWithItsSeats() {
        Store.User user = newUser(store, "Sunita Deshmukh");
        // paidLeg makes an order five days ahead for seats 10 and 11 at 400 each, a total fare of
        // 800.
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "10", "11");
        ConfirmCancelActivity confirm = confirmScreen(leg, user.email);
        assertEquals(String.valueOf(leg.pnr), text(confirm, ViewIds.txt_pnr));
        assertEquals("10, 11", text(confirm, ViewIds.txt_seats));
        // 90% of the 800 fare gives the 720 refund shown.
        assertEquals("720 ( 90% )", text(confirm, ViewIds.txt_refund_amount));
        confirm.findViewById(ViewIds.btn_show_policy).performClick();
        WebView policy = (WebView) ((ViewGroup) confirm.findViewById(ViewIds.policy_container)).getChildAt(0);
        // The policy is loaded into a WebView, so the test waits until its loaded HTML contains
        // the refund text.
        await(() -> shadowOf(policy).getLastLoadData() != null
                && shadowOf(policy).getLastLoadData().data.contains("90% of the fare"));
    }

    @Test
    public void wrongEmailShowsTheServicesMessage() {
        Store.User user = newUser(store, "Ajay Shinde");
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "12");
        CancellationActivity form = search(String.valueOf(leg.pnr), "someone.else@example.com", leg.journeyDate);
        // ProgressDialog is itself an AlertDialog, so the wait skips it and ends only on the alert
        // with the service's message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("No booking was found for PNR " + leg.pnr + " with this e-mail or mobile number.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A failed lookup leaves the form open and starts no screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void citiesLoadingWhileTheScreenIsHiddenShowOnReturn() {
        ActivityController<CancellationActivity> controller;
        // Code that locks the store waits until the form is built and stopped, so the cities load
        // while it is hidden.
        synchronized (store) {
            controller = Robolectric.buildActivity(CancellationActivity.class).setup();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        AutoCompleteTextView from = controller.get().findViewById(ViewIds.fromCityInput);
        await(() -> from.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyPnrIsRefused() {
        // An empty PNR is refused with a toast before any request, so the text is checked without
        // waiting.
        CancellationActivity form = search("", "asha@example.com", "");
        assertEquals(form.getString(StringIds.enterPnrEmailMessage), ShadowToast.getTextOfLatestToast());
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
