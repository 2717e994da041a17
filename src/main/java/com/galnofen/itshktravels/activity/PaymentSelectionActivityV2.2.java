package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.StyleIds;
import resources.ViewIds;

import soap.SoapServiceClient;
import app.soap.XmlApiClient;

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.ReturnJourney;

import helpers.ConnectionChecker;
import helpers.NavigationHelper;
import helpers.ToastHelper;

import app.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

/**
 * Payment step of a booking. It applies coupons, blocks seats, inserts the order and hands the
 * user over to the payment screen. Onward fields hold the first journey and return fields the
 * second when the trip type is 2.
 */
public class PaymentSelectionActivityV2 extends AppCompatActivity {

    private String passengerName;
    private String onwardSurchargeText;
    private String passengerEmail;
    private String onwardDiscount;
    private int onwardJourneyId;
    private double totalSurcharge;
    private String passengerMobile;
    private int passengerCount;
    private String[] seatLabels;
    private double onwardTotalAmount;
    private TextView gstLabel;
    private int bookingId;
    private double returnTotalAmount;
    private TextView gstValueText;
    private double totalPayable;
    private String onwardBlockResult;
    private double totalGst;
    private String returnBlockResult;
    private String blockSeatMessage;
    private String confirmPassMessage;
    private double totalBaseFare;
    private String onwardBlockStatus;
    private int confirmPassStatus;
    private double totalDiscountAmount;
    private String returnBlockStatus;
    private String confirmPassRedirectUrl;
    private double onwardNetAmount;
    private double returnNetAmount;
    private String cityField;
    private String confirmPassOrderId;
    private int paymentType;
    private String cityLabel;
    private int defaultPaymentType;
    private int selectedPaymentOption;
    private Button couponButton;
    private String onwardCouponRemark;
    private Button payButton;
    private String returnCouponRemark;
    private String onwardSeatDetails;
    private String returnSeatDetails;
    private EditText nameInput;
    private String onwardSeatList;
    private EditText mobileInput;
    private String returnSeatList;
    private EditText emailInput;
    private int[] couponJourneyTypes;
    private CheckBox agreeCheckBox;
    private double[] couponBaseFares;
    private View paymentPanel;
    private double[] couponNetFares;
    private TextView payableAmountText;
    private double[] couponGstAmounts;
    private double[] couponTotalAmounts;
    private Button otpButton;
    private TextView totalAmountText;
    private double[] couponDiscountAmounts;
    private TextView discountAmountText;
    private double[] couponTaxDiscounts;
    private LinearLayout[] onwardPassengerRows;
    private TextView totalAmountLabel;
    private String[] couponIds;
    private LinearLayout[] returnPassengerRows;
    private TextView discountLabel;
    private String[] couponCodes;
    private EditText passNumberInput;
    private ProgressDialog progressDialog;
    private String[] couponTypes;
    private EditText otpInput;
    private String[] couponRemarks;
    private int customerId;
    private Date travelDate;
    private int[] seatIndexes;
    private Spinner[] onwardGenderSpinners;
    private String loginName;
    public double onwardBaseFare;
    private String loginMobile;
    public double onwardGst;
    private EditText[] passengerAgeInputs;
    private String loginEmail;
    public double onwardTaxDiscount;
    private LinearLayout[] passengerInfoRows;
    private String loginStatus;
    private String blockSeatResponse;
    public String onwardCouponId;
    private EditText couponCodeInput;
    public String onwardCouponCode;
    private String loginKey;
    public String onwardCouponType;
    public double returnBaseFare;
    public double returnNetFare;
    private Spinner[] returnGenderSpinners;
    private ApiCallTask bookingTask;
    private Dialog returnDate;
    public double onwardNetFare;
    private AppPreferences bookingSession;
    private int bookingMode;
    public double returnGst;
    private List passengerList;
    private BusBookingApi onwardJourney;
    public double returnTaxDiscount;
    private ReturnJourney flightInfo;
    public String returnCouponId;
    private double fareAmount;
    public String returnCouponCode;
    private String[] onwardDateParts;
    public String returnCouponType;
    private String[] returnDateParts;
    public double totalDiscount;
    private String ecommerceOrderId;
    private String discountNotice;
    private String returnDiscount;
    private ConnectionChecker connectionChecker;
    private String travelCategory;
    private String returnSurchargeText;
    private final XmlApiClient apiClient = new XmlApiClient();
    /**
     * Sends each request built by apiClient. ApiCallTask calls it on a background thread.
     */
    private final SoapServiceClient responseParser = new SoapServiceClient();
    private String bookingCode = "";
    private String couponCode = "";
    private String redirectUrl = "";
    private String orderErrorMessage = "";
    private String defaultCouponCode = "";
    private int onwardPassengerCount = 0;
    private int returnPassengerCount = 0;
    private double onwardDiscountAmount = 0.0;
    private double returnDiscountAmount = 0.0;
    /**
     * Compared with 2 before a return-trip order is inserted. It is reset to 0 before each round
     * of block requests.
     */
    private int blockSeatResponseCount = 0;
    private String onwardPickupNote = "";
    private String returnPickupNote = "";
    private String onwardDropNote = "";
    private String returnDropNote = "";
    private int seatDetailMode = 0;
    /**
     * The confirmation dialog opens only while this is 1. Cancel and the failure paths reset it to
     * 0.
     */
    private int errorCount = 0;
    private int discountNoticeFlag = 0;
    private String onwardSeatIds = "";
    private String returnSeatIds = "";
    private int passValidStatus;
    private String passStatusMessage;
    private String resendOtpMessage;
    private boolean payByPass;
    /**
     * Time of the last accepted Pay Now click, used for the 1000 ms debounce.
     */
    private long lastClickTime;
    private String onwardOfferId;
    private String onwardOfferCode;
    private String returnOfferId;
    private String returnOfferCode;


    /**
     * Handles a service response on the main thread and routes it by action. The booking chain
     * runs FetchDefaultDiscountCoupon, then ApplyDiscountCoupon, then BlockSeatV2 once the user
     * confirms, then Insert_Order, and finally the payment screen. The pass and login actions are
     * separate branches.
     */
    private void handleApiResponse(String action, String response) {
        // An empty response from any action lands here. It resets the gating counters, closes the
        // progress dialog and opens InternetErrorActivity. For the two coupon actions it also
        // clears the mobile number and asks the user to type it again.
        if (TextUtils.isEmpty(response)) {
            errorCount = 0;
            discountNoticeFlag = 0;
            try {
                // dismiss can throw when the activity window is already detached. The catch lets
                // the rest of the handling run.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            if (action.equals("FetchDefaultDiscountCoupon") || action.equals("ApplyDiscountCoupon")) {
                mobileInput.setText("");
                mobileInput.setError("Something Went Wrong,Please Re-Enter Mobile No");
                mobileInput.requestFocus();
            }
            Intent intent = new Intent(PaymentSelectionActivityV2.this, InternetErrorActivity.class);
            intent.putExtra("caller", "PaymentSelectionActivity");
            startActivity(intent);
            return;
        }

        // Coupon precedence is the typed code first, then the default code, then "". A typed value
        // that is only spaces counts as empty, but a non-blank typed value is used untrimmed.
        if (action.equals("FetchDefaultDiscountCoupon")) {
            parseCouponCode(response, "DefaultDiscountCoupon");
            if (!TextUtils.isEmpty(couponCodeInput.getText().toString().trim())) {
                couponCode = couponCodeInput.getText().toString();
            } else {
                if (TextUtils.isEmpty(defaultCouponCode)) {
                    defaultCouponCode = couponCode = "";
                } else {
                    couponCode = defaultCouponCode;
                }
            }

            // Seat strings are cleared so nothing from an earlier run is sent with the coupon
            // request.
            onwardSeatDetails = "";
            returnSeatDetails = "";
            onwardSeatList = "";
            returnSeatList = "";

            // The loops below index the seat list, fare list, tax list and gender spinners with
            // the same i. Each one must have at least as many entries as the loop runs, or an
            // ArrayIndexOutOfBoundsException is thrown.
            if (seatDetailMode == 1) // Seat details built from the selected genders
            {
                if (bookingSession.getTripType() == 2) {
                    String[] onwardSeats = onwardJourney.getSeatList().split("\\|");
                    // The first character is dropped before splitting. A value like ",500,600"
                    // gives the entries 500 and 600.
                    String[] onwardFareArray = onwardJourney.getBaseFares().substring(1).split(",");
                    String[] onwardTaxArray = onwardJourney.getServiceTaxes().substring(1).split(",");
                    for (int i = 0; i < onwardSeats.length; i++) {
                        // Base plus tax, for example 500 + 25 gives 525.0. Double.valueOf throws
                        // NumberFormatException on a non-numeric entry.
                        double totalFare = (Double.valueOf(onwardFareArray[i]) + Double.valueOf(onwardTaxArray[i]));
                        // Only the first comma field of each "|"-separated seat entry is kept as
                        // the seat name.
                        String[] arr = onwardSeats[i].split(",");
                        String gender = "";
                        // Any selection other than "Male" is sent as "F".
                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        if (i == 0) {
                            // Details join "seat,gender,fare,tax,total" with "#", and the list
                            // joins "seat,gender" with "|". Two seats give
                            // "A1,M,500,25,525.0#A2,F,500,25,525.0" and "A1,M|A2,F".
                            onwardSeatDetails = arr[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (arr[0] + "," + gender);
                        } else {
                            onwardSeatDetails = onwardSeatDetails + "#" + arr[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (onwardSeatList + "|" + arr[0] + "," + gender);
                        }
                    }

                    String[] returnSeats = flightInfo.getSeatList().split("\\|");
                    String[] returnFareArray = flightInfo.getBaseFares().substring(1).split(",");
                    String[] returnTaxArray = flightInfo.getServiceTaxes().substring(1).split(",");

                    // The return loop is bounded by the return passenger count, while the onward
                    // loop above is bounded by the number of onward seat entries.
                    for (int i = 0; i < flightInfo.getPassengerCount(); i++) {
                        double totalFare = (Double.valueOf(returnFareArray[i]) + Double.valueOf(returnTaxArray[i]));
                        String gender = "";
                        if (returnGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        String[] arr = returnSeats[i].split(",");
                        if (i == 0) {
                            returnSeatDetails = arr[0] + "," + gender + "," + returnFareArray[i] + "," + returnTaxArray[i] + "," + totalFare;
                            returnSeatList = (arr[0] + "," + gender);
                        } else {
                            returnSeatDetails = returnSeatDetails + "#" + arr[0] + "," + gender + "," + returnFareArray[i] + "," + returnTaxArray[i] + "," + totalFare;
                            returnSeatList = (returnSeatList + "|" + arr[0] + "," + gender);
                        }
                    }
                } else {
                    returnSeatDetails = "";
                    String[] onwardSeats = onwardJourney.getSeatList().split("\\|");
                    String[] onwardFareArray = onwardJourney.getBaseFares().substring(1).split(",");
                    String[] onwardTaxArray = onwardJourney.getServiceTaxes().substring(1).split(",");
                    for (int i = 0; i < onwardJourney.getPassengerCount(); i++) {
                        double totalFare = (Double.valueOf(onwardFareArray[i]) + Double.valueOf(onwardTaxArray[i]));
                        String[] arr = onwardSeats[i].split(",");
                        String gender = "";
                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                            gender = "M";
                        } else {
                            gender = "F";
                        }
                        if (i == 0) {
                            onwardSeatDetails = arr[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (arr[0] + "," + gender);
                        } else {
                            onwardSeatDetails = onwardSeatDetails + "#" + arr[0] + "," + gender + "," + onwardFareArray[i] + "," + onwardTaxArray[i] + "," + totalFare;
                            onwardSeatList = (onwardSeatList + "|" + arr[0] + "," + gender);
                        }
                    }
                }
            } else {
                // Without gender selection, the prebuilt strings from the journey objects are sent
                // as they are, and all pickup and drop notes are cleared.
                if (bookingSession.getTripType() == 2) // For Return Trip
                {
                    onwardSeatDetails = onwardJourney.getSeatFareDetails();
                    returnSeatDetails = flightInfo.getSeatFareDetails();
                    onwardSeatList = onwardJourney.getSeatList();
                    returnSeatList = flightInfo.getSeatList();
                    onwardDropNote = "";
                    returnDropNote = "";
                    onwardPickupNote = "";
                    returnPickupNote = "";
                    onwardSeatIds = onwardJourney.getSeatIds();
                    returnSeatIds = flightInfo.getSeatIds();
                } else {
                    onwardSeatDetails = onwardJourney.getSeatFareDetails();
                    returnSeatDetails = "";
                    onwardSeatList = onwardJourney.getSeatList();
                    returnSeatList = "";
                    onwardDropNote = "";
                    returnDropNote = "";
                    onwardPickupNote = "";
                    returnPickupNote = "";
                    onwardSeatIds = onwardJourney.getSeatIds();
                    returnSeatIds = "";
                }
            }

            // This chains straight into ApplyDiscountCoupon. onwardDiscount and returnDiscount
            // must be numeric strings, because Double.valueOf throws on null or on other text.
            bookingTask = new ApiCallTask("ApplyDiscountCoupon", this);
            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ApplyDiscountCoupon",
                    apiClient.buildApplyDiscountCouponRequest(
                            bookingId, couponCode, emailInput.getText().toString(), onwardJourneyId, passengerCount,
                            bookingMode, mobileInput.getText().toString(), onwardPassengerCount, onwardNetAmount, cityField, cityLabel,
                            bookingCode, returnPassengerCount, returnNetAmount, "", "",
                            onwardSeatDetails, returnSeatDetails, Double.valueOf(onwardDiscount), Double.valueOf(returnDiscount), onwardSurchargeText, returnSurchargeText));

        } else if (action.equals("ApplyDiscountCoupon")) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            parseCouponList(response, "DefaultDiscountCoupon");

            // Totals are zeroed first. If the response has no entry for a journey type, that side
            // adds 0 to every sum below.
            totalPayable = 0.0;
            fareAmount = 0.0;
            onwardDiscountAmount = 0.0;
            returnDiscountAmount = 0.0;
            onwardTotalAmount = 0.0;
            returnTotalAmount = 0.0;
            onwardGst = 0.0;
            returnGst = 0.0;
            totalBaseFare = 0.0;

            // The coupon arrays are parallel and indexed by i. Type 1 fills the onward fields and
            // type 2 the return fields; any other type is ignored. When two entries share a type,
            // the later one wins.
            if (couponJourneyTypes != null && couponJourneyTypes.length > 0) {
                for (int i = 0; i < couponJourneyTypes.length; i++) {
                    // These three assignments do not depend on i. Every pass of the loop writes
                    // the same values.
                    couponCode = defaultCouponCode;
                    paymentType = defaultPaymentType;
                    travelCategory = "General";
                    if (couponJourneyTypes[i] == 1) // Onward journey fare
                    {
                        onwardBaseFare = couponBaseFares[i];
                        onwardGst = couponGstAmounts[i];
                        onwardNetFare = couponNetFares[i];
                        onwardTotalAmount = couponTotalAmounts[i];
                        onwardDiscountAmount = couponDiscountAmounts[i];
                        onwardTaxDiscount = couponTaxDiscounts[i];
                        onwardCouponId = couponIds[i];
                        onwardCouponCode = couponCodes[i];
                        onwardCouponType = couponTypes[i];
                        onwardCouponRemark = couponRemarks[i];

                    } else if (couponJourneyTypes[i] == 2) // Return journey fare
                    {
                        returnBaseFare = couponBaseFares[i];
                        returnNetFare = couponNetFares[i];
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

            // For example, an onward total of 1050.0 and a return total of 840.0 give 1890.0. The
            // sum is not passed through roundTwoDecimals, while the discount and GST sums below
            // are.
            totalPayable = onwardTotalAmount + returnTotalAmount;

            totalDiscount = onwardDiscountAmount + returnDiscountAmount;
            totalDiscount = CommonUtils.roundTwoDecimals(totalDiscount);

            totalGst = onwardGst + returnGst;
            totalGst = CommonUtils.roundTwoDecimals(totalGst);
            totalBaseFare = onwardBaseFare + returnBaseFare;
            totalDiscountAmount = totalDiscount;

            // The total row appears when a discount applies to a positive base fare, or when there
            // is any GST at all.
            if ((totalBaseFare > 0 && totalDiscountAmount > 0) || totalGst > 0) {
                totalAmountLabel.setVisibility(View.VISIBLE);
                totalAmountText.setVisibility(View.VISIBLE);
                totalAmountLabel.setText("Total Amount : ");
                // The shown total adds the discount back onto the base fare. For example, base
                // 900.0 with discount 100.0 shows 1000.0.
                totalAmountText.setText(String.valueOf(totalBaseFare + totalDiscount));
            } else {
                totalAmountLabel.setVisibility(View.GONE);
                totalAmountText.setVisibility(View.GONE);
            }
            // With surcharge flag "1" the displayed payable includes totalSurcharge. totalPayable
            // itself never includes it, and the order requests carry the surcharge as a separate
            // value.
            if (bookingSession.getSurchargeFlag().equals("1")) // Check for surcharge
            {
                payableAmountText.setText("" + (totalPayable + totalSurcharge));
            } else {
                payableAmountText.setText(String.valueOf(totalPayable));
            }
            if (totalDiscount > 0) {
                discountLabel.setVisibility(View.VISIBLE);
                discountAmountText.setVisibility(View.VISIBLE);
                discountAmountText.setText(String.valueOf(totalDiscount));
            } else {
                discountLabel.setVisibility(View.GONE);
                discountAmountText.setVisibility(View.GONE);
            }

            // A zero or negative payable clears the mobile field and flags it with an error. Only
            // a positive payable enables the pay button here.
            if (totalPayable <= 0.0) {
                mobileInput.setError(getString(StringIds.payableAmountError));
                mobileInput.setText("");
                mobileInput.requestFocus();
                errorCount = 0;
            } else {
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

            // The discount notice is shown while discountNoticeFlag is 1. OK sets the flag back to
            // 0, and so does the empty-response path.
            if (discountNoticeFlag == 1) {
                try {
                    returnDate = new Dialog(PaymentSelectionActivityV2.this);
                    returnDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    returnDate.setContentView(LayoutIds.messageDialog);
                    returnDate.setCancelable(false);
                    TextView msgTxt = (TextView) returnDate.findViewById(ViewIds.messageText);
                    msgTxt.setText(discountNotice);

                    Button cancel = (Button) returnDate.findViewById(ViewIds.positiveButton);
                    cancel.setText("OK");
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            returnDate.cancel();
                            discountNoticeFlag = 0;
                        }
                    });
                    Button canc = (Button) returnDate.findViewById(ViewIds.negativeButton);
                    canc.setVisibility(View.GONE);
                    returnDate.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                    returnDate.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The confirmation dialog opens only when the payable is positive, the pay button is
            // enabled and errorCount is exactly 1. Cancel and every failure path in this method
            // set errorCount back to 0.
            if ((totalPayable > 0.0) && (payButton.isEnabled()) && (errorCount == 1)) {
                // Resets the counter that the return-trip branch of BlockSeatV2 compares with 2.
                // It is cleared here, before any block request is sent, so only responses from
                // this round can reach that count.
                blockSeatResponseCount = 0;
                passengerName = nameInput.getText().toString();
                passengerMobile = mobileInput.getText().toString();
                // A saved mobile number takes priority. The typed number is used only when the
                // saved value is "".
                bookingCode = bookingSession.getSavedMobile().equals("") ? mobileInput.getText().toString() : bookingSession.getSavedMobile();
                passengerEmail = emailInput.getText().toString();

                if (bookingSession.getTripType() == 2) // For Return Trip
                {
                    String displayText;
                    // With a coupon applied, the base fare is shown with the discount added back.
                    // Surcharge variants add getSurcharge parsed as a double to the total, so it
                    // must be numeric text.
                    if (totalDiscount > 0) // if coupon applied
                    {
                        if (bookingSession.getSurchargeFlag().equals("1")) {
                            displayText = "\n\n\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + onwardDiscountAmount) + "\nGST: \t" + onwardGst
                                    + "\nSurcharge: \t" + onwardJourney.getSurcharge() + "\n" +
                                    "Total Amount: \t" + (onwardTotalAmount + Double.parseDouble(onwardJourney.getSurcharge()));
                        } else {
                            displayText = "\n\n\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + (onwardBaseFare + onwardDiscountAmount) + "\nGST: \t" + onwardGst
                                    + "\n" + "Total Amount: \t" + onwardTotalAmount;
                        }
                    } else {
                        if (bookingSession.getSurchargeFlag().equals("1")) {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + onwardBaseFare + "\nGST: \t" + onwardGst
                                    + "\nSurcharge: \t" + onwardJourney.getSurcharge() + "\n" +
                                    "Total Amount: \t" + (onwardTotalAmount + Double.parseDouble(onwardJourney.getSurcharge()));
                        } else {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t" + bookingSession.getJourneyDate()
                                    + "\n" + "Departure Time: \t" + onwardJourney.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                    + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                    + onwardBaseFare + "\nGST: \t" + onwardGst
                                    + "\n" + "Total Amount: \t" + onwardTotalAmount;
                        }
                    }

                    String displayText1;
                    if (totalDiscount > 0) {
                        if (bookingSession.getSurchargeFlag().equals("1")) {
                            displayText1 = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnDate()
                                    + "\n" + "Departure Time: \t" + flightInfo.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + flightInfo.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + flightInfo.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + (returnBaseFare + returnDiscountAmount) + "\nGST: \t" + returnGst
                                    + "\nSurcharge: \t" + flightInfo.getSurcharge() + "\n"
                                    + "\nTotal Discount Amount: \t" + totalDiscount
                                    + "\nTotal Amount: \t" + (returnTotalAmount + Double.parseDouble(flightInfo.getSurcharge()))
                                    + "\n\nTotal Payable Amount : \t" + (totalPayable + totalSurcharge);
                        } else {
                            displayText1 = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnDate()
                                    + "\n" + "Departure Time: \t" + flightInfo.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + flightInfo.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + flightInfo.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + (returnBaseFare + returnDiscountAmount) + "\nGST: \t" + returnGst
                                    + "\n" + "Total Amount: \t" + returnTotalAmount + "\n" + "\nTotal Discount Amount: \t"
                                    + totalDiscount
                                    + "\n\nTotal Payable Amount : \t" + totalPayable;
                        }
                    } else {
                        if (bookingSession.getSurchargeFlag().equals("1")) {
                            displayText1 = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnDate()
                                    + "\n" + "Departure Time: \t" + flightInfo.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + flightInfo.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + flightInfo.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + returnBaseFare + "\nGST: \t" + returnGst
                                    + "\nSurcharge: \t" + flightInfo.getSurcharge()
                                    + "\nTotal Amount: \t" + (returnTotalAmount + Double.parseDouble(flightInfo.getSurcharge()))
                                    + "\n\nTotal Payable Amount : \t" + (totalPayable + totalSurcharge);
                        } else {
                            displayText1 = "\t*Return Journey*\n\n" + bookingSession.getToCityName() + " To "
                                    + bookingSession.getFromCityName() + "\n" + "Journey Date: \t" + bookingSession.getReturnDate()
                                    + "\n" + "Departure Time: \t" + flightInfo.getDepartureTime() + "\n"
                                    + "Arrival Time: \t" + flightInfo.getArrivalTime() + "\n"
                                    + "Total Passenger: \t" + flightInfo.getPassengerCount() + "\n"
                                    + "Seat List: \t" + returnSeatList + "\n" + "Base Fare: \t"
                                    + returnBaseFare + "\nGST: \t" + returnGst
                                    + "\n" + "Total Amount: \t" + returnTotalAmount
                                    + "\n\nTotal Payable Amount : \t" + totalPayable;
                        }
                    }

                    try {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(PaymentSelectionActivityV2.this);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Clicks that come less than 1000 ms after the last accepted
                                    // click are ignored. Accepted clicks at 5000 ms and 5600 ms
                                    // mean the second is dropped. lastClickTime starts at 0.
                                    if (SystemClock.elapsedRealtime()
                                            - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();
                                } catch (Exception e) {
                                }
                                dialog.cancel();

                                // The network check runs after the dialog has closed. With no
                                // connection nothing is sent and no progress dialog appears.
                                if (!connectionChecker.isConnected()) {
                                    ToastHelper.show(PaymentSelectionActivityV2.this,
                                            "Check your network connection !");
                                    return;
                                }
                                // Both statuses are cleared before the block requests go out. The
                                // BlockSeatV2 branch tests them for null, so a status left over
                                // from an earlier attempt would be read as this round's answer.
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

                                // A block request is sent only when the journey has a non-null
                                // booking key. On a return trip both requests run at the same time
                                // on the thread pool, and their responses can arrive in either
                                // order. bookingTask keeps only the task created last.
                                if ((onwardJourney.getBookingKey() != null)) {
                                    bookingTask = new ApiCallTask("BlockSeatV2", PaymentSelectionActivityV2.this);
                                    bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "BlockSeatV2",
                                            apiClient.buildBlockSeatRequest(bookingId, onwardJourney.getReferenceNumber(),
                                                    nameInput.getText().toString(), "0",
                                                    onwardSeatList,
                                                    emailInput.getText().toString(),
                                                    mobileInput.getText().toString(),
                                                    onwardJourney.getDroppingPointId(),
                                                    totalPayable, onwardJourney.getPassengerCount()));
                                }

                                if ((flightInfo.getBookingKey() != null)) {
                                    bookingTask = new ApiCallTask("BlockSeatV2", PaymentSelectionActivityV2.this);
                                    bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "BlockSeatV2",
                                            apiClient.buildBlockSeatRequest(bookingId, flightInfo.getReferenceNumber(),
                                                    nameInput.getText().toString(), "0",
                                                    returnSeatList,
                                                    emailInput.getText().toString(),
                                                    mobileInput.getText().toString(),
                                                    flightInfo.getDroppingPointId(),
                                                    totalPayable, flightInfo.getPassengerCount()));
                                }
                            }
                        };
                        // On a return trip the message is the onward summary followed by the
                        // return summary. Only the return part carries the overall discount and
                        // payable lines.
                        dlg.setMessage(displayText + "\n\n" + displayText1).setCancelable(false).setPositiveButton(
                                "Pay Now", listener);
                        dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Resetting errorCount keeps the confirmation from reopening on
                                // the next coupon response.
                                errorCount = 0;
                            }
                        });
                        AlertDialog dialog = dlg.create();
                        dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                        dialog.show();
                        // getButton returns buttons only after show(), so the colours are set once
                        // the dialog is on screen.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialogButtonText));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String displayText;
                    if (totalDiscount > 0) // One-way journey with coupon applied
                    {
                        if (!bookingSession.getSurchargeFlag().equals("1")) {
                            displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                    + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                    + bookingSession.getJourneyDate() + "\n" + "Departure Time: \t"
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
                                    + bookingSession.getJourneyDate() + "\n" + "Departure Time: \t"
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
                    } else if (!bookingSession.getSurchargeFlag().equals("1")) {
                        displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                + bookingSession.getJourneyDate() + "\n" + "Departure Time: \t"
                                + onwardJourney.getDepartureTime() + "\n"
                                + "Arrival Time: \t" + onwardJourney.getArrivalTime() + "\n"
                                + "Total Passenger: \t" + onwardJourney.getPassengerCount() + "\n"
                                + "Seat List: \t" + onwardSeatList + "\n" + "Base Fare: \t"
                                + onwardBaseFare + "\nGST: \t" + onwardGst
                                + "\n" + "Total Amount: \t" + totalPayable;
                    } else {
                        displayText = "\t*Onward Journey*\n\n" + bookingSession.getFromCityName() + " To "
                                + bookingSession.getToCityName() + "\n" + "Journey Date: \t"
                                + bookingSession.getJourneyDate() + "\n" + "Departure Time: \t"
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

                                if (!connectionChecker.isConnected()) {
                                    Context context = PaymentSelectionActivityV2.this;
                                    ToastHelper.show(context, context.getString(StringIds.networkErrorMessage));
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
                                            apiClient.buildBlockSeatRequest(bookingId, onwardJourney.getReferenceNumber(),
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
                                errorCount = 0;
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
            // Everything below decides from the block fields as they stand after this parse. A
            // null blockSeatResponse ends the branch with no dialog.
            parseBlockStatus(response, "ITSBlockSeatV2");

            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            if (blockSeatResponse != null) {
                passengerName = nameInput.getText().toString();
                passengerMobile = mobileInput.getText().toString();
                bookingCode = bookingSession.getSavedMobile().equals("") ? mobileInput.getText().toString() : bookingSession.getSavedMobile();
                passengerEmail = emailInput.getText().toString();

                if (bookingSession.getTripType() == 2) // For Return Journey
                {
                    // A dialog with blockSeatMessage is shown when onward has a non-empty result
                    // and status "0" while returnBlockStatus is still null. errorCount is reset,
                    // so the confirmation will not reopen until it is set to 1 again.
                    if ((onwardBlockResult != null) && (onwardBlockResult.length() > 0)
                            && (onwardBlockStatus != null) && (onwardBlockStatus.length() > 0)
                            && onwardBlockStatus.equals("0") && (returnBlockStatus == null)) {
                        errorCount = 0;
                        if (onwardBlockStatus.equals("0")) {
                            blockSeatResponse = onwardBlockResult;
                        }
                        returnDate = new Dialog(PaymentSelectionActivityV2.this);
                        returnDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        returnDate.setContentView(LayoutIds.messageDialog);
                        returnDate.setCancelable(false);
                        TextView msgTxt = (TextView) returnDate.findViewById(ViewIds.messageText);
                        msgTxt.setText(blockSeatMessage);
                        Button canc = (Button) returnDate.findViewById(ViewIds.negativeButton);
                        canc.setVisibility(View.GONE);
                        Button cancel = (Button) returnDate.findViewById(ViewIds.positiveButton);
                        cancel.setText("OK");
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnDate.cancel();
                            }
                        });
                    } else {
                        // A BlockSeatV2 response that brings no return result leaves here without
                        // a dialog. Any order insert waits for a later response.
                        if (returnBlockResult == null || returnBlockResult.length() <= 0) {
                            return;
                        }
                        // Leaves silently when the return status has not been filled in yet, or
                        // when the onward status is "0". In neither case is a dialog or an order
                        // request made.
                        if (returnBlockStatus == null || returnBlockStatus.length() <= 0 || onwardBlockStatus.equals("0")) {
                            return;
                        }
                        // Both earlier returns have run, so here onwardBlockStatus is not "0" and
                        // returnBlockStatus is non-empty. The test therefore passes exactly when
                        // returnBlockStatus is not "0"; a return status of "0" falls through to
                        // the message dialog below.
                        if (!returnBlockStatus.equals("0") || onwardBlockStatus.equals("0")) {
                            // The order is inserted once both block seat responses have arrived
                            if (blockSeatResponseCount == 2) {
                                // Pass payments book the return trip through bookReturnWithPass
                                // and never send Insert_Order.
                                if (payByPass) {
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
                                bookingTask = new ApiCallTask("Insert_Order", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        "Insert_Order",
                                        apiClient.buildReturnInsertOrderRequest(bookingId, couponCode, paymentType, emailInput.getText().toString(), mobileInput.getText().toString(), nameInput.getText().toString(), totalPayable, totalDiscount, mobileInput.getText().toString(),
                                                String.valueOf(totalSurcharge), onwardPickupNote, onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"), onwardBaseFare, onwardCouponId, onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), onwardJourney.getDepartureTime(),
                                                onwardDiscountAmount, onwardSeatDetails, onwardJourney.getBoardingPointId(), onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"), onwardJourney.getBoardingTime(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), onwardCouponRemark, onwardJourney.getTripCode(),
                                                (onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0]), onwardJourney.getRouteName().replaceAll("&", "&amp;"), onwardNetAmount, onwardTotalAmount, onwardDropNote, onwardJourney.getDroppingPointId(), onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"), onwardJourney.getDroppingTime(),
                                                onwardJourney.getReferenceNumber(), onwardCouponType, onwardJourney.getRouteId(), onwardJourney.getArrangementId(), onwardJourney.getRouteTimeId(), onwardNetFare, onwardTaxDiscount, onwardJourney.getSeatTypes(), onwardSeatIds, onwardJourney.getBookingKey(), onwardSeatList, onwardGst, onwardCouponCode, onwardDiscount, onwardSurchargeText, bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(),
                                                onwardJourney.getSurcharge(), bookingSession.getToCityId(), bookingSession.getToCityName(), onwardJourney.getPassengerCount(), Double.parseDouble(onwardJourney.getCommissionAmount()), onwardJourney.getCommissionType(), Double.parseDouble(onwardJourney.getServiceChargeAmount()), onwardJourney.getServiceChargeType(),
                                                Double.parseDouble(onwardJourney.getConvenienceFeeAmount()), onwardJourney.getConvenienceFeeType(), onwardOfferId, onwardOfferCode,
                                                returnPickupNote, flightInfo.getOperatorId(), flightInfo.getOperatorName().replaceAll("&", "&amp;"), returnBaseFare, returnCouponId, flightInfo.getBusTypeId(), flightInfo.getBusTypeName().replaceAll("&", "&amp;"), flightInfo.getDepartureTime(), returnDiscountAmount, returnSeatDetails, flightInfo.getBoardingPointId(),
                                                flightInfo.getBoardingPointName().replaceAll("&", "&amp;"), flightInfo.getBoardingTime(), bookingSession.getToCityId(), bookingSession.getToCityName(), returnCouponRemark, flightInfo.getTripCode(), (returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0]), flightInfo.getRouteName().replaceAll("&", "&amp;"),
                                                returnNetAmount, returnTotalAmount, returnDropNote, flightInfo.getDroppingPointId(), flightInfo.getDroppingPointName().replaceAll("&", "&amp;"), flightInfo.getDroppingTime(), flightInfo.getReferenceNumber(), returnCouponType, flightInfo.getRouteId(), flightInfo.getArrangementId(), flightInfo.getRouteTimeId(), returnNetFare, returnTaxDiscount,
                                                flightInfo.getSeatTypes(), returnSeatIds, flightInfo.getBookingKey(), returnSeatList, returnGst, returnCouponCode, returnDiscount, returnSurchargeText, bookingSession.getToCityName() + " To " + bookingSession.getFromCityName(), flightInfo.getSurcharge(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), flightInfo.getPassengerCount(),
                                                Double.parseDouble(flightInfo.getCommissionAmount()), flightInfo.getCommissionType(), Double.parseDouble(flightInfo.getServiceChargeAmount()), flightInfo.getServiceChargeType(), Double.parseDouble(flightInfo.getConvenienceFeeAmount()), flightInfo.getConvenienceFeeType(), returnOfferId, returnOfferCode));
                            }
                            // Returns whether or not the count has reached 2. Below the count no
                            // request is made and no dialog is shown.
                            return;
                        }

                        // Reached only when returnBlockStatus is "0". The user sees
                        // blockSeatMessage and errorCount is reset.
                        errorCount = 0;
                        if (returnBlockStatus.equals("0")) {
                            blockSeatResponse = returnBlockResult;
                        }
                        returnDate = new Dialog(PaymentSelectionActivityV2.this);
                        returnDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        returnDate.setContentView(LayoutIds.messageDialog);
                        returnDate.setCancelable(false);
                        TextView msgTxt = (TextView) returnDate.findViewById(ViewIds.messageText);
                        msgTxt.setText(blockSeatMessage);
                        Button canc = (Button) returnDate.findViewById(ViewIds.negativeButton);
                        canc.setVisibility(View.GONE);
                        Button cancel = (Button) returnDate.findViewById(ViewIds.positiveButton);
                        cancel.setText("OK");
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                returnDate.cancel();
                            }
                        });
                    }

                } else // For Onward Journey
                {
                    if (onwardBlockResult == null || onwardBlockResult.length() <= 0) {
                        return;
                    }
                    if (onwardBlockStatus == null || onwardBlockStatus.length() <= 0) {
                        return;
                    }

                    // A non-empty onward status other than "0" goes on to booking. A status of "0"
                    // falls through to the message dialog instead.
                    if (!onwardBlockStatus.equals("0")) {
                        // Pass payments book through bookOnwardWithPass and skip the Insert_Order
                        // request and its progress dialog.
                        if (payByPass) {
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
                                        bookingId, couponCode, paymentType, emailInput.getText().toString(), mobileInput.getText().toString(),
                                        nameInput.getText().toString(), totalPayable, totalDiscount, mobileInput.getText().toString(), String.valueOf(totalSurcharge),
                                        onwardPickupNote, onwardJourney.getOperatorId(), onwardJourney.getOperatorName().replaceAll("&", "&amp;"),
                                        onwardBaseFare, onwardCouponId, onwardJourney.getBusTypeId(), onwardJourney.getBusTypeName().replaceAll("&", "&amp;"), onwardJourney.getDepartureTime(), totalDiscount, onwardSeatDetails, onwardJourney.getBoardingPointId(),
                                        onwardJourney.getBoardingPointName().replaceAll("&", "&amp;"), onwardJourney.getBoardingTime(), bookingSession.getFromCityId(), bookingSession.getFromCityName(), onwardCouponRemark, onwardJourney.getTripCode(),
                                        (onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0]), onwardJourney.getRouteName().replaceAll("&", "&amp;"), onwardNetAmount, onwardTotalAmount, onwardDropNote, onwardJourney.getDroppingPointId(), onwardJourney.getDroppingPointName().replaceAll("&", "&amp;"), onwardJourney.getDroppingTime(),
                                        onwardJourney.getReferenceNumber(), onwardCouponType, onwardJourney.getRouteId(), onwardJourney.getArrangementId(), onwardJourney.getRouteTimeId(), onwardNetFare, onwardTaxDiscount, onwardJourney.getSeatTypes(), onwardSeatIds, onwardJourney.getBookingKey(), onwardSeatList, onwardGst, onwardCouponCode, onwardDiscount, onwardSurchargeText,
                                        bookingSession.getFromCityName() + " To " + bookingSession.getToCityName(), onwardJourney.getSurcharge(), bookingSession.getToCityId(), bookingSession.getToCityName(), onwardJourney.getPassengerCount(), Double.parseDouble(onwardJourney.getCommissionAmount()),
                                        onwardJourney.getCommissionType(), Double.parseDouble(onwardJourney.getServiceChargeAmount()), onwardJourney.getServiceChargeType(), Double.parseDouble(onwardJourney.getConvenienceFeeAmount()), onwardJourney.getConvenienceFeeType(), onwardOfferId, onwardOfferCode));
                        return;
                    }

                    errorCount = 0;
                    blockSeatResponse = onwardBlockResult;
                    returnDate = new Dialog(PaymentSelectionActivityV2.this);
                    returnDate.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    returnDate.setContentView(LayoutIds.messageDialog);
                    returnDate.setCancelable(false);
                    TextView msgTxt = (TextView) returnDate.findViewById(ViewIds.messageText);
                    msgTxt.setText(blockSeatMessage);
                    Button canc = (Button) returnDate.findViewById(ViewIds.negativeButton);
                    canc.setVisibility(View.GONE);
                    Button cancel = (Button) returnDate.findViewById(ViewIds.positiveButton);
                    cancel.setText("OK");
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            returnDate.cancel();
                        }
                    });

                    // The dialog was only just built and has not been shown, so this dismiss finds
                    // nothing showing. The show below is what puts it on screen.
                    try {
                        if (returnDate != null && returnDate.isShowing()) {
                            returnDate.dismiss();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Every path that reaches this line has just built a fresh returnDate. Paths that
                // started a request or had nothing to show returned earlier, so the dialog shown
                // here is always the block-seat message.
                returnDate.getWindow().getAttributes().windowAnimations = StyleIds.dialogAnimation;
                returnDate.show();
            }
        } else if (action.equals("Insert_Order")) {
            parseCustomerDetails(response, "Insert_Order");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // An order counts as created only when its id is non-null, non-empty and not "0".
            if (ecommerceOrderId != null && !ecommerceOrderId.equals("0") && ecommerceOrderId.length() > 0) {
                // A created order without a redirect URL shows the error dialog, falling back to a
                // fixed message when the server gave none.
                if (redirectUrl != null && redirectUrl.length() > 0) {
                    try {
                        // A guest's login request is started and not waited for. The payment
                        // screen opens right away, and the login result is handled in the
                        // MyBookingLogin branch if this activity is still alive.
                        if (!bookingSession.isLoggedIn()) {
                            bookingTask = new ApiCallTask("MyBookingLogin", this);
                            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "MyBookingLogin", apiClient.buildMyBookingLoginRequest(bookingId, emailInput.getText().toString().trim(), loginKey));
                        }

                        // ORDER_ID is md5 of the order id with "|126" appended. Order 4521 hashes
                        // "4521|126".
                        String orderid = md5(ecommerceOrderId + "|126");
                        bookingSession.saveContactDetails(false, nameInput.getText().toString(), mobileInput.getText().toString(), emailInput.getText().toString());
                        // Resets the static selection indexes so the next visit to that screen
                        // starts at index 0.
                        DroppingBoardingSelectionActivity.droppingIndex = 0;
                        DroppingBoardingSelectionActivity.boardingIndex = 0;
                        Intent i = new Intent(getApplicationContext(), PayCCAvenueActivity.class);
                        i.putExtra("RedirectURL", redirectUrl);
                        i.putExtra("ORDER_ID", orderid);
                        i.putExtra("EcommerceOrderId", ecommerceOrderId);
                        i.putExtra("IsReturnTrip", bookingSession.getTripType());

                        // Return trips send amounts and product keys for each journey. The SKU is
                        // "routeId - routeTimeId", for example "12 - 3".
                        if (bookingSession.getTripType() == 2) {
                            // Onward Journey
                            i.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardTotalAmount));
                            i.putExtra("OnwardTotalSeat", onwardJourney.getPassengerCount());
                            i.putExtra("OnwardProduct", onwardJourney.getSourceCityName() + " To " + onwardJourney.getDestinationCityName());
                            i.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                            i.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));
                            // Return Journey
                            i.putExtra("ReturnTotalPayableAmount", String.valueOf(returnTotalAmount));
                            i.putExtra("ReturnTotalSeat", flightInfo.getPassengerCount());
                            i.putExtra("ReturnProduct", flightInfo.getSourceCityName() + " To " + flightInfo.getDestinationCityName());
                            i.putExtra("ReturnCategory", String.valueOf(flightInfo.getBusTypeId()));
                            i.putExtra("ReturnProductSKU", String.valueOf(flightInfo.getRouteId()) + " - " + String.valueOf(flightInfo.getRouteTimeId()));
                        } else {
                            // Onward Journey
                            i.putExtra("OnwardTotalPayableAmount", String.valueOf(onwardTotalAmount));
                            i.putExtra("OnwardTotalSeat", onwardJourney.getPassengerCount());
                            i.putExtra("OnwardProduct", onwardJourney.getSourceCityName() + " To " + onwardJourney.getDestinationCityName());
                            i.putExtra("OnwardCategory", String.valueOf(onwardJourney.getBusTypeId()));
                            i.putExtra("OnwardProductSKU", String.valueOf(onwardJourney.getRouteId()) + " - " + String.valueOf(onwardJourney.getRouteTimeId()));
                        }
                        startActivity(i);
                        NavigationHelper.applyTransition(this);
                    } catch (Exception e) {
                    }
                } else {
                    errorCount = 0;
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
                // No usable order id: errorCount is reset and orderErrorMessage is shown exactly
                // as parsed.
                errorCount = 0;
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
                // The try also covers a null progress dialog.
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            parseOrderResponse(response, "Insert_Order_Card");

            // A pass booking goes to payment only with status 1 and a non-empty order id. finish()
            // then removes this screen from the back stack.
            if (confirmPassStatus == 1 && confirmPassOrderId != null && confirmPassOrderId.length() > 0) {
                String orderid = md5(confirmPassOrderId + "|126");
                try {
                    Intent i = new Intent(PaymentSelectionActivityV2.this, PayCCAvenueActivity.class);
                    i.putExtra("ORDER_ID", orderid);
                    i.putExtra("RedirectURL", confirmPassRedirectUrl);
                    startActivity(i);
                    finish();
                } catch (Exception e) {
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentSelectionActivityV2.this);
                builder.setTitle("Booking");
                if ((confirmPassMessage != null) && (confirmPassMessage.length() > 0)) {
                    builder.setMessage(passStatusMessage);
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

            parseResponseMessage(response, "ResendOTP");
            Toast.makeText(PaymentSelectionActivityV2.this, "" + resendOtpMessage, Toast.LENGTH_LONG).show();
        } else if (action.equals("B2C_CheckValidConfirmPass")) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            parseCardResponse(response, "CheckValidConfirmPass");
            // A status of 0 puts the error on the pass field and stops. Any other status enables
            // the OTP step.
            if (passValidStatus == 0) {
                try {
                    passNumberInput.requestFocus();
                    if (passStatusMessage != null && passStatusMessage.length() > 0) {
                        passNumberInput.setError(passStatusMessage);
                    } else {
                        passNumberInput.setError(getString(StringIds.invalidPassError));
                    }
                } catch (Exception e) {
                }
                return;
            }
            otpInput.requestFocus();
            otpButton.setText(getString(StringIds.otpButtonText));
            otpButton.setEnabled(true);
        } else if (action.equals("B2C_ConfirmPassBookingV2")) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            parseOrderResponse(response, "ConfirmPassBooking");

            // Any failure shows the parsed message, or "Try Again !" when it is empty, and stays
            // on this screen.
            if (confirmPassStatus != 1 || confirmPassOrderId == null || confirmPassOrderId.length() <= 0) {
                String message = confirmPassMessage != null && confirmPassMessage.length() > 0 ? confirmPassMessage : "Try Again !";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
            String orderid = md5(confirmPassOrderId + "|126");
            try {
                Intent i = new Intent(PaymentSelectionActivityV2.this, PayCCAvenueActivity.class);
                i.putExtra("ORDER_ID", orderid);
                i.putExtra("RedirectURL", confirmPassRedirectUrl);
                startActivity(i);
                finish();
            } catch (Exception e) {
            }
        } else if (action.equals("MyBookingLogin")) {
            parsePaymentResponse(response, "LoginDetails");
            parseStatusResponse(response, "StatusMessage");

            // Login details are stored only for status "1" and a positive customer id.
            if (loginStatus.equals("1") && customerId > 0) {
                bookingSession.saveLoginDetails(true, loginName, loginMobile, loginEmail);
                bookingSession.setCustomerId(customerId);
                bookingSession.setLoginKey(loginKey);
                bookingSession.setLoginStatus(Boolean.TRUE);
            }
        }
    }


    /**
     * Runs one service call off the main thread. The static class holds a weak reference, so a
     * pending call does not keep a finished activity alive. params[0] is the action name and
     * params[1] is the request body.
     */
    private static class ApiCallTask extends AsyncTask<String, Integer, String> {
        final String action;
        private final WeakReference<PaymentSelectionActivityV2> activityRef;

        public ApiCallTask(String action, PaymentSelectionActivityV2 activity) {
            this.action = action;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            PaymentSelectionActivityV2 activity = activityRef.get();
            // With the activity gone, "" is returned, and onPostExecute drops the result as well.
            if (activity == null) return "";
            return activity.responseParser.callService(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String response) {
            PaymentSelectionActivityV2 activity = activityRef.get();
            // A result that arrives after the activity is collected is discarded without any
            // handling.
            if (activity == null) return;
            activity.handleApiResponse(action, response);
        }
    }

}
