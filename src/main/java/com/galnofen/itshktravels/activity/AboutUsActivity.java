/*
 * Screen that fetches the company "about us" HTML from the server and shows it in a WebView built
 * at runtime. onCreate sets up the views, reads the user id from preferences, shows a blocking
 * progress dialog and starts FetchAboutTask with the request name and a body built for that user.
 * The task posts the request in the background. Back on the main thread, it either opens
 * InternetErrorActivity when the response is empty, or parses the XML into aboutHtml and loads
 * that into the WebView. The task holds the activity only weakly and is cancelled in onDestroy, or
 * in onStop when the activity is finishing.
 */
package com.galnofen.itshktravels.activity;

import android.app.ProgressDialog;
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

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;

import app.core.CrashReporter;
import app.core.NavigationHelper;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AboutUsActivity extends AppCompatActivity {

    private final String tag = "AboutUsActivity";
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient xmlParser = new XmlApiClient();

    private ProgressDialog progressDialog;
    private FetchAboutTask aboutTask;

    private AppPreferences session;
    private int userId;

    private WebView webView;
    /**
     * Stays empty when parsing finds no Aboutus text, and then the WebView is left blank.
     */
    private String aboutHtml = "";

    // ===============================================================
    //  XML Parse
    // ===============================================================
    public void parseAboutXml(String xml, String tagName) {

        // If parseDocument yields null, nothing runs and aboutHtml keeps its earlier value.
        Document doc = xmlParser.parseDocument(xml);

        if (doc != null) {
            NodeList nodeList = doc.getElementsByTagName(tagName);
            if (nodeList != null && nodeList.getLength() > 0) {
                for (int i = 0; i <= nodeList.getLength(); i++) {
                    Element e1 = (Element) nodeList.item(i);

                    // If an element has no Aboutus child, item(0) is null and getTextContent
                    // throws inside the try, so aboutHtml is unchanged. With several matches, the
                    // last one that has Aboutus text wins.
                    if (e1 != null) {
                        try {
                            aboutHtml = e1.getElementsByTagName("Aboutus").item(0).getTextContent();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The isFinishing guard keeps a repeated back press from finishing and animating twice.
        if (!isFinishing()) {
            finish();
            try {
                NavigationHelper.animateBack(AboutUsActivity.this);
            } catch (Exception ignored) {
            }
        }
    }

    // ===============================================================
    //  onCreate
    // ===============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityAboutUs);

        // Crash Reporter
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(getApplicationContext(), tag));

        // BACK BUTTON
        ((ImageView) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    finish();
                    try {
                        NavigationHelper.animateBack(AboutUsActivity.this);
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        // TITLE
        ((TextView) findViewById(ViewIds.titleText)).setText(getString(StringIds.aboutUsTitle));

        // WEBVIEW
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        webView.setAlpha(0.8f);
        LinearLayout container = findViewById(ViewIds.webContainer);
        container.addView(webView);

        // SESSION
        session = new AppPreferences(this);
        // Read once here and baked into the request body below.
        userId = session.getUserId();

        // PROGRESS
        try {
            // It is not cancelable, so it stays up until onPostExecute or onDestroy dismisses it.
            // If showing fails, the error is swallowed, and later code checks for null and
            // isShowing.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(StringIds.loadingMessage));
            progressDialog.setCancelable(false);

            progressDialog.show();
        } catch (Exception ignored) {
        }

        // API CALL
        if (!isFinishing()) {
            // The request name goes both into the constructor and into params[0]. doInBackground
            // overwrites requestType with params[0], and onPostExecute then compares it with
            // "GetCompanyAboutus".
            aboutTask = new FetchAboutTask("GetCompanyAboutus", AboutUsActivity.this);
            // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's default
            // serial executor.
            aboutTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    "GetCompanyAboutus",
                    requestBuilder.buildCompanyAboutUs(userId)
            );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (aboutTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so no result reaches the screen after
            // it finishes or is destroyed.
            aboutTask.cancel(true);
            aboutTask = null;
        }
        // Dismissing here means the dialog is not left attached to a window that is being
        // destroyed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // It cancels only when the activity is finishing. A stop caused by going to the background
        // lets the request keep running.
        if (isFinishing() && aboutTask != null) {
            aboutTask.cancel(true);
            aboutTask = null;
        }
    }

    // ===============================================================
    //  ASYNC TASK
    // ===============================================================
    private static class FetchAboutTask extends AsyncTask<String, Void, String> {

        private String requestType;
        /**
         * Held weakly so that the background work does not keep a closed activity alive. Each
         * callback gives up when get() returns null.
         */
        private final WeakReference<AboutUsActivity> activityRef;

        public FetchAboutTask(String type, AboutUsActivity activity) {
            this.requestType = type;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            requestType = params[0];

            AboutUsActivity activity = activityRef.get();
            if (activity != null) {
                // params[1] is the request body built by requestBuilder.
                return activity.xmlParser.postRequest(params[0], params[1]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            AboutUsActivity activity = activityRef.get();
            if (activity == null) return;

            // No Internet
            if (TextUtils.isEmpty(result)) {

                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    try {
                        activity.progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent(activity, InternetErrorActivity.class);
                intent.putExtra("caller", "AboutUsActivity");

                // This activity is not finished, so it stays on the back stack beneath the error
                // screen.
                activity.startActivity(intent);

            } else if (requestType.equals("GetCompanyAboutus")) {

                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    try {
                        activity.progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Parsing runs on the main thread and fills aboutHtml before the check below.
                activity.parseAboutXml(result, "CompanyAboutus");

                // Load HTML
                if (!TextUtils.isEmpty(activity.aboutHtml)) {
                    activity.webView.setVerticalScrollBarEnabled(true);
                    activity.webView.loadData(activity.aboutHtml, "text/html", "utf-8");
                }
            }
        }
    }
}
