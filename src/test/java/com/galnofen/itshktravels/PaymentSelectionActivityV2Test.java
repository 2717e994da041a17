/*
 * Robolectric tests that drive PaymentSelectionActivityV2 against OperatorServer. setUp clears the
 * default preferences and runs the splash screen until it starts its next activity. It then stores
 * the search state and a one-way onward leg, which a test may change or extend with a return leg
 * before opening the screen. Each test waits for the first pricing, then acts through clicks and
 * text entry and checks views, dialogs, started intents and the server's store. browse plays the
 * WebView's network, so the payment page sees the gateway's final URL.
 */
package com.galnofen.itshktravels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.itshktravels.activity.PayCCAvenueActivity;
import com.galnofen.itshktravels.activity.PaymentSelectionActivityV2;
import com.galnofen.itshktravels.activity.SplashScreen;
import com.galnofen.itshktravels.activity.WalletActivity;

import app.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.OperatorServer;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class PaymentSelectionActivityV2Test {
    /**
     * Static, so each test in a run books for a different day: 3 days ahead, then 4, and so on.
     * Seats the store keeps under one test's date are then not seen by the next test.
     */
    private static int nextDay = 3;
    private OperatorServer server;
    private String date;

    @Before
    public void setUp() {
        server = TestSupport.server();
        date = LocalDate.now().plusDays(nextDay++).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Cleared first so that no value from an earlier test carries over.
        prefs().edit().clear().commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The test's own preferences are written only after the splash screen has started its next
        // activity.
        TestSupport.await(() -> shadowOf(splash).getNextStartedActivity() != null);
        // IS_RETURNTRIP 1 is a one-way trip here. Tests change it to 2 for a return trip, and
        // "14:1" in AllowMultiPassenger_PREF turns on the per-passenger mode.
        prefs().edit().putInt("FROM_CITY_ID", 1).putString("FROM_CITY_NAME", "Mumbai")
                .putInt("TO_CITY_ID", 2).putString("TO_CITY_NAME", "Pune").putString("ONWARD_JOURNEY_DATE", date)
                .putString("RETURN_JOURNEY_DATE", date).putInt("IS_RETURNTRIP", 1).putString("IsSurcharge", "0")
                .putString("REG_NAME", "Meera Joshi").putString("REG_PHONE", "9812345678")
                .putString("REG_EMAIL", "meera@example.com").putString("AllowMultiPassenger_PREF", "14:0")
                .commit();
        // The default onward leg is route 1 with seat 4 for a male passenger and seat 5 for a
        // female one.
        leg("BusBookingApi", 1, "4,M|5,F");
    }

    @Test
    public void oneWayScreenShowsTheLegFareAndTheUsersDetails() {
        PaymentSelectionActivityV2 activity = open();
        assertEquals("Meera Joshi", text(activity, R.id.name_input));
        assertEquals("9812345678", text(activity, R.id.mobile_input));
        assertEquals("meera@example.com", text(activity, R.id.email_input));
        // The two seats of the onward leg total 840.0, so one seat of route 1 costs 420.0.
        assertEquals("840.0", text(activity, R.id.total_amount_text));
        // The remove-return button is hidden on a one-way trip.
        assertEquals(View.GONE, activity.findViewById(R.id.remove_return_button).getVisibility());
    }

    @Test
    public void returnTripInPassengerModeShowsARowAndIdFieldsPerPassenger() {
        prefs().edit().putInt("IS_RETURNTRIP", 2).putString("AllowMultiPassenger_PREF", "14:1").commit();
        // The return leg is stored in its own file, on route 3 with seats 7 and 8.
        leg("ReturnJourney", 3, "7,M|8,M");
        PaymentSelectionActivityV2 activity = open();
        LinearLayout onward = activity.findViewById(R.id.passenger_container_onward);
        LinearLayout back = activity.findViewById(R.id.passenger_container_return);
        // Each container holds two children per passenger, a detail row and an ID row, so two
        // seats give 4.
        assertEquals(4, onward.getChildCount());
        assertEquals(4, back.getChildCount());
        // The first passenger's first field is prefilled with the registered name.
        assertEquals("Meera Joshi", ((EditText) ((LinearLayout) onward.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_return_button).getVisibility());
        // 840.0 onward plus 840.0 for the two return seats gives 1680.0.
        assertEquals("1680.0", text(activity, R.id.total_amount_text));
    }

    @Test
    public void passengerModeTakesTheFirstDocumentOfTheVersionCheckAfterItsPlaceholder() {
        prefs().edit().putString("AllowMultiPassenger_PREF", "14:1").commit();
        leg("BusBookingApi", 1, "4,M");
        PaymentSelectionActivityV2 activity = open();
        LinearLayout onward = activity.findViewById(R.id.passenger_container_onward);
        ((EditText) ((LinearLayout) onward.getChildAt(0)).getChildAt(1)).setText("34");
        // Child 1 is the ID row: a type spinner at index 0 and the number field at index 1.
        LinearLayout idRow = (LinearLayout) onward.getChildAt(1);
        ((EditText) idRow.getChildAt(1)).setText("123456789012");
        ((CheckBox) activity.findViewById(R.id.agree_checkbox)).setChecked(true);
        clickPay(activity);
        // With a number but no ID type chosen, pay refuses with the select_id_type message.
        assertEquals(activity.getString(R.string.select_id_type), latestAlert());
        Spinner idType = (Spinner) idRow.getChildAt(0);
        // The type is chosen by its label's position in the spinner's adapter, not by a fixed
        // index.
        idType.setSelection(((ArrayAdapter) idType.getAdapter()).getPosition("Aadhaar Card"));
        payThroughConfirmation(activity);
    }

    @Test
    public void withTheSurchargeFlagOnAndNoSurchargeTheTotalShowsBeforePricing() {
        prefs().edit().putString("IsSurcharge", "1").commit();
        PaymentSelectionActivityV2 activity;
        // The screen is built and its total read while the test holds the store's lock; this is
        // how the test checks the total before pricing. The wait for pay after the block lets
        // pricing finish.
        synchronized (server.store()) {
            activity = Robolectric.buildActivity(PaymentSelectionActivityV2.class).setup().get();
            assertEquals("840.0", text(activity, R.id.total_amount_text));
        }
        TestSupport.await(() -> activity.findViewById(R.id.pay_button).isEnabled());
    }

    @Test
    public void aSurchargeOnOneLegOfAReturnTripIsAddedToTheTotal() {
        prefs().edit().putInt("IS_RETURNTRIP", 2).putString("IsSurcharge", "1").commit();
        leg("ReturnJourney", 3, "7,M");
        // The surcharge is stored for the onward leg only, in the BusBookingApi file.
        RuntimeEnvironment.getApplication().getSharedPreferences("BusBookingApi", Context.MODE_PRIVATE).edit()
                .putString("SurchargeTotal", "50.0").commit();
        PaymentSelectionActivityV2 activity = open();
        assertEquals("50.0", text(activity, R.id.surcharge_text));
        // 840.0 onward, plus 420.0 for the one return seat, plus the 50.0 surcharge, gives 1310.0.
        assertEquals("1310.0", text(activity, R.id.total_amount_text));
    }

    @Test
    public void pricingStillArrivesWhenTheScreenStopsWhileItLoads() {
        ActivityController<PaymentSelectionActivityV2> controller;
        synchronized (server.store()) {
            controller = Robolectric.buildActivity(PaymentSelectionActivityV2.class).setup();
            // The screen is paused and stopped while the lock is still held, so it is already
            // stopped when pricing can answer.
            controller.pause().stop();
        }
        controller.restart().start().resume();
        PaymentSelectionActivityV2 activity = controller.get();
        TestSupport.await(() -> activity.findViewById(R.id.pay_button).isEnabled());
        // Once pricing has arrived the loading dialog must be gone, even though the screen was
        // stopped in between.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("840.0", text(activity, R.id.total_amount_text));
    }

    @Test
    public void aGoodCouponLowersThePayableAndABadOneShowsTheServiceMessage() {
        PaymentSelectionActivityV2 activity = open();
        activity.findViewById(R.id.have_coupon_button).performClick();
        ((EditText) activity.findViewById(R.id.coupon_input)).setText("FIRST10");
        activity.findViewById(R.id.apply_coupon_button).performClick();
        // FIRST10 takes 10% off: 840.0 × 0.9 = 756.0.
        TestSupport.await(() -> text(activity, R.id.total_amount_text).equals("756.0"));
        ((EditText) activity.findViewById(R.id.coupon_input)).setText("BOGUS");
        activity.findViewById(R.id.apply_coupon_button).performClick();
        // The bad coupon brings back the full 840.0, and the service's text appears in the custom
        // dialog's messageText view, not in an alert.
        TestSupport.await(() -> text(activity, R.id.total_amount_text).equals("840.0"));
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Invalid coupon code BOGUS", ((TextView) message.findViewById(R.id.messageText)).getText().toString());
    }

    @Test
    public void payRefusesMissingContactDetailsAndUntickedTerms() {
        PaymentSelectionActivityV2 activity = open();
        ((EditText) activity.findViewById(R.id.email_input)).setText("");
        clickPay(activity);
        // Missing contact details are reported first; the terms message only appears once the
        // email is back.
        assertEquals(activity.getString(R.string.fill_contact_details), latestAlert());
        ((EditText) activity.findViewById(R.id.email_input)).setText("meera@example.com");
        clickPay(activity);
        // With the contact details complete, the unticked terms box is the next thing refused.
        assertEquals(activity.getString(R.string.ToastPaymentActivity_AgreeTCCheckBox), latestAlert());
    }

    @Test
    public void gatewayPaymentAnswersCancelledByDefault() throws Exception {
        PaymentSelectionActivityV2 activity = open();
        Intent payment = payThroughConfirmation(activity);
        // ORDER_ID must be 32 lowercase hexadecimal characters.
        assertTrue(payment.getStringExtra("ORDER_ID").matches("[0-9a-f]{32}"));
        assertEquals(1, payment.getIntExtra("IsReturnTrip", 0));
        // Parsed as an int so the order can be looked up in the store.
        int orderId = Integer.parseInt(payment.getStringExtra("EcommerceOrderId"));
        PayCCAvenueActivity page = Robolectric.buildActivity(PayCCAvenueActivity.class, payment).setup().get();
        String landed = browse(page, payment.getStringExtra("RedirectURL"));
        assertTrue(landed.contains("Cancel"));
        assertEquals(page.getString(R.string.payment_cancelled), latestAlert());
        // A cancelled payment leaves the order's status at 0 and the seat free.
        assertEquals(0, server.store().order(orderId).paymentStatus);
        assertFalse(server.store().bookedSeats(1, date).containsKey("4"));
    }

    @Test
    public void gatewayPaymentMadePaidByTheTestShowsTheTicketAndBooksTheSeats() throws Exception {
        PaymentSelectionActivityV2 activity = open();
        Intent payment = payThroughConfirmation(activity);
        // Marking the next order paid before the page loads makes the gateway's redirect chain end
        // on the ticket page.
        server.store().payNextOrder();
        PayCCAvenueActivity page = Robolectric.buildActivity(PayCCAvenueActivity.class, payment).setup().get();
        String landed = browse(page, payment.getStringExtra("RedirectURL"));
        assertTrue(landed.contains("Ticket"));
        // Unlike the cancel path, the ticket page keeps the payment screen open.
        assertFalse(page.isFinishing());
        // Each seat is booked with the gender given for it in SeatGenderList.
        assertEquals("M", server.store().bookedSeats(1, date).get("4"));
        assertEquals("F", server.store().bookedSeats(1, date).get("5"));
    }

    @Test
    public void returnTripGatewayPaymentBooksTheSeatsOfBothLegs() throws Exception {
        prefs().edit().putInt("IS_RETURNTRIP", 2).commit();
        leg("ReturnJourney", 3, "7,M");
        PaymentSelectionActivityV2 activity = open();
        Intent payment = payThroughConfirmation(activity);
        assertEquals(2, payment.getIntExtra("IsReturnTrip", 0));
        server.store().payNextOrder();
        PayCCAvenueActivity page = Robolectric.buildActivity(PayCCAvenueActivity.class, payment).setup().get();
        assertTrue(browse(page, payment.getStringExtra("RedirectURL")).contains("Ticket"));
        assertEquals("M", server.store().bookedSeats(1, date).get("4"));
        // The return leg's seat is booked on route 3 under the same date.
        assertEquals("M", server.store().bookedSeats(3, date).get("7"));
    }

    @Test
    public void aSeatTakenMeanwhileIsRefusedWithTheServiceMessage() {
        // Seat 5 of route 1 is taken in the store before the screen opens, so the later booking of
        // seats 4 and 5 is refused.
        server.store().bookedSeats(1, date).put("5", "M");
        PaymentSelectionActivityV2 activity = open();
        confirmPayNow(activity);
        // The refusal comes in the custom dialog that has a messageText view, not in an
        // AlertDialog.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.messageText) != null);
        assertEquals("Seat(s) 5 already booked",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString());
        // No activity is started, so the payment page never opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void passPaymentChecksThePassResendsTheOtpAndDebitsTheWallet() {
        Store.User holder = server.store().user(1);
        // A 5000 credit makes sure the wallet can cover the 840.0 fare.
        server.store().addWalletTransaction(holder.id, true, 5000, "Wallet recharge", LocalDateTime.now());
        // Logs in as the pass holder by storing the holder's id, phone and email.
        prefs().edit().putInt("UserId", holder.id).putString("REG_PHONE", holder.mobile).putString("REG_EMAIL", holder.email).commit();
        PaymentSelectionActivityV2 activity = open();
        activity.findViewById(R.id.verify_button).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.otp_row).getVisibility() == View.VISIBLE);
        EditText pass = activity.findViewById(R.id.otp_input);
        pass.setText("NOPASS");
        activity.findViewById(R.id.otp_action_button).performClick();
        TestSupport.await(() -> pass.getError() != null);
        // An unknown pass is reported as an error on the pass field itself.
        assertEquals("Invalid pass number NOPASS", pass.getError().toString());
        // The holder's walletId is the pass number that the service accepts.
        pass.setText(holder.walletId);
        Button action = activity.findViewById(R.id.otp_action_button);
        action.performClick();
        TestSupport.await(() -> action.getText().toString().equals("Resend"));
        // The OTP from the first send is saved and entered after the resend, so the resend must
        // leave it valid.
        String firstOtp = server.store().passOtps.get(holder.walletId);
        action.performClick();
        TestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("OTP sent again to the pass holder's mobile number", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.confirm_input)).setText(firstOtp);
        ((CheckBox) activity.findViewById(R.id.agree_checkbox)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.confirm_otp_button).performClick();
        // Wallet payment needs the same confirmation as gateway payment.
        pressPayNow();
        Intent ticket = awaitStarted(activity);
        // Paying from the wallet goes straight to a ticket URL, with no gateway pages.
        assertTrue(ticket.getStringExtra("RedirectURL").contains("Ticket"));
        assertEquals("M", server.store().bookedSeats(1, date).get("4"));

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        RecyclerView history = wallet.findViewById(R.id.transaction_list);
        TestSupport.await(() -> history.getAdapter() != null);
        // The newest history row is the 840.00 debit for this booking.
        assertEquals("- Rs. 840.00", TestSupport.rowView(history, 0, R.id.amount).getText().toString());
        // The balance is read from the static view that WalletHistoryFragment fills.
        assertEquals("\u20B9 4740.00", WalletActivity.balanceView.getText().toString());
    }

    @Test
    public void removingTheReturnJourneyRestartsTheScreenAsOneWay() {
        prefs().edit().putInt("IS_RETURNTRIP", 2).commit();
        leg("ReturnJourney", 3, "7,M");
        PaymentSelectionActivityV2 activity = open();
        activity.findViewById(R.id.remove_return_button).performClick();
        // Confirming with the dialog's yes button makes the screen start a fresh copy of itself as
        // one-way.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_yes).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentSelectionActivityV2.class.getName(), restart.getComponent().getClassName());
        // IS_RETURNTRIP is set to 0, and the old screen finishes.
        assertEquals(0, prefs().getInt("IS_RETURNTRIP", -1));
        assertTrue(activity.isFinishing());
    }

    /**
     * The default preferences of the test application are the ones the screen and setUp share.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The leg the search screens would have stored: route, seats with genders, fares and points. */
    private void leg(String file, int routeId, String seatGenders) {
        Store.Route route = server.store().route(routeId);
        String[] seats = seatGenders.split("\\|");
        // Uses the first fare class of the route: baseFares[0] and serviceTax(0).
        double base = route.baseFares[0];
        double tax = route.serviceTax(0);
        StringBuilder bases = new StringBuilder();
        StringBuilder taxes = new StringBuilder();
        // Every seat adds a comma and then the value, so the lists begin with a comma. With a base
        // of 400.0 and two seats, bases becomes ",400.0,400.0".
        for (String ignored : seats) {
            bases.append(',').append(base);
            taxes.append(',').append(tax);
        }
        // The file is cleared first so nothing from an earlier leg remains. SeatNos removes the
        // genders, so "4,M|5,F" becomes "4|5" and then "4,5". The totals are per-seat values times
        // the seat count, and the first boarding and dropping points of the route are chosen.
        RuntimeEnvironment.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear()
                .putInt("RouteID", routeId).putInt("RouteTimeID", route.routeTimeId).putInt("CompanyID", 126)
                .putString("CompanyName", route.companyName).putString("RouteName", "Route " + routeId)
                .putString("ReferenceNumber", routeId + "_" + date).putInt("BusType", route.busType)
                .putString("BusTypeName", route.busTypeName).putString("CityTime", "07:00 AM").putString("ArrivalTime", "10:30 AM")
                .putInt("SeatCount", seats.length).putString("SeatNos", seatGenders.replaceAll(",[MF]", "").replace('|', ','))
                .putString("SeatGenderList", seatGenders).putString("TotalSeatRate", String.valueOf((base + tax) * seats.length))
                .putString("TotalBaseFare", String.valueOf(base * seats.length)).putString("TotalServiceTax", String.valueOf(tax * seats.length))
                .putString("BaseFares", bases.toString()).putString("ServiceTaxes", taxes.toString()).putString("SeatDetails", "")
                .putInt("BoardingPointId", route.boardingPoints.get(0).id).putString("BoardingPointName", route.boardingPoints.get(0).name)
                .putInt("DroppingPointId", route.droppingPoints.get(0).id).putString("DroppingPointName", route.droppingPoints.get(0).name)
                .commit();
    }

    /** Opens the screen and waits for its first pricing (FetchDefaultDiscountCoupon, ApplyDiscountCoupon). */
    private static PaymentSelectionActivityV2 open() {
        PaymentSelectionActivityV2 activity = Robolectric.buildActivity(PaymentSelectionActivityV2.class).setup().get();
        TestSupport.await(() -> activity.findViewById(R.id.pay_button).isEnabled());
        return activity;
    }

    private static String text(PaymentSelectionActivityV2 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickPay(PaymentSelectionActivityV2 activity) {
        // Runs the main-looper tasks due within 2 seconds of virtual time before the click.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.pay_button).performClick();
    }

    private static String latestAlert() {
        // Reads the message of the most recent AlertDialog, whether or not it is still showing.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Pay with the terms ticked: the fare is priced again and the confirmation dialog opens. */
    private static void confirmPayNow(PaymentSelectionActivityV2 activity) {
        ((CheckBox) activity.findViewById(R.id.agree_checkbox)).setChecked(true);
        clickPay(activity);
        pressPayNow();
    }

    private static void pressPayNow() {
        // Waits for the confirmation dialog whose message mentions "Onward Journey", so an earlier
        // alert cannot satisfy the wait.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Onward Journey"));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The positive button is the one that goes ahead with the payment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static Intent payThroughConfirmation(PaymentSelectionActivityV2 activity) {
        confirmPayNow(activity);
        Intent payment = awaitStarted(activity);
        // The payment must start PayCCAvenueActivity and carry a RedirectURL.
        assertEquals(PayCCAvenueActivity.class.getName(), payment.getComponent().getClassName());
        assertNotNull(payment.getStringExtra("RedirectURL"));
        return payment;
    }

    private static Intent awaitStarted(PaymentSelectionActivityV2 activity) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is kept in the array
        // during the same call that tests it. The array exists because a lambda cannot assign a
        // local variable.
        TestSupport.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Acts as the WebView's network: follows the pages' redirects and reports the last one to the activity. */
    private static String browse(PayCCAvenueActivity page, String url) throws Exception {
        WebView webView = page.findViewById(R.id.web_view);
        // The activity must have loaded exactly the RedirectURL it was given.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The gateway pages chain by meta refresh with a zero delay; this pattern pulls out the
        // next URL.
        Pattern refresh = Pattern.compile("http-equiv=\"refresh\" content=\"0;url=([^\"]+)\"");
        while (true) {
            String html;
            // Each page is fetched over HTTP from the server, as a browser would.
            try (InputStream in = new URL(url).openStream()) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher next = refresh.matcher(html);
            // The first page without a refresh tag is the final one.
            if (!next.find()) {
                break;
            }
            // The URL comes from an HTML attribute, so "&amp;" must go back to "&" before it is
            // requested.
            url = next.group(1).replace("&amp;", "&");
        }
        // Robolectric's WebView fetches nothing itself. The final URL is handed straight to the
        // activity's onPageFinished, which runs its ticket or cancel logic and sets currentUrl.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return url;
    }
}
