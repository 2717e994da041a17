package com.galnofen.itshktravels.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.ReturnJourney;
import network.ConnectionChecker;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PaymentSelectionActivityV2 extends AppCompatActivity {

    /**
     * Runs one SOAP call off the main thread and hands the reply to handleResponse. It keeps only
     * a weak reference to the activity, so a request still in flight does not keep a closed screen
     * in memory.
     */
    private static class ApiCallTask extends AsyncTask {
        private final WeakReference activityRef;
        /**
         * Passed back unchanged to handleResponse so one callback can tell the calls apart.
         */
        final String action;

        public ApiCallTask(String str, PaymentSelectionActivityV2 paymentSelectionActivityV2) {
            this.action = str;
            this.activityRef = new WeakReference(paymentSelectionActivityV2);
        }

        @Override
        protected Object doInBackground(Object[] objArr) {
            // The caller passes its String[] straight through as the varargs array, so this cast
            // holds. A task started with any other array type fails here with a
            // ClassCastException.
            return fetchResponse((String[]) objArr);
        }

        @Override
        protected void onPostExecute(Object obj) {
            deliverResult((String) obj);
        }

        /**
         * Expects strArr[0] as the SOAP method name and strArr[1] as the request body. When the
         * activity is already gone it returns "" without sending anything.
         */
        protected String fetchResponse(String... strArr) {
            if (this.activityRef.get() != null) {
                return ((PaymentSelectionActivityV2) this.activityRef.get()).responseParser.sendRequest(strArr[0], strArr[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread. If the activity has been collected, the reply is discarded and
         * handleResponse is never called.
         */
        protected void deliverResult(String str) {
            PaymentSelectionActivityV2 paymentSelectionActivityV2 = (PaymentSelectionActivityV2) this.activityRef.get();
            if (paymentSelectionActivityV2 == null) {
                return;
            }
            paymentSelectionActivityV2.handleResponse(this.action, str);
        }
    }

    private String contactName;
    private String blockIdFirst;
    private String bookingCategory;
    private String blockIdSecond;
    private int adultCount;
    private double totalPrice;
    private String nationality;
    private int childCount;
    private String[] monthNames;
    private String transactionId;
    private int infantCount;
    private String remarkText;
    private double fareAmount;
    private TextView onwardBaseText;
    private int selectedSeatCount;
    private double returnFareAmount;
    private TextView mobileLabel;
    private String customerName;
    private double onwardTotalFare;
    private String fromDate;
    private String customerMobile;
    private Button payButton;
    private double onwardBaseFare;
    private String dateText;
    private String customerEmail;
    private String cardExpiryYear;
    private double returnBaseFare;
    private String statusMessage;
    private int retryCount;
    private double grandBaseFare;
    private String discountCodeText;
    private String gatewayUrl;
    private double netAmount;
    private String merchantOrderId;
    private double returnNetAmount;
    private String countryCodeText;
    private String gatewayRef;
    private int passengerCount;
    private String couponCodeText;
    private LinearLayout topbarLayout;
    private int returnPaxCount;
    private int onwardPassengerCount;
    private int couponApplied;
    private LinearLayout summaryLayout;
    private String bookingNote;
    private int returnPassengerCount;
    private int discountStatus;
    private String payerEmail;
    private Button backButton;
    private String flightNo;
    private ArrayAdapter idTypeAdapter;
    private String blockStatus;
    private Button confirmButton;
    private String returnFlightNo;
    private ArrayAdapter countryAdapter;
    private String baseTotal;
    private Button cancelButton;
    private String onwardPassengerDetails;
    private LinearLayout.LayoutParams fieldParams;
    private String statusText;
    private Button refreshButton;
    private String returnPassengerDetails;
    private LinearLayout.LayoutParams nameFieldParams;
    private String returnCity;
    private EditText couponInput;
    private String onwardPassengerSummary;
    private LinearLayout.LayoutParams ageFieldParams;
    private String returnBankName;
    private EditText lastNameField;
    private String returnPassengerSummary;
    private LinearLayout.LayoutParams buttonParams;
    private EditText emailInput;
    private int[] journeyTypes;
    private String ccmBalance;
    private CheckBox agreeCheckBox;
    private double[] fareList;
    private View dividerView;
    private double[] payableAmounts;
    private LinearLayout childContainer;
    private TextView feeLabel;
    private double[] priceList;
    private TextView couponToggleLabel;
    private Button applyCouponButton;
    private TextView noticeLabel;
    private double[] staxWithoutRoundUps;
    private Button confirmOtpButton;
    private TextView countryLabel;
    private double[] discountList;
    private Button submitButton;
    private TextView amountLabel;
    private double[] returnPassengerFares;
    private LinearLayout[] infoRows;
    private LinearLayout cardRow;
    private TextView nameLabel;
    private String[] baseFareLists;
    private LinearLayout[] detailRows;
    private LinearLayout ageRow;
    private TextView emailLabel;
    private String[] serviceTaxLists;
    private EditText[] dateFields;
    private EditText otpInput;
    private ProgressDialog progressDialog;
    private String[] passengerNames;
    private EditText[] emailFields;
    private EditText passportInput;
    private Bundle extras;
    private String[] seatNumbers;
    private EditText[] phoneFields;
    private int contactRefId;
    private Date bookingDate;
    private int[] discountStatuses;
    private Spinner[] countrySpinners;
    private String contactEmail;
    private SimpleDateFormat dateFormat;
    public double exchangeRate;
    private Spinner[] idTypeSpinners;
    private String contactMobile;
    private String fromDateText;
    public double taxAmount;
    private EditText[] inputFields;
    private String alternatePhone;
    private String toDateText;
    public double serviceRate;
    private LinearLayout[] formRows;
    private String errorMessage;
    private String bookingTimeText;
    public String airlineCode;
    private LinearLayout[] passengerRows;
    private String extraRef;
    private EditText cityField;
    public String discountName;
    private EditText[] nameFields;
    private String paymentStatus;
    private Button dialogOkButton;
    public String airlineText;
    private EditText[] onwardIdFields;
    private TextView dateLabel;
    public double returnExchangeRate;
    private EditText[] addressFields;
    private Button dialogCancelButton;
    public double returnCommissionRate;
    private Spinner[] dayPickers;
    private ApiCallTask bookingTask;
    private Dialog confirmDialog;
    public double commissionRate;
    private Spinner[] monthPickers;
    private List itemList;
    private AppPreferences bookingSession;
    private int cursorIndex;
    public double returnTaxAmount;
    private EditText[] amountFields;
    private List selectedList;
    private BusBookingApi onwardJourney;
    public double returnServiceRate;
    private TextView totalFareLabel;
    private ReturnJourney flightInfo;
    public String returnAirlineCode;
    private TextView baseFareLabel;
    private double availableBalance;
    private String couponCode;
    public String returnDiscountName;
    private TextView discountAmountLabel;
    private String[] departureParts;
    private TextView walletLabel;
    public String returnAirlineText;
    private String[] returnDateParts;
    public double discountRate;
    private String bookingType;
    private String discountCode;
    private String returnBlockIdSecond;
    private ConnectionChecker connectionChecker;
    private String journeyCode;
    private String authCode;
    private String returnBlockIdFirst;
    /**
     * apiClient only builds request bodies. responseParser sends them, from the background thread
     * in ApiCallTask.
     */
    private final SoapRequestBuilder apiClient = new SoapRequestBuilder();
    private final XmlApiClient responseParser = new XmlApiClient();
    private String seatList = "";
    private String cabinCode = "";
    private String onwardServiceFee = "";
    private String returnServiceFee = "";
    private String paymentStatusText = "";
    private String emailAddress = "";
    private String cardToken = "";
    private int couponAppliedValue = 0;
    private int eventCount = 0;
    private double discountAmount = 0.0;
    private double returnDiscountAmount = 0.0;
    private int selectedIndex = 0;
    private String paymentCurrency = "";
    private String returnPaymentCurrency = "";
    private String postCode = "";
    private String returnPostCode = "";
    private final String[] genderOptions = {"Male", "Female"};
    private int currentStep = 0;
    private final Context hostContext = this;
    // Accepts only letters, digits and spaces
    private final InputFilter alphanumericFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Each inserted character is checked. One disallowed character rejects the whole
            // insertion, so pasting "ab-1" adds nothing rather than "ab1". A deletion has start ==
            // end, skips the loop and is always kept. Only ASCII letters count, so accented
            // letters are rejected.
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
            // The same rule for ASCII 0 to 9: typing "12a" in one insertion adds nothing, and
            // deletions always pass.
            for (; start < end; start++) {
                if (!Pattern.compile("[1234567890]").matcher(String.valueOf(source.charAt(start))).matches()) {
                    return "";
                }
            }
            return null;
        }
    };
    private int onwardSeatCount = 0;
    private int returnSeatCount = 0;
    private String paymentMethod = "";
    private String returnPaymentMethod = "";
    private final String activityTag = "PaymentSelection Activity";
    private String cancelText = "";
    private String responseMessage = "";
    private int attemptCount = 0;
    private String otpReference = "";
    private String walletReference = "";
    private int contactMode = 1;
    private String pendingOtp = "";
    private boolean isLoading = false;
    private long lastClickTime = 0;
    private String onwardIdTypeListText = "";
    private String onwardIdNumbersText = "";
    private String returnIdTypesListText = "";
    private String returnIdNumbersText = "";
    private int bookingAttempt = 0;

    /**
     * Sends an onward-only booking. Every value is read from fields and inputs at call time, so
     * bookingSession, onwardJourney and departureParts must already be set. The reply reaches
     * handleResponse with action "Insert_ConfirmPassBooking", or is dropped if the activity is
     * gone by then.
     */
    private void submitBooking() {

        pendingOtp = otpInput.getText().toString();
        contactName = couponInput.getText().toString() + couponInput.getText().toString();
        // Gateway values from any earlier attempt are cleared before the new request goes out.
        gatewayRef = "";
        merchantOrderId = "";
        gatewayUrl = "";
        retryCount = 0;
        cardExpiryYear = "";

        // The dialog is not cancelable, so Back cannot hide it while the request runs. A failure
        // to show it is ignored so that the booking is still sent.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }


        // The task's action and the first array element are both "Insert_ConfirmPassBooking": the
        // element names the SOAP method that sendRequest calls, and the action is what
        // handleResponse receives to route the reply. THREAD_POOL_EXECUTOR runs this alongside
        // other tasks instead of queuing it behind them on the serial default executor. The travel
        // date is rebuilt from departureParts in reverse order, so parts {d, m, y} become "y-m-d",
        // and departureParts needs at least three entries. Free-text fields have "&" turned into
        // "&amp;" because they are embedded in an XML body; text that already holds "&amp;"
        // becomes "&amp;amp;". Every Double.parseDouble here runs on the main thread before the
        // task starts, so empty or non-numeric fare text throws while the progress dialog is
        // already showing.
        bookingTask = new ApiCallTask("Insert_ConfirmPassBooking", this);
        // The task casts its parameters back to String[], so they are passed as one
        bookingTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{
                "Insert_ConfirmPassBooking",
                apiClient.buildInsertConfirmPassBooking(
                        bookingSession.getUserId(),
                        cabinCode,

                        passengerCount,
                        emailInput.getText().toString().trim(),
                        lastNameField.getText().toString().trim(),
                        couponInput.getText().toString(),
                        onwardTotalFare,
                        discountRate,
                        lastNameField.getText().toString().trim(),
                        String.valueOf(totalPrice),
                        paymentCurrency,
                        onwardJourney.getJourneyId(),
                        onwardJourney.getBoardingPointId(),
                        exchangeRate,
                        airlineCode,
                        onwardJourney.getDepartureTime(),
                        onwardJourney.getArrivalTime(),
                        onwardJourney.getCompanyId(),
                        discountRate,
                        onwardPassengerDetails,
                        onwardJourney.getBusType(),
                        onwardJourney.getRemarks().replaceAll("&", "&amp;"),
                        onwardJourney.getSeatNumbers(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        flightNo,
                        onwardJourney.getPaymentMode(),
                        departureParts[2] + "-" + departureParts[1] + "-" + departureParts[0],
                        onwardJourney.getDropPointName().replaceAll("&", "&amp;"),
                        netAmount,
                        fareAmount,
                        postCode,
                        onwardJourney.getBookingStatus(),
                        onwardJourney.getPassengerNames().replaceAll("&", "&amp;"),
                        onwardJourney.getDiscountType(),
                        onwardJourney.getCouponUsed(),
                        airlineText,
                        onwardJourney.getTransactionId(),
                        onwardJourney.getTripNumber(),
                        onwardJourney.getReferenceNo(),
                        commissionRate,
                        serviceRate,
                        onwardJourney.getAgentCode(),
                        paymentMethod,
                        onwardJourney.getCurrency(),
                        onwardPassengerSummary,
                        taxAmount,
                        discountName,
                        blockIdSecond,
                        blockIdFirst,
                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                        onwardJourney.getOperatorCode(),
                        bookingSession.getToCityId(),
                        bookingSession.getToCityName(),
                        onwardJourney.getCustomerType(),
                        Double.parseDouble(onwardJourney.getBaseFareText()),
                        onwardJourney.getSeatType(),
                        Double.parseDouble(onwardJourney.getServiceFeeText()),
                        onwardJourney.getDiscountFare(),
                        Double.parseDouble(onwardJourney.getGrossFareText()),
                        onwardJourney.getTaxText(),
                        String.valueOf(exchangeRate),
                        String.valueOf(serviceRate),
                        String.valueOf(taxAmount),
                        String.valueOf(onwardTotalFare),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(onwardTotalFare),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(onwardJourney.getNetFare()),
                        "",
                        "",
                        "0",
                        onwardIdTypeListText,
                        onwardIdNumbersText)});
    }

    /**
     * Books the onward and return legs in one Insert_ConfirmPassBooking request. On top of what
     * submitBooking needs, flightInfo and returnDateParts must be set, the return fare texts must
     * parse as numbers, and ccmBalance must hold a number because it is parsed before the request
     * is built.
     */
    private void submitBookingWithReturn() {

        // Reset as in submitBooking, so values from a previous attempt are not sent again.
        pendingOtp = otpInput.getText().toString();
        contactName = couponInput.getText().toString() + couponInput.getText().toString();
        gatewayRef = "";
        merchantOrderId = "";
        gatewayUrl = "";
        retryCount = 0;
        cardExpiryYear = "";

        // As in submitBooking, a failure to show the dialog does not stop the request.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Sending info...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {

        }

        if (!(onwardTotalFare > Double.parseDouble(ccmBalance))) {
            String.valueOf(onwardTotalFare);
            String.valueOf(Double.parseDouble(ccmBalance) - onwardTotalFare);
        }


        // The request has the same shape as the onward-only call, with the return-leg values
        // appended after onwardIdNumbersText. returnDateParts is reversed the same way and needs
        // three entries. The return route label puts the destination city first, as "To-city To
        // From-city". The action is the same as for a one-way booking, so handleResponse handles
        // both replies the same way.
        bookingTask = new ApiCallTask("Insert_ConfirmPassBooking", this);
        // The task casts its parameters back to String[], so they are passed as one
        bookingTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{
                "Insert_ConfirmPassBooking",
                apiClient.buildInsertConfirmPassBookingWithReturn(
                        bookingSession.getUserId(),
                        cabinCode,

                        passengerCount,
                        emailInput.getText().toString().trim(),
                        lastNameField.getText().toString().trim(),
                        couponInput.getText().toString(),
                        onwardTotalFare,
                        discountRate,
                        lastNameField.getText().toString().trim(),
                        String.valueOf(totalPrice),
                        paymentCurrency,
                        onwardJourney.getJourneyId(),
                        onwardJourney.getBoardingPointId(),
                        exchangeRate,
                        airlineCode,
                        onwardJourney.getDepartureTime(),
                        onwardJourney.getArrivalTime(),
                        onwardJourney.getCompanyId(),
                        discountRate,
                        onwardPassengerDetails,
                        onwardJourney.getBusType(),
                        onwardJourney.getRemarks().replaceAll("&", "&amp;"),
                        onwardJourney.getSeatNumbers(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        flightNo,
                        onwardJourney.getPaymentMode(),
                        departureParts[2] + "-" + departureParts[1] + "-" + departureParts[0],
                        onwardJourney.getDropPointName().replaceAll("&", "&amp;"),
                        netAmount,
                        fareAmount,
                        postCode,
                        onwardJourney.getBookingStatus(),
                        onwardJourney.getPassengerNames().replaceAll("&", "&amp;"),
                        onwardJourney.getDiscountType(),
                        onwardJourney.getCouponUsed(),
                        airlineText,
                        onwardJourney.getTransactionId(),
                        onwardJourney.getTripNumber(),
                        onwardJourney.getReferenceNo(),
                        commissionRate,
                        serviceRate,
                        onwardJourney.getAgentCode(),
                        paymentMethod,
                        onwardJourney.getCurrency(),
                        onwardPassengerSummary,
                        taxAmount,
                        discountName,
                        blockIdSecond,
                        blockIdFirst,
                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                        onwardJourney.getOperatorCode(),
                        bookingSession.getToCityId(),
                        bookingSession.getToCityName(),
                        onwardJourney.getCustomerType(),
                        Double.parseDouble(onwardJourney.getBaseFareText()),
                        onwardJourney.getSeatType(),
                        Double.parseDouble(onwardJourney.getServiceFeeText()),
                        onwardJourney.getDiscountFare(),
                        Double.parseDouble(onwardJourney.getGrossFareText()),
                        onwardJourney.getTaxText(),
                        String.valueOf(exchangeRate),
                        String.valueOf(serviceRate),
                        String.valueOf(taxAmount),
                        String.valueOf(onwardTotalFare),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(onwardTotalFare),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(onwardJourney.getNetFare()),
                        "",
                        "",
                        "0",
                        onwardIdTypeListText,
                        onwardIdNumbersText,

                        returnPaymentCurrency,
                        flightInfo.getReturnJourneyId(),
                        flightInfo.getReturnBoardingPointId(),
                        returnExchangeRate,
                        returnAirlineCode,
                        flightInfo.getReturnDepartureTime(),
                        flightInfo.getReturnArrivalTime(),
                        flightInfo.getReturnCompanyId(),
                        discountRate,
                        returnPassengerDetails,
                        flightInfo.getReturnBusType(),
                        flightInfo.getReturnRemarks().replaceAll("&", "&amp;"),
                        flightInfo.getReturnSeatNumbers(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        returnFlightNo,
                        flightInfo.getReturnPaymentMode(),
                        returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0],
                        flightInfo.getReturnDropPointName().replaceAll("&", "&amp;"),
                        returnNetAmount,
                        returnFareAmount,
                        returnPostCode,
                        flightInfo.getReturnBookingStatus(),
                        flightInfo.getReturnPassengerNames().replaceAll("&", "&amp;"),
                        flightInfo.getReturnDiscountType(),
                        flightInfo.getReturnCouponUsed(),
                        returnAirlineText,
                        flightInfo.getReturnTransactionId(),
                        flightInfo.getReturnTripNumber(),
                        flightInfo.getReturnReferenceNo(),
                        returnCommissionRate,
                        returnServiceRate,
                        flightInfo.getReturnAgentCode(),
                        returnPaymentMethod,
                        flightInfo.getReturnCurrency(),
                        returnPassengerSummary,
                        this.returnTaxAmount,
                        returnDiscountName,
                        returnBlockIdSecond,
                        returnBlockIdFirst,
                        bookingSession.getToCityName() + " To " + bookingSession.getFromCityName(),
                        flightInfo.getReturnOperatorCode(),
                        bookingSession.getFromCityId(),
                        bookingSession.getFromCityName(),
                        flightInfo.getReturnCustomerType(),
                        Double.parseDouble(flightInfo.getReturnBaseFareText()),
                        flightInfo.getReturnSeatType(),
                        Double.parseDouble(flightInfo.getReturnServiceFeeText()),
                        flightInfo.getReturnDiscountFare(),
                        Double.parseDouble(flightInfo.getReturnGrossFareText()),
                        flightInfo.getReturnTaxText(),
                        String.valueOf(returnExchangeRate),
                        String.valueOf(returnServiceRate),
                        String.valueOf(this.returnTaxAmount),
                        String.valueOf(onwardTotalFare),
                        ccmBalance,
                        "1",
                        "123",
                        "1",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(onwardTotalFare),
                        bookingSession.getPassWalletId(),
                        otpInput.getText().toString(),
                        "0",
                        "0",
                        "0",
                        "0",
                        String.valueOf(onwardTotalFare),
                        String.valueOf(flightInfo.getReturnNetFare()),
                        "",
                        "",
                        "0",
                        returnIdTypesListText,
                        returnIdNumbersText)});
    }
}
