/*
 * Runs the sign-up screen: it checks the entered name, phone, email, gender and password, then
 * posts a SOAP registration request on a background task and reads the XML reply. onCreate wires
 * the listeners, or skips straight to the main screen for a logged-in user. A valid click clears
 * the shared reply fields and starts RegistrationTask, which posts through xmlApiClient. The task
 * hands the reply back to handleResponse on the main thread, and handleResponse calls
 * parseResponse to fill status, statusMessage and verificationStatus. A status of 1 sends the
 * entered details on to VerificationActivity; any other status shows the server's message in an
 * alert.
 */
package com.galnofen.itshktravels.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;

import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * One builder serves every attempt on this screen and produces the request body that
     * RegistrationTask posts.
     */
    private final SoapRequestBuilder registrationRequestBuilder = new SoapRequestBuilder();

    private ProgressDialog progressDialog;
  
    /**
     * verificationStatus and statusMessage are written only by parseResponse and reset by the
     * register click before each request.
     */
    private int verificationStatus;
    private String statusMessage;
   
    private Button registerButton;
    private EditText nameField, phoneField, emailField, passwordField, confirmPasswordField;
    private RadioGroup genderGroup;
    private TextView loginLink;
    private ConnectionChecker networkChecker;
    /**
     * Both are built in the constructor, so they exist before onCreate runs; RegistrationTask
     * reaches xmlApiClient through the activity it holds.
     */
    private final AppPreferences sessionManager;
    private final XmlApiClient xmlApiClient;
    private String gender;
    private RadioButton genderButton;
    /**
     * These are static, so the version values read in onCreate are shared by every instance of
     * this class.
     */
    public  static String appVersionName;
    public  static int appVersionCode;
    private String deviceId;
    public String packageName;
    /**
     * status is set by parseResponse, and handleResponse treats only the value 1 as a successful
     * registration.
     */
    private int registrationType, status;
    private RegistrationTask registrationTask;

    public RegistrationActivity() {
        sessionManager = new AppPreferences(this);
        xmlApiClient = new XmlApiClient();
    }

    /**
     * An empty reply is treated as a network failure and opens InternetErrorActivity. A non-empty
     * reply is handled only for the "ApplicationRegistration" type; any other type leaves the
     * progress dialog showing.
     */
    private void handleResponse(String type, String response) {
        if (TextUtils.isEmpty(response)) {
            try {
                // The dismiss is guarded and wrapped in try because the dialog's window may
                // already be gone when the reply arrives.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception ex) {
            }
            Intent internetErrorIntent = new Intent(getApplicationContext(), InternetErrorActivity.class);
            startActivity(internetErrorIntent);
        } else if (type.equals("ApplicationRegistration")) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (Exception ex) {
            }
            // The register click resets status to 0, so a reply with no readable Status element
            // falls through to the alert branch.
            parseResponse(response, "ApplicationRegistration");
            if (status == 1) {
                Intent verifyIntent = new Intent(getApplicationContext(), VerificationActivity.class);
                // The extras are read from the fields when the reply arrives, not when the request
                // was sent, so edits made while waiting are what VerificationActivity receives.
                verifyIntent.putExtra("REG_NAME", nameField.getText().toString().trim());
                verifyIntent.putExtra("REG_PHONE", phoneField.getText().toString().trim());
                verifyIntent.putExtra("REG_EMAIL", emailField.getText().toString().trim());
                verifyIntent.putExtra("REG_GENDER", gender);
                verifyIntent.putExtra("REG_PASSWORD", passwordField.getText().toString().trim());
                startActivity(verifyIntent);
                try {
                    NavigationHelper.animateForward(this);
                } catch (Exception ex) {
                }
            } else {
                // The alert is skipped when the screen is finishing, because showing a dialog on a
                // closing activity would fail.
                if (!isFinishing()) {
                    android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(this);
                    // statusMessage stays "" if the reply had no StatusMessage element, so the
                    // alert can appear with an empty message.
                    alertBuilder.setMessage(statusMessage).setTitle("Alert!!..").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    android.app.AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            }
        }
    }

    /**
     * parseResponse visits each element named nodeName and reads three children from it. Each read
     * has its own try, so a missing or non-numeric child leaves that field unchanged. When several
     * elements match, the last one wins. Example:
     * <ApplicationRegistration><Status>1</Status><StatusMessage>OK</StatusMessage></ApplicationRegistration>
     * sets status to 1 and statusMessage to "OK", and leaves verificationStatus at 0.
     */
    public void parseResponse(String xmlResponse, String nodeName) {
        Document doc = xmlApiClient.parseDocument(xmlResponse);
        if (doc != null) {
            NodeList nodes = doc.getElementsByTagName(nodeName);
            if (nodes != null && nodes.getLength() > 0) {
                for (int i = 0; i <= nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    if (element != null) {
                        try {
                            // When the child is absent, item(0) is null and the call throws; the
                            // catch keeps the previous value.
                            statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                        } catch (Exception ex) {
                        }
                        try {
                            verificationStatus = Integer.parseInt(element.getElementsByTagName("Verification").item(0).getTextContent());
                        } catch (Exception ex) {
                        }
                        try {
                            status = Integer.parseInt(element.getElementsByTagName("Status").item(0).getTextContent());
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish comes before the transition so the animation applies to leaving this screen.
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.registrationLayout);
        // This replaces the process-wide default handler, not one scoped to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "RegistrationActivity"));
        networkChecker = new ConnectionChecker(this);
        ((ImageView) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                try {
                    NavigationHelper.animateBack(RegistrationActivity.this);
                } catch (Exception ex) {
                }
            }
        });
        ((TextView) findViewById(ViewIds.titleText)).setText(getString(StringIds.registrationTitle));
        genderGroup = (RadioGroup) findViewById(ViewIds.genderGroup);
        registerButton = (Button) findViewById(ViewIds.registerButton);
        nameField = (EditText) findViewById(ViewIds.nameField);
        phoneField = (EditText) findViewById(ViewIds.phoneField);
        emailField = (EditText) findViewById(ViewIds.emailField);
        passwordField = (EditText) findViewById(ViewIds.passwordField);
        confirmPasswordField = (EditText) findViewById(ViewIds.confirmPasswordField);
        loginLink = (TextView) findViewById(ViewIds.loginLink);
        // The device id is also stored in SplashScreen's static field so other screens can read
        // it.
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SplashScreen.deviceId = deviceId;
        android.content.pm.PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        appVersionName = packageInfo.versionName;
        appVersionCode = packageInfo.versionCode;
        packageName = getApplicationContext().getPackageName();
        // A logged-in user is sent straight to NavigationDrawerActivity. The task-clearing flags
        // keep Back from returning here, and no form listeners are set in that branch.
        if (sessionManager.isLoggedIn()) {
            Intent mainIntent = new Intent(this.getApplicationContext(), NavigationDrawerActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);
            finish();
            try {
                NavigationHelper.animateForward(this);
            } catch (Exception ex) {
            }
        } else {
            loginLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent loginIntent = new Intent(RegistrationActivity.this, LoginActivity.class);
                    RegistrationActivity.this.startActivity(loginIntent);
                    finish();
                    try {
                        NavigationHelper.animateForward(RegistrationActivity.this);
                    } catch (Exception ex) {
                    }
                }
            });
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no radio button checked this id is -1, findViewById returns null, and
                    // the gender check reports "Select Gender".
                    int selectedGenderId = genderGroup.getCheckedRadioButtonId();
                    genderButton = (RadioButton) findViewById(selectedGenderId);
                    String toastMessage;
                    // The checks run in a fixed order: fields filled, phone, email, gender,
                    // password length, password match, then connectivity. The first failure
                    // chooses the toast message.
                    if (nameField.getText().toString().trim().length() > 0 && phoneField.getText().toString().trim().length() > 0 && emailField.getText().toString().trim().length() > 0) {
                        // The emptiness test uses trimmed text, but the regex sees the raw text.
                        // "9876543210" passes, while "98765 43210" or a leading space fails.
                        if (!phoneField.getText().toString().matches("^[0-9]{10}$")) {
                            toastMessage = getString(StringIds.invalidPhone);
                        } else if (!emailField.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                            toastMessage = getString(StringIds.invalidEmail);
                        } else if (genderButton != null) {
                            // Length is measured on the raw text, so "abc123" (6) passes and
                            // "abc12" fails. The value sent is trimmed.
                            if (passwordField.getText().toString() != null && passwordField.getText().toString().length() >= 6) {
                                // The fields are compared exactly, with no trimming, so a trailing
                                // space in only one of them counts as a mismatch.
                                if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                                    toastMessage = getString(StringIds.passwordMismatch);
                                } else if (networkChecker.isConnected()) {
                                    gender = genderButton.getText().toString();
                                    // statusMessage, verificationStatus and status are cleared
                                    // before each attempt so an earlier reply is not used again.
                                    verificationStatus = 0;
                                    status = 0;
                                    statusMessage = "";
                                    try {
                                        progressDialog = new ProgressDialog(RegistrationActivity.this);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setMessage(getString(StringIds.registeringMessage));
                                        progressDialog.setCancelable(false);
                                        // The dialog is shown only if the screen is still alive;
                                        // handleResponse dismisses it later.
                                        if (!isFinishing()) progressDialog.show();
                                    } catch (Exception ex) {
                                    }
                                    registrationTask = new RegistrationTask("ApplicationRegistration", RegistrationActivity.this);
                                    // registrationType is never assigned in this class, so it is
                                    // sent as 0. The phone field is passed for two parameters,
                                    // trimmed like the extras VerificationActivity resends with.
                                    // Running on THREAD_POOL_EXECUTOR keeps this request from
                                    // queuing behind other AsyncTasks on the serial executor.
                                    registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "ApplicationRegistration", registrationRequestBuilder.buildApplicationRegistration(registrationType, emailField.getText().toString().trim(), gender, phoneField.getText().toString().trim(), nameField.getText().toString().trim(), passwordField.getText().toString().trim(), phoneField.getText().toString().trim()));
                                    // The return skips the toast at the end, which is meant only
                                    // for validation failures.
                                    return;
                                } else {
                                    // Being offline is reported with a modal alert instead of a
                                    // toast, and no request is started.
                                    android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(RegistrationActivity.this);
                                    alertBuilder.setMessage(getString(StringIds.noInternetMessage)).setTitle(getString(StringIds.alertTitle)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                                    android.app.AlertDialog alert = alertBuilder.create();
                                    alert.show();
                                    return;
                                }
                            } else {
                                toastMessage = getString(StringIds.passwordTooShort);
                            }
                        } else {
                            toastMessage = "Select Gender";
                        }
                    } else {
                        toastMessage = getString(StringIds.fillAllFields);
                    }
                    // Only the validation branches reach this line, each with its own message.
                    ToastHelper.show(RegistrationActivity.this, toastMessage);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This cancels a task that onStop left running because the screen was only leaving for a
        // while, and closes the progress dialog so its window does not leak.
        if (registrationTask != null) {
            // cancel(true) can interrupt the thread of a request that is still running.
            registrationTask.cancel(true);
            registrationTask = null;
        }
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The task is cancelled here only when the screen is finishing. A cancelled AsyncTask does
        // not run onPostExecute, so a screen that is only hidden keeps its request and gets the
        // reply, which dismisses the progress dialog, when it comes back.
        if (isFinishing() && registrationTask != null) {
            // Clearing the reference lets onDestroy see that nothing is left to cancel.
            registrationTask.cancel(true);
            registrationTask = null;
        }
    }

    /**
     * The task is static and holds the activity only through a WeakReference, so a request still
     * running does not keep a destroyed screen in memory.
     */
    private static class RegistrationTask extends AsyncTask<String, Void, String> {
        private final WeakReference<RegistrationActivity> activityRef;
        final String actionName;

        public RegistrationTask(String action, RegistrationActivity activity) {
            this.actionName = action;
            this.activityRef = new WeakReference<RegistrationActivity>(activity);
        }

        /**
         * params[0] is the action name and params[1] the request body. If the activity has been
         * collected, the task returns "" without posting.
         */
        protected String postRegistration(String... params) {
            RegistrationActivity activity = this.activityRef.get();
            return activity != null ? activity.xmlApiClient.postRequest(params[0], params[1]) : "";
        }

        /**
         * Runs on the main thread. It does nothing once the activity is gone, so handleResponse
         * never touches a screen that no longer exists.
         */
        protected void deliverResult(String result) {
            RegistrationActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleResponse(this.actionName, result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the worker thread chosen by executeOnExecutor, so the network call stays off
            // the main thread.
            return postRegistration(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Called only if the task was not cancelled, which is why onStop and onDestroy cancel
            // to stop delivery.
            deliverResult(result);
        }
    }
}
