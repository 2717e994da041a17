/*
 * Shows a retry message after a crash and, when the crash details arrive as intent extras and the
 * device is online, sends them to a server as an exception report. onCreate reads the extras and
 * adds the device's IPv4 address, the user name and the Android ID. It builds the request body
 * with SoapRequestBuilder and posts it on an InsertExceptionTask. That task sends the request in
 * the background and parses the reply on the UI thread into the response field. The close button
 * and the back key both restart SplashScreen in a fresh task.
 */
package com.galnofen.itshktravels.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.database.AppPreferences;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.res.LayoutIds;
import app.res.ViewIds;

import app.core.ConnectionChecker;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExceptionHandlerActivity extends Activity {

    private ConnectionChecker networkChecker;

    private String dntReport;
    private String stackTraceReport;
    private String deviceInfoReport;
    private String activityName;
    private String versionName;
    private String deviceIp;
    private Bundle extras;
    private AppPreferences session;

    private TextView messageView;
    private ImageButton closeButton;

    private String userName;
    private String androidId;

    private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
    private final XmlApiClient apiClient = new XmlApiClient();
    /**
     * Returns the first non-loopback IPv4 address across all interfaces, in enumeration order. It
     * returns an empty string when none is found or the interfaces cannot be listed.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }

                }
            }
        } catch (SocketException ex) {

        }
        return "";

    }
    private String response;

    /**
     * Parses the XML text, then for each element with the given name reads the text of its first
     * response child into the response field, so the last matching element wins. When
     * parseDocument returns null, response is left unchanged, and a missing response child is
     * swallowed by the catch.
     */
    public void parseResponse(String responseText, String elementName) {
        Document doc = null;
        NodeList list = null;
        doc = apiClient.parseDocument(responseText);
        if (doc != null)
            list = doc.getElementsByTagName(elementName);
        if (list != null && list.getLength() > 0) {
            for (int i = 0; i <= list.getLength(); i++) {
                Node nNode = list.item(i);


                if (nNode instanceof Element) {
                    Element eElement = (Element) nNode;
                    try {
                        response = eElement
                                .getElementsByTagName("response")
                                .item(0).getTextContent();
                    } catch (Exception e) {
                    }
                }
            }
        }

    }
    private String statusText = "";
    /**
     * Raw AsyncTask, where execute takes a String array. Its first item is the action name passed
     * to postRequest, its second is the request body, and the task's result is the reply text.
     */
    public class InsertExceptionTask extends AsyncTask {


        final String action;

        public InsertExceptionTask(String action) {
            this.action = action;
        }


        protected String doRequest(String... requestData) {
            return apiClient.postRequest(requestData[0],
                    requestData[1]);


        }

        protected void handleResult(String result) {

            // A null or empty reply is ignored, and only the insertException action is parsed,
            // under the return element.
            if(!TextUtils.isEmpty(result)){
                if (action.equals("insertException")) {
                    try {
                        parseResponse(result,
                                "return");
                    }
                    catch (Exception e) {}
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] taskArgs)
        {
            // execute was given a String array, which arrives here as the Object array, so this
            // cast holds.
            return doRequest((String[])taskArgs);
        }

        @Override
        protected void onPostExecute(Object taskResult)
        {
            // Runs on the UI thread with the string that doRequest returned.
            handleResult((String)taskResult);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ExceptionHandlerActivity.this,
                SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK removes every activity of the task, so going back
        // cannot return to the screen that crashed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityExceptionHandler);

        messageView = (TextView) findViewById(ViewIds.messageText);
        closeButton = (ImageButton) findViewById(ViewIds.closeButton);

        session = new AppPreferences(this);
        networkChecker = new ConnectionChecker(this);

        // Without extras there is nothing to report, so the message keeps its layout text and only
        // the close button is wired.
        if ((extras = getIntent().getExtras()) != null) {
            messageView.setText("Please try again");
            dntReport = extras.getString("DNT_REPORT");
            stackTraceReport = extras.getString("STACKTRACE_REPORT");
            deviceInfoReport = extras.getString("DEVICEINFO_REPORT");
            activityName = extras.getString("ACTIVITY_NAME");
            versionName = extras.getString("VERSIONNAME_REPORT");

            deviceIp = getLocalIpAddress();

            // "Guest" is sent as the name when nobody is logged in.
            userName = session.isLoggedIn() ? session.getRegName()
                    : "Guest";

            androidId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // When offline the report is not sent, and nothing here keeps it for later. Any
            // exception while building or starting the task is swallowed, so the screen still
            // shows.
            if (networkChecker.isConnected())
                try {
                    // Ampersands are escaped because the report is sent inside an XML request
                    new InsertExceptionTask(
                            "insertException")
                            .execute(new String[]{
                                    "insertException",

                                    requestBuilder.buildExceptionReport(
                                            "samplecoach", versionName,
                                            dntReport, deviceIp,
                                            androidId.replaceAll("&", "&amp;"),
                                            activityName.replaceAll("&", "&amp;"),
                                            userName.replaceAll("&", "&amp;"),
                                            stackTraceReport.replaceAll("&",
                                                    "&amp;"), deviceInfoReport
                                                    .replaceAll("&", "&amp;"))

                            });
                } catch (Exception ex) {
                }

        }


        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExceptionHandlerActivity.this,
                        SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }

        });
    }
}
