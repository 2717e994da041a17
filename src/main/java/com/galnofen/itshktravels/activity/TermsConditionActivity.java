/*
 * Shows the terms and conditions in a WebView added to the layout at runtime. onCreate builds the
 * view, shows a blocking progress dialog and posts one request on TermsLoadTask. The reply returns
 * to handleResponse, which dismisses the dialog, parses the terms HTML and the status, then either
 * loads the HTML or shows the status message in an alert. The task holds the activity weakly and
 * is cancelled on destroy or when a finishing screen stops.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.database.AppPreferences;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TermsConditionActivity
        extends AppCompatActivity

{
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient xmlClient = new XmlApiClient();
    private AppPreferences preferences;
    private int userId;
    private ProgressDialog progressDialog;
    private TermsLoadTask loadTask;
    /**
     * Starts empty, so a reply with no usable terms element loads an empty page.
     */
    private String termsText = "";
    /**
     * Stays null when the reply has no readable Status, which sends handleResponse to the alert
     * branch.
     */
    private String status;
    private String statusMessage;
    private WebView webView;
    private final String tag = "Terms Condition Activity";

    /**
     * The progress dialog is dismissed on both reply paths, with failures while dismissing
     * ignored. An empty reply opens InternetErrorActivity without finishing this screen.
     */
    private void handleResponse(String taskName, String response) {
        Intent intent;
        if (TextUtils.isEmpty(response)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            intent = new Intent(this, InternetErrorActivity.class);
            intent.putExtra("caller", "TermsConditionActivity");
            startActivity(intent);
        } else if (taskName.equals("GetTermsAndConditions")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
            parseTermsText(response, "TermsAndConditions");
            parseStatus(response, "StatusMessage");
            // The constant comes first, so a null status is simply unequal and shows the alert,
            // whose message is then null as well.
            if ("1".equalsIgnoreCase(status)) {
                webView.setVerticalScrollBarEnabled(true);
                // The terms arrive as HTML text and are loaded directly, with MIME type and
                // encoding given explicitly.
                webView.loadData(termsText, "text/html", "utf-8");
            } else {
                AlertDialog.Builder statusDialog = new AlertDialog.Builder(this);
                statusDialog
                        .setMessage(statusMessage)
                        .setTitle(getString(StringIds.msg_title_confirm_purchase_info))
                        .setCancelable(false)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK only closes the alert; the screen stays open with an
                                        // empty WebView.
                                        dialog.cancel();
                                    }
                                });
                AlertDialog dialog = statusDialog.create();
                dialog.show();
            }
        }
    }

    /**
     * Same pattern as the splash task: the request runs off the main thread and the reply is
     * dropped if the activity has been collected.
     */
    private static class TermsLoadTask extends AsyncTask<String, Void, String> {
        private final WeakReference<TermsConditionActivity> activityRef;
        final String taskName;

        public TermsLoadTask(String taskName, TermsConditionActivity activity) {
            this.taskName = taskName;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... extras) {
            return doRequest(extras);
        }

        protected String doRequest(String... extras) {
            if (activityRef.get() != null) {
                // extras[0] is the task name and extras[1] the request body, passed to postRequest
                // in that order.
                return activityRef.get().xmlClient.postRequest(extras[0], extras[1]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A task cancelled in onDestroy or onStop gets onCancelled instead, so its reply never
            // reaches handleResponse.
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            TermsConditionActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleResponse(taskName, result);
        }
    }

    /**
     * Each matching element overwrites status and statusMessage; a lookup that throws keeps the
     * previous value.
     */
    public void parseStatus(String result, String markerName) {
        Document document = xmlClient.parseDocument(result);
        if (document != null) {
            NodeList markerNodes = document.getElementsByTagName(markerName);
            if (markerNodes != null && markerNodes.getLength() > 0) {
                for (int index = 0; index <= markerNodes.getLength(); index++) {
                    Element element = (Element) markerNodes.item(index);
                    if (element != null) {
                        try {
                            NodeList nodeList = element.getElementsByTagName("Status");
                            Element node = (Element) nodeList.item(0);
                            status = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("StatusMessage");
                            Element node = (Element) nodeList.item(0);
                            statusMessage = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * The terms text is read from a TermsAndConditions element nested inside another of the same
     * name. The document-wide lookup also returns the inner element, whose own nested lookup finds
     * nothing and throws, so termsText keeps the text found through the outer one.
     */
    public void parseTermsText(String result, String markerName) {
        Document document = xmlClient.parseDocument(result);
        if (document != null) {
            NodeList markerNodes = document.getElementsByTagName(markerName);
            if (markerNodes != null && markerNodes.getLength() > 0) {
                for (int index = 0; index <= markerNodes.getLength(); index++) {
                    Element element = (Element) markerNodes.item(index);
                    if (element != null) {
                        try {
                            NodeList nodeList = element.getElementsByTagName("TermsAndConditions");
                            Element node = (Element) nodeList.item(0);
                            termsText = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then runs the back transition; a failing transition is ignored.
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.termscondition);
        // From here on, uncaught exceptions on any thread go to CrashReporter with this screen's
        // tag.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        // Partial transparency lets the layout behind show faintly through the white page.
        webView.setAlpha(0.8f);
        LinearLayout webViewLayout = findViewById(ViewIds.WebViewLayout);
        webViewLayout.addView(webView);
        ImageView backImageView =
                findViewById(ViewIds.back);
        backImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        try {
                            NavigationHelper.animateBack(TermsConditionActivity.this);
                        } catch (Exception ignored) {
                        }
                    }
                });
        TextView titleText =
                findViewById(ViewIds.textView1);
        titleText.setText(this.getString(StringIds.terms_and_condition));
        preferences = new AppPreferences(this);
        userId = preferences.getUserId();
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(this.getString(StringIds.section_text5));
            // The dialog cannot be cancelled, so it stays up until handleResponse dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception ignored) {
        }
        // The only request this screen makes; the user id is sent with it.
        loadTask = new TermsLoadTask("GetTermsAndConditions", this);
        loadTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "GetTermsAndConditions",
                requestBuilder.buildTermsAndConditions(userId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here prevents a late reply from touching a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Stopping cancels the load only when the screen is finishing, since only onCreate starts
     * one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isFinishing() && loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
}
