package com.galnofen.itshktravels.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.ReturnJourney;

import resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import utils.AlertHelper;
import utils.ConnectionDetector;
import utils.CrashReporter;
import utils.NavigationHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Payment screen: collects passenger and contact details, applies coupons and
// verifies the customer by OTP before the booking is sent.
public class PaymentSelectionActivityV2 extends AppCompatActivity {
    private String confirmPassKey;
    private String onwardTicketValue;
    private String contactEmail;
    private String onwardSurchargeValue;
    private int onwardRouteId;
    private double totalSurcharge;
    private String contactMobile;
    private int returnRouteId;
    private String[] settingFlags;
    private String versionName;
    private int versionCode;
    private String expectedConfirmValue;
    private double onwardTotalFare;
    private TextView intermediateStopLabel;
    private int userId;
    private double returnTotalFare;
    private TextView intermediateStopValueLabel;
    private String onwardJourneyDate;
    private double totalFare;
    private String returnJourneyDate;
    private Button changeContactButton;
    private double adjustedFare;
    private double totalBaseFare;
    private double discountValue;
    private double onwardNetFare;
    private double returnNetFare;
    private String onwardTripCode;
    private int discountFlag;
    private String returnTripCode;
    private LinearLayout onwardPassengerContainer;
    private int otpStatus;
    private int paymentStatus;
    private int journeyType;
    private LinearLayout returnPassengerContainer;
    private String confirmMessage;
    private int paymentOption;
    private int journeyId;
    private String confirmStatus;
    private Button fareDetailsButton;
    private String onwardBoardingPoint;
    private ArrayAdapter genderAdapter;
    private String confirmReference;
    private Button payButton;
    private String returnBoardingPoint;
    private ArrayAdapter idTypeAdapter;
    private String confirmCardNumber;
    private Button cancelButton;
    private String onwardSeatDetails;
    private LinearLayout.LayoutParams nameFieldParams;
    private String confirmCardType;
    private Button removeReturnButton;
    private String returnSeatDetails;
    private LinearLayout.LayoutParams ageFieldParams;
    private String confirmCardHolder;
    private EditText nameInput;
    private String onwardSeatGenders;
    private LinearLayout.LayoutParams spinnerFieldParams;
    private String confirmExpiry;
    private EditText mobileInput;
    private String returnSeatGenders;
    private LinearLayout.LayoutParams seatFieldParams;
    private EditText emailInput;
    private CheckBox agreeCheckBox;
    private View paymentPanel;
    private LinearLayout surchargeRow;
    private TextView totalAmountLabel;
    private double[] onwardSeatFares;
    private TextView surchargeLabel;
    private Button verifyButton;
    private TextView termsLabel;
    private Button otpActionButton;
    private TextView onwardStopsLabel;
    private Button confirmOtpButton;
    private TextView returnFareLabel;
    private double[] returnSeatFares;
    private LinearLayout[] onwardPassengerRows;
    private LinearLayout otpContainer;
    private TextView onwardTitleLabel;
    private LinearLayout[] onwardIdRows;
    private LinearLayout otpRow;
    private TextView onwardFareLabel;
    private EditText[] onwardNameInputs;
    private EditText otpInput;
    private ProgressDialog progressDialog;
    private EditText[] onwardIdNumberInputs;
    private EditText confirmInput;
    private Bundle extras;
    private EditText[] onwardAgeInputs;
    private Date currentDate;
    private int[] seatStatuses;
    private Spinner[] onwardGenderSpinners;
    private SimpleDateFormat dateFormat;
    private Spinner[] onwardIdTypeSpinners;
    private String referenceNumber;
    private String couponStatus;
    private EditText[] onwardSeatInputs;
    public double payableAmount;
    private LinearLayout[] returnPassengerRows;
    private String remarks;
    private LinearLayout[] returnIdRows;
    private EditText couponInput;
    public String paymentGatewayName;
    private EditText[] returnNameInputs;
    private Button applyCouponButton;
    public String paymentGatewayUrl;
    private EditText[] returnIdNumberInputs;
    private TextView couponTitleLabel;
    private EditText[] returnAgeInputs;
    private Button haveCouponButton;
    public double gatewayCharge;
    private Spinner[] returnGenderSpinners;
    private ApiCallTask bookingTask;
    private Dialog confirmDialog;
    public double walletAmount;
    private Spinner[] returnIdTypeSpinners;
    private List idTypeNames;
    private AppPreferences bookingSession;
    private int bookingMode;
    public double cashbackAmount;
    private EditText[] returnSeatInputs;
    private List idTypeValues;
    private BusBookingApi onwardJourney;
    public double netPayable;
    private TextView passengerHeaderLabel;
    private ReturnJourney returnJourney;
    public String transactionId;
    private TextView onwardPassengerTitle;
    private double fareDifference;
    private String androidId;
    public String orderId;
    private TextView returnPassengerTitle;
    private String[] onwardDateParts;
    private TextView couponStatusLabel;
    public String paymentMode;
    private String[] returnDateParts;
    private String bookingNotes;
    private String offerCode;
    private String returnSurchargeValue;
    private ConnectionDetector connectionDetector;
    private String bookingCategory;
    private String appliedCouponCode;
    private String returnTicketValue;
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient apiClient = new XmlApiClient();
    private String alternateMobile = "";
    private String defaultCouponCode = "";
    private String couponMessage = "";
    private String couponAmount = "";
    private String onwardSeatFareList = "";
    private String returnSeatFareList = "";
    private int onwardPassengerCount = 0;
    private int returnPassengerCount = 0;
    private String onwardAges = "";
    private String returnAges = "";
    private String onwardNames = "";
    private String returnNames = "";
    private final String[] genderOptions = {"Male", "Female"};
    private int passengerDetailsMode = 0;
    private final Context hostContext = this;
    private int bookingFlag = 0;
    private int couponFlag = 0;
    private String onwardGenders = "";
    private String returnGenders = "";
    private String expectedOtp;
    private String otpMessage;
    private int otpVerified;
    private String confirmRemarks;
    private int contactMode;
    private String pendingOtp;
    private boolean otpConfirmed;
    private long lastClickTime;
    private String onwardIdTypes;
    private String onwardIdNumbers;
    private String returnIdTypes;
    private String returnIdNumbers;
    private int idProofMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.payment_selection_v2);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "PaymentSelection Activity"));
        bookingSession = new AppPreferences(this);
        String[] flags = bookingSession.getActivityCodes().split(",");
        settingFlags = flags;
        if (flags != null && flags.length > 13 && flags[13].equals("1")) {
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
            if (idTypeNames != null && idTypeNames.size() > 0) {
                idTypeAdapter = new ArrayAdapter(this, LayoutIds.spinner_item, idTypeNames);
                idTypeAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            }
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
        genderAdapter = new ArrayAdapter<>(this, LayoutIds.spinner_item, genderOptions);
        genderAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
        onwardJourney = new BusBookingApi(this);
        returnJourney = new ReturnJourney(this);
        extras = getIntent().getExtras();
        currentDate = new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        discountFlag = 0;
        discountValue = 0.0;
        bookingCategory = "General";
        couponStatus = "None";
        paymentOption = 1;
        versionCode = bookingSession.getVersionCode();
        versionName = bookingSession.getVersionName();
        onwardPassengerTitle = (TextView) findViewById(ViewIds.passenger_title_onward);
        returnPassengerTitle = (TextView) findViewById(ViewIds.passenger_title_return);
        connectionDetector = new ConnectionDetector(this);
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
        termsLabel.setText(Html.fromHtml("<u><font color='#575757'>Terms and Conditions</font></u>."),
                TextView.BufferType.SPANNABLE);
        payButton = (Button) findViewById(ViewIds.pay_button);
        cancelButton = (Button) findViewById(ViewIds.cancel_button);
        agreeCheckBox = (CheckBox) findViewById(ViewIds.agree_checkbox);
        onwardTitleLabel = (TextView) findViewById(ViewIds.onward_title_text);
        onwardStopsLabel = (TextView) findViewById(ViewIds.onward_stops_text);
        onwardFareLabel = (TextView) findViewById(ViewIds.onward_fare_text);
        intermediateStopLabel = (TextView) findViewById(ViewIds.intermediate_stop_text);
        intermediateStopValueLabel = (TextView) findViewById(ViewIds.intermediate_stop_value_text);
        returnFareLabel = (TextView) findViewById(ViewIds.return_fare_text);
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
        userId = bookingSession.getUserId();
        if (extras != null) {
            journeyId = extras.getInt("JOURNEYID");
        }
        if (bookingSession.getReturnTrip() == 2) {
            bookingMode = 2;
        } else {
            bookingSession.getReturnTrip();
            bookingMode = 1;
        }
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {
        }
        if (settingFlags != null && settingFlags.length > 9 && settingFlags[9].trim().equals("1")) {
            otpContainer.setVisibility(View.VISIBLE);
        } else {
            otpContainer.setVisibility(View.GONE);
        }
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contactEmail = emailInput.getText().toString().trim();
                contactMobile = mobileInput.getText().toString().trim();
                changeContactButton.setVisibility(View.VISIBLE);
                if (contactMobile != null && contactMobile.length() == 10) {
                    if (alternateMobile == null || alternateMobile.length() <= 0) {
                        alternateMobile = contactMobile;
                    }
                    if (contactEmail != null && contactEmail.length() > 0
                            && contactEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        confirmInput.setVisibility(View.GONE);
                        otpRow.setVisibility(View.VISIBLE);
                        payButton.setEnabled(false);
                        verifyButton.setVisibility(View.GONE);
                        contactMode = 0;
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
                        bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{"ApplyDiscountCoupon",
                                        requestBuilder.buildApplyDiscountCoupon(userId, appliedCouponCode,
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
                        otpVerified = 0;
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
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
        otpActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingOtp = "";
                confirmPassKey = "";
                int messageId;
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
                            if (mobileInput.getText().toString().matches("^[0-9]{10}$")) {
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
                                bookingTask = new ApiCallTask("GetCardCustomerResendOTP", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{"GetCardCustomerResendOTP",
                                                requestBuilder.buildCardCustomerResendOtp(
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
                                pendingOtp = otpInput.getText().toString();
                                confirmPassKey = nameInput.getText().toString() + nameInput.getText().toString();
                                confirmInput.setVisibility(View.VISIBLE);
                                payButton.setVisibility(View.GONE);
                                confirmOtpButton.setVisibility(View.VISIBLE);
                                otpMessage = "";
                                expectedOtp = "";
                                expectedConfirmValue = "";
                                otpVerified = 0;
                                otpStatus = 0;
                                confirmStatus = "";
                                confirmMessage = "";
                                confirmReference = "";
                                confirmCardType = "";
                                confirmCardHolder = "";
                                confirmExpiry = "";
                                confirmCardNumber = "";
                                confirmRemarks = "";
                                try {
                                    progressDialog = new ProgressDialog(PaymentSelectionActivityV2.this);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMessage("Sending info...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception ignored) {
                                }
                                bookingTask = new ApiCallTask("B2C_CheckValidConfirmPass", PaymentSelectionActivityV2.this);
                                bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        new String[]{"B2C_CheckValidConfirmPass",
                                                requestBuilder.buildCheckValidConfirmPass(
                                                        String.valueOf(bookingSession.getUserId()),
                                                        onwardTripCode, pendingOtp, confirmPassKey,
                                                        mobileInput.getText().toString(),
                                                        emailInput.getText().toString(),
                                                        onwardJourney.getPassengerCount(),
                                                        onwardJourney.getSeatDetails(),
                                                        totalBaseFare, totalFare)});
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
        confirmOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (settingFlags != null && settingFlags.length > 5 && settingFlags[5].trim().equals("1")) {
                    Toast toast;
                    if (!agreeCheckBox.isChecked()) {
                        toast = Toast.makeText(PaymentSelectionActivityV2.this,
                                StringIds.ToastPaymentActivity_AgreeTCCheckBox, Toast.LENGTH_SHORT);
                    } else {
                        int messageId;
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
                                    if (otpInput.getText().toString().trim().length() <= 0
                                            || !otpInput.getText().toString().trim().equalsIgnoreCase(expectedOtp)) {
                                        otpInput.setError(getString(StringIds.booking_OTPValidate));
                                    } else if (confirmInput.getText().toString().trim().length() <= 0) {
                                        confirmInput.setError(getString(StringIds.booking_EnterPhoneNumberValidate));
                                    } else if (confirmInput.getText().toString().trim()
                                            .equalsIgnoreCase(expectedConfirmValue)) {
                                        otpConfirmed = false;
                                        if (otpVerified == 1) {
                                            otpConfirmed = true;
                                            payButton.performClick();
                                        }
                                    } else {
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
        if (bookingSession.getReturnTrip() == 2) {
            removeReturnButton.setVisibility(View.VISIBLE);
            journeyType = 2;
            onwardSurchargeValue = String.valueOf(onwardJourney.getSurcharge());
            onwardTicketValue = String.valueOf(onwardJourney.getTicket());
            returnSurchargeValue = String.valueOf(returnJourney.getSurcharge());
            returnTicketValue = String.valueOf(returnJourney.getTicket());
            onwardRouteId = onwardJourney.getRouteId();
            returnRouteId = returnJourney.getRouteId();
            onwardTripCode = onwardJourney.getTripCode();
            returnTripCode = returnJourney.getTripCode();
            totalFare = Double.parseDouble(onwardJourney.getTotalFare()) + Double.parseDouble(returnJourney.getTotalFare());
            onwardPassengerCount = onwardJourney.getPassengerCount();
            returnPassengerCount = returnJourney.getPassengerCount();
            onwardTotalFare = Double.parseDouble(onwardJourney.getTotalFare());
            returnTotalFare = Double.parseDouble(returnJourney.getTotalFare());
            onwardNetFare = onwardTotalFare;
            returnNetFare = returnTotalFare;
            onwardDateParts = bookingSession.getOnwardJourneyDate().split("-");
            returnDateParts = bookingSession.getReturnJourneyDate().split("-");
            onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
            returnJourneyDate = returnDateParts[2] + "-" + returnDateParts[1] + "-" + returnDateParts[0];
            if (bookingSession.getSurchargeFlag().equals("1")) {
                if (onwardJourney.getSurchargeAmount() != null && !onwardJourney.getSurchargeAmount().equals("")
                        && !onwardJourney.getSurchargeAmount().equals("0") && returnJourney.getSurchargeAmount() != null
                        && !returnJourney.getSurchargeAmount().equals("")
                        && !returnJourney.getSurchargeAmount().equals("0")) {
                    surchargeRow.setVisibility(View.VISIBLE);
                    totalSurcharge = Double.parseDouble(onwardJourney.getSurchargeAmount())
                            + Double.parseDouble(returnJourney.getSurchargeAmount());
                    surchargeLabel.setText("" + totalSurcharge);
                    totalAmountLabel.setText("" + (totalFare + totalSurcharge));
                }
            } else {
                totalAmountLabel.setText("" + totalFare);
            }
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare()) + Double.parseDouble(returnJourney.getBaseFare());
            onwardBoardingPoint = onwardJourney.getBoardingPoint();
            onwardSeatDetails = onwardJourney.getSeatFareDetails();
            returnBoardingPoint = returnJourney.getBoardingPoint();
            returnSeatDetails = returnJourney.getSeatFareDetails();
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
                    onwardPassengerRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardPassengerRows[i].setBackgroundColor(getResources().getColor(ColorIds.row_background));
                    onwardIdRows[i] = new LinearLayout(hostContext);
                    onwardIdRows[i].setOrientation(LinearLayout.HORIZONTAL);
                    onwardNameInputs[i] = new EditText(hostContext);
                    onwardNameInputs[i].setLayoutParams(nameFieldParams);
                    onwardNameInputs[i].setHint("Name");
                    onwardNameInputs[i].setSingleLine(true);
                    onwardNameInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(30)});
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
                    if (sdk >= 17) {
                        onwardAgeInputs[i].setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    } else {
                        onwardAgeInputs[i].setGravity(Gravity.CENTER);
                    }
                    onwardAgeInputs[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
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
                        if (idTypeAdapter != null) {
                            onwardIdTypeSpinners[i].setAdapter(idTypeAdapter);
                        }
                        onwardIdRows[i].addView(onwardIdTypeSpinners[i]);
                        onwardIdNumberInputs[i] = new EditText(hostContext);
                        onwardIdNumberInputs[i].setLayoutParams(nameFieldParams);
                        onwardIdNumberInputs[i].setHint("Id Number");
                        onwardIdNumberInputs[i].setSingleLine(true);
                        onwardIdNumberInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(25)});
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
                    onwardSeatInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(4)});
                    onwardSeatInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    onwardPassengerRows[i].addView(onwardSeatInputs[i]);
                    onwardPassengerContainer.addView(onwardPassengerRows[i]);
                    if (idProofMode != 0) {
                        onwardPassengerContainer.addView(onwardIdRows[i]);
                    }
                }
                returnPassengerContainer.setVisibility(View.VISIBLE);
                returnPassengerRows = new LinearLayout[returnJourney.getPassengerCount()];
                returnIdRows = new LinearLayout[returnJourney.getPassengerCount()];
                returnNameInputs = new EditText[returnJourney.getPassengerCount()];
                returnIdNumberInputs = new EditText[returnJourney.getPassengerCount()];
                returnAgeInputs = new EditText[returnJourney.getPassengerCount()];
                returnGenderSpinners = new Spinner[returnJourney.getPassengerCount()];
                returnIdTypeSpinners = new Spinner[returnJourney.getPassengerCount()];
                returnSeatInputs = new EditText[returnJourney.getPassengerCount()];
                String[] returnSeats = returnJourney.getSeatDetails().split("\\|");
                for (int i = 0; i < returnJourney.getPassengerCount(); i++) {
                    String[] seatParts = returnSeats[i].split(",");
                    returnPassengerRows[i] = new LinearLayout(hostContext);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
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
                    returnNameInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(30)});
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
                        returnIdNumberInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(25)});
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
                    returnSeatInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(4)});
                    returnSeatInputs[i].setBackgroundColor(getResources().getColor(android.R.color.white));
                    returnPassengerRows[i].addView(returnSeatInputs[i]);
                    returnPassengerContainer.addView(returnPassengerRows[i]);
                    if (idProofMode != 0) {
                        returnPassengerContainer.addView(returnIdRows[i]);
                    }
                }
            }
            // "seat,baseFare,tax,total" entries joined by '*'
            String[] returnSeats = returnJourney.getSeatDetails().split("\\|");
            String[] returnBaseFares = returnJourney.getSeatBaseFares().substring(1).split(",");
            String[] returnTaxes = returnJourney.getSeatServiceTaxes().substring(1).split(",");
            for (int i = 0; i < returnSeats.length; i++) {
                double seatTotal = Double.valueOf(returnBaseFares[i]) + Double.valueOf(returnTaxes[i]);
                if (i == 0) {
                    returnSeatFareList = returnSeats[i] + "," + returnBaseFares[i] + "," + returnTaxes[i] + "," + seatTotal;
                } else {
                    returnSeatFareList = returnSeatFareList + "*" + returnSeats[i] + "," + returnBaseFares[i] + ","
                            + returnTaxes[i] + "," + seatTotal;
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
        } else {
            journeyType = 1;
            onwardRouteId = onwardJourney.getRouteId();
            returnRouteId = 0;
            onwardTripCode = onwardJourney.getTripCode();
            returnTripCode = "";
            onwardBoardingPoint = onwardJourney.getBoardingPoint();
            returnSurchargeValue = "0.0";
            returnTicketValue = "0";
            returnBoardingPoint = "";
            returnSeatDetails = "";
            onwardSeatDetails = onwardJourney.getSeatFareDetails();
            onwardNetFare = onwardTotalFare = Double.parseDouble(onwardJourney.getTotalFare());
            returnTotalFare = 0.0;
            returnNetFare = 0.0;
            onwardDateParts = bookingSession.getOnwardJourneyDate().split("-");
            onwardJourneyDate = onwardDateParts[2] + "-" + onwardDateParts[1] + "-" + onwardDateParts[0];
            returnJourneyDate = "";
            totalFare = Double.parseDouble(onwardJourney.getTotalFare());
            onwardPassengerCount = onwardJourney.getPassengerCount();
            onwardSurchargeValue = String.valueOf(onwardJourney.getSurcharge());
            onwardTicketValue = String.valueOf(onwardJourney.getTicket());
            totalBaseFare = Double.parseDouble(onwardJourney.getBaseFare());
            if (bookingSession.getSurchargeFlag().equals("1")) {
                if (onwardJourney.getSurchargeAmount() != null && !onwardJourney.getSurchargeAmount().equals("")
                        && !onwardJourney.getSurchargeAmount().equals("0")) {
                    surchargeRow.setVisibility(View.VISIBLE);
                    totalSurcharge = Double.parseDouble(onwardJourney.getSurchargeAmount());
                    surchargeLabel.setText("" + totalSurcharge);
                    totalAmountLabel.setText("" + (totalFare + totalSurcharge));
                }
            } else {
                totalAmountLabel.setText("" + totalFare);
            }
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
                    onwardNameInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(30)});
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
                        onwardIdNumberInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(25)});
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
                    onwardSeatInputs[i].setFilters(new InputFilter[]{letterFilter, new InputFilter.LengthFilter(4)});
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
        mobileInput.setText(bookingSession.getRegPhone());
        emailInput.setText(bookingSession.getRegEmail());
        if (passengerDetailsMode == 0) {
            nameInput.setVisibility(View.VISIBLE);
        }
        if (bookingSession.getRegName().length() > 0) {
            nameInput.setText(bookingSession.getRegName());
        }
        if ((mobileInput.getText().toString() == null || emailInput.getText().toString() == null
                || nameInput.getText().toString() == null) && bookingSession.hasSavedPassenger()) {
            mobileInput.setText(bookingSession.getPassengerPhone());
            nameInput.setText(bookingSession.getPassengerName());
            emailInput.setText(bookingSession.getPassengerEmail());
        }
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
        nameInput.setSelection(nameInput.getText().length());
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TermsConditionActivity.class);
                startActivity(intent);
            }
        });
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().trim().length() == 10) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mobileInput.getWindowToken(), 0);
                    int messageId;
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
        fareDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bookingSession.getReturnTrip() == 2) {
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
                    String[] returnSeats = returnJourney.getSeatDetails().split("\\|");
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
                    if (bookingSession.getSurchargeFlag().equals("1")) {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCity());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCity());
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
                        onwardBuilder.append(bookingSession.getFromCity());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCity());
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
                    if (bookingSession.getSurchargeFlag().equals("1")) {
                        returnBuilder = new StringBuilder();
                        returnBuilder.append("\t*Return Journey*\n\n");
                        returnBuilder.append(bookingSession.getToCity());
                        returnBuilder.append(" To ");
                        returnBuilder.append(bookingSession.getFromCity());
                        returnBuilder.append("\nJourney Date: \t");
                        returnBuilder.append(bookingSession.getReturnJourneyDate());
                        returnBuilder.append("\nDeparture Time: \t");
                        returnBuilder.append(returnJourney.getDepartureTime());
                        returnBuilder.append("\nArrival Time: \t");
                        returnBuilder.append(returnJourney.getArrivalTime());
                        returnBuilder.append("\nTotal Passenger: \t");
                        returnBuilder.append(returnJourney.getPassengerCount());
                        returnBuilder.append("\nSeat List: \t");
                        returnBuilder.append(returnSeatList);
                        returnBuilder.append("\nBase Fare: \t");
                        returnBuilder.append(returnJourney.getBaseFare());
                        returnBuilder.append("\nGST: \t");
                        returnBuilder.append(returnJourney.getGst());
                        returnBuilder.append("\nSurcharge: \t");
                        returnBuilder.append(returnJourney.getSurchargeAmount());
                        returnBuilder.append("\nTotal Amount: \t");
                        returnBuilder.append(Double.parseDouble(returnJourney.getTotalFare())
                                + Double.parseDouble(returnJourney.getSurchargeAmount()));
                    } else {
                        returnBuilder = new StringBuilder();
                        returnBuilder.append("\t*Return Journey*\n\n");
                        returnBuilder.append(bookingSession.getToCity());
                        returnBuilder.append(" To ");
                        returnBuilder.append(bookingSession.getFromCity());
                        returnBuilder.append("\nJourney Date: \t");
                        returnBuilder.append(bookingSession.getReturnJourneyDate());
                        returnBuilder.append("\nDeparture Time: \t");
                        returnBuilder.append(returnJourney.getDepartureTime());
                        returnBuilder.append("\nArrival Time: \t");
                        returnBuilder.append(returnJourney.getArrivalTime());
                        returnBuilder.append("\nTotal Passenger: \t");
                        returnBuilder.append(returnJourney.getPassengerCount());
                        returnBuilder.append("\nSeat List: \t");
                        returnBuilder.append(returnSeatList);
                        returnBuilder.append("\nBase Fare: \t");
                        returnBuilder.append(returnJourney.getBaseFare());
                        returnBuilder.append("\nGST: \t");
                        returnBuilder.append(returnJourney.getGst());
                        returnBuilder.append("\nTotal Amount: \t");
                        returnBuilder.append(returnJourney.getTotalFare());
                    }
                    String returnSummary = returnBuilder.toString();
                    try {
                        final Dialog dialog = new Dialog(PaymentSelectionActivityV2.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(true);
                        dialog.setContentView(LayoutIds.dialog_fare_details);
                        TextView messageView = (TextView) dialog.findViewById(ViewIds.dialog_message_text);
                        View closeView = (TextView) dialog.findViewById(ViewIds.dialog_close_button);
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
                    if (bookingSession.getSurchargeFlag().equals("1")) {
                        onwardBuilder = new StringBuilder();
                        onwardBuilder.append("\t*Onward Journey*\n\n");
                        onwardBuilder.append(bookingSession.getFromCity());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCity());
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
                        onwardBuilder.append(bookingSession.getFromCity());
                        onwardBuilder.append(" To ");
                        onwardBuilder.append(bookingSession.getToCity());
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
        removeReturnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog = new Dialog(PaymentSelectionActivityV2.this);
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setContentView(LayoutIds.dialog_confirm);
                confirmDialog.setCancelable(false);
                ((TextView) confirmDialog.findViewById(ViewIds.confirm_dialog_message))
                        .setText(getResources().getString(StringIds.change_journey_message));
                View yesButton = (Button) confirmDialog.findViewById(ViewIds.confirm_dialog_yes);
                View noButton = (Button) confirmDialog.findViewById(ViewIds.confirm_dialog_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.cancel();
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
                        confirmDialog.cancel();
                    }
                });
                confirmDialog.show();
            }
        });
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
                        couponFlag = 1;
                        bookingFlag = 0;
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
                                        requestBuilder.buildApplyDiscountCoupon(userId, appliedCouponCode,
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
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                } catch (Exception ignored) {
                }
                if (settingFlags != null && settingFlags.length > 5 && settingFlags[5].trim().equals("1")) {
                    int messageId;
                    validation:
                    {
                        if (connectionDetector.isConnected()) {
                            if (passengerDetailsMode == 1) {
                                passengersValid:
                                {
                                    if (bookingSession.getReturnTrip() == 2) {
                                        int i = 0;
                                        onwardLoop:
                                        while (true) {
                                            if (i >= onwardJourney.getPassengerCount()) {
                                                for (int j = 0; j < returnJourney.getPassengerCount(); j++) {
                                                    if (returnNameInputs[j].getText().toString().trim().length() <= 0) {
                                                        break onwardLoop;
                                                    }
                                                    if (returnAgeInputs[j].getText().toString().trim().length() <= 0) {
                                                        messageId = StringIds.enter_passenger_age;
                                                        break validation;
                                                    }
                                                    if (idProofMode == 1 && returnIdTypeSpinners[j].getSelectedItemPosition() <= 0) {
                                                        messageId = StringIds.select_id_type;
                                                        break validation;
                                                    }
                                                    if (idProofMode == 1 && TextUtils.isEmpty(returnIdNumberInputs[j].getText())) {
                                                        messageId = StringIds.enter_id_number;
                                                        break validation;
                                                    }
                                                    if (j == 0) {
                                                        returnAges = returnAgeInputs[j].getText().toString();
                                                        returnNames = returnNameInputs[j].getText().toString();
                                                        if (idProofMode == 0) {
                                                            continue;
                                                        }
                                                        returnIdTypes = (String) idTypeValues.get(returnIdTypeSpinners[j]
                                                                .getSelectedItemPosition());
                                                        returnIdNumbers = returnIdNumberInputs[j].getText().toString().trim();
                                                    } else {
                                                        returnAges = returnAges + "," + returnAgeInputs[j].getText().toString();
                                                        returnNames = returnNames + "," + returnNameInputs[j].getText().toString();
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
                                                break passengersValid;
                                            }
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
                                    messageId = StringIds.enter_passenger_names;
                                    break validation;
                                }
                                onwardSeatDetails = "";
                                returnSeatDetails = "";
                                onwardSeatGenders = "";
                                returnSeatGenders = "";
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
                                        if (onwardGenderSpinners[i].getSelectedItem().toString().equals("Male")) {
                                            gender = "M";
                                        } else {
                                            gender = "F";
                                        }
                                        if (i == 0) {
                                            onwardSeatDetails = seatParts[0] + "," + gender + "," + onwardBaseFares[i] + ","
                                                    + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatGenders = seatParts[0] + "," + gender;
                                            onwardGenders = gender;
                                        } else {
                                            onwardSeatDetails = onwardSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatGenders = onwardSeatGenders + "|" + seatParts[0] + "," + gender;
                                            onwardGenders = onwardGenders + "," + gender;
                                        }
                                    }
                                    String[] returnSeats = returnJourney.getSeatDetails().split("\\|");
                                    String[] returnBaseFares = returnJourney.getSeatBaseFares().substring(1).split(",");
                                    String[] returnTaxes = returnJourney.getSeatServiceTaxes().substring(1).split(",");
                                    for (int i = 0; i < returnJourney.getPassengerCount(); i++) {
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
                                            returnSeatGenders = seatParts[0] + "," + gender;
                                            returnGenders = gender;
                                        } else {
                                            returnSeatDetails = returnSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + returnBaseFares[i] + "," + returnTaxes[i] + "," + seatTotal;
                                            returnSeatGenders = returnSeatGenders + "|" + seatParts[0] + "," + gender;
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
                                            onwardSeatGenders = seatParts[0] + "," + gender;
                                            onwardGenders = gender;
                                        } else {
                                            onwardSeatDetails = onwardSeatDetails + "#" + seatParts[0] + "," + gender + ","
                                                    + onwardBaseFares[i] + "," + onwardTaxes[i] + "," + seatTotal;
                                            onwardSeatGenders = onwardSeatGenders + "|" + seatParts[0] + "," + gender;
                                            onwardGenders = onwardGenders + "," + gender;
                                        }
                                    }
                                }
                            }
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
                                if (agreeCheckBox.isChecked()) {
                                    bookingFlag = 1;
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
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog = new Dialog(PaymentSelectionActivityV2.this);
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setContentView(LayoutIds.dialog_confirm);
                confirmDialog.setCancelable(false);
                ((TextView) confirmDialog.findViewById(ViewIds.confirm_dialog_message))
                        .setText(getResources().getString(StringIds.cancel_booking_message));
                View yesButton = (Button) confirmDialog.findViewById(ViewIds.confirm_dialog_yes);
                View noButton = (Button) confirmDialog.findViewById(ViewIds.confirm_dialog_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.cancel();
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
                        confirmDialog.cancel();
                    }
                });
                confirmDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AsyncTask task = bookingTask;
        if (task != null) {
            task.cancel(true);
            bookingTask = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redirects when the app has been disabled
        String[] flags = settingFlags;
        if (flags != null && flags.length > 1 && flags[1].trim().equals("0")) {
            startActivity(new Intent(getApplicationContext(), DisabledActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AsyncTask task = bookingTask;
        if (task != null) {
            task.cancel(true);
            bookingTask = null;
        }
    }

    // Sends a service request off the main thread and hands the response back to the activity.
    private static class ApiCallTask extends AsyncTask {
        final String action;
        private final WeakReference<PaymentSelectionActivityV2> activityRef;

        public ApiCallTask(String action, PaymentSelectionActivityV2 activity) {
            this.action = action;
            this.activityRef = new WeakReference<>(activity);
        }

        protected String runRequest(String... params) {
            if (activityRef.get() != null) {
                return activityRef.get().apiClient.callService(params[0], params[1]);
            }
            return "";
        }

        protected void deliverResult(String response) {
            PaymentSelectionActivityV2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleApiResult(action, response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }
    }
}
