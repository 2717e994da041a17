/*
 * Shows a booked bus trip's details taken from the launching intent (onward only when journeyType
 * is 1, onward plus return when it is 2) and lets the user cancel whole trips or, through the
 * partial checkbox, chosen seats. Every server call runs in a ServiceTask off the main thread and
 * returns through handleServiceResult, which switches on the method name, parses the XML reply
 * into fields and updates the views. Partial cancellation is two ordered calls:
 * PartialCancellationDetails fills parallel arrays that PartialConfirmCancellation sends back, and
 * the dialog between them opens only when the confirm button set partialConfirmPending to 1.
 * Listeners, parsers and the task callback share state through mutable fields.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfirmCancelActivity extends AppCompatActivity {
    private TextView pnrText;
    private TextView routeText;
    private TextView journeyDateText;
    private TextView seatNamesText;
    private TextView pnrAmountText;
    private TextView refundAmountText;
    private TextView statusText;
    private TextView headerText;
    private TextView pnrLabel;
    private TextView routeLabel;
    private TextView journeyDateLabel;
    private TextView seatNamesLabel;
    private TextView pnrAmountLabel;
    private TextView refundAmountLabel;
    private TextView customerLabel;
    private TextView customerText;
    private TextView returnPnrText;
    private TextView returnCustomerLabel;
    private TextView returnRouteText;
    private TextView returnJourneyDateText;
    private TextView returnSeatNamesText;
    private TextView returnPnrAmountText;
    private TextView returnRefundAmountText;
    private TextView returnPnrLabel;
    private TextView returnRouteLabel;
    private TextView returnJourneyDateLabel;
    private TextView returnSeatNamesLabel;
    private TextView returnPnrAmountLabel;
    private TextView returnRefundAmountLabel;
    private TextView returnCustomerText;
    private TextView totalRefundText;
    private TextView totalRefundLabel;
    private TextView returnJourneyLabel;
    private TextView policyLabel;
    private TextView termsText;
    private TextView partialHintText;
    /**
     * Shared by every dialog this activity opens. Each new dialog replaces the reference, and the
     * button listeners cancel whatever the field holds when they run. That is their own dialog as
     * long as only one is open at a time.
     */
    private Dialog dialog;
    private Bundle extras;
    private TableRow seatRow;
    private View divider;

    /**
     * Server message text written by both parsePolicyStatus and parsePartialConfirmStatus, so it
     * holds whichever of those replies was parsed last. It is shown in the policy alert and in the
     * failed partial-confirm toast.
     */
    private String statusMessage;
    private String onwardMessage;
    private String returnMessage;
    private String policyStatus;
    private String pnrNo;
    private String versionName;
    private String versionCode;
    private String orderDetailId;
    private String pnrAmount;
    private String roundTripPnrAmount;
    private String returnPnrAmount;
    private String refundPercent;
    private String custName;
    private String custMobile;
    private String orderId;
    private String cancelFailMessage;
    private String onwardRefundResult;
    private String returnRefundResult;
    private String ticketPrint;
    private String seatNames;
    private String journeyDate;
    private String subRoute;
    private String extraInfo;
    /**
     * Star-separated summary built in onCreate from order amount, refund amount, seat names,
     * refund charges and extraInfo. For example 500.0, 400.0, A1,A2 and 100.0 give
     * 500.0*400.0*A1,A2*100.0* followed by extraInfo.
     */
    private String refundSummary;
    private String email;
    private String payPnr;
    private String onwardSeatString;
    private String returnSeatString;
    private String roundTripSeatString;
    private String refundStatus;
    private String onwardNewPnr;
    private String returnNewPnr;
    private String partialDetailsMessage;
    private String returnJourneyDate;
    private String returnSubRoute;
    private String returnSeatNames;
    private String returnRefundPercent;
    private String returnOrderId;
    /**
     * Comma-joined MD5 strings, onward first and then return, rebuilt by the Yes handlers from the
     * current trip checkboxes. selectedPnrs, selectedOrderDetailIds and selectedAmounts are
     * rebuilt alongside in the same trip order.
     */
    private String checksums;
    private String selectedPnrs;
    private String selectedOrderId;
    private String selectedOrderDetailIds;
    private String selectedAmounts;
    private String onwardChecksum;
    private String returnChecksum;
    private String confirmMessage;

    /**
     * Seat checkboxes built by addOnwardSeatCheckBoxes when partial mode is switched on. The
     * refund and confirm buttons scan them only while the partial checkbox is ticked, so they stay
     * null until partial mode has been turned on once.
     */
    private CheckBox[] onwardSeatCheckBoxes;
    private CheckBox[] returnSeatCheckBoxes;
    /**
     * Comma-separated codes from preferences. Only index 12 is read here, and the value 0 there
     * hides partial cancellation.
     */
    private String[] appSettings;
    private String[] onwardSeats;
    private String[] returnSeats;
    /**
     * Parallel arrays filled by parsePartialCancellationDetails, one slot per CancellationDetails
     * node in the latest details reply. Slot 0 is the first node and slot 1 the second. The
     * partial confirm request sends these slots back without change.
     */
    private String[] cancelSeatLists;
    private String[] refundAmounts;
    private String[] merchantOrderIds;
    private String[] refundPercents;
    private int[] custIds;
    private String[] pnrNos;
    private String[] orderIds;
    private String[] orderDetailIds;

    private LinearLayout onwardSeatDividers;
    private LinearLayout onwardSeatContainer;
    private LinearLayout partialSeatLayout;
    private LinearLayout returnSeatDividers;
    private LinearLayout returnSeatContainer;
    private LinearLayout policyContainer;
    private CheckBox termsCheckBox;
    private CheckBox returnCheckBox;
    private CheckBox onwardCheckBox;
    private CheckBox partialCheckBox;
    private Button checkRefundButton;
    private Button confirmButton;
    private Button viewTermsButton;
    private Button hideTermsButton;
    private WebView policyWebView;
    private ProgressDialog progressDialog;
    private AppPreferences preferences;
    private BusBookingApi onwardBooking;
    private SimpleDateFormat sdf;
    private SimpleDateFormat outputFormat;
    private ServiceTask serviceTask;

    /**
     * Full-trip amounts from the intent extras, used while partial mode is off. refundAmount and
     * returnRefundAmount also feed the full-cancellation checksums and selectedAmounts.
     */
    private double orderAmount;
    private double refundAmount;
    private double refundCharges;
    private double returnOrderAmount;
    private double returnRefundAmount;
    /**
     * Status of the latest PartialConfirmCancellation reply. A value of 0 or less is a failure. A
     * value of 1 shows the ticket or home dialog. Any other positive value shows the OK dialog
     * plus a not-cancelled toast.
     */
    private int partialConfirmStatus;
    private int destinationCityId;
    private int sourceCityId;
    /**
     * Status of the latest PartialCancellationDetails reply. A value of 0 or less stops the
     * handler before the arrays are parsed and shows partialDetailsMessage instead.
     */
    private int partialDetailsStatus;
    private int returnSourceCityId;
    private int returnDestinationCityId;
    private int companyId;

    private final SoapRequestBuilder apiService = new SoapRequestBuilder();
    private final XmlApiClient xmlParser = new XmlApiClient();
    private String pendingText = "";
    private String remarkText = "";
    private String cancelStatusMessage = "";
    private String confirmTitle = "";
    /**
     * Drops trailing zeros and keeps at most two decimals, so 400.0 prints as 400 and 123.456
     * prints as 123.46.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#.##");
    /**
     * Set from the ConfirmCancellation reply. A value of 1 means the full cancellation went
     * through, and it makes both back paths go to the home screen with a cleared task.
     */
    private int cancelStatus = 0;
    private String fromActivity = "";
    /**
     * Read from the NojourneyType extra. A value of 1 loads only the onward trip, and 2 also loads
     * the r_ prefixed return trip. Any other value, including the 0 of a missing extra, loads
     * neither.
     */
    private int journeyType = 0;
    private String returnOrderDetailId = "";
    private String returnPnrNo = "";
    private String cancellationPolicy = "";
    /**
     * Set once a policy reply with status 1 has been shown. Later taps on the view-terms button
     * then reuse cancellationPolicy instead of calling the server again.
     */
    private boolean policyLoaded = false;
    /**
     * Comma-joined labels of the ticked seat boxes; ticking the first and third of A1, A2 and A3
     * gives A1,A3. The check-refund and confirm buttons rebuild it, and the reply handlers read it
     * to tell which trips were picked.
     */
    private String selectedOnwardSeats = "";
    private String selectedReturnSeats = "";
    private int returnSelected = 0;
    private int onwardSelected = 0;
    /**
     * Set to 1 by the confirm button in partial mode, so the next PartialCancellationDetails reply
     * opens the confirmation dialog. It returns to 0 on an empty reply, a failed partial confirm
     * or a No tap. The check-refund button leaves it unchanged.
     */
    private int partialConfirmPending = 0;
    private String refundStatusMessage = "";
    private String ticketStatusMessage = "";
    private int totalPax;
    private int returnTotalPax;
    private final String activityTag = "ConfirmCancelActivity";
    /**
     * Time of the last accepted tap, shared by the confirm button and both Yes buttons. A tap less
     * than 1000 ms after it is dropped, so taps at 5000 ms and 5600 ms run only the first. Because
     * the value is shared, a Yes tapped within a second of the confirm button is dropped too.
     */
    private long mLastClickTime = 0L;

    /**
     * Closes the current progress dialog if it is showing. Any exception while dismissing, for
     * example once its window is gone, is swallowed.
     */
    private void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates a fresh non-cancelable spinner on each call and stores it in progressDialog, so
     * dismissProgress closes only the most recent one. printError decides whether a failure to
     * show it is printed.
     */
    private void showProgress(String message, boolean printError) {
        try {
            progressDialog = new ProgressDialog(ConfirmCancelActivity.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            if (printError) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches a ServiceTask reply by the method name the task was created with. Each branch
     * first closes the progress dialog and then reads fields that the matching request path set
     * before the call.
     */
    private void handleServiceResult(String method, String result) {
        // A null or empty reply counts as a network failure. Clearing partialConfirmPending keeps
        // a later details reply from opening the confirm dialog.
        if (TextUtils.isEmpty(result)) {
            dismissProgress();
            partialConfirmPending = 0;
            startActivity(new Intent(this, InternetErrorActivity.class));
        } else if (method.equals("GetCancellationPolicy")) {
            dismissProgress();
            parseCancellationPolicy(result, "GetCancellationPolicy");
            parsePolicyStatus(result, "StatusMessage");
            if ("1".equalsIgnoreCase(policyStatus)) {
                // The web view was added to the container by the view-terms button, so loading
                // here replaces the empty text it showed while waiting.
                policyWebView.loadData(cancellationPolicy, "text/html", "utf-8");
                policyLoaded = true;
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(statusMessage).setTitle("Alert!!..").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
            Dialog alert = builder.create();
            alert.show();
        } else if (method.equals("PartialCancellationDetails")) {
            dismissProgress();
            parsePartialStatus(result, "StatusMessage");
            // A failed details lookup resets the total to 0.0 and leaves the arrays from any
            // earlier reply in place.
            if (partialDetailsStatus <= 0) {
                ToastHelper.show(this, partialDetailsMessage);
                totalRefundText.setText("0.0");
                return;
            }
            // Replaces the parallel arrays with this reply's nodes. They must be filled here,
            // before the Yes handler below sends slots 0 and 1 back to the server.
            parsePartialCancellationDetails(result, "CancellationDetails");
            if (partialCheckBox.isChecked()) {
                // One-way partial: the onward box is forced on and the first node's refund is
                // shown. For example RefundAmount 450 and RefundPer 75.0 show as 450( 75% ), with
                // a total of 450.
                if (journeyType == 1) {
                    onwardCheckBox.setChecked(true);
                    if (onwardCheckBox.isChecked()) {
                        refundAmountText.setText(refundAmounts[0] + "( "
                                + amountFormat.format(Double.parseDouble(refundPercents[0])) + "% )");
                        totalRefundText.setText("" + refundAmounts[0]);
                    } else {
                        refundAmountText.setText("-*-");
                    }
                }
                // Round-trip partial: slot 0 is read as onward and slot 1 as return when both seat
                // lists were sent, and slot 0 as the single chosen trip otherwise. With both, the
                // total adds the two amounts, so 300 and 200.5 give 500.5.
                if (journeyType == 2) {
                    onwardCheckBox.setChecked(true);
                    returnCheckBox.setChecked(true);
                    if (!onwardCheckBox.isChecked() || !returnCheckBox.isChecked()) {
                        Toast.makeText(this, StringIds.select_trip, Toast.LENGTH_SHORT).show();
                    } else if (selectedOnwardSeats.length() > 0 && selectedReturnSeats.length() > 0) {
                        totalRefundText.setText("" + amountFormat.format(Double.parseDouble(refundAmounts[0])
                                + Double.parseDouble(refundAmounts[1])));
                        refundAmountText.setText(refundAmounts[0] + "( "
                                + amountFormat.format(Double.parseDouble(refundPercents[0])) + "% )");
                        returnRefundAmountText.setText("" + refundAmounts[1] + "( "
                                + amountFormat.format(Double.parseDouble(refundPercents[1])) + "% )");
                    } else if (selectedOnwardSeats.length() > 0) {
                        totalRefundText.setText("" + refundAmounts[0]);
                        refundAmountText.setText(refundAmounts[0] + "( "
                                + amountFormat.format(Double.parseDouble(refundPercents[0])) + "% )");
                        returnRefundAmountText.setText("0");
                    } else if (selectedReturnSeats.length() <= 0) {
                        totalRefundText.setText("-*-");
                    } else {
                        // Only return seats were selected, so their details come first
                        totalRefundText.setText("" + refundAmounts[0]);
                        refundAmountText.setText("0");
                        returnRefundAmountText.setText("" + refundAmounts[0] + "( "
                                + amountFormat.format(Double.parseDouble(refundPercents[0])) + "% )");
                    }
                }
            } else {
                if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                    totalRefundText.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
                    refundAmountText.setText(amountFormat.format(refundAmount) + "( "
                            + amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
                    returnRefundAmountText.setText(amountFormat.format(returnRefundAmount) + "("
                            + amountFormat.format(Double.parseDouble(returnRefundPercent)) + "%)");
                }
                if (returnCheckBox.isChecked() && !onwardCheckBox.isChecked()) {
                    totalRefundText.setText("" + amountFormat.format(returnRefundAmount));
                    refundAmountText.setText("0");
                    returnRefundAmountText.setText(amountFormat.format(returnRefundAmount) + "( "
                            + amountFormat.format(Double.parseDouble(returnRefundPercent)) + "% )");
                }
                if (onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                    totalRefundText.setText("" + amountFormat.format(refundAmount));
                    refundAmountText.setText(amountFormat.format(refundAmount) + "( "
                            + amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
                    returnRefundAmountText.setText("0");
                }
                if (!onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                    totalRefundText.setText("0");
                    refundAmountText.setText("0");
                }
            }
            // Only a details call started by the confirm button continues to confirmation. A
            // check-refund reply stops here after updating the figures.
            if (partialConfirmPending != 1) {
                return;
            }
            // The confirmation dialog cannot be dismissed by back or outside taps, so the user
            // must press Yes or No.
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.dialog_confirm);
            dialog.setCancelable(false);
            ((TextView) dialog.findViewById(ViewIds.txt_dialog_message))
                    .setText(getResources().getString(StringIds.confirm_cancel_message));
            Button yesButton = (Button) dialog.findViewById(ViewIds.btn_dialog_yes);
            Button noButton = (Button) dialog.findViewById(ViewIds.btn_dialog_no);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Drops a second Yes within a second of the previous accepted tap, so one
                        // confirmation cannot send two requests.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {
                    }
                    dialog.cancel();
                    // Cleared before the request goes out; parsePartialConfirmCancellation
                    // rebuilds it from the reply.
                    confirmMessage = "";
                    // Worked input for the existing format: pnrNo 1234, orderId 55, orderDetailId
                    // 66 and refundAmount 400.0 hash the text 1234|55|66|400.0| followed by the
                    // fixed suffix. The double prints with its .0. Any exception is swallowed and
                    // leaves the earlier values.
                    try {
                        // Checksum per trip: MD5 of pnr|order|order detail|amount|key
                        if (journeyType == 1) {
                            selectedPnrs = String.valueOf(pnrNo);
                            selectedOrderId = orderId;
                            selectedOrderDetailIds = orderDetailId;
                            selectedAmounts = String.valueOf(refundAmount);
                            onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId + "|" + refundAmount
                                    + "|CHECKSUM_KEY_PLACEHOLDER");
                            checksums = onwardChecksum;
                        }
                        if (journeyType == 2) {
                            if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                                selectedPnrs = pnrNo + "," + returnPnrNo;
                                selectedOrderId = orderId;
                                selectedOrderDetailIds = orderDetailId + "," + returnOrderDetailId;
                                selectedAmounts = String.valueOf(refundAmount + returnRefundAmount);
                                onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId + "|" + refundAmount
                                        + "|CHECKSUM_KEY_PLACEHOLDER");
                                returnChecksum = md5(returnPnrNo + "|" + orderId + "|" + returnOrderDetailId + "|"
                                        + returnRefundAmount + "|CHECKSUM_KEY_PLACEHOLDER");
                                checksums = onwardChecksum + "," + returnChecksum;
                            }
                            if (returnCheckBox.isChecked() && !onwardCheckBox.isChecked()) {
                                selectedPnrs = String.valueOf(returnPnrNo);
                                selectedOrderId = orderId;
                                selectedOrderDetailIds = returnOrderDetailId;
                                selectedAmounts = String.valueOf(returnRefundAmount);
                                returnChecksum = md5(returnPnrNo + "|" + orderId + "|" + returnOrderDetailId + "|"
                                        + returnRefundAmount + "|CHECKSUM_KEY_PLACEHOLDER");
                                checksums = returnChecksum;
                            }
                            if (onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                                selectedPnrs = String.valueOf(pnrNo);
                                selectedOrderId = orderId;
                                selectedOrderDetailIds = orderDetailId;
                                selectedAmounts = String.valueOf(refundAmount);
                                onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId + "|" + refundAmount
                                        + "|CHECKSUM_KEY_PLACEHOLDER");
                                checksums = onwardChecksum;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // The confirm is sent only while partial mode is on and at least one seat was
                    // collected. The arguments are the arrays from the details reply, so their
                    // slot order must match the branch chosen here.
                    if (partialCheckBox.isChecked()
                            && (selectedOnwardSeats.length() > 0 || selectedReturnSeats.length() > 0)) {
                        // A one-way trip sends just slot 0, the only node a one-trip details reply
                        // is read for.
                        if (journeyType == 1) {
                            showProgress(getString(StringIds.msg_cancelling), false);
                            serviceTask = new ServiceTask("PartialConfirmCancellation", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialConfirmCancellation",
                                    apiService.buildPartialConfirmCancellation(custIds[0], orderDetailIds[0], orderIds[0],
                                            merchantOrderIds[0], refundAmounts[0], cancelSeatLists[0], pnrNos[0]));
                        }
                        // When both trips are picked, slots 0 and 1 go together as onward then
                        // return. When one trip is picked, slot 0 alone goes, whichever trip it
                        // is, so the last two branches build the same request.
                        if (journeyType == 2 && selectedOnwardSeats.length() > 0
                                && selectedReturnSeats.length() > 0) {
                            showProgress(getString(StringIds.msg_cancelling), false);
                            serviceTask = new ServiceTask("PartialConfirmCancellation", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialConfirmCancellation",
                                    apiService.buildPartialConfirmCancellation(custIds[0], orderDetailIds[0],
                                            orderIds[0], merchantOrderIds[0], refundAmounts[0], cancelSeatLists[0],
                                            pnrNos[0], orderDetailIds[1], orderIds[1], merchantOrderIds[1],
                                            refundAmounts[1], cancelSeatLists[1], pnrNos[1]));
                        } else if (journeyType == 2 && selectedOnwardSeats.length() > 0) {
                            showProgress(getString(StringIds.msg_cancelling), false);
                            serviceTask = new ServiceTask("PartialConfirmCancellation", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialConfirmCancellation",
                                    apiService.buildPartialConfirmCancellation(custIds[0], orderDetailIds[0], orderIds[0],
                                            merchantOrderIds[0], refundAmounts[0], cancelSeatLists[0], pnrNos[0]));
                        } else if (journeyType == 2 && selectedReturnSeats.length() > 0) {
                            showProgress(getString(StringIds.msg_cancelling), false);
                            serviceTask = new ServiceTask("PartialConfirmCancellation", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialConfirmCancellation",
                                    apiService.buildPartialConfirmCancellation(custIds[0], orderDetailIds[0], orderIds[0],
                                            merchantOrderIds[0], refundAmounts[0], cancelSeatLists[0], pnrNos[0]));
                        }
                    }
                }
            });
            // Clearing the flag means a later details reply, for example from the check-refund
            // button, only updates figures and does not reopen this dialog.
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    partialConfirmPending = 0;
                    dialog.cancel();
                }
            });
            dialog.show();
        } else if (method.equals("PartialConfirmCancellation")) {
            dismissProgress();
            parsePartialConfirmStatus(result, "StatusMessage");
            // A failure shows the server's statusMessage and clears the pending flag so the user
            // can try again from the same form.
            if (partialConfirmStatus <= 0) {
                Toast.makeText(this, "" + statusMessage, Toast.LENGTH_SHORT).show();
                partialConfirmPending = 0;
                return;
            }
            // Builds confirmMessage from the ConfirmCancellation nodes and reads ticketPrint. The
            // dialogs below show confirmMessage whichever branch is taken.
            parsePartialConfirmCancellation(result, "ConfirmCancellation");
            parseTicketPrint(result, "TicketPrint");
            // Status 1 with ticket text offers the ticket screen, and status 1 with empty ticket
            // text offers the home screen.
            if (partialConfirmStatus == 1) {
                if (ticketPrint.length() > 0) {
                    dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(LayoutIds.dialog_confirm);
                    dialog.setCancelable(false);
                    ((TextView) dialog.findViewById(ViewIds.txt_dialog_message)).setText(confirmMessage);
                    Button okButton = (Button) dialog.findViewById(ViewIds.btn_dialog_yes);
                    ((Button) dialog.findViewById(ViewIds.btn_dialog_no)).setVisibility(View.GONE);
                    okButton.setText("View Ticket");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            // The ticket text is passed as an extra and also saved in preferences.
                            // The new-task and clear-task flags drop this activity and everything
                            // under it from the back stack.
                            Intent intent = new Intent(ConfirmCancelActivity.this, TicketPrintActivity.class);
                            intent.putExtra("TicketPrint", ticketPrint);
                            preferences.setTicket(ticketPrint);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            finish();
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                } else if (ticketPrint.equals("")) {
                    dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(LayoutIds.dialog_confirm);
                    dialog.setCancelable(false);
                    ((TextView) dialog.findViewById(ViewIds.txt_dialog_message)).setText(confirmMessage);
                    Button okButton = (Button) dialog.findViewById(ViewIds.btn_dialog_yes);
                    ((Button) dialog.findViewById(ViewIds.btn_dialog_no)).setVisibility(View.GONE);
                    okButton.setText("Ok");
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                            // Going home clears the task, so back from the home screen cannot
                            // return to this finished cancellation.
                            Intent intent = new Intent(ConfirmCancelActivity.this, NavigationDrawerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dialog.show();
                }
            } else {
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(LayoutIds.dialog_confirm);
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(ViewIds.txt_dialog_message)).setText(confirmMessage);
                Button okButton = (Button) dialog.findViewById(ViewIds.btn_dialog_yes);
                ((Button) dialog.findViewById(ViewIds.btn_dialog_no)).setVisibility(View.GONE);
                okButton.setText("OK");
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                        Intent intent = new Intent(ConfirmCancelActivity.this, NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }
            if (partialConfirmStatus == 1) {
                statusText.setVisibility(View.GONE);
            } else {
                Toast.makeText(this, "Ticket not Cancled", Toast.LENGTH_SHORT).show();
            }
            // After any positive status the whole form is hidden, so nothing can be selected or
            // submitted again on this screen.
            partialSeatLayout.setVisibility(View.GONE);
            partialHintText.setVisibility(View.GONE);
            termsCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            pnrText.setVisibility(View.GONE);
            customerLabel.setVisibility(View.GONE);
            customerText.setVisibility(View.GONE);
            routeText.setVisibility(View.GONE);
            journeyDateText.setVisibility(View.GONE);
            seatNamesText.setVisibility(View.GONE);
            pnrAmountText.setVisibility(View.GONE);
            refundAmountText.setVisibility(View.GONE);
            pnrLabel.setVisibility(View.GONE);
            routeLabel.setVisibility(View.GONE);
            journeyDateLabel.setVisibility(View.GONE);
            seatNamesLabel.setVisibility(View.GONE);
            pnrAmountLabel.setVisibility(View.GONE);
            refundAmountLabel.setVisibility(View.GONE);
            onwardCheckBox.setVisibility(View.GONE);
            policyLabel.setVisibility(View.GONE);
            returnPnrText.setVisibility(View.GONE);
            returnPnrLabel.setVisibility(View.GONE);
            returnCustomerText.setVisibility(View.GONE);
            returnCustomerLabel.setVisibility(View.GONE);
            returnRouteText.setVisibility(View.GONE);
            returnJourneyDateText.setVisibility(View.GONE);
            returnSeatNamesText.setVisibility(View.GONE);
            returnPnrAmountText.setVisibility(View.GONE);
            returnRefundAmountText.setVisibility(View.GONE);
            returnPnrLabel.setVisibility(View.GONE);
            returnRouteLabel.setVisibility(View.GONE);
            returnJourneyDateLabel.setVisibility(View.GONE);
            returnSeatNamesLabel.setVisibility(View.GONE);
            returnPnrAmountLabel.setVisibility(View.GONE);
            returnRefundAmountLabel.setVisibility(View.GONE);
            returnCheckBox.setVisibility(View.GONE);
            returnJourneyLabel.setVisibility(View.GONE);
            viewTermsButton.setVisibility(View.GONE);
            hideTermsButton.setVisibility(View.GONE);
            policyContainer.setVisibility(View.GONE);
            totalRefundLabel.setVisibility(View.GONE);
            totalRefundText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            partialCheckBox.setVisibility(View.GONE);
        } else if (method.equals("ConfirmCancellation")) {
            dismissProgress();
            parseCancelStatus(result, "StatusMessage");
            parseCancellationDetails(result, "CancellationDetails");
            // Status 1 joins the refund and ticket status texts from CancellationDetails.
            // cancelStatus 1 also changes where both back paths lead.
            if (cancelStatus == 1) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Refund Status : " + refundStatusMessage + "  \n\n Ticket Status : "
                        + ticketStatusMessage);
            } else {
                // An empty or missing server message is replaced by the stock not-cancelled string
                // before it is shown.
                String message = cancelStatusMessage;
                if (message == null || message.length() <= 0) {
                    cancelStatusMessage = getResources().getString(StringIds.ticket_not_cancelled);
                }
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(cancelStatusMessage);
            }
            termsCheckBox.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            pnrText.setVisibility(View.GONE);
            customerLabel.setVisibility(View.GONE);
            customerText.setVisibility(View.GONE);
            routeText.setVisibility(View.GONE);
            journeyDateText.setVisibility(View.GONE);
            seatNamesText.setVisibility(View.GONE);
            pnrAmountText.setVisibility(View.GONE);
            refundAmountText.setVisibility(View.GONE);
            pnrLabel.setVisibility(View.GONE);
            routeLabel.setVisibility(View.GONE);
            journeyDateLabel.setVisibility(View.GONE);
            seatNamesLabel.setVisibility(View.GONE);
            pnrAmountLabel.setVisibility(View.GONE);
            refundAmountLabel.setVisibility(View.GONE);
            onwardCheckBox.setVisibility(View.GONE);
            policyLabel.setVisibility(View.GONE);
            returnPnrText.setVisibility(View.GONE);
            returnPnrLabel.setVisibility(View.GONE);
            returnCustomerText.setVisibility(View.GONE);
            returnCustomerLabel.setVisibility(View.GONE);
            returnRouteText.setVisibility(View.GONE);
            returnJourneyDateText.setVisibility(View.GONE);
            returnSeatNamesText.setVisibility(View.GONE);
            returnPnrAmountText.setVisibility(View.GONE);
            returnRefundAmountText.setVisibility(View.GONE);
            returnPnrLabel.setVisibility(View.GONE);
            returnRouteLabel.setVisibility(View.GONE);
            returnJourneyDateLabel.setVisibility(View.GONE);
            returnSeatNamesLabel.setVisibility(View.GONE);
            returnPnrAmountLabel.setVisibility(View.GONE);
            returnRefundAmountLabel.setVisibility(View.GONE);
            returnCheckBox.setVisibility(View.GONE);
            returnJourneyLabel.setVisibility(View.GONE);
            viewTermsButton.setVisibility(View.GONE);
            hideTermsButton.setVisibility(View.GONE);
            policyContainer.setVisibility(View.GONE);
            totalRefundLabel.setVisibility(View.GONE);
            totalRefundText.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            partialCheckBox.setVisibility(View.GONE);
            onwardSeatContainer.setVisibility(View.GONE);
            onwardSeatContainer.setVisibility(View.GONE);
            partialSeatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each parser here follows one pattern: parse the reply into a DOM document, find elements
     * with the given tag anywhere in it, and copy named child text into fields. A missing child
     * makes item(0) null, the exception is swallowed and the field keeps its earlier value. When
     * several elements match, the last one holding the child wins.
     */
    public void parseCancellationPolicy(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            // The loop runs up to and including getLength. At that index NodeList.item returns
            // null, and the null check skips it.
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        cancellationPolicy = element.getElementsByTagName("CancellationPolicy").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Allocates every array at the node count before filling, so arrays from an earlier reply are
     * dropped and a one-node reply has no slot 1. A missing string child leaves its slot null, and
     * a missing or non-numeric CustID leaves 0.
     */
    public void parsePartialCancellationDetails(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            cancelSeatLists = new String[nodes.getLength()];
            pnrNos = new String[nodes.getLength()];
            merchantOrderIds = new String[nodes.getLength()];
            orderIds = new String[nodes.getLength()];
            orderDetailIds = new String[nodes.getLength()];
            custIds = new int[nodes.getLength()];
            refundAmounts = new String[nodes.getLength()];
            refundPercents = new String[nodes.getLength()];
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        cancelSeatLists[i] = element.getElementsByTagName("Cancel_SeatList").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        pnrNos[i] = element.getElementsByTagName("PNRNo").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        merchantOrderIds[i] = element.getElementsByTagName("M_OrderID").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        orderIds[i] = element.getElementsByTagName("OrderID").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        orderDetailIds[i] = element.getElementsByTagName("OrderDetailID").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        custIds[i] = Integer.parseInt(element.getElementsByTagName("CustID").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        refundAmounts[i] = element.getElementsByTagName("RefundAmount").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        refundPercents[i] = element.getElementsByTagName("RefundPer").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * If the reply nests a StatusMessage child inside the StatusMessage element, the document
     * search also returns that child. The child has no children of its own, so its lookups throw
     * and are ignored, and the outer element's values, met first in document order, remain.
     */
    public void parsePartialStatus(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        partialDetailsStatus = Integer.parseInt(element.getElementsByTagName("Status").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        partialDetailsMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Resets the new PNRs and the message, then reads each ConfirmCancellation node. The
     * onward/return split depends on onwardNewPnr being non-empty after the first node; if that
     * node lacks NewPNRNO, the next node also lands in the onward fields.
     */
    public void parsePartialConfirmCancellation(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        onwardNewPnr = "";
        returnNewPnr = "";
        confirmMessage = "";
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        // The status is taken from every node, so the last node's Status is what
                        // the handler checks for 1.
                        partialConfirmStatus = Integer.parseInt(element.getElementsByTagName("Status").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    // The first node carries the onward trip, a later one the return trip
                    if (onwardNewPnr.equals("")) {
                        try {
                            onwardNewPnr = element.getElementsByTagName("NewPNRNO").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        try {
                            onwardRefundResult = element.getElementsByTagName("RefundAmount").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        try {
                            onwardMessage = element.getElementsByTagName("Message").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            returnNewPnr = element.getElementsByTagName("NewPNRNO").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        try {
                            returnRefundResult = element.getElementsByTagName("RefundAmount").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                        try {
                            returnMessage = element.getElementsByTagName("Message").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                    }
                    String message;
                    // Both trips picked: the onward and return blocks are joined with a blank
                    // line. Each adds a New PNR No line only when its new PNR is neither empty nor
                    // 0, so an onward NewPNRNO of 0 gives just the message and refund lines.
                    if (selectedOnwardSeats.length() > 0 && selectedReturnSeats.length() > 0) {
                        if (onwardNewPnr.length() > 0 && !onwardNewPnr.equals("0")) {
                            String newPnrText = "New PNR No:" + onwardNewPnr;
                            confirmMessage = "Onward Journey \n" + onwardMessage + "\nRefund Amount :"
                                    + onwardRefundResult + "\n" + newPnrText;
                        } else {
                            confirmMessage = "Onward Journey \n" + onwardMessage + "\nRefund Amount :"
                                    + onwardRefundResult;
                        }
                        if (returnNewPnr.length() <= 0 || returnNewPnr.equals("0")) {
                            message = confirmMessage + "\n\n Return Journey \n" + returnMessage
                                    + "\nRefund Amount :" + returnRefundResult;
                        } else {
                            message = confirmMessage + "\n\nReturn Journey \n" + returnMessage
                                    + "\nRefund Amount :" + returnRefundResult + "\n" + "New PNR No:" + returnNewPnr;
                        }
                    } else {
                        // One trip picked: its reply sits in the onward fields whichever trip it
                        // was, and only the heading changes. With no seats picked the node is
                        // skipped and confirmMessage stays empty.
                        String heading;
                        if (selectedOnwardSeats.length() > 0) {
                            heading = "Onward Journey \n";
                        } else if (selectedReturnSeats.length() > 0) {
                            heading = "Return Journey \n";
                        } else {
                            continue;
                        }
                        if (onwardNewPnr.length() <= 0 || onwardNewPnr.equals("0")) {
                            message = heading + onwardMessage + "\nRefund Amount :" + onwardRefundResult;
                        } else {
                            message = heading + onwardMessage + "\nRefund Amount :" + onwardRefundResult
                                    + "\n" + "New PNR No:" + onwardNewPnr;
                        }
                    }
                    // confirmMessage is rebuilt after every node, so the text left after the last
                    // node is what the dialogs show.
                    confirmMessage = message;
                }
            }
        }
    }

    /**
     * Reads Status and StatusMessage of the partial confirm reply. statusMessage is shared with
     * the policy parser, so the last of the two to run decides its text.
     */
    public void parsePartialConfirmStatus(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        partialConfirmStatus = Integer.parseInt(element.getElementsByTagName("Status").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Called with the tag TicketPrint and reads a TicketPrint child, so it gets text only when
     * that element holds another element of the same name. Otherwise ticketPrint keeps its earlier
     * value.
     */
    public void parseTicketPrint(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        ticketPrint = element.getElementsByTagName("TicketPrint").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * policyStatus stays text, and the policy branch compares it to 1 ignoring case.
     */
    public void parsePolicyStatus(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        policyStatus = element.getElementsByTagName("Status").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * cancelStatus keeps its last value, 0 at first, when Status is missing or not a number, and
     * the handler then takes the not-cancelled path.
     */
    public void parseCancelStatus(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        cancelStatusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        cancelStatus = Integer.parseInt(element.getElementsByTagName("Status").item(0).getTextContent());
                    } catch (Exception e) {
                    }
                    try {
                        refundStatus = element.getElementsByTagName("RefundStatus").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Reads the refund and ticket status texts that are shown together when cancelStatus is 1.
     */
    public void parseCancellationDetails(String xml, String tag) {
        Document document = xmlParser.parseDocument(xml);
        NodeList nodes;
        if (document != null) {
            nodes = document.getElementsByTagName(tag);
        } else {
            nodes = null;
        }
        if (nodes != null && nodes.getLength() > 0) {
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element element = (Element) nodes.item(i);
                if (element != null) {
                    try {
                        refundStatusMessage = element.getElementsByTagName("RefundStatusMsg").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        ticketStatusMessage = element.getElementsByTagName("StatusMsg").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * After a successful full cancellation, or from any caller other than the two cancellation
     * screens, back goes home with the task cleared. From CancellationActivityAuto it opens
     * bookings the same way. From CancellationActivity it just finishes, returning to the screen
     * beneath.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        if (cancelStatus == 1) {
            intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (fromActivity.equals("CancellationActivityAuto")) {
            intent = new Intent(getApplicationContext(), MyBookingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else if (!fromActivity.equals("CancellationActivity")) {
            intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Sets up the screen in a fixed order: look up views, read extras by journeyType, split seat
     * lists, attach listeners, then write the details into the views. The listeners read fields
     * loaded from extras, so they behave as intended only after this method has run to the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_confirm_cancel);
        // Installs the crash reporter as the process-wide default handler for uncaught exceptions
        // on any thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "ConfirmCancelActivity"));
        extras = getIntent().getExtras();
        preferences = new AppPreferences(this);
        // Later code reads index 12 of this split, so the stored string needs at least thirteen
        // comma-separated entries.
        appSettings = preferences.getActivityCodes().split(",");
        seatRow = (TableRow) findViewById(ViewIds.seat_row);
        divider = findViewById(ViewIds.divider);
        onwardSeatContainer = (LinearLayout) findViewById(ViewIds.onward_seat_container);
        partialSeatLayout = (LinearLayout) findViewById(ViewIds.partial_seat_layout);
        onwardSeatDividers = (LinearLayout) findViewById(ViewIds.onward_seat_dividers);
        returnSeatContainer = (LinearLayout) findViewById(ViewIds.return_seat_container);
        returnSeatDividers = (LinearLayout) findViewById(ViewIds.return_seat_dividers);
        returnCheckBox = (CheckBox) findViewById(ViewIds.chk_return);
        onwardCheckBox = (CheckBox) findViewById(ViewIds.chk_onward);
        partialCheckBox = (CheckBox) findViewById(ViewIds.chk_partial);
        checkRefundButton = (Button) findViewById(ViewIds.btn_check_refund);
        partialHintText = (TextView) findViewById(ViewIds.txt_partial_hint);
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (cancelStatus == 1) {
                    intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else if (fromActivity.equals("CancellationActivityAuto")) {
                    intent = new Intent(getApplicationContext(), MyBookingActivity.class);
                } else if (fromActivity.equals("CancellationActivity")) {
                    finish();
                    try {
                        NavigationHelper.animateBack(ConfirmCancelActivity.this);
                    } catch (Exception e) {
                    }
                    return;
                } else {
                    intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);
                finish();
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText(getString(StringIds.title_confirm_cancel));
        PackageInfo packageInfo;
        try {
            // Looks up this app's own package to read the version name and code.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            packageInfo = null;
        }
        versionName = packageInfo.versionName;
        versionCode = "" + packageInfo.versionCode;
        onwardBooking = new BusBookingApi(this);
        companyId = onwardBooking.getCompanyId();
        pnrText = (TextView) findViewById(ViewIds.txt_pnr);
        customerLabel = (TextView) findViewById(ViewIds.lbl_customer);
        customerText = (TextView) findViewById(ViewIds.txt_customer);
        routeText = (TextView) findViewById(ViewIds.txt_route);
        journeyDateText = (TextView) findViewById(ViewIds.txt_journey_date);
        seatNamesText = (TextView) findViewById(ViewIds.txt_seats);
        pnrAmountText = (TextView) findViewById(ViewIds.txt_pnr_amount);
        refundAmountText = (TextView) findViewById(ViewIds.txt_refund_amount);
        pnrLabel = (TextView) findViewById(ViewIds.lbl_pnr);
        routeLabel = (TextView) findViewById(ViewIds.lbl_route);
        journeyDateLabel = (TextView) findViewById(ViewIds.lbl_journey_date);
        seatNamesLabel = (TextView) findViewById(ViewIds.lbl_seats);
        pnrAmountLabel = (TextView) findViewById(ViewIds.lbl_pnr_amount);
        refundAmountLabel = (TextView) findViewById(ViewIds.lbl_refund_amount);
        termsCheckBox = (CheckBox) findViewById(ViewIds.chk_terms);
        policyLabel = (TextView) findViewById(ViewIds.lbl_policy);
        termsText = (TextView) findViewById(ViewIds.txt_terms);
        viewTermsButton = (Button) findViewById(ViewIds.btn_show_policy);
        hideTermsButton = (Button) findViewById(ViewIds.btn_hide_policy);
        policyContainer = (LinearLayout) findViewById(ViewIds.policy_container);
        confirmButton = (Button) findViewById(ViewIds.btn_cancel);
        policyWebView = new WebView(this);
        totalRefundText = (TextView) findViewById(ViewIds.txt_total_refund);
        totalRefundLabel = (TextView) findViewById(ViewIds.lbl_total_refund);
        returnPnrText = (TextView) findViewById(ViewIds.txt_return_pnr);
        returnCustomerLabel = (TextView) findViewById(ViewIds.lbl_return_customer);
        returnCustomerText = (TextView) findViewById(ViewIds.txt_return_customer);
        returnRouteText = (TextView) findViewById(ViewIds.txt_return_route);
        returnJourneyDateText = (TextView) findViewById(ViewIds.txt_return_journey_date);
        returnSeatNamesText = (TextView) findViewById(ViewIds.txt_return_seats);
        returnPnrAmountText = (TextView) findViewById(ViewIds.txt_return_pnr_amount);
        returnRefundAmountText = (TextView) findViewById(ViewIds.txt_return_refund_amount);
        returnPnrLabel = (TextView) findViewById(ViewIds.lbl_return_pnr);
        returnRouteLabel = (TextView) findViewById(ViewIds.lbl_return_route);
        returnJourneyDateLabel = (TextView) findViewById(ViewIds.lbl_return_journey_date);
        returnSeatNamesLabel = (TextView) findViewById(ViewIds.lbl_return_seats);
        returnPnrAmountLabel = (TextView) findViewById(ViewIds.lbl_return_pnr_amount);
        returnRefundAmountLabel = (TextView) findViewById(ViewIds.lbl_return_refund_amount);
        returnJourneyLabel = (TextView) findViewById(ViewIds.lbl_return_journey);
        policyWebView = new WebView(this);
        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), TermsConditionActivity.class);
                startActivity(intent);
            }
        });
        statusText = (TextView) findViewById(ViewIds.txt_status);
        headerText = (TextView) findViewById(ViewIds.txt_header);
        // The trip boxes still hold their layout defaults here, so partial mode is enabled only if
        // the layout ticks one of them.
        if (onwardCheckBox.isChecked() || returnCheckBox.isChecked()) {
            partialCheckBox.setEnabled(true);
        }
        if (extras != null) {
            try {
                // A missing NojourneyType extra reads as 0, which skips both extras blocks below.
                journeyType = extras.getInt("NojourneyType");
            } catch (Exception e) {
            }
        }
        // One-way extras, each read in its own try so a bad extra does not stop the rest.
        if (journeyType == 1) {
            if (extras != null) {
                try {
                    fromActivity = extras.getString("FromActivity");
                } catch (Exception e) {
                }
                try {
                    sourceCityId = extras.getInt("sel_SourceCityID");
                } catch (Exception e) {
                }
                try {
                    destinationCityId = extras.getInt("sel_DestinationCityID");
                } catch (Exception e) {
                }
                try {
                    orderAmount = extras.getDouble("OrderAmount");
                } catch (Exception e) {
                }
                try {
                    pnrAmount = extras.getString("PNRAmount");
                } catch (Exception e) {
                }
                try {
                    refundAmount = extras.getDouble("RefundAmount");
                } catch (Exception e) {
                }
                try {
                    refundCharges = extras.getDouble("RefundCharges");
                } catch (Exception e) {
                }
                try {
                    seatNames = extras.getString("SeatNames");
                } catch (Exception e) {
                }
                try {
                    journeyDate = extras.getString("journeyDate");
                } catch (Exception e) {
                }
                try {
                    subRoute = extras.getString("subRoute");
                } catch (Exception e) {
                }
                try {
                    // PNRNo is stored as an int in the extras and turned into text, so a missing
                    // key gives the text 0.
                    pnrNo = String.valueOf(extras.getInt("PNRNo"));
                } catch (Exception e) {
                }
                try {
                    refundPercent = extras.getString("RefundPer");
                } catch (Exception e) {
                }
                try {
                    orderDetailId = extras.getString("OrderDetailID");
                } catch (Exception e) {
                }
                try {
                    orderId = extras.getString("OrderID");
                } catch (Exception e) {
                }
                try {
                    custName = extras.getString("CustName");
                } catch (Exception e) {
                }
                try {
                    custMobile = extras.getString("CustMobile");
                } catch (Exception e) {
                }
                try {
                    email = extras.getString("et_email");
                } catch (Exception e) {
                }
                try {
                    payPnr = extras.getString("et_Pay_PNR");
                } catch (Exception e) {
                }
                try {
                    onwardSeatString = extras.getString("ITS_SeatString11");
                } catch (Exception e) {
                }
                try {
                    refundSummary = orderAmount + "*" + refundAmount + "*" + seatNames + "*" + refundCharges + "*"
                            + extraInfo;
                } catch (Exception e) {
                }
                try {
                    totalPax = extras.getInt("TotalPax");
                } catch (Exception e) {
                }
            }
        }
        // Round-trip extras. The onward PNR amount lands in roundTripPnrAmount rather than
        // pnrAmount, and r_ prefixed keys fill the return fields. orderId from OrderID is used for
        // both trips in the checksums and the full-cancellation request.
        if (journeyType == 2) {
            if (extras != null) {
                try {
                    roundTripPnrAmount = extras.getString("PNRAmount");
                } catch (Exception e) {
                }
                try {
                    returnPnrAmount = extras.getString("PNRAmount1");
                } catch (Exception e) {
                }
                try {
                    fromActivity = extras.getString("FromActivity");
                } catch (Exception e) {
                }
                try {
                    sourceCityId = extras.getInt("sel_SourceCityID");
                } catch (Exception e) {
                }
                try {
                    destinationCityId = extras.getInt("sel_DestinationCityID");
                } catch (Exception e) {
                }
                try {
                    orderAmount = extras.getDouble("OrderAmount");
                } catch (Exception e) {
                }
                try {
                    refundAmount = extras.getDouble("RefundAmount");
                } catch (Exception e) {
                }
                try {
                    refundCharges = extras.getDouble("RefundCharges");
                } catch (Exception e) {
                }
                try {
                    seatNames = extras.getString("SeatNames");
                } catch (Exception e) {
                }
                try {
                    journeyDate = extras.getString("journeyDate");
                } catch (Exception e) {
                }
                try {
                    subRoute = extras.getString("subRoute");
                } catch (Exception e) {
                }
                try {
                    pnrNo = String.valueOf(extras.getInt("PNRNo"));
                } catch (Exception e) {
                }
                try {
                    refundPercent = extras.getString("RefundPer");
                } catch (Exception e) {
                }
                try {
                    orderDetailId = extras.getString("OrderDetailID");
                } catch (Exception e) {
                }
                try {
                    orderId = extras.getString("OrderID");
                } catch (Exception e) {
                }
                try {
                    custName = extras.getString("CustName");
                } catch (Exception e) {
                }
                try {
                    custMobile = extras.getString("CustMobile");
                } catch (Exception e) {
                }
                try {
                    refundSummary = orderAmount + "*" + refundAmount + "*" + seatNames + "*" + refundCharges + "*"
                            + extraInfo;
                } catch (Exception e) {
                }
                try {
                    totalPax = extras.getInt("TotalPax");
                } catch (Exception e) {
                }
                try {
                    returnSourceCityId = extras.getInt("r_sel_SourceCityID");
                } catch (Exception e) {
                }
                try {
                    returnDestinationCityId = extras.getInt("r_sel_DestinationCityID");
                } catch (Exception e) {
                }
                try {
                    returnOrderAmount = extras.getDouble("r_OrderAmount");
                } catch (Exception e) {
                }
                try {
                    returnRefundAmount = extras.getDouble("r_RefundAmount");
                } catch (Exception e) {
                }
                try {
                    refundCharges = extras.getDouble("RefundCharges");
                } catch (Exception e) {
                }
                try {
                    returnSeatNames = extras.getString("r_SeatNames");
                } catch (Exception e) {
                }
                try {
                    returnJourneyDate = extras.getString("r_journeyDate");
                } catch (Exception e) {
                }
                try {
                    returnSubRoute = extras.getString("r_subRoute");
                } catch (Exception e) {
                }
                try {
                    // Same int-to-text rule as the onward PNR; a missing r_PNRNo gives 0.
                    returnPnrNo = String.valueOf(extras.getInt("r_PNRNo"));
                } catch (Exception e) {
                }
                try {
                    returnRefundPercent = extras.getString("r_RefundPer");
                } catch (Exception e) {
                }
                try {
                    returnOrderDetailId = extras.getString("r_OrderDetailID");
                } catch (Exception e) {
                }
                try {
                    returnOrderId = extras.getString("r_OrderID");
                } catch (Exception e) {
                }
                try {
                    refundSummary = orderAmount + "*" + refundAmount + "*" + seatNames + "*" + refundCharges + "*"
                            + extraInfo;
                } catch (Exception e) {
                }
                try {
                    email = extras.getString("et_email");
                } catch (Exception e) {
                }
                try {
                    roundTripSeatString = extras.getString("ITS_SeatString0");
                } catch (Exception e) {
                }
                try {
                    returnSeatString = extras.getString("ITS_SeatString1");
                } catch (Exception e) {
                }
                try {
                    payPnr = extras.getString("et_Pay_PNR");
                } catch (Exception e) {
                }
                try {
                    returnTotalPax = extras.getInt("r_TotalPax");
                } catch (Exception e) {
                }
            }
        }
        if (journeyType == 1) {
            if (onwardSeatString != null) {
                // Splits the seat string into labels, so A1,A2,A3 gives three entries that become
                // the partial seat boxes.
                String[] seats = onwardSeatString.split(",");
                onwardSeatDividers.setVisibility(View.GONE);
                onwardSeats = seats;
                pnrAmountText.setText(pnrAmount);
                // A single passenger has nothing to cancel partially, so the partial checkbox is
                // hidden.
                if (totalPax == 1) {
                    partialCheckBox.setVisibility(View.GONE);
                }
            }
        }
        if (journeyType == 2) {
            if (roundTripSeatString != null) {
                String[] seats = roundTripSeatString.split(",");
                onwardSeatDividers.setVisibility(View.GONE);
                onwardSeats = seats;
                // returnSeatString must be present whenever ITS_SeatString0 is, since both are
                // split together here.
                String[] seatsBack = returnSeatString.split(",");
                onwardSeatDividers.setVisibility(View.GONE);
                returnSeats = seatsBack;
                pnrAmountText.setText(roundTripPnrAmount);
                returnPnrAmountText.setText(returnPnrAmount);
                // Partial mode is hidden only when both trips carry one passenger each.
                if (totalPax == 1 && returnTotalPax == 1) {
                    partialCheckBox.setVisibility(View.GONE);
                }
            }
        }
        // Setting 12 switches partial cancellation off
        if (appSettings[12].equals("0")) {
            partialCheckBox.setVisibility(View.GONE);
        } else {
            // Ticking partial mode ticks the trip boxes, builds one checkbox per seat label and
            // sets the per-trip refund text to 0 until seats are checked. Unticking restores the
            // full-trip figures and removes the seat checkboxes.
            partialCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (partialCheckBox.isChecked()) {
                        if (journeyType == 1) {
                            onwardCheckBox.setChecked(true);
                            // addOnwardSeatCheckBoxes reads onwardSeats, which is set only when
                            // the seat string extra was present.
                            addOnwardSeatCheckBoxes(onwardSeats.length);
                            onwardSeatDividers.setVisibility(View.VISIBLE);
                            returnSeatDividers.setVisibility(View.GONE);
                            partialSeatLayout.setVisibility(View.VISIBLE);
                            refundAmountText.setText("0");
                        }
                        if (journeyType == 2) {
                            onwardCheckBox.setChecked(true);
                            returnCheckBox.setChecked(true);
                            // Each switch-on builds a new array and appends new rows, which is why
                            // switching off removes the container views.
                            addOnwardSeatCheckBoxes(onwardSeats.length);
                            addReturnSeatCheckBoxes(returnSeats.length);
                            onwardSeatDividers.setVisibility(View.VISIBLE);
                            returnSeatDividers.setVisibility(View.VISIBLE);
                            partialSeatLayout.setVisibility(View.VISIBLE);
                            refundAmountText.setText("0");
                            returnRefundAmountText.setText("0");
                        }
                        if (journeyType == 2) {
                            // Before any seat refund is fetched, the total shows the full-trip
                            // refund, for example 400 plus 350 as 750.
                            totalRefundText.setText(amountFormat.format(refundAmount + returnRefundAmount));
                        } else {
                            totalRefundText.setText(amountFormat.format(refundAmount));
                        }
                    } else {
                        // Unticking restores each trip's refund with its percent, such as 400( 80%
                        // ).
                        if (journeyType == 1) {
                            refundAmountText.setText(amountFormat.format(refundAmount) + "( "
                                    + amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
                        }
                        if (journeyType == 2) {
                            totalRefundText.setText(amountFormat.format(refundAmount + returnRefundAmount));
                            refundAmountText.setText(amountFormat.format(refundAmount) + "( "
                                    + amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
                            returnRefundAmountText.setText(amountFormat.format(returnRefundAmount) + "( "
                                    + amountFormat.format(Double.parseDouble(returnRefundPercent)) + "% )");
                        } else {
                            totalRefundText.setText(amountFormat.format(refundAmount));
                        }
                        onwardSeatDividers.setVisibility(View.GONE);
                        returnSeatDividers.setVisibility(View.GONE);
                        partialSeatLayout.setVisibility(View.GONE);
                        onwardSeatContainer.removeAllViews();
                        returnSeatContainer.removeAllViews();
                    }
                }
            });
        }
        // In partial mode the total reads ---- after a trip box changes, until Check refund
        // fetches new figures. Otherwise it is recomputed from the full-trip amounts of the ticked
        // trips, with -- when none is ticked.
        findViewById(ViewIds.chk_onward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (partialCheckBox.isChecked()) {
                    totalRefundText.setText("----");
                } else {
                    if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
                    }
                    if (returnCheckBox.isChecked() && !onwardCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(returnRefundAmount));
                    }
                    if (onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(refundAmount));
                    }
                    if (!onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                        totalRefundText.setText("--");
                    }
                }
            }
        });
        // Same rule as the onward box, so the total follows whichever trip box is tapped.
        findViewById(ViewIds.chk_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (partialCheckBox.isChecked()) {
                    totalRefundText.setText("----");
                } else {
                    if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(returnRefundAmount + refundAmount));
                    }
                    if (returnCheckBox.isChecked() && !onwardCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(returnRefundAmount));
                    }
                    if (onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                        totalRefundText.setText("" + amountFormat.format(refundAmount));
                    }
                    if (!onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                        totalRefundText.setText("--");
                    }
                }
            }
        });
        if (journeyType == 2) {
            returnPnrText.setVisibility(View.VISIBLE);
            returnCustomerText.setVisibility(View.VISIBLE);
            returnCustomerLabel.setVisibility(View.VISIBLE);
            returnRouteText.setVisibility(View.VISIBLE);
            returnJourneyDateText.setVisibility(View.VISIBLE);
            returnSeatNamesText.setVisibility(View.VISIBLE);
            returnPnrAmountText.setVisibility(View.VISIBLE);
            returnRefundAmountText.setVisibility(View.VISIBLE);
            returnPnrLabel.setVisibility(View.VISIBLE);
            returnRouteLabel.setVisibility(View.VISIBLE);
            returnJourneyDateLabel.setVisibility(View.VISIBLE);
            returnSeatNamesLabel.setVisibility(View.VISIBLE);
            returnPnrAmountLabel.setVisibility(View.VISIBLE);
            returnRefundAmountLabel.setVisibility(View.VISIBLE);
            returnCheckBox.setVisibility(View.VISIBLE);
            returnJourneyLabel.setVisibility(View.VISIBLE);
            // && binds tighter than ||, so partial mode is hidden when both trips have one
            // passenger or when setting 12 is 0, and shown otherwise. This overrides the earlier
            // visibility choices for round trips.
            if (totalPax == 1 && returnTotalPax == 1 || appSettings[12].equals("0")) {
                partialCheckBox.setVisibility(View.GONE);
            } else {
                partialCheckBox.setVisibility(View.VISIBLE);
            }
            if (onwardCheckBox.isChecked()) {
                // Records whether the onward box starts ticked.
                onwardSelected = 1;
            } else {
                onwardSelected = 0;
            }
        }
        // Adds the web view to the container on each show. The first show requests the policy, and
        // the loadData call right after uses the current text, which is empty until the reply
        // arrives and reloads it.
        viewTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyContainer.setVisibility(View.VISIBLE);
                viewTermsButton.setVisibility(View.GONE);
                hideTermsButton.setVisibility(View.VISIBLE);
                policyWebView.setVerticalScrollBarEnabled(true);
                policyContainer.addView(policyWebView);
                if (!policyLoaded) {
                    showProgress("Loading...", false);
                    serviceTask = new ServiceTask("GetCancellationPolicy", ConfirmCancelActivity.this);
                    serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetCancellationPolicy",
                            apiService.buildCancellationPolicy(companyId));
                }
                policyWebView.loadData(cancellationPolicy, "text/html", "utf-8");
            }
        });
        hideTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the web view is needed because a view can have only one parent; the
                // next show can then add it again without failing.
                policyContainer.removeAllViews();
                policyContainer.setVisibility(View.GONE);
                viewTermsButton.setVisibility(View.VISIBLE);
                hideTermsButton.setVisibility(View.GONE);
            }
        });
        // Journey dates arrive as yyyy-MM-dd text and are shown as dd-MM-yyyy, day first.
        sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        outputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Check refund: in partial mode it rebuilds both seat lists from the checkboxes and ticks
        // the matching trip boxes, then asks the server for the refund of those seats. Outside
        // partial mode the lists are not rebuilt and keep their last values, empty at first.
        checkRefundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (partialCheckBox.isChecked()) {
                    selectedOnwardSeats = "";
                    selectedReturnSeats = "";
                    // Joins the trimmed labels of ticked boxes in display order; ticking A1 and A3
                    // gives A1,A3.
                    for (int i = 0; i < onwardSeatCheckBoxes.length; i++) {
                        if (onwardSeatCheckBoxes[i].isChecked()) {
                            if (selectedOnwardSeats.length() > 0) {
                                selectedOnwardSeats = selectedOnwardSeats + ","
                                        + onwardSeatCheckBoxes[i].getText().toString().trim();
                            } else {
                                selectedOnwardSeats = onwardSeatCheckBoxes[i].getText().toString().trim();
                            }
                        }
                    }
                    if (journeyType == 2) {
                        for (int i = 0; i < returnSeatCheckBoxes.length; i++) {
                            if (returnSeatCheckBoxes[i].isChecked()) {
                                if (selectedReturnSeats.length() > 0) {
                                    selectedReturnSeats = selectedReturnSeats + ","
                                            + returnSeatCheckBoxes[i].getText().toString().trim();
                                } else {
                                    selectedReturnSeats = returnSeatCheckBoxes[i].getText().toString().trim();
                                }
                            }
                        }
                    }
                }
                // Picking seats of a trip ticks that trip's box, which the reply handler and the
                // confirm path rely on.
                if (selectedOnwardSeats.length() > 0) {
                    onwardCheckBox.setChecked(true);
                }
                if (selectedReturnSeats.length() > 0) {
                    returnCheckBox.setChecked(true);
                }
                // With no seat on either trip, only the select-seats toast appears and no request
                // is made.
                if (selectedOnwardSeats.length() <= 0 && selectedReturnSeats.length() <= 0) {
                    ToastHelper.show(ConfirmCancelActivity.this, "Please, Select seats.");
                } else {
                    showProgress(getString(StringIds.msg_fetching_details), true);
                    if (journeyType == 1) {
                        serviceTask = new ServiceTask("PartialCancellationDetails", ConfirmCancelActivity.this);
                        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialCancellationDetails",
                                apiService.buildPartialCancellationDetails(companyId, email, sourceCityId, journeyDate,
                                        selectedOnwardSeats, payPnr, destinationCityId));
                    }
                    // With both lists, a round trip sends one request covering both trips; with
                    // one list it sends that trip alone. The onward trip is keyed by payPnr and
                    // the return trip by returnPnrNo.
                    if (journeyType == 2) {
                        if (selectedOnwardSeats.length() > 0 && selectedReturnSeats.length() > 0) {
                            serviceTask = new ServiceTask("PartialCancellationDetails", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialCancellationDetails",
                                    apiService.buildPartialCancellationDetails(companyId, email, sourceCityId,
                                            journeyDate, selectedOnwardSeats, payPnr, destinationCityId, email,
                                            returnSourceCityId, returnJourneyDate, selectedReturnSeats, returnPnrNo,
                                            returnDestinationCityId));
                        } else if (selectedOnwardSeats.length() > 0) {
                            serviceTask = new ServiceTask("PartialCancellationDetails", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialCancellationDetails",
                                    apiService.buildPartialCancellationDetails(companyId, email, sourceCityId, journeyDate,
                                            selectedOnwardSeats, payPnr, destinationCityId));
                        } else if (selectedReturnSeats.length() > 0) {
                            serviceTask = new ServiceTask("PartialCancellationDetails", ConfirmCancelActivity.this);
                            serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "PartialCancellationDetails",
                                    apiService.buildPartialCancellationDetails(companyId, email, returnSourceCityId,
                                            returnJourneyDate, selectedReturnSeats, returnPnrNo,
                                            returnDestinationCityId));
                        }
                    }
                }
            }
        });
        // Fills the onward views. journeyDate has to be yyyy-MM-dd text because the formatter
        // receives whatever sdf.parse produced.
        pnrText.setText("" + pnrNo);
        customerText.setText(custName + " - " + custMobile);
        routeText.setText(subRoute);
        Date date = null;
        try {
            date = sdf.parse(journeyDate);
        } catch (Exception e) {
        }
        journeyDateText.setText(outputFormat.format(date));
        seatNamesText.setText(seatNames);
        pnrAmountText.setText("" + pnrAmount);
        // With a percent the refund reads like 400 ( 80% ); without one it shows just the
        // formatted amount.
        if (refundPercent != null && refundPercent.length() > 0) {
            refundAmountText.setText("" + amountFormat.format(refundAmount) + " ( "
                    + amountFormat.format(Double.parseDouble(refundPercent)) + "% )");
        } else {
            refundAmountText.setText("" + amountFormat.format(refundAmount) + "");
        }
        if (journeyType == 2) {
            // Return trip details use the same customer name and mobile as the onward trip.
            returnPnrText.setText("" + returnPnrNo);
            returnCustomerText.setText(custName + " - " + custMobile);
            returnRouteText.setText(returnSubRoute);
            Date returnDate = null;
            try {
                returnDate = sdf.parse(returnJourneyDate);
            } catch (Exception e) {
            }
            returnJourneyDateText.setText(outputFormat.format(returnDate));
            returnSeatNamesText.setText(returnSeatNames);
            returnPnrAmountText.setText("" + returnPnrAmount);
            // For round trips pnrAmount was not loaded, so this replaces the onward amount text
            // set above with the round-trip value.
            pnrAmountText.setText("" + roundTripPnrAmount);
            if (returnRefundPercent != null && returnRefundPercent.length() > 0) {
                returnRefundAmountText.setText(amountFormat.format(returnRefundAmount) + " ( "
                        + amountFormat.format(Double.parseDouble(returnRefundPercent)) + "% )");
            } else {
                returnRefundAmountText.setText(amountFormat.format(returnRefundAmount) + "");
            }
        }
        // Confirm: partial mode collects the seats, checks terms and a trip, then requests details
        // with partialConfirmPending set so the reply opens the confirm dialog. Full mode checks
        // terms and a trip, then opens the Yes/No dialog that sends ConfirmCancellation directly.
        // Any failed check ends in one toast at the bottom.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                } catch (Exception e) {
                }
                String message;
                if (partialCheckBox.isChecked()) {
                    // Set before any check, so even a failed validation leaves it at 1 for the
                    // next details reply.
                    partialConfirmPending = 1;
                    selectedOnwardSeats = "";
                    selectedReturnSeats = "";
                    for (int i = 0; i < onwardSeatCheckBoxes.length; i++) {
                        if (onwardSeatCheckBoxes[i].isChecked()) {
                            if (selectedOnwardSeats.length() > 0) {
                                selectedOnwardSeats = selectedOnwardSeats + ","
                                        + onwardSeatCheckBoxes[i].getText().toString().trim();
                            } else {
                                selectedOnwardSeats = onwardSeatCheckBoxes[i].getText().toString().trim();
                            }
                        }
                    }
                    if (journeyType == 2) {
                        for (int i = 0; i < returnSeatCheckBoxes.length; i++) {
                            if (returnSeatCheckBoxes[i].isChecked()) {
                                if (selectedReturnSeats.length() > 0) {
                                    selectedReturnSeats = selectedReturnSeats + ","
                                            + returnSeatCheckBoxes[i].getText().toString().trim();
                                } else {
                                    selectedReturnSeats = returnSeatCheckBoxes[i].getText().toString().trim();
                                }
                            }
                        }
                    }
                    // Checks run in order: seats first, then terms, then a ticked trip. The first
                    // that fails gives the message.
                    if (selectedOnwardSeats.length() <= 0 && selectedReturnSeats.length() <= 0) {
                        message = "Please, Select seats.";
                    } else if (!termsCheckBox.isChecked()) {
                        message = "Please Agree To Terms and Condition !!!";
                    } else {
                        if (onwardCheckBox.isChecked() || returnCheckBox.isChecked()) {
                            showProgress(getString(StringIds.msg_fetching_details), true);
                            if (journeyType == 1) {
                                serviceTask = new ServiceTask("PartialCancellationDetails", ConfirmCancelActivity.this);
                                serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "PartialCancellationDetails",
                                        apiService.buildPartialCancellationDetails(companyId, email, sourceCityId,
                                                journeyDate, selectedOnwardSeats, payPnr, destinationCityId));
                            }
                            if (journeyType == 2) {
                                if (selectedOnwardSeats.length() > 0 && selectedReturnSeats.length() > 0) {
                                    serviceTask = new ServiceTask("PartialCancellationDetails",
                                            ConfirmCancelActivity.this);
                                    serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "PartialCancellationDetails",
                                            apiService.buildPartialCancellationDetails(companyId, email,
                                                    sourceCityId, journeyDate, selectedOnwardSeats, payPnr,
                                                    destinationCityId, email, returnSourceCityId, returnJourneyDate,
                                                    selectedReturnSeats, returnPnrNo, returnDestinationCityId));
                                } else if (selectedOnwardSeats.length() > 0) {
                                    serviceTask = new ServiceTask("PartialCancellationDetails",
                                            ConfirmCancelActivity.this);
                                    serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "PartialCancellationDetails",
                                            apiService.buildPartialCancellationDetails(companyId, email, sourceCityId,
                                                    journeyDate, selectedOnwardSeats, payPnr, destinationCityId));
                                } else if (selectedReturnSeats.length() > 0) {
                                    serviceTask = new ServiceTask("PartialCancellationDetails",
                                            ConfirmCancelActivity.this);
                                    serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            "PartialCancellationDetails",
                                            apiService.buildPartialCancellationDetails(companyId, email,
                                                    returnSourceCityId, returnJourneyDate, selectedReturnSeats,
                                                    returnPnrNo, returnDestinationCityId));
                                }
                            }
                            // The reply handler continues the flow from here, so no toast is
                            // shown.
                            return;
                        }
                        message = "Please Select Valid Trip !!!";
                    }
                } else {
                    int messageId;
                    // Full mode checks terms before trips, the reverse of nothing-to-select in
                    // partial mode, since no seat list applies.
                    if (!termsCheckBox.isChecked()) {
                        messageId = StringIds.agree_terms;
                    } else {
                        if (onwardCheckBox.isChecked() || returnCheckBox.isChecked()) {
                            dialog = new Dialog(ConfirmCancelActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(LayoutIds.dialog_confirm);
                            dialog.setCancelable(false);
                            ((TextView) dialog.findViewById(ViewIds.txt_dialog_message))
                                    .setText(getResources().getString(StringIds.confirm_cancel_message));
                            Button yesButton = (Button) dialog.findViewById(ViewIds.btn_dialog_yes);
                            Button noButton = (Button) dialog.findViewById(ViewIds.btn_dialog_no);
                            yesButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                                            return;
                                        }
                                        mLastClickTime = SystemClock.elapsedRealtime();
                                    } catch (Exception e) {
                                    }
                                    dialog.cancel();
                                    try {
                                        // Checksum per trip: MD5 of pnr|order|order detail|amount|key
                                        if (journeyType == 1) {
                                            selectedPnrs = String.valueOf(pnrNo);
                                            selectedOrderId = orderId;
                                            selectedOrderDetailIds = orderDetailId;
                                            selectedAmounts = String.valueOf(refundAmount);
                                            onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId + "|"
                                                    + refundAmount + "|CHECKSUM_KEY_PLACEHOLDER");
                                            checksums = onwardChecksum;
                                        }
                                        if (journeyType == 2) {
                                            if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                                                selectedPnrs = pnrNo + "," + returnPnrNo;
                                                selectedOrderId = orderId;
                                                selectedOrderDetailIds = orderDetailId + "," + returnOrderDetailId;
                                                selectedAmounts = String.valueOf(refundAmount + returnRefundAmount);
                                                onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId
                                                        + "|" + refundAmount + "|CHECKSUM_KEY_PLACEHOLDER");
                                                returnChecksum = md5(returnPnrNo + "|" + orderId + "|"
                                                        + returnOrderDetailId + "|" + returnRefundAmount
                                                        + "|CHECKSUM_KEY_PLACEHOLDER");
                                                checksums = onwardChecksum + "," + returnChecksum;
                                            }
                                            if (returnCheckBox.isChecked() && !onwardCheckBox.isChecked()) {
                                                selectedPnrs = String.valueOf(returnPnrNo);
                                                selectedOrderId = orderId;
                                                selectedOrderDetailIds = returnOrderDetailId;
                                                selectedAmounts = String.valueOf(returnRefundAmount);
                                                returnChecksum = md5(returnPnrNo + "|" + orderId + "|"
                                                        + returnOrderDetailId + "|" + returnRefundAmount
                                                        + "|CHECKSUM_KEY_PLACEHOLDER");
                                                checksums = returnChecksum;
                                            }
                                            if (onwardCheckBox.isChecked() && !returnCheckBox.isChecked()) {
                                                selectedPnrs = String.valueOf(pnrNo);
                                                selectedOrderId = orderId;
                                                selectedOrderDetailIds = orderDetailId;
                                                selectedAmounts = String.valueOf(refundAmount);
                                                onwardChecksum = md5(pnrNo + "|" + orderId + "|" + orderDetailId
                                                        + "|" + refundAmount + "|CHECKSUM_KEY_PLACEHOLDER");
                                                checksums = onwardChecksum;
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Both trips send both order-detail ids and PNRs. One trip
                                    // sends empty strings for the other trip's id and PNR.
                                    // selectedAmounts from the block above is the refund sent, so
                                    // 400.0 plus 350.0 goes as 750.0.
                                    showProgress(getString(StringIds.msg_cancelling), true);
                                    if (returnCheckBox.isChecked() && onwardCheckBox.isChecked()) {
                                        serviceTask = new ServiceTask("ConfirmCancellation", ConfirmCancelActivity.this);
                                        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ConfirmCancellation",
                                                apiService.buildConfirmCancellation(companyId, orderDetailId,
                                                        returnOrderDetailId, orderId, pnrNo, returnPnrNo,
                                                        selectedAmounts));
                                    } else if (onwardCheckBox.isChecked()) {
                                        serviceTask = new ServiceTask("ConfirmCancellation", ConfirmCancelActivity.this);
                                        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ConfirmCancellation",
                                                apiService.buildConfirmCancellation(companyId, orderDetailId,
                                                        "", orderId, pnrNo, "",
                                                        selectedAmounts));
                                    } else if (returnCheckBox.isChecked()) {
                                        serviceTask = new ServiceTask("ConfirmCancellation", ConfirmCancelActivity.this);
                                        serviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                "ConfirmCancellation",
                                                apiService.buildConfirmCancellation(companyId, "", returnOrderDetailId,
                                                        orderId, "", returnPnrNo, selectedAmounts));
                                    }
                                }
                            });
                            // No closes the dialog without sending anything; the form stays as it
                            // was.
                            noButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                            return;
                        }
                        messageId = StringIds.select_valid_trip;
                    }
                    message = getString(messageId);
                }
                // Shows the message of the first validation that failed.
                ToastHelper.show(ConfirmCancelActivity.this, message);
            }
        });
    }

    /**
     * Cancelling the running task with interruption keeps onPostExecute from running, so no reply
     * reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceTask task = this.serviceTask;
        if (task != null) {
            task.cancel(true);
            this.serviceTask = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ServiceTask task = this.serviceTask;
        // When the activity is finishing, the task is cancelled already at onStop, earlier than
        // onDestroy.
        if (isFinishing() && task != null) {
            task.cancel(true);
            this.serviceTask = null;
        }
    }

    /**
     * Builds count seat checkboxes labelled from onwardSeats, so count must not exceed its length.
     * Each box goes in its own padded row in the seat container, and a 1-pixel separator is
     * appended to the dividers layout. The selection is read later by scanning isChecked.
     */
    public void addOnwardSeatCheckBoxes(int count) {
        onwardSeatCheckBoxes = new CheckBox[count];
        for (int i = 0; i < count; i++) {
            onwardSeatCheckBoxes[i] = new CheckBox(this);
            View spacer = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            spacer.setLayoutParams(params);
            // params is one object shared by the spacer and the separator, so setting the height
            // after the spacer still gives the separator a height of 1.
            params.height = 1;
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setPadding(2, 2, 2, 2);
            View separator = new View(this);
            separator.setLayoutParams(params);
            onwardSeatCheckBoxes[i].setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            onwardSeatCheckBoxes[i].setTextSize(16.0F);
            onwardSeatCheckBoxes[i].setTypeface(Typeface.DEFAULT_BOLD);
            onwardSeatCheckBoxes[i].setGravity(Gravity.LEFT);
            onwardSeatCheckBoxes[i].setText(onwardSeats[i]);
            onwardSeatCheckBoxes[i].setTextColor(Color.BLACK);
            final int index = i;
            // The listener keeps the text black when a box is unticked and sets the ticked state
            // again when there is more than one seat. It changes no field of the activity.
            onwardSeatCheckBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (onwardSeatCheckBoxes[index].isChecked()) {
                        if (onwardSeatCheckBoxes.length > 1) {
                            onwardSeatCheckBoxes[index].setChecked(true);
                        }
                    } else if (!onwardSeatCheckBoxes[index].isChecked()) {
                        onwardSeatCheckBoxes[index].setTextColor(Color.BLACK);
                    }
                }
            });
            layout.addView(onwardSeatCheckBoxes[i]);
            onwardSeatContainer.addView(layout);
            onwardSeatDividers.addView(separator);
        }
    }

    /**
     * Return-trip twin of addOnwardSeatCheckBoxes, labelled from returnSeats and placed in the
     * return containers, so count must not exceed returnSeats length.
     */
    public void addReturnSeatCheckBoxes(int count) {
        returnSeatCheckBoxes = new CheckBox[count];
        for (int i = 0; i < count; i++) {
            returnSeatCheckBoxes[i] = new CheckBox(this);
            View spacer = new LinearLayout(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            spacer.setLayoutParams(params);
            params.height = 1;
            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setPadding(2, 2, 2, 2);
            View separator = new View(this);
            separator.setLayoutParams(params);
            returnSeatCheckBoxes[i].setLayoutParams(new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            returnSeatCheckBoxes[i].setTextSize(16.0F);
            returnSeatCheckBoxes[i].setTypeface(Typeface.DEFAULT_BOLD);
            returnSeatCheckBoxes[i].setGravity(Gravity.LEFT);
            returnSeatCheckBoxes[i].setText(returnSeats[i]);
            returnSeatCheckBoxes[i].setTextColor(Color.BLACK);
            final int index = i;
            returnSeatCheckBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    if (returnSeatCheckBoxes[index].isChecked()) {
                        if (returnSeatCheckBoxes.length > 1) {
                            returnSeatCheckBoxes[index].setChecked(true);
                        }
                    } else if (!returnSeatCheckBoxes[index].isChecked()) {
                        returnSeatCheckBoxes[index].setTextColor(Color.BLACK);
                    }
                }
            });
            layout.addView(returnSeatCheckBoxes[i]);
            returnSeatContainer.addView(layout);
            returnSeatDividers.addView(separator);
        }
    }

    /**
     * Hashes the text's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits, giving 32 characters. Returns null if MD5 is unavailable.
     */
    public String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte[] bytes = digest.digest();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff. A
                // small value such as 10 prints as a and is padded to 0a.
                String hex = Integer.toHexString(bytes[i] & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            return String.valueOf(buffer);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Runs a service call off the main thread and hands the response back to the activity
    private static class ServiceTask extends AsyncTask<String, Void, String> {
        /**
         * Name that handleServiceResult switches on; callers pass the same text as the first
         * execute parameter.
         */
        final String method;
        /**
         * Weak, so a running request does not keep a finished activity in memory.
         */
        private final WeakReference<ConfirmCancelActivity> activityRef;

        public ServiceTask(String method, ConfirmCancelActivity activity) {
            this.method = method;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * params[0] is the method name and params[1] the request body from SoapRequestBuilder. If
         * the activity has been collected, it returns an empty string, and onPostExecute then
         * finds the activity gone and does nothing.
         */
        @Override
        protected String doInBackground(String... params) {
            if (activityRef.get() != null) {
                return activityRef.get().xmlParser.postRequest(params[0], params[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread, so handleServiceResult may touch views. AsyncTask skips it for
         * a cancelled task.
         */
        @Override
        protected void onPostExecute(String result) {
            ConfirmCancelActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleServiceResult(method, result);
        }
    }
}
