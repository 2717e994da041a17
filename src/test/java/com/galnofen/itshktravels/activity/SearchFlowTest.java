/*
 * Drives the bus search screens through a running test server, from the route list through the
 * seat map and boarding and dropping choice to the payment screen. Each test starts from the
 * one-way search that setUp saves in AppPreferences, and may overwrite it with search before
 * opening a screen. The helpers build each screen from the Intent the previous screen recorded as
 * started, so a test walks the app's own hand-offs. Waits go through TestSupport.await while the
 * service replies, and tick or a main-looper idle comes before each tap so the screens' timing
 * guards and list layouts are ready.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.DatabaseHelper;
import app.database.ReturnJourney;
import app.model.RecentSearch;
import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Store;

/** Route list, seat map and boarding/dropping choice against the stand-in server (Mumbai 1, Pune 2). */
@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private Store store;
    private AppPreferences prefs;
    /**
     * Formatted as dd-MM-yyyy, the same form the saved recent search stores, so journeyDate can be
     * compared to it as a plain string.
     */
    private final String tomorrow = LocalDate.now().plusDays(1).format(DATE);
    private final String dayAfter = LocalDate.now().plusDays(2).format(DATE);

    @Before
    public void setUp() {
        // Every test in this class shares this server's store; tests change it inside synchronized
        // (store) blocks before opening the screens that read it.
        store = TestSupport.server().store();
        prefs = new AppPreferences(Robolectric.buildActivity(Activity.class).get());
        // One-way search from city 1 to city 2 for tomorrow with an empty return date; tests that
        // need another route or a return leg call search again before opening the route list.
        search(1, 2, tomorrow, "", 0);
    }

    /**
     * The returnTrip values these tests use are 0, 1 and 2: 0 makes a one-way trip, 1 becomes 2
     * once the onward leg has its points, and confirming payment while it is 2 sets it back to 0.
     */
    private void search(int from, int to, String onward, String back, int returnTrip) {
        prefs.saveFromCity(from, store.city(from).name);
        prefs.saveToCity(to, store.city(to).name);
        prefs.saveOnwardJourney(onward, "Day");
        prefs.saveReturnJourney(back, "Day");
        prefs.setReturnTrip(returnTrip);
    }

    /** Lets the screens' one-second tap guards pass. */
    private static void tick() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Pass null for the first load; for a reload pass the adapter that was showing, since the wait
     * only ends once the list holds a different adapter object or the empty message is visible.
     */
    private static void awaitReply(AvailableRoutesActivity activity, Object oldAdapter) {
        ListView list = activity.findViewById(ViewIds.routeList);
        View empty = activity.findViewById(ViewIds.emptyMessage);
        TestSupport.await(() -> list.getAdapter() != oldAdapter || empty.getVisibility() == View.VISIBLE);
    }

    private AvailableRoutesActivity routes() {
        AvailableRoutesActivity activity = Robolectric.buildActivity(AvailableRoutesActivity.class).setup().get();
        awaitReply(activity, null);
        return activity;
    }

    /** Taps route row `row` and opens the seat map it starts, once its seats and points are in. */
    private SeatArrangementActivity seatMap(AvailableRoutesActivity routes, int row) {
        tick();
        ListView list = routes.findViewById(ViewIds.routeList);
        // Builds the row view from the adapter and passes it with the row as both position and id,
        // so the list's item-click listener runs as a real tap would.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(routes).getNextStartedActivity();
        SeatArrangementActivity seats = Robolectric.buildActivity(SeatArrangementActivity.class, intent).setup().get();
        // Returns only once the seat map's static boardingPoints list is filled, which is where
        // the seat map leaves the route's points.
        TestSupport.await(() -> !SeatArrangementActivity.boardingPoints.isEmpty());
        return seats;
    }

    private static Button seat(Activity seats, int deckId, String seatNo) {
        ViewGroup deck = seats.findViewById(deckId);
        for (int i = 0; i < deck.getChildCount(); i++) {
            if (((Button) deck.getChildAt(i)).getText().toString().equals(seatNo)) {
                return (Button) deck.getChildAt(i);
            }
        }
        // Fails the test with the seat label when neither deck row matches, rather than returning
        // null into a later click.
        throw new AssertionError("no seat " + seatNo);
    }

    private static void pick(Button seat) {
        tick();
        seat.performClick();
    }

    /** Continues from the seat map, picks the first boarding and dropping point, and returns what that starts. */
    private static Intent boardAndDrop(SeatArrangementActivity seats) {
        tick();
        seats.findViewById(ViewIds.btn_continue).performClick();
        Intent intent = shadowOf(seats).getNextStartedActivity();
        DroppingBoardingSelectionActivity points =
                Robolectric.buildActivity(DroppingBoardingSelectionActivity.class, intent).setup().get();
        // Idles the main looper so the RecyclerView lays out its rows; without it getChildAt(0)
        // has no row to click.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) points.findViewById(ViewIds.pickup_list)).getChildAt(0).performClick();
        // A second idle lets the dropping list settle after the boarding pick before its first row
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) points.findViewById(ViewIds.dropoff_list)).getChildAt(0).performClick();
        // Boarding is chosen before dropping here;
        // boardingPointPickedAfterTheDroppingPointGoesToPayment checks the other order.
        return shadowOf(points).getNextStartedActivity();
    }

    @Test
    public void routeListShowsTheDaysBusesSavesTheSearchAndMovesToTheNextDay() {
        AvailableRoutesActivity activity = routes();
        ListView list = activity.findViewById(ViewIds.routeList);
        // The default search lists two buses; row 0 shows its times, a fare containing 400.0 and
        // 14 free seats.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("07:00 AM - 10:30 AM", text(row, ViewIds.routeTimeText));
        assertTrue(text(row, ViewIds.routeFareText).contains("400.0"));
        assertEquals("14 seats", text(row, ViewIds.routeSeatsText));
        // Opening the route list also saves the search, so the newest recent search holds Pune and
        // tomorrow's date.
        RecentSearch saved = (RecentSearch) new DatabaseHelper(activity).getRecentSearches().get(0);
        assertEquals("Pune", saved.toCityName);
        assertEquals(tomorrow, saved.journeyDate);

        // The adapter is kept so awaitReply can tell the next day's reply from the one already
        // showing.
        Object first = list.getAdapter();
        activity.findViewById(ViewIds.nextDayArrow).performClick();
        awaitReply(activity, first);
        // The next-day arrow moves the saved onward date forward one day before the list reloads.
        assertEquals(dayAfter, prefs.getOnwardJourneyDate());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void routesStillArriveWhenTheScreenStopsWhileTheyLoad() {
        ActivityController<AvailableRoutesActivity> controller;
        // Code that locks the same store object waits until the screen has been built and stopped,
        // so the route load runs while the screen is stopped.
        synchronized (store) {
            controller = Robolectric.buildActivity(AvailableRoutesActivity.class).setup();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        ListView list = controller.get().findViewById(ViewIds.routeList);
        // Waits both for the adapter and for the latest dialog to be dismissed, so the loading
        // dialog left over from the stopped screen is also closed.
        TestSupport.await(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void aDayWithoutBusesShowsTheNoRoutesMessageEvenAfterBeingOffline() {
        // City 4 has no bus from city 1 on this date, so the route list gets no adapter and shows
        // the no-routes text instead.
        search(1, 4, tomorrow, "", 0);
        AvailableRoutesActivity activity = routes();
        TextView empty = activity.findViewById(ViewIds.emptyMessage);
        assertNull(((ListView) activity.findViewById(ViewIds.routeList)).getAdapter());
        assertEquals(activity.getString(StringIds.search_no_routes), empty.getText().toString());

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the next tap report no internet right away; the text is
        // checked without waiting because no request is sent.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(ViewIds.nextDayArrow).performClick();
        assertEquals(activity.getString(StringIds.noInternetConnection), empty.getText().toString());
        shadowOf(network).setActiveNetworkInfo(online);
        // Hiding the message first matters: awaitReply with a null adapter would otherwise pass at
        // once on the no-internet text still visible.
        empty.setVisibility(View.GONE);
        activity.findViewById(ViewIds.nextDayArrow).performClick();
        awaitReply(activity, null);
        assertEquals(activity.getString(StringIds.search_no_routes), empty.getText().toString());
    }

    @Test
    public void seatMapDrawsBothDecksAndCountsPickedSeatsUpToTheLimit() {
        SeatArrangementActivity seats = seatMap(routes(), 1);
        // Route row 1 opens the seat map with a BUSTYPE extra of 2 and nine seats on each deck, of
        // which L2 and U3 are taken.
        assertEquals(2, seats.getIntent().getIntExtra("BUSTYPE", 0));
        assertEquals(9, ((ViewGroup) seats.findViewById(ViewIds.layout_lower_seats)).getChildCount());
        assertEquals(9, ((ViewGroup) seats.findViewById(ViewIds.layout_upper_seats)).getChildCount());
        assertFalse(seat(seats, ViewIds.layout_lower_seats, "L2").isEnabled());
        assertFalse(seat(seats, ViewIds.layout_upper_seats, "U3").isEnabled());

        tick();
        // Continuing with nothing picked shows the select-seat alert and starts no screen.
        seats.findViewById(ViewIds.btn_continue).performClick();
        assertEquals(seats.getString(StringIds.select_seat_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(seats).getNextStartedActivity());

        pick(seat(seats, ViewIds.layout_lower_seats, "L1"));
        assertEquals("L1", text(seats.getWindow().getDecorView(), ViewIds.txt_selected_seats));
        assertEquals(seats.getString(StringIds.total_fare_prefix) + "682.5",
                text(seats.getWindow().getDecorView(), ViewIds.txt_selected_total));
        // L1 and these seven lower seats make eight, U1 and U2 make ten, so U4 is the eleventh
        // pick and brings up the limit alert while the selection stays at ten.
        for (String no : new String[] {"L3", "L4", "L5", "L6", "L7", "L8", "L9"}) {
            pick(seat(seats, ViewIds.layout_lower_seats, no));
        }
        // Switches to the upper deck before its seats are tapped.
        seats.findViewById(ViewIds.btn_upper_berth).performClick();
        pick(seat(seats, ViewIds.layout_upper_seats, "U1"));
        pick(seat(seats, ViewIds.layout_upper_seats, "U2"));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        pick(seat(seats, ViewIds.layout_upper_seats, "U4"));
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit != before);
        assertEquals(seats.getString(StringIds.max_seat_limit_message), shadowOf(limit).getMessage().toString());
        assertEquals(10, text(seats.getWindow().getDecorView(), ViewIds.txt_selected_seats).split(",").length);
    }

    @Test
    public void aBusWithUpperBerthsOnlyIsDrawnAndAsksForItsPoints() {
        synchronized (store) {
            // Moving every seat of route 6 to the upper deck keeps their labels, so a seat still
            // called L1 is drawn and picked from the upper deck.
            for (Store.Seat seat : store.route(6).seats) {
                seat.deck = "UB";
            }
        }
        search(2, 4, tomorrow, "", 0);
        SeatArrangementActivity seats = seatMap(routes(), 0);
        assertEquals(18, ((ViewGroup) seats.findViewById(ViewIds.layout_upper_seats)).getChildCount());
        assertEquals(View.VISIBLE, seats.findViewById(ViewIds.layout_upper_seats).getVisibility());
        // With no lower seats the lower-berth button is hidden, while the upper deck shows all 18
        // seats.
        assertEquals(View.GONE, seats.findViewById(ViewIds.btn_lower_berth).getVisibility());
        pick(seat(seats, ViewIds.layout_upper_seats, "L1"));
        assertEquals("L1", text(seats.getWindow().getDecorView(), ViewIds.txt_selected_seats));
    }

    @Test
    public void aSeatWithADecimalSurchargeShowsItsFareAndCanBePicked() {
        // commit writes the surcharge flag and passenger setting at once, before the seat map
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("IsSurcharge", "1").putString("AllowMultiPassenger_PREF", "14:0").commit();
        synchronized (store) {
            store.route(1).surcharge = "12.5";
        }
        SeatArrangementActivity seats = seatMap(routes(), 0);
        pick(seat(seats, ViewIds.layout_lower_seats, "1"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 432.5 is 12.5 above the 420.0 seat fare that the one-way test records for the same first
        // row.
        assertEquals("432.5", ((TextView) dialog.findViewById(ViewIds.txt_total_fare)).getText().toString());
        // Confirming the fare dialog and idling the looper adds the seat to the selection.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(seats.getWindow().getDecorView(), ViewIds.txt_selected_seats));
    }

    @Test
    public void oneWayTripGoesFromBoardingAndDroppingToPayment() {
        SeatArrangementActivity seats = seatMap(routes(), 0);
        pick(seat(seats, ViewIds.layout_lower_seats, "1"));
        pick(seat(seats, ViewIds.layout_lower_seats, "2"));
        Intent next = boardAndDrop(seats);
        assertEquals(PaymentSelectionActivityV2.class.getName(), next.getComponent().getClassName());
        // BusBookingApi reads the onward booking the flow saved; the seat fare details hold one
        // entry per seat joined by an asterisk.
        BusBookingApi onward = new BusBookingApi(seats);
        assertEquals(2, onward.getPassengerCount());
        assertEquals("1,F,420.0,1,0*2,F,420.0,1,0", onward.getSeatFareDetails());
        assertEquals("Dadar TT Circle", onward.getBoardingPointName());
        assertEquals("Swargate", onward.getDroppingPointName());
    }

    @Test
    public void boardingPointPickedAfterTheDroppingPointGoesToPayment() {
        SeatArrangementActivity seats = seatMap(routes(), 0);
        pick(seat(seats, ViewIds.layout_lower_seats, "1"));
        tick();
        seats.findViewById(ViewIds.btn_continue).performClick();
        DroppingBoardingSelectionActivity points = Robolectric.buildActivity(DroppingBoardingSelectionActivity.class,
                shadowOf(seats).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) points.findViewById(ViewIds.dropoff_list)).getChildAt(0).performClick();
        ((RecyclerView) points.findViewById(ViewIds.pickup_list)).getChildAt(0).performClick();
        assertEquals(PaymentSelectionActivityV2.class.getName(),
                shadowOf(points).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void returnTripBooksTheReturnLegAfterTheOnwardOneAndEndsAtPayment() {
        // A return date and returnTrip 1 make the seat map's points lead back to the route list
        // for the return leg instead of payment.
        search(1, 2, tomorrow, dayAfter, 1);
        SeatArrangementActivity seats = seatMap(routes(), 0);
        pick(seat(seats, ViewIds.layout_lower_seats, "4"));
        Intent next = boardAndDrop(seats);
        assertEquals(AvailableRoutesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, prefs.getReturnTrip());

        // The reopened route list reads the saved search for the return leg and shows its continue
        // button.
        AvailableRoutesActivity back = routes();
        assertEquals(View.VISIBLE, back.findViewById(ViewIds.continueButton).getVisibility());
        seats = seatMap(back, 0);
        pick(seat(seats, ViewIds.layout_lower_seats, "5"));
        next = boardAndDrop(seats);
        assertEquals(PaymentSelectionActivityV2.class.getName(), next.getComponent().getClassName());
        // The return leg is kept in ReturnJourney apart from the onward booking, which still holds
        // seat 4.
        ReturnJourney leg = new ReturnJourney(seats);
        assertEquals("Pune - Mumbai", leg.getRouteName());
        assertEquals("5", leg.getSeatIds());
        assertEquals("Swargate", leg.getBoardingPointName());
        assertEquals("4", new BusBookingApi(seats).getSeatIds());
    }

    @Test
    public void payingWithoutTheReturnLegTurnsTheTripOneWay() {
        // returnTrip 2 is the state after the onward leg, so the seat map offers to pay without
        // booking the return leg.
        search(1, 2, tomorrow, dayAfter, 2);
        SeatArrangementActivity seats = seatMap(routes(), 0);
        seats.findViewById(ViewIds.btn_payment).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Answering yes to the confirm dialog sets returnTrip to 0 and opens payment.
        confirm.findViewById(ViewIds.btn_dialog_yes).performClick();
        assertEquals(0, prefs.getReturnTrip());
        assertEquals(PaymentSelectionActivityV2.class.getName(),
                shadowOf(seats).getNextStartedActivity().getComponent().getClassName());
    }
}
