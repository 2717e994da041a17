/*
 * Asks a remote XML service for the live location page of one booked bus and shows that page in a
 * map WebView. setupViews reads the booking from the intent and the user id from AppPreferences,
 * then starts a BusLocationTask that posts the GetBusLocation request on the thread pool. The
 * reply comes back on the main thread through handleResult, and parseBusLocation fills busUrl,
 * statusCode and statusMessage. handleResult then either loads busUrl, shows an error dialog, or
 * opens InternetErrorActivity when the reply is empty. The task is cancelled in onStop when the
 * screen is finishing, and again in onDestroy.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

import app.database.AppPreferences;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;

import app.core.NavigationHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrackMyBusActivity extends AppCompatActivity {

    private int sessionUserId, orderNo;
    private String journeyDate, journeyTime, seatList, status, pickupName, custName, subRoute;
    /**
     * These start as empty strings, so handleResult can tell which of the URL, STATUS and Message
     * tags were actually parsed.
     */
    private String busUrl = "", statusCode = "", statusMessage = "";
    private int pnrNo;

    private WebView webView;
    private ProgressDialog progressDialog;
    private AppPreferences sessionStore;

    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    /**
     * The task reaches this client through its weak reference, so the post runs on the client
     * owned by this activity.
     */
    private final XmlApiClient httpClient = new XmlApiClient();

    private BusLocationTask locationTask;

    @Override
    public void onBackPressed() {
        finish();
        try { NavigationHelper.animateBack(this); } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_TRACK_MY_BUS);
        setupViews();
    }

    public void setupViews() {
        // Extract data from intent
        final Intent intent = getIntent();
        custName = intent.getStringExtra("custName");
        // A missing extra gives 0, and that 0 is sent in the location request.
        orderNo = intent.getIntExtra("orderNo", 0);
        journeyDate = intent.getStringExtra("journeyDate");
        journeyTime = intent.getStringExtra("journeyTime");
        subRoute = intent.getStringExtra("subRoute");
        seatList = intent.getStringExtra("seatList");
        // The status is read under the key "stauts", so a sender must use exactly that spelling.
        status = intent.getStringExtra("stauts");
        pickupName = intent.getStringExtra("pickupName");
        pnrNo = intent.getIntExtra("pnrNo", 0);

        // Back button
        ImageView btnBack = findViewById(ViewIds.BACK_BUTTON);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try { NavigationHelper.animateBack(TrackMyBusActivity.this); } catch (Exception e) {}
            }
        });

        // Title
        TextView tvTitle = findViewById(ViewIds.TITLE_TEXT);
        tvTitle.setText(getString(StringIds.TRACK_BUS_TITLE));

        sessionStore = new AppPreferences(this);
        // The stored user id fills sessionUserId, which is the first argument of the location request.
        sessionUserId = sessionStore.getUserId();

        // This replaces the listener set above with one that behaves the same.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try { NavigationHelper.animateBack(TrackMyBusActivity.this); } catch (Exception e) {}
            }
        });

        webView = findViewById(ViewIds.MAP_WEB_VIEW);
        webView.getSettings().setJavaScriptEnabled(true);

        // Progress dialog
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(StringIds.LOADING_MESSAGE));
            // Because it cannot be cancelled, the dialog stays until handleResult or onDestroy
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {}

        // The name given to the constructor routes the reply in handleResult, and the same string
        // goes to doInBackground as the method to call.
        locationTask = new BusLocationTask("GetBusLocation", this);
        // params[0] is the method name and params[1] the request built from sessionUserId, orderNo and
        // pnrNo.
        locationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "GetBusLocation",
                requestBuilder.buildBusLocation(sessionUserId, orderNo, pnrNo));
    }

    public void showErrorDialog(String msg) {
        // This avoids showing a dialog on a window that is being torn down.
        if (isFinishing()) return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // OK leads to onBackPressed, which finishes this screen.
                        onBackPressed();
                    }
                });
        AlertDialog alert = dialogBuilder.create();
        // The animation style is set on the window attributes before show so it applies to the
        // opening animation.
        alert.getWindow().getAttributes().windowAnimations = StyleIds.DIALOG_ANIMATION;
        alert.show();
    }

    public void parseBusLocation(String result, String tag) {
        NodeList nodeList = null;
        Document doc = httpClient.parseDocument(result);
        // When parsing gives no document, nodeList stays null, nothing is parsed, and the three
        // fields keep their empty values.
        if (doc != null) nodeList = doc.getElementsByTagName(tag);

        if (nodeList != null && nodeList.getLength() > 0) {
            // The last pass reads index getLength, where item returns null and the null check
            // skips it. Each element overwrites the fields, so the last matching element wins.
            for (int j = 0; j <= nodeList.getLength(); j++) {
                Element e = (Element) nodeList.item(j);
                try {
                    if (e != null) {
                        // A missing tag makes item(0) null and throws. The fields set before it
                        // keep their new values and the rest keep their old ones. For example, an
                        // element with URL and STATUS but no Message sets busUrl and statusCode
                        // only.
                        busUrl = e.getElementsByTagName("URL").item(0).getTextContent();
                        statusCode = e.getElementsByTagName("STATUS").item(0).getTextContent();
                        statusMessage = e.getElementsByTagName("Message").item(0).getTextContent();
                    }
                } catch (Exception ex) {}
            }
        }
    }

    private void handleResult(String taskName, String result) {
        // A null or empty reply counts as a connection failure: this screen is replaced by
        // InternetErrorActivity, and the caller extra names this screen.
        if (TextUtils.isEmpty(result)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try { progressDialog.dismiss(); } catch (Exception ex) {}
            }
            Intent switchActivityIntent = new Intent(this, InternetErrorActivity.class);
            switchActivityIntent.putExtra("caller", "TrackMyBusActivity");
            startActivity(switchActivityIntent);
            finish();
            return;
        }

        if (taskName.equals("GetBusLocation")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try { progressDialog.dismiss(); } catch (Exception ex) {}
            }
            parseBusLocation(result, "BusLocation");

            // All three empty gives "No data found". An empty URL with a status gives the server
            // message, which may itself be empty: STATUS "0" with no Message shows a blank dialog.
            // Any URL that is not empty is loaded, and no dialog is shown.
            if (busUrl.equals("") && statusMessage.equals("") && statusCode.equals(""))
                showErrorDialog("No data found");
            else if (busUrl.equals(""))
                showErrorDialog(statusMessage);
            if (!busUrl.equals(""))
                webView.loadUrl(busUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationTask != null) {
            // Passing true lets a running request be interrupted, and a cancelled AsyncTask does
            // not call onPostExecute, so no reply reaches a destroyed screen.
            locationTask.cancel(true);
            locationTask = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            try { progressDialog.dismiss(); } catch (Exception ex) {}
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Because setupViews runs only from onCreate, returning to the screen does not repeat the
        // request, so a pending reply is dropped only when the screen is finishing.
        if (isFinishing() && locationTask != null) {
            locationTask.cancel(true);
            locationTask = null;
        }
    }

    /**
     * Being static with a weak reference, the task does not keep the activity alive while the
     * request runs.
     */
    private static class BusLocationTask extends AsyncTask<String, Void, String> {
        final String taskName;
        private final WeakReference<TrackMyBusActivity> activityRef;

        public BusLocationTask(String name, TrackMyBusActivity activity) {
            this.taskName = name;
            this.activityRef = new WeakReference<TrackMyBusActivity>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            if (activityRef.get() != null)
                return activityRef.get().httpClient.postRequest(params[0], params[1]);
            // An empty result here is never handled, because onPostExecute also returns early when
            // the activity is gone.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            TrackMyBusActivity activity = activityRef.get();
            if (activity == null) return;
            activity.handleResult(taskName, result);
        }
    }
}
