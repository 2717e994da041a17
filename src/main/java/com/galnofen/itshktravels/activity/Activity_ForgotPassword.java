/*
 * Lets a user request a password reset by entering an email address and a mobile number. The
 * submit button checks connectivity and the input, shows a progress dialog and starts
 * ForgotPasswordTask, which posts a ForgetPassword SOAP request off the main thread and passes the
 * reply to handleResponse. handleResponse dismisses the dialog, reads the status code and message
 * into shared fields through parseStatusMessage, and shows an alert; only status "1" closes the
 * screen when OK is pressed. An empty reply opens InternetErrorActivity instead.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPreferences;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Activity_ForgotPassword extends AppCompatActivity {

    private final XmlApiClient apiClient = new XmlApiClient();
    /**
     * Supplies the stored user id read in onCreate, which is sent with the reset request.
     */
    private final AppPreferences settings = new AppPreferences(this);
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();

    private ProgressDialog progressDialog;
    private EditText emailInput, phoneInput;
    private Button submitButton;
    private ConnectionChecker networkChecker;
    private int userId;
    private ForgotPasswordTask forgotTask;
    /**
     * Both fields are set by parseStatusMessage and read by handleResponse. statusCode is reset to
     * "0" before each request, so a reply without a Status value takes the failure path.
     */
    private String statusMessage, statusCode;
    private final String logTag = "Activity_ForgotPassword";
    @Override
    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread with the task's reply. The progress dialog is dismissed in both
     * branches before anything else is shown.
     */
    private void handleResponse(String requestType, String response) {
        if (TextUtils.isEmpty(response)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // An empty reply, which is also what the task returns when the activity has been
            // collected, is treated as a connection problem.
            startActivity(new Intent(this, InternetErrorActivity.class));
        } else if (requestType.equals("ForgetPassword")) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            parseStatusMessage(response, "SendFeedBack");
            // Compares with "1" ignoring case. A null, empty or any other code shows the server's
            // message and keeps the screen open.
            if (TextUtils.isEmpty(statusCode) || !statusCode.equalsIgnoreCase("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(statusMessage).setTitle(getString(StringIds.dialog_title)).setCancelable(false).setPositiveButton(getString(StringIds.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                // The alert is not shown if the activity is already finishing.
                if (!isFinishing()) {
                    alert.show();
                }
            } else {
                AlertDialog.Builder statusAlertBuilder = new AlertDialog.Builder(this);
                statusAlertBuilder.setMessage(statusMessage).setTitle(getString(StringIds.dialog_title)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // On success, pressing OK closes the dialog and then finishes the screen
                        // with the forward transition.
                        finish();
                        try {
                            NavigationHelper.animateForward(Activity_ForgotPassword.this);
                        } catch (Exception e) {
                        }
                    }
                });
                AlertDialog statusAlert = statusAlertBuilder.create();
                if (!isFinishing()) {
                    statusAlert.show();
                }
            }
        }
    }

    /**
     * Reads StatusMessage and Status from each element named tagName. A later element overwrites
     * an earlier one's values, so the last element wins. An absent child leaves the earlier value
     * in place, which for statusCode is the "0" set before the request.
     */
    public void parseStatusMessage(String xml, String tagName) {
        NodeList nodeList = null;
        Document statusDocument = this.apiClient.parseDocument(xml);
        if (statusDocument != null) {
            nodeList = statusDocument.getElementsByTagName(tagName);
        }
        if (nodeList != null && nodeList.getLength() > 0) {
            // The final pass, at an index equal to the length, gets null from item and is skipped
            // by the null check.
            for (int nodeIndex = 0; nodeIndex <= nodeList.getLength(); nodeIndex++) {
                Element element = (Element) nodeList.item(nodeIndex);
                if (element != null) {
                    try {
                        this.statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {
                    }
                    try {
                        this.statusCode = element.getElementsByTagName("Status").item(0).getTextContent();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_forgot_password);
        // Installs a process-wide handler for uncaught exceptions, tagged with this screen's log
        // name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, logTag));

        emailInput = (EditText) findViewById(ViewIds.edt_email);
        phoneInput = (EditText) findViewById(ViewIds.edt_mobile);
        submitButton = (Button) findViewById(ViewIds.btn_submit);
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try {
                    NavigationHelper.animateBack(Activity_ForgotPassword.this);
                } catch (Exception e) {
                }
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText(getString(StringIds.forgot_password));
        userId = settings.getUserId();
        networkChecker = new ConnectionChecker(this);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, and the first failure shows its toast and stops:
                // connectivity, a non-empty email, the email pattern, then the mobile number.
                if (!networkChecker.isConnected()) {
                    ToastHelper.show(Activity_ForgotPassword.this, getString(StringIds.no_internet));
                } else if (TextUtils.isEmpty(emailInput.getText().toString())) {
                    ToastHelper.show(Activity_ForgotPassword.this, getString(StringIds.enter_email));
                } else if (!emailInput.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                    ToastHelper.show(Activity_ForgotPassword.this, getString(StringIds.invalid_email));
                } else if (phoneInput.getText().toString().length() >= 10) {
                    statusCode = "0";
                    // Errors while setting up the dialog are ignored, so the request still starts.
                    try {
                        progressDialog = new ProgressDialog(Activity_ForgotPassword.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(StringIds.please_wait));
                        progressDialog.setCancelable(false);
                        if (!isFinishing()) {
                            progressDialog.show();
                        }
                    } catch (Exception e) {
                    }
                    forgotTask = new ForgotPasswordTask("ForgetPassword", Activity_ForgotPassword.this);
                    // params[0] is the request type passed to postRequest, and params[1] is the
                    // SOAP body built from the user id and the raw email and phone text.
                    forgotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ForgetPassword", requestBuilder.buildForgetPassword(userId, emailInput.getText().toString(), phoneInput.getText().toString())});
                } else {
                    ToastHelper.show(Activity_ForgotPassword.this, getString(StringIds.invalid_mobile));
                }
            }
        });
    }

    /**
     * A static class holding only a WeakReference, so a pending request does not keep the activity
     * from being collected. The reply reaches handleResponse only while the activity is still
     * alive.
     */
    private static class ForgotPasswordTask extends AsyncTask {
        final String requestType;
        private final WeakReference activityRef;

        public ForgotPasswordTask(String type, Activity_ForgotPassword activity) {
            this.requestType = type;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        /**
         * Runs on a pool thread, and returns an empty string without sending anything if the
         * activity has already been collected.
         */
        protected String fetchResponse(String... params) {
            if (activityRef.get() != null) {
                return ((Activity_ForgotPassword) activityRef.get()).apiClient.postRequest(params[0], params[1]);
            }
            return "";
        }

        /**
         * Runs on the main thread after doInBackground; nothing is updated if the activity is
         * gone.
         */
        protected void deliverResult(String response) {
            Activity_ForgotPassword activity = (Activity_ForgotPassword) activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleResponse(requestType, response);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (forgotTask != null) {
            // Cancelling here means onPostExecute is not called, so a late reply cannot reach a
            // destroyed screen.
            forgotTask.cancel(true);
            forgotTask = null;
        }
    }

    @Override
    protected void onStop() {
        // After cancel, onPostExecute is not called and handleResponse never sees the reply, so
        // the task is cancelled only when the screen is finishing, and kept while it is hidden.
        super.onStop();
        if (isFinishing() && forgotTask != null) {
            forgotTask.cancel(true);
            forgotTask = null;
        }
    }
}
