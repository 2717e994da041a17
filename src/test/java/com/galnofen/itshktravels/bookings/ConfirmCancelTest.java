/*
 * Drives the confirm-cancel screen under Robolectric against a stub operator server whose store
 * holds the paid legs each test creates. Each test builds a screen for a leg, ticks the terms,
 * taps Cancel Ticket and confirms the dialog. It then checks what the screen shows, refund text or
 * a result dialog, and what the store now holds: leg status, remaining seats and booked seats. Two
 * legs created with the same order id form a return ticket, which makes the return checkbox
 * appear. Full cancellations show their refund in txt_status; partial ones end in a dialog whose
 * yes button opens the ticket page.
 */
package com.galnofen.itshktravels.bookings;

import static com.galnofen.itshktravels.TestSupport.await;
import static com.galnofen.itshktravels.TestSupport.newUser;
import static com.galnofen.itshktravels.bookings.BookingFixtures.paidLeg;
import static com.galnofen.itshktravels.bookings.CancellationTest.confirmScreen;
import static com.galnofen.itshktravels.bookings.CancellationTest.later;
import static com.galnofen.itshktravels.bookings.CancellationTest.search;
import static com.galnofen.itshktravels.bookings.CancellationTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.CancellationActivity;
import com.galnofen.itshktravels.activity.ConfirmCancelActivity;
import com.galnofen.itshktravels.activity.TicketPrintActivity;

import java.util.List;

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
public class ConfirmCancelTest {
    /**
     * Every setUp gets a fresh server and store from TestSupport, and user owns every leg the
     * tests create.
     */
    private OperatorServer server;
    private Store store;
    private Store.User user;

    @Before
    public void setUp() {
        server = TestSupport.server();
        store = server.store();
        user = newUser(store, "Pooja Kale");
    }

    /** The confirm-cancel dialog (dialog_confirm) once it shows, with its yes button. */
    private static Dialog awaitConfirmDialog() {
        // Polls until the latest dialog exists, is showing and has a yes button. The null check
        // matters because no dialog may have been shown yet when polling begins.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_dialog_yes) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the partial cancellation's result dialog, whose yes button opens the ticket. */
    private static void awaitTicketDialog() {
        // Reads the latest dialog without a null check, so this must only run after
        // cancelAndConfirm has already shown one. Polling stops once the yes button reads View
        // Ticket, which tells the result dialog apart from the confirm dialog that uses the same
        // button id.
        await(() -> {
            Button yes = ShadowDialog.getLatestDialog().findViewById(ViewIds.btn_dialog_yes);
            return yes != null && "View Ticket".contentEquals(yes.getText());
        });
    }

    /** Ticks the terms, taps Cancel Ticket and says yes; returns once the request is answered. */
    private static void cancelAndConfirm(ConfirmCancelActivity screen) {
        // The terms box is ticked before Cancel Ticket is tapped. The confirm dialog is awaited
        // rather than assumed, and the yes click is the last step, so callers wait for the outcome
        // themselves.
        screen.findViewById(ViewIds.chk_terms).performClick();
        later();
        screen.findViewById(ViewIds.btn_cancel).performClick();
        Dialog dialog = awaitConfirmDialog();
        later();
        dialog.findViewById(ViewIds.btn_dialog_yes).performClick();
    }

    /**
     * Clicks the first child of the row at index, so index follows the order the seats were given
     * to paidLeg. With seats 7 and 8, index 1 ticks seat 8.
     */
    private static void tickSeat(ConfirmCancelActivity screen, int containerId, int index) {
        ViewGroup container = screen.findViewById(containerId);
        ((ViewGroup) container.getChildAt(index)).getChildAt(0).performClick();
    }

    /**
     * True while the store still counts seat as booked on the leg's route and journey date.
     */
    private boolean booked(Store.Order leg, String seat) {
        return store.bookedSeats(leg.routeId, leg.journeyDate).containsKey(seat);
    }

    @Test
    public void fullCancellationOfAOneWayTicketFreesItsSeatsAndShowsTheRefund() {
        // Two seats at 360.00 each, as the single-seat cases show, give the 720.00 refund asserted
        // below.
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "10", "11");
        ConfirmCancelActivity screen = confirmScreen(leg, user.email);
        cancelAndConfirm(screen);
        await(() -> screen.findViewById(ViewIds.txt_status).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, ViewIds.txt_status).startsWith("Refund Status : Rs 720.00 will be refunded"));
        assertEquals(Store.CANCELLED, leg.status);
        // Both seats must be released, not just one of them.
        assertFalse(booked(leg, "10") || booked(leg, "11"));
    }

    @Test
    public void fullCancellationOfBothTripsOfAReturnTicket() {
        int orderId = store.nextOrderId++;
        Store.Order onward = paidLeg(store, orderId, 1, 5, user, "14");
        // Sharing orderId with onward makes this the return leg of the same ticket.
        Store.Order back = paidLeg(store, orderId, 3, 7, user, "15");
        ConfirmCancelActivity screen = confirmScreen(onward, user.email);
        assertEquals(View.VISIBLE, screen.findViewById(ViewIds.chk_return).getVisibility());
        // Ticking chk_return extends the cancellation to the return leg. The refund is again
        // 720.00: one seat on each leg at 360.00.
        screen.findViewById(ViewIds.chk_return).performClick();
        cancelAndConfirm(screen);
        await(() -> screen.findViewById(ViewIds.txt_status).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, ViewIds.txt_status).startsWith("Refund Status : Rs 720.00"));
        assertEquals(Store.CANCELLED, onward.status);
        assertEquals(Store.CANCELLED, back.status);
        assertFalse(booked(back, "15"));
    }

    @Test
    public void cancellingOnlyTheOnwardTripOfAReturnTicketKeepsTheReturnTrip() {
        int orderId = store.nextOrderId++;
        Store.Order onward = paidLeg(store, orderId, 1, 5, user, "14");
        Store.Order back = paidLeg(store, orderId, 3, 7, user, "15");
        ConfirmCancelActivity screen = confirmScreen(onward, user.email);
        cancelAndConfirm(screen);
        await(() -> screen.findViewById(ViewIds.txt_status).getVisibility() == View.VISIBLE);
        assertEquals(Store.CANCELLED, onward.status);
        // Without chk_return only the onward leg is cancelled; the return leg keeps status 1 and
        // its seat stays booked.
        assertEquals(1, back.status);
        assertTrue(booked(back, "15"));
    }

    @Test
    public void cancellationAnsweredWhileTheScreenIsHiddenShowsTheRefundOnReturn() {
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "10");
        // Reaches the confirm screen the way a user does, through the search form, and reuses the
        // intent that form starts.
        CancellationActivity form = search(String.valueOf(leg.pnr), user.email, leg.journeyDate);
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent intent = shadowOf(form).getNextStartedActivity();
        ActivityController<ConfirmCancelActivity> controller;
        // Setup, cancel and stop all run while this thread holds the store's monitor. Any server
        // code synchronizing on the store therefore waits until the screen is already stopped, and
        // the reply reaches a hidden screen.
        synchronized (store) {
            controller = Robolectric.buildActivity(ConfirmCancelActivity.class, intent).setup();
            cancelAndConfirm(controller.get());
            controller.pause().stop();
        }
        // After coming back, the refund must be visible and the latest dialog dismissed; one seat
        // gives 360.00.
        controller.restart().start().resume();
        ConfirmCancelActivity screen = controller.get();
        await(() -> screen.findViewById(ViewIds.txt_status).getVisibility() == View.VISIBLE
                && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(screen, ViewIds.txt_status).startsWith("Refund Status : Rs 360.00 will be refunded"));
    }

    @Test
    public void partialCancellationFreesTheTickedSeatAndOpensTheTicket() {
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "12", "13");
        ConfirmCancelActivity screen = confirmScreen(leg, user.email);
        screen.findViewById(ViewIds.chk_partial).performClick();
        // Index 0 ticks seat 12, the first of the leg's two seats.
        tickSeat(screen, ViewIds.onward_seat_container, 0);
        cancelAndConfirm(screen);
        awaitTicketDialog();
        Dialog done = ShadowDialog.getLatestDialog();
        // Cancelling seat 12 of two leaves only 13 on the leg and frees 12 in the store. The
        // message joins journey, seat, PNR and refund.
        assertEquals("Onward Journey \nSeat(s) 12 of PNR " + leg.pnr + " cancelled.\nRefund Amount :360.00",
                ((android.widget.TextView) done.findViewById(ViewIds.txt_dialog_message)).getText().toString());
        assertEquals(List.of("13"), leg.seats);
        assertFalse(booked(leg, "12"));

        // Yes on the result dialog starts TicketPrintActivity, whose WebView loads the ticket page
        // for this order id from the server base.
        done.findViewById(ViewIds.btn_dialog_yes).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TicketPrintActivity.class.getName(), intent.getComponent().getClassName());
        TicketPrintActivity ticket = Robolectric.buildActivity(TicketPrintActivity.class, intent).setup().get();
        WebView page = ticket.findViewById(ViewIds.WEB_VIEW);
        assertEquals(server.base() + "/Booking/Ticket.aspx?order=" + leg.orderId, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void partialCancellationOfBothTripsCancelsTheTickedSeatOfEach() {
        int orderId = store.nextOrderId++;
        Store.Order onward = paidLeg(store, orderId, 1, 5, user, "7", "8");
        Store.Order back = paidLeg(store, orderId, 3, 7, user, "9", "10");
        ConfirmCancelActivity screen = confirmScreen(onward, user.email);
        screen.findViewById(ViewIds.chk_partial).performClick();
        // Index 1 ticks seat 8 on the onward leg and index 0 ticks seat 9 on the return leg,
        // leaving 7 and 10.
        tickSeat(screen, ViewIds.onward_seat_container, 1);
        tickSeat(screen, ViewIds.return_seat_container, 0);
        cancelAndConfirm(screen);
        awaitTicketDialog();
        assertEquals(List.of("7"), onward.seats);
        assertEquals(List.of("10"), back.seats);
    }

    @Test
    public void partialCancellationIsHiddenWhenTheServiceSwitchesItOff() {
        // The stored preference value switches partial cancellation off. It is written before any
        // confirm screen is built, and both a one-way and a return ticket are checked.
        android.preference.PreferenceManager.getDefaultSharedPreferences(
                Robolectric.buildActivity(Activity.class).get()).edit()
                .putString("AllowPartialCancellation_PREF", "13:0").commit();
        Store.Order leg = paidLeg(store, store.nextOrderId++, 1, 5, user, "12", "13");
        ConfirmCancelActivity screen = confirmScreen(leg, user.email);
        assertEquals(View.GONE, screen.findViewById(ViewIds.chk_partial).getVisibility());

        int orderId = store.nextOrderId++;
        Store.Order onward = paidLeg(store, orderId, 1, 5, user, "14", "15");
        paidLeg(store, orderId, 3, 7, user, "16", "17");
        ConfirmCancelActivity returnScreen = confirmScreen(onward, user.email);
        assertEquals(View.GONE, returnScreen.findViewById(ViewIds.chk_partial).getVisibility());
    }
}
