/*
 * Runs the app's launch sequence. onCreate may wipe local data when no user is logged in, then
 * records the installed version and device details, buckets the screen size, clears cached tables
 * and posts a version-check request on a background task. The reply comes back to handleResponse,
 * which parses version, status and ID-proof sections into fields and saves them to preferences. It
 * then either shows an update dialog or posts a second request for the splash list, whose items
 * are saved to the database before moving on to the navigation drawer or the disabled screen. Both
 * requests run through VersionCheckTask, which holds this activity weakly.
 */
package com.galnofen.itshktravels.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.database.AppPreferences;
import app.database.DatabaseHelper;
import app.model.ActivityItem;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;
import app.util.CommonUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SplashScreen extends Activity

{
    /**
     * Set in onCreate from the secure ANDROID_ID setting and also copied into CommonUtils; as a
     * static it stays readable after this activity is gone.
     */
    public static String deviceId;
    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient xmlClient = new XmlApiClient();
    /**
     * Created empty in onCreate so parseActivityItems can append to it; it only ever receives
     * items whose type is 1, 2 or 4.
     */
    private List activityItems;
    /**
     * The stored activity codes split on commas; element 0 equal to "0" sends the launch to
     * DisabledActivity instead of the drawer.
     */
    private String[] appStatusFlags;
    private AppPreferences preferences;
    private DatabaseHelper database;
    /**
     * Raw text of the reply's Activity element; it starts empty, so the length guard in
     * handleResponse is false when the reply has no such element.
     */
    private String activityCodesText = "";
    private String uploadingMessage;
    private String appName;
    private String isSurcharge;
    /**
     * names and ids are filled in step by parseNamesAndIds, but an entry missing one of its two
     * tags adds to only one list, so the lists can differ in length.
     */
    private List names;
    private List ids;
    /**
     * isDisplayed and isApplicationUploading keep 0 when their tags are missing or not numeric,
     * and are saved as they stand.
     */
    private int isDisplayed;
    private int isApplicationUploading;
    private String whatsNew;
    public String packageName;
    private String formattedDate;
    public static String installedVersionName;
    public static String installedVersionCodeText;
    /**
     * Assigned only when activityCodesText is longer than one character; handleResponse reads it
     * only under that same guard.
     */
    private String[] activities;
    /**
     * Holds whichever request is current; it is replaced when the second request starts and is
     * cancelled in onDestroy or when a finishing screen stops.
     */
    private VersionCheckTask versionCheckTask;
    /**
     * Kept in a field so the button listeners, which run later, can cancel the same dialog.
     */
    private Dialog dialog;
    private int userId;
    private int installedVersionCode;
    private String serverVersionName;
    /**
     * Stays 0 when the reply has no parsable VersionCode, so an installed code of 1 or more is
     * then never treated as outdated.
     */
    private int serverVersionCode;
    /**
     * Chooses the update path in handleResponse: 1 optional, 2 forced, anything else (including
     * the default 0) no dialog.
     */
    private int downloadType;
    private String statusMessage;
    private String status;
    /**
     * Formats only the launch date sent with the splash-list request; Locale.US keeps the digits
     * independent of the device locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Date launchDate;
    private final String tag = "Splash Activity";
    /**
     * Ranges from 1 to 4 once onCreate has measured the display; it is passed twice to the
     * splash-list request builder.
     */
    private int screenSizeLevel = 0;

    /**
     * Deletes a tree depth first: every child is removed before its parent, and the first child
     * that fails stops the walk and returns false, leaving the remaining siblings and the parent
     * in place. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteRecursively(File directory) {
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (int index = 0; index < children.length; index++) {
                if (!deleteRecursively(new File(directory, children[index]))) {
                    return false;
                }
            }
        }
        // File.delete returns false for a directory that still has entries, so a parent is only
        // removed once all its children are gone.
        return directory.delete();
    }

    /**
     * Runs on the main thread from VersionCheckTask.onPostExecute and dispatches on the task name.
     * An empty or null reply from either request opens InternetErrorActivity, tagged with this
     * screen as caller, and leaves this screen unfinished.
     */
    private void handleResponse(String taskName, String response) {
        Intent intent;
        if (TextUtils.isEmpty(response)) {
            intent = new Intent(this, InternetErrorActivity.class);
            intent.putExtra("caller", "SplashScreen");
            startActivity(intent);
            return;
        }
        // First reply: three sections of the same XML are parsed into fields, the fields are
        // saved, and only then is the update decision made.
        if (taskName.equals("ApplicationVersionCheck")) {
            parseAppVersionInfo(response, "ApplicationVersion");
            parseStatus(response, "StatusMessage");
            parseNamesAndIds(response, "IDProof");
            preferences.saveVersionAndDownloadType(serverVersionCode, serverVersionCode, downloadType);
            // Values absent from the reply are passed as their defaults, 0 for the ints and null
            // for the strings.
            preferences.saveUploadStatus(isDisplayed, whatsNew, isApplicationUploading, uploadingMessage, isSurcharge);
            // Documents are saved only when at least one ID was parsed, so a reply without an
            // IDProof section writes nothing here.
            if (ids != null && ids.size() > 0) {
                preferences.saveDocuments(ids, names);
            }
            // activities is split only under this same length guard. The call reads indices 0 to
            // 18, so a shorter list is padded with nulls; saving a null removes that code, so it
            // reads back as its default.
            if (activityCodesText != null && activityCodesText.length() > 1) {
                // With 12 codes the array grows to 19 and entries 12 to 18 are null; with 25 codes
                // it stays at 25 and entries past 18 are not saved.
                activities = Arrays.copyOf(activities, Math.max(activities.length, 19));
                preferences.saveActivityPreferences(
                        activities[0],
                        activities[1],
                        activities[2],
                        activities[3],
                        activities[4],
                        activities[5],
                        activities[6],
                        activities[7],
                        activities[8],
                        activities[9],
                        activities[10],
                        activities[11],
                        activities[12],
                        activities[13],
                        activities[14],
                        activities[15],
                        activities[16],
                        activities[17],
                        activities[18]);
            }
            // An update is offered only when the server code is strictly greater; equal codes go
            // straight on to the splash-list request.
            if (installedVersionCode < serverVersionCode) {
                // 1: optional update, 2: forced update, otherwise continue without asking
                if (downloadType == 1) {
                    // Optional update: the first button leaves for the store, the second dismisses
                    // the dialog and continues the launch.
                    dialog = new Dialog(this);
                    dialog.setTitle(getResources().getString(StringIds.app_update));
                    dialog.setContentView(LayoutIds.upgrade);
                    // With cancel disabled, back and outside taps cannot dismiss the dialog, so
                    // one of its buttons is the only way forward.
                    dialog.setCancelable(false);
                    TextView text = dialog.findViewById(ViewIds.text);
                    text.setText(getResources().getString(StringIds.new_update));
                    Button yesButton = dialog.findViewById(ViewIds.yes);
                    yesButton.setText(getResources().getString(StringIds.button_update));
                    Button noButton = dialog.findViewById(ViewIds.no);
                    noButton.setText(getResources().getString(StringIds.button_nearby));
                    yesButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                    // The market URI opens the store app; if no activity can
                                    // handle it, the web listing is opened instead. In both cases
                                    // this screen finishes, so the launch sequence ends here.
                                    try {
                                        startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=com.galnofen.itshktravels")));
                                        finish();
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                                "http://play.google.com/store/apps/details?id=com.galnofen.itshktravels")));
                                        finish();
                                    }
                                }
                            });
                    noButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                    // Continues exactly as the no-update path does, using the
                                    // outer activity because this listener is an anonymous class.
                                    versionCheckTask = new VersionCheckTask("ApplicationSplashScreenList", SplashScreen.this);
                                    versionCheckTask.executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR,
                                            "ApplicationSplashScreenList",
                                            requestBuilder.buildSplashScreenList(
                                                    userId, formattedDate, screenSizeLevel, screenSizeLevel));
                                }
                            });
                } else if (downloadType == 2) {
                    // Forced update: same dialog as above, but the continue button is hidden, so
                    // leaving for the store is the only choice.
                    dialog = new Dialog(this);
                    dialog.setTitle(getResources().getString(StringIds.app_update));
                    dialog.setContentView(LayoutIds.upgrade);
                    dialog.setCancelable(false);
                    TextView text = dialog.findViewById(ViewIds.text);
                    text.setText(getResources().getString(StringIds.new_update));
                    Button yesButton = dialog.findViewById(ViewIds.yes);
                    yesButton.setText(getResources().getString(StringIds.button_update));
                    Button noButton = dialog.findViewById(ViewIds.no);
                    noButton.setVisibility(View.GONE);
                    yesButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                    try {
                                        startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=com.galnofen.itshktravels")));
                                        finish();
                                    } catch (ActivityNotFoundException
                                            anfe) {
                                        startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                                "http://play.google.com/store/apps/details?id=com.galnofen.itshktravels")));
                                        finish();
                                    }
                                }
                            });
                } else {
                    // Any other download type continues without a dialog; the return skips
                    // dialog.show, since no dialog was built on this path.
                    versionCheckTask = new VersionCheckTask("ApplicationSplashScreenList", this);
                    versionCheckTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "ApplicationSplashScreenList",
                            requestBuilder.buildSplashScreenList(
                                    userId, formattedDate, screenSizeLevel, screenSizeLevel));
                    return;
                }
                // Shows whichever of the two dialogs was just built; the launch then waits for a
                // button press.
                dialog.show();
            } else {
                // Installed version is current or newer, so the splash list is requested at once.
                versionCheckTask = new VersionCheckTask("ApplicationSplashScreenList", this);
                versionCheckTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "ApplicationSplashScreenList",
                        requestBuilder.buildSplashScreenList(
                                userId, formattedDate, screenSizeLevel, screenSizeLevel));
            }
        } else if (taskName.equals("ApplicationSplashScreenList")) {
            // Second reply: banner items are appended to activityItems, then the activity codes
            // are read back from preferences.
            parseActivityItems(response, "SplashScreenList");
            appStatusFlags = preferences.getActivityCodes().split(",");
            if (activityItems != null && activityItems.size() > 0) {
                // Splitting any string yields at least one element, even an empty string gives
                // one, so element 0 can be read without a length check.
                if (appStatusFlags[0].equals("0")) {
                    Intent disabledIntent = new Intent(this, DisabledActivity.class);
                    disabledIntent.putExtra("Activity", "SplashScreen");
                    startActivity(disabledIntent);
                    finish();
                } else {
                    // Items are written and the helper is closed before leaving, because this
                    // screen finishes right after.
                    database.saveBanners(activityItems);
                    database.close();
                    intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                    // NEW_TASK with CLEAR_TASK makes the drawer the root of a fresh task, so
                    // pressing back there does not return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    try {
                        // A failed transition is ignored because the new activity has already been
                        // started.
                        NavigationHelper.animateForward(this);
                    } catch (Exception ignored) {
                    }
                }
            } else {
                // No items: the same decision on the codes is made, but nothing is written to the
                // database.
                appStatusFlags = preferences.getActivityCodes().split(",");
                if (appStatusFlags != null
                        && appStatusFlags.length > 0
                        && appStatusFlags[0].equals("0")) {
                    Intent disabledIntent = new Intent(getApplicationContext(), DisabledActivity.class);
                    disabledIntent.putExtra("Activity", "SplashScreen");
                    startActivity(disabledIntent);
                    finish();
                } else {
                    intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    try {
                        NavigationHelper.animateForward(this);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Each SplashScreenList element becomes an ActivityItem, and each field is read in its own
     * try, so a missing tag leaves only that field unset. Dates are converted to epoch
     * milliseconds as decimal text, and a date that fails to parse keeps its raw text.
     */
    public void parseActivityItems(String result, String markerName) {
        Document document = xmlClient.parseDocument(result);
        if (document != null) {
            NodeList markerNodes = document.getElementsByTagName(markerName);
            if (markerNodes != null && markerNodes.getLength() > 0) {
                // The loop runs one past the last index; NodeList.item returns null there and the
                // null check skips it.
                for (int index = 0; index <= markerNodes.getLength(); index++) {
                    Element element = (Element) markerNodes.item(index);
                    ActivityItem activityItem = new ActivityItem();
                    if (element != null) {
                        try {
                            NodeList nodeList = element.getElementsByTagName("id");
                            Element node = (Element) nodeList.item(0);
                            activityItem.id = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("Type");
                            Element node = (Element) nodeList.item(0);
                            activityItem.type = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("Details");
                            Element node = (Element) nodeList.item(0);
                            activityItem.details = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("StartDate");
                            Element node = (Element) nodeList.item(0);
                            activityItem.startDate = node.getTextContent();
                            // The Z pattern expects a numeric offset such as +0530; on success
                            // startDate is replaced by the millisecond value, otherwise the raw
                            // text assigned above stays.
                            SimpleDateFormat parser =
                                    new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                            Date parsedDate = parser.parse(activityItem.startDate);
                            activityItem.startDate = String.valueOf(parsedDate.getTime());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("EndDate");
                            Element node = (Element) nodeList.item(0);
                            activityItem.endDate = node.getTextContent();
                            SimpleDateFormat parser =
                                    new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                            // Same conversion as StartDate: on a parse failure the raw text
                            // assigned just before is kept.
                            Date parsedDate = parser.parse(activityItem.endDate);
                            activityItem.endDate = String.valueOf(parsedDate.getTime());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("Duration");
                            Element node = (Element) nodeList.item(0);
                            activityItem.duration = node.getTextContent();
                            if (activityItem.duration == null
                                    || activityItem.duration.equals("")
                                    || activityItem.duration.equals("0")) {
                                // A blank or zero duration becomes "5"; a missing Duration tag
                                // throws before this and leaves the field as ActivityItem sets it.
                                activityItem.duration = "5";
                            }
                        } catch (Exception ignored) {
                        }
                        // An item is kept only when its trimmed id is non-blank and its trimmed
                        // type is 1, 2 or 4; any other type is dropped.
                        if ((activityItem.id.trim() != null)
                                && (activityItem.id.trim().length() > 0)
                                && (activityItem.type.trim() != null)
                                && (activityItem.type.trim().equals("1")
                                || activityItem.type.trim().equals("2")
                                || activityItem.type.trim().equals("4"))) {
                            activityItems.add(activityItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both lists are recreated on every call, even when the document fails to parse, so a reply
     * without IDProof leaves them empty rather than holding earlier values.
     */
    public void parseNamesAndIds(String result, String markerName) {
        NodeList idNodes = null;
        Document document = xmlClient.parseDocument(result);
        if (document != null) {
            idNodes = document.getElementsByTagName(markerName);
        }
        names = new LinkedList();
        ids = new LinkedList();
        if (idNodes != null && idNodes.getLength() > 0) {
            for (int idIndex = 0; idIndex <= idNodes.getLength(); idIndex++) {
                Element idElement = (Element) idNodes.item(idIndex);
                if (idElement != null) {
                    try {
                        NodeList nodeList = idElement.getElementsByTagName("Name");
                        Element node = (Element) nodeList.item(0);
                        names.add(node.getTextContent());
                    } catch (Exception ignored) {
                    }
                    try {
                        NodeList nodeList = idElement.getElementsByTagName("ID");
                        Element node = (Element) nodeList.item(0);
                        ids.add(node.getTextContent());
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Each matching element overwrites status and statusMessage, so the last one with readable
     * tags wins; a lookup that throws keeps the previous value.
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
     * Copies the ApplicationVersion fields into this activity's fields for handleResponse to save.
     * Integer fields that are missing or not numeric keep their prior value, 0 on the first call.
     * MinimumRecharge is the only value written straight to preferences.
     */
    public void parseAppVersionInfo(String result, String markerName) {
        Document document = xmlClient.parseDocument(result);
        if (document != null) {
            NodeList markerNodes = document.getElementsByTagName(markerName);
            if (markerNodes != null && markerNodes.getLength() > 0) {
                for (int index = 0; index <= markerNodes.getLength(); index++) {
                    Element element = (Element) markerNodes.item(index);
                    if (element != null) {
                        try {
                            NodeList nodeList = element.getElementsByTagName("AppName");
                            Element node = (Element) nodeList.item(0);
                            appName = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("VersionName");
                            Element node = (Element) nodeList.item(0);
                            serverVersionName = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("VersionCode");
                            Element node = (Element) nodeList.item(0);
                            serverVersionCode = Integer.parseInt(node.getTextContent());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("AppDownloadType");
                            Element node = (Element) nodeList.item(0);
                            downloadType = Integer.parseInt(node.getTextContent());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("Activity");
                            Element node = (Element) nodeList.item(0);
                            activityCodesText = node.getTextContent();
                            // A code text of one character or less leaves activities as it was,
                            // matching the guard handleResponse uses before reading it.
                            if (activityCodesText != null && activityCodesText.length() > 1) {
                                activities = activityCodesText.split(",");
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("WhatsNew");
                            Element node = (Element) nodeList.item(0);
                            whatsNew = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("IsDisplayDisplay");
                            Element node = (Element) nodeList.item(0);
                            isDisplayed = Integer.parseInt(node.getTextContent());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("IsApplicationUploading");
                            Element node = (Element) nodeList.item(0);
                            isApplicationUploading = Integer.parseInt(node.getTextContent());
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("UploadingMessage");
                            Element node = (Element) nodeList.item(0);
                            uploadingMessage = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("IsSurcharge");
                            Element node = (Element) nodeList.item(0);
                            isSurcharge = node.getTextContent();
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("Activity");
                            Element node = (Element) nodeList.item(0);
                            activityCodesText = node.getTextContent();
                            // Reads the same Activity element again with the same guard, so
                            // activities ends up holding the same split.
                            if (activityCodesText != null && activityCodesText.length() > 1) {
                                activities = activityCodesText.split(",");
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            NodeList nodeList = element.getElementsByTagName("MinimumRecharge");
                            Element node = (Element) nodeList.item(0);
                            // Saved during parsing, so it is stored even if handleResponse later
                            // leaves through an update dialog.
                            preferences.setMinimumRechargeAmount(node.getTextContent());
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts one request off the main thread and passes the reply back to handleResponse. The weak
     * reference lets a destroyed activity be collected; in that case the request is skipped with
     * an empty result or the reply is dropped.
     */
    private static class VersionCheckTask extends AsyncTask<String, Void, String> {
        private final WeakReference<SplashScreen> screenRef;
        final String taskName;

        public VersionCheckTask(String taskName, SplashScreen screen) {
            this.taskName = taskName;
            this.screenRef = new WeakReference<>(screen);
        }

        @Override
        protected String doInBackground(String... extras) {
            return doRequest(extras);
        }

        protected String doRequest(String... extras) {
            if (screenRef.get() != null) {
                // extras[0] is the task name and extras[1] the body from SoapRequestBuilder,
                // passed to postRequest in the order both callers supply them.
                return screenRef.get().xmlClient.postRequest(extras[0], extras[1]);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // After cancel(true) AsyncTask calls onCancelled instead of this method, so a
            // cancelled request never reaches handleResponse.
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            SplashScreen screen = screenRef.get();
            if (screen == null) {
                return;
            }
            screen.handleResponse(taskName, result);
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply finishes the splash; no transition animation is run here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.splash_activity_main);
        preferences = new AppPreferences(this);
        // The wipe runs only when no user is logged in; the clear-data flag is set only if the
        // wipe completes without throwing.
        if (!preferences.isLoggedIn()) {
            // Wipe the app's data directory, keeping only the native libraries
            try {
                File cache = SplashScreen.this.getCacheDir();
                // The cache directory's parent is taken as the app's data root; any exception
                // during the walk aborts the rest of the wipe silently.
                File dataDirectory = new File(cache.getParent());
                if (dataDirectory.exists()) {
                    String[] children = dataDirectory.list();
                    int childCount = children.length;
                    for (int index = 0; index < childCount; ++index) {
                        if (!children[index].equals("lib")) {
                            deleteRecursively(new File(dataDirectory, children[index]));
                        }
                    }
                }
                preferences.setClearDataFlag(Boolean.TRUE);
            } catch (Exception ignored) {
            }
        }
        // The database helper is created only after the wipe step has run.
        database = new DatabaseHelper(this);
        preferences.setDiscount(false);
        // From here on, an uncaught exception on any thread goes to CrashReporter with this
        // screen's tag.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        activityItems = new ArrayList();
        userId = preferences.getUserId();
        installedVersionName = packageInfo.versionName;
        installedVersionCodeText = "" + packageInfo.versionCode;
        // The installed version is saved on every launch, before any reply is received.
        preferences.saveVersion(packageInfo.versionCode, packageInfo.versionName);
        packageName = this.getApplicationContext().getPackageName();
        installedVersionCode = packageInfo.versionCode;
        launchDate = new Date();
        try {
            formattedDate = dateFormat.format(launchDate);
        } catch (Exception ignored) {
        }
        try {
            // CommonUtils receives static copies of device and version details, each set in its
            // own try so one failure does not block the rest.
            CommonUtils.currentDeviceId = deviceId;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            CommonUtils.currentVersionCode = packageInfo.versionCode;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            CommonUtils.currentVersionName = packageInfo.versionName;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        try {
            // Text shape is model, then " :: ", then the Android release string.
            CommonUtils.currentDeviceModel = Build.MODEL + " :: " + Build.VERSION.RELEASE;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Bucket the screen diagonal (in inches) into size levels 1 to 4
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // Width and height in inches come from pixels divided by dpi. For 1080 by 1920 pixels at
        // 440 dpi on both axes this gives about 2.45 and 4.36 inches, a diagonal near 5.01, so
        // level 3.
        double diagonalSquare =
                Math.pow(((double) screenWidth / displayMetrics.xdpi), 2.0D)
                        + Math.pow(((double) screenHeight / displayMetrics.ydpi), 2.0D);
        double diagonalInches = Math.sqrt(diagonalSquare);
        // Bounds are inclusive, so a diagonal of exactly 4.0 inches is level 1 and exactly 5.0 is
        // level 2.
        if (diagonalInches <= 4) {
            screenSizeLevel = 1;
        } else if (diagonalInches <= 5) {
            screenSizeLevel = 2;
        } else if (diagonalInches <= 6) {
            screenSizeLevel = 3;
        } else {
            screenSizeLevel = 4;
        }
        try {
            // Four cached tables are cleared before new data arrives; one failing clear skips the
            // ones after it without notice.
            database.clearSourceCities();
            database.clearBannerInfo();
            database.clearContactUsInfo();
            database.clearSeatLayoutColors();
        } catch (Exception ignored) {
        }
        // The first request; its reply drives the version-check branch of handleResponse, which
        // may chain the splash-list request.
        versionCheckTask = new VersionCheckTask("ApplicationVersionCheck", this);
        versionCheckTask.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "ApplicationVersionCheck",
                requestBuilder.buildVersionCheck(0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the current request here means no reply is handled once the activity is
        // destroyed.
        if (versionCheckTask != null) {
            versionCheckTask.cancel(true);
            versionCheckTask = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A request in flight is dropped only when the screen is finishing. While the screen is
        // only hidden it keeps running and its reply continues the launch when it comes back.
        if (isFinishing() && versionCheckTask != null) {
            versionCheckTask.cancel(true);
            versionCheckTask = null;
        }
    }
}
