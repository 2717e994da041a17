/*
 * Collects a feedback form and sends it to the server through a SOAP request in a background task.
 * onCreate prefills the name, phone and email fields from stored registration data and turns the
 * two spinner choices into numeric codes. The submit click checks the fields, builds the request
 * and starts a FeedbackSubmitTask. That task posts the request and returns the reply to
 * handleSubmitResponse on the main thread. A reply with content shows the server's status text in
 * a dialog that closes the screen; an empty reply opens the internet error screen.
 */
package com.galnofen.itshktravels.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;
import app.database.DatabaseHelper;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import java.lang.ref.WeakReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedbackActivity extends AppCompatActivity {

    private Spinner typeSpinner;
    private Spinner moduleSpinner;
    private EditText nameInput;
    private EditText phoneInput;
    private EditText emailEditText;
    private EditText commentInput;
    private Button submitButton;
    private TextView versionView;

    /**
     * These labels back the two spinners. The selection listeners in onCreate turn each label into
     * a code by comparing its text, so a label changed here but not there gets code 0.
     */
    public final String[] feedbackTypes = {"Suggestions", "Complaints", "Inquiry", "Compliments"};
    public final String[] moduleNames = {"Bus Service", "Web Site", "Schedule", "Mobile Site", "Android Application"};

    private ArrayAdapter moduleAdapter;
    private ArrayAdapter typeAdapter;
    private String messageBody;
    private String feedbackType;
    private String moduleName;
    private String commentText;
    private String statusMessage;
    /**
     * moduleIndex and typeIndex are the codes passed to buildSendFeedback. They start at 0 and
     * change only when a spinner reports a selection.
     */
    private int moduleIndex;
    private int typeIndex;
    private String versionName;
    private String versionCode;
    private String appVersion;
    private int userId;

    private AppPreferences settings;
    private String androidId;
    private String[] configValues;
    private Dialog dialog;
    private DatabaseHelper localDatabase;
    private final SoapRequestBuilder requestBuilder;
    private final XmlApiClient xmlClient;
    private ProgressDialog progressDialog;
    private FeedbackSubmitTask submitTask;
    private ImageView moduleArrow;
    private ImageView typeArrow;
    private final String screenName;

    public FeedbackActivity() {
        this.requestBuilder = new SoapRequestBuilder();
        this.xmlClient = new XmlApiClient();
        // androidId starts empty so the message body never contains "null" when no device id is
        // set.
        this.androidId = "";
        this.moduleIndex = 0;
        this.typeIndex = 0;
        this.screenName = "Feedback Activity";
    }

    /**
     * Runs on the main thread from the task's onPostExecute. An empty or null reply counts as a
     * network failure: the progress dialog is closed and the internet error screen opens, while
     * this screen stays open beneath it.
     */
    private void handleSubmitResponse(String actionType, String responseXml) {
        if (TextUtils.isEmpty(responseXml)) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {}
            startActivity(new Intent(this, InternetErrorActivity.class));
            return;
        }

        // Only the "Send_Feedback" action is handled; a reply for any other action type is
        // ignored.
        if (actionType.equals("Send_Feedback")) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {}

            // statusMessage was set to "" when the user submitted, so a reply without a matching
            // element leaves the dialog text empty.
            parseStatusMessage(responseXml, "SendFeedBack");
            dialog = new Dialog(this);
            // Window features must be requested before
            // setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(LayoutIds.DIALOG_LAYOUT);
            // With no cancel button and no back-key cancel, OK is the only way out, and it always
            // finishes the screen.
            dialog.setCancelable(false);

            TextView messageView = (TextView) dialog.findViewById(ViewIds.DIALOG_MESSAGE);
            messageView.setText(statusMessage);
            Button cancelButton = (Button) dialog.findViewById(ViewIds.DIALOG_CANCEL_BUTTON);
            cancelButton.setVisibility(View.GONE);
            Button okButton = (Button) dialog.findViewById(ViewIds.DIALOG_OK_BUTTON);
            okButton.setText("OK");

            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    finish();
                    try {
                        NavigationHelper.animateBack(FeedbackActivity.this);
                    } catch (Exception e) {}
                }
            });

            // The reply can arrive after the user has left; showing a dialog on a closing activity
            // would fail to attach to its window.
            if (!isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Finds every element with the given tag and reads the text of its first StatusMessage child
     * into statusMessage. If several elements match, the last readable one wins. A missing child
     * throws inside the try, which leaves the earlier value in place.
     */
    public void parseStatusMessage(String responseXml, String tagName) {
        Document document = xmlClient.parseDocument(responseXml);
        NodeList nodeList = null;
        if (document != null) {
            nodeList = document.getElementsByTagName(tagName);
        }

        if (nodeList != null && nodeList.getLength() > 0) {
            // nodeList.item returns null for an index past the end, and the null check below skips
            // that slot.
            for (int index = 0; index <= nodeList.getLength(); index++) {
                Element element = (Element) nodeList.item(index);
                if (element != null) {
                    try {
                        statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {}
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.FEEDBACK_LAYOUT);
        // This replaces the handler for the whole process, and each onCreate installs a fresh
        // reporter tagged with this screen's name.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "Feedback Activity"));
        ((ImageView) this.findViewById(ViewIds.BACK_BUTTON)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FeedbackActivity.this.finish();

                try {
                    NavigationHelper.animateBack(FeedbackActivity.this);
                } catch (Exception ex) {
                    ;
                }

            }
        });
        ((TextView) this.findViewById(ViewIds.TITLE_TEXT)).setText(this.getString(StringIds.FEEDBACK_TITLE));
        this.localDatabase = new DatabaseHelper(this);
        this.settings = new AppPreferences(this);
        this.moduleArrow = (ImageView) this.findViewById(ViewIds.MODULE_ARROW);
        // The arrow images only open their spinner's drop-down, so tapping the arrow or the
        // spinner has the same effect.
        this.moduleArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FeedbackActivity.this.moduleSpinner.performClick();
            }
        });
        this.typeArrow = (ImageView) this.findViewById(ViewIds.TYPE_ARROW);
        this.typeArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FeedbackActivity.this.typeSpinner.performClick();
            }
        });
        this.configValues = this.settings.getActivityCodes().split(",");
        this.androidId = SplashScreen.deviceId;
        // A null device id from SplashScreen becomes "", as in the constructor.
        if (this.androidId == null) {
            this.androidId = "";
        }

        PackageInfo packageInfo = null;

        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        this.userId = this.settings.getUserId();
        this.versionName = packageInfo.versionName;
        this.versionCode = packageInfo.versionCode + "";
        // Builds the label shown on screen and put in the message, e.g. versionName "1.0" with
        // versionCode 3 gives "1.0(3)".
        this.appVersion = this.versionName + "(" + this.versionCode + ")";
        this.versionView = (TextView) this.findViewById(ViewIds.VERSION_TEXT);
        this.typeSpinner = (Spinner) this.findViewById(ViewIds.TYPE_SPINNER);
        this.moduleSpinner = (Spinner) this.findViewById(ViewIds.MODULE_SPINNER);
        this.nameInput = (EditText) this.findViewById(ViewIds.NAME_INPUT);
        this.phoneInput = (EditText) this.findViewById(ViewIds.PHONE_INPUT);
        this.emailEditText = (EditText) this.findViewById(ViewIds.EMAIL_INPUT);
        this.commentInput = (EditText) this.findViewById(ViewIds.COMMENT_INPUT);
        this.submitButton = (Button) this.findViewById(ViewIds.SUBMIT_BUTTON);
        this.versionView.setText(this.appVersion);
        // The contact fields start with the stored registration values, and the user may edit them
        // before sending.
        this.phoneInput.setText(this.settings.getRegPhone());
        this.nameInput.setText(this.settings.getRegName());
        this.emailEditText.setText(this.settings.getRegEmail());
        this.typeAdapter = new ArrayAdapter(this.getApplicationContext(), LayoutIds.SPINNER_ITEM_LAYOUT, this.feedbackTypes);
        this.typeAdapter.setDropDownViewResource(LayoutIds.SPINNER_DROPDOWN_LAYOUT);
        this.typeSpinner.setAdapter(this.typeAdapter);
        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Maps the chosen label to its code, e.g. position 2, "Inquiry", sets typeIndex to
                // 3. The comparison ignores case, and any other text gives 0.
                FeedbackActivity.this.feedbackType = (String) FeedbackActivity.this.typeAdapter.getItem(position);
                if (FeedbackActivity.this.feedbackType.equalsIgnoreCase("Suggestions")) {
                    FeedbackActivity.this.typeIndex = 1;
                } else if (FeedbackActivity.this.feedbackType.equalsIgnoreCase("Complaints")) {
                    FeedbackActivity.this.typeIndex = 2;
                } else if (FeedbackActivity.this.feedbackType.equalsIgnoreCase("Inquiry")) {
                    FeedbackActivity.this.typeIndex = 3;
                } else if (FeedbackActivity.this.feedbackType.equalsIgnoreCase("Compliments")) {
                    FeedbackActivity.this.typeIndex = 4;
                } else {
                    FeedbackActivity.this.typeIndex = 0;
                }

            }

            public void onNothingSelected(AdapterView parent) {
                ;
            }
        });
        this.moduleAdapter = new ArrayAdapter(this.getApplicationContext(), LayoutIds.SPINNER_ITEM_LAYOUT, this.moduleNames);
        this.moduleAdapter.setDropDownViewResource(LayoutIds.SPINNER_DROPDOWN_LAYOUT);
        this.moduleSpinner.setAdapter(this.moduleAdapter);
        this.moduleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Same scheme for modules: "Bus Service" is 1 through "Android Application" is 5,
                // and anything else is 0.
                FeedbackActivity.this.moduleName = (String) FeedbackActivity.this.moduleAdapter.getItem(position);
                if (FeedbackActivity.this.moduleName.equalsIgnoreCase("Bus Service")) {
                    FeedbackActivity.this.moduleIndex = 1;
                } else if (FeedbackActivity.this.moduleName.equalsIgnoreCase("Web Site")) {
                    FeedbackActivity.this.moduleIndex = 2;
                } else if (FeedbackActivity.this.moduleName.equalsIgnoreCase("Schedule")) {
                    FeedbackActivity.this.moduleIndex = 3;
                } else if (FeedbackActivity.this.moduleName.equalsIgnoreCase("Mobile Site")) {
                    FeedbackActivity.this.moduleIndex = 4;
                } else if (FeedbackActivity.this.moduleName.equalsIgnoreCase("Android Application")) {
                    FeedbackActivity.this.moduleIndex = 5;
                } else {
                    FeedbackActivity.this.moduleIndex = 0;
                }

            }

            public void onNothingSelected(AdapterView parent) {
                ;
            }
        });
        this.commentInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                int action;
                // The listener is attached only to the comment field, so this check always passes
                // there.
                if (view.getId() == ViewIds.COMMENT_INPUT) {
                    // let the comment field scroll inside the scrolling parent until the touch ends
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    // Masking drops the pointer-index bits. The check is for ACTION_UP,
                    // which hands scrolling back to the parent.
                    action = event.getAction() & MotionEvent.ACTION_MASK;
                    if (action == MotionEvent.ACTION_UP) {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

                // Returning false lets the EditText handle the touch itself, so typing and cursor
                // moves still work.
                return false;
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starts with the "fill all fields" message, which is shown only if name, phone or
                // email is empty. Each later check replaces it with its own message.
                String returnMsg = FeedbackActivity.this.getString(StringIds.FILL_ALL_FIELDS);
                // The checks run in a fixed order: the three contact fields must be non-empty,
                // then the phone format, then the email format, then the comment. Only the first
                // failure is reported.
                if (FeedbackActivity.this.nameInput.getText().toString().length() > 0 && FeedbackActivity.this.phoneInput.getText().toString().length() > 0 && FeedbackActivity.this.emailEditText.getText().toString().length() > 0) {
                    // The phone number must be exactly ten digits with nothing else, so "98765
                    // 43210" or "+919876543210" is rejected.
                    if (!FeedbackActivity.this.phoneInput.getText().toString().matches("^[0-9]{10}$")) {
                        returnMsg = FeedbackActivity.this.getString(StringIds.PHONE_INVALID);
                    } else if (!FeedbackActivity.this.emailEditText.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
                        returnMsg = FeedbackActivity.this.getString(StringIds.EMAIL_INVALID);
                    } else {
                        if (FeedbackActivity.this.commentInput.getText().toString().length() > 0) {
                            FeedbackActivity.this.commentText = FeedbackActivity.this.commentInput.getText().toString();
                            // The device id and app version travel inside the comment text, e.g.
                            // "Android ID: abc\nApplication Version: 1.0(3)\nComment: hello".
                            FeedbackActivity.this.messageBody = "Android ID: " + FeedbackActivity.this.androidId + "\n" + "Application Version: " + FeedbackActivity.this.appVersion + "\n" + "Comment: " + FeedbackActivity.this.commentText;
                            FeedbackActivity.this.statusMessage = "";

                            try {
                                FeedbackActivity.this.progressDialog = new ProgressDialog(FeedbackActivity.this);
                                FeedbackActivity.this.progressDialog.setIndeterminate(true);
                                FeedbackActivity.this.progressDialog.setMessage(FeedbackActivity.this.getString(StringIds.SENDING_MESSAGE));
                                FeedbackActivity.this.progressDialog.setCancelable(false);
                                FeedbackActivity.this.progressDialog.show();
                            } catch (Exception ex) {
                                ;
                            }

                            // The action name is used twice: as the task type that
                            // handleSubmitResponse dispatches on, and as params[0], the service
                            // method passed to postRequest.
                            FeedbackActivity.this.submitTask = FeedbackActivity.this.new FeedbackSubmitTask("Send_Feedback", FeedbackActivity.this);
                            // The thread pool executor runs this request beside any other
                            // AsyncTask in the app rather than queueing behind them. The request
                            // reads the contact fields again at this point, so it sends the values
                            // that were checked.
                            FeedbackActivity.this.submitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Send_Feedback", FeedbackActivity.this.requestBuilder.buildSendFeedback(FeedbackActivity.this.userId, FeedbackActivity.this.emailEditText.getText().toString(), FeedbackActivity.this.phoneInput.getText().toString(), FeedbackActivity.this.nameInput.getText().toString(), FeedbackActivity.this.messageBody, FeedbackActivity.this.moduleIndex, FeedbackActivity.this.typeIndex)});

                            // Returning here skips the toast below, which is reached only when a
                            // check fails.
                            return;
                        }
                        returnMsg = FeedbackActivity.this.getString(StringIds.COMMENT_REQUIRED);
                    }
                }

                ToastHelper.show(FeedbackActivity.this, returnMsg);
            }
        });
    }

    /**
     * Cancelling the task does not stop a request already in progress, but once cancelled the task
     * does not call onPostExecute, so no reply reaches this destroyed screen.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.submitTask != null) {
            this.submitTask.cancel(true);
            this.submitTask = null;
        }
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    /**
     * The request is abandoned only when the screen is finishing. A screen that merely goes to
     * the background still gets the reply when it comes back.
     */
    protected void onStop() {
        super.onStop();
        if (isFinishing() && this.submitTask != null) {
            this.submitTask.cancel(true);
            this.submitTask = null;
        }
    }

    /**
     * Runs postRequest off the main thread and hands the raw reply to handleSubmitResponse on the
     * main thread. The activity is held through a WeakReference.
     */
    public class FeedbackSubmitTask extends AsyncTask {
        final String type;
        private final WeakReference activityRef;

        public FeedbackSubmitTask(String type, FeedbackActivity activity) {
            this.type = type;
            this.activityRef = new WeakReference(activity);
        }

        /**
         * params[0] is the action name and params[1] is the built request. If the activity has
         * been collected, no request is made and "" is returned.
         */
        protected String sendRequest(String... params) {
            return this.activityRef.get() != null ? ((FeedbackActivity) this.activityRef.get()).xmlClient.postRequest(params[0], params[1]) : "";
        }

        /**
         * When the activity is gone, the result is dropped; otherwise the task's stored action
         * type goes with the reply to handleSubmitResponse.
         */
        protected void deliverResult(String result) {
            FeedbackActivity activity = (FeedbackActivity) this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.handleSubmitResponse(this.type, result);
        }

        /**
         * The array from executeOnExecutor is the String[] built in the submit handler, so the
         * cast holds.
         */
        protected Object doInBackground(Object[] params) {
            return this.sendRequest((String[]) params);
        }

        protected void onPostExecute(Object result) {
            this.deliverResult((String) result);
        }

    }
}
