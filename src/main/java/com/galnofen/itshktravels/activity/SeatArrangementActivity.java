/*
 * Loads one bus trip's seat layout from an XML web service, draws it as a grid of tappable seat
 * buttons on a lower and an upper deck, and turns the user's picks into delimited fare and
 * passenger strings for the next booking step. onCreate reads the trip from the session and
 * booking stores and sends the seat request on a background task. handleResponse parses the reply
 * into parallel per-deck arrays, draws the decks, then sends a second request for boarding and
 * drop points, which fill the static boardingPoints list. Each seat button's id is its index into
 * the arrays of the deck chosen by lowerDeckSelected, and every tap reads those arrays through
 * that flag. Proceed rebuilds the summary strings from selectedSeats, saves them to BusBookingApi
 * or ReturnJourney depending on the session's return-trip value, and opens
 * DroppingBoardingSelectionActivity.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.util.BoardingPoint;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.database.AppPreferences;
import app.database.BusBookingApi;
import app.database.DatabaseHelper;
import app.database.ReturnJourney;
import androidx.core.graphics.drawable.DrawableCompat;
import app.model.SeatColors;
import app.model.SeatItem;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The activity is its own click listener, so one onClick serves the seat info button, the proceed
 * button and every generated seat button; any view whose id matches neither button id is treated
 * as a seat.
 */
public class SeatArrangementActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Public and static, so it can be read without an instance; onCreate and each boarding-point
     * parse replace it with a new list rather than clearing the old one.
     */
    public static List boardingPoints;

    /**
     * Set once in the constructor; onCreate passes the same text to CrashReporter as a separate
     * literal.
     */
    private final String logTag;
    /**
     * onCreate loads both fonts from literal asset paths, so editing these two fields alone does
     * not change which fonts are used.
     */
    private final String regularFontPath = "fonts/open_sans_regular.ttf";
    private final String boldFontPath = "fonts/open_sans_bold.ttf";

    /**
     * Builds the request bodies for both service calls; its output is sent as the second task
     * parameter.
     */
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    /**
     * Used in two roles: ServerRequestTask calls postRequest on it from a worker thread, and the
     * parse methods call parseDocument on the main thread.
     */
    private final XmlApiClient xmlParser = new XmlApiClient();

    private AppPreferences sessionManager;
    private BusBookingApi busBookingApi;
    private ReturnJourney returnLeg;
    private DatabaseHelper databaseHelper;
    private ProgressDialog progressDialog;
    private Dialog confirmDialog;
    /**
     * Holds only the most recent request; the boarding-point request replaces the seat request
     * here once it is sent.
     */
    private ServerRequestTask fetchTask;

    private String tripId;
    /**
     * Taken from ReturnJourney when the session's return-trip value is 2, and from BusBookingApi
     * in every other case.
     */
    private int companyId;
    /**
     * Read from the intent's BUSTYPE extra and written as the fourth field of each seatDetails
     * entry on Proceed.
     */
    private int busType;
    private Bundle extras;
    private String journeyDate;
    private String journeyDay;
    private String couponCode;
    /**
     * Comma-split activity codes from the session; index 13 equal to "1" turns on quickSelectMode,
     * and index 11 equal to "0" hides the dropping-point controls after a deck is drawn.
     */
    private String[] configParts;
    // 1 when seats are picked without asking for the passenger's gender
    private int quickSelectMode = 0;
    /**
     * Chooses which deck's arrays a seat button's id indexes in every tap handler and dialog; the
     * berth tab listeners flip it, and it starts true to match the lower tab being styled as
     * selected in onCreate.
     */
    private boolean lowerDeckSelected = true;
    /**
     * Shared by the proceed button and all seat taps: any tap less than 1000 ms after the last
     * accepted one is ignored, whichever control that earlier tap was on.
     */
    private long lastClickTime;

    /**
     * One slot per seat node, holding its berth text; the first pass over the nodes uses it to
     * size the deck arrays and the second pass uses it to route each node to a deck.
     */
    private String[] berthTypes;

    /**
     * All lower* arrays are parallel and have one slot per lower-berth node, in document order;
     * index i in every array describes the same seat and is also the id of that seat's button.
     */
    private int[] lowerSeatIds;
    private String[] lowerSeatNos;
    private String[] lowerLadiesSeats;
    private int[] lowerSeatTypes;
    private int[] lowerSeatCategories;
    private double[] lowerSeatRates;
    private int[] lowerRows;
    private int[] lowerColumns;
    private int[] lowerRowSpans;
    private int[] lowerColumnSpans;
    private int[] lowerBlockTypes;
    private String[] lowerBerths;
    private String[] lowerAvailable;
    private int[] lowerLowPrice;
    private double[] lowerServiceTaxes;
    private double[] lowerTotalFares;
    private double[] lowerBaseFares;
    private String[] lowerMessages;
    private String[] lowerSurcharges;
    /**
     * Reset and recounted on each drawLowerDeck call, adding one for every drawn seat whose
     * availability text is "Y".
     */
    private int lowerAvailableCount;

    /**
     * The upper* arrays follow the same parallel layout as the lower ones, sized by the count of
     * upper-berth nodes.
     */
    private int[] upperSeatIds;
    private String[] upperSeatNos;
    private String[] upperLadiesSeats;
    private int[] upperSeatTypes;
    private int[] upperSeatCategories;
    private double[] upperSeatRates;
    private int[] upperRows;
    private int[] upperColumns;
    private int[] upperRowSpans;
    private int[] upperColumnSpans;
    private int[] upperBlockTypes;
    private String[] upperBerths;
    private String[] upperAvailable;
    private int[] upperLowPrice;
    private double[] upperServiceTaxes;
    private double[] upperTotalFares;
    private double[] upperBaseFares;
    private String[] upperMessages;
    private String[] upperSurcharges;
    private int upperAvailableCount;

    /**
     * Seats in the order they were picked, across both decks; the summary text, the seat info
     * dialog and Proceed all read it in that order.
     */
    private List<SeatItem> selectedSeats;
    /**
     * This field and the strings and totals below it are cleared and rebuilt from selectedSeats on
     * every accepted Proceed tap, so they describe only the latest submission.
     */
    private int seatCount;
    private String seatNos;
    private String seatGenderList;
    private String genders;
    private String seatRates;
    private String serviceTaxes;
    private String baseFares;
    private String seatTypes;
    private String seatDetails;
    private String passengerDetails;
    /**
     * Per-seat-type counts and fare sums for type codes 0, 1 and 2; a seat with any other type
     * code adds to neither, though it still counts toward the overall totals.
     */
    private int seatTypeZeroCount;
    private int seatTypeOneCount;
    private int seatTypeTwoCount;
    private double seatTypeZeroFare;
    private double seatTypeOneFare;
    private double seatTypeTwoFare;
    private double totalSeatRate;
    private double totalServiceTax;
    private double totalBaseFare;
    private double surchargeTotal;

    /**
     * Copied in onCreate from the booking or return store; entries are "#"-separated and each
     * holds "|"-separated fields.
     */
    private String boardingPointsRaw;
    private String droppingPointsRaw;
    private String[] boardingEntries;
    private String[] droppingEntries;
    private StringTokenizer tokenizer;
    private String currentEntry;
    /**
     * Sized one larger than the entry count, with slot 0 holding the spinner's prompt, so a
     * spinner position indexes these arrays directly.
     */
    private String[] boardingIds;
    private String[] boardingNames;
    private String[] boardingTimes;
    private String[] boardingLabels;
    private String[] droppingIds;
    private String[] droppingNames;
    private String[] droppingTimes;
    private String[] droppingLabels;
    private List<String> boardingLabelList;
    private List<String> droppingLabelList;
    private ArrayAdapter<String> boardingAdapter;
    private ArrayAdapter<String> droppingAdapter;
    /**
     * Written only by the spinner selection listeners; the boarding values stay null until the
     * first selection callback runs.
     */
    private String selectedBoardingLabel;
    private String selectedBoardingId;
    private String selectedBoardingName;
    private String selectedBoardingTime;
    private String selectedDroppingLabel;
    /**
     * Defaults used while no dropping point has been chosen or when the trip has no dropping
     * points.
     */
    private String selectedDroppingId = "0";
    private String selectedDroppingName = "";
    private String selectedDroppingTime = "";

    private Spinner boardingSpinner;
    private Spinner droppingSpinner;
    private ImageView boardingIcon;
    private ImageView droppingIcon;
    private LinearLayout droppingLayout;
    private Button proceedButton;
    private Button seatInfoButton;
    private Button paymentButton;
    private Button lowerBerthButton;
    private Button upperBerthButton;
    private Button continueButton;
    private TextView journeyDateText;
    private TextView routeText;
    private TextView busInfoText;
    private TextView selectedTotalText;
    private TextView selectedSeatsText;
    private ScrollView seatScrollView;
    private RelativeLayout lowerSeatLayout;
    private RelativeLayout upperSeatLayout;

    private View legendAvailableView;
    private View legendBookedView;
    private View legendSelectedView;
    private View legendLadiesView;
    /**
     * Raw list read from DatabaseHelper in onCreate, whose elements are cast to SeatColors.
     */
    private List seatColorList;
    private GradientDrawable legendAvailableDrawable;
    private GradientDrawable legendBookedDrawable;
    private GradientDrawable legendSelectedDrawable;
    private GradientDrawable legendLadiesDrawable;
    /**
     * Parsed from the stored color rows in onCreate; with no rows they stay 0, which as an ARGB
     * value is fully transparent.
     */
    private int availableColor;
    private int bookedColor;
    private int ladiesColor;
    private int selectedColor;

    private Typeface regularTypeface;
    private Typeface boldTypeface;

    public SeatArrangementActivity() {
        this.logTag = "SeatArrangement Activity";
        this.lastClickTime = 0L;
    }

    /**
     * Shows a non-cancelable spinner dialog and sends the boarding and drop point request on the
     * thread pool; the reply arrives in handleResponse under the same method name. A failure while
     * showing the dialog is ignored so the request is still sent.
     */
    private void fetchBoardingDropPoints() {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(StringIds.loading_boarding_points));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {}
        // The method name serves twice: it tags the task so handleResponse can branch on it, and
        // as params[0] it is the service method that postRequest calls.
        fetchTask = new ServerRequestTask("GetBoardingDropDetails", this);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"GetBoardingDropDetails", requestBuilder.buildBoardingDropRequest(tripId, companyId)});
    }

    /**
     * Runs on the main thread from the task's onPostExecute and branches on the method tag. An
     * empty reply opens InternetErrorActivity; a seat reply is parsed, drawn and followed by the
     * boarding request; a boarding reply fills boardingPoints. The progress dialog is dismissed in
     * each branch.
     */
    private void handleResponse(String method, String response) {
        if (TextUtils.isEmpty(response)) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {}
            // This activity is not finished, so it remains beneath the error screen on the back
            // stack.
            startActivity(new Intent(this, InternetErrorActivity.class));
        } else if (method.equals("GetSeatArrangementDetails_STax")) {
            // Parsing runs before the dismiss, so the progress dialog stays up while the seat
            // arrays are built.
            parseSeatDetails(response, "ITSSeatDetails");
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {}
            // Both deck arrays stay null when the reply held no seat nodes, because
            // parseSeatDetails only allocates them when it finds at least one.
            String[] lowerSeats = lowerSeatNos;
            if (lowerSeats == null && upperSeatNos == null || lowerSeats.length <= 0 && upperSeatNos.length <= 0) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Pressing OK closes this screen, since without seats there is nothing to
                    // select.
                    builder.setMessage("Unable to fetch server response , try again!!!")
                            .setTitle(getString(StringIds.alert_title))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.cancel();
                                    SeatArrangementActivity.this.finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialog_animation;
                    // Skips showing the dialog when the activity is already finishing.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {}
            } else {
                String[] upperSeats;
                // Both berth tabs are shown only when both decks hold seats, and only the upper
                // tab when the upper deck alone does; otherwise only the lower tab and the lower
                // deck are drawn.
                if ((lowerSeats == null || lowerSeats.length <= 0 || upperSeatNos != null)
                        && (upperSeats = upperSeatNos).length > 0) {
                    if (lowerSeats == null || upperSeats == null || upperSeats.length <= 0 || lowerSeats.length <= 0) {
                        // Upper berths only: the upper deck is drawn and shown on its own.
                        lowerBerthButton.setVisibility(View.GONE);
                        upperBerthButton.setVisibility(View.VISIBLE);
                        drawUpperDeck();
                        // performClick runs the upper tab listener, which shows the upper layout
                        // and sets lowerDeckSelected to false, so seat ids are then looked up in
                        // the upper arrays.
                        upperBerthButton.performClick();
                        // The return skips the shared request below, so the boarding request is
                        // sent here for this case.
                        fetchBoardingDropPoints();
                        return;
                    }
                    // With seats on both decks, lowerDeckSelected stays true, so taps index the
                    // lower arrays until the upper tab is tapped.
                    upperBerthButton.setVisibility(View.VISIBLE);
                    lowerBerthButton.setVisibility(View.VISIBLE);
                    drawLowerDeck();
                    drawUpperDeck();
                } else {
                    upperBerthButton.setVisibility(View.GONE);
                    lowerBerthButton.setVisibility(View.VISIBLE);
                    drawLowerDeck();
                }
                // The boarding request is chained here, so it is only sent after a seat reply that
                // held seats.
                fetchBoardingDropPoints();
            }
        } else if (method.equals("GetBoardingDropDetails")) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {}
            // No further UI work follows; the parsed points are only stored in the static list.
            parseBoardingPoints(response, "GetBoardingPointDetails");
        }
    }

    /**
     * Returns the text of the first descendant with that tag; when the tag is absent, item(0) is
     * null and the call throws, which every caller catches so the field keeps its default.
     */
    private static String tagText(Element element, String tagName) {
        return element.getElementsByTagName(tagName).item(0).getTextContent();
    }

    /**
     * Builds one BoardingPoint per matching element and adds it even if some fields failed to
     * read, since each setter sits in its own try block. A response that does not parse, or holds
     * no matching elements, leaves an empty list.
     */
    public void parseBoardingPoints(String response, String tagName) {
        Document document = xmlParser.parseDocument(response);
        NodeList pointNodes;
        if (document != null) {
            pointNodes = document.getElementsByTagName(tagName);
        } else {
            pointNodes = null;
        }
        boardingPoints = new ArrayList<>();
        if (pointNodes != null && pointNodes.getLength() > 0) {
            // The loop runs one step past the last node; NodeList.item returns null for that
            // index, and the null check below skips it.
            for (int i = 0; i <= pointNodes.getLength(); i++) {
                BoardingPoint point = new BoardingPoint();
                Element element = (Element) pointNodes.item(i);
                if (element != null) {
                    try {
                        point.setPickUpTime(tagText(element, "PickUpTime"));
                    } catch (Exception e) {}
                    try {
                        point.setPickUpId(tagText(element, "PickUpID"));
                    } catch (Exception e) {}
                    try {
                        point.setPickUpAddress(tagText(element, "PickUpAddress"));
                    } catch (Exception e) {}
                    try {
                        point.setPickUpName(tagText(element, "PickUpName"));
                    } catch (Exception e) {}
                    try {
                        point.setPickupPhone(tagText(element, "PickupPhone"));
                    } catch (Exception e) {}
                    try {
                        point.setDepartTime(tagText(element, "PSI_departTime"));
                    } catch (Exception e) {}
                    try {
                        point.setPickupDrop(tagText(element, "PickupDrop"));
                    } catch (Exception e) {}
                    try {
                        point.setLatitude(tagText(element, "Latitude"));
                    } catch (Exception e) {}
                    try {
                        point.setLongitude(tagText(element, "Longitude"));
                    } catch (Exception e) {}
                    boardingPoints.add(point);
                }
            }
        }
    }

    /**
     * Joins the chosen seat numbers with commas and sums their seat rates, surcharges excluded.
     * For example, seats "5" at 450.0 and "6" at 500.0 show "5,6" and the total prefix followed by
     * 950.0. A total of zero clears the total text instead of showing 0.0.
     */
    public void updateSelectionSummary() {
        String seatList = "";
        double total = 0.0;
        for (int i = 0; i < selectedSeats.size(); i++) {
            SeatItem seat = selectedSeats.get(i);
            if (seatList.length() > 0) {
                seatList = seatList + ",";
            }
            seatList = seatList + seat.getSeatNo();
            total += seat.getSeatRate();
        }
        selectedSeatsText.setText(seatList);
        if (total > 0.0) {
            selectedTotalText.setText(getResources().getString(StringIds.total_fare_prefix) + total);
        } else {
            selectedTotalText.setText("");
        }
    }

    /**
     * Works in two passes over the seat nodes. The first counts lower and upper berths so that
     * each deck's arrays get exact sizes, and the second copies every field into the arrays. For
     * example, nodes LB, UB, LB give lower arrays of length 2 filled from nodes 0 and 2, and upper
     * arrays of length 1. Berth text is compared ignoring case, and a node whose berth is missing
     * or is neither value lands on no deck.
     */
    public void parseSeatDetails(String response, String tagName) {
        Document document = xmlParser.parseDocument(response);
        NodeList seatNodes;
        if (document != null) {
            seatNodes = document.getElementsByTagName(tagName);
        } else {
            seatNodes = null;
        }
        if (seatNodes != null && seatNodes.getLength() > 0) {
            // Sized by the node count; the extra loop step past the end never writes here because
            // its element is null.
            berthTypes = new String[seatNodes.getLength()];
            int lowerCount = 0;
            int upperCount = 0;
            for (int i = 0; i <= seatNodes.getLength(); i++) {
                Element element = (Element) seatNodes.item(i);
                if (element != null) {
                    try {
                        // A missing berth tag leaves the slot null, so that node is counted for
                        // neither deck.
                        berthTypes[i] = tagText(element, "UpLowBerth");
                    } catch (Exception e) {}
                    String berth = berthTypes[i];
                    if (berth != null && berth.length() > 0 && berth.equalsIgnoreCase("UB")) {
                        upperCount++;
                    } else if (berth != null && berth.length() > 0 && berth.equalsIgnoreCase("LB")) {
                        lowerCount++;
                    }
                }
            }
            // Allocation happens only inside this branch, so a reply without seat nodes leaves the
            // arrays from before, null on the first load.
            lowerSeatIds = new int[lowerCount];
            lowerSeatNos = new String[lowerCount];
            lowerLadiesSeats = new String[lowerCount];
            lowerSeatTypes = new int[lowerCount];
            lowerSeatCategories = new int[lowerCount];
            lowerSeatRates = new double[lowerCount];
            lowerRows = new int[lowerCount];
            lowerColumns = new int[lowerCount];
            lowerRowSpans = new int[lowerCount];
            lowerColumnSpans = new int[lowerCount];
            lowerBlockTypes = new int[lowerCount];
            lowerBerths = new String[lowerCount];
            lowerAvailable = new String[lowerCount];
            lowerLowPrice = new int[lowerCount];
            lowerServiceTaxes = new double[lowerCount];
            lowerTotalFares = new double[lowerCount];
            lowerBaseFares = new double[lowerCount];
            lowerMessages = new String[lowerCount];
            lowerSurcharges = new String[lowerCount];
            upperSeatIds = new int[upperCount];
            upperSeatNos = new String[upperCount];
            upperLadiesSeats = new String[upperCount];
            upperSeatTypes = new int[upperCount];
            upperSeatCategories = new int[upperCount];
            upperSeatRates = new double[upperCount];
            upperRows = new int[upperCount];
            upperColumns = new int[upperCount];
            upperRowSpans = new int[upperCount];
            upperColumnSpans = new int[upperCount];
            upperBlockTypes = new int[upperCount];
            upperBerths = new String[upperCount];
            upperAvailable = new String[upperCount];
            upperLowPrice = new int[upperCount];
            upperServiceTaxes = new double[upperCount];
            upperTotalFares = new double[upperCount];
            upperBaseFares = new double[upperCount];
            upperMessages = new String[upperCount];
            upperSurcharges = new String[upperCount];
            // Each deck keeps its own running index so its arrays fill densely, with no gaps where
            // the other deck's nodes sit.
            int lowerIndex = 0;
            int upperIndex = 0;
            for (int i = 0; i <= seatNodes.getLength(); i++) {
                Element element = (Element) seatNodes.item(i);
                if (element != null) {
                    try {
                        // The berth text is read again from the same element, so routing here
                        // matches the first pass's counts and neither index can run past its
                        // array.
                        berthTypes[i] = tagText(element, "UpLowBerth");
                    } catch (Exception e) {}
                    String berth = berthTypes[i];
                    if (berth != null && berth.length() > 0 && berth.equalsIgnoreCase("LB")) {
                        try {
                            // Each numeric field falls back to 0 and each text field to null when
                            // its tag is missing or its text does not parse, and the remaining
                            // fields are still read.
                            lowerSeatIds[lowerIndex] = Integer.parseInt(tagText(element, "SeatID"));
                        } catch (Exception e) {}
                        try {
                            lowerSeatNos[lowerIndex] = tagText(element, "SeatNo");
                        } catch (Exception e) {}
                        try {
                            lowerLadiesSeats[lowerIndex] = tagText(element, "IsLadiesSeat");
                        } catch (Exception e) {}
                        try {
                            lowerSeatTypes[lowerIndex] = Integer.parseInt(tagText(element, "SeatType"));
                        } catch (Exception e) {}
                        try {
                            lowerSeatCategories[lowerIndex] = Integer.parseInt(tagText(element, "SeatCategory"));
                        } catch (Exception e) {}
                        try {
                            lowerSeatRates[lowerIndex] = Double.parseDouble(tagText(element, "SeatRate"));
                        } catch (Exception e) {}
                        try {
                            lowerRows[lowerIndex] = Integer.parseInt(tagText(element, "Row"));
                        } catch (Exception e) {}
                        try {
                            lowerColumns[lowerIndex] = Integer.parseInt(tagText(element, "Column"));
                        } catch (Exception e) {}
                        try {
                            lowerRowSpans[lowerIndex] = Integer.parseInt(tagText(element, "RowSpan"));
                        } catch (Exception e) {}
                        try {
                            lowerColumnSpans[lowerIndex] = Integer.parseInt(tagText(element, "ColumnSpan"));
                        } catch (Exception e) {}
                        try {
                            lowerBlockTypes[lowerIndex] = Integer.parseInt(tagText(element, "BlockType"));
                        } catch (Exception e) {}
                        try {
                            lowerBerths[lowerIndex] = tagText(element, "UpLowBerth");
                        } catch (Exception e) {}
                        try {
                            // Later drawn and compared with "Y" and "N" to choose the button's
                            // color and whether it is enabled.
                            lowerAvailable[lowerIndex] = tagText(element, "Available");
                        } catch (Exception e) {}
                        try {
                            lowerLowPrice[lowerIndex] = Integer.parseInt(tagText(element, "IsLowPrice"));
                        } catch (Exception e) {}
                        try {
                            lowerServiceTaxes[lowerIndex] = Double.parseDouble(tagText(element, "ServiceTax"));
                        } catch (Exception e) {}
                        try {
                            lowerTotalFares[lowerIndex] = Double.parseDouble(tagText(element, "TotalFare"));
                        } catch (Exception e) {}
                        try {
                            lowerBaseFares[lowerIndex] = Double.parseDouble(tagText(element, "BaseFare"));
                        } catch (Exception e) {}
                        try {
                            lowerMessages[lowerIndex] = tagText(element, "StrMsg");
                        } catch (Exception e) {}
                        try {
                            lowerSurcharges[lowerIndex] = tagText(element, "Surcharges");
                        } catch (Exception e) {}
                        // Advanced only after a lower seat is stored, keeping lowerIndex equal to
                        // the number of lower seats filled so far.
                        lowerIndex++;
                    } else if (berth != null && berth.length() > 0 && berth.equalsIgnoreCase("UB")) {
                        try {
                            upperSeatIds[upperIndex] = Integer.parseInt(tagText(element, "SeatID"));
                        } catch (Exception e) {}
                        try {
                            upperSeatNos[upperIndex] = tagText(element, "SeatNo");
                        } catch (Exception e) {}
                        try {
                            upperLadiesSeats[upperIndex] = tagText(element, "IsLadiesSeat");
                        } catch (Exception e) {}
                        try {
                            upperSeatTypes[upperIndex] = Integer.parseInt(tagText(element, "SeatType"));
                        } catch (Exception e) {}
                        try {
                            upperSeatCategories[upperIndex] = Integer.parseInt(tagText(element, "SeatCategory"));
                        } catch (Exception e) {}
                        try {
                            upperSeatRates[upperIndex] = Double.parseDouble(tagText(element, "SeatRate"));
                        } catch (Exception e) {}
                        try {
                            upperRows[upperIndex] = Integer.parseInt(tagText(element, "Row"));
                        } catch (Exception e) {}
                        try {
                            upperColumns[upperIndex] = Integer.parseInt(tagText(element, "Column"));
                        } catch (Exception e) {}
                        try {
                            upperRowSpans[upperIndex] = Integer.parseInt(tagText(element, "RowSpan"));
                        } catch (Exception e) {}
                        try {
                            upperColumnSpans[upperIndex] = Integer.parseInt(tagText(element, "ColumnSpan"));
                        } catch (Exception e) {}
                        try {
                            upperBlockTypes[upperIndex] = Integer.parseInt(tagText(element, "BlockType"));
                        } catch (Exception e) {}
                        try {
                            upperBerths[upperIndex] = tagText(element, "UpLowBerth");
                        } catch (Exception e) {}
                        try {
                            upperAvailable[upperIndex] = tagText(element, "Available");
                        } catch (Exception e) {}
                        try {
                            upperLowPrice[upperIndex] = Integer.parseInt(tagText(element, "IsLowPrice"));
                        } catch (Exception e) {}
                        try {
                            upperServiceTaxes[upperIndex] = Double.parseDouble(tagText(element, "ServiceTax"));
                        } catch (Exception e) {}
                        try {
                            upperTotalFares[upperIndex] = Double.parseDouble(tagText(element, "TotalFare"));
                        } catch (Exception e) {}
                        try {
                            upperBaseFares[upperIndex] = Double.parseDouble(tagText(element, "BaseFare"));
                        } catch (Exception e) {}
                        try {
                            upperMessages[upperIndex] = tagText(element, "StrMsg");
                        } catch (Exception e) {}
                        try {
                            upperSurcharges[upperIndex] = tagText(element, "Surcharges");
                        } catch (Exception e) {}
                        upperIndex++;
                    }
                }
            }
        }
    }

    /**
     * Copies one seat's fields from the deck chosen by lowerDeckSelected into a new SeatItem and
     * appends it to selectedSeats. seatIndex is the tapped button's id, which drawLowerDeck and
     * drawUpperDeck set to the array index. The message field is not copied, and quick select mode
     * passes an empty gender.
     */
    void addSelectedSeat(int seatIndex, String gender) {
        SeatItem seat = new SeatItem();
        String surcharges;
        if (lowerDeckSelected) {
            seat.setSeatNo(lowerSeatNos[seatIndex]);
            seat.setSeatId(lowerSeatIds[seatIndex]);
            seat.setLadiesSeat(lowerLadiesSeats[seatIndex]);
            seat.setSeatType(lowerSeatTypes[seatIndex]);
            seat.setSeatCategory(lowerSeatCategories[seatIndex]);
            seat.setSeatRate(lowerSeatRates[seatIndex]);
            seat.setTotalFare(lowerTotalFares[seatIndex]);
            seat.setRow(lowerRows[seatIndex]);
            seat.setColumn(lowerColumns[seatIndex]);
            seat.setRowSpan(lowerRowSpans[seatIndex]);
            seat.setColumnSpan(lowerColumnSpans[seatIndex]);
            seat.setBlockType(lowerBlockTypes[seatIndex]);
            seat.setUpLowBerth(lowerBerths[seatIndex]);
            seat.setAvailable(lowerAvailable[seatIndex]);
            seat.setLowPrice(lowerLowPrice[seatIndex]);
            seat.setBaseFare(lowerBaseFares[seatIndex]);
            seat.setServiceTax(lowerServiceTaxes[seatIndex]);
            surcharges = lowerSurcharges[seatIndex];
        } else {
            seat.setSeatNo(upperSeatNos[seatIndex]);
            seat.setSeatId(upperSeatIds[seatIndex]);
            seat.setLadiesSeat(upperLadiesSeats[seatIndex]);
            seat.setSeatType(upperSeatTypes[seatIndex]);
            seat.setSeatCategory(upperSeatCategories[seatIndex]);
            seat.setSeatRate(upperSeatRates[seatIndex]);
            seat.setTotalFare(upperTotalFares[seatIndex]);
            seat.setRow(upperRows[seatIndex]);
            seat.setColumn(upperColumns[seatIndex]);
            seat.setRowSpan(upperRowSpans[seatIndex]);
            seat.setColumnSpan(upperColumnSpans[seatIndex]);
            seat.setBlockType(upperBlockTypes[seatIndex]);
            seat.setUpLowBerth(upperBerths[seatIndex]);
            seat.setAvailable(upperAvailable[seatIndex]);
            seat.setBaseFare(upperBaseFares[seatIndex]);
            seat.setLowPrice(upperLowPrice[seatIndex]);
            seat.setServiceTax(upperServiceTaxes[seatIndex]);
            surcharges = upperSurcharges[seatIndex];
        }
        // Kept as the raw text; it is parsed to a number only when the seat info dialog or Proceed
        // adds up surcharges.
        seat.setSurcharges(surcharges);
        seat.setGender(gender);
        selectedSeats.add(seat);
    }

    /**
     * Recolors a seat's existing background. From API 21 a SRC_IN color filter paints the color
     * over the drawable's opaque area; older versions tint a wrapped copy and set it back as the
     * background. Each call replaces the previous color, so when the draw methods call it several
     * times on one button, the last call decides its color.
     */
    private void applySeatColor(View view, int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            Drawable drawable = DrawableCompat.wrap(view.getBackground());
            DrawableCompat.setTint(drawable, color);
            view.setBackground(DrawableCompat.unwrap(drawable));
        }
    }

    // Fills the seat details dialog with the fares of the seat on the current deck
    private void bindSeatDetails(AlertDialog.Builder builder, int seatIndex, boolean showSurcharge) {
        // Inflated with no parent and handed to the builder, so the dialog takes ownership of this
        // view.
        View dialogView = getLayoutInflater().inflate(LayoutIds.dialog_seat_details, null);
        builder.setView(dialogView);
        TextView baseFareText = (AppCompatTextView) dialogView.findViewById(ViewIds.txt_base_fare);
        TextView serviceTaxText = (AppCompatTextView) dialogView.findViewById(ViewIds.txt_service_tax);
        TextView totalFareText = (AppCompatTextView) dialogView.findViewById(ViewIds.txt_total_fare);
        TextView seatNoText = (AppCompatTextView) dialogView.findViewById(ViewIds.txt_seat_no);
        TextView surchargeText = (AppCompatTextView) dialogView.findViewById(ViewIds.txt_surcharge);
        ((LinearLayoutCompat) dialogView.findViewById(ViewIds.layout_surcharge))
                .setVisibility(showSurcharge ? View.VISIBLE : View.GONE);
        double seatRate;
        String surcharge;
        if (lowerDeckSelected) {
            seatNoText.setText(lowerSeatNos[seatIndex]);
            baseFareText.setText(String.valueOf(lowerBaseFares[seatIndex]));
            serviceTaxText.setText(String.valueOf(lowerServiceTaxes[seatIndex]));
            // Without the surcharge flag, the total shown is this seat rate alone.
            seatRate = lowerSeatRates[seatIndex];
            surcharge = lowerSurcharges[seatIndex];
        } else {
            seatNoText.setText(upperSeatNos[seatIndex]);
            baseFareText.setText(String.valueOf(upperBaseFares[seatIndex]));
            serviceTaxText.setText(String.valueOf(upperServiceTaxes[seatIndex]));
            seatRate = upperSeatRates[seatIndex];
            surcharge = upperSurcharges[seatIndex];
        }
        if (showSurcharge) {
            surchargeText.setText(String.valueOf(surcharge));
            // A missing or empty surcharge adds nothing; any other value is parsed as a number.
            // For example, a rate of 450.0 with a surcharge of "50" shows 500.0.
            totalFareText.setText(String.valueOf(seatRate + (TextUtils.isEmpty(surcharge) ? 0 : Double.parseDouble(surcharge))));
        } else {
            totalFareText.setText(String.valueOf(seatRate));
        }
    }

    /**
     * Finishes before the exit animation runs; an exception from the animation is ignored, so back
     * always closes the screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {}
    }

    /**
     * view is final because the dialog button callbacks below use it after this method returns to
     * find the seat and recolor its button.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == ViewIds.btn_seat_info) {
            // Builds one line per chosen seat: number, berth and, unless quick select mode is on,
            // gender, then the seat rate. For example, seat "5" on LB chosen as Male at 450.0
            // reads "5 - LB - Male - 450.0". Empty surcharge text adds nothing.
            double fareTotal = 0.0;
            double surchargeSum = 0.0;
            String seatDetailsText = "";
            for (int i = 0; i < selectedSeats.size(); i++) {
                SeatItem seat = selectedSeats.get(i);
                fareTotal += seat.getSeatRate();
                if (seat.getSurcharges() != null && !seat.getSurcharges().equals("")) {
                    surchargeSum += Double.parseDouble(seat.getSurcharges());
                }
                StringBuilder builder = new StringBuilder();
                builder.append(seatDetailsText);
                if (i > 0) {
                    builder.append("\n");
                }
                builder.append(seat.getSeatNo());
                builder.append(" - ");
                if (quickSelectMode == 1) {
                    builder.append(seat.getUpLowBerth());
                } else {
                    builder.append(seat.getUpLowBerth());
                    builder.append(" - ");
                    builder.append(seat.getGender());
                }
                seatDetailsText = builder.append(" - ").append(seat.getSeatRate()).toString();
            }
            // When the session's surcharge flag is "1", the dialog lists the surcharge sum and
            // adds it to the total. For example, one seat at 450.0 with surcharge "50" gives
            // Surcharge : 50.0 and Total Fare : 500.0; otherwise the total is 450.0.
            String message = sessionManager.getSurcharge().equals("1")
                    ? "Journey Date : " + journeyDate + "\n\nJourney Day : " + journeyDay + "\n\nSeat Details :\n"
                    + seatDetailsText + "\n\nSurcharge : " + surchargeSum + "\n\nTotal Fare : " + (fareTotal + surchargeSum)
                    : "Journey Date : " + journeyDate + "\n\nJourney Day : " + journeyDay + "\n\nSeat Details :\n"
                    + seatDetailsText + "\n\nTotal Fare : " + fareTotal;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringIds.seat_details_title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialog_animation;
            dialog.show();
        } else if (view.getId() == ViewIds.btn_proceed) {
            try {
                // Ignores a second proceed tap within one second, so a double tap neither saves
                // the selection nor opens the next screen twice.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
            } catch (Exception e) {}
            // Every accumulator is reset before the empty check, so even a rejected attempt leaves
            // the summary fields cleared.
            seatCount = selectedSeats.size();
            seatNos = "";
            totalSeatRate = 0.0;
            totalServiceTax = 0.0;
            totalBaseFare = 0.0;
            seatGenderList = "";
            seatTypeZeroCount = 0;
            seatTypeOneCount = 0;
            seatTypeTwoCount = 0;
            seatTypeZeroFare = 0.0;
            seatTypeOneFare = 0.0;
            seatTypeTwoFare = 0.0;
            surchargeTotal = 0.0;
            seatRates = "";
            serviceTaxes = "";
            baseFares = "";
            genders = "";
            seatTypes = "";
            seatDetails = "";
            passengerDetails = "";
            if (selectedSeats.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(StringIds.select_seat_message).setTitle(getString(StringIds.alert_title))
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialog_animation;
                dialog.show();
                // The button is recolored after show(), since the dialog's buttons are created
                // when it is shown.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
            } else {
                // Builds the submission strings in pick order. For two seats "5" Male and "6"
                // Female, seatNos is "5,6", seatGenderList is "5,M|6,F", genders is "M,F",
                // seatDetails is entries joined by "*" and passengerDetails entries joined by "#".
                // seatTypes, serviceTaxes and baseFares put a comma before every value, the first
                // included, so two taxes of 40.0 and 45.0 give ",40.0,45.0".
                for (int i = 0; i < seatCount; i++) {
                    SeatItem seat = selectedSeats.get(i);
                    // Only the exact text "Male" becomes "M"; "Female" and the empty gender stored
                    // in quick select mode both become "F".
                    String genderCode = seat.getGender().equals("Male") ? "M" : "F";
                    if (seatNos.length() > 0) {
                        seatNos = seatNos + "," + seat.getSeatNo();
                        seatTypes = seatTypes + "," + seat.getSeatType();
                        seatGenderList = seatGenderList + "|" + seat.getSeatNo() + "," + genderCode;
                        seatRates = seatRates + "," + seat.getSeatRate();
                        serviceTaxes = serviceTaxes + "," + seat.getServiceTax();
                        baseFares = baseFares + "," + seat.getBaseFare();
                        genders = genders + "," + genderCode;
                        seatDetails = seatDetails + "*" + seat.getSeatNo() + "," + genderCode + ","
                                + seat.getSeatRate() + "," + busType + "," + seat.getSeatType();
                        passengerDetails = passengerDetails + "#" + seat.getSeatNo() + "," + genderCode + ","
                                + seat.getBaseFare() + "," + seat.getServiceTax() + "," + seat.getSeatRate();
                    } else {
                        // The first seat starts seatGenderList, seatDetails and passengerDetails
                        // fresh, with no leading separator.
                        seatNos = seatNos + seat.getSeatNo();
                        seatTypes = seatTypes + "," + seat.getSeatType();
                        seatGenderList = seat.getSeatNo() + "," + genderCode;
                        seatRates = seatRates + seat.getSeatRate();
                        serviceTaxes = serviceTaxes + "," + seat.getServiceTax();
                        baseFares = baseFares + "," + seat.getBaseFare();
                        genders = genders + genderCode;
                        seatDetails = seat.getSeatNo() + "," + genderCode + "," + seat.getSeatRate() + ","
                                + busType + "," + seat.getSeatType();
                        passengerDetails = seat.getSeatNo() + "," + genderCode + "," + seat.getBaseFare() + ","
                                + seat.getServiceTax() + "," + seat.getSeatRate();
                    }
                    // Adds this seat's rate to the bucket for its type code; other type codes fall
                    // into no bucket.
                    if (seat.getSeatType() == 0) {
                        seatTypeZeroCount++;
                        seatTypeZeroFare += seat.getSeatRate();
                    } else if (seat.getSeatType() == 1) {
                        seatTypeOneCount++;
                        seatTypeOneFare += seat.getSeatRate();
                    } else if (seat.getSeatType() == 2) {
                        seatTypeTwoCount++;
                        seatTypeTwoFare += seat.getSeatRate();
                    }
                    totalSeatRate += seat.getSeatRate();
                    totalServiceTax += seat.getServiceTax();
                    totalBaseFare += seat.getBaseFare();
                    // Empty or missing surcharge text adds nothing; other text is parsed as a
                    // number.
                    if (seat.getSurcharges() != null && !seat.getSurcharges().equals("")) {
                        surchargeTotal += Double.parseDouble(seat.getSurcharges());
                    }
                }
                Intent intent;
                // A session return-trip value of 1 saves to BusBookingApi without a coupon extra;
                // 2 saves to ReturnJourney, and any other value saves to BusBookingApi, both with
                // the coupon extra. All three open DroppingBoardingSelectionActivity.
                if (sessionManager.getReturnTrip() == 1) {
                    busBookingApi.saveSeatSelection(seatCount, seatNos, String.valueOf(totalSeatRate),
                            String.valueOf(totalServiceTax), String.valueOf(totalBaseFare), seatGenderList,
                            seatTypeZeroCount, seatTypeOneCount, seatTypeTwoCount, String.valueOf(seatTypeZeroFare),
                            String.valueOf(seatTypeOneFare), String.valueOf(seatTypeTwoFare), String.valueOf(seatRates),
                            genders, serviceTaxes, baseFares, seatDetails, passengerDetails,
                            String.valueOf(surchargeTotal));
                    intent = new Intent(getApplicationContext(), DroppingBoardingSelectionActivity.class);
                } else {
                    if (sessionManager.getReturnTrip() == 2) {
                        returnLeg.saveSeatSelection(seatCount, seatNos, String.valueOf(totalSeatRate),
                                String.valueOf(totalServiceTax), String.valueOf(totalBaseFare), seatGenderList,
                                seatTypeZeroCount, seatTypeOneCount, seatTypeTwoCount,
                                String.valueOf(seatTypeZeroFare), String.valueOf(seatTypeOneFare),
                                String.valueOf(seatTypeTwoFare), String.valueOf(seatRates), genders, serviceTaxes,
                                baseFares, seatDetails, passengerDetails, String.valueOf(surchargeTotal));
                        intent = new Intent(getApplicationContext(), DroppingBoardingSelectionActivity.class);
                    } else {
                        busBookingApi.saveSeatSelection(seatCount, seatNos, String.valueOf(totalSeatRate),
                                String.valueOf(totalServiceTax), String.valueOf(totalBaseFare), seatGenderList,
                                seatTypeZeroCount, seatTypeOneCount, seatTypeTwoCount,
                                String.valueOf(seatTypeZeroFare), String.valueOf(seatTypeOneFare),
                                String.valueOf(seatTypeTwoFare), String.valueOf(seatRates), genders, serviceTaxes,
                                baseFares, seatDetails, passengerDetails, String.valueOf(surchargeTotal));
                        intent = new Intent(getApplicationContext(), DroppingBoardingSelectionActivity.class);
                    }
                    // Reached only when the return-trip value is not 1, so only those paths carry
                    // the COUPONCODE extra.
                    intent.putExtra("COUPONCODE", couponCode);
                }
                // This activity is not finished, so going back from the next screen returns here
                // with the selection still shown.
                startActivity(intent);
                try {
                    NavigationHelper.animateForward(this);
                } catch (Exception e) {}
            }
        } else {
            // A seat button was tapped; its id is the seat's index on the current deck
            try {
                // A tap on an already chosen seat either drops it at once in quick select mode, or
                // opens a dialog in which Male or Female changes its stored gender and Deselect
                // removes it.
                if (view.isSelected()) {
                    try {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {}
                    if (quickSelectMode == 1) {
                        applySeatColor(view, availableColor);
                        view.setSelected(false);
                        if (selectedSeats != null && selectedSeats.size() > 0) {
                            for (int i = 0; i < selectedSeats.size(); i++) {
                                SeatItem seat = selectedSeats.get(i);
                                // A SeatItem is matched by its seat number, read from the current
                                // deck's array at the button's id.
                                if (lowerDeckSelected ? lowerSeatNos[view.getId()].equals(seat.getSeatNo())
                                        : upperSeatNos[view.getId()].equals(seat.getSeatNo())) {
                                    selectedSeats.remove(i);
                                }
                            }
                        }
                        updateSelectionSummary();
                        return;
                    }
                    // Unlike the unselected path, neither gender button adds a seat here; they
                    // only rewrite the gender of the matching entry already in selectedSeats.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(StringIds.seat_info_title);
                    bindSeatDetails(builder, view.getId(), sessionManager.getSurcharge().equals("1"));
                    builder.setPositiveButton("Male", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            for (int i = 0; i < selectedSeats.size(); i++) {
                                SeatItem seat = selectedSeats.get(i);
                                if (lowerDeckSelected ? lowerSeatNos[view.getId()].equals(seat.getSeatNo())
                                        : upperSeatNos[view.getId()].equals(seat.getSeatNo())) {
                                    seat.setGender("Male");
                                }
                            }
                            applySeatColor(view, selectedColor);
                            view.setSelected(true);
                            updateSelectionSummary();
                            seatScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    builder.setNegativeButton("Female", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            for (int i = 0; i < selectedSeats.size(); i++) {
                                SeatItem seat = selectedSeats.get(i);
                                if (lowerDeckSelected ? lowerSeatNos[view.getId()].equals(seat.getSeatNo())
                                        : upperSeatNos[view.getId()].equals(seat.getSeatNo())) {
                                    seat.setGender("Female");
                                }
                            }
                            applySeatColor(view, selectedColor);
                            view.setSelected(true);
                            updateSelectionSummary();
                            seatScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    // Removes the matching entry and restores the available color; the seat can
                    // then be picked again.
                    builder.setNeutralButton("Deselect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            for (int i = 0; i < selectedSeats.size(); i++) {
                                SeatItem seat = selectedSeats.get(i);
                                if (lowerDeckSelected ? lowerSeatNos[view.getId()].equals(seat.getSeatNo())
                                        : upperSeatNos[view.getId()].equals(seat.getSeatNo())) {
                                    selectedSeats.remove(i);
                                }
                            }
                            applySeatColor(view, availableColor);
                            view.setSelected(false);
                            updateSelectionSummary();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                            .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                            .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                            .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                } else {
                    // A tap on a free seat either adds it at once in quick select mode or opens a
                    // dialog with its fares and Male, Female and Cancel.
                    try {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                    } catch (Exception e) {}
                    // The check runs before adding, so at most ten seats can be chosen; the
                    // eleventh tap only shows the limit alert.
                    if (selectedSeats.size() > 9) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(StringIds.max_seat_limit_message).setTitle("Alert!!..")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        dialogInterface.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.getWindow().getAttributes().windowAnimations = StyleIds.dialog_animation;
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                        return;
                    }
                    // The seat is stored with an empty gender, which Proceed later sends as "F".
                    if (quickSelectMode == 1) {
                        addSelectedSeat(view.getId(), "");
                        applySeatColor(view, selectedColor);
                        view.setSelected(true);
                        updateSelectionSummary();
                    } else {
                        // The seat is added only when Male or Female is pressed; Cancel closes the
                        // dialog and leaves it unselected and uncolored.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(StringIds.seat_info_title));
                        bindSeatDetails(builder, view.getId(), sessionManager.getSurcharge().equals("1"));
                        builder.setPositiveButton("Male", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                addSelectedSeat(view.getId(), "Male");
                                applySeatColor(view, selectedColor);
                                view.setSelected(true);
                                updateSelectionSummary();
                                seatScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        builder.setNegativeButton("Female", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                addSelectedSeat(view.getId(), "Female");
                                applySeatColor(view, selectedColor);
                                view.setSelected(true);
                                updateSelectionSummary();
                                seatScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {}
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                                .setTextColor(getResources().getColor(ColorIds.dialog_button_text));
                    }
                    // Runs as soon as a free seat passes the limit check, before any dialog choice
                    // is made.
                    seatInfoButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Wires the views, reads seat colors, the activity codes and trip details, builds the point
     * spinners from stored strings, then sends the seat request. The berth tab and payment
     * listeners are attached after the request is sent; they run only later, on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_seat_arrangement);
        // Installs the process-wide default handler for uncaught exceptions on every thread, not
        // only for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "SeatArrangement Activity"));
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeatArrangementActivity.this.finish();
                try {
                    NavigationHelper.animateBack(SeatArrangementActivity.this);
                } catch (Exception e) {}
            }
        });
        // Clears any boarding points left from an earlier trip before the new request runs.
        boardingPoints = new ArrayList<>();
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/open_sans_regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/open_sans_bold.ttf");
        sessionManager = new AppPreferences(this);
        // A LinkedList, so removing a chosen seat from the middle of the picks does not shift an
        // array.
        selectedSeats = new LinkedList<>();
        busBookingApi = new BusBookingApi(this);
        returnLeg = new ReturnJourney(this);
        droppingLayout = (LinearLayout) findViewById(ViewIds.layout_dropping_point);
        routeText = (TextView) findViewById(ViewIds.txt_route);
        busInfoText = (TextView) findViewById(ViewIds.txt_bus_info);
        journeyDateText = (TextView) findViewById(ViewIds.txt_journey_date);
        seatScrollView = (ScrollView) findViewById(ViewIds.scroll_seat_layout);
        lowerSeatLayout = (RelativeLayout) findViewById(ViewIds.layout_lower_seats);
        upperSeatLayout = (RelativeLayout) findViewById(ViewIds.layout_upper_seats);
        droppingSpinner = (Spinner) findViewById(ViewIds.spinner_dropping_point);
        boardingSpinner = (Spinner) findViewById(ViewIds.spinner_boarding_point);
        seatInfoButton = (Button) findViewById(ViewIds.btn_seat_info);
        paymentButton = (Button) findViewById(ViewIds.btn_payment);
        proceedButton = (Button) findViewById(ViewIds.btn_proceed);
        lowerBerthButton = (Button) findViewById(ViewIds.btn_lower_berth);
        boardingIcon = (ImageView) findViewById(ViewIds.img_boarding_point);
        continueButton = (Button) findViewById(ViewIds.btn_continue);
        selectedTotalText = (TextView) findViewById(ViewIds.txt_selected_total);
        selectedSeatsText = (TextView) findViewById(ViewIds.txt_selected_seats);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The continue button only forwards to the proceed button, so both share the same
                // validation and debounce.
                proceedButton.performClick();
            }
        });
        boardingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The boarding spinner stays hidden after drawing; this icon is the visible way to
                // open its list.
                boardingSpinner.performClick();
            }
        });
        droppingIcon = (ImageView) findViewById(ViewIds.img_dropping_point);
        droppingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                droppingSpinner.performClick();
            }
        });
        // Styles the lower tab as selected before any deck is drawn, matching lowerDeckSelected's
        // initial true.
        lowerBerthButton.setBackgroundResource(DrawableIds.berth_tab_selected);
        upperBerthButton = (Button) findViewById(ViewIds.btn_upper_berth);
        legendAvailableView = findViewById(ViewIds.legend_available);
        legendBookedView = findViewById(ViewIds.legend_booked);
        legendLadiesView = findViewById(ViewIds.legend_ladies);
        legendSelectedView = findViewById(ViewIds.legend_selected);
        databaseHelper = new DatabaseHelper(this);
        seatColorList = databaseHelper.getSeatLayoutColors();
        databaseHelper.close();
        // Every row overwrites the same four colors, so when several rows exist the last one
        // decides the colors of the legend and of the seats.
        if (seatColorList != null && seatColorList.size() > 0) {
            for (int i = 0; i < seatColorList.size(); i++) {
                SeatColors colors = (SeatColors) seatColorList.get(i);
                availableColor = Color.parseColor(colors.available);
                legendAvailableDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{availableColor, availableColor});
                // Gives each legend swatch a 2-pixel border in its own fill color, so it reads as
                // one flat block.
                legendAvailableDrawable.setStroke(2, availableColor);
                legendAvailableView.setBackground(legendAvailableDrawable);
                bookedColor = Color.parseColor(colors.booked);
                legendBookedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{bookedColor, bookedColor});
                legendBookedDrawable.setStroke(2, bookedColor);
                legendBookedView.setBackground(legendBookedDrawable);
                ladiesColor = Color.parseColor(colors.ladies);
                legendLadiesDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{ladiesColor, ladiesColor});
                legendLadiesDrawable.setStroke(2, ladiesColor);
                legendLadiesView.setBackground(legendLadiesDrawable);
                selectedColor = Color.parseColor(colors.selected);
                legendSelectedDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{selectedColor, selectedColor});
                legendSelectedDrawable.setStroke(2, selectedColor);
                legendSelectedView.setBackground(legendSelectedDrawable);
            }
        }
        sessionManager = new AppPreferences(this);
        configParts = sessionManager.getActivityCodes().split(",");
        // Quick select mode is on only when there are at least 14 codes and the fourteenth is "1";
        // fewer codes leave it off.
        if (configParts != null && configParts.length > 13 && configParts[13].equals("1")) {
            quickSelectMode = 1;
        } else {
            quickSelectMode = 0;
        }
        // Point controls, proceed and seat info are hidden until a deck is drawn; the draw methods
        // then decide which to show.
        boardingSpinner.setVisibility(View.GONE);
        droppingSpinner.setVisibility(View.GONE);
        boardingIcon.setVisibility(View.GONE);
        droppingIcon.setVisibility(View.GONE);
        droppingLayout.setVisibility(View.GONE);
        proceedButton.setVisibility(View.GONE);
        seatInfoButton.setVisibility(View.GONE);
        proceedButton.setOnClickListener(this);
        seatInfoButton.setOnClickListener(this);
        // Must run before the request below, which sends this company id.
        companyId = (sessionManager.getReturnTrip() == 2 ? returnLeg : busBookingApi).getCompanyId();
        extras = getIntent().getExtras();
        if (extras != null) {
            busType = extras.getInt("BUSTYPE");
        }
        // A return-trip value of 2 takes the trip, date and points from the return store and shows
        // the payment button; every other value uses the onward data.
        if (sessionManager.getReturnTrip() == 2) {
            busType = extras.getInt("BUSTYPE");
            tripId = returnLeg.getTripId();
            journeyDate = sessionManager.getReturnJourneyDate();
            journeyDay = sessionManager.getReturnJourneyDay();
            paymentButton.setVisibility(View.VISIBLE);
            journeyDateText.setText(sessionManager.getReturnJourneyDay() + " " + sessionManager.getReturnJourneyDate()
                    + "  " + returnLeg.getDepartureTime());
            routeText.setText(returnLeg.getFromCity() + " To " + returnLeg.getToCity());
            busInfoText.setText("" + returnLeg.getBusTypeName());
            droppingPointsRaw = returnLeg.getDroppingPoints();
            boardingPointsRaw = returnLeg.getBoardingPoints();
            // The spinners are filled from point strings already stored for the trip, so they need
            // no network reply.
            setUpBoardingSpinner();
            setUpDroppingSpinner(StringIds.choose_dropping_point);
        } else {
            busType = extras.getInt("BUSTYPE");
            tripId = busBookingApi.getTripId();
            journeyDate = sessionManager.getOnwardJourneyDate();
            journeyDay = sessionManager.getOnwardJourneyDay();
            journeyDateText.setText(sessionManager.getOnwardJourneyDay() + " " + sessionManager.getOnwardJourneyDate()
                    + "  " + busBookingApi.getDepartureTime());
            routeText.setText(busBookingApi.getFromCity() + " To " + busBookingApi.getToCity());
            busInfoText.setText("" + busBookingApi.getBusTypeName());
            droppingPointsRaw = busBookingApi.getDroppingPoints();
            boardingPointsRaw = busBookingApi.getBoardingPoints();
            setUpBoardingSpinner();
            setUpDroppingSpinner(StringIds.select_dropping_point);
        }
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(StringIds.loading_seat_layout));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {}
        // First request in the chain; handleResponse sends the boarding request only after this
        // reply has been drawn.
        fetchTask = new ServerRequestTask("GetSeatArrangementDetails_STax", this);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{"GetSeatArrangementDetails_STax", requestBuilder.buildSeatArrangementRequest(companyId, tripId)});
        // Opens a yes/no dialog; yes clears the return-trip value and moves to payment. onCreate
        // only makes this button visible on the return-trip value 2 path.
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog = new Dialog(SeatArrangementActivity.this);
                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                confirmDialog.setContentView(LayoutIds.dialog_confirm);
                confirmDialog.setCancelable(false);
                ((TextView) confirmDialog.findViewById(ViewIds.txt_dialog_message))
                        .setText(getResources().getString(StringIds.payment_confirmation_message));
                View yesButton = (Button) confirmDialog.findViewById(ViewIds.btn_dialog_yes);
                View noButton = (Button) confirmDialog.findViewById(ViewIds.btn_dialog_no);
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.cancel();
                        // The value is reset before the payment screen starts, so any later read
                        // of the return-trip value sees 0.
                        sessionManager.setReturnTrip(0);
                        Intent intent = new Intent(getApplicationContext(), PaymentSelectionActivityV2.class);
                        startActivity(intent);
                        try {
                            NavigationHelper.animateForward(SeatArrangementActivity.this);
                        } catch (Exception e) {}
                    }
                });
                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDialog.cancel();
                    }
                });
                confirmDialog.getWindow().getAttributes().windowAnimations = StyleIds.dialog_animation;
                confirmDialog.show();
            }
        });
        // Switching decks only changes which layout is shown and which arrays seat ids index;
        // seats already chosen on the other deck stay in selectedSeats.
        lowerBerthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upperBerthButton.setBackgroundResource(android.R.color.transparent);
                lowerBerthButton.setBackgroundResource(DrawableIds.berth_tab_selected);
                upperSeatLayout.setVisibility(View.GONE);
                lowerSeatLayout.setVisibility(View.VISIBLE);
                lowerDeckSelected = true;
            }
        });
        upperBerthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lowerBerthButton.setBackgroundResource(android.R.color.transparent);
                upperBerthButton.setBackgroundResource(DrawableIds.berth_tab_selected);
                upperSeatLayout.setVisibility(View.VISIBLE);
                lowerSeatLayout.setVisibility(View.GONE);
                lowerDeckSelected = false;
            }
        });
    }

    // Entries are "#"-separated, each one "id|name|time"
    private void setUpBoardingSpinner() {
        if (boardingPointsRaw != null && boardingPointsRaw.length() > 0) {
            boardingEntries = boardingPointsRaw.split("#");
            boardingLabelList = new ArrayList<>();
            boardingIds = new String[boardingEntries.length + 1];
            boardingNames = new String[boardingEntries.length + 1];
            boardingTimes = new String[boardingEntries.length + 1];
            boardingLabels = new String[boardingEntries.length + 1];
            boardingIds[0] = "";
            boardingNames[0] = "";
            boardingTimes[0] = "000000";
            boardingLabels[0] = getString(StringIds.select_boarding_point);
            boardingLabelList.add(boardingLabels[0]);
            for (int i = 0; i < boardingEntries.length; i++) {
                currentEntry = boardingEntries[i];
                tokenizer = new StringTokenizer(currentEntry, "|");
                boardingIds[i + 1] = tokenizer.nextToken();
                boardingNames[i + 1] = tokenizer.nextToken();
                boardingTimes[i + 1] = tokenizer.nextToken();
                boardingLabels[i + 1] = boardingTimes[i + 1] + " @ " + boardingNames[i + 1];
                boardingLabelList.add(boardingLabels[i + 1]);
            }
            boardingAdapter = new ArrayAdapter<>(getApplicationContext(), LayoutIds.spinner_item, boardingLabelList);
            boardingAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            boardingSpinner.setAdapter(boardingAdapter);
            boardingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the id, name and time arrays directly because slot 0
                    // lines up with the prompt label.
                    selectedBoardingLabel = boardingAdapter.getItem(position);
                    selectedBoardingId = boardingIds[position];
                    selectedBoardingName = boardingNames[position];
                    selectedBoardingTime = boardingTimes[position];
                    // Picking a real point scrolls the seat view to the bottom; the prompt at
                    // position 0 does not.
                    if (position > 0) {
                        seatScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // With exactly one point, it is selected at once instead of the prompt.
            if (boardingEntries.length == 1) {
                boardingSpinner.setSelection(1);
            }
        }
    }

    /**
     * Parses dropping points in the same "id|name|time" form as boarding points, with a
     * caller-chosen prompt in slot 0. An empty entry hides the dropping controls and adds no label
     * for it. A missing or empty raw string hides them without building an adapter.
     */
    private void setUpDroppingSpinner(int promptResId) {
        if (droppingPointsRaw != null && droppingPointsRaw.length() > 0) {
            droppingEntries = droppingPointsRaw.split("#");
            droppingLabelList = new ArrayList<>();
            droppingIds = new String[droppingEntries.length + 1];
            droppingNames = new String[droppingEntries.length + 1];
            droppingTimes = new String[droppingEntries.length + 1];
            droppingLabels = new String[droppingEntries.length + 1];
            droppingIds[0] = "";
            droppingNames[0] = "";
            droppingTimes[0] = "000000";
            droppingLabels[0] = getString(promptResId);
            droppingLabelList.add(droppingLabels[0]);
            for (int i = 0; i < droppingEntries.length; i++) {
                if (droppingEntries[i].equals("")) {
                    droppingSpinner.setVisibility(View.GONE);
                    droppingLayout.setVisibility(View.GONE);
                    droppingIcon.setVisibility(View.GONE);
                } else {
                    currentEntry = droppingEntries[i];
                    tokenizer = new StringTokenizer(currentEntry, "|");
                    droppingIds[i + 1] = tokenizer.nextToken();
                    droppingNames[i + 1] = tokenizer.nextToken();
                    droppingTimes[i + 1] = tokenizer.nextToken();
                    droppingLabels[i + 1] = droppingTimes[i + 1] + " @ " + droppingNames[i + 1];
                    droppingLabelList.add(droppingLabels[i + 1]);
                }
            }
            droppingAdapter = new ArrayAdapter<>(getApplicationContext(), LayoutIds.spinner_item, droppingLabelList);
            droppingAdapter.setDropDownViewResource(LayoutIds.spinner_dropdown_item);
            droppingSpinner.setAdapter(droppingAdapter);
            droppingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedDroppingLabel = droppingAdapter.getItem(position);
                    selectedDroppingId = droppingIds[position];
                    selectedDroppingName = droppingNames[position];
                    selectedDroppingTime = droppingTimes[position];
                    if (position > 0) {
                        seatScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // With exactly one dropping point, it is selected at once instead of the prompt.
            if (droppingEntries.length == 1) {
                droppingSpinner.setSelection(1);
            }
        } else {
            droppingSpinner.setVisibility(View.GONE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one button per lower seat, skipping gap cells, and sizes it from the screen width: a
     * seat is width/7 square, and a spanning seat is width/4 along its span. Rows and columns
     * start at 1. On a 1080-pixel screen a seat is 154 pixels, so column 3, row 2 sits at left
     * 2*154+10 = 318 and top 164. Text size is 1080/6/4-5 = 40, capped to 39.
     */
    public void drawLowerDeck() {
        lowerAvailableCount = 0;
        for (int i = 0; i < lowerSeatNos.length; i++) {
            Button button = new Button(getApplicationContext());
            int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int longSide = width / 4;
            int seatSize = width / 7;
            int textSize = width / 6 / 4 - 5;
            if (textSize > 39) {
                textSize = 39;
            }
            // Block type 3 marks a cell without a seat
            if (lowerBlockTypes[i] != 3) {
                RelativeLayout.LayoutParams params;
                if (lowerColumnSpans[i] > 0) {
                    params = new RelativeLayout.LayoutParams(longSide, seatSize);
                } else if (lowerRowSpans[i] > 0) {
                    params = new RelativeLayout.LayoutParams(seatSize, longSide);
                } else {
                    params = new RelativeLayout.LayoutParams(seatSize, seatSize);
                }
                params.setMargins((lowerColumns[i] - 1) * seatSize + 10, (lowerRows[i] - 1) * seatSize + 10, 0, 0);
                // The id equals the array index, which onClick and addSelectedSeat use to look
                // this seat up again.
                button.setId(i);
                button.setLayoutParams(params);
                button.setTextColor(Color.BLACK);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                button.setText(lowerSeatNos[i]);
                button.setPadding(0, 0, 0, 0);
                button.setTypeface(boldTypeface);
                // Color rules are applied in order and later ones override: first available, then
                // booked for a zero rate, then booked or ladies for an unavailable seat.
                applySeatColor(button, availableColor);
                // A zero rate marks the seat booked and disables it, whatever its availability
                // text says.
                if (lowerSeatRates[i] == 0.0) {
                    applySeatColor(button, bookedColor);
                    button.setEnabled(false);
                    button.setTextColor(Color.WHITE);
                }
                // An unavailable seat turns booked with black text if it is not a ladies seat, or
                // ladies-colored if it is; both are disabled.
                if (lowerLadiesSeats[i].equals("N") && lowerAvailable[i].equals("N")) {
                    applySeatColor(button, bookedColor);
                    button.setEnabled(false);
                    button.setTextColor(Color.BLACK);
                } else if (lowerLadiesSeats[i].equals("Y") && lowerAvailable[i].equals("N")) {
                    applySeatColor(button, ladiesColor);
                    button.setEnabled(false);
                }
                // Counts only seats marked "Y", independent of the rate check above.
                if (lowerAvailable[i].equals("Y")) {
                    lowerAvailableCount++;
                }
                button.setOnClickListener(this);
                lowerSeatLayout.addView(button);
            }
        }
        // Once a deck is drawn, boarding is reached through its icon, the dropping controls appear
        // only when dropping points exist, and proceed stays hidden behind the continue button.
        boardingSpinner.setVisibility(View.GONE);
        boardingIcon.setVisibility(View.VISIBLE);
        if (droppingPointsRaw != null && droppingPointsRaw.length() > 0) {
            droppingSpinner.setVisibility(View.VISIBLE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.VISIBLE);
        } else {
            droppingSpinner.setVisibility(View.GONE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.GONE);
        }
        proceedButton.setVisibility(View.GONE);
        seatInfoButton.setVisibility(View.VISIBLE);
        // Expects at least 12 activity codes; a twelfth code of "0" hides the dropping controls
        // whatever the point data holds.
        if (configParts[11].equals("0")) {
            droppingSpinner.setVisibility(View.GONE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the upper deck like drawLowerDeck, except that text size has no cap and a spanning
     * seat maps its column differently: columns above 4 drop by 4, others by 1. On a 1080-pixel
     * screen, spanning columns 6 and 3 both give left 2*154+10 = 318. It leaves the seat info
     * button's visibility unchanged.
     */
    public void drawUpperDeck() {
        upperAvailableCount = 0;
        for (int i = 0; i < upperSeatNos.length; i++) {
            Button button = new Button(getApplicationContext());
            int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int longSide = width / 4;
            int seatSize = width / 7;
            int textSize = width / 6 / 4 - 5;
            if (upperBlockTypes[i] != 3) {
                RelativeLayout.LayoutParams params;
                int left;
                if (upperColumnSpans[i] > 0) {
                    params = new RelativeLayout.LayoutParams(longSide, seatSize);
                    int column = upperColumns[i];
                    if (column > 4) {
                        column -= 4;
                    } else {
                        column--;
                    }
                    left = column * seatSize + 10;
                } else if (upperRowSpans[i] > 0) {
                    params = new RelativeLayout.LayoutParams(seatSize, longSide);
                    int column = upperColumns[i];
                    if (column > 4) {
                        column -= 4;
                    } else {
                        column--;
                    }
                    left = column * seatSize + 10;
                } else {
                    params = new RelativeLayout.LayoutParams(seatSize, seatSize);
                    // Seats without a span use the plain column minus one, as on the lower deck.
                    left = (upperColumns[i] - 1) * seatSize + 10;
                }
                params.setMargins(left, (upperRows[i] - 1) * seatSize + 10, 0, 0);
                button.setId(i);
                button.setLayoutParams(params);
                button.setTextColor(Color.BLACK);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                button.setText(upperSeatNos[i]);
                button.setPadding(0, 0, 0, 0);
                button.setTypeface(boldTypeface);
                applySeatColor(button, availableColor);
                if (upperSeatRates[i] == 0.0) {
                    applySeatColor(button, bookedColor);
                    button.setEnabled(false);
                    button.setTextColor(Color.WHITE);
                }
                if (upperLadiesSeats[i].equals("N") && upperAvailable[i].equals("N")) {
                    applySeatColor(button, bookedColor);
                    button.setEnabled(false);
                    button.setTextColor(Color.BLACK);
                } else if (upperLadiesSeats[i].equals("Y") && upperAvailable[i].equals("N")) {
                    applySeatColor(button, ladiesColor);
                    button.setEnabled(false);
                }
                if (upperAvailable[i].equals("Y")) {
                    upperAvailableCount++;
                }
                button.setOnClickListener(this);
                upperSeatLayout.addView(button);
            }
        }
        boardingSpinner.setVisibility(View.GONE);
        boardingIcon.setVisibility(View.VISIBLE);
        if (droppingPointsRaw != null && droppingPointsRaw.length() > 0) {
            droppingSpinner.setVisibility(View.VISIBLE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.VISIBLE);
        } else {
            droppingSpinner.setVisibility(View.GONE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.GONE);
        }
        proceedButton.setVisibility(View.GONE);
        if (configParts[11].equals("0")) {
            droppingSpinner.setVisibility(View.GONE);
            droppingLayout.setVisibility(View.GONE);
            droppingIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one service call off the main thread and hands the reply back to its activity. The
     * activity is held weakly, so a pending request does not keep a closed screen in memory; if
     * the activity is gone, the reply is dropped.
     */
    private static class ServerRequestTask extends AsyncTask {
        /**
         * Tag passed back to handleResponse so it can tell the seat reply from the boarding reply.
         */
        final String method;
        private final WeakReference<SeatArrangementActivity> activityRef;

        public ServerRequestTask(String method, SeatArrangementActivity activity) {
            this.method = method;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * params[0] is the service method name and params[1] the request body; an empty string is
         * returned when the activity has already been collected.
         */
        protected String requestInBackground(String... params) {
            if (activityRef.get() != null) {
                return activityRef.get().xmlParser.postRequest(params[0], params[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread; does nothing if the activity was collected while the request
         * ran.
         */
        protected void deliverResult(String response) {
            SeatArrangementActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleResponse(method, response);
        }

        /**
         * The raw AsyncTask passes Object arrays, so the cast relies on execution always being
         * given a String array, as both calls in the activity do.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return requestInBackground((String[]) params);
        }

        /**
         * The result is always the String from requestInBackground, so this cast holds for every
         * call.
         */
        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }
    }
}
