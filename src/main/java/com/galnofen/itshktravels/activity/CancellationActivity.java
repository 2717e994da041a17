/*
 * Lets the user find a booking to cancel by PNR, email, source and destination city and journey
 * date, then hands the booking's legs to ConfirmCancelActivity. Each server call runs in a
 * FetchTask on the thread pool. Its raw XML reply comes back on the main thread to handleResponse,
 * which branches on the SOAP method name. The matching parse methods write their results into
 * fields, and that branch then reads those fields. City names come from the local database, or are
 * fetched once and saved there when the database has none; the cancellation policy is fetched on
 * demand into a WebView.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;
import app.database.DatabaseHelper;

import app.model.CityItem;

import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parse methods return nothing and hand their results to handleResponse through the fields below,
 * so a parse call must finish before the branch that reads those fields. Each reply overwrites
 * what the previous one left, except where a field is noted as cleared or kept.
 */
public class CancellationActivity extends AppCompatActivity {
  private WebView policyWebView;
  private AutoCompleteTextView fromAutoComplete;
  private AutoCompleteTextView toAutoComplete;
  private Button dateButton;
  private EditText pnrEditText;
  private EditText emailEditText;
  private Calendar calendar;
  private Date currentDate;
  private Button searchButton;
  private CheckBox termsCheckBox;
  private TextView termsLinkView;
  /**
   * Names as read back from the database. Picks in both city boxes are matched against it by exact
   * string, and its length decides in onCreate whether cities must be fetched.
   */
  private String cityNames[];
  private ArrayAdapter cityAdapter;
  /**
   * Cities parsed from a sources reply collect here, then are written to the database in a single
   * saveSourceCities call.
   */
  private List cityList;
  private ProgressDialog progressDialog;
  private SimpleDateFormat dateFormat;
  private SimpleDateFormat buttonDateFormat;
  private String fromCityName;
  private String toCityName;
  /**
   * Zero means no city has been picked from the dropdown yet; the search handler refuses to send a
   * request until both ids are positive.
   */
  private int fromCityId = 0;
  private int toCityId = 0;
  private AppPreferences store;
  private int userId;
  private int ticketNo = 0;
  private Button showPolicyButton;
  private Button hidePolicyButton;
  private LinearLayout policyContainer;
  /**
   * Becomes true only after a policy reply with status "1", which stops later show-policy presses
   * from sending the request again.
   */
  private boolean webViewLoaded = false;
  /**
   * Onward and return leg dates taken from the details reply and re-formatted as yyyy-MM-dd before
   * being sent to the confirmation screen.
   */
  private String journeyDate;
  private String returnLegDate;
  /**
   * These arrays and the ones down to journeyDates run in parallel: index k holds field values of
   * the k-th CancellationDetails element in reply order. All of them are reallocated together in
   * parseOrderDetails.
   */
  private int[] fromCityIds, toCityIds;
  private String[] subRoutes;
  private int[] pnrNumbers;
  private String[] orderDetailIds;
  private String[] orderIds;
  private double[] orderAmounts;
  private double[] refundAmounts;
  private String[] seatNames;
  private String[] refundPercents;
  private String[] journeyDates;
  /**
   * These hold single values rather than one per row, so with several rows the last row that
   * carries the tag decides them.
   */
  private String custName;
  private String custMobile;
  private String policyHtml;
  /**
   * Filled by parseStatusMessage from the policy reply; a code of "1" lets the policy HTML be
   * shown, and any other value shows the message in an alert.
   */
  private String policyStatusCode;
  private String policyStatusMessage;
  /**
   * Filled by parseStatusDetails from the details reply; a code of "0" shows statusMessage in an
   * alert instead of moving on.
   */
  private String statusCode;
  private String statusMessage;
  /**
   * Row count of the last details reply that had rows; only the values 1 and 2 lead to the
   * confirmation screen.
   */
  private int bookedTickets = 0;
  private SimpleDateFormat sdf2;
  /**
   * Same day in two formats: yyyy-MM-dd for the request and dd-MM-yyyy for the date button. The
   * search handler rebuilds the first from the button's text.
   */
  private String journeyDateAPI;
  private String journeyDateText;
  private String seatLists[];
  private int totalPax[];
  private String pnr[];
  private DatabaseHelper db;
  /**
   * The request started most recently, kept so onStop and onDestroy can cancel it. Starting a new
   * request replaces this reference and leaves any earlier task running.
   */
  private FetchTask fetchTask;
  /**
   * elapsedRealtime in milliseconds of the last search tap that was let through; it starts at zero
   * so the first tap always passes.
   */
  private long lastClickTime = 0;

  private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
  private final XmlApiClient apiClient = new XmlApiClient();

  private final String screenName = "Cancellation Activity";

  /**
   * Runs one SOAP post off the main thread and passes the reply text back to the activity together
   * with the method name that picks the parse branch.
   */
  private static class FetchTask extends AsyncTask {

    /**
     * A weak reference, so that a pending request does not keep a closed screen in memory; once
     * the activity is collected the reply is dropped.
     */
    private final WeakReference activityRef;

    String methodName = "";

    /**
     * Both callers pass the same method name here and as the first parameter, so the later
     * overwrite in fetchInBackground leaves the value unchanged.
     */
    public FetchTask(String soapMethod, CancellationActivity cancellationActivity) {
      this.methodName = soapMethod;
      this.activityRef = new WeakReference<CancellationActivity>(cancellationActivity);
    }

    /**
     * Expects the method name at index 0 and the request body at index 1. It returns an empty
     * string when the activity is already gone, which handleResponse treats like a failed
     * connection.
     */
    protected String fetchInBackground(String... strings) {
      this.methodName = strings[0];
      return this.activityRef.get() != null ? ((CancellationActivity) this.activityRef.get()).apiClient.postRequest(strings[0], strings[1]) : "";
    }

    /**
     * Runs on the main thread; the reply is discarded when the activity has been collected.
     */
    protected void deliverResult(String replyXml) {
      CancellationActivity cancellationActivity = (CancellationActivity) this.activityRef.get();
      if (cancellationActivity == null) {
        return;
      }
      cancellationActivity.handleResponse(this.methodName, replyXml);
    }

    /**
     * The cast works because every caller passes a single String[] as the varargs array, so the
     * params arrive as that String[] itself.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
      return fetchInBackground((String[]) objects);
    }

    /**
     * AsyncTask calls this on the main thread, and only when the task was not cancelled, so
     * cancelling in onStop or onDestroy keeps handleResponse from running.
     */
    @Override
    protected void onPostExecute(Object object) {
      deliverResult((String) object);
    }
  }

  /**
   * Handle response.
   */
  private void handleResponse(String soapMethod, String replyXml) {
    // An empty reply closes the loading dialog and opens the connection error screen, and none of
    // the parse branches run.
    if (TextUtils.isEmpty(replyXml)) {
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception e) {
      }
      startActivity(new Intent(this, InternetErrorActivity.class));
      return;
    }
    // Sources reply: cities are parsed, stored, and the names reread so the dropdowns show exactly
    // what the database holds.
    if (soapMethod.equals("GetSources_B2CV2")) {
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      parseCities(replyXml, "ITSSources");
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      // The names are read back from the database instead of being built from cityList, so
      // cityNames keeps the same layout as on the path in onCreate where nothing was fetched.
      this.db.saveSourceCities(cityList);
      cityNames = this.db.getSourceCityNames();
      cityAdapter = new ArrayAdapter(this, LayoutIds.cityDropdownItem, cityNames);
      // Both boxes get the adapter here; on the path in onCreate where nothing is fetched, only
      // the source box gets it at start.
      fromAutoComplete.setAdapter(cityAdapter);
      toAutoComplete.setAdapter(cityAdapter);
      // Keeps the cursor at the end of any text typed while the cities were loading.
      fromAutoComplete.setSelection(fromAutoComplete.getText().length());
      toAutoComplete.setSelection(toAutoComplete.getText().length());
    } else if (soapMethod.equals("GetCancellationPolicy")) {
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      // The HTML is parsed before the status, so policyHtml is already set when status "1" loads
      // it below.
      parseCancellationPolicy(replyXml, "GetCancellationPolicy");
      parseStatusMessage(replyXml, "StatusMessage");
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      // Success fills the WebView and sets webViewLoaded, so later presses of the show button
      // reuse policyHtml without a new request.
      if ("1".equalsIgnoreCase(this.policyStatusCode)) {
        this.policyWebView.loadData(this.policyHtml, "text/html", "utf-8");
        this.webViewLoaded = true;
        return;
      }
      // Any other status, including one kept from an earlier reply, shows the server's message in
      // a non-cancelable alert with a single OK button.
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage(this.policyStatusMessage).setTitle(getString(StringIds.alertTitle)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.cancel();
        }
      });
      alert.create().show();
    } else if (soapMethod.equals("CancellationDetails")) {
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      // parseOrderDetails resets pnrNumbers to null and parseStatusDetails resets statusCode to ""
      // first, so values from an earlier search cannot leak into this one.
      parseOrderDetails(replyXml, "CancellationDetails");
      parseStatusDetails(replyXml, "StatusMessage");
      try {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
          this.progressDialog.dismiss();
        }
      } catch (Exception err) {
      }
      // Status "0" only shows the message. A missing Status tag leaves "" and falls through to the
      // row check below.
      if (this.statusCode.equalsIgnoreCase("0")) {
        AlertDialog.Builder statusAlertBuilder = new AlertDialog.Builder(this);
        statusAlertBuilder.setMessage(this.statusMessage).setTitle(getString(StringIds.alertTitle)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
          }
        });
        statusAlertBuilder.create().show();
      } else if (this.pnrNumbers != null && this.pnrNumbers.length > 0) {
        for (int rowIndex = 0; rowIndex < this.pnrNumbers.length; rowIndex++) {
          // Each pass stores the same value, so bookedTickets ends as the row count; for example,
          // two rows give 2.
          this.bookedTickets = this.pnrNumbers.length;
        }
        this.sdf2 = new SimpleDateFormat("EEEE", Locale.getDefault());
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
          SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
          if (this.bookedTickets == 1) {
            // The date is parsed and formatted with the same pattern to normalise it. Parsing
            // reads only the leading date part, so any text after it is dropped from the value
            // sent on.
            this.journeyDate = simpleDateFormat.format(this.dateFormat.parse(this.journeyDates[0]));
          }
          if (this.bookedTickets == 2) {
            java.util.Date parsedOnward = this.dateFormat.parse(this.journeyDates[0]);
            java.util.Date parsedReturn = this.dateFormat.parse(this.journeyDates[1]);
            this.journeyDate = simpleDateFormat.format(parsedOnward);
            this.returnLegDate = simpleDateFormat.format(parsedReturn);
          }
        } catch (ParseException err) {
          err.printStackTrace();
        }
        // One row means a single leg; every extra is read from index 0 of the parallel arrays.
        if (this.bookedTickets == 1) {
          Intent intent = new Intent(this, ConfirmCancelActivity.class);
          intent.putExtra("OrderDetailID", this.orderDetailIds[0]);
          intent.putExtra("OrderID", this.orderIds[0]);
          intent.putExtra("OrderAmount", this.orderAmounts[0]);
          intent.putExtra("RefundAmount", this.refundAmounts[0]);
          intent.putExtra("SeatNames", this.seatNames[0]);
          intent.putExtra("journeyDate", this.journeyDate);
          intent.putExtra("subRoute", this.subRoutes[0]);
          intent.putExtra("PNRNo", this.pnrNumbers[0]);
          intent.putExtra("RefundPer", this.refundPercents[0]);
          intent.putExtra("CustName", this.custName);
          intent.putExtra("CustMobile", this.custMobile);
          // The leg's city ids come from the reply, not from the ids picked on this screen.
          intent.putExtra("sel_SourceCityID", this.fromCityIds[0]);
          intent.putExtra("sel_DestinationCityID", this.toCityIds[0]);
          intent.putExtra("FromActivity", "CancellationActivity");
          intent.putExtra("NojourneyType", this.bookedTickets);
          // The typed email and PNR go along as well, alongside the values taken from the reply.
          intent.putExtra("et_email", this.emailEditText.getText().toString());
          intent.putExtra("et_Pay_PNR", this.pnrEditText.getText().toString());
          intent.putExtra("ITS_SeatString11", this.seatLists[0]);
          intent.putExtra("PNRAmount", this.pnr[0]);
          intent.putExtra("TotalPax", this.totalPax[0]);
          startActivity(intent);
          try {
            NavigationHelper.animateForward(this);
          } catch (Exception err) {
          }
        }
        // Two rows: row 0 is sent under the plain keys, as in the single-leg case, and row 1 under
        // the same keys with an r_ prefix.
        if (this.bookedTickets == 2) {
          Intent bothTripsIntent = new Intent(this, ConfirmCancelActivity.class);
          bothTripsIntent.putExtra("OrderDetailID", this.orderDetailIds[0]);
          bothTripsIntent.putExtra("OrderID", this.orderIds[0]);
          bothTripsIntent.putExtra("OrderAmount", this.orderAmounts[0]);
          bothTripsIntent.putExtra("RefundAmount", this.refundAmounts[0]);
          bothTripsIntent.putExtra("SeatNames", this.seatNames[0]);
          bothTripsIntent.putExtra("journeyDate", this.journeyDate);
          bothTripsIntent.putExtra("subRoute", this.subRoutes[0]);
          bothTripsIntent.putExtra("PNRNo", this.pnrNumbers[0]);
          bothTripsIntent.putExtra("RefundPer", this.refundPercents[0]);
          bothTripsIntent.putExtra("CustName", this.custName);
          bothTripsIntent.putExtra("CustMobile", this.custMobile);
          bothTripsIntent.putExtra("sel_SourceCityID", this.fromCityIds[0]);
          bothTripsIntent.putExtra("sel_DestinationCityID", this.toCityIds[0]);
          bothTripsIntent.putExtra("FromActivity", "CancellationActivity");
          bothTripsIntent.putExtra("NojourneyType", this.bookedTickets);
          // The return leg's values are read from index 1 of each array.
          bothTripsIntent.putExtra("r_OrderDetailID", this.orderDetailIds[1]);
          bothTripsIntent.putExtra("r_OrderID", this.orderIds[1]);
          bothTripsIntent.putExtra("r_OrderAmount", this.orderAmounts[1]);
          bothTripsIntent.putExtra("r_RefundAmount", this.refundAmounts[1]);
          bothTripsIntent.putExtra("r_SeatNames", this.seatNames[1]);
          bothTripsIntent.putExtra("r_journeyDate", this.returnLegDate);
          bothTripsIntent.putExtra("r_subRoute", this.subRoutes[1]);
          bothTripsIntent.putExtra("r_PNRNo", this.pnrNumbers[1]);
          bothTripsIntent.putExtra("r_RefundPer", this.refundPercents[1]);
          bothTripsIntent.putExtra("r_sel_SourceCityID", this.fromCityIds[1]);
          bothTripsIntent.putExtra("r_sel_DestinationCityID", this.toCityIds[1]);
          bothTripsIntent.putExtra("et_email", this.emailEditText.getText().toString());
          bothTripsIntent.putExtra("et_Pay_PNR", this.pnrEditText.getText().toString());
          // The seat strings and PNR amounts use numbered keys instead of the r_ prefix, so each
          // of the two legs has its own numbered key.
          bothTripsIntent.putExtra("ITS_SeatString0", this.seatLists[0]);
          bothTripsIntent.putExtra("ITS_SeatString1", this.seatLists[1]);
          bothTripsIntent.putExtra("PNRAmount", this.pnr[0]);
          bothTripsIntent.putExtra("PNRAmount1", this.pnr[1]);
          bothTripsIntent.putExtra("TotalPax", this.totalPax[0]);
          bothTripsIntent.putExtra("r_TotalPax", this.totalPax[1]);
          startActivity(bothTripsIntent);
          try {
            NavigationHelper.animateForward(this);
          } catch (Exception err) {
          }
        }
      }
    }
  }

  /**
   * Appends a CityItem to cityList for each element named elementTag whose id and name can be
   * read; it does not clear cityList first. A reply that fails to parse, or has no such element,
   * adds nothing.
   */
  public void parseCities(String xmlString, String elementTag) {
    NodeList elementsByTagName;
    Document xmlDocument = apiClient.parseDocument(xmlString);
    if (xmlDocument != null) {
      elementsByTagName = xmlDocument.getElementsByTagName(elementTag);
    } else {
      elementsByTagName = null;
    }
    if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
      int i = 0;
      while (true) {
        // The index runs up to and including getLength(); item() returns null past the last index,
        // and the null check skips that pass. With three elements, i goes 0 to 3 and the loop ends
        // when i reaches 4.
        if (i <= elementsByTagName.getLength()) {
          Element element = (Element) elementsByTagName.item(i);
          if (element != null) {
            CityItem cityItem = new CityItem();
            try {
              // Each tag is read in its own try, so a missing or non-numeric id only skips the id
              // and still lets the name be read.
              cityItem.id = Integer.parseInt(element.getElementsByTagName("CM_CityID").item(0).getTextContent());
            } catch (Exception e) {
            }
            try {
              cityItem.name = element.getElementsByTagName("CM_CityName").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              // A city is kept only when, after both reads, its id is positive and its name is
              // non-empty; a failed read leaves that field as CityItem initialised it.
              if (cityItem.id > 0 && cityItem.name != null && cityItem.name.length() > 0) {
                cityList.add(cityItem);
              }
            } catch (Exception err) {
            }
          }
          i++;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Stores the text of the CancellationPolicy child of each matching element in policyHtml, so
   * with several elements the last one wins. Nothing is cleared, so a reply without the tag leaves
   * the previous HTML.
   */
  public void parseCancellationPolicy(String xmlString, String elementTag) {
    NodeList elementsByTagName;
    Document xmlDocument = apiClient.parseDocument(xmlString);
    if (xmlDocument != null) {
      elementsByTagName = xmlDocument.getElementsByTagName(elementTag);
    } else {
      elementsByTagName = null;
    }
    if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
      int i = 0;
      while (true) {
        if (i <= elementsByTagName.getLength()) {
          Element element = (Element) elementsByTagName.item(i);
          if (element != null) {
            try {
              this.policyHtml = element.getElementsByTagName("CancellationPolicy").item(0).getTextContent();
            } catch (Exception e) {
            }
          }
          i++;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Reads Status and StatusMessage from elements named elementTag into statusCode and
   * statusMessage, looping the same way as parseCities.
   */
  public void parseStatusDetails(String xmlString, String elementTag) {
    NodeList elementsByTagName;
    // Clearing the code first means a reply with no Status tag yields "", which is neither "0" nor
    // an earlier value.
    this.statusCode = "";
    Document xmlDocument = apiClient.parseDocument(xmlString);
    if (xmlDocument != null) {
      elementsByTagName = xmlDocument.getElementsByTagName(elementTag);
    } else {
      elementsByTagName = null;
    }
    if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
      int i = 0;
      while (true) {
        if (i <= elementsByTagName.getLength()) {
          Element element = (Element) elementsByTagName.item(i);
          if (element != null) {
            try {
              this.statusCode = element.getElementsByTagName("Status").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
              this.statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
            } catch (Exception err) {
            }
          }
          i++;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Fills policyStatusCode and policyStatusMessage for the policy response. Unlike parseStatusDetails,
   * nothing is cleared first, so a missing tag keeps the value from an earlier call.
   */
  public void parseStatusMessage(String xmlString, String elementTag) {
    NodeList elementsByTagName;
    Document xmlDocument = apiClient.parseDocument(xmlString);
    if (xmlDocument != null) {
      elementsByTagName = xmlDocument.getElementsByTagName(elementTag);
    } else {
      elementsByTagName = null;
    }
    if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
      int i = 0;
      while (true) {
        if (i <= elementsByTagName.getLength()) {
          Element element = (Element) elementsByTagName.item(i);
          if (element != null) {
            try {
              this.policyStatusCode = element.getElementsByTagName("Status").item(0).getTextContent();
            } catch (Exception e) {
            }
            try {
              this.policyStatusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
            } catch (Exception err) {
            }
          }
          i++;
        } else {
          return;
        }
      }
    }
  }

  /**
   * Fills the parallel row arrays from every element named elementTag. Each field is read in its
   * own try, so a missing or malformed tag leaves that slot at its default: 0, 0.0 or null.
   */
  public void parseOrderDetails(String xmlString, String elementTag) {
    NodeList elementsByTagName;
    // Reset so that a reply with no rows leaves pnrNumbers null, which handleResponse reads as
    // nothing to show. The other arrays keep their old contents in that case.
    this.pnrNumbers = null;
    Document xmlDocument = apiClient.parseDocument(xmlString);
    if (xmlDocument != null) {
      elementsByTagName = xmlDocument.getElementsByTagName(elementTag);
    } else {
      elementsByTagName = null;
    }
    if (elementsByTagName != null && elementsByTagName.getLength() > 0) {
      // All arrays are sized to the element count, so one row gives length 1 and two rows give
      // length 2, matching the indexes handleResponse reads.
      this.fromCityIds = new int[elementsByTagName.getLength()];
      this.toCityIds = new int[elementsByTagName.getLength()];
      this.subRoutes = new String[elementsByTagName.getLength()];
      this.pnrNumbers = new int[elementsByTagName.getLength()];
      this.orderDetailIds = new String[elementsByTagName.getLength()];
      this.orderIds = new String[elementsByTagName.getLength()];
      this.orderAmounts = new double[elementsByTagName.getLength()];
      this.refundAmounts = new double[elementsByTagName.getLength()];
      this.seatNames = new String[elementsByTagName.getLength()];
      this.refundPercents = new String[elementsByTagName.getLength()];
      this.journeyDates = new String[elementsByTagName.getLength()];
      this.seatLists = new String[elementsByTagName.getLength()];
      this.totalPax = new int[elementsByTagName.getLength()];
      this.pnr = new String[elementsByTagName.getLength()];
      int i = 0;
      // The while condition is always true, so the loop exits only through the return. With two
      // elements, i goes 0, 1 and 2 (item(2) is null and skipped), and at 3 it returns.
      do {
        if (i <= elementsByTagName.getLength()) {
          Element element = (Element) elementsByTagName.item(i);
          if (element != null) {
            try {
              this.fromCityIds[i] = Integer.parseInt(element.getElementsByTagName("FromCityId").item(0).getTextContent());
            } catch (Exception e) {
            }
            try {
              this.toCityIds[i] = Integer.parseInt(element.getElementsByTagName("ToCityId").item(0).getTextContent());
            } catch (Exception err) {
            }
            try {
              this.subRoutes[i] = element.getElementsByTagName("SubRoute").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.pnrNumbers[i] = Integer.parseInt(element.getElementsByTagName("PNRNo").item(0).getTextContent());
            } catch (Exception err) {
            }
            try {
              this.orderDetailIds[i] = element.getElementsByTagName("OrderDetailID").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.orderIds[i] = element.getElementsByTagName("M_OrderID").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.orderAmounts[i] = Double.parseDouble(element.getElementsByTagName("OrderAmount").item(0).getTextContent());
            } catch (Exception err) {
            }
            try {
              this.refundAmounts[i] = Double.parseDouble(element.getElementsByTagName("RefundAmount").item(0).getTextContent());
            } catch (Exception err) {
            }
            try {
              this.seatNames[i] = element.getElementsByTagName("SeatNames").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.refundPercents[i] = element.getElementsByTagName("RefundPer").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.journeyDates[i] = element.getElementsByTagName("JourneyDate").item(0).getTextContent();
            } catch (Exception err) {
            }
            // Customer name and mobile are overwritten on every row, so the last row that has them
            // wins.
            try {
              this.custName = element.getElementsByTagName("CustName").item(0).getTextContent();
            } catch (Exception err) {
            }
            try {
              this.custMobile = element.getElementsByTagName("CustMobile").item(0).getTextContent();
            } catch (Exception err) {
            }
            // Unlike the other fields, failures for the seat list and the PNR amount print a stack
            // trace, though the slot still stays null.
            try {
              this.seatLists[i] = element.getElementsByTagName("SeatList").item(0).getTextContent();
            } catch (Exception err) {
              err.printStackTrace();
            }
            try {
              this.pnr[i] = element.getElementsByTagName("PNRAmount").item(0).getTextContent();
            } catch (Exception err) {
              err.printStackTrace();
            }
            try {
              this.totalPax[i] = Integer.parseInt(element.getElementsByTagName("TotalPax").item(0).getTextContent());
            } catch (Exception err) {
            }
          }
          i++;
        } else {
          return;
        }
      } while (0 <= elementsByTagName.getLength());
    }
  }

  /**
   * Closes the screen first, then applies the back transition, the same order the back-image
   * handler uses.
   */
  @Override
  public void onBackPressed() {
    finish();
    try {
      NavigationHelper.animateBack(this);
    } catch (Exception e) {
    }
  }

  /**
   * Builds the form and its listeners, loads or fetches the city names, and sets the date button
   * to today.
   */
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(LayoutIds.activityCancellation);
    // Sets CrashReporter as the handler for uncaught exceptions on every thread in the process,
    // replacing any handler set before.
    Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, this.screenName));

    ImageView imageView = (ImageView) findViewById(ViewIds.backImage);
    imageView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        CancellationActivity.this.finish();
        try {
          NavigationHelper.animateBack(CancellationActivity.this);
        } catch (Exception e) {
        }
      }
    });

    TextView textView = (TextView) findViewById(ViewIds.titleText);
    textView.setText(getString(StringIds.cancellationTitle));

    this.store = new AppPreferences(this);
    this.db = new DatabaseHelper(getApplicationContext());
    this.cityList = new ArrayList();
    // The user id is read once here and used in every request this screen builds.
    this.userId = this.store.getUserId();
    this.dateButton = (Button) findViewById(ViewIds.dateButton);
    this.pnrEditText = (EditText) findViewById(ViewIds.pnrInput);
    this.emailEditText = (EditText) findViewById(ViewIds.emailInput);
    this.fromAutoComplete = (AutoCompleteTextView) findViewById(ViewIds.fromCityInput);
    this.toAutoComplete = (AutoCompleteTextView) findViewById(ViewIds.toCityInput);
    this.searchButton = (Button) findViewById(ViewIds.searchButton);
    this.termsCheckBox = (CheckBox) findViewById(ViewIds.termsCheckBox);
    this.showPolicyButton = (Button) findViewById(ViewIds.showPolicyButton);
    this.hidePolicyButton = (Button) findViewById(ViewIds.hidePolicyButton);
    this.policyContainer = (LinearLayout) findViewById(ViewIds.policyContainer);
    // The WebView is made in code rather than found in the layout; the show-policy handler adds it
    // to the container and the hide handler takes it out again.
    this.policyWebView = new WebView(this);
    this.termsLinkView = (TextView) findViewById(ViewIds.termsLink);
    this.termsLinkView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        Intent intent = new Intent(CancellationActivity.this, TermsConditionActivity.class);
        CancellationActivity.this.startActivity(intent);
      }
    });
    this.calendar = Calendar.getInstance();
    this.currentDate = new Date();
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    this.buttonDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    // Both formats start from the same Calendar reading, so the button and the request date match
    // until the user picks another day.
    this.journeyDateAPI = this.dateFormat.format(this.calendar.getTime());
    this.journeyDateText = this.buttonDateFormat.format(this.calendar.getTime());
    this.dateButton.setText(this.journeyDateText);

    this.showPolicyButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // Shows the policy area and swaps the show button for the hide button.
            CancellationActivity.this.policyContainer.setVisibility(View.VISIBLE);
            CancellationActivity.this.showPolicyButton.setVisibility(View.GONE);
            CancellationActivity.this.hidePolicyButton.setVisibility(View.VISIBLE);
            CancellationActivity.this.policyWebView.setVerticalScrollBarEnabled(true);
            // The hide handler removes every child of the container, which lets the same WebView
            // be added again on the next press; adding a view that still has a parent throws.
            CancellationActivity.this.policyContainer.addView(CancellationActivity.this.policyWebView);
            // Fetches the policy only until the first successful load; later presses reuse
            // policyHtml.
            if (!CancellationActivity.this.webViewLoaded) {
              try {
                CancellationActivity.this.progressDialog = new ProgressDialog(CancellationActivity.this);
                CancellationActivity.this.progressDialog.setIndeterminate(true);
                CancellationActivity.this.progressDialog.setMessage(CancellationActivity.this.getString(StringIds.loadingMessage));
                CancellationActivity.this.progressDialog.setCancelable(false);
                CancellationActivity.this.progressDialog.show();
              } catch (Exception e) {
              }
              String format = CancellationActivity.this.requestBuilder.buildCancellationPolicy(CancellationActivity.this.userId);
              CancellationActivity cancellationActivity = CancellationActivity.this;
              cancellationActivity.fetchTask = new CancellationActivity.FetchTask("GetCancellationPolicy", cancellationActivity);
              CancellationActivity.this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GetCancellationPolicy", format});
            }
            // On a press that starts a request, this runs before the reply arrives, so
            // handleResponse loads the page again once policyHtml has been parsed.
            CancellationActivity.this.policyWebView.loadData(CancellationActivity.this.policyHtml, "text/html", "utf-8");
          }
        }
    );

    this.hidePolicyButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Removing the WebView here is what lets the show handler add it again later.
        CancellationActivity.this.policyContainer.removeAllViews();
        CancellationActivity.this.policyContainer.setVisibility(View.GONE);
        CancellationActivity.this.showPolicyButton.setVisibility(View.VISIBLE);
        CancellationActivity.this.hidePolicyButton.setVisibility(View.GONE);
      }
    });

    // Cities are fetched from the server only when the database holds none (the list then holds
    // just its prompt); otherwise the stored names are used directly.
    this.cityNames = this.db.getSourceCityNames();
    if (this.cityNames.length <= 1) {
      try {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(getString(StringIds.loadingCitiesMessage));
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
      } catch (Exception e) {
      }
      // The task is kept in the field so onStop and onDestroy can cancel it if the screen closes
      // before the reply comes.
      FetchTask fetchTask = new FetchTask("GetSources_B2CV2", this);
      this.fetchTask = fetchTask;
      fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GetSources_B2CV2", this.requestBuilder.buildSourcesB2C(this.userId)});
    } else {
      // With stored cities only the source box gets the adapter now; the destination box gets it
      // when a source city is picked.
      this.cityAdapter = new ArrayAdapter(getApplicationContext(), LayoutIds.cityDropdownItem, this.cityNames);
      this.fromAutoComplete.setAdapter(this.cityAdapter);
    }

    this.fromAutoComplete.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView adapterView, View view, int i, long j) {
            // The match uses the box text rather than the clicked position, and the loop does not
            // stop at a match, so the last equal name decides the id.
            for (int cityIndex = 0; cityIndex < CancellationActivity.this.cityNames.length; cityIndex++) {
              if (CancellationActivity.this.cityNames[cityIndex].equals((CancellationActivity.this.fromAutoComplete.getText().toString()))) {
                CancellationActivity.this.fromCityName = CancellationActivity.this.cityNames[cityIndex];
                CancellationActivity.this.fromCityId = CancellationActivity.this.db.getSourceCityId(CancellationActivity.this.fromCityName);
              }
            }
            // Setting the adapter here is what gives the destination box its suggestions on the
            // path in onCreate where cities were already stored.
            CancellationActivity.this.toAutoComplete.setAdapter(CancellationActivity.this.cityAdapter);
            CancellationActivity.this.toAutoComplete.requestFocus();
          }
        }
    );

    this.toAutoComplete.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView adapterView, View view, int i, long j) {
            // Stops at the first name equal to the box text. If none matches, toCityId keeps its
            // earlier value.
            int cityIndex = 0;
            while (true) {
              if (cityIndex < CancellationActivity.this.cityNames.length) {
                if (CancellationActivity.this.cityNames[cityIndex].equals((CancellationActivity.this.toAutoComplete.getText().toString()))) {
                  CancellationActivity.this.toCityName = CancellationActivity.this.cityNames[cityIndex];
                  CancellationActivity.this.toCityId = CancellationActivity.this.db.getSourceCityId(CancellationActivity.this.toCityName);
                  break;
                }
                cityIndex++;
              } else {
                break;
              }
            }
            ((InputMethodManager) CancellationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(CancellationActivity.this.fromAutoComplete.getWindowToken(), 0);
          }
        }
    );

    this.dateButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // The fragment writes the chosen day straight into the date button, and the search
            // handler later reads it back from there.
            new DatePickerFragment().show(CancellationActivity.this.getFragmentManager(), CancellationActivity.this.getString(StringIds.datePickerTag));
          }
        }
    );

    this.searchButton.setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            // Ignore repeated taps within one second
            try {
              // For example, a tap at 5400 ms after one let through at 5000 ms is ignored, while a
              // tap at 6100 ms passes and becomes the new lastClickTime.
              if (SystemClock.elapsedRealtime() - CancellationActivity.this.lastClickTime < 1000) {
                return;
              }
              CancellationActivity.this.lastClickTime = SystemClock.elapsedRealtime();
            } catch (Exception e) {
            }
            Context ctx;
            int strId;
            // Checks run in a fixed order: terms accepted, then PNR and email both non-empty, then
            // email format, then both cities picked. Only the first failure is reported.
            if (!CancellationActivity.this.termsCheckBox.isChecked()) {
              ctx = CancellationActivity.this;
              strId = StringIds.acceptTermsMessage;
            } else if (CancellationActivity.this.pnrEditText.getText().toString().length() > 0 && CancellationActivity.this.emailEditText.getText().toString().length() > 0) {
              // The pattern allows letters, digits, dot, underscore and hyphen before the @, then
              // letters and digits only, one or more dots, and finally letters, digits or dots. A
              // hyphen after the @ fails the check.
              if (!CancellationActivity.this.emailEditText.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                ctx = CancellationActivity.this;
                strId = StringIds.invalidEmailMessage;
              } else if (CancellationActivity.this.fromCityId <= 0 || CancellationActivity.this.toCityId <= 0) {
                ctx = CancellationActivity.this;
                strId = StringIds.selectCitiesMessage;
              } else {
                CancellationActivity cancellationActivity = CancellationActivity.this;
                // Clears the old message, since parseStatusDetails resets only the status code.
                cancellationActivity.statusMessage = "";
                try {
                  // Turns the dd-MM-yyyy button text into the yyyy-MM-dd form the request uses. If
                  // parsing fails, journeyDateAPI keeps its earlier value.
                  java.util.Date parse = cancellationActivity.buttonDateFormat.parse(CancellationActivity.this.dateButton.getText().toString());
                  CancellationActivity.this.journeyDateAPI = CancellationActivity.this.dateFormat.format(parse);
                } catch (Exception e) {
                }
                try {
                  CancellationActivity.this.progressDialog = new ProgressDialog(CancellationActivity.this);
                  CancellationActivity.this.progressDialog.setIndeterminate(true);
                  CancellationActivity.this.progressDialog.setMessage(CancellationActivity.this.getString(StringIds.loadingMessage));
                  CancellationActivity.this.progressDialog.setCancelable(false);
                  CancellationActivity.this.progressDialog.show();
                } catch (Exception e) {
                }
                // The request carries the user id, the typed email and PNR, the two picked city
                // ids and the converted date.
                String detailsRequest = CancellationActivity.this.requestBuilder.buildCancellationDetails(CancellationActivity.this.userId, CancellationActivity.this.emailEditText.getText().toString(), CancellationActivity.this.fromCityId, CancellationActivity.this.journeyDateAPI, CancellationActivity.this.pnrEditText.getText().toString(), CancellationActivity.this.toCityId);
                CancellationActivity.this.fetchTask = new CancellationActivity.FetchTask("CancellationDetails", CancellationActivity.this);
                CancellationActivity.this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"CancellationDetails", detailsRequest});
                return;
              }
            } else {
              ctx = CancellationActivity.this;
              strId = StringIds.enterPnrEmailMessage;
            }
            // Only validation failures reach here; a search that passes every check returns before
            // this line.
            ToastHelper.show(ctx, ctx.getString(strId));
          }
        }
    );
  }

  @Override
  protected void onDestroy() {
    // Cancels any pending request, so its onPostExecute, and with it handleResponse, does not run
    // on a destroyed screen.
    super.onDestroy();
    AsyncTask asyncTask = this.fetchTask;
    if (asyncTask != null) {
      asyncTask.cancel(true);
      this.fetchTask = null;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Cancels only when the screen is going away for good; when it is only hidden, for example by
    // the terms screen or the home button, the request goes on and its reply is shown on return.
    AsyncTask asyncTask = this.fetchTask;
    if (isFinishing() && asyncTask != null) {
      asyncTask.cancel(true);
      this.fetchTask = null;
    }
  }

  /**
   * A date dialog limited to today onward, which writes the chosen day back to the activity's date
   * button.
   */
  public static class DatePickerFragment extends DialogFragment implements
      DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle b) {
      DatePickerDialog datePickerDialog = null;
      Calendar calendar = Calendar.getInstance();
      // The picker opens on today; MONTH is zero-based.
      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      try {
        // The minimum date is the current moment, so the picker offers no earlier day.
        datePickerDialog = new DatePickerDialog(getActivity(), StyleIds.datePickerTheme, this, year, month, day);
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
      } catch (Exception unused) {
      }
      // If building the dialog threw, null is returned here.
      return datePickerDialog;
    }

    /**
     * Accepts the picked day unless it is before today within the current month and year; a
     * rejected day shows a toast and leaves the button unchanged.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
      Calendar calendar = Calendar.getInstance();
      int thisYear = calendar.get(Calendar.YEAR);
      int thisMonth = calendar.get(Calendar.MONTH);
      int today = calendar.get(Calendar.DAY_OF_MONTH);
      // month + 1 != thisMonth + 1 compares the same zero-based months as month != thisMonth. The
      // date is rejected only when it falls in the current month and year on a day before today.
      if (year != thisYear || month + 1 != thisMonth + 1 || day >= today) {
        // The button is looked up in the host activity, so the fragment must be shown from a
        // screen whose layout has that id.
        Button button = (Button) getActivity().findViewById(ViewIds.dateButton);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        // month is zero-based, so day 5 with month 2 builds "5-3-" plus the year; parsing and
        // formatting with dd-MM-yyyy pads this to "05-03-" plus the year.
        sb.append(day).append("-").append(month + 1).append("-").append(year);
        java.util.Date date = null;
        try {
          date = simpleDateFormat.parse(sb.toString());
        } catch (Exception unused) {
        }
        button.setText(simpleDateFormat.format(date));
      } else {
        ToastHelper.show(getActivity(), getString(StringIds.pastDateMessage));
      }
    }
  }
}
