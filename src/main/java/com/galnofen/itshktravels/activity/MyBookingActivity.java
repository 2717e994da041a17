/*
 * Shows the signed-in user's bookings as a list and, when a row is tapped, a details dialog.
 * onCreate reads the user id and credentials from AppPreferences. With a non-zero id it shows a
 * progress dialog and starts FetchBookingsTask with a request built by SoapRequestBuilder;
 * otherwise it shows a dialog asking the user to log in. The task posts the request through
 * XmlApiClient off the main thread and hands the reply to handleResponse on the main thread, which
 * parses it into per-field arrays held by the activity. The adapter and the row click handler both
 * read those arrays by list position, so the arrays must stay equal in length and order.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.database.DatabaseHelper;
import app.database.AppPreferences;
import app.trips.views.BookingAdapter;

import app.core.CrashReporter;
import app.core.NavigationHelper;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MyBookingActivity extends AppCompatActivity {

    /**
     * Label handed to CrashReporter so crashes from this screen can be told apart.
     */
    private static final String TAG = "MyBooking_Activity";
    private ListView bookingList;
    private BookingAdapter bookingAdapter;
    /**
     * Kept so onStop and onDestroy can cancel a fetch still in flight; set to null once cancelled.
     */
    private FetchBookingsTask fetchTask;
    private DatabaseHelper localDb;
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient serviceClient = new XmlApiClient();
    private TextView noDataText;
    private ProgressDialog progressDialog;
    private AppPreferences session;
    /**
     * A userId of 0 means no signed-in user. The other ints hold values copied from the row last
     * tapped.
     */
    private int userId, orderStatus, totalFare, pnrNo, orderId;
    private String userEmail, userPassword, selectedCustName, selectedRoute, selectedSeats, selectedDate;
    private String detailsText, selectedJourneyDate, selectedCityTime, selectedPickupTime, selectedPickupName, regPhone, pnrText, selectedEmail;
    private Dialog dialog;

    /**
     * Filled by parseBookings with one slot per booking element; index i in every array describes
     * the same booking.
     */
    private String[] orderStatuses, customerEmails, journeyDates, seatLists, cityTimes, pickupTimes, pickupNames, routes, customerNames;
    private int[] orderIds, pnrNos, fares, orderStatusCodes;

    /**
     * Runs on the main thread with the request name and the raw reply. TextUtils.isEmpty treats
     * null and "" alike, so either one counts as a network failure and opens
     * InternetErrorActivity. A "Fetch_MyBookings" reply is parsed and bound to the list, or, when
     * it holds no bookings, an alert and the no-data text are shown.
     */
    private void handleResponse(String requestName, String response) {
        if (TextUtils.isEmpty(response)) {
            try {
                // Errors while dismissing are swallowed so the error screen still opens.
                Dialog d = progressDialog;
                if (d != null && d.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            startActivity(new Intent(this, InternetErrorActivity.class));
        } else if (requestName.equals("Fetch_MyBookings")) {
            try {
                Dialog d = progressDialog;
                if (d != null && d.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // parseBookings sets routes to null before parsing, so routes stays null when the
            // reply fails to parse or has no MyBookingData elements, and that sends the flow to
            // the no-bookings alert below.
            parseBookings(response, "MyBookingData");
            if (routes != null && routes.length > 0) {
                // Also kept in bookingAdapter; the return skips the no-bookings alert.
                BookingAdapter bookingListAdapter = bookingAdapter = new BookingAdapter(this, customerNames, orderIds, pnrNos,
                        journeyDates, pickupTimes, routes, seatLists, orderStatusCodes, pickupNames);
                bookingList.setAdapter(bookingListAdapter);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(StringIds.msg_no_bookings).setTitle("Alert!!..").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int id) {
                    dlg.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            // The alert is skipped for a finishing activity, but the no-data text is shown either
            // way.
            if (!isFinishing()) {
                alertDialog.show();
            }
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the per-field arrays from every element named tagName in the parsed document. Each
     * field comes from the first child element with the expected tag. A missing tag or a
     * non-numeric value throws inside its own try and leaves that slot at its default (0 for int
     * arrays, null for String arrays), while the other fields still load. For example, an element
     * with OrderID "1201" and no PNRNo gives orderIds[i] = 1201 and pnrNos[i] = 0. If nothing
     * matches, every array except routes keeps its earlier contents.
     */
    public void parseBookings(String xml, String tagName) {
        NodeList nodes = null;
        // Reset first so callers can detect a failed or empty parse through routes == null.
        routes = null;
        Document doc = serviceClient.parseDocument(xml);
        if (doc != null) {
            nodes = doc.getElementsByTagName(tagName);
        }
        if (nodes != null && nodes.getLength() > 0) {
            // Every array is sized to the node count so its indexes line up with list positions.
            pnrNos = new int[nodes.getLength()];
            customerNames = new String[nodes.getLength()];
            routes = new String[nodes.getLength()];
            orderStatusCodes = new int[nodes.getLength()];
            seatLists = new String[nodes.getLength()];
            journeyDates = new String[nodes.getLength()];
            orderIds = new int[nodes.getLength()];
            customerEmails = new String[nodes.getLength()];
            fares = new int[nodes.getLength()];
            cityTimes = new String[nodes.getLength()];
            pickupTimes = new String[nodes.getLength()];
            pickupNames = new String[nodes.getLength()];
            orderStatuses = new String[nodes.getLength()];
            // NodeList.item returns null when i equals the length, so the null check below turns
            // the last pass into a no-op.
            for (int i = 0; i <= nodes.getLength(); i++) {
                Element el = (Element) nodes.item(i);
                if (el != null) {
                    try {
                        // Integer.parseInt throws on blank text or text padded with whitespace,
                        // such as " 42", and that leaves the slot at 0.
                        orderIds[i] = Integer.parseInt(el.getElementsByTagName("OrderID").item(0).getTextContent());
                    } catch (Exception ignored) {
                    }
                    try {
                        pnrNos[i] = Integer.parseInt(el.getElementsByTagName("PNRNo").item(0).getTextContent());
                    } catch (Exception ignored) {
                    }
                    try {
                        orderStatusCodes[i] = Integer.parseInt(el.getElementsByTagName("OrderStatus").item(0).getTextContent());
                    } catch (Exception ignored) {
                    }
                    try {
                        customerNames[i] = el.getElementsByTagName("CustName").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        customerEmails[i] = el.getElementsByTagName("CustEmail").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        // The amount is parsed as an int, so a value such as "450.50" fails and
                        // leaves fares[i] at 0.
                        fares[i] = Integer.parseInt(el.getElementsByTagName("PNRAmount").item(0).getTextContent());
                    } catch (Exception ignored) {
                    }
                    try {
                        routes[i] = el.getElementsByTagName("SubRoute").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        seatLists[i] = el.getElementsByTagName("SeatList").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        journeyDates[i] = el.getElementsByTagName("JourneyDate").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        cityTimes[i] = el.getElementsByTagName("CityTime").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        pickupTimes[i] = el.getElementsByTagName("PickupTime").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        pickupNames[i] = el.getElementsByTagName("PickupName").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                    try {
                        orderStatuses[i] = el.getElementsByTagName("strOrderStatus").item(0).getTextContent();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Cancelling the task means AsyncTask skips onPostExecute, so no reply reaches a destroyed
     * activity. Dismissing the progress dialog keeps its window from outliving the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read into a local before it is cancelled and the field is cleared.
        FetchBookingsTask taskRef = this.fetchTask;
        if (taskRef != null) {
            taskRef.cancel(true);
            this.fetchTask = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStop() {
        // The fetch is started only in onCreate, so it is cancelled here only when the activity
        // is finishing. A stopped activity gets the result when it comes back to the foreground.
        super.onStop();
        FetchBookingsTask taskRef = this.fetchTask;
        if (isFinishing() && taskRef != null) {
            taskRef.cancel(true);
            this.fetchTask = null;
        }
    }

    /**
     * Back closes the screen and then plays the back transition; a failure in the animation is
     * ignored because the activity is already finishing.
     */
    @Override
    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_my_booking);
        // Replaces the process-wide default handler, so every later uncaught exception on any
        // thread goes to CrashReporter with this screen's tag.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, TAG));
        localDb = new DatabaseHelper(this);
        session = new AppPreferences(this);
        noDataText = (TextView) findViewById(ViewIds.txt_no_data);
        bookingList = (ListView) findViewById(ViewIds.list_bookings);
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyBookingActivity.this.finish();
                try {
                    NavigationHelper.animateBack(MyBookingActivity.this);
                } catch (Exception ignored) {
                }
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText(getString(StringIds.title_my_booking));
        // Read once here; the fetch request uses userId, userEmail and userPassword.
        userId = session.getUserId();
        regPhone = session.getRegPhone();
        userEmail = session.getRegEmail();
        userPassword = session.getUserPassword();
        if (userId != 0) {
            try {
                // A failure while showing the dialog is swallowed so the fetch still starts.
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setMessage(getString(StringIds.msg_please_wait));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            } catch (Exception ignored) {
            }
            // The request name goes both to the task, which reports it back to handleResponse, and
            // into params[0], which postRequest sends together with the request body in params[1].
            FetchBookingsTask bookingsTask = new FetchBookingsTask("Fetch_MyBookings", this);
            this.fetchTask = bookingsTask;
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // waiting behind them on the serial executor.
            bookingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[]{"Fetch_MyBookings", this.requestBuilder.buildFetchMyBookings(userId, userEmail, userPassword)});
        } else {
            noDataText.setVisibility(View.VISIBLE);
            if (!isFinishing()) {
                this.dialog = new Dialog(this);
                // The feature must be requested before setContentView.
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                this.dialog.setContentView(LayoutIds.dialog_confirm);
                this.dialog.setCancelable(false);
                TextView dialogMessage = (TextView) this.dialog.findViewById(ViewIds.txt_dialog_message);
                dialogMessage.setText(getResources().getString(StringIds.msg_login_required));

                Button yesBtn = (Button) this.dialog.findViewById(ViewIds.btn_dialog_yes);
                yesBtn.setText(getResources().getString(StringIds.action_login));
                Button noBtn = (Button) this.dialog.findViewById(ViewIds.btn_dialog_no);
                // Clears the saved session flags and registration, then starts LoginActivity as
                // the root of a new task, which drops the back stack including this screen.
                yesBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyBookingActivity.this.dialog.cancel();
                        MyBookingActivity.this.session.setCoded(false);
                        MyBookingActivity.this.session.saveRegistration(false, "", "", "");
                        MyBookingActivity.this.session.setLoggedIn(false);
                        Intent intent = new Intent(MyBookingActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyBookingActivity.this.startActivity(intent);
                        MyBookingActivity.this.finish();
                        NavigationHelper.animateForward(MyBookingActivity.this);
                    }
                });
                // Declining closes this screen and leaves the session unchanged.
                noBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MyBookingActivity.this.dialog.cancel();
                        MyBookingActivity.this.finish();
                    }
                });
                this.dialog.show();
            }
        }
        // Attached even when no fetch ran; the list then has no adapter and no rows, so the
        // listener never fires.
        this.bookingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every array is indexed by the list position, which relies on the adapter showing
                // rows in the order parseBookings filled them.
                MyBookingActivity.this.pnrNo = MyBookingActivity.this.pnrNos[position];
                MyBookingActivity.this.pnrText = "" + MyBookingActivity.this.pnrNo;
                MyBookingActivity.this.orderId = MyBookingActivity.this.orderIds[position];
                MyBookingActivity.this.selectedCustName = MyBookingActivity.this.customerNames[position];
                MyBookingActivity.this.selectedRoute = MyBookingActivity.this.routes[position];
                MyBookingActivity.this.orderStatus = MyBookingActivity.this.orderStatusCodes[position];
                MyBookingActivity.this.selectedSeats = MyBookingActivity.this.seatLists[position];
                MyBookingActivity.this.selectedDate = MyBookingActivity.this.journeyDates[position];
                MyBookingActivity.this.selectedEmail = MyBookingActivity.this.customerEmails[position];
                MyBookingActivity.this.totalFare = MyBookingActivity.this.fares[position];
                MyBookingActivity.this.selectedJourneyDate = MyBookingActivity.this.journeyDates[position];
                MyBookingActivity.this.selectedCityTime = MyBookingActivity.this.cityTimes[position];
                MyBookingActivity.this.selectedPickupTime = MyBookingActivity.this.pickupTimes[position];
                MyBookingActivity.this.selectedPickupName = MyBookingActivity.this.pickupNames[position];
                String orderStatusText = MyBookingActivity.this.orderStatuses[position];
                // Built for every tapped row; int fields that failed to parse print as 0 and
                // missing strings print as null.
                MyBookingActivity.this.detailsText = "Order Id : " + MyBookingActivity.this.orderId + "\n\nPNR No :\t" + MyBookingActivity.this.pnrNo + "\n\nCustomer Name :\t" + MyBookingActivity.this.selectedCustName + "\n\nCustomer Email :\t" + MyBookingActivity.this.selectedEmail + "\n\nRoute :\t" + MyBookingActivity.this.selectedRoute + "\n\nJourneyDate :\t" + MyBookingActivity.this.selectedDate + "\n\nSeatList :\t" + MyBookingActivity.this.selectedSeats + "\n\nCity Time :\t" + MyBookingActivity.this.selectedCityTime + "\n\nPick up :\t" + MyBookingActivity.this.selectedPickupTime + " @ " + MyBookingActivity.this.selectedPickupName + "\n\nTotal Fare :\t" + MyBookingActivity.this.totalFare + "\n\nStatus :\t" + orderStatusText;
                // Details are only shown for bookings with status code 2 or 3
                if (MyBookingActivity.this.orderStatus == 3 || MyBookingActivity.this.orderStatus == 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyBookingActivity.this);
                    builder.setTitle(StringIds.title_booking_details);
                    builder.setMessage(MyBookingActivity.this.detailsText).setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int id) {
                            dlg.cancel();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Runs the request post off the main thread. It holds the activity only through a
     * WeakReference, so a pending request does not keep a destroyed activity in memory; once the
     * activity is collected, the reply is dropped.
     */
    private static class FetchBookingsTask extends AsyncTask<String, Void, String> {
        final String requestName;
        private final WeakReference<MyBookingActivity> activityRef;

        public FetchBookingsTask(String name, MyBookingActivity activity) {
            this.requestName = name;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Returns the raw reply from postRequest, or "" when the activity has already been
         * collected.
         */
        protected String fetchInBackground(String... params) {
            if (this.activityRef.get() != null) {
                return this.activityRef.get().serviceClient.postRequest(params[0], params[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread after the background step. It does nothing when the activity is
         * gone, and otherwise passes the reply and request name to handleResponse.
         */
        protected void deliverResult(String result) {
            MyBookingActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleResponse(this.requestName, result);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }
    }
}
