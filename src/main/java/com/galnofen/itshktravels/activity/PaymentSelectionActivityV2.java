/*
 * Runs the checkout step of a one-way or return bus booking: it shows fare, surcharge, GST and
 * discount, collects contact and optional passenger details, and chains SOAP calls that end by
 * opening the payment screen. ApiCallTask posts a method name and XML body on the thread pool and
 * hands the reply to handleApiResponse, which picks a branch by the action label. The usual order
 * is FetchDefaultDiscountCoupon, ApplyDiscountCoupon, a confirmation dialog, one BlockSeatV2 per
 * leg, then Insert_Order or, after a validated pass, Insert_ConfirmPassBooking. Parse methods
 * write reply values into fields that are read right after, and confirmPending, blockIndex and
 * otpConfirmed decide which step follows.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AlertHelper;
import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;
import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.ReturnJourney;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All booking state lives in instance fields that the click listeners, the request builders and
 * handleApiResponse read and overwrite, so the order in which replies arrive decides what is sent
 * next. bookingTask refers only to the most recently started request. Earlier tasks keep running
 * and still deliver their replies to handleApiResponse, which is why several branches check flags
 * and slot fields instead of assuming a fixed sequence.
 */
public class PaymentSelectionActivityV2 extends AppCompatActivity {

    /**
     * Async task that runs one API call ({@code doInBackground}) and hands the result
     * back to {@link #handleApiResponse(String, String)} ({@code onPostExecute}).
     *
     * <p>Holds only a {@link WeakReference} to the activity.
     */
    private static class ApiCallTask extends AsyncTask<String, Void, String> {
        /**
         * Label that handleApiResponse compares to pick a branch. It is separate from the SOAP
         * method name passed in params, although every call in this class sets both to the same
         * text.
         */
        final String action;
        /**
         * A weak reference lets a destroyed activity be reclaimed while the request is still on
         * the network; both callbacks check for null and skip their work once it has been cleared.
         */
        private final WeakReference<PaymentSelectionActivityV2> activityRef;

        public ApiCallTask(String action, PaymentSelectionActivityV2 activity) {
            this.action = action;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            PaymentSelectionActivityV2 activity = this.activityRef.get();
            // params[0] is the SOAP method name and params[1] the request body, so callers pass
            // exactly two strings. The network call runs on a pool thread; when the activity has
            // already been reclaimed the task returns an empty string without sending anything.
            return activity != null ? activity.responseParser.postRequest(params[0], params[1]) : "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so handleApiResponse may touch views directly. AsyncTask
            // does not call this method after cancel(true), which is what onDestroy and onStop
            // rely on to keep replies away from a closing screen.
            PaymentSelectionActivityV2 activity = this.activityRef.get();
            if (activity == null) return;
            // The action label chosen when the task was built decides the branch, not the method
            // name that was sent.
            activity.handleApiResponse(this.action, result);
        }
    }

    /**
     * Sent as a key with B2C_CheckValidConfirmPass. Several listeners overwrite it: the OTP action
     * button clears it first, the coupon button falls back to the registered name, and the
     * confirmation step and block handler set it from the contact name field.
     */
    private String confirmPassKey;
    private String onwardTicketValue;
    private String contactEmail;
    /**
     * Text forms of the leg's surcharge and ticket values, set in onCreate. The surcharge strings
     * are parsed with Double.valueOf whenever a coupon request is built, so they must stay
     * numeric; a one-way trip sets the return ones to "0.0" and "0".
     */
    private String onwardSurchargeValue;
    private int onwardRouteId;
    /**
     * Sum of the legs' surcharge amounts, set only when the surcharge setting is "1" and at least
     * one amount is non-empty and not "0". It is added to the displayed totals and sent as text
     * with orders, while totalPayable is kept without it.
     */
    private double totalSurcharge;
    private String contactMobile;
    private int returnRouteId;
    private String[] settingFlags;
    private String versionName;
    private int versionCode;
    private String passOtp;
    /**
     * Per-leg totals start as the journey objects' total fares and are then replaced by the
     * Totalpayableamount values of the latest coupon reply.
     */
    private double onwardTotalAmount;
    private TextView gstLabel;
    private int sessionUserId;
    private double returnTotalAmount;
    private TextView gstValueText;
    private String onwardJourneyDate;
    /**
     * Sum of the two legs' totals without surcharge. Every ApplyDiscountCoupon reply recomputes
     * it, and a result of zero or less keeps the pay button disabled.
     */
    private double totalPayable;
    /**
     * Status text of the first BlockSeatV2 reply, copied from blockSeatResponse by
     * parseBlockStatus. onwardBlockStatus holds that reply's BlockID text, and the booking paths
     * treat a BlockID of "0" as a refused block and anything else as held seats.
     */
    private String onwardBlockResult;
    private String returnJourneyDate;
    private Button changeContactButton;
    private double totalGst;
    /**
     * Second-reply counterparts of the onward block slots; the return path books only after these
     * are filled and blockIndex has reached 2.
     */
    private String returnBlockResult;
    /**
     * Message text of the latest block reply; it is what the user sees when a BlockID comes back
     * as "0".
     */
    private String blockSeatMessage;
    private String confirmPassMessage;
    private double totalBaseFare;
    private String onwardBlockStatus;
    /**
     * Status parsed by parseOrderResponse. On the pass paths only the value 1 together with a
     * non-empty order number opens the payment screen; the pass booking methods set it to 0 before
     * sending.
     */
    private int confirmPassStatus;
    private double totalDiscountAmount;
    private String returnBlockStatus;
    private String gatewayUrl;
    private double onwardNetFare;
    private String merchantOrderId;
    private double returnNetFare;
    private String onwardTripCode;
    private String confirmPassOrderId;
    /**
     * Payment type sent with coupon-priced orders and pass bookings. Each ApplyDiscountCoupon
     * reply with at least one node copies defaultPaymentType into it.
     */
    private int paymentType;
    private String returnTripCode;
    private LinearLayout onwardPassengerContainer;
    /**
     * Read from the IsPrepaidCard tag by parseCardResponse and set back to 0 before each pass
     * check, so a reply without a numeric value leaves 0.
     */
    private int defaultPaymentType;
    private int couponId;
    /**
     * 1 for one-way and 2 for a return trip, sent with FetchDefaultDiscountCoupon; bookingMode
     * carries the same split for ApplyDiscountCoupon.
     */
    private int journeyType;
    private LinearLayout returnPassengerContainer;
    private String passServiceTax;
    private int paymentOption;
    private int journeyId;
    private String passBaseFare;
    private Button fareDetailsButton;
    private String onwardCouponRemark;
    private ArrayAdapter genderAdapter;
    private String passRoundUp;
    private Button payButton;
    private String returnCouponRemark;
    private ArrayAdapter idTypeAdapter;
    private String passNetAmount;
    private Button cancelButton;
    private String onwardSeatDetails;
    /**
     * Shared layout parameters for the generated passenger rows, created in onCreate only when
     * passenger rows are enabled. One instance is reused by every view of the same kind in both
     * legs.
     */
    private LinearLayout.LayoutParams nameFieldParams;
    private String passPayableAmount;
    private Button removeReturnButton;
    private String returnSeatDetails;
    private LinearLayout.LayoutParams ageFieldParams;
    private String passOriginalAmount;
    private EditText nameInput;
    private String onwardSeatList;
    private LinearLayout.LayoutParams spinnerFieldParams;
    private String passRechargeDiscount;
    private EditText mobileInput;
    private String returnSeatList;
    private LinearLayout.LayoutParams seatFieldParams;
    private EditText emailInput;
    /**
     * Parallel arrays filled by parseCouponList with one slot per node of the ApplyDiscountCoupon
     * reply, so slot i of each array describes the same leg. couponIds holds BaseFareList text,
     * couponCodes ServiceTaxList, couponTypes RoundUpList and couponRemarks SeatStringPara, and
     * the handler forwards those values as the leg's coupon id, code, type and remark.
     */
    private int[] couponJourneyTypes;
    /**
     * CCM_Balance text from the pass check reply. It is sent with pass bookings, and
     * bookReturnWithPass parses it as a number before building its request.
     */
    private String ccmBalance;
    private CheckBox agreeCheckBox;
    private double[] couponBaseFares;
    private View paymentPanel;
    private double[] couponNetFares;
    private LinearLayout surchargeRow;
    private TextView totalAmountLabel;
    private double[] couponGstAmounts;
    private TextView surchargeLabel;
    private Button verifyButton;
    private TextView termsLabel;
    private double[] couponTotalAmounts;
    private Button otpActionButton;
    private TextView totalAmountText;
    private double[] couponDiscountAmounts;
    private Button confirmOtpButton;
    private TextView discountAmountText;
    private double[] couponTaxDiscounts;
    /**
     * Per-passenger row views for the onward leg, sized to its passenger count. They exist only
     * when passenger rows are enabled, and the ID arrays get entries only when idProofMode is not
     * 0.
     */
    private LinearLayout[] onwardPassengerRows;
    private LinearLayout otpContainer;
    private TextView onwardTitleLabel;
    private String[] couponIds;
    private LinearLayout[] onwardIdRows;
    private LinearLayout otpRow;
    private TextView discountLabel;
    private String[] couponCodes;
    private EditText[] onwardNameInputs;
    private EditText otpInput;
    /**
     * Each request replaces this with a new dialog, so a handler can dismiss only the most recent
     * one; a dialog that is replaced while still showing stays on screen.
     */
    private ProgressDialog progressDialog;
    private String[] couponTypes;
    private EditText[] onwardIdNumberInputs;
    private EditText confirmInput;
    private Bundle extras;
    private String[] couponRemarks;
    private EditText[] onwardAgeInputs;
    private int customerId;
    private Date currentDate;
    private int[] discountStatuses;
    private Spinner[] onwardGenderSpinners;
    private String loginName;
    private SimpleDateFormat dateFormat;
    /**
     * TotalBaseFare of the onward node in the latest coupon reply; it stays 0 until such a reply
     * arrives and is not reset by later replies that lack an onward node.
     */
    public double onwardBaseFare;
    private Spinner[] onwardIdTypeSpinners;
    private String loginMobile;
    private String couponStatus;
    public double onwardGst;
    private EditText[] onwardSeatInputs;
    private String loginEmail;
    private String blockId;
    /**
     * STaxRoundUpAmount of the onward coupon node, sent in order requests beside commissionRate,
     * which holds TotalStaxWithOutRoundUp of the same node.
     */
    public double serviceRate;
    private LinearLayout[] returnPassengerRows;
    private String loginStatus;
    private String blockSeatResponse;
    public String onwardCouponId;
    private LinearLayout[] returnIdRows;
    private String statusMessage;
    private EditText couponInput;
    public String onwardCouponCode;
    private EditText[] returnNameInputs;
    private String loginKey;
    private Button applyCouponButton;
    public String onwardCouponType;
    private EditText[] returnIdNumberInputs;
    private TextView couponTitleLabel;
    public double returnBaseFare;
    private EditText[] returnAgeInputs;
    private Button haveCouponButton;
    /**
     * Return-leg counterparts: returnCommissionRate takes TotalStaxWithOutRoundUp and
     * returnTaxDiscount takes STaxRoundUpAmount from the return coupon node.
     */
    public double returnCommissionRate;
    private Spinner[] returnGenderSpinners;
    /**
     * Only the most recently started request; onDestroy and onStop cancel this one, so an earlier
     * task, such as the first of two block requests, is left running.
     */
    private ApiCallTask bookingTask;
    private Dialog popupDialog;
    public double commissionRate;
    private Spinner[] returnIdTypeSpinners;
    /**
     * Document names shown in the ID spinners. idTypeValues holds the value sent for the same
     * position, so both lists must have the same order and length.
     */
    private List idTypeNames;
    private AppPreferences bookingSession;
    /**
     * 2 when the session marks a return trip, otherwise 1; sent with every ApplyDiscountCoupon
     * request.
     */
    private int bookingMode;
    public double returnGst;
    private EditText[] returnSeatInputs;
    private List idTypeValues;
    private BusBookingApi onwardJourney;
    public double returnTaxDiscount;
    private TextView passengerHeaderLabel;
    private ReturnJourney returnLeg;
    public String returnCouponId;
    private TextView onwardPassengerTitle;
    private double fareAmount;
    private String androidId;
    public String returnCouponCode;
    private TextView returnPassengerTitle;
    /**
     * Session journey date split on "-". Requests rebuild it in reverse, so parts {a, b, c} are
     * sent as "c-b-a", and it needs at least three parts or the rebuild throws.
     */
    private String[] onwardDateParts;
    private TextView couponStatusLabel;
    public String returnCouponType;
    private String[] returnDateParts;
    /**
     * Sum of both legs' TotalDiscount values from the latest coupon reply, passed through
     * CommonUtils.roundTwoDecimals.
     */
    public double totalDiscount;
    /**
     * OrderNo from an Insert_Order reply; "0" or empty means no order was created and the handler
     * shows an error instead of opening payment.
     */
    private String ecommerceOrderId;
    /**
     * CouponMsg of the last coupon node, shown when discountNoticeFlag is 1.
     */
    private String discountNotice;
    private String returnSurchargeValue;
    private ConnectionChecker connectionDetector;
    private String bookingCategory;
    /**
     * Coupon sent by the verify, apply-coupon and pay paths: the typed code when present, else
     * defaultCouponCode.
     */
    private String appliedCouponCode;
    private String returnTicketValue;
    /**
     * apiClient only builds request bodies; responseParser both posts them and parses replies, and
     * the parse methods treat a null document as a reply with no matching nodes.
     */
    private final SoapRequestBuilder apiClient = new SoapRequestBuilder();
    private final XmlApiClient responseParser = new XmlApiClient();
    /**
     * Filled from the first mobile seen and kept afterwards by the contact paths; the confirmation
     * and block steps overwrite it with the registered phone when one exists.
     */
    private String alternateMobile = "";
    /**
     * Code sent with Insert_Order and the pass bookings. The FetchDefaultDiscountCoupon branch
     * chooses it, and each coupon node in an ApplyDiscountCoupon reply resets it to
     * defaultCouponCode.
     */
    private String couponCode = "";
    private String redirectUrl = "";
    private String orderErrorMessage = "";
    private String defaultCouponCode = "";
    private String couponMessage = "";
    private String couponAmount = "";
    private String onwardSeatFareList = "";
    private String returnSeatFareList = "";
    private int onwardPassengerCount = 0;
    private int returnPassengerCount = 0;
    private double onwardDiscountAmount = 0.0;
    private double returnDiscountAmount = 0.0;
    /**
     * Counts BlockSeatV2 replies since the confirmation step reset it to 0. parseBlockStatus uses
     * 0 for the onward slot and 1 for the return slot, and the return path books once it reads 2.
     */
    private int blockIndex = 0;
    /**
     * Comma-joined passenger fields built by the pay button in row order, so names "A,B" pair with
     * ages "30,28". When passenger rows are off, the FetchDefaultDiscountCoupon branch sets them
     * to empty strings.
     */
    private String onwardAges = "";
    private String returnPassengerAges = "";
    private String onwardNames = "";
    private String returnPassengerNames = "";
    /**
     * Spinner entries. Seat strings map the exact text "Male" to M and anything else to F, so
     * renaming an entry changes what is sent.
     */
    private final String[] genderOptions = {"Male", "Female"};
    /**
     * 1 when setting flag 13 is "1": passenger rows are built and validated and the first
     * passenger's name becomes the contact name. 0 shows the single name field instead.
     */
    private int passengerDetailsMode = 0;
    private final Context hostContext = this;
    // Accepts only letters, digits and spaces
    private final InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The inserted text is judged as a whole: if any character is outside the set,
            // returning "" drops all of it, while returning null keeps the input unchanged.
            // Pasting "AB-1" therefore inserts nothing, while "AB 1" goes in.
            for (; start < end; start++) {
                if (!Pattern.compile("[ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890 ]*")
                        .matcher(String.valueOf(source.charAt(start))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };
    // Accepts only digits
    private final InputFilter digitFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (; start < end; start++) {
                // As in the filter above, one non-digit rejects the whole insertion, so pasting
                // "12a" adds nothing while typing digits one at a time passes.
                if (!Pattern.compile("[1234567890]").matcher(String.valueOf(source.charAt(start))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };
    /**
     * Set to 1 only by the pay button after its checks; while it is 1, the next
     * ApplyDiscountCoupon reply with a positive payable opens the Pay Now dialog. Failures,
     * Cancel, refused blocks and the apply-coupon button set it back to 0.
     */
    private int confirmPending = 0;
    /**
     * Set to 1 by the apply-coupon button so the next coupon reply shows the CouponMsg dialog; the
     * dialog's OK and an empty reply clear it.
     */
    private int discountNoticeFlag = 0;
    private String onwardGenders = "";
    private String returnGenders = "";
    private String passCardNo;
    private String passCardId = "";
    private String responseMessage = "";
    /**
     * IsValid from the pass check. Only 1 lets the confirmation step mark the booking as a pass
     * booking, and the OTP and contact buttons reset it to 0.
     */
    private int passValid = 0;
    private String passStatusMessage = "";
    private String resendOtpMessage = "";
    private int contactMode = 1;
    private String enteredPassNo = "";
    /**
     * True only after the confirmation code matched passOtp while passValid was 1. A successful
     * block then goes to bookOnwardWithPass or bookReturnWithPass instead of Insert_Order;
     * changing the contact resets it.
     */
    private boolean otpConfirmed = false;
    /**
     * Shared by the pay button and both Pay Now buttons, so a Pay Now tap within one second of the
     * last accepted tap on any of them is ignored.
     */
    private long lastClickTime = 0;
    private String onwardIdTypes = "";
    private String onwardIdNumbers = "";
    private String returnIdTypes = "";
    private String returnIdNumbers = "";
    /**
     * From setting flag 18 when passenger rows are on: 0 builds no ID rows, 1 builds them and
     * requires a type and a number, 2 builds them without checking but still sends their values.
     */
    private int idProofMode = 0;

    /**
     * Sends an onward-only booking. Every value is read from fields and inputs at call time, so
     * bookingSession, onwardJourney and onwardDateParts must already be set. The reply reaches
     * handleApiResponse with action "Insert_ConfirmPassBooking", or is dropped if the activity is
     * gone by then.
     */
    private void bookOnwardWithPass() {

        // The pass number typed in otpInput is kept in a field; the request below reads otpInput
        // again directly.
        enteredPassNo = otpInput.getText().toString();
        confirmPassKey = nameInput.getText().toString() + nameInput.getText().toString();
        // Cleared before sending so that what parseOrderResponse finds comes only from this reply:
        // if the reply lacks OrderNo or Status, the handler sees empty values and shows "Try Again
        // !" instead of reusing an earlier order.
        confirmPassOrderId = "";
        merchantOrderId = "";
        gatewayUrl = "";
        confirmPassStatus = 0;
        confirmPassMessage = "";

        // The dialog is not cancelable, so it stays until the Insert_ConfirmPassBooking branch
        // dismisses it; a failure to show it is swallowed and the request still goes out.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }


        // The task's action and the first array element are both "Insert_ConfirmPassBooking": the
        // element names the SOAP method that postRequest calls, and the action is what
        // handleApiResponse receives to route the reply. THREAD_POOL_EXECUTOR runs this alongside
        // other tasks instead of queuing it behind them on the serial default executor. The travel
        // date is rebuilt from onwardDateParts in reverse order, so parts {d, m, y} become "y-m-d",
        // and onwardDateParts needs at least three entries. Free-text fields have "&" turned into
        // "&amp;" because they are embedded in an XML body; text that already holds "&amp;"
        // becomes "&amp;amp;". Every Double.parseDouble here runs on the main thread before the
        // task starts, so empty or non-numeric fare text throws while the progress dialog is
        // already showing.
        bookingTask = new ApiCallTask("Insert_ConfirmPassBooking", this);
        // The method name and the request body are passed as one String[]
        bookingTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{
                "Insert_ConfirmPassBooking",
                apiClient.buildInsertConfirmPassBooking(
                        bookingSession.getUserId(),
                        couponCode,

                        paymentType,
                        emailInput.getText().toString().trim(),
                        mobileInput.getText().toString().trim(),
                        nameInput.getText().toString(),
                        totalPayable,
                        totalDiscount,
                        mobileInput.getText().toString().trim(),
                        String.valueOf(totalSurcharge),
                        onwardAges,
                        onwardJourney.getOperatorId(),
                        onwardJourney.getOperatorName(),
                        onwardBaseFare,
                        onwardCouponId,
                        onwardJourney.getBusTypeId(),
                        onwardJourney.getBusTypeName(),
                        onwardJourney.getDepartureTime(),
                        totalDiscount,
                        onwardSeatDetails,
                        onwardJourney.getBoardingPointId(),
                        onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"),
                        onwardJourney.getBoardingTime(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        onwardCouponRemark,
                        onwardJourney.getTripCode(),
                        onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
                        onwardJourney.getRouteName().replaceAll("&", "&amp;"),
                        onwardNetFare,
                        onwardTotalAmount,
                        onwardNames,
                        onwardJourney.getDroppingPointId(),
                        onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"),
                        onwardJourney.getDroppingTime(),
                        onwardJourney.getReferenceNumber(),
                        onwardCouponType,
                        onwardJourney.getRouteId(),
                        onwardJourney.getArrangementId(),
                        onwardJourney.getRouteTimeId(),
                        commissionRate,
                        serviceRate,
                        onwardJourney.getSeatTypes(),
                        onwardGenders,
                        onwardJourney.getBookingKey(),
                        onwardSeatList,
                        onwardGst,
                        onwardCouponCode,
                        onwardSurchargeValue,
                        onwardTicketValue,
                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                        onwardJourney.getSurcharge(),
                        bookingSession.getToCityId(),
                        bookingSession.getToCityName(),
                        onwardJourney.getPassengerCount(),
                        Double.parseDouble(onwardJourney.getCommissionAmount()),
                        onwardJourney.getCommissionType(),
                        Double.parseDouble(onwardJourney.getServiceChargeAmount()),
                        onwardJourney.getServiceChargeType(),
                        Double.parseDouble(onwardJourney.getConvenienceFeeAmount()),
                        onwardJourney.getConvenienceFeeType(),
                        String.valueOf(onwardBaseFare),
                        String.valueOf(serviceRate),
                        String.valueOf(onwardGst),
                        String.valueOf(totalPayable),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(totalPayable),
                        String.valueOf(totalPayable),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(totalPayable),
                        String.valueOf(onwardJourney.getNetFare()),
                        "",
                        "",
                        "0",
                        onwardIdTypes,
                        onwardIdNumbers)});
    }

    /**
     * Books the onward and return legs in one Insert_ConfirmPassBooking request. On top of what
     * bookOnwardWithPass needs, returnLeg and returnDateParts must be set, the return fare texts must
     * parse as numbers, and ccmBalance must hold a number because it is parsed before the request
     * is built.
     */
    private void bookReturnWithPass() {

        // Reset as in bookOnwardWithPass, so values from a previous attempt are not sent again.
        enteredPassNo = otpInput.getText().toString();
        confirmPassKey = nameInput.getText().toString() + nameInput.getText().toString();
        confirmPassOrderId = "";
        merchantOrderId = "";
        gatewayUrl = "";
        confirmPassStatus = 0;
        confirmPassMessage = "";

        // As in bookOnwardWithPass, a failure to show the dialog does not stop the request.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }

        if (!(totalPayable > Double.parseDouble(ccmBalance))) {
            String.valueOf(totalPayable);
            String.valueOf(Double.parseDouble(ccmBalance) - totalPayable);
        }


        // The request has the same shape as the onward-only call, with the return-leg values
        // appended after onwardIdNumbers. returnDateParts is reversed the same way and needs
        // three entries. The return route label puts the destination city first, as "To-city To
        // From-city". The action is the same as for a one-way booking, so handleApiResponse handles
        // both replies the same way.
        bookingTask = new ApiCallTask("Insert_ConfirmPassBooking", this);
        // The method name and the request body are passed as one String[]
        bookingTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{
                "Insert_ConfirmPassBooking",
                apiClient.buildInsertConfirmPassBookingWithReturn(
                        bookingSession.getUserId(),
                        couponCode,

                        paymentType,
                        emailInput.getText().toString().trim(),
                        mobileInput.getText().toString().trim(),
                        nameInput.getText().toString(),
                        totalPayable,
                        totalDiscount,
                        mobileInput.getText().toString().trim(),
                        String.valueOf(totalSurcharge),
                        onwardAges,
                        onwardJourney.getOperatorId(),
                        onwardJourney.getOperatorName(),
                        onwardBaseFare,
                        onwardCouponId,
                        onwardJourney.getBusTypeId(),
                        onwardJourney.getBusTypeName(),
                        onwardJourney.getDepartureTime(),
                        onwardDiscountAmount,
                        onwardSeatDetails,
                        onwardJourney.getBoardingPointId(),
                        onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"),
                        onwardJourney.getBoardingTime(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        onwardCouponRemark,
                        onwardJourney.getTripCode(),
                        onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0],
                        onwardJourney.getRouteName().replaceAll("&", "&amp;"),
                        onwardNetFare,
                        onwardTotalAmount,
                        onwardNames,
                        onwardJourney.getDroppingPointId(),
                        onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"),
                        onwardJourney.getDroppingTime(),
                        onwardJourney.getReferenceNumber(),
                        onwardCouponType,
                        onwardJourney.getRouteId(),
                        onwardJourney.getArrangementId(),
                        onwardJourney.getRouteTimeId(),
                        commissionRate,
                        serviceRate,
                        onwardJourney.getSeatTypes(),
                        onwardGenders,
                        onwardJourney.getBookingKey(),
                        onwardSeatList,
                        onwardGst,
                        onwardCouponCode,
                        onwardSurchargeValue,
                        onwardTicketValue,
                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                        onwardJourney.getSurcharge(),
                        bookingSession.getToCityId(),
                        bookingSession.getToCityName(),
                        onwardJourney.getPassengerCount(),
                        Double.parseDouble(onwardJourney.getCommissionAmount()),
                        onwardJourney.getCommissionType(),
                        Double.parseDouble(onwardJourney.getServiceChargeAmount()),
                        onwardJourney.getServiceChargeType(),
                        Double.parseDouble(onwardJourney.getConvenienceFeeAmount()),
                        onwardJourney.getConvenienceFeeType(),
                        String.valueOf(onwardBaseFare),
                        String.valueOf(serviceRate),
                        String.valueOf(onwardGst),
                        String.valueOf(totalPayable),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(totalPayable),
                        String.valueOf(totalPayable),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(totalPayable),
                        String.valueOf(onwardJourney.getNetFare()),
                        "",
                        "",
                        "0",
                        onwardIdTypes,
                        onwardIdNumbers,

                        returnPassengerAges,
                        returnLeg.getOperatorId(),
                        returnLeg.getOperatorName(),
                        returnBaseFare,
                        returnCouponId,
                        returnLeg.getBusTypeId(),
                        returnLeg.getBusTypeName(),
                        returnLeg.getDepartureTime(),
                        returnDiscountAmount,
                        returnSeatDetails,
                        returnLeg.getBoardingPointId(),
                        returnLeg.getBoardingPointName().replaceAll("&", "&amp;"),
                        returnLeg.getBoardingTime(),
                        bookingSession.getToCityId(),
                        bookingSession.getToCityName(),
                        returnCouponRemark,
                        returnLeg.getTripCode(),
                        returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0],
                        returnLeg.getRouteName().replaceAll("&", "&amp;"),
                        returnNetFare,
                        returnTotalAmount,
                        returnPassengerNames,
                        returnLeg.getDroppingPointId(),
                        returnLeg.getDroppingPointName().replaceAll("&", "&amp;"),
                        returnLeg.getDroppingTime(),
                        returnLeg.getReferenceNumber(),
                        returnCouponType,
                        returnLeg.getRouteId(),
                        returnLeg.getArrangementId(),
                        returnLeg.getRouteTimeId(),
                        returnCommissionRate,
                        returnTaxDiscount,
                        returnLeg.getSeatTypes(),
                        returnGenders,
                        returnLeg.getBookingKey(),
                        returnSeatList,
                        this.returnGst,
                        returnCouponCode,
                        returnSurchargeValue,
                        returnTicketValue,
                        bookingSession.getToCityName() + " To " + bookingSession.getFromCityName(),
                        returnLeg.getSurcharge(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        returnLeg.getPassengerCount(),
                        Double.parseDouble(returnLeg.getCommissionAmount()),
                        returnLeg.getCommissionType(),
                        Double.parseDouble(returnLeg.getServiceChargeAmount()),
                        returnLeg.getServiceChargeType(),
                        Double.parseDouble(returnLeg.getConvenienceFeeAmount()),
                        returnLeg.getConvenienceFeeType(),
                        String.valueOf(returnBaseFare),
                        String.valueOf(returnTaxDiscount),
                        String.valueOf(this.returnGst),
                        String.valueOf(totalPayable),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(totalPayable),
                        String.valueOf(totalPayable),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(totalPayable),
                        String.valueOf(returnLeg.getNetFare()),
                        "",
                        "",
                        "0",
                        returnIdTypes,
                        returnIdNumbers)});
    }

    /**
     * Builds the whole screen in one pass: reads setting flags and session data, computes starting
     * totals for one or both legs, generates passenger rows, wires every button, and starts the
     * coupon chain when a 10-character mobile and a name are already present. Views are found
     * before the trip branch fills them, and the mobile TextWatcher is attached after the mobile
     * field is prefilled, so the prefill itself does not fire a request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.payment_selection_v2);
        // Replaces the process-wide default handler, so an uncaught exception on any thread,
        // including a failed Double.parseDouble on fare text, is passed to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "PaymentSelection Activity"));
        bookingSession = new AppPreferences(this);
        // Flags are read by position; indexes 1, 5, 9, 13 and 18 are used in this class. A list
        // too short to reach an index makes every check on that index fail, so the flag counts as
        // not set.
        settingFlags = bookingSession.getActivityCodes().split(",");
        // Flag 13 equal to "1" turns on per-passenger rows; only then is flag 18 read for the ID
        // proof mode and are the shared row layouts created.
        if (settingFlags != null && settingFlags.length > 13 && settingFlags[13].equals("1")) {
            passengerDetailsMode = 1;
            if (settingFlags != null && settingFlags.length > 18 && settingFlags[18].equals("1")) {
                idProofMode = 1;
            } else if (settingFlags != null && settingFlags.length > 18 && settingFlags[18].equals("2")) {
                idProofMode = 2;
            } else {
                idProofMode = 0;
            }
            idTypeNames = bookingSession.getDocumentNames();
            idTypeValues = bookingSession.getDocumentIds();
            // The adapter is created only for a non-empty list. Validation in mode 1 treats
            // spinner position 0 as no choice, so the first document name in the list serves as
            // the prompt and cannot be accepted.
            if (idTypeNames != null && idTypeNames.size() > 0) {
                idTypeAdapter = new ArrayAdapter(this, LayoutIds.spinner_item, idTypeNames);
                idTypeAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            }
            // Width 0 with weights makes each row split its width as name 4, age 1.5, spinner 3
            // and seat 1.5, so the name takes 4 of 10 parts; the height is a fixed 120 pixels.
            nameFieldParams = new LinearLayout.LayoutParams(0, 120, 4.0f);
            ageFieldParams = new LinearLayout.LayoutParams(0, 120, 1.5f);
            spinnerFieldParams = new LinearLayout.LayoutParams(0, 120, 3.0f);
            seatFieldParams = new LinearLayout.LayoutParams(0, 120, 1.5f);
        } else {
            passengerDetailsMode = 0;
            idProofMode = 0;
        }
        onwardPassengerContainer = (LinearLayout) findViewById(ViewIds.passenger_container_onward);
        returnPassengerContainer = (LinearLayout) findViewById(ViewIds.passenger_container_return);
        // One adapter serves every gender spinner in both legs; it holds only Male and Female, so
        // a new spinner starts on Male.
        genderAdapter = new ArrayAdapter<>(this, LayoutIds.spinner_item, genderOptions);
        genderAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        onwardJourney = new BusBookingApi(this);
        returnLeg = new ReturnJourney(this);
        // Extras may be null when the activity is started without them, as the remove-return
        // button does; only JOURNEYID is read from them.
        extras = getIntent().getExtras();
        currentDate = new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        paymentType = 0;
        totalDiscountAmount = 0.0;
        bookingCategory = "General";
        couponStatus = "None";
        paymentOption = 1;
        versionCode = bookingSession.getVersionCode();
        versionName = bookingSession.getVersionName();
        onwardPassengerTitle = (TextView) findViewById(ViewIds.passenger_title_onward);
        returnPassengerTitle = (TextView) findViewById(ViewIds.passenger_title_return);
        connectionDetector = new ConnectionChecker(this);
        ((ImageView) findViewById(ViewIds.back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try {
                    NavigationHelper.animateBack(PaymentSelectionActivityV2.this);
                } catch (Exception ignored) {
                }
            }
        });
        ((TextView) findViewById(ViewIds.toolbar_title)).setText(getString(StringIds.PaymentActivity_ItineraryDetails));
        paymentPanel = findViewById(ViewIds.payment_panel);
        nameInput = (EditText) findViewById(ViewIds.name_input);
        mobileInput = (EditText) findViewById(ViewIds.mobile_input);
        emailInput = (EditText) findViewById(ViewIds.email_input);
        totalAmountLabel = (TextView) findViewById(ViewIds.total_amount_text);
        fareDetailsButton = (Button) findViewById(ViewIds.fare_details_button);
        termsLabel = (TextView) findViewById(ViewIds.terms_text);
        // Underlined HTML text; SPANNABLE keeps the span so the label can be styled and tapped to
        // open the terms screen.
        termsLabel.setText(Html.fromHtml("<u><font color='#575757'>Terms and Conditions</font></u>."),
                TextView.BufferType.SPANNABLE);
        payButton = (Button) findViewById(ViewIds.pay_button);
        cancelButton = (Button) findViewById(ViewIds.cancel_button);
        agreeCheckBox = (CheckBox) findViewById(ViewIds.agree_checkbox);
        onwardTitleLabel = (TextView) findViewById(ViewIds.onward_title_text);
        totalAmountText = (TextView) findViewById(ViewIds.onward_stops_text);
        discountLabel = (TextView) findViewById(ViewIds.onward_fare_text);
        gstLabel = (TextView) findViewById(ViewIds.intermediate_stop_text);
        gstValueText = (TextView) findViewById(ViewIds.intermediate_stop_value_text);
        discountAmountText = (TextView) findViewById(ViewIds.return_fare_text);
        couponInput = (EditText) findViewById(ViewIds.coupon_input);
        applyCouponButton = (Button) findViewById(ViewIds.apply_coupon_button);
        couponStatusLabel = (TextView) findViewById(ViewIds.coupon_status_text);
        couponTitleLabel = (TextView) findViewById(ViewIds.coupon_title_text);
        haveCouponButton = (Button) findViewById(ViewIds.have_coupon_button);
        removeReturnButton = (Button) findViewById(ViewIds.remove_return_button);
        passengerHeaderLabel = (TextView) findViewById(ViewIds.passenger_header_text);
        surchargeLabel = (TextView) findViewById(ViewIds.surcharge_text);
        surchargeRow = (LinearLayout) findViewById(ViewIds.surcharge_row);
        verifyButton = (Button) findViewById(ViewIds.verify_button);
        otpContainer = (LinearLayout) findViewById(ViewIds.otp_container);
        otpRow = (LinearLayout) findViewById(ViewIds.otp_row);
        otpInput = (EditText) findViewById(ViewIds.otp_input);
        otpActionButton = (Button) findViewById(ViewIds.otp_action_button);
        confirmInput = (EditText) findViewById(ViewIds.confirm_input);
        changeContactButton = (Button) findViewById(ViewIds.change_contact_button);
        confirmOtpButton = (Button) findViewById(ViewIds.confirm_otp_button);
        // Read once here and used by the coupon, block and order requests; the pass requests read
        // bookingSession.getUserId() at send time instead, so a login later on this screen reaches
        // only those.
        sessionUserId = bookingSession.getUserId();
        if (extras != null) {
            journeyId = extras.getInt("JOURNEYID");
        }
        // getReturnTrip() returning 2 marks a return trip throughout this class; any other value
        // is treated as one-way.
        if (bookingSession.getReturnTrip() == 2) {
            bookingMode = 2;
        } else {
            bookingMode = 1;
        }
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        // Flag 9 equal to "1" shows the OTP container used by the pass flow; otherwise it stays
        // gone.
        if (settingFlags != null && settingFlags.length > 9 && settingFlags[9].trim().equals("1")) {
            otpContainer.setVisibility(View.VISIBLE);
        } else {
            otpContainer.setVisibility(View.GONE);
        }
        // Starts the pass flow. After the contact checks it reveals the pass number row, disables
        // pay and reprices with ApplyDiscountCoupon right away, skipping
        // FetchDefaultDiscountCoupon. confirmPending is not touched, so the reply opens the Pay
        // Now dialog only if the pay button had set it.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactEmail = emailInput.getText().toString().trim();
                contactMobile = mobileInput.getText().toString().trim();
                changeContactButton.setVisibility(View.VISIBLE);
                // Only the length is checked here, so ten characters of any kind pass; the pay
                // button later applies the ten-digit pattern.
                if (contactMobile != null && contactMobile.length() == 10) {
                    if (alternateMobile == null || alternateMobile.length() <= 0) {
                        alternateMobile = contactMobile;
                    }
                    if (contactEmail != null && contactEmail.length() > 0
                            && contactEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        confirmInput.setVisibility(View.GONE);
                        otpRow.setVisibility(View.VISIBLE);
                        // Pay stays disabled until the coupon reply re-enables it with a positive
                        // payable.
                        payButton.setEnabled(false);
                        verifyButton.setVisibility(View.GONE);
                        contactMode = 0;
                        // A typed coupon takes precedence; otherwise the default from the last
                        // FetchDefaultDiscountCoupon reply is sent, which is "" if none came.
                        if (couponInput.getText().toString().trim().length() > 0) {
                            appliedCouponCode = couponInput.getText().toString().trim();
                        } else {
                            appliedCouponCode = defaultCouponCode;
                        }
                        otpInput.requestFocus();
                        try {
                            progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage("Loading...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (Exception ignored) {
                        }
                        bookingTask = new ApiCallTask("ApplyDiscountCoupon", PaymentSelectionActivityV2.this);
                        // The surcharge strings are parsed with Double.valueOf on the main thread
                        // while the request is built, so they must hold numbers; onCreate sets
                        // them for both trip types before this button can be used.
                        bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"ApplyDiscountCoupon",
                                        apiClient.buildApplyDiscountCouponRequest(sessionUserId, appliedCouponCode,
                                                emailInput.getText().toString(), onwardRouteId, returnRouteId,
                                                bookingMode, mobileInput.getText().toString(),
                                                onwardPassengerCount, onwardNetFare, onwardTripCode,
                                                returnTripCode, alternateMobile, returnPassengerCount,
                                                returnNetFare, "", "", onwardSeatDetails, returnSeatDetails,
                                                Double.valueOf(onwardSurchargeValue),
                                                Double.valueOf(returnSurchargeValue), onwardTicketValue,
                                                returnTicketValue)});
                        return;
                    }
                    emailInput.setError(getString(StringIds.invalid_email));
                } else {
                    mobileInput.setError(getString(StringIds.invalid_mobile));
                }
            }
        });
        // Undoes the pass flow: clears the pass number and code, hides the confirmation controls,
        // shows pay again but disabled, and re-runs validateAndFetchCoupon so the next coupon
        // reply re-enables pay at normal pricing.
        changeContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otpConfirmed = false;
                verifyButton.setVisibility(View.VISIBLE);
                changeContactButton.setVisibility(View.GONE);
                contactEmail = emailInput.getText().toString().trim();
                contactMobile = mobileInput.getText().toString().trim();
                int messageId;
                if (contactMobile != null && contactMobile.length() == 10) {
                    if (alternateMobile == null || alternateMobile.length() <= 0) {
                        alternateMobile = contactMobile;
                    }
                    if (contactEmail != null && contactEmail.length() > 0
                            && contactEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        otpActionButton.setEnabled(true);
                        otpActionButton.setText(getString(StringIds.Remove));
                        otpInput.setText("");
                        confirmInput.setText("");
                        // Resetting passValid means an earlier successful pass check cannot
                        // satisfy the confirmation step after the contact changes.
                        passValid = 0;
                        payButton.setVisibility(View.VISIBLE);
                        confirmOtpButton.setVisibility(View.GONE);
                        confirmInput.setVisibility(View.GONE);
                        otpRow.setVisibility(View.GONE);
                        otpInput.setText("");
                        confirmInput.setText("");
                        payButton.setEnabled(false);
                        contactMode = 1;
                        validateAndFetchCoupon();
                        return;
                    }
                    messageId = StringIds.invalid_email;
                } else {
                    messageId = StringIds.invalid_mobile;
                }
                // Only a bad mobile or e-mail reaches this toast; a valid pair returns after
                // starting the coupon request.
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
        // The button has two roles decided by its label: reading the Resend string, it asks the
        // server to resend the code for the typed pass number; with any other label it checks the
        // pass with B2C_CheckValidConfirmPass. Both paths fall back to the registered phone and
        // e-mail for contactMobile and contactEmail, but their checks and requests read the fields
        // themselves.
        otpActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enteredPassNo = "";
                confirmPassKey = "";
                int messageId;
                // The label is compared with the localized Resend string ignoring case, so the
                // text set by the pass-check reply decides which role the next tap takes.
                if (otpActionButton.getText().toString().equalsIgnoreCase(getString(StringIds.Resend))) {
                    if (mobileInput.getText().toString().length() <= 0) {
                        contactMobile = bookingSession.getRegPhone();
                    } else {
                        contactMobile = mobileInput.getText().toString();
                    }
                    if (emailInput.getText().toString().length() <= 0) {
                        contactEmail = bookingSession.getRegEmail();
                    } else {
                        contactEmail = emailInput.getText().toString();
                    }
                    if (nameInput.getText().toString().trim().length() > 0) {
                        if (nameInput.getText().toString().trim().length() <= 0) {
                            messageId = StringIds.enter_name;
                        } else if (emailInput.getText().toString().length() <= 0) {
                            messageId = StringIds.enter_email;
                        } else if (mobileInput.getText().toString().length() <= 0) {
                            messageId = StringIds.enter_mobile;
                        } else if (!emailInput.getText().toString()
                                .matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                            messageId = StringIds.invalid_email;
                        } else {
                            // Requires exactly ten digits, so "12345-6789" or a leading "+" fails
                            // with invalid_mobile.
                            if (mobileInput.getText().toString().matches("^[0-9]{10}$")) {
                                // The pass number is typed into otpInput; an empty one stops here
                                // with an error on that field and sends nothing.
                                if (otpInput.getText().toString().trim().length() <= 0) {
                                    otpInput.setError(getString(StringIds.booking_OTPValidate));
                                    return;
                                }
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage("Sending info...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception ignored) {
                                }
                                // Sends the trimmed pass number with the typed e-mail and mobile;
                                // the reply's StatusMessage is shown as a toast by
                                // handleApiResponse.
                                bookingTask = new ApiCallTask("GetCardCustomerResendOTP", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{"GetCardCustomerResendOTP",
                                                apiClient.buildCardCustomerResendOtp(
                                                        String.valueOf(bookingSession.getUserId()),
                                                        otpInput.getText().toString().trim(),
                                                        emailInput.getText().toString(),
                                                        mobileInput.getText().toString())});
                                return;
                            }
                            messageId = StringIds.invalid_mobile;
                        }
                    } else {
                        messageId = StringIds.name_required;
                    }
                } else {
                    if (mobileInput.getText().toString().length() <= 0) {
                        contactMobile = bookingSession.getRegPhone();
                    } else {
                        contactMobile = mobileInput.getText().toString();
                    }
                    if (emailInput.getText().toString().length() <= 0) {
                        contactEmail = bookingSession.getRegEmail();
                    } else {
                        contactEmail = emailInput.getText().toString();
                    }
                    if (nameInput.getText().toString().trim().length() > 0) {
                        if (nameInput.getText().toString().trim().length() <= 0) {
                            messageId = StringIds.enter_name;
                        } else if (emailInput.getText().toString().length() <= 0) {
                            messageId = StringIds.enter_email;
                        } else if (mobileInput.getText().toString().length() <= 0) {
                            messageId = StringIds.enter_mobile;
                        } else if (!emailInput.getText().toString()
                                .matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                            messageId = StringIds.invalid_email;
                        } else {
                            if (mobileInput.getText().toString().matches("^[0-9]{10}$")) {
                                if (otpInput.getText().toString().trim().length() <= 0) {
                                    otpInput.setError(getString(StringIds.booking_OTPValidate));
                                    return;
                                }
                                // Every pass field is cleared before the check, so a reply missing
                                // a tag leaves that field empty instead of holding an earlier
                                // card's value, and passValid at 0 makes a reply without a numeric
                                // IsValid count as invalid.
                                enteredPassNo = otpInput.getText().toString();
                                confirmPassKey = nameInput.getText().toString() + nameInput.getText().toString();
                                // The confirmation field and button replace the pay button from
                                // here on; the pay listener is reached later through performClick
                                // once the code matches.
                                confirmInput.setVisibility(View.VISIBLE);
                                payButton.setVisibility(View.GONE);
                                confirmOtpButton.setVisibility(View.VISIBLE);
                                passCardId = "";
                                passCardNo = "";
                                passOtp = "";
                                passValid = 0;
                                defaultPaymentType = 0;
                                passBaseFare = "";
                                passServiceTax = "";
                                passRoundUp = "";
                                passPayableAmount = "";
                                passOriginalAmount = "";
                                passRechargeDiscount = "";
                                passNetAmount = "";
                                passStatusMessage = "";
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage("Sending info...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception ignored) {
                                }
                                // Sends the onward trip code and onward seat details even on a
                                // return trip, together with totalBaseFare and totalPayable, which
                                // cover both legs.
                                bookingTask = new ApiCallTask("B2C_CheckValidConfirmPass", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{"B2C_CheckValidConfirmPass",
                                                apiClient.buildCheckValidConfirmPass(
                                                        String.valueOf(bookingSession.getUserId()),
                                                        onwardTripCode, enteredPassNo, confirmPassKey,
                                                        mobileInput.getText().toString(),
                                                        emailInput.getText().toString(),
                                                        onwardJourney.getPassengerCount(),
                                                        onwardJourney.getSeatDetails(),
                                                        totalBaseFare, totalPayable)});
                                return;
                            }
                            messageId = StringIds.invalid_mobile;
                        }
                    } else {
                        messageId = StringIds.name_required;
                    }
                }
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
        // Completes the pass flow: it checks the terms box, the contact fields, that the pass
        // number equals the card number from the pass check, and that the confirmation code equals
        // passOtp, both compared ignoring case. A full match with passValid 1 sets otpConfirmed
        // and runs the pay listener.
        confirmOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 5 must be "1" for any booking; with any other value this button, like the
                // pay button, opens DisabledActivity instead.
                if (settingFlags != null && settingFlags.length > 5 && settingFlags[5].trim().equals("1")) {
                    Toast toast;
                    // The terms box is checked first, before any field, so its toast wins over
                    // field errors.
                    if (!agreeCheckBox.isChecked()) {
                        toast = Toast.makeText(PaymentSelectionActivityV2.this,
                                StringIds.ToastPaymentActivity_AgreeTCCheckBox, Toast.LENGTH_SHORT);
                    } else {
                        int messageId;
                        // Name, mobile and e-mail must all be non-empty before the patterns are
                        // tried; a missing one gives booking_fillRequiredDetail.
                        if (nameInput.getText().toString().trim().length() > 0
                                && nameInput.getText().toString().trim().length() > 0
                                && mobileInput.getText().toString().length() > 0
                                && emailInput.getText().toString().length() > 0) {
                            if (!mobileInput.getText().toString().matches("^[0-9]{10}$")) {
                                messageId = StringIds.invalid_mobile;
                            } else if (!emailInput.getText().toString()
                                    .matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                                messageId = StringIds.invalid_email;
                            } else {
                                if (!nameInput.getText().toString().equals("")
                                        && !nameInput.getText().toString().equals("")) {
                                    // passCardNo is null until a pass check reply supplies CardNo,
                                    // and equalsIgnoreCase(null) is false, so the pass number
                                    // shows an error until that reply has arrived.
                                    if (otpInput.getText().toString().trim().length() <= 0
                                            || !otpInput.getText().toString().trim().equalsIgnoreCase(passCardNo)) {
                                        otpInput.setError(getString(StringIds.booking_OTPValidate));
                                    } else if (confirmInput.getText().toString().trim().length() <= 0) {
                                        // An empty confirmation code gets its own error before the
                                        // comparison with passOtp.
                                        confirmInput.setError(getString(StringIds.booking_EnterPhoneNumberValidate));
                                    } else if (confirmInput.getText().toString().trim()
                                            .equalsIgnoreCase(passOtp)) {
                                        // otpConfirmed is cleared first, so a matching code while
                                        // passValid is not 1 keeps the normal order path and does
                                        // nothing visible.
                                        otpConfirmed = false;
                                        if (passValid == 1) {
                                            otpConfirmed = true;
                                            // performClick runs the pay listener even though the
                                            // pay button is hidden at this point. That listener
                                            // validates again and sets confirmPending before
                                            // repricing, so the pass booking still passes through
                                            // the Pay Now dialog and the block step.
                                            payButton.performClick();
                                        }
                                    } else {
                                        // A non-matching confirmation code shows this error and
                                        // leaves every flag unchanged.
                                        confirmInput.setError(getString(StringIds.booking_BookingAutrizedIfFare));
                                    }
                                    return;
                                }
                                messageId = StringIds.booking_fillRequiredDetail;
                            }
                        } else {
                            messageId = StringIds.booking_fillRequiredDetail;
                        }
                        toast = Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG);
                    }
                    toast.show();
                } else {
                    Intent intent = new Intent(PaymentSelectionActivityV2.this, DisabledActivity.class);
                    startActivity(intent);
                }
            }
        });
        // Return trip: fares, counts, trip codes and dates come from the two journey objects, and
        // totalPayable starts as the sum of their total fares, e.g. "450.0" plus "500.0" gives
        // 950.0, until a coupon reply replaces it.
        if (bookingSession.getReturnTrip() == 2) {
            removeReturnButton.setVisibility(View.VISIBLE);
            journeyType = 2;
            onwardSurchargeValue = String.valueOf(onwardJourney.getSurcharge());
            onwardTicketValue = String.valueOf(onwardJourney.getTicket());
            returnSurchargeValue = String.valueOf(returnLeg.getSurcharge());
            returnTicketValue = String.valueOf(returnLeg.getTicket());
            onwardRouteId = onwardJourney.getRouteId();
            returnRouteId = returnLeg.getRouteId();
            onwardTripCode = onwardJourney.getTripCode();
            returnTripCode = returnLeg.getTripCode();
            // Both total fares must parse as numbers; Double.parseDouble throws otherwise and
            // onCreate stops here.
            totalPayable = Double.parseDouble(onwardJourney.getTotalFare()) + Double.parseDouble(returnLeg.getTotalFare());
            onwardPassengerCount = onwardJourney.getPassengerCount();
            returnPassengerCount = returnLeg.getPassengerCount();
            onwardTotalAmount = Double.parseDouble(onwardJourney.getTotalFare());
            returnTotalAmount = Double.parseDouble(returnLeg.getTotalFare());
            // Net fares start equal to the totals and are sent with every coupon request; coupon
            // replies change the totals but leave the net fares as set here.
            onwardNetFare = onwardTotalAmount;
            returnNetFare = returnTotalAmount;
            // The session dates are split on "-" and reversed into onwardJourneyDate and
            // returnJourneyDate for FetchDefaultDiscountCoupon, so parts {a, b, c} become "c-b-a";
            // each date needs three parts.
            onwardDateParts = bookingSession.getOnwardJourneyDate().split("-");
            returnDateParts = bookingSession.getReturnJourneyDate().split("-");
            onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
            returnJourneyDate = returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0];
            if (bookingSession.getSurcharge().equals("1")) {
                // Either leg's surcharge shows the row; a leg without one ("0") adds nothing to the sum.
                if ((onwardJourney.getSurchargeAmount() != null && !onwardJourney.getSurchargeAmount().equals("")
                        && !onwardJourney.getSurchargeAmount().equals("0")) || (returnLeg.getSurchargeAmount() != null
                        && !returnLeg.getSurchargeAmount().equals("")
                        && !returnLeg.getSurchargeAmount().equals("0"))) {
                    surchargeRow.setVisibility(View.VISIBLE);
                    // Both amounts must parse even when only one is non-zero, since either opens
                    // this branch. With onward "20" and return "0", totalSurcharge is 20.0 and a
                    // payable of 950.0 is shown as 970.0.
                    totalSurcharge = Double.parseDouble(onwardJourney.getSurchargeAmount())
                            + Double.parseDouble(returnLeg.getSurchargeAmount());
                    surchargeLabel.setText("" + totalSurcharge);
                    totalAmountLabel.setText("" + (totalPayable + totalSurcharge));
                } else {
                    totalAmountLabel.setText("" + totalPayable);
                }
            } else {
                totalAmountLabel.setText("" + totalPayable);
            }
            // Sum of both legs' base fares, sent with the pass check; the first coupon reply
            // replaces it with the sum of the coupon base fares.
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare()) + Double.parseDouble(returnLeg.getBaseFare());
            // The remarks start as the boarding points; each coupon node's SeatStringPara later
            // replaces them for its leg.
            onwardCouponRemark = onwardJourney.getBoardingPoint();
            onwardSeatDetails = onwardJourney.getSeatFareDetails();
            returnCouponRemark = returnLeg.getBoardingPoint();
            returnSeatDetails = returnLeg.getSeatFareDetails();
            // Passenger rows for both legs are generated only when flag 13 enabled them; otherwise
            // the single contact name field is used and the passenger arrays stay null.
            if (passengerDetailsMode == 1) {
                onwardPassengerTitle.setVisibility(View.VISIBLE);
                returnPassengerTitle.setVisibility(View.VISIBLE);
                passengerHeaderLabel.setVisibility(View.VISIBLE);
                onwardPassengerContainer.setVisibility(View.VISIBLE);
                onwardPassengerRows = new LinearLayout[onwardJourney.getPassengerCount()];
                onwardIdRows = new LinearLayout[onwardJourney.getPassengerCount()];
                onwardNameInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardIdNumberInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardAgeInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardGenderSpinners = new Spinner[onwardJourney.getPassengerCount()];
                onwardSeatInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardIdTypeSpinners = new Spinner[onwardJourney.getPassengerCount()];
                // Each '|'-separated seat entry starts with the seat label before its first comma.
                // The loop reads entry i for each passenger, so the string needs at least as many
                // entries as the passenger count.
                String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                for (int i = 0; i < onwardJourney.getPassengerCount(); i++) {
                    String[] seatParts = onwardSeats[i].split(",");
                    onwardPassengerRows[i] = new LinearLayout(hostContext);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The first row has no top margin and later rows a 1-pixel one, so thin lines
                    // separate the rows; return rows use 2 pixels on every row.
                    if (i != 0) {
                        params.setMargins(0, 1, 0, 0);
                    }
                    onwardPassengerRows[i].setLayoutParams(params);
                    onwardPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardPassengerRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                    onwardIdRows[i] = new LinearLayout(hostContext);
                    onwardIdRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardNameInputs[i] = new EditText(hostContext);
                    onwardNameInputs[i].setLayoutParams(nameFieldParams);
                    onwardNameInputs[i].setHint("Name");
                    onwardNameInputs[i].setSingleLine(true);
                    // Names accept only letters, digits and spaces, up to 30 characters.
                    onwardNameInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(30)});
                    // The autofill opt-out needs API 26 and centered text alignment needs API 17;
                    // older versions fall back to centered gravity.
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 26) {
                        onwardNameInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        onwardNameInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardNameInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardNameInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    onwardNameInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    // Only the first passenger is prefilled with the registered name; when the
                    // mobile is already complete it also becomes the contact name below.
                    if (bookingSession.getRegName().length() > 0 && i == 0) {
                        onwardNameInputs[0].setText(bookingSession.getRegName());
                    }
                    onwardPassengerRows[i].addView(onwardNameInputs[i]);
                    onwardAgeInputs[i] = new EditText(hostContext);
                    onwardAgeInputs[i].setLayoutParams(ageFieldParams);
                    onwardAgeInputs[i].setHint("Age");
                    if (sdk >= 17) {
                        onwardAgeInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardAgeInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardAgeInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    // Digits only, at most two, so ages run from 0 to 99; the one-way pay check
                    // rejects 0.
                    onwardAgeInputs[i].setFilters(new InputFilter[]{digitFilter, new InputFilter.LengthFilter(2)});
                    onwardAgeInputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    if (sdk >= 26) {
                        onwardAgeInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    onwardAgeInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    onwardPassengerRows[i].addView(onwardAgeInputs[i]);
                    onwardGenderSpinners[i] = new Spinner(hostContext);
                    onwardGenderSpinners[i].setLayoutParams(spinnerFieldParams);
                    onwardGenderSpinners[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                    if (sdk >= 17) {
                        onwardGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    onwardGenderSpinners[i].setAdapter(genderAdapter);
                    onwardPassengerRows[i].addView(onwardGenderSpinners[i]);
                    // ID rows are built only when idProofMode is not 0; otherwise the ID arrays
                    // keep null entries, which the pay checks touch only in modes 1 and 2.
                    if (idProofMode != 0) {
                        onwardIdRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                        onwardIdTypeSpinners[i] = new Spinner(hostContext);
                        onwardIdTypeSpinners[i].setLayoutParams(spinnerFieldParams);
                        onwardIdTypeSpinners[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                        if (sdk >= 17) {
                            onwardIdTypeSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            onwardIdTypeSpinners[i].setGravity(Gravity.CENTER);
                        }
                        // Without a document list the spinner has no adapter; in mode 1 it then
                        // reports no valid selection and the pay check stops at select_id_type.
                        if (idTypeAdapter != null) {
                            onwardIdTypeSpinners[i].setAdapter(idTypeAdapter);
                        }
                        onwardIdRows[i].addView(onwardIdTypeSpinners[i]);
                        onwardIdNumberInputs[i] = new EditText(hostContext);
                        onwardIdNumberInputs[i].setLayoutParams(nameFieldParams);
                        onwardIdNumberInputs[i].setHint("Id Number");
                        onwardIdNumberInputs[i].setSingleLine(true);
                        onwardIdNumberInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(25)});
                        if (sdk >= 26) {
                            onwardIdNumberInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                        }
                        if (sdk >= 17) {
                            onwardIdNumberInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            onwardIdNumberInputs[i].setGravity(Gravity.CENTER);
                        }
                        onwardIdNumberInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        onwardIdNumberInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                        onwardIdRows[i].addView(onwardIdNumberInputs[i]);
                    }
                    onwardSeatInputs[i] = new EditText(hostContext);
                    onwardSeatInputs[i].setLayoutParams(seatFieldParams);
                    // setText runs before setFilters, so the seat label appears in full; the
                    // 4-character filter applies only to later edits, which setFocusable(false)
                    // prevents.
                    onwardSeatInputs[i].setText(seatParts[0]);
                    onwardSeatInputs[i].setFocusable(false);
                    onwardSeatInputs[i].setLongClickable(false);
                    if (sdk >= 26) {
                        onwardSeatInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        onwardSeatInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardSeatInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardSeatInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    onwardSeatInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(4)});
                    onwardSeatInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    onwardPassengerRows[i].addView(onwardSeatInputs[i]);
                    // Each passenger's main row is followed by its ID row, so with ID rows the
                    // container alternates main and ID rows.
                    onwardPassengerContainer.addView(onwardPassengerRows[i]);
                    if (idProofMode != 0) {
                        onwardPassengerContainer.addView(onwardIdRows[i]);
                    }
                }
                returnPassengerContainer.setVisibility(View.VISIBLE);
                returnPassengerRows = new LinearLayout[returnLeg.getPassengerCount()];
                returnIdRows = new LinearLayout[returnLeg.getPassengerCount()];
                returnNameInputs = new EditText[returnLeg.getPassengerCount()];
                returnIdNumberInputs = new EditText[returnLeg.getPassengerCount()];
                returnAgeInputs = new EditText[returnLeg.getPassengerCount()];
                returnGenderSpinners = new Spinner[returnLeg.getPassengerCount()];
                returnIdTypeSpinners = new Spinner[returnLeg.getPassengerCount()];
                returnSeatInputs = new EditText[returnLeg.getPassengerCount()];
                // Same seat parsing as the onward rows, read from the return leg and sized to its
                // own passenger count.
                String[] returnSeats = returnLeg.getSeatDetails().split("\\|");
                for (int i = 0; i < returnLeg.getPassengerCount(); i++) {
                    String[] seatParts = returnSeats[i].split(",");
                    returnPassengerRows[i] = new LinearLayout(hostContext);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Every return row, the first included, gets a 2-pixel top margin, which also
                    // separates the return block from its title.
                    params.setMargins(0, 2, 0, 0);
                    returnPassengerRows[i].setLayoutParams(params);
                    returnPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    returnPassengerRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                    returnIdRows[i] = new LinearLayout(hostContext);
                    returnIdRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    returnNameInputs[i] = new EditText(hostContext);
                    returnNameInputs[i].setLayoutParams(nameFieldParams);
                    returnNameInputs[i].setHint("Name");
                    returnNameInputs[i].setSingleLine(true);
                    returnNameInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(30)});
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 26) {
                        returnNameInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        returnNameInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnNameInputs[i].setGravity(Gravity.CENTER);
                    }
                    returnNameInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    returnNameInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnNameInputs[i]);
                    returnAgeInputs[i] = new EditText(hostContext);
                    returnAgeInputs[i].setLayoutParams(ageFieldParams);
                    returnAgeInputs[i].setHint("Age");
                    if (sdk >= 17) {
                        returnAgeInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnAgeInputs[i].setGravity(Gravity.CENTER);
                    }
                    returnAgeInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    if (sdk >= 26) {
                        returnAgeInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    returnAgeInputs[i].setFilters(new InputFilter[]{digitFilter, new InputFilter.LengthFilter(2)});
                    returnAgeInputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    returnAgeInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnAgeInputs[i]);
                    returnGenderSpinners[i] = new Spinner(hostContext);
                    returnGenderSpinners[i].setLayoutParams(spinnerFieldParams);
                    returnGenderSpinners[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    if (sdk >= 17) {
                        returnGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    returnGenderSpinners[i].setAdapter(genderAdapter);
                    returnPassengerRows[i].addView(returnGenderSpinners[i]);
                    if (idProofMode != 0) {
                        returnIdRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                        returnIdTypeSpinners[i] = new Spinner(hostContext);
                        returnIdTypeSpinners[i].setLayoutParams(spinnerFieldParams);
                        returnIdTypeSpinners[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                        if (sdk >= 17) {
                            returnIdTypeSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            returnIdTypeSpinners[i].setGravity(Gravity.CENTER);
                        }
                        if (idTypeAdapter != null) {
                            returnIdTypeSpinners[i].setAdapter(idTypeAdapter);
                        }
                        returnIdRows[i].addView(returnIdTypeSpinners[i]);
                        returnIdNumberInputs[i] = new EditText(hostContext);
                        returnIdNumberInputs[i].setLayoutParams(nameFieldParams);
                        returnIdNumberInputs[i].setHint("Id Number");
                        if (sdk >= 26) {
                            returnIdNumberInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                        }
                        returnIdNumberInputs[i].setSingleLine(true);
                        returnIdNumberInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(25)});
                        if (sdk >= 17) {
                            returnIdNumberInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            returnIdNumberInputs[i].setGravity(Gravity.CENTER);
                        }
                        returnIdNumberInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        returnIdNumberInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                        returnIdRows[i].addView(returnIdNumberInputs[i]);
                    }
                    returnSeatInputs[i] = new EditText(hostContext);
                    returnSeatInputs[i].setLayoutParams(seatFieldParams);
                    returnSeatInputs[i].setText(seatParts[0]);
                    returnSeatInputs[i].setFocusable(false);
                    returnSeatInputs[i].setLongClickable(false);
                    if (sdk >= 26) {
                        returnSeatInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        returnSeatInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        returnSeatInputs[i].setGravity(Gravity.CENTER);
                    }
                    returnSeatInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    returnSeatInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(4)});
                    returnSeatInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnSeatInputs[i]);
                    returnPassengerContainer.addView(returnPassengerRows[i]);
                    if (idProofMode != 0) {
                        returnPassengerContainer.addView(returnIdRows[i]);
                    }
                }
            }
            // "seat,baseFare,tax,total" entries joined by '*'
            String[] returnSeats = returnLeg.getSeatDetails().split("\\|");
            // substring(1) drops the first character, so these lists must start with a separator:
            // ",400,380" becomes {"400", "380"}. Base fare i and tax i pair with seat entry i.
            String[] returnBaseFares = returnLeg.getSeatBaseFares().substring(1).split(",");
            String[] returnTaxes = returnLeg.getSeatServiceTaxes().substring(1).split(",");
            for (int i = 0; i < returnSeats.length; i++) {
                // Per-seat total is base plus tax, e.g. "400" and "20" give 420.0; the text keeps
                // Java's double formatting, so whole numbers end in ".0".
                double seatTotal = Double.valueOf(returnBaseFares[i]) + Double.valueOf(returnTaxes[i]);
                if (i == 0) {
                    // Entry i is the whole seat entry followed by base, tax and total; the first
                    // entry has no leading '*' and later ones are appended after a '*'.
                    returnSeatFareList = returnSeats[i] + "," + returnBaseFares[i] + "," + returnTaxes[i] + "," + seatTotal;
                } else {
                    returnSeatFareList = returnSeatFareList + "*" + returnSeats[i] + "," + returnBaseFares[i] + ","
                            + returnTaxes[i] + "," + seatTotal;
                }
            }
            // The onward list is built the same way after the return one, from the onward leg's
            // strings.
            String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
            String[] onwardBaseFares = onwardJourney.getSeatBaseFares().substring(1).split(",");
            String[] onwardTaxes = onwardJourney.getSeatServiceTaxes().substring(1).split(",");
            for (int i = 0; i < onwardSeats.length; i++) {
                double seatTotal = Double.valueOf(onwardBaseFares[i]) + Double.valueOf(onwardTaxes[i]);
                if (i == 0) {
                    onwardSeatFareList = onwardSeats[i] + "," + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                } else {
                    onwardSeatFareList = onwardSeatFareList + "*" + onwardSeats[i] + "," + onwardBaseFares[i] + ","
                            + onwardTaxes[i] + "," + seatTotal;
                }
            }
        } else {
            // One-way: return fields get empty or zero values so the coupon and order builders
            // still receive strings and numbers; returnSurchargeValue "0.0" keeps Double.valueOf
            // from throwing when coupon requests are built.
            journeyType = 1;
            onwardRouteId = onwardJourney.getRouteId();
            returnRouteId = 0;
            onwardTripCode = onwardJourney.getTripCode();
            returnTripCode = "";
            onwardCouponRemark = onwardJourney.getBoardingPoint();
            returnSurchargeValue = "0.0";
            returnTicketValue = "0";
            returnCouponRemark = "";
            returnSeatDetails = "";
            onwardSeatDetails = onwardJourney.getSeatFareDetails();
            // Chained assignment: the net fare and the total both start as the parsed total fare.
            onwardNetFare = onwardTotalAmount = Double.parseDouble(onwardJourney.getTotalFare());
            returnTotalAmount = 0.0;
            returnNetFare = 0.0;
            onwardDateParts = bookingSession.getOnwardJourneyDate().split("-");
            onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
            returnJourneyDate = "";
            totalPayable = Double.parseDouble(onwardJourney.getTotalFare());
            onwardPassengerCount = onwardJourney.getPassengerCount();
            onwardSurchargeValue = String.valueOf(onwardJourney.getSurcharge());
            onwardTicketValue = String.valueOf(onwardJourney.getTicket());
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare());
            // Same surcharge rule as the return branch with only the onward amount: a non-empty
            // value other than "0" shows the row and is added to the displayed total.
            if (bookingSession.getSurcharge().equals("1")) {
                if (onwardJourney.getSurchargeAmount() != null && !onwardJourney.getSurchargeAmount().equals("")
                        && !onwardJourney.getSurchargeAmount().equals("0")) {
                    surchargeRow.setVisibility(View.VISIBLE);
                    totalSurcharge = Double.parseDouble(onwardJourney.getSurchargeAmount());
                    surchargeLabel.setText("" + totalSurcharge);
                    totalAmountLabel.setText("" + (totalPayable + totalSurcharge));
                } else {
                    totalAmountLabel.setText("" + totalPayable);
                }
            } else {
                totalAmountLabel.setText("" + totalPayable);
            }
            // One-way rows are built like the return-trip onward rows, except that the gender and
            // ID spinners here get a white background.
            if (passengerDetailsMode == 1) {
                passengerHeaderLabel.setVisibility(View.VISIBLE);
                onwardPassengerContainer.setVisibility(View.VISIBLE);
                onwardPassengerRows = new LinearLayout[onwardJourney.getPassengerCount()];
                onwardIdRows = new LinearLayout[onwardJourney.getPassengerCount()];
                onwardNameInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardIdNumberInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardAgeInputs = new EditText[onwardJourney.getPassengerCount()];
                onwardGenderSpinners = new Spinner[onwardJourney.getPassengerCount()];
                onwardIdTypeSpinners = new Spinner[onwardJourney.getPassengerCount()];
                onwardSeatInputs = new EditText[onwardJourney.getPassengerCount()];
                String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                for (int i = 0; i < onwardJourney.getPassengerCount(); i++) {
                    String[] seatParts = onwardSeats[i].split(",");
                    onwardPassengerRows[i] = new LinearLayout(hostContext);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (i != 0) {
                        params.setMargins(0, 1, 0, 0);
                    }
                    onwardPassengerRows[i].setLayoutParams(params);
                    onwardPassengerRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                    onwardPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardIdRows[i] = new LinearLayout(hostContext);
                    onwardIdRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardNameInputs[i] = new EditText(hostContext);
                    onwardNameInputs[i].setLayoutParams(nameFieldParams);
                    onwardNameInputs[i].setHint("Name");
                    onwardNameInputs[i].setSingleLine(true);
                    onwardNameInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(30)});
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 26) {
                        onwardNameInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        onwardNameInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardNameInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardNameInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    onwardNameInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    if (bookingSession.getRegName().length() > 0 && i == 0) {
                        onwardNameInputs[0].setText(bookingSession.getRegName());
                    }
                    onwardPassengerRows[i].addView(onwardNameInputs[i]);
                    onwardAgeInputs[i] = new EditText(hostContext);
                    onwardAgeInputs[i].setLayoutParams(ageFieldParams);
                    onwardAgeInputs[i].setHint("Age");
                    if (sdk >= 26) {
                        onwardAgeInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        onwardAgeInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardAgeInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardAgeInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    onwardAgeInputs[i].setFilters(new InputFilter[]{digitFilter, new InputFilter.LengthFilter(2)});
                    onwardAgeInputs[i].setInputType(InputType.TYPE_CLASS_NUMBER);
                    onwardAgeInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    onwardPassengerRows[i].addView(onwardAgeInputs[i]);
                    onwardGenderSpinners[i] = new Spinner(hostContext);
                    onwardGenderSpinners[i].setLayoutParams(spinnerFieldParams);
                    onwardGenderSpinners[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    if (sdk >= 17) {
                        onwardGenderSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardGenderSpinners[i].setGravity(Gravity.CENTER);
                    }
                    onwardGenderSpinners[i].setAdapter(genderAdapter);
                    onwardPassengerRows[i].addView(onwardGenderSpinners[i]);
                    if (idProofMode != 0) {
                        onwardIdRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                        onwardIdTypeSpinners[i] = new Spinner(hostContext);
                        onwardIdTypeSpinners[i].setLayoutParams(spinnerFieldParams);
                        onwardIdTypeSpinners[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                        if (sdk >= 17) {
                            onwardIdTypeSpinners[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            onwardIdTypeSpinners[i].setGravity(Gravity.CENTER);
                        }
                        if (idTypeAdapter != null) {
                            onwardIdTypeSpinners[i].setAdapter(idTypeAdapter);
                        }
                        onwardIdRows[i].addView(onwardIdTypeSpinners[i]);
                        onwardIdNumberInputs[i] = new EditText(hostContext);
                        onwardIdNumberInputs[i].setLayoutParams(nameFieldParams);
                        onwardIdNumberInputs[i].setHint("Id Number");
                        onwardIdNumberInputs[i].setSingleLine(true);
                        onwardIdNumberInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(25)});
                        if (sdk >= 26) {
                            onwardIdNumberInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                        }
                        if (sdk >= 17) {
                            onwardIdNumberInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        } else {
                            onwardIdNumberInputs[i].setGravity(Gravity.CENTER);
                        }
                        onwardIdNumberInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                        onwardIdNumberInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                        onwardIdRows[i].addView(onwardIdNumberInputs[i]);
                    }
                    onwardSeatInputs[i] = new EditText(hostContext);
                    onwardSeatInputs[i].setLayoutParams(seatFieldParams);
                    onwardSeatInputs[i].setText(seatParts[0]);
                    onwardSeatInputs[i].setFocusable(false);
                    onwardSeatInputs[i].setLongClickable(false);
                    if (sdk >= 26) {
                        onwardSeatInputs[i].setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    }
                    if (sdk >= 17) {
                        onwardSeatInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardSeatInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardSeatInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
                    onwardSeatInputs[i].setFilters(new InputFilter[]{alphanumericFilter, new InputFilter.LengthFilter(4)});
                    onwardSeatInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    onwardPassengerRows[i].addView(onwardSeatInputs[i]);
                    onwardPassengerContainer.addView(onwardPassengerRows[i]);
                    if (idProofMode != 0) {
                        onwardPassengerContainer.addView(onwardIdRows[i]);
                    }
                }
            }
            String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
            String[] onwardBaseFares = onwardJourney.getSeatBaseFares().substring(1).split(",");
            String[] onwardTaxes = onwardJourney.getSeatServiceTaxes().substring(1).split(",");
            for (int i = 0; i < onwardSeats.length; i++) {
                double seatTotal = Double.valueOf(onwardBaseFares[i]) + Double.valueOf(onwardTaxes[i]);
                if (i == 0) {
                    onwardSeatFareList = onwardSeats[i] + "," + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                } else {
                    onwardSeatFareList = onwardSeatFareList + "*" + onwardSeats[i] + "," + onwardBaseFares[i] + ","
                            + onwardTaxes[i] + "," + seatTotal;
                }
            }
        }
        // The registered contact prefills the fields before the TextWatcher is attached below, so
        // this setText does not start a request by itself.
        mobileInput.setText(bookingSession.getRegPhone());
        emailInput.setText(bookingSession.getRegEmail());
        // Without passenger rows the contact name field is the only name input, so it is made
        // visible.
        if (passengerDetailsMode == 0) {
            nameInput.setVisibility(View.VISIBLE);
        }
        if (bookingSession.getRegName().length() > 0) {
            nameInput.setText(bookingSession.getRegName());
        }
        // When any contact field is still empty and a pass login is stored, all three fields are
        // replaced by the pass contact, including fields that were already filled.
        if ((mobileInput.getText().toString().isEmpty() || emailInput.getText().toString().isEmpty()
                || nameInput.getText().toString().isEmpty()) && bookingSession.isPas()) {
            mobileInput.setText(bookingSession.getPasPhone());
            nameInput.setText(bookingSession.getPasName());
            emailInput.setText(bookingSession.getPasEmail());
        }
        // A 10-character mobile starts the coupon chain right away, but only once a name exists:
        // in passenger mode the first passenger's name, which is copied into the contact name,
        // otherwise the contact name field.
        if (mobileInput.getText().toString() != null && mobileInput.getText().toString().length() > 0
                && mobileInput.getText().toString().length() == 10) {
            boolean nameMissing = false;
            if (passengerDetailsMode == 1) {
                if (onwardNameInputs[0].getText().toString().length() <= 0) {
                    AlertHelper.show(this, getString(StringIds.enter_passenger_name));
                    nameMissing = true;
                } else {
                    nameInput.setText(onwardNameInputs[0].getText().toString());
                }
            } else if (nameInput.getText().toString().length() <= 0) {
                AlertHelper.show(this, getString(StringIds.enter_passenger_name));
                nameMissing = true;
            }
            if (!nameMissing) {
                validateAndFetchCoupon();
            }
        }
        // Moves the cursor to the end of any prefilled name.
        nameInput.setSelection(nameInput.getText().length());
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TermsConditionActivity.class);
                startActivity(intent);
            }
        });
        // Reaching exactly 10 characters hides the keyboard and, when online with a name present,
        // reprices through validateAndFetchCoupon. Every edit that leaves 10 characters fires
        // again, while clearing the field in a failure branch does not.
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 10) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
                    int messageId;
                    // Offline, the name checks are skipped and only the no_internet alert is
                    // shown.
                    if (connectionDetector.isConnected()) {
                        if (passengerDetailsMode == 1) {
                            if (onwardNameInputs[0].getText().toString().length() > 0) {
                                nameInput.setText(onwardNameInputs[0].getText().toString());
                                validateAndFetchCoupon();
                                return;
                            }
                            messageId = StringIds.enter_passenger_name;
                        } else {
                            if (nameInput.getText().toString().length() > 0) {
                                validateAndFetchCoupon();
                                return;
                            }
                            messageId = StringIds.enter_passenger_name;
                        }
                    } else {
                        messageId = StringIds.no_internet;
                    }
                    AlertHelper.show(PaymentSelectionActivityV2.this, getString(messageId));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        // Shows fares straight from the journey objects, not from the coupon-adjusted fields, so
        // it reflects the price before any discount. With the surcharge setting on, each leg's
        // total adds its surcharge amount, which must then parse as a number.
        fareDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookingSession.getReturnTrip() == 2) {
                    String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                    String onwardSeatList = "";
                    // Only the seat labels are kept, joined with '|': entries "1,x" and "2,y" give
                    // "1|2".
                    for (int i = 0; i < onwardSeats.length; i++) {
                        String[] seatParts = onwardSeats[i].split(",");
                        if (i == 0) {
                            onwardSeatList = seatParts[0];
                        } else {
                            onwardSeatList = onwardSeatList + "|" + seatParts[0];
                        }
                    }
                    String[] returnSeats = returnLeg.getSeatDetails().split("\\|");
                    String returnSeatList = "";
                    for (int i = 0; i < returnSeats.length; i++) {
                        String[] seatParts = returnSeats[i].split(",");
                        if (i == 0) {
                            returnSeatList = seatParts[0];
                        } else {
                            returnSeatList = returnSeatList + "|" + seatParts[0];
                        }
                    }
                    StringBuilder onwardBuilder;
                    if (bookingSession.getSurcharge().equals("1")) {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCityName());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCityName());
                        onwardBuilder.append("\nJourney Date: \t");
                        onwardBuilder.append(bookingSession.getOnwardJourneyDate());
                        onwardBuilder.append("\nDeparture Time: \t");
                        onwardBuilder.append(onwardJourney.getDepartureTime());
                        onwardBuilder.append("\nArrival Time: \t");
                        onwardBuilder.append(onwardJourney.getArrivalTime());
                        onwardBuilder.append("\nTotal Passenger: \t");
                        onwardBuilder.append(onwardJourney.getPassengerCount());
                        onwardBuilder.append("\nSeat List: \t");
                        onwardBuilder.append(onwardSeatList);
                        onwardBuilder.append("\nBase Fare: \t");
                        onwardBuilder.append(onwardJourney.getBaseFare());
                        onwardBuilder.append("\nGST: \t");
                        onwardBuilder.append(onwardJourney.getGst());
                        onwardBuilder.append("\nSurcharge: \t");
                        onwardBuilder.append(onwardJourney.getSurchargeAmount());
                        onwardBuilder.append("\nTotal Amount: \t");
                        // Total plus surcharge is computed as doubles, so "450" and "20" print as
                        // 470.0.
                        onwardBuilder.append(Double.parseDouble(onwardJourney.getTotalFare())
                                + Double.parseDouble(onwardJourney.getSurchargeAmount()));
                    } else {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCityName());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCityName());
                        onwardBuilder.append("\nJourney Date: \t");
                        onwardBuilder.append(bookingSession.getOnwardJourneyDate());
                        onwardBuilder.append("\nDeparture Time: \t");
                        onwardBuilder.append(onwardJourney.getDepartureTime());
                        onwardBuilder.append("\nArrival Time: \t");
                        onwardBuilder.append(onwardJourney.getArrivalTime());
                        onwardBuilder.append("\nTotal Passenger: \t");
                        onwardBuilder.append(onwardJourney.getPassengerCount());
                        onwardBuilder.append("\nSeat List: \t");
                        onwardBuilder.append(onwardSeatList);
                        onwardBuilder.append("\nBase Fare: \t");
                        onwardBuilder.append(onwardJourney.getBaseFare());
                        onwardBuilder.append("\nGST: \t");
                        onwardBuilder.append(onwardJourney.getGst());
                        onwardBuilder.append("\nTotal Amount: \t");
                        onwardBuilder.append(onwardJourney.getTotalFare());
                    }
                    String onwardSummary = onwardBuilder.toString();
                    StringBuilder returnBuilder;
                    if (bookingSession.getSurcharge().equals("1")) {
                        returnBuilder = new StringBuilder();
                        returnBuilder.append("\t*Return Journey*\n\n");
                        returnBuilder.append(bookingSession.getToCityName());
                        returnBuilder.append(" To ");
                        returnBuilder.append(bookingSession.getFromCityName());
                        returnBuilder.append("\nJourney Date: \t");
                        returnBuilder.append(bookingSession.getReturnJourneyDate());
                        returnBuilder.append("\nDeparture Time: \t");
                        returnBuilder.append(returnLeg.getDepartureTime());
                        returnBuilder.append("\nArrival Time: \t");
                        returnBuilder.append(returnLeg.getArrivalTime());
                        returnBuilder.append("\nTotal Passenger: \t");
                        returnBuilder.append(returnLeg.getPassengerCount());
                        returnBuilder.append("\nSeat List: \t");
                        returnBuilder.append(returnSeatList);
                        returnBuilder.append("\nBase Fare: \t");
                        returnBuilder.append(returnLeg.getBaseFare());
                        returnBuilder.append("\nGST: \t");
                        returnBuilder.append(returnLeg.getGst());
                        returnBuilder.append("\nSurcharge: \t");
                        returnBuilder.append(returnLeg.getSurchargeAmount());
                        returnBuilder.append("\nTotal Amount: \t");
                        returnBuilder.append(Double.parseDouble(returnLeg.getTotalFare())
                                + Double.parseDouble(returnLeg.getSurchargeAmount()));
                    } else {
                        returnBuilder = new StringBuilder();
                        returnBuilder.append("\t*Return Journey*\n\n");
                        returnBuilder.append(bookingSession.getToCityName());
                        returnBuilder.append(" To ");
                        returnBuilder.append(bookingSession.getFromCityName());
                        returnBuilder.append("\nJourney Date: \t");
                        returnBuilder.append(bookingSession.getReturnJourneyDate());
                        returnBuilder.append("\nDeparture Time: \t");
                        returnBuilder.append(returnLeg.getDepartureTime());
                        returnBuilder.append("\nArrival Time: \t");
                        returnBuilder.append(returnLeg.getArrivalTime());
                        returnBuilder.append("\nTotal Passenger: \t");
                        returnBuilder.append(returnLeg.getPassengerCount());
                        returnBuilder.append("\nSeat List: \t");
                        returnBuilder.append(returnSeatList);
                        returnBuilder.append("\nBase Fare: \t");
                        returnBuilder.append(returnLeg.getBaseFare());
                        returnBuilder.append("\nGST: \t");
                        returnBuilder.append(returnLeg.getGst());
                        returnBuilder.append("\nTotal Amount: \t");
                        returnBuilder.append(returnLeg.getTotalFare());
                    }
                    String returnSummary = returnBuilder.toString();
                    try {
                        final Dialog dialog = new Dialog(PaymentSelectionActivityV2.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(LayoutIds.dialog_fare_details);
                        TextView messageView = (TextView) dialog.findViewById(ViewIds.dialog_message_text);
                        View closeView = (TextView) dialog.findViewById(ViewIds.dialog_close_button);
                        // Return trips show both summaries separated by a blank line.
                        messageView.setText(onwardSummary + "\n\n" + returnSummary);
                        closeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The dialog is not shown on a finishing activity; any exception while
                        // building it is printed and swallowed.
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                    String onwardSeatList = "";
                    for (int i = 0; i < onwardSeats.length; i++) {
                        String[] seatParts = onwardSeats[i].split(",");
                        if (i == 0) {
                            onwardSeatList = seatParts[0];
                        } else {
                            onwardSeatList = onwardSeatList + "|" + seatParts[0];
                        }
                    }
                    StringBuilder onwardBuilder;
                    if (bookingSession.getSurcharge().equals("1")) {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCityName());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCityName());
                        onwardBuilder.append("\nJourney Date: \t");
                        onwardBuilder.append(bookingSession.getOnwardJourneyDate());
                        onwardBuilder.append("\nDeparture Time: \t");
                        onwardBuilder.append(onwardJourney.getDepartureTime());
                        onwardBuilder.append("\nArrival Time: \t");
                        onwardBuilder.append(onwardJourney.getArrivalTime());
                        onwardBuilder.append("\nTotal Passenger: \t");
                        onwardBuilder.append(onwardJourney.getPassengerCount());
                        onwardBuilder.append("\nSeat List: \t");
                        onwardBuilder.append(onwardSeatList);
                        onwardBuilder.append("\nBase Fare: \t");
                        onwardBuilder.append(onwardJourney.getBaseFare());
                        onwardBuilder.append("\nGST: \t");
                        onwardBuilder.append(onwardJourney.getGst());
                        onwardBuilder.append("\nSurcharge: \t");
                        onwardBuilder.append(onwardJourney.getSurchargeAmount());
                        onwardBuilder.append("\nTotal Amount: \t");
                        onwardBuilder.append(Double.parseDouble(onwardJourney.getTotalFare())
                                + Double.parseDouble(onwardJourney.getSurchargeAmount()));
                    } else {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCityName());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCityName());
                        onwardBuilder.append("\nJourney Date: \t");
                        onwardBuilder.append(bookingSession.getOnwardJourneyDate());
                        onwardBuilder.append("\nDeparture Time: \t");
                        onwardBuilder.append(onwardJourney.getDepartureTime());
                        onwardBuilder.append("\nArrival Time: \t");
                        onwardBuilder.append(onwardJourney.getArrivalTime());
                        onwardBuilder.append("\nTotal Passenger: \t");
                        onwardBuilder.append(onwardJourney.getPassengerCount());
                        onwardBuilder.append("\nSeat List: \t");
                        onwardBuilder.append(onwardSeatList);
                        onwardBuilder.append("\nBase Fare: \t");
                        onwardBuilder.append(onwardJourney.getBaseFare());
                        onwardBuilder.append("\nGST: \t");
                        onwardBuilder.append(onwardJourney.getGst());
                        onwardBuilder.append("\nTotal Amount: \t");
                        onwardBuilder.append(onwardJourney.getTotalFare());
                    }
                    String onwardSummary = onwardBuilder.toString();
                    try {
                        final Dialog dialog = new Dialog(PaymentSelectionActivityV2.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(LayoutIds.dialog_fare_details);
                        TextView messageView = (TextView) dialog.findViewById(ViewIds.dialog_message_text);
                        View closeView = (TextView) dialog.findViewById(ViewIds.dialog_close_button);
                        messageView.setText(onwardSummary);
                        closeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.cancel();
                            }
                        });
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Drops the return leg: after confirmation it sets the session's return-trip value to 0
        // and restarts this activity, so onCreate rebuilds everything as one-way.
        removeReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupDialog.setContentView(LayoutIds.dialog_confirm);
                popupDialog.setCancelable(false);
                ((TextView) popupDialog.findViewById(ViewIds.txt_dialog_message))
                        .setText(getResources().getString(StringIds.change_journey_message));
                View yesButton = (Button) popupDialog.findViewById(ViewIds.btn_dialog_yes);
                View noButton = (Button) popupDialog.findViewById(ViewIds.btn_dialog_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDialog.cancel();
                        bookingSession.setReturnTrip(0);
                        Intent intent = new Intent(getApplicationContext(), PaymentSelectionActivityV2.class);
                        startActivity(intent);
                        finish();
                        try {
                            NavigationHelper.animateForward(PaymentSelectionActivityV2.this);
                        } catch (Exception ignored) {
                        }
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDialog.cancel();
                    }
                });
                popupDialog.show();
            }
        });
        // Only reveals the coupon field and Apply button; nothing is sent until Apply is tapped.
        haveCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponInput.setVisibility(View.VISIBLE);
                applyCouponButton.setVisibility(View.VISIBLE);
                haveCouponButton.setVisibility(View.GONE);
                couponTitleLabel.setText(StringIds.coupon_title);
                couponInput.requestFocus();
            }
        });
        // Checks, in order, that a coupon is typed, that mobile or e-mail is present, that each of
        // them is present, a ten-digit mobile, the e-mail pattern and connectivity; the first
        // failure is reported. On success it prices with ApplyDiscountCoupon directly.
        applyCouponButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameInput.getText().toString().length() <= 0) {
                    confirmPassKey = bookingSession.getRegName();
                } else {
                    confirmPassKey = nameInput.getText().toString();
                }
                if (mobileInput.getText().toString().length() <= 0) {
                    contactMobile = bookingSession.getRegPhone();
                } else {
                    contactMobile = mobileInput.getText().toString();
                }
                if (emailInput.getText().toString().length() <= 0) {
                    contactEmail = bookingSession.getRegEmail();
                } else {
                    contactEmail = emailInput.getText().toString();
                }
                int messageId;
                // Each check picks a message id, and the single alert at the end shows the first
                // one that failed.
                if (couponInput.getText().toString().trim().length() <= 0) {
                    messageId = StringIds.enter_coupon_code;
                } else if (mobileInput.getText().toString().length() <= 0
                        && emailInput.getText().toString().length() <= 0) {
                    messageId = StringIds.enter_mobile_or_email;
                } else if (emailInput.getText().toString().length() <= 0) {
                    messageId = StringIds.enter_email_for_coupon;
                } else if (mobileInput.getText().toString().length() <= 0) {
                    messageId = StringIds.enter_mobile_for_coupon;
                } else if (!mobileInput.getText().toString().matches("^[0-9]{10}$")) {
                    messageId = StringIds.invalid_mobile_number;
                } else {
                    if (emailInput.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        if (!connectionDetector.isConnected()) {
                            AlertHelper.show(PaymentSelectionActivityV2.this, getString(StringIds.no_internet));
                            return;
                        }
                        payButton.setEnabled(false);
                        // discountNoticeFlag 1 makes the reply show the coupon message, and
                        // confirmPending 0 keeps that reply from opening the Pay Now dialog.
                        discountNoticeFlag = 1;
                        confirmPending = 0;
                        try {
                            progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(StringIds.please_wait));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (Exception ignored) {
                        }
                        appliedCouponCode = couponInput.getText().toString().trim();
                        bookingTask = new ApiCallTask("ApplyDiscountCoupon", PaymentSelectionActivityV2.this);
                        bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"ApplyDiscountCoupon",
                                        apiClient.buildApplyDiscountCouponRequest(sessionUserId, appliedCouponCode,
                                                emailInput.getText().toString(), onwardRouteId, returnRouteId,
                                                bookingMode, mobileInput.getText().toString(),
                                                onwardPassengerCount, onwardNetFare, onwardTripCode,
                                                returnTripCode, alternateMobile, returnPassengerCount,
                                                returnNetFare, "", "", onwardSeatDetails, returnSeatDetails,
                                                Double.valueOf(onwardSurchargeValue),
                                                Double.valueOf(returnSurchargeValue), onwardTicketValue,
                                                returnTicketValue)});
                        return;
                    }
                    messageId = StringIds.invalid_email_address;
                }
                AlertHelper.show(PaymentSelectionActivityV2.this, getString(messageId));
            }
        });
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore repeated taps within one second
                try {
                    // elapsedRealtime counts from boot and is unaffected by wall-clock changes, so
                    // the one-second window cannot be skipped by a clock adjustment.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                } catch (Exception ignored) {
                }
                // Flag 5 must be "1"; otherwise the tap opens DisabledActivity.
                if (settingFlags != null && settingFlags.length > 5 && settingFlags[5].trim().equals("1")) {
                    int messageId;
                    // The labelled blocks act as early exits: break validation jumps to the alert
                    // that shows messageId, break passengersValid skips to rebuilding the seat
                    // strings, and an empty name, through a plain break or break onwardLoop,
                    // reaches the enter_passenger_names alert.
                    validation:
                    {
                        if (connectionDetector.isConnected()) {
                            if (passengerDetailsMode == 1) {
                                passengersValid:
                                {
                                    // On a return trip the onward rows are checked first, then the
                                    // return rows; the first failing field stops both loops.
                                    if (bookingSession.getReturnTrip() == 2) {
                                        int i = 0;
                                        onwardLoop:
                                        while (true) {
                                            if (i >= onwardJourney.getPassengerCount()) {
                                                for (int j = 0; j < returnLeg.getPassengerCount(); j++) {
                                                    // An empty return name leaves both loops through
                                                    // onwardLoop and shows enter_passenger_names.
                                                    if (returnNameInputs[j].getText().toString().trim().length() <= 0) {
                                                        break onwardLoop;
                                                    }
                                                    // Return ages are checked only for presence before
                                                    // their text is joined.
                                                    if (returnAgeInputs[j].getText().toString().trim().length() <= 0) {
                                                        messageId = StringIds.enter_passenger_age;
                                                        break validation;
                                                    }
                                                    // In mode 1 a spinner position of 0 or less counts
                                                    // as no ID type chosen.
                                                    if (idProofMode == 1 && returnIdTypeSpinners[j].getSelectedItemPosition() <= 0) {
                                                        messageId = StringIds.select_id_type;
                                                        break validation;
                                                    }
                                                    if (idProofMode == 1 && TextUtils.isEmpty(returnIdNumberInputs[j].getText())) {
                                                        messageId = StringIds.enter_id_number;
                                                        break validation;
                                                    }
                                                    // Row 0 starts the comma-joined strings and later
                                                    // rows append, so names "A" and "B" give "A,B"; in
                                                    // ID mode 0 continue skips the ID fields for that
                                                    // row.
                                                    if (j == 0) {
                                                        returnPassengerAges = returnAgeInputs[j].getText().toString();
                                                        returnPassengerNames = returnNameInputs[j].getText().toString();
                                                        if (idProofMode == 0) {
                                                            continue;
                                                        }
                                                        // The selected position indexes idTypeValues, so the
                                                        // value sent is the one stored at the same position
                                                        // as the visible name.
                                                        returnIdTypes = (String) idTypeValues.get(returnIdTypeSpinners[j]
                                                                .getSelectedItemPosition());
                                                        returnIdNumbers = returnIdNumberInputs[j].getText().toString().trim();
                                                    } else {
                                                        returnPassengerAges = returnPassengerAges + "," + returnAgeInputs[j].getText().toString();
                                                        returnPassengerNames = returnPassengerNames + "," + returnNameInputs[j].getText().toString();
                                                        if (idProofMode == 0) {
                                                            continue;
                                                        }
                                                        returnIdTypes = returnIdTypes + ","
                                                                + (String) idTypeValues.get(returnIdTypeSpinners[j]
                                                                .getSelectedItemPosition());
                                                        returnIdNumbers = returnIdNumbers + ","
                                                                + returnIdNumberInputs[j].getText().toString().trim();
                                                    }
                                                }
                                                // All return rows passed, so control goes to
                                                // rebuilding the seat strings.
                                                break passengersValid;
                                            }
                                            // A blank onward name ends the loop with a plain break
                                            // and reaches the enter_passenger_names alert.
                                            if (onwardNameInputs[i].getText().toString().trim().length() <= 0) {
                                                break;
                                            }
                                            if (onwardAgeInputs[i].getText().toString().trim().length() <= 0) {
                                                messageId = StringIds.enter_passenger_age;
                                                break validation;
                                            }
                                            if (idProofMode == 1 && onwardIdTypeSpinners[i].getSelectedItemPosition() <= 0) {
                                                messageId = StringIds.select_id_type;
                                                break validation;
                                            }
                                            if (idProofMode == 1 && TextUtils.isEmpty(onwardIdNumberInputs[i].getText())) {
                                                messageId = StringIds.enter_id_number;
                                                break validation;
                                            }
                                            if (i == 0) {
                                                onwardAges = onwardAgeInputs[i].getText().toString();
                                                onwardNames = onwardNameInputs[i].getText().toString();
                                                if (idProofMode != 0) {
                                                    onwardIdTypes = (String) idTypeValues.get(onwardIdTypeSpinners[i]
                                                            .getSelectedItemPosition());
                                                    onwardIdNumbers = onwardIdNumberInputs[i].getText().toString().trim();
                                                }
                                            } else {
                                                onwardAges = onwardAges + "," + onwardAgeInputs[i].getText().toString();
                                                onwardNames = onwardNames + "," + onwardNameInputs[i].getText().toString();
                                                if (idProofMode != 0) {
                                                    onwardIdTypes = onwardIdTypes + ","
                                                            + (String) idTypeValues.get(onwardIdTypeSpinners[i]
                                                            .getSelectedItemPosition());
                                                    onwardIdNumbers = onwardIdNumbers + ","
                                                            + onwardIdNumberInputs[i].getText().toString().trim();
                                                }
                                            }
                                            i++;
                                        }
                                    } else {
                                        int i = 0;
                                        // One-way loop: the same checks as above plus a parsed age
                                        // above 0, so "0" or "00" gives invalid_passenger_age.
                                        while (true) {
                                            if (i >= onwardJourney.getPassengerCount()) {
                                                break passengersValid;
                                            }
                                            if (onwardNameInputs[i].getText().toString().trim().length() <= 0) {
                                                break;
                                            }
                                            if (TextUtils.isEmpty(onwardAgeInputs[i].getText().toString().trim())) {
                                                messageId = StringIds.enter_passenger_age;
                                                break validation;
                                            }
                                            // The digit filter means parseInt sees at most two
                                            // digits.
                                            if (Integer.parseInt(onwardAgeInputs[i].getText().toString().trim()) <= 0) {
                                                messageId = StringIds.invalid_passenger_age;
                                                break validation;
                                            }
                                            if (idProofMode == 1 && onwardIdTypeSpinners[i].getSelectedItemPosition() <= 0) {
                                                messageId = StringIds.select_id_type;
                                                break validation;
                                            }
                                            if (idProofMode == 1 && TextUtils.isEmpty(onwardIdNumberInputs[i].getText())) {
                                                messageId = StringIds.enter_id_number;
                                                break validation;
                                            }
                                            if (i == 0) {
                                                onwardAges = onwardAgeInputs[i].getText().toString();
                                                onwardNames = onwardNameInputs[i].getText().toString();
                                                if (idProofMode != 0) {
                                                    onwardIdTypes = (String) idTypeValues.get(onwardIdTypeSpinners[i]
                                                            .getSelectedItemPosition());
                                                    onwardIdNumbers = onwardIdNumberInputs[i].getText().toString().trim();
                                                }
                                            } else {
                                                onwardAges = onwardAges + "," + onwardAgeInputs[i].getText().toString();
                                                onwardNames = onwardNames + "," + onwardNameInputs[i].getText().toString();
                                                if (idProofMode != 0) {
                                                    onwardIdTypes = onwardIdTypes + ","
                                                            + (String) idTypeValues.get(onwardIdTypeSpinners[i]
                                                            .getSelectedItemPosition());
                                                    onwardIdNumbers = onwardIdNumbers + ","
                                                            + onwardIdNumberInputs[i].getText().toString().trim();
                                                }
                                            }
                                            i++;
                                        }
                                    }
                                    // Reached only through an empty name, since every other
                                    // failure breaks out of validation directly.
                                    messageId = StringIds.enter_passenger_names;
                                    break validation;
                                }
                                // After validation the seat strings are rebuilt with the chosen
                                // genders: details are "seat,gender,base,tax,total" joined by '#',
                                // the seat list is "seat,gender" joined by '|', genders are
                                // comma-joined. Seats 1 and 2 as Male and Female at 400 plus 20
                                // give "1,M,400,20,420.0#2,F,400,20,420.0", "1,M|2,F" and "M,F".
                                onwardSeatDetails = "";
                                returnSeatDetails = "";
                                onwardSeatList = "";
                                returnSeatList = "";
                                onwardGenders = "";
                                returnGenders = "";
                                if (bookingSession.getReturnTrip() == 2) {
                                    String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                                    String[] onwardBaseFares = onwardJourney.getSeatBaseFares().substring(1).split(",");
                                    String[] onwardTaxes = onwardJourney.getSeatServiceTaxes().substring(1).split(",");
                                    for (int i = 0; i < onwardSeats.length; i++) {
                                        double seatTotal = Double.valueOf(onwardBaseFares[i]) + Double.valueOf(onwardTaxes[i]);
                                        String[] seatParts = onwardSeats[i].split(",");
                                        String gender;
                                        // Only the exact text "Male" maps to M; any other
                                        // selection becomes F.
                                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                                            gender = "M";
                                        } else {
                                            gender = "F";
                                        }
                                        if (i == 0) {
                                            onwardSeatDetails = seatParts[0] + "," + gender + "," + onwardBaseFares[i] + ","
                                                    + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatList = seatParts[0] + "," + gender;
                                            onwardGenders = gender;
                                        } else {
                                            onwardSeatDetails = onwardSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatList = onwardSeatList + "|" + seatParts[0] + "," + gender;
                                            onwardGenders = onwardGenders + "," + gender;
                                        }
                                    }
                                    // Return seats use the return leg's own seat, fare and tax
                                    // lists, indexed by the return passenger count.
                                    String[] returnSeats = returnLeg.getSeatDetails().split("\\|");
                                    String[] returnBaseFares = returnLeg.getSeatBaseFares().substring(1).split(",");
                                    String[] returnTaxes = returnLeg.getSeatServiceTaxes().substring(1).split(",");
                                    for (int i = 0; i < returnLeg.getPassengerCount(); i++) {
                                        double seatTotal = Double.valueOf(returnBaseFares[i]) + Double.valueOf(returnTaxes[i]);
                                        String gender;
                                        if (returnGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                                            gender = "M";
                                        } else {
                                            gender = "F";
                                        }
                                        String[] seatParts = returnSeats[i].split(",");
                                        if (i == 0) {
                                            returnSeatDetails = seatParts[0] + "," + gender + "," + returnBaseFares[i] + ","
                                                    + returnTaxes[i] + "," + seatTotal;
                                            returnSeatList = seatParts[0] + "," + gender;
                                            returnGenders = gender;
                                        } else {
                                            returnSeatDetails = returnSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + returnBaseFares[i] + "," + returnTaxes[i] + "," + seatTotal;
                                            returnSeatList = returnSeatList + "|" + seatParts[0] + "," + gender;
                                            returnGenders = returnGenders + "," + gender;
                                        }
                                    }
                                } else {
                                    returnSeatDetails = "";
                                    String[] onwardSeats = onwardJourney.getSeatDetails().split("\\|");
                                    String[] onwardBaseFares = onwardJourney.getSeatBaseFares().substring(1).split(",");
                                    String[] onwardTaxes = onwardJourney.getSeatServiceTaxes().substring(1).split(",");
                                    for (int i = 0; i < onwardJourney.getPassengerCount(); i++) {
                                        double seatTotal = Double.valueOf(onwardBaseFares[i]) + Double.valueOf(onwardTaxes[i]);
                                        String[] seatParts = onwardSeats[i].split(",");
                                        String gender;
                                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                                            gender = "M";
                                        } else {
                                            gender = "F";
                                        }
                                        if (i == 0) {
                                            onwardSeatDetails = seatParts[0] + "," + gender + "," + onwardBaseFares[i] + ","
                                                    + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatList = seatParts[0] + "," + gender;
                                            onwardGenders = gender;
                                        } else {
                                            onwardSeatDetails = onwardSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatList = onwardSeatList + "|" + seatParts[0] + "," + gender;
                                            onwardGenders = onwardGenders + "," + gender;
                                        }
                                    }
                                }
                            }
                            // Contact checks run for every booking, in passenger mode too, after
                            // the seat strings are rebuilt.
                            int contactMessageId;
                            if (nameInput.getText().toString().length() > 0
                                    && mobileInput.getText().toString().length() > 0
                                    && emailInput.getText().toString().length() > 0) {
                                if (!emailInput.getText().toString()
                                        .matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
                                    emailInput.setError(getString(StringIds.invalid_email_address));
                                    return;
                                }
                                if (!mobileInput.getText().toString().matches("^[0-9]{10}$")) {
                                    mobileInput.setError(getString(StringIds.invalid_mobile_number));
                                    return;
                                }
                                // Setting confirmPending to 1 before repricing is what makes the
                                // coming ApplyDiscountCoupon reply open the Pay Now dialog; pay
                                // stays disabled until that reply.
                                if (agreeCheckBox.isChecked()) {
                                    confirmPending = 1;
                                    payButton.setEnabled(false);
                                    if (couponInput.getText().toString().trim().length() > 0) {
                                        appliedCouponCode = couponInput.getText().toString().trim();
                                    } else {
                                        appliedCouponCode = defaultCouponCode;
                                    }
                                    validateAndFetchCoupon();
                                    return;
                                }
                                contactMessageId = StringIds.accept_terms;
                            } else {
                                contactMessageId = StringIds.fill_contact_details;
                            }
                            // Missing contact fields or an unchecked terms box end here with an
                            // alert and no request.
                            AlertHelper.show(PaymentSelectionActivityV2.this, getString(contactMessageId));
                            return;
                        }
                        messageId = StringIds.no_internet;
                    }
                    AlertHelper.show(PaymentSelectionActivityV2.this, getString(messageId));
                    return;
                }
                Intent intent = new Intent(PaymentSelectionActivityV2.this, DisabledActivity.class);
                startActivity(intent);
            }
        });
        // Abandons the booking after confirmation: clears the return-trip setting and opens
        // NavigationDrawerActivity in a cleared new task, so this screen and the ones behind it
        // are removed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                popupDialog.setContentView(LayoutIds.dialog_confirm);
                popupDialog.setCancelable(false);
                ((TextView) popupDialog.findViewById(ViewIds.txt_dialog_message))
                        .setText(getResources().getString(StringIds.cancel_booking_message));
                View yesButton = (Button) popupDialog.findViewById(ViewIds.btn_dialog_yes);
                View noButton = (Button) popupDialog.findViewById(ViewIds.btn_dialog_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDialog.cancel();
                        bookingSession.setReturnTrip(0);
                        Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popupDialog.cancel();
                    }
                });
                popupDialog.show();
            }
        });
    }

    /**
     * Cancels only the latest request; a cancelled task's reply never reaches handleApiResponse.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bookingTask != null) {
            bookingTask.cancel(true);
            bookingTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redirects when the app has been disabled
        if (settingFlags != null && settingFlags.length > 1 && settingFlags[1].trim().equals("0")) {
            startActivity(new Intent(getApplicationContext(), DisabledActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelled only when the screen is finishing; a screen that is only stopped still gets
        // the reply and closes its progress dialog.
        if (isFinishing() && bookingTask != null) {
            bookingTask.cancel(true);
            bookingTask = null;
        }
    }


    /**
     * Single entry point for every reply, chosen by the action label. Each branch first parses the
     * XML into fields with one of the parse methods, then reads those fields to update the screen,
     * chain the next request or open the next screen, so the parse call must stay before the
     * reads. An empty reply for any action is handled once, up front, as a connection failure.
     */
    private void handleApiResponse(String action, String response) {
        // Both flags are reset so neither the Pay Now dialog nor the coupon notice opens from a
        // later reply.
        if (TextUtils.isEmpty(response)) {
            confirmPending = 0;
            discountNoticeFlag = 0;
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // Coupon failures also clear the mobile, so typing ten characters again through the
            // TextWatcher restarts the chain.
            if (action.equals("FetchDefaultDiscountCoupon") || action.equals("ApplyDiscountCoupon")) {
                mobileInput.setText("");
                mobileInput.setError("Something Went Wrong,Please Re-Enter Mobile No");
                mobileInput.requestFocus();
            }
            // Every action with an empty reply, block and order steps included, opens
            // InternetErrorActivity with a caller name as an extra.
            Intent intent = new Intent(PaymentSelectionActivityV2.this, InternetErrorActivity.class);
            intent.putExtra("caller", "PaymentSelectionActivity");
            startActivity(intent);
            return;
        }

        if (action.equals("FetchDefaultDiscountCoupon")) {
            // parseCouponCode stores the reply's CouponCode in defaultCouponCode, keeping the
            // earlier value when the reply has none.
            parseCouponCode(response, "DefaultDiscountCoupon");
            // A typed coupon wins over the default; with neither, both codes become "" and the
            // next request sends no code.
            if (!TextUtils.isEmpty(couponInput.getText().toString().trim())) {
                couponCode = couponInput.getText().toString();
            } else {
                if (TextUtils.isEmpty(defaultCouponCode)) {
                    defaultCouponCode = couponCode = "";
                } else {
                    couponCode = defaultCouponCode;
                }
            }

            // Seat strings are reset and rebuilt here because the pay button may not have run yet,
            // as on the first automatic request from onCreate.
            onwardSeatDetails = "";
            returnSeatDetails = "";
            onwardSeatList = "";
            returnSeatList = "";

            if (passengerDetailsMode == 1) // Seat details built from the selected genders
            {
                if (bookingSession.getReturnTrip() == 2) {
                    // Uses getSeatList, getBaseFares and getServiceTaxes of the journey objects;
                    // the format produced is the same "seat,gender,base,tax,total" joined by '#'
                    // that the pay button builds.
                    String[] onwardSeats = onwardJourney.getSeatList().split("\\|");
                    String[] onwardFareArray = onwardJourney.getBaseFares().substring(1).split(",");
                    String[] onwardTaxArray = onwardJourney.getServiceTaxes().substring(1).split(",");
                    for (int i = 0; i < onwardSeats.length; i++) {
                        double totalFare = (Double.valueOf(onwardFareArray[i]) + Double.valueOf(onwardTaxArray[i]));
                        String[] seatFields = onwardSeats[i].split(",");
                        String gender = "";
                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        if (i == 0) {
                            onwardSeatDetails = seatFields[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (seatFields[0] + "," + gender);
                        } else {
                            onwardSeatDetails = onwardSeatDetails + "#" + seatFields[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (onwardSeatList + "|" + seatFields[0] + "," + gender);
                        }
                    }

                    String[] returnSeats = returnLeg.getSeatList().split("\\|");
                    String[] returnFareArray = returnLeg.getBaseFares().substring(1).split(",");
                    String[] returnTaxArray = returnLeg.getServiceTaxes().substring(1).split(",");

                    // Return seats follow the return passenger count, so the return seat and fare
                    // lists need that many entries.
                    for (int i = 0; i < returnLeg.getPassengerCount(); i++) {
                        double totalFare = (Double.valueOf(returnFareArray[i]) + Double.valueOf(returnTaxArray[i]));
                        String gender = "";
                        if (returnGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        String[] seatFields = returnSeats[i].split(",");
                        if (i == 0) {
                            returnSeatDetails = seatFields[0] + "," + gender + "," + returnFareArray[i] + "," + returnTaxArray[i] + "," + totalFare;
                            returnSeatList = (seatFields[0] + "," + gender);
                        } else {
                            returnSeatDetails = returnSeatDetails + "#" + seatFields[0] + "," + gender + "," + returnFareArray[i] + "," + returnTaxArray[i] + "," + totalFare;
                            returnSeatList = (returnSeatList + "|" + seatFields[0] + "," + gender);
                        }
                    }
                } else {
                    returnSeatDetails = "";
                    String[] onwardSeats = onwardJourney.getSeatList().split("\\|");
                    String[] onwardFareArray = onwardJourney.getBaseFares().substring(1).split(",");
                    String[] onwardTaxArray = onwardJourney.getServiceTaxes().substring(1).split(",");
                    for (int i = 0; i < onwardJourney.getPassengerCount(); i++) {
                        double totalFare = (Double.valueOf(onwardFareArray[i]) + Double.valueOf(onwardTaxArray[i]));
                        String[] seatFields = onwardSeats[i].split(",");
                        String gender = "";
                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        if (i == 0) {
                            onwardSeatDetails = seatFields[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (seatFields[0] + "," + gender);
                        } else {
                            onwardSeatDetails = onwardSeatDetails + "#" + seatFields[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (onwardSeatList + "|" + seatFields[0] + "," + gender);
                        }
                    }
                }
            } else {
                // Without gender selection, the prebuilt strings from the journey objects are sent
                // as they are, and all passenger names and ages are cleared.
                if (bookingSession.getReturnTrip() == 2) // For Return Trip
                {
                    onwardSeatDetails = onwardJourney.getSeatFareDetails();
                    returnSeatDetails = returnLeg.getSeatFareDetails();
                    onwardSeatList = onwardJourney.getSeatList();
                    returnSeatList = returnLeg.getSeatList();
                    onwardNames = "";
                    returnPassengerNames = "";
                    onwardAges = "";
                    returnPassengerAges = "";
                    // Without gender selection the genders field carries the journey's seat id
                    // string.
                    onwardGenders = onwardJourney.getSeatIds();
                    returnGenders = returnLeg.getSeatIds();
                } else {
                    onwardSeatDetails = onwardJourney.getSeatFareDetails();
                    returnSeatDetails = "";
                    onwardSeatList = onwardJourney.getSeatList();
                    returnSeatList = "";
                    onwardNames = "";
                    returnPassengerNames = "";
                    onwardAges = "";
                    returnPassengerAges = "";
                    onwardGenders = onwardJourney.getSeatIds();
                    returnGenders = "";
                }
            }

            // This chains straight into ApplyDiscountCoupon. onwardSurchargeValue and
            // returnSurchargeValue must be numeric strings, because Double.valueOf throws on null or
            // on other text.
            bookingTask = new ApiCallTask("ApplyDiscountCoupon", this);
            // No new progress dialog is shown here; the one from validateAndFetchCoupon stays up
            // until the ApplyDiscountCoupon reply dismisses it.
            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ApplyDiscountCoupon",
                    apiClient.buildApplyDiscountCouponRequest(
                            sessionUserId, couponCode, emailInput.getText().toString(), onwardRouteId, returnRouteId,
                            bookingMode, mobileInput.getText().toString(), onwardPassengerCount, onwardNetFare, onwardTripCode, returnTripCode,
                            alternateMobile, returnPassengerCount, returnNetFare, "", "",
                            onwardSeatDetails, returnSeatDetails, Double.valueOf(onwardSurchargeValue), Double.valueOf(returnSurchargeValue), onwardTicketValue, returnTicketValue));

        } else if (action.equals("ApplyDiscountCoupon")) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // parseCouponList refills the coupon arrays with one slot per node; if the reply has
            // no matching node, the arrays from the previous reply stay and are read again below.
            parseCouponList(response, "DefaultDiscountCoupon");

            // Totals, discounts and GST are zeroed first, so those of a leg with no node in this
            // reply end at 0; a one-way reply with only a type-1 node leaves the return total 0
            // and totalPayable equal to the onward total.
            totalPayable = 0.0;
            fareAmount = 0.0;
            onwardDiscountAmount = 0.0;
            returnDiscountAmount = 0.0;
            onwardTotalAmount = 0.0;
            returnTotalAmount = 0.0;
            onwardGst = 0.0;
            returnGst = 0.0;
            totalBaseFare = 0.0;

            // Each node is matched to a leg by JourneyType: 1 fills the onward fields, 2 the
            // return fields, other values are skipped, and a later node of the same type
            // overwrites an earlier one. couponCode and paymentType are reset inside the loop, so
            // they end as the default code and the prepaid flag.
            if (couponJourneyTypes != null && couponJourneyTypes.length > 0) {
                for (int i = 0; i < couponJourneyTypes.length; i++) {
                    couponCode = defaultCouponCode;
                    paymentType = defaultPaymentType;
                    bookingCategory = "General";
                    if (couponJourneyTypes[i] == 1) // Onward journey fare
                    {
                        onwardBaseFare = couponBaseFares[i];
                        onwardGst = couponGstAmounts[i];
                        // commissionRate takes TotalStaxWithOutRoundUp and serviceRate
                        // STaxRoundUpAmount; both are forwarded to the order builders as given.
                        commissionRate = couponNetFares[i];
                        onwardTotalAmount = couponTotalAmounts[i];
                        onwardDiscountAmount = couponDiscountAmounts[i];
                        serviceRate = couponTaxDiscounts[i];
                        onwardCouponId = couponIds[i];
                        onwardCouponCode = couponCodes[i];
                        onwardCouponType = couponTypes[i];
                        onwardCouponRemark = couponRemarks[i];

                    } else if (couponJourneyTypes[i] == 2) // Return journey fare
                    {
                        // Return fields mirror the onward ones, taken from the node whose
                        // JourneyType is 2.
                        returnBaseFare = couponBaseFares[i];
                        returnCommissionRate = couponNetFares[i];
                        returnGst = couponGstAmounts[i];
                        returnTotalAmount = couponTotalAmounts[i];
                        returnDiscountAmount = couponDiscountAmounts[i];
                        returnTaxDiscount = couponTaxDiscounts[i];
                        returnCouponId = couponIds[i];
                        returnCouponCode = couponCodes[i];
                        returnCouponType = couponTypes[i];
                        returnCouponRemark = couponRemarks[i];
                    }
                }
            }

            // Worked example: onward 420.0 and return 380.0 give totalPayable 800.0, and discounts
            // 20.0 and 10.0 give totalDiscount 30.0.
            totalPayable = onwardTotalAmount + returnTotalAmount;

            totalDiscount = onwardDiscountAmount + returnDiscountAmount;
            totalDiscount = CommonUtils.roundTwoDecimals(totalDiscount);

            totalGst = onwardGst + returnGst;
            totalGst = CommonUtils.roundTwoDecimals(totalGst);
            totalBaseFare = onwardBaseFare + returnBaseFare;
            // Keeps a copy of the rounded discount for the visibility check below.
            totalDiscountAmount = totalDiscount;

            // This line shows base plus discount, the base before discount: a base of 760.0 with a
            // discount of 40.0 shows 800.0. It appears when a positive base has a discount, or
            // when there is any GST.
            if ((totalBaseFare > 0 && totalDiscountAmount > 0) || totalGst > 0) {
                onwardTitleLabel.setVisibility(View.VISIBLE);
                totalAmountText.setVisibility(View.VISIBLE);
                onwardTitleLabel.setText("Total Amount : ");
                totalAmountText.setText(String.valueOf(totalBaseFare + totalDiscount));
            } else {
                onwardTitleLabel.setVisibility(View.GONE);
                totalAmountText.setVisibility(View.GONE);
            }
            // With the surcharge setting on, the displayed total adds the totalSurcharge computed
            // in onCreate; totalPayable is never changed to include it.
            if (bookingSession.getSurcharge().equals("1")) // Check for surcharge
            {
                totalAmountLabel.setText("" + (totalPayable + totalSurcharge));
            } else {
                totalAmountLabel.setText(String.valueOf(totalPayable));
            }
            if (totalDiscount > 0) {
                discountLabel.setVisibility(View.VISIBLE);
                discountAmountText.setVisibility(View.VISIBLE);
                discountAmountText.setText(String.valueOf(totalDiscount));
            } else {
                discountLabel.setVisibility(View.GONE);
                discountAmountText.setVisibility(View.GONE);
            }

            // A payable of zero or less keeps pay disabled, clears the mobile with an error and
            // drops confirmPending, so no Pay Now dialog can follow.
            if (totalPayable <= 0.0) {
                mobileInput.setError(getString(StringIds.payableAmountError));
                mobileInput.setText("");
                mobileInput.requestFocus();
                confirmPending = 0;
            } else {
                // The only place the pay button is re-enabled after a request disabled it.
                payButton.setEnabled(true);
            }

            if (totalGst > 0.0) {
                gstLabel.setVisibility(View.VISIBLE);
                gstValueText.setVisibility(View.VISIBLE);
                gstValueText.setText(String.valueOf(totalGst));
            } else {
                gstLabel.setVisibility(View.GONE);
                gstValueText.setVisibility(View.GONE);
            }

            // The notice is the CouponMsg of the last coupon node; OK clears discountNoticeFlag,
            // so later replies stay silent until the coupon button is used again.
            if (discountNoticeFlag == 1) {
                try {
                    popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                    popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popupDialog.setContentView(LayoutIds.messageDialog);
                    popupDialog.setCancelable(false);
                    TextView msgTxt = (TextView) popupDialog.findViewById(ViewIds.messageText);
                    msgTxt.setText(discountNotice);

                    Button okButton = (Button) popupDialog.findViewById(ViewIds.positiveButton);
                    okButton.setText("OK");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.cancel();
                            discountNoticeFlag = 0;
                        }
                    });
                    // The message layout has two buttons; the negative one is hidden so only OK
                    // remains.
                    Button hiddenButton = (Button) popupDialog.findViewById(ViewIds.negativeButton);
                    hiddenButton.setVisibility(View.GONE);
                    popupDialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                    popupDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The confirmation dialog opens only when the payable is positive, the pay button is
            // enabled and confirmPending is exactly 1. Cancel and every failure path in this method
            // set confirmPending back to 0.
            if ((totalPayable > 0.0) && (payButton.isEnabled()) && (confirmPending == 1)) {
                // blockIndex goes back to 0 so the first BlockSeatV2 reply after Pay Now fills the
                // onward slot and the second the return slot.
                blockIndex = 0;
                confirmPassKey = nameInput.getText().toString();
                contactMobile = mobileInput.getText().toString();
                // alternateMobile prefers the registered phone and falls back to the typed mobile
                // when none is stored.
                alternateMobile = bookingSession.getRegPhone().equals("") ? mobileInput.getText().toString() : bookingSession.getRegPhone();
                contactEmail = emailInput.getText().toString();

                if (bookingSession.getReturnTrip() == 2) // For Return Trip
                {
                    String displayText;
                    // With a discount, Base Fare shows the value before discount, the base plus
                    // that leg's discount. The surcharge line uses getSurcharge, which must parse
                    // as a number for the total.
                    if (totalDiscount > 0) // if coupon applied
                    {
                        if (bookingSession.getSurcharge().equals("1")) {
                            displayText = "\n\n\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getOnwardJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + onwardDiscountAmount) + "\nGST: \t" + onwardGst
                                    + "\nSurcharge: \t" + onwardJourney.getSurcharge() + "\n" +
                                    "Total Amount: \t" + (onwardTotalAmount + Double.parseDouble(onwardJourney.getSurcharge()));
                        } else {
                            displayText = "\n\n\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getOnwardJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + onwardDiscountAmount) + "\nGST: \t" + onwardGst
                                    + "\n" + "Total Amount: \t" + onwardTotalAmount;
                        }
                    } else {
                        if (bookingSession.getSurcharge().equals("1")) {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getOnwardJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + onwardBaseFare + "\nGST: \t" + onwardGst
                                    + "\nSurcharge: \t" + onwardJourney.getSurcharge() + "\n" +
                                    "Total Amount: \t" + (onwardTotalAmount + Double.parseDouble(onwardJourney.getSurcharge()));
                        } else {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getOnwardJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + onwardBaseFare + "\nGST: \t" + onwardGst
                                    + "\n" + "Total Amount: \t" + onwardTotalAmount;
                        }
                    }

                    // Only the return section carries the trip-wide figures: total discount and
                    // total payable, with totalSurcharge added when the setting is on.
                    String returnDisplayText;
                    if (totalDiscount > 0) {
                        if (bookingSession.getSurcharge().equals("1")) {
                            returnDisplayText = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnJourneyDate()
                                    + "\n" + "Departure Time: \t" + returnLeg.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + returnLeg.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + returnLeg.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + (returnBaseFare + returnDiscountAmount) + "\nGST: \t" + returnGst
                                    + "\nSurcharge: \t" + returnLeg.getSurcharge() + "\n"
                                    + "\nTotal Discount Amount: \t" + totalDiscount
                                    + "\nTotal Amount: \t" + (returnTotalAmount + Double.parseDouble(returnLeg.getSurcharge()))
                                    + "\n\nTotal Payable Amount : \t" + (totalPayable + totalSurcharge);
                        } else {
                            returnDisplayText = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnJourneyDate()
                                    + "\n" + "Departure Time: \t" + returnLeg.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + returnLeg.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + returnLeg.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + (returnBaseFare + returnDiscountAmount) + "\nGST: \t" + returnGst
                                    + "\n" + "Total Amount: \t" + returnTotalAmount + "\n" + "\nTotal Discount Amount: \t"
                                    + totalDiscount
                                    + "\n\nTotal Payable Amount : \t" + totalPayable;
                        }
                    } else {
                        if (bookingSession.getSurcharge().equals("1")) {
                            returnDisplayText = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnJourneyDate()
                                    + "\n" + "Departure Time: \t" + returnLeg.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + returnLeg.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + returnLeg.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + returnBaseFare + "\nGST: \t" + returnGst
                                    + "\nSurcharge: \t" + returnLeg.getSurcharge()
                                    + "\nTotal Amount: \t" + (returnTotalAmount + Double.parseDouble(returnLeg.getSurcharge()))
                                    + "\n\nTotal Payable Amount : \t" + (totalPayable + totalSurcharge);
                        } else {
                            returnDisplayText = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnJourneyDate()
                                    + "\n" + "Departure Time: \t" + returnLeg.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + returnLeg.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + returnLeg.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + returnBaseFare + "\nGST: \t" + returnGst
                                    + "\n" + "Total Amount: \t" + returnTotalAmount
                                    + "\n\nTotal Payable Amount : \t" + totalPayable;
                        }
                    }

                    try {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(PaymentSelectionActivityV2.this);
                        // Pay Now repeats the one-second guard, closes the dialog, checks
                        // connectivity, clears both block statuses and sends one BlockSeatV2 per
                        // leg that has a booking key.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (SystemClock.elapsedRealtime()
                                            - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();
                                } catch (Exception e) {
                                }
                                dialog.cancel();

                                // Offline, the dialog is already closed and only a toast appears;
                                // confirmPending stays 1, so the next coupon reply reopens the
                                // dialog.
                                if (!connectionDetector.isConnected()) {
                                    ToastHelper.show(PaymentSelectionActivityV2.this,
                                            "Check your network connection !");
                                    return;
                                }
                                // Statuses are cleared so values from an earlier attempt cannot
                                // satisfy the checks in the BlockSeatV2 branch.
                                onwardBlockStatus = null;
                                returnBlockStatus = null;
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage(getString(StringIds.loadingMessage));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception e) {
                                }

                                // Both requests run in parallel on the thread pool and bookingTask
                                // keeps only the second. parseBlockStatus fills slots in reply
                                // order, so whichever reply arrives first goes into the onward
                                // slot.
                                if ((onwardJourney.getBookingKey() != null)) {
                                    bookingTask = new ApiCallTask("BlockSeatV2", PaymentSelectionActivityV2.this);
                                    bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "BlockSeatV2",
                                            apiClient.buildBlockSeatRequest(sessionUserId, onwardJourney.getReferenceNumber(),
                                                    nameInput.getText().toString(), "0",
                                                    onwardSeatList,
                                                    emailInput.getText().toString(),
                                                    mobileInput.getText().toString(),
                                                    onwardJourney.getDroppingPointId(),
                                                    totalPayable, onwardJourney.getPassengerCount()));
                                }

                                if ((returnLeg.getBookingKey() != null)) {
                                    bookingTask = new ApiCallTask("BlockSeatV2", PaymentSelectionActivityV2.this);
                                    bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "BlockSeatV2",
                                            apiClient.buildBlockSeatRequest(sessionUserId, returnLeg.getReferenceNumber(),
                                                    nameInput.getText().toString(), "0",
                                                    returnSeatList,
                                                    emailInput.getText().toString(),
                                                    mobileInput.getText().toString(),
                                                    returnLeg.getDroppingPointId(),
                                                    totalPayable, returnLeg.getPassengerCount()));
                                }
                            }
                        };
                        // The dialog shows the onward summary, a blank line, then the return
                        // summary with the totals; it cannot be dismissed by tapping outside.
                        dlg.setMessage(displayText + "\n\n" + returnDisplayText).setCancelable(false).setPositiveButton(
                                "Pay Now", listener);
                        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Resetting confirmPending keeps the confirmation from reopening on
                                // the next coupon response.
                                confirmPending = 0;
                            }
                        });
                        AlertDialog dialog = dlg.create();
                        // The animation is set before show; the button colors are set after show
                        // because the buttons exist only once the dialog has been shown.
                        dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String displayText;
                    // One-way with a discount: Base Fare shows onwardBaseFare plus totalDiscount,
                    // and with the surcharge setting on the total adds getSurcharge parsed as a
                    // number.
                    if (totalDiscount > 0) // One-way journey with coupon applied
                    {
                        if (!bookingSession.getSurcharge().equals("1")) {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                    + bookingSession.getOnwardJourneyDate() + "\n" + "Departure Time: \t"
                                    + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + totalDiscount)
                                    + "\nGST: \t" + onwardGst
                                    + "\nTotal Discount Amount: \t" + totalDiscount
                                    + "\nTotal Amount: \t" + totalPayable;
                        } else {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                    + bookingSession.getOnwardJourneyDate() + "\n" + "Departure Time: \t"
                                    + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + totalDiscount)
                                    + "\nGST: \t" + onwardGst
                                    + "\nSurcharge: \t" + onwardJourney.getSurcharge()
                                    + "\nTotal Discount Amount: \t" + totalDiscount
                                    + "\nTotal Amount: \t" + (totalPayable + Double.parseDouble(onwardJourney.getSurcharge()));
                        }
                    } else if (!bookingSession.getSurcharge().equals("1")) {
                        displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                + bookingSession.getOnwardJourneyDate() + "\n" + "Departure Time: \t"
                                + onwardJourney.getDepartureTime() + "\n"
                                + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                + onwardBaseFare + "\nGST: \t" + onwardGst
                                + "\n" + "Total Amount: \t" + totalPayable;
                    } else {
                        displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                + bookingSession.getOnwardJourneyDate() + "\n" + "Departure Time: \t"
                                + onwardJourney.getDepartureTime() + "\n"
                                + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                + onwardBaseFare + "\nGST: \t" + onwardGst
                                + "\n" + "Surcharge: \t" + onwardJourney.getSurcharge() +
                                "\n" + "Total Amount: \t" + (totalPayable + Double.parseDouble(onwardJourney.getSurcharge()));
                    }

                    try {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(PaymentSelectionActivityV2.this);
                        // Same as the return-trip Pay Now, but sends a single BlockSeatV2 for the
                        // onward leg.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (SystemClock.elapsedRealtime()
                                            - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();
                                } catch (Exception e) {
                                }
                                dialog.cancel();

                                // Offline, only a toast appears; confirmPending stays 1, so the
                                // next coupon reply reopens the dialog.
                                if (!connectionDetector.isConnected()) {
                                    ToastHelper.show(PaymentSelectionActivityV2.this, getString(StringIds.networkErrorMessage));
                                    return;
                                }

                                onwardBlockStatus = null;
                                returnBlockStatus = null;

                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage("Loading...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception e) {
                                }

                                if ((onwardJourney.getBookingKey() != null)) {
                                    bookingTask = new ApiCallTask("BlockSeatV2", PaymentSelectionActivityV2.this);
                                    bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "BlockSeatV2",
                                            apiClient.buildBlockSeatRequest(sessionUserId, onwardJourney.getReferenceNumber(),
                                                    nameInput.getText().toString(), "0",
                                                    onwardSeatList,
                                                    emailInput.getText().toString(),
                                                    mobileInput.getText().toString(),
                                                    onwardJourney.getDroppingPointId(),
                                                    totalPayable, onwardJourney.getPassengerCount()));
                                }
                            }
                        };
                        dlg.setMessage(displayText).setCancelable(false).setPositiveButton(
                                "Pay Now", listener);
                        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Resetting confirmPending keeps the dialog from reopening on the
                                // next coupon reply.
                                confirmPending = 0;
                            }
                        });
                        AlertDialog dialog = dlg.create();
                        dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else if (action.equals("BlockSeatV2")) {
            // parseBlockStatus writes this reply into the slot chosen by blockIndex and then
            // advances it, so below blockIndex is 1 after the first reply and 2 after the second.
            parseBlockStatus(response, "ITSBlockSeatV2");

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // blockSeatResponse holds the Status text of the latest reply that had one; while it
            // is null nothing further happens.
            if (blockSeatResponse != null) {
                // Contact fields are copied again so any order sent below uses the values on
                // screen now.
                confirmPassKey = nameInput.getText().toString();
                contactMobile = mobileInput.getText().toString();
                alternateMobile = bookingSession.getRegPhone().equals("") ? mobileInput.getText().toString() : bookingSession.getRegPhone();
                contactEmail = emailInput.getText().toString();

                // Return trip trace: the first reply with BlockID "7" fills the onward slot and
                // leaves the return result null, so this branch returns and waits. The second
                // reply with BlockID "9" fills the return slot and sets blockIndex to 2, so the
                // checks pass and the order or pass booking is sent.
                if (bookingSession.getReturnTrip() == 2) // For Return Journey
                {
                    // A dialog with blockSeatMessage is shown when onward has a non-empty result
                    // and status "0" while returnBlockStatus is still null. confirmPending is reset,
                    // so the confirmation will not reopen until it is set to 1 again.
                    if ((onwardBlockResult != null) && (onwardBlockResult.length() > 0)
                            && (onwardBlockStatus != null) && (onwardBlockStatus.length() > 0)
                            && onwardBlockStatus.equals("0") && (returnBlockStatus == null)) {
                        confirmPending = 0;
                        if (onwardBlockStatus.equals("0")) {
                            blockSeatResponse = onwardBlockResult;
                        }
                        popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        popupDialog.setContentView(LayoutIds.messageDialog);
                        popupDialog.setCancelable(false);
                        TextView msgTxt = (TextView) popupDialog.findViewById(ViewIds.messageText);
                        msgTxt.setText(blockSeatMessage);
                        Button hiddenButton = (Button) popupDialog.findViewById(ViewIds.negativeButton);
                        hiddenButton.setVisibility(View.GONE);
                        Button okButton = (Button) popupDialog.findViewById(ViewIds.positiveButton);
                        okButton.setText("OK");
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupDialog.cancel();
                            }
                        });
                    } else {
                        // An empty return result means the second reply has not arrived yet; the
                        // handler leaves and waits for it.
                        if (returnBlockResult == null || returnBlockResult.length() <= 0) {
                            return;
                        }
                        // Leaves silently when the return status has not been filled in yet, or
                        // when the onward status is missing or "0". In none of these cases is a
                        // dialog or an order request made.
                        if (returnBlockStatus == null || returnBlockStatus.length() <= 0 || onwardBlockStatus == null
                                || onwardBlockStatus.equals("0")) {
                            return;
                        }
                        // After the check just above, this passes whenever the return BlockID is
                        // not "0".
                        if (!returnBlockStatus.equals("0") || onwardBlockStatus.equals("0")) {
                            // The order is inserted once both block seat responses have arrived
                            if (blockIndex == 2) {
                                // A confirmed pass books both legs through bookReturnWithPass;
                                // otherwise Insert_Order sends both legs with coupon pricing.
                                if (otpConfirmed) {
                                    bookReturnWithPass();
                                    return;
                                }
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage(getString(StringIds.bookingInProgress));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception e) {
                                }
                                // The reply arrives in the Insert_Order branch, which opens
                                // payment when it carries an order number and URL.
                                bookingTask = new ApiCallTask("Insert_Order", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        "Insert_Order",
                                        apiClient.buildReturnInsertOrderRequest(sessionUserId, couponCode, paymentType, emailInput.getText().toString(), mobileInput.getText().toString(), nameInput.getText().toString(), totalPayable, totalDiscount, mobileInput.getText().toString(),
                                                String.valueOf(totalSurcharge), onwardAges, onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"), onwardBaseFare, onwardCouponId, onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), onwardJourney.getDepartureTime(),
                                                onwardDiscountAmount, onwardSeatDetails, onwardJourney.getBoardingPointId(), onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"), onwardJourney.getBoardingTime(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), onwardCouponRemark, onwardJourney.getTripCode(),
                                                (onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0]), onwardJourney.getRouteName().replaceAll("&", "&amp;"), onwardNetFare, onwardTotalAmount, onwardNames, onwardJourney.getDroppingPointId(), onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"), onwardJourney.getDroppingTime(),
                                                onwardJourney.getReferenceNumber(), onwardCouponType, onwardJourney.getRouteId(), onwardJourney.getArrangementId(), onwardJourney.getRouteTimeId(), commissionRate, serviceRate, onwardJourney.getSeatTypes(), onwardGenders, onwardJourney.getBookingKey(), onwardSeatList, onwardGst, onwardCouponCode, onwardSurchargeValue, onwardTicketValue, bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                                                onwardJourney.getSurcharge(), bookingSession.getToCityId(), bookingSession.getToCityName(), onwardJourney.getPassengerCount(), Double.parseDouble(onwardJourney.getCommissionAmount()), onwardJourney.getCommissionType(), Double.parseDouble(onwardJourney.getServiceChargeAmount()), onwardJourney.getServiceChargeType(),
                                                Double.parseDouble(onwardJourney.getConvenienceFeeAmount()), onwardJourney.getConvenienceFeeType(), onwardIdTypes, onwardIdNumbers,
                                                returnPassengerAges, returnLeg.getOperatorId(), returnLeg.getOperatorName().replaceAll("&", "&amp;"), returnBaseFare, returnCouponId, returnLeg.getBusTypeId(), returnLeg.getBusTypeName().replaceAll("&", "&amp;"), returnLeg.getDepartureTime(), returnDiscountAmount, returnSeatDetails, returnLeg.getBoardingPointId(),
                                                returnLeg.getBoardingPointName().replaceAll("&", "&amp;"), returnLeg.getBoardingTime(), bookingSession.getToCityId(), bookingSession.getToCityName(), returnCouponRemark, returnLeg.getTripCode(), (returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0]), returnLeg.getRouteName().replaceAll("&", "&amp;"),
                                                returnNetFare, returnTotalAmount, returnPassengerNames, returnLeg.getDroppingPointId(), returnLeg.getDroppingPointName().replaceAll("&", "&amp;"), returnLeg.getDroppingTime(), returnLeg.getReferenceNumber(), returnCouponType, returnLeg.getRouteId(), returnLeg.getArrangementId(), returnLeg.getRouteTimeId(), returnCommissionRate, returnTaxDiscount,
                                                returnLeg.getSeatTypes(), returnGenders, returnLeg.getBookingKey(), returnSeatList, returnGst, returnCouponCode, returnSurchargeValue, returnTicketValue, bookingSession.getToCityName() + " To " + bookingSession.getFromCityName(), returnLeg.getSurcharge(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), returnLeg.getPassengerCount(),
                                                Double.parseDouble(returnLeg.getCommissionAmount()), returnLeg.getCommissionType(), Double.parseDouble(returnLeg.getServiceChargeAmount()), returnLeg.getServiceChargeType(), Double.parseDouble(returnLeg.getConvenienceFeeAmount()), returnLeg.getConvenienceFeeType(), returnIdTypes, returnIdNumbers));
                            }
                            // Any blockIndex other than 2 ends here without a request.
                            return;
                        }

                        // Reached only when returnBlockStatus is "0". The user sees
                        // blockSeatMessage and confirmPending is reset.
                        confirmPending = 0;
                        if (returnBlockStatus.equals("0")) {
                            blockSeatResponse = returnBlockResult;
                        }
                        popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        popupDialog.setContentView(LayoutIds.messageDialog);
                        popupDialog.setCancelable(false);
                        TextView msgTxt = (TextView) popupDialog.findViewById(ViewIds.messageText);
                        msgTxt.setText(blockSeatMessage);
                        Button hiddenButton = (Button) popupDialog.findViewById(ViewIds.negativeButton);
                        hiddenButton.setVisibility(View.GONE);
                        Button okButton = (Button) popupDialog.findViewById(ViewIds.positiveButton);
                        okButton.setText("OK");
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupDialog.cancel();
                            }
                        });
                    }

                } else // For Onward Journey
                {
                    // One-way: the reply must carry both a Status and a BlockID; otherwise nothing
                    // further happens and the progress dialog is already gone.
                    if (onwardBlockResult == null || onwardBlockResult.length() <= 0) {
                        return;
                    }
                    if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0) {
                        return;
                    }

                    // A BlockID other than "0" means the seats are held: a confirmed pass goes to
                    // bookOnwardWithPass, anything else to Insert_Order, while "0" falls through
                    // to the message dialog.
                    if (!onwardBlockStatus.equals("0")) {
                        if (otpConfirmed) {
                            bookOnwardWithPass();
                            return;
                        }
                        try {
                            progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(StringIds.bookingInProgress));
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        } catch (Exception e) {
                        }
                        bookingTask = new ApiCallTask("Insert_Order", PaymentSelectionActivityV2.this);
                        bookingTask.executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR,
                                "Insert_Order",
                                apiClient.buildInsertOrderRequest(
                                        sessionUserId, couponCode, paymentType, emailInput.getText().toString(), mobileInput.getText().toString(),
                                        nameInput.getText().toString(), totalPayable, totalDiscount, mobileInput.getText().toString(), String.valueOf(totalSurcharge),
                                        onwardAges, onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"),
                                        onwardBaseFare, onwardCouponId, onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), onwardJourney.getDepartureTime(), totalDiscount, onwardSeatDetails, onwardJourney.getBoardingPointId(),
                                        onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"), onwardJourney.getBoardingTime(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), onwardCouponRemark, onwardJourney.getTripCode(),
                                        (onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0]), onwardJourney.getRouteName().replaceAll("&", "&amp;"), onwardNetFare, onwardTotalAmount, onwardNames, onwardJourney.getDroppingPointId(), onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"), onwardJourney.getDroppingTime(),
                                        onwardJourney.getReferenceNumber(), onwardCouponType, onwardJourney.getRouteId(), onwardJourney.getArrangementId(), onwardJourney.getRouteTimeId(), commissionRate, serviceRate, onwardJourney.getSeatTypes(), onwardGenders, onwardJourney.getBookingKey(), onwardSeatList, onwardGst, onwardCouponCode, onwardSurchargeValue, onwardTicketValue,
                                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(), onwardJourney.getSurcharge(), bookingSession.getToCityId(), bookingSession.getToCityName(), onwardJourney.getPassengerCount(), Double.parseDouble(onwardJourney.getCommissionAmount()),
                                        onwardJourney.getCommissionType(), Double.parseDouble(onwardJourney.getServiceChargeAmount()), onwardJourney.getServiceChargeType(), Double.parseDouble(onwardJourney.getConvenienceFeeAmount()), onwardJourney.getConvenienceFeeType(), onwardIdTypes, onwardIdNumbers));
                        return;
                    }

                    // Refused block: confirmPending is reset and the server Message is shown.
                    confirmPending = 0;
                    blockSeatResponse = onwardBlockResult;
                    popupDialog = new Dialog(PaymentSelectionActivityV2.this);
                    popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    popupDialog.setContentView(LayoutIds.messageDialog);
                    popupDialog.setCancelable(false);
                    TextView msgTxt = (TextView) popupDialog.findViewById(ViewIds.messageText);
                    msgTxt.setText(blockSeatMessage);
                    Button hiddenButton = (Button) popupDialog.findViewById(ViewIds.negativeButton);
                    hiddenButton.setVisibility(View.GONE);
                    Button okButton = (Button) popupDialog.findViewById(ViewIds.positiveButton);
                    okButton.setText("OK");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupDialog.cancel();
                        }
                    });

                    try {
                        if (popupDialog != null && popupDialog.isShowing()) {
                            popupDialog.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Every path that reaches this line has just built a fresh popupDialog. Paths that
                // started a request or had nothing to show returned earlier, so the dialog shown
                // here is always the block-seat message.
                popupDialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                popupDialog.show();
            }
        } else if (action.equals("Insert_Order")) {
            parsePaymentResponse(response, "Insert_Order");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // An order number of "0" or empty means no order, whatever the URL.
            if (ecommerceOrderId != null && !ecommerceOrderId.equals("0") && ecommerceOrderId.length() > 0) {
                if (redirectUrl != null && redirectUrl.length() > 0) {
                    try {
                        // A guest session is logged in in the background with the Password value
                        // from the order reply; the MyBookingLogin branch stores the result if
                        // this activity still exists then.
                        if (!bookingSession.isLoggedIn()) {
                            bookingTask = new ApiCallTask("MyBookingLogin", this);
                            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "MyBookingLogin", apiClient.buildMyBookingLogin(sessionUserId, emailInput.getText().toString().trim(), loginKey));
                        }

                        // The order number joined with a fixed suffix is hashed by md5 into 32 hex
                        // characters and passed as ORDER_ID, with the plain number in
                        // EcommerceOrderId.
                        String orderid = md5(ecommerceOrderId + "|126");
                        // Saves the typed contact through savePasLogin with false as its first
                        // argument, and sets the two static indices of
                        // DroppingBoardingSelectionActivity back to 0 before leaving.
                        bookingSession.savePasLogin(false, nameInput.getText().toString(), mobileInput.getText().toString(), emailInput.getText().toString());
                        DroppingBoardingSelectionActivity.droppingIndex = 0;
                        DroppingBoardingSelectionActivity.boardingIndex = 0;
                        Intent i = new Intent(getApplicationContext(), PayCCAvenueActivity.class);
                        i.putExtra("RedirectURL", redirectUrl);
                        i.putExtra("ORDER_ID", orderid);
                        i.putExtra("EcommerceOrderId", ecommerceOrderId);
                        // Amounts go as strings and seat counts as ints; the return extras are
                        // added only when the session marks a return trip.
                        i.putExtra("IsReturnTrip", bookingSession.getReturnTrip());

                        if (bookingSession.getReturnTrip() == 2) {
                            // Onward Journey
                            i.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardTotalAmount));
                            i.putExtra("OnwardTotalSeat", onwardJourney.getPassengerCount());
                            i.putExtra("OnwardProduct", onwardJourney.getSourceCityName() + " To " + onwardJourney.getDestinationCityName());
                            i.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                            i.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));
                            // Return Journey
                            i.putExtra("ReturnTotalPayableAmount", String.valueOf(returnTotalAmount));
                            i.putExtra("ReturnTotalSeat", returnLeg.getPassengerCount());
                            i.putExtra("ReturnProduct", returnLeg.getSourceCityName() + " To " + returnLeg.getDestinationCityName());
                            i.putExtra("ReturnCategory", String.valueOf(returnLeg.getBusTypeId()));
                            i.putExtra("ReturnProductSKU", String.valueOf(returnLeg.getRouteId()) + " - " + String.valueOf(returnLeg.getRouteTimeId()));
                        } else {
                            // Onward Journey
                            i.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardTotalAmount));
                            i.putExtra("OnwardTotalSeat", onwardJourney.getPassengerCount());
                            i.putExtra("OnwardProduct", onwardJourney.getSourceCityName() + " To " + onwardJourney.getDestinationCityName());
                            i.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                            i.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));
                        }
                        // This activity is not finished here, unlike on the pass paths, so going
                        // back from payment returns to it.
                        startActivity(i);
                        NavigationHelper.animateForward(this);
                    } catch (Exception e) {
                    }
                } else {
                    // Without a gateway URL, confirmPending is dropped and orderErrorMessage is
                    // shown, or a fallback text when it is empty.
                    confirmPending = 0;
                    if (TextUtils.isEmpty(orderErrorMessage)) {
                        orderErrorMessage = "Unable to fetch server response !!!";
                    }
                    AlertDialog msg = new AlertDialog.Builder(PaymentSelectionActivityV2.this).setMessage(orderErrorMessage).setTitle(getString(StringIds.alertTitle)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();
                    msg.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                    msg.show();
                    msg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                }

            } else {
                // No usable order id: confirmPending is reset and orderErrorMessage is shown exactly
                // as parsed.
                confirmPending = 0;
                AlertDialog msg = new AlertDialog.Builder(PaymentSelectionActivityV2.this).setMessage(orderErrorMessage).setTitle(getString(StringIds.alertTitle)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
                msg.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                msg.show();
                msg.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(ColorIds.dialogButtonText));
            }

        } else if (action.equals("Insert_ConfirmPassBooking")) {
            try {
                // The dismiss call sits in a try, so a missing or detached dialog does not stop
                // the reply from being handled.
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // The pass booking reply is read from the Insert_Order_Card node, not the action name.
            parseOrderResponse(response, "Insert_Order_Card");

            if (confirmPassStatus == 1 && confirmPassOrderId != null && confirmPassOrderId.length() > 0) {
                String orderid = md5(confirmPassOrderId + "|126");
                try {
                    Intent i = new Intent(PaymentSelectionActivityV2.this, PayCCAvenueActivity.class);
                    i.putExtra("ORDER_ID", orderid);
                    i.putExtra("RedirectURL", gatewayUrl);
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentSelectionActivityV2.this);
                builder.setTitle("Booking");
                if ((confirmPassMessage != null) && (confirmPassMessage.length() > 0)) {
                    builder.setMessage(confirmPassMessage);
                } else {
                    builder.setMessage("Try Again !");
                }
                builder.setCancelable(false);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                };
                builder.setPositiveButton("OK", listener);
                AlertDialog dialogs = builder.create();
                dialogs.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                dialogs.show();
                dialogs.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(ColorIds.dialogButtonText));
            }
        } else if (action.equals("GetCardCustomerResendOTP")) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // The toast shows resendOtpMessage, which keeps its earlier value when the reply has
            // no StatusMessage.
            parseResponseMessage(response, "ResendOTP");
            Toast.makeText(PaymentSelectionActivityV2.this, "" + resendOtpMessage, Toast.LENGTH_LONG).show();
        } else if (action.equals("B2C_CheckValidConfirmPass")) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            parseCardResponse(response, "CheckValidConfirmPass");
            // Only 0 is treated as invalid here; the confirmation step later accepts only 1.
            if (passValid == 0) {
                try {
                    otpInput.requestFocus();
                    if (passStatusMessage != null && passStatusMessage.length() > 0) {
                        otpInput.setError(passStatusMessage);
                    } else {
                        otpInput.setError(getString(StringIds.invalidPassError));
                    }
                } catch (Exception e) {
                }
                return;
            }
            confirmInput.requestFocus();
            otpActionButton.setText(getString(StringIds.otpButtonText));
            otpActionButton.setEnabled(true);
        } else if (action.equals("B2C_ConfirmPassBookingV2")) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            parseOrderResponse(response, "ConfirmPassBooking");

            if (confirmPassStatus != 1 || confirmPassOrderId == null || confirmPassOrderId.length() <= 0) {
                String message = confirmPassMessage != null && confirmPassMessage.length() > 0 ? confirmPassMessage : "Try Again !";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            String orderid = md5(confirmPassOrderId + "|126");
            try {
                Intent i = new Intent(PaymentSelectionActivityV2.this, PayCCAvenueActivity.class);
                i.putExtra("ORDER_ID", orderid);
                i.putExtra("RedirectURL", gatewayUrl);
                startActivity(i);
                finish();
            } catch (Exception e) {
            }
        } else if (action.equals("MyBookingLogin")) {
            // The login reply is parsed twice, once for customer details and once for the status,
            // and both parses must finish before the check below.
            parseCustomerDetails(response, "LoginDetails");
            parseStatusResponse(response, "StatusMessage");

            // Status "1" with a positive customer id stores the session as registered and logged
            // in with the returned key.
            if (loginStatus.equals("1") && customerId > 0) {
                bookingSession.saveRegistration(true, loginName, loginMobile, loginEmail);
                bookingSession.setUserId(customerId);
                bookingSession.setUserPassword(loginKey);
                bookingSession.setLoggedIn(Boolean.TRUE);
            }
        }
    }

    /**
     * Reads the pass check reply. Each field has its own try, so a missing tag makes item(0) null,
     * the access throws, and that field keeps its previous value; with several matching nodes the
     * last one wins. The OTP action branch clears these fields before sending, so missing tags end
     * up empty.
     */
    public void parseCardResponse(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        // A null document is treated as a reply with no matching nodes, leaving every field as it
        // was.
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                try {
                    Node tagNode = nodeElement.getElementsByTagName("CardNo").item(0);
                    passCardNo = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("CardID").item(0);
                    passCardId = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("OTP").item(0);
                    passOtp = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("IsValid").item(0);
                    // Integer.parseInt throws on empty or non-numeric text, which keeps the
                    // previous passValid rather than resetting it to 0.
                    passValid = Integer.parseInt(tagNode.getTextContent());
                } catch (Exception e) {
                }

                try {
                    Node tagNode = nodeElement.getElementsByTagName("IsPrepaidCard").item(0);
                    // Same rule as IsValid: unparseable text keeps the old defaultPaymentType value.
                    defaultPaymentType = Integer.parseInt(tagNode.getTextContent());
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("BaseFare").item(0);
                    passBaseFare = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("ServiceTax").item(0);
                    passServiceTax = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("RoundUP").item(0);
                    passRoundUp = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("CardPayableAmount").item(0);
                    passPayableAmount = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("CardOriginalAmount").item(0);
                    passOriginalAmount = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("DiscountRechrgeWise").item(0);
                    passRechargeDiscount = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("TotalNetAmount").item(0);
                    passNetAmount = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("StatusMsg").item(0);
                    passStatusMessage = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("CCM_Balance").item(0);
                    ccmBalance = tagNode.getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Reads OrderNo, M_OrderID, PGURL, Status and StatusMessage from the node named by tag; the
     * pass booking methods clear those fields before sending, so a missing tag leaves them empty
     * or 0.
     */
    public void parseOrderResponse(String xml, String tag) {
        Document doc = responseParser.parseDocument(xml);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tag) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);

                try {
                    Node tagNode = nodeElement.getElementsByTagName("OrderNo").item(0);
                    confirmPassOrderId = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("M_OrderID").item(0);
                    merchantOrderId = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("PGURL").item(0);
                    gatewayUrl = tagNode.getTextContent();
                } catch (Exception e) {
                }
                try {
                    // Status must be an integer for the success check; the pass paths accept only
                    // 1.
                    Node tagNode = nodeElement.getElementsByTagName("Status").item(0);
                    // A non-numeric Status leaves confirmPassStatus unchanged, so an old status can
                    // survive a malformed reply.
                    confirmPassStatus = Integer.parseInt(tagNode.getTextContent());
                } catch (Exception e) {
                }
                try {
                    Node tagNode = nodeElement.getElementsByTagName("StatusMessage").item(0);
                    confirmPassMessage = tagNode.getTextContent();
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Checks the e-mail, then sends the FetchDefaultDiscountCoupon request on the thread pool; the
     * reply arrives through handleApiResponse with the same action name.
     */
    public void validateAndFetchCoupon() {
        contactEmail = emailInput.getText().toString();
        contactMobile = mobileInput.getText().toString();
        // alternateMobile is filled from the first mobile seen and left alone afterwards.
        if (alternateMobile == null || alternateMobile.length() <= 0)
            alternateMobile = contactMobile;
        if (contactEmail == null || contactEmail.length() <= 0 || !contactEmail.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            ToastHelper.show(this, getString(StringIds.invalidEmail));
        } else {
            // Pay stays disabled from here until an ApplyDiscountCoupon reply with a positive
            // payable re-enables it.
            payButton.setEnabled(false);
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Loading,Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
            bookingTask = new ApiCallTask("FetchDefaultDiscountCoupon", this);
            // Dates go in the reversed form built in onCreate, with an empty return date and trip
            // code on a one-way trip.
            String requestXml = apiClient.buildFetchDefaultDiscountCoupon(
                    sessionUserId, emailInput.getText().toString(), onwardJourneyDate,
                    mobileInput.getText().toString(), nameInput.getText().toString(),
                    onwardTripCode, returnJourneyDate, returnTripCode, journeyType);
            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"FetchDefaultDiscountCoupon", requestXml});
        }
    }


    /**
     * Stores the CouponCode of the last matching node in defaultCouponCode; a reply without one
     * keeps the previous default.
     */
    public void parseCouponCode(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CouponCode").item(0);
                        defaultCouponCode = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }


    }


    /**
     * Reads BlockID, Status and Message into blockId, blockSeatResponse and blockSeatMessage, then
     * copies the Status text into the result slot and the BlockID into the status slot of the leg
     * chosen by blockIndex.
     */
    public void parseBlockStatus(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("BlockID").item(0);
                        blockId = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("Status").item(0);
                        blockSeatResponse = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("Message").item(0);
                        blockSeatMessage = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    // The first and second block responses are kept apart by call count
                    if (blockIndex == 0) {
                        onwardBlockResult = blockSeatResponse;
                        onwardBlockStatus = blockId;
                    } else if (blockIndex == 1) {
                        returnBlockResult = blockSeatResponse;
                        returnBlockStatus = blockId;
                    }

                }
            }
        }
        // The counter advances on every call, even when the response had no matching node, so a
        // failed first response still shifts the next one into the second slot. From the third
        // call on, only blockId, blockSeatResponse and blockSeatMessage change.
        blockIndex = blockIndex + 1;

    }

    /**
     * Reallocates every coupon array to the node count, so slots from an earlier reply are
     * dropped, and fills slot i from node i. A missing or unparseable tag leaves 0 or null in that
     * slot, while couponId, defaultCouponCode and discountNotice end with the last node's values.
     */
    public void parseCouponList(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;

        if (nodes != null && nodes.getLength() > 0) {
            // Arrays are rebuilt only when at least one node matched; otherwise the previous
            // reply's arrays stay in place.
            couponJourneyTypes = new int[nodes.getLength()];
            couponBaseFares = new double[nodes.getLength()];
            couponNetFares = new double[nodes.getLength()];
            couponGstAmounts = new double[nodes.getLength()];
            couponTotalAmounts = new double[nodes.getLength()];
            couponDiscountAmounts = new double[nodes.getLength()];
            couponTaxDiscounts = new double[nodes.getLength()];
            couponIds = new String[nodes.getLength()];
            couponCodes = new String[nodes.getLength()];
            couponTypes = new String[nodes.getLength()];
            couponRemarks = new String[nodes.getLength()];
            discountStatuses = new int[nodes.getLength()];
            int count = nodes.getLength();

            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("JourneyType").item(0);
                        // JourneyType chooses the leg in handleApiResponse: 1 onward, 2 return; a
                        // slot left at 0 is ignored there.
                        couponJourneyTypes[i] = Integer.parseInt(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CouponId").item(0);
                        couponId = Integer.parseInt(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CouponCode").item(0);
                        // The last node's code becomes defaultCouponCode, which handleApiResponse
                        // then copies into couponCode for the order.
                        defaultCouponCode = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("TotalBaseFare").item(0);
                        couponBaseFares[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("TotalStaxWithOutRoundUp").item(0);
                        couponNetFares[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("TotalStax").item(0);
                        couponGstAmounts[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("Totalpayableamount").item(0);
                        couponTotalAmounts[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("TotalDiscount").item(0);
                        couponDiscountAmounts[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("STaxRoundUpAmount").item(0);
                        couponTaxDiscounts[i] = Double.valueOf(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("BaseFareList").item(0);
                        couponIds[i] = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("ServiceTaxList").item(0);
                        couponCodes[i] = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("RoundUpList").item(0);
                        couponTypes[i] = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CouponMsg").item(0);
                        // Shared across nodes, so the notice shown is the last node's CouponMsg.
                        discountNotice = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("SeatStringPara").item(0);
                        // SeatStringPara becomes the leg's coupon remark, which replaces the
                        // boarding point set in onCreate.
                        couponRemarks[i] = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("DiscountStatus").item(0);
                        discountStatuses[i] = Integer.parseInt(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads OrderNo, PGURL, StatusMessage and Password from the order reply; fields keep their
     * earlier values when a tag is missing, so a second order reply without PGURL still sees the
     * first URL.
     */
    public void parsePaymentResponse(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);

                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("OrderNo").item(0);
                        // OrderNo decides success in the Insert_Order branch; "0" or empty means
                        // no order.
                        ecommerceOrderId = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("PGURL").item(0);
                        redirectUrl = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("StatusMessage").item(0);
                        orderErrorMessage = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("Password").item(0);
                        loginKey = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Reads the customer id, name, e-mail and mobile from the login reply; a non-numeric CustID
     * keeps the previous customerId, which starts at 0 and so fails the login check.
     */
    public void parseCustomerDetails(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);

                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CustID").item(0);
                        // Only a positive id counts as a successful login in handleApiResponse.
                        customerId = Integer.parseInt(tagNode.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CustName").item(0);
                        loginName = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CustEmail").item(0);
                        loginEmail = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("CustMobile").item(0);
                        loginMobile = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Status is kept as text here, unlike confirmPassStatus, so no parse failure can occur for it.
     */
    public void parseStatusResponse(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);

                if (nodeElement != null) {
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("StatusMessage").item(0);
                        statusMessage = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node tagNode = nodeElement.getElementsByTagName("Status").item(0);
                        loginStatus = tagNode.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Keeps the StatusMessage of the last matching node in resendOtpMessage.
     */
    public void parseResponseMessage(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                try {
                    Node tagNode = nodeElement.getElementsByTagName("StatusMessage").item(0);
                    // Each matching node overwrites the message, so the last one is kept.
                    resendOtpMessage = tagNode.getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters for the 16 digest bytes, or null if the MD5 algorithm is unavailable.
     */
    public String md5(String source) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the same text hashes the same only
            // where that charset matches.
            messageDigest.update(source.getBytes());
            byte messageDigestMD5[] = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 gives "ff"; a
                // value below 16, such as 10, gives "a", which the loop pads to "0a".
                String x = Integer.toHexString(((int) messageDigestMD5[i] & 0xFF));
                while (x.length() < 2)
                    x = "0" + x;


                hexString.append(x);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then pass a null ORDER_ID.
        return null;
    }

    /**
     * Finishes without calling super and then plays the back transition; a failure in the
     * transition helper is ignored.
     */
    @Override
    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {
        }
    }
}
