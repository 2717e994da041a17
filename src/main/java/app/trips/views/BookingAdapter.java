/*
 * Shows one card per booking from parallel arrays indexed by list position, and lets the user
 * expand a card into passenger journey details fetched from the server. Tapping the detail button
 * builds a request from the stored user id and the row's order and PNR numbers, then runs
 * PassengerDetailTask off the main thread. That task's result handler parses the reply through
 * parseJourneyDetail into three shared fields and reads them straight back. A single
 * non-cancelable progress dialog owned by the adapter covers each request, while the track button
 * hands the whole row's data to the tracking screen.
 */
package app.trips.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;
import app.database.AppPreferences;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import com.galnofen.itshktravels.activity.InternetErrorActivity;
import com.galnofen.itshktravels.activity.TrackMyBusActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Adapter used to display a list of user bookings.
 *
 * <p>The adapter renders booking summary cards, allows the user to expand a
 * card to view passenger journey details, and provides navigation to the
 * tracking screen for eligible tickets.</p>
 */
public class BookingAdapter extends ArrayAdapter {
    /**
     * Must be an Activity: the constructor and the empty-response path both cast it to one.
     */
    private final Context context;
    private final String customerNames[];
    private final String journeyDates[];
    private final String journeyTimes[];
    private final String subRoutes[];
    private final String seatLists[];
    private final String pickupNames[];
    private final int orderNos[];
    private final int pnrNos[];
    private final int statuses[];
    /**
     * Outputs of parseJourneyDetail, read by PassengerDetailTask.onPostExecute right after the
     * parse on the main thread; they describe only the latest reply and are shared by all rows.
     */
    int status;
    String passengerJourneyDetail, message;
    /**
     * service parses replies and posts requests, while apiClient only builds the request body sent
     * through service.
     */
    XmlApiClient service;
    SoapRequestBuilder apiClient;
    AppPreferences sessionManager;
    /**
     * One dialog shared by every detail request from this adapter, shown by the task before the
     * request and dismissed when its reply arrives.
     */
    ProgressDialog progressDialog;

    public BookingAdapter(Context context,
                          String[] customerNames,
                          int[] orderNos,
                          int[] pnrNos,
                          String[] journeyDates,
                          String[] journeyTimes,
                          String[] subRoutes,
                          String[] seatLists,
                          int[] statuses,
                          String[] pickupNames) {
        // The item count comes from customerNames, passed to the superclass, so every other array
        // is read at the same positions and needs at least as many entries.
        super(context, R.layout.item_my_booking, customerNames);
        this.service = new XmlApiClient();
        this.apiClient = new SoapRequestBuilder();

        this.context = context;
        this.customerNames = customerNames;
        this.orderNos = orderNos;
        this.pnrNos = pnrNos;
        this.journeyDates = journeyDates;
        this.journeyTimes = journeyTimes;
        this.subRoutes = subRoutes;
        this.seatLists = seatLists;
        this.statuses = statuses;
        this.pickupNames = pickupNames;

        // Supplies the user id sent with each detail request.
        this.sessionManager = new AppPreferences((Activity) context);
        // Dialog setup is guarded so a failure does not abort construction; setCancelable(false)
        // keeps the user from dismissing it while a request runs.
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage( context.getString(R.string.loading_message));
            progressDialog.setCancelable(false);
        } catch (Exception ex) {
        }
    }


    /**
     * Starts the tracking screen with every field of the booking at position as extras; the key
     * names must match what that screen reads, so they stay exactly as written.
     */
    public void openTrackMyBus(int position) {
        //send data
        Intent intent = new Intent(context, TrackMyBusActivity.class);
        intent.putExtra("custName", customerNames[position]);
        intent.putExtra("orderNo", orderNos[position]);
        intent.putExtra("pnrNo", pnrNos[position]);
        intent.putExtra("journeyDate", journeyDates[position]);
        intent.putExtra("journeyTime", journeyTimes[position]);
        intent.putExtra("subRoute", subRoutes[position]);
        intent.putExtra("seatList", seatLists[position]);
        intent.putExtra("stauts", statuses[position]);
        intent.putExtra("pickupName", pickupNames[position]);

        //open activity
        context.startActivity(intent);
        // The transition animation is optional; a failure here is ignored because the activity has
        // already been started.
        try {
            NavigationHelper.animateForward(context);
        } catch (Exception ex) {
        }
    }


    /**
     * Results are written to shared adapter fields, not returned. The fields are cleared first, so
     * a tag missing from this reply leaves its field and those read after it unset (status -1),
     * not holding an earlier booking's values.
     */
    public void parseJourneyDetail(String response, String rootXml) {
        passengerJourneyDetail = null;
        status = -1;
        message = null;

        // Elements named rootXml are visited in document order, and later ones overwrite values
        // set by earlier ones.
        Document doc = service.parseDocument(response);
        NodeList nList = doc.getElementsByTagName(rootXml);
        if (nList.getLength() > 0) {
            for (int temp = 0; temp <= nList.getLength(); temp++) {
                Element eElement = (Element) nList.item(temp);
                if (eElement != null) {
                    try {
                        passengerJourneyDetail = eElement.getElementsByTagName("PassengerJourneyDetailString")
                                .item(0).getTextContent();

                        // STATUS must be integer text; a value such as "OK" throws
                        // NumberFormatException, leaving status at -1 and message unset.
                        status = Integer.parseInt(eElement.getElementsByTagName("STATUS")
                                .item(0).getTextContent());
                        message = eElement.getElementsByTagName("Message")
                                .item(0).getTextContent();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a new row instead of reusing rowView, so the detail text and expanded
        // state last only as long as that row view.
        rowView = inflater.inflate(R.layout.item_my_booking, parent, false);


        // 3. Get the views from the rowView
        TextView title = (TextView) rowView.findViewById(R.id.title);
        TextView subTitle = (TextView) rowView.findViewById(R.id.journeyDate);
        TextView route = (TextView) rowView.findViewById(R.id.route);
        TextView time = (TextView) rowView.findViewById(R.id.time);
        LinearLayout layoutAction = (LinearLayout) rowView.findViewById(R.id.layout_action);
        LinearLayout detail_layout = (LinearLayout) rowView.findViewById(R.id.detail_layout);

        // Details and actions show only for a PNR above 0 with status 2 or 3; for example PNR 1234
        // with status 1, or PNR 0 with status 2, hides both sections.
        if (pnrNos[position] > 0 && (statuses[position] == 2 || statuses[position] == 3)) {
            layoutAction.setVisibility(View.VISIBLE);
            detail_layout.setVisibility(View.VISIBLE);
        } else {
            layoutAction.setVisibility(View.GONE);
            detail_layout.setVisibility(View.GONE);
        }

        Button btnDetail = rowView.findViewById(R.id.btnDetail);
        Button btnTrackMyBus = rowView.findViewById(R.id.btnTrackMyBus);
        // The detail TextView doubles as a cache: once a reply fills it, re-expanding the card
        // shows it without another request.
        final TextView detail = rowView.findViewById(R.id.detail);

        btnTrackMyBus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open track my activity

                openTrackMyBus(position);
            }
        });

        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get passenger journey detail
                if (detail.getVisibility() == View.GONE) {
                    detail.setVisibility(View.VISIBLE);
                    btnDetail.setText("Hide Detail");

                    // Empty text means no detail has arrived yet; after a status-0 reply the text
                    // stays empty, so the next expand sends the request again.
                    if (detail.getText().toString().equals("")) {
                        //call api
                        new PassengerDetailTask("GetPassengerJourneyDetail", detail)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                        "GetPassengerJourneyDetail",
                                        apiClient.buildPassengerJourneyDetail(sessionManager.getUserId(),
                                                orderNos[position],
                                                pnrNos[position]));
                    }
                } else {
                    // Collapsing only hides the text, keeping it for the next expand.
                    detail.setVisibility(View.GONE);
                    btnDetail.setText("More Detail");
                }
            }
        });

        // 4. Set the text for textView
        title.setText("PNR No: " + pnrNos[position]);
        subTitle.setText("Journey Date: " + journeyDates[position]);
        route.setText("Sub Route: " + subRoutes[position]);
        time.setText("Time: " + journeyTimes[position]);

        // 5. retrn rowView
        return rowView;
    }

    //region PassengerDetailTask
    public class PassengerDetailTask extends AsyncTask<String, Long, String> {
        /**
         * Selects how onPostExecute handles the reply; only GetPassengerJourneyDetail is handled.
         */
        String taskName;
        /**
         * Bound when the task is created, so the reply lands in the row that was clicked.
         */
        TextView detail;

        //<editor-fold desc="Constructor">
        public PassengerDetailTask(String taskName, TextView detail) {
            this.taskName = taskName;
            this.detail = detail;
        }
        //</editor-fold>

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the request, showing the adapter's shared dialog.
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {
            this.taskName = params[0];
            // Runs on a worker thread: params[0] is the method name and params[1] the body built
            // by apiClient, and the raw reply string goes to onPostExecute.
            return service.postRequest(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(String response) {

            // A null or empty reply is treated as a connection failure: the error screen opens
            // with a caller tag and the host activity is finished, leaving the list entirely.
            if (TextUtils.isEmpty(response)) {
                // Empty response — dismiss dialog and show error page
                if (progressDialog != null && progressDialog.isShowing()) {
                    try { progressDialog.dismiss(); } catch (Exception e) {}
                }
                Intent i = new Intent(context, InternetErrorActivity.class);
                i.putExtra("caller", "MyBooking Adapter");
                context.startActivity(i);
                ((Activity) context).finish();
            } else {
                if (taskName.equals("GetPassengerJourneyDetail")) {
                    //detail rootXml
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try { progressDialog.dismiss(); } catch (Exception e) {}
                    }
                    // parseJourneyDetail writes the shared fields that the checks below read, so
                    // it must run first.
                    parseJourneyDetail(response, "PassengerJourneyDetail");
                    // Status 0 means the server sent a message instead of detail, shown as a
                    // toast. Any other status, including -1 when STATUS was missing, falls to the
                    // detail branch, which fills the row only when the detail text is non-empty.
                    if (status == 0) {
                        ToastHelper.show(context, message);

                    } else {
                        //show detail
                        if (passengerJourneyDetail != null && passengerJourneyDetail.length() > 0) {
                            detail.setText(passengerJourneyDetail);
                        }
                    }
                }
            }
        }
    }
    //endregion
}
