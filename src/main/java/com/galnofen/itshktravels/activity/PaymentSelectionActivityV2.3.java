package com.galnofen.itshktravels.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import strings.StringIds;
import util.NavigationHelper;
import util.ToastHelper;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PaymentSelectionActivityV2 extends AppCompatActivity {

    private String email;
    private String contactPhone;
    private String[] passengerNames;
    private String otp;
    private double fareAmount;
    private int bookingId;
    private double returnBaseFare;
    private String cardHolder;
    private double onwardTotalFare;
    private String blockStatusFirst;
    private String destinationCode;
    private double grandBaseFare;
    private String blockStatusSecond;
    private String blockMessage;
    private String orderStatusMessage;
    private double discountAmount;
    private String blockIdFirst;
    private int orderStatus;
    private String blockIdSecond;
    private String gatewayUrl;
    private String merchantOrderId;
    private double baseFare;
    private String couponCodeUsedValue;
    private String orderNo;
    private int passengerCount;
    private String dateTextValue;
    private int prepaidCard;
    private int couponId;
    private int adultCount2;
    private String cardServiceTax;
    private String cardBaseFare;
    private String cardRoundUp;
    private Button payButton;
    private String cardNetAmount;
    private String cardPayableAmount;
    private String cardOriginalAmount;
    private EditText couponInput;
    private String rechargeDiscount;
    private EditText mobileInput;
    private EditText emailInput;
    private int[] journeyTypes;
    private String ccmBalance;
    private double[] totalBaseFares;
    private double[] staxWithoutRoundUps;
    private double[] totalStaxes;
    private double[] payableAmounts;
    private double[] discounts;
    private double[] staxRoundUpAmounts;
    private String[] baseFareLists;
    private String[] serviceTaxLists;
    private ProgressDialog progressDialog;
    private String[] roundUpLists;
    private String[] seatStrings;
    private int customerId;
    private int[] discountStatuses;
    private Spinner[] dayPickers;
    private String customerName;
    private String customerMobile;
    private EditText[] inputFields;
    private String customerEmail;
    private String blockId;
    private String paymentStatus;
    private String blockStatus;
    private String statusMessage;
    private String paymentPassword;
    private ApiCallTask bookingTask;
    private EditText[] secondaryInputFields;
    private String paymentOrderNo;
    private String couponMessage;

    private final SoapRequestBuilder apiClient = new SoapRequestBuilder();

    private final XmlApiClient responseParser = new XmlApiClient();

    private String contactName = "";
    private String bookingCode = "";
    private String paymentUrl = "";
    private String paymentStatusMessage = "";
    private String couponCode = "";
    /**
     * Counts parseBlockStatus calls: 0 fills the first block fields, 1 fills the second.
     */
    private int blockIndex = 0;
    private String cardNo;
    private String cardId;
    private int cardValid;
    private String cardStatusMessage;
    private String responseMessage;

    /**
     * Async task that runs one API call ({@code doInBackground}) and hands the result
     * back to {@link #handleResult(String, String)} ({@code onPostExecute}).
     *
     * <p>Holds only a {@link WeakReference} to the activity.
     */
    private static class ApiCallTask extends AsyncTask<String, Void, String> {
        final String action;
        /**
         * Weak reference so a pending call does not keep a finished activity alive; the result is
         * dropped once the activity has been collected.
         */
        private final WeakReference<PaymentSelectionActivityV2> activityRef;

        public ApiCallTask(String action, PaymentSelectionActivityV2 activity) {
            this.action = action;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            PaymentSelectionActivityV2 activity = this.activityRef.get();
            // params[0] is the action name and params[1] the request XML. If the activity is
            // already gone no request is sent and an empty string is returned.
            return activity != null ? activity.responseParser.sendRequest(params[0], params[1]) : "";
        }

        @Override
        protected void onPostExecute(String result) {
            PaymentSelectionActivityV2 activity = this.activityRef.get();
            // The activity may have been collected while the request ran; then there is nowhere to
            // deliver the result.
            if (activity == null) return;
            activity.handleResult(this.action, result);
        }
    }

    /**
     * Copies the fields of the card node into activity fields. Each tag is read in its own try, so
     * a missing tag or bad number leaves that field at its earlier value and does not stop the
     * remaining tags. With several matching nodes, the last one's values win.
     */
    public void parseCardResponse(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                try {
                    Node pin = nodeElement.getElementsByTagName("CardNo").item(0);
                    cardNo = pin.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin1 = nodeElement.getElementsByTagName("CardID").item(0);
                    cardId = pin1.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin2 = nodeElement.getElementsByTagName("OTP").item(0);
                    otp = pin2.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin3 = nodeElement.getElementsByTagName("IsValid").item(0);
                    // Integer.parseInt throws on empty or non-numeric text, which keeps the
                    // previous cardValid rather than resetting it to 0.
                    cardValid = Integer.parseInt(pin3.getTextContent());
                } catch (Exception e) {
                }

                try {
                    Node pin3 = nodeElement.getElementsByTagName("IsPrepaidCard").item(0);
                    // Same rule as IsValid: unparseable text keeps the old prepaidCard value.
                    prepaidCard = Integer.parseInt(pin3.getTextContent());
                } catch (Exception e) {
                }
                try {
                    Node pin4 = nodeElement.getElementsByTagName("BaseFare").item(0);
                    cardBaseFare = pin4.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin5 = nodeElement.getElementsByTagName("ServiceTax").item(0);
                    cardServiceTax = pin5.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin6 = nodeElement.getElementsByTagName("RoundUP").item(0);
                    cardRoundUp = pin6.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin10 = nodeElement.getElementsByTagName("CardPayableAmount").item(0);
                    cardPayableAmount = pin10.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin11 = nodeElement.getElementsByTagName("CardOriginalAmount").item(0);
                    cardOriginalAmount = pin11.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin12 = nodeElement.getElementsByTagName("DiscountRechrgeWise").item(0);
                    rechargeDiscount = pin12.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin13 = nodeElement.getElementsByTagName("TotalNetAmount").item(0);
                    cardNetAmount = pin13.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin14 = nodeElement.getElementsByTagName("StatusMsg").item(0);
                    cardStatusMessage = pin14.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin15 = nodeElement.getElementsByTagName("CCM_Balance").item(0);
                    ccmBalance = pin15.getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fills the order fields from the response. Fields are not cleared first, so a tag absent from
     * this response keeps the value from an earlier call.
     */
    public void parseOrderResponse(String xml, String tag) {
        Document doc = responseParser.parseDocument(xml);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tag) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);

                try {
                    Node pin = nodeElement.getElementsByTagName("OrderNo").item(0);
                    orderNo = pin.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin1 = nodeElement.getElementsByTagName("M_OrderID").item(0);
                    merchantOrderId = pin1.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin2 = nodeElement.getElementsByTagName("PGURL").item(0);
                    gatewayUrl = pin2.getTextContent();
                } catch (Exception e) {
                }
                try {
                    Node pin3 = nodeElement.getElementsByTagName("Status").item(0);
                    // A non-numeric Status leaves orderStatus unchanged, so an old status can
                    // survive a malformed reply.
                    orderStatus = Integer.parseInt(pin3.getTextContent());
                } catch (Exception e) {
                }
                try {
                    Node pin4 = nodeElement.getElementsByTagName("StatusMessage").item(0);
                    orderStatusMessage = pin4.getTextContent();
                } catch (Exception e) {
                }

            }
        }
    }

    /**
     * Checks the e-mail, then sends the FetchDefaultDiscountCoupon request on the thread pool; the
     * reply arrives through handleResult with the same action name.
     */
    public void validateAndFetchCoupon() {
        email = emailInput.getText().toString();
        contactPhone = mobileInput.getText().toString();
        // An empty contact name falls back to the phone number just read from the input.
        if (contactName == null || contactName.length() <= 0)
            contactName = contactPhone;
        if (email == null || email.length() <= 0 || !email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")) {
            ToastHelper.showToast(this, getString(StringIds.invalidEmail));
        } else {
            // Disabled before the request so the button cannot start a second call while this one
            // runs.
            payButton.setEnabled(false);
            // If the dialog cannot be shown, the request is still sent.
            try {
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Loading,Please Wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
            }
            bookingTask = new ApiCallTask("FetchDefaultDiscountCoupon", this);
            // The e-mail and mobile are read again from the inputs, not from the fields assigned
            // above, so the request carries whatever the inputs hold at this moment.
            String requestXml = apiClient.buildFetchDefaultDiscountCoupon(
                    bookingId, emailInput.getText().toString(), cardHolder,
                    mobileInput.getText().toString(), couponInput.getText().toString(),
                    couponCodeUsedValue, destinationCode, dateTextValue, adultCount2);
            // The action name goes both to the task, for routing the result, and as params[0] for
            // the request itself.
            bookingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"FetchDefaultDiscountCoupon", requestXml});
        }
    }


    /**
     * Keeps the CouponCode of the last matching node. With no match, couponCode keeps its previous
     * value, which starts as an empty string.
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
                        Node pin = nodeElement.getElementsByTagName("CouponCode").item(0);
                        couponCode = pin.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }


    }


    /**
     * Reads one block response. Which block fields it fills depends on blockIndex, so the block
     * calls must be parsed in the order they were made.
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
                        Node pin = nodeElement.getElementsByTagName("BlockID").item(0);
                        blockId = pin.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin1 = nodeElement.getElementsByTagName("Status").item(0);
                        blockStatus = pin1.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin3 = nodeElement.getElementsByTagName("Message").item(0);
                        blockMessage = pin3.getTextContent();
                    } catch (Exception e) {
                    }
                    // The first and second block responses are kept apart by call count
                    if (blockIndex == 0) {
                        blockStatusFirst = blockStatus;
                        blockIdFirst = blockId;
                    } else if (blockIndex == 1) {
                        blockStatusSecond = blockStatus;
                        blockIdSecond = blockId;
                    }

                }
            }
        }
        // The counter advances on every call, even when the response had no matching node, so a
        // failed first response still shifts the next one into the second slot. From the third
        // call on, only blockId, blockStatus and blockMessage change.
        blockIndex = blockIndex + 1;

    }

    /**
     * Rebuilds every per-journey array at the node count of this response, so values from an
     * earlier call are discarded even where this response lacks a tag. Index i in each array
     * refers to the same node.
     */
    public void parseCouponList(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;

        if (nodes != null && nodes.getLength() > 0) {
            // A missing or unparseable tag leaves the new slot at its default: 0 for numbers, null
            // for strings.
            journeyTypes = new int[nodes.getLength()];
            totalBaseFares = new double[nodes.getLength()];
            staxWithoutRoundUps = new double[nodes.getLength()];
            totalStaxes = new double[nodes.getLength()];
            payableAmounts = new double[nodes.getLength()];
            discounts = new double[nodes.getLength()];
            staxRoundUpAmounts = new double[nodes.getLength()];
            baseFareLists = new String[nodes.getLength()];
            serviceTaxLists = new String[nodes.getLength()];
            roundUpLists = new String[nodes.getLength()];
            seatStrings = new String[nodes.getLength()];
            discountStatuses = new int[nodes.getLength()];
            int count = nodes.getLength();

            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                if (nodeElement != null) {
                    try {
                        Node pin = nodeElement.getElementsByTagName("JourneyType").item(0);
                        journeyTypes[i] = Integer.parseInt(pin.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin1 = nodeElement.getElementsByTagName("CouponId").item(0);
                        // couponId, couponCode and couponMessage are single values, so with
                        // several nodes the last node's values win.
                        couponId = Integer.parseInt(pin1.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin17 = nodeElement.getElementsByTagName("CouponCode").item(0);
                        couponCode = pin17.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin7 = nodeElement.getElementsByTagName("TotalBaseFare").item(0);
                        totalBaseFares[i] = Double.valueOf(pin7.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin8 = nodeElement.getElementsByTagName("TotalStaxWithOutRoundUp").item(0);
                        staxWithoutRoundUps[i] = Double.valueOf(pin8.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin9 = nodeElement.getElementsByTagName("TotalStax").item(0);
                        totalStaxes[i] = Double.valueOf(pin9.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin11 = nodeElement.getElementsByTagName("Totalpayableamount").item(0);
                        payableAmounts[i] = Double.valueOf(pin11.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin12 = nodeElement.getElementsByTagName("TotalDiscount").item(0);
                        discounts[i] = Double.valueOf(pin12.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin13 = nodeElement.getElementsByTagName("STaxRoundUpAmount").item(0);
                        staxRoundUpAmounts[i] = Double.valueOf(pin13.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin14 = nodeElement.getElementsByTagName("BaseFareList").item(0);
                        baseFareLists[i] = pin14.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin15 = nodeElement.getElementsByTagName("ServiceTaxList").item(0);
                        serviceTaxLists[i] = pin15.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin16 = nodeElement.getElementsByTagName("RoundUpList").item(0);
                        roundUpLists[i] = pin16.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin18 = nodeElement.getElementsByTagName("CouponMsg").item(0);
                        couponMessage = pin18.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin19 = nodeElement.getElementsByTagName("SeatStringPara").item(0);
                        seatStrings[i] = pin19.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin20 = nodeElement.getElementsByTagName("DiscountStatus").item(0);
                        discountStatuses[i] = Integer.parseInt(pin20.getTextContent());
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Fills the payment fields; each tag is optional and keeps its old value when absent.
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
                        Node pin = nodeElement.getElementsByTagName("OrderNo").item(0);
                        paymentOrderNo = pin.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin1 = nodeElement.getElementsByTagName("PGURL").item(0);
                        paymentUrl = pin1.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin2 = nodeElement.getElementsByTagName("StatusMessage").item(0);
                        paymentStatusMessage = pin2.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin3 = nodeElement.getElementsByTagName("Password").item(0);
                        paymentPassword = pin3.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Fills the customer fields from the matching node; a non-numeric CustID leaves customerId
     * unchanged.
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
                        Node pin = nodeElement.getElementsByTagName("CustID").item(0);
                        customerId = Integer.parseInt(pin.getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        Node pin1 = nodeElement.getElementsByTagName("CustName").item(0);
                        customerName = pin1.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin2 = nodeElement.getElementsByTagName("CustEmail").item(0);
                        customerEmail = pin2.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin3 = nodeElement.getElementsByTagName("CustMobile").item(0);
                        customerMobile = pin3.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Status is kept as text here, unlike orderStatus, so no parse failure can occur for it.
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
                        Node pin2 = nodeElement.getElementsByTagName("StatusMessage").item(0);
                        statusMessage = pin2.getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        Node pin3 = nodeElement.getElementsByTagName("Status").item(0);
                        paymentStatus = pin3.getTextContent();
                    } catch (Exception e) {
                    }
                }

            }
        }
    }

    /**
     * Keeps the StatusMessage of the last matching node in responseMessage.
     */
    public void parseResponseMessage(String xmlString, String tagName) {
        Document doc = responseParser.parseDocument(xmlString);
        NodeList nodes = doc != null ? doc.getElementsByTagName(tagName) : null;
        if (nodes != null && nodes.getLength() > 0) {
            int count = nodes.getLength();
            for (int i = 0; i <= count; i++) {
                Element nodeElement = (Element) nodes.item(i);
                try {
                    Node pin2 = nodeElement.getElementsByTagName("StatusMessage").item(0);
                    responseMessage = pin2.getTextContent();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns the MD5 digest of the text as 32 lowercase hex digits, or null when the MD5
     * algorithm is not available.
     */
    public String md5(String source) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes to whatever
            // bytes that charset gives.
            messageDigest.update(source.getBytes());
            byte messageDigestMD5[] = messageDigest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigestMD5.length; i++) {
                // Masking with 0xFF turns a negative byte into 0–255; for example the byte -1
                // becomes "ff", not "ffffffff".
                String x = Integer.toHexString(((int) messageDigestMD5[i] & 0xFF));
                // Pads single digits so every byte gives two characters: 0x0A becomes "0a",
                // keeping the output length fixed.
                while (x.length() < 2)
                    x = "0" + x;


                hexString.append(x);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.navigateBack(this);
        } catch (Exception e) {
        }
    }
}
