/*
 * Exercises the My Bookings list and what its rows open, under Robolectric with the stub operator
 * server. A user is created and signed in through TestSupport and paid legs are added to the
 * store. Because bookings load in the background, the list is awaited until its adapter is set.
 * Row buttons start TrackMyBusActivity or expand passenger details. Two tests stop and restart a
 * screen while the store is locked, so the reply lands while it is hidden, then check that the
 * result shows and the progress dialog is gone.
 */
package com.galnofen.itshktravels.bookings;

import static com.galnofen.itshktravels.TestSupport.await;
import static com.galnofen.itshktravels.TestSupport.newUser;
import static com.galnofen.itshktravels.bookings.BookingFixtures.paidLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import app.R;
import app.database.AppPreferences;
import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.LoginActivity;
import com.galnofen.itshktravels.activity.MyBookingActivity;
import com.galnofen.itshktravels.activity.TrackMyBusActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.OperatorServer;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class MyBookingTest {
    private OperatorServer server;
    private Store store;
    /**
     * Built on a throwaway activity so tests can change stored settings, such as the signed-in
     * user id, before a screen is created.
     */
    private AppPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.server();
        store = server.store();
        prefs = new AppPreferences(Robolectric.buildActivity(Activity.class).get());
    }

    private void signIn(Store.User user) {
        TestSupport.logIn(Robolectric.buildActivity(Activity.class).get(), user);
    }

    /** My bookings of a signed-in user, waited for until the list has its rows. */
    private ListView bookings(Store.User user) {
        signIn(user);
        MyBookingActivity screen = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        ListView list = screen.findViewById(ViewIds.list_bookings);
        await(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void signedInUserSeesTheOrderAndItsPassengersUnderMoreDetail() {
        Store.User user = newUser(store, "Meera Joshi");
        Store.Order order = paidLeg(store, store.nextOrderId++, 1, 5, user, "7", "8");
        ListView list = bookings(user);
        assertEquals(1, list.getAdapter().getCount());
        // getView with no recycled view inflates a row bound to the first booking, so its fields
        // and buttons can be checked directly.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("PNR No: " + order.pnr, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Sub Route: Mumbai - Pune", ((TextView) row.findViewById(R.id.route)).getText().toString());
        row.findViewById(R.id.btnDetail).performClick();
        TextView detail = row.findViewById(R.id.detail);
        // Passenger details fill in only after the detail button's request is answered. The text
        // is polled for seat 8's passenger before visibility is checked.
        await(() -> detail.getText().toString().contains("Seat 8 : Passenger 8"));
        assertEquals(View.VISIBLE, detail.getVisibility());
    }

    @Test
    public void trackMyBusOpensTheServicesLocationPageOfThatBooking() {
        Store.User user = newUser(store, "Kiran Rao");
        Store.Order order = paidLeg(store, store.nextOrderId++, 4, 2, user, "9");
        ListView list = bookings(user);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTrackMyBus).performClick();
        // The row's context is the MyBookingActivity, so the started intent is read from it.
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(TrackMyBusActivity.class.getName(), intent.getComponent().getClassName());
        TrackMyBusActivity track = Robolectric.buildActivity(TrackMyBusActivity.class, intent).setup().get();
        WebView map = track.findViewById(ViewIds.MAP_WEB_VIEW);
        // The map URL is awaited before the exact URL is compared, because the tracking screen
        // sets it only after its request returns.
        await(() -> shadowOf(map).getLastLoadedUrl() != null);
        assertEquals(server.base() + "/Tracking/Bus.aspx?pnr=" + order.pnr, shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void bookingsLoadedWhileTheScreenWasStoppedShowWhenItComesBack() {
        Store.User user = newUser(store, "Asha Patil");
        paidLeg(store, store.nextOrderId++, 1, 5, user, "7");
        signIn(user);
        ActivityController<MyBookingActivity> controller;
        Dialog progress;
        // Holding the store's monitor over setup and stop makes any server code synchronizing on
        // the store wait, so the list reply reaches a stopped screen. The progress dialog shown at
        // setup is kept to check it is dismissed after resume.
        synchronized (store) {
            controller = Robolectric.buildActivity(MyBookingActivity.class).setup();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        ListView list = controller.get().findViewById(ViewIds.list_bookings);
        await(() -> list.getAdapter() != null);
        assertFalse(progress.isShowing());
    }

    @Test
    public void theBusLocationLoadedWhileTrackingWasStoppedShowsWhenItComesBack() {
        Store.User user = newUser(store, "Kiran Rao");
        Store.Order order = paidLeg(store, store.nextOrderId++, 4, 2, user, "9");
        ListView list = bookings(user);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTrackMyBus).performClick();
        Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        ActivityController<TrackMyBusActivity> controller;
        Dialog progress;
        // Same pattern for the tracking screen: its location reply reaches it while stopped. After
        // resume, the test checks the map URL and that the progress dialog is dismissed.
        synchronized (store) {
            controller = Robolectric.buildActivity(TrackMyBusActivity.class, intent).setup();
            progress = ShadowDialog.getLatestDialog();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        WebView map = controller.get().findViewById(ViewIds.MAP_WEB_VIEW);
        await(() -> shadowOf(map).getLastLoadedUrl() != null);
        assertEquals(server.base() + "/Tracking/Bus.aspx?pnr=" + order.pnr, shadowOf(map).getLastLoadedUrl());
        assertFalse(progress.isShowing());
    }

    @Test
    public void guestIsAskedToLogInFirst() {
        // User id 0 makes the screen treat the visitor as a guest. The login prompt is already
        // there when setup returns, so no await is needed.
        prefs.setUserId(0);
        MyBookingActivity screen = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(StringIds.msg_login_required),
                ((TextView) dialog.findViewById(ViewIds.txt_dialog_message)).getText().toString());
        dialog.findViewById(ViewIds.btn_dialog_yes).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Confirming the prompt both starts LoginActivity and finishes the bookings screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void userWithoutOrdersSeesTheNoBookingsMessage() {
        signIn(newUser(store, "Nilesh Pawar"));
        MyBookingActivity screen = Robolectric.buildActivity(MyBookingActivity.class).setup().get();
        // With no orders, the no-data text becomes visible and an alert carries the no-bookings
        // message.
        await(() -> screen.findViewById(ViewIds.txt_no_data).getVisibility() == View.VISIBLE);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(StringIds.msg_no_bookings), String.valueOf(shadowOf(alert).getMessage()));
    }
}
