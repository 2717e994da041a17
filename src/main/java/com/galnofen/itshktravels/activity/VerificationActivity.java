/*
 * Runs the sign-up verification screen: the user gets a code resent by solving an on-screen
 * captcha, then submits the code they received. Each network call goes through RequestTask, which
 * posts a built SOAP body off the main thread and hands the reply to handleResponse on the main
 * thread, keyed by request name. A successful code check chains a login request, and a successful
 * login chains a wallet account request. After the wallet reply the user lands on
 * NavigationDrawerActivity whether or not the wallet check passed. The parse methods write results
 * into shared fields, which handleResponse then reads, so each reply must be parsed before its
 * fields are checked.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import app.core.ToastHelper;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VerificationActivity extends AppCompatActivity
{
    /**
     * Passed to CrashReporter when the crash handler is installed in onCreate.
     */
    private final String activityTag = "Verification Activity";
    private EditText captchaInput, codeInput;
    private TextView captchaText,phoneText,resendText,headingText;
    private Button verifyButton,cancelButton,submitCaptchaButton,refreshCaptchaButton;
    /**
     * The name, phone, email, gender and password fields come from the intent extras; the message
     * and status fields are written by the parse methods and read back in handleResponse.
     */
    private String email, phone, name, gender, password, statusMessage, phonePrefix, phoneSuffix, verifyMessage, loginStatus;
    private String  walletId, walletStatus, walletMessage;
    /**
     * requestType is handed unchanged to every request builder; verifyStatus, verificationFlag and
     * registrationStatus are integer results written by the parse methods.
     */
    private int requestType, verifyStatus, verificationFlag, registrationStatus;


    private LinearLayout captchaLayout;
    private Bundle extras;
    private ProgressDialog progressDialog;
    private Dialog exitDialog;
    /**
     * Holds the most recently started request so that onStop and onDestroy can cancel it; starting
     * a new request overwrites it without cancelling the previous one.
     */
    private RequestTask currentTask;

    /**
     * apiRequests builds request bodies, and xmlParser both posts them (from RequestTask) and
     * parses the replies into DOM documents.
     */
    private final SoapRequestBuilder apiRequests = new SoapRequestBuilder();
    private final XmlApiClient xmlParser = new XmlApiClient();
    private AppPreferences sessionManager;
    /**
     * Filled by parseLoginDetails from a MyBookingLogin reply and saved to the session once login
     * succeeds.
     */
    private int customerId;
    private String customerName, customerEmail, customerMobile;

    /**
     * Runs on the main thread from RequestTask.onPostExecute. The request name selects one of four
     * branches; the checks are separate ifs, but the names differ, so at most one branch runs for
     * a reply.
     */
    private void handleResponse(String requestName, String result)
    {
        // An empty reply sends the user to InternetErrorActivity and stops here; this includes the
        // empty string RequestTask returns when the activity was already gone at send time.
        if (TextUtils.isEmpty(result))
        {
            try
            {
                // Dismissal sits in a try block so that an exception from a dialog whose window is
                // gone cannot stop the reply from being handled.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

            }
            catch (Exception ignored)
            {
            }

            final Intent intent = new Intent(VerificationActivity.this, InternetErrorActivity.class);
            startActivity(intent);

            return;
        }
        // Reply to the code check started by the verify button.
        if (requestName.equals("ApplicationVerifyVerificationCode"))
        {

            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

            }
            catch (Exception e)
            {
            }

            parseVerification(result, "ApplicationVerifyVerificationCode");


            // Any nonzero Status counts as success; because the verify button resets verifyStatus
            // to 0, a reply without a readable Status is handled as a failure.
            if (verifyStatus != 0)
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                builder.setMessage(verifyMessage).setTitle(getString(StringIds.Z)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        try
                        {
                            // A fresh progress dialog covers the login step and stays up through
                            // the wallet request; it is dismissed in the login failure path or in
                            // the wallet branch.
                            progressDialog = new ProgressDialog(VerificationActivity.this);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMessage(getString(StringIds.u));
                            progressDialog.setCancelable(false);
                        }
                        catch (Exception e)
                        {
                        }


                        // The dialog is not shown while the activity is finishing, but the login
                        // request below is still sent.
                        if (!isFinishing())
                            progressDialog.show();

                        currentTask = new RequestTask("MyBookingLogin", VerificationActivity.this);
                        // Logs in with the phone and password taken from the extras.
                        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"MyBookingLogin", apiRequests.buildMyBookingLogin(requestType, phone, password)});
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            else
            {

                // Failure: shows the server's message, and the user stays on this screen to try
                // another code.
                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                builder.setMessage(verifyMessage).setTitle(getString(StringIds.Z)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }
        }
        // Reply to the registration request sent after a correct captcha, which the success toast
        // reports as an OTP resend.
        if (requestName.equals("ApplicationRegistration"))
        {
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

            }
            catch (Exception e)
            {
            }

            parseRegistration(result, "ApplicationRegistration");
            // Zero or negative counts as failure: for example, Status 0 or -1 shows statusMessage
            // in a dialog, while Status 1 shows the toast.
            if (registrationStatus <= 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                builder.setMessage(statusMessage).setTitle(getString(StringIds.a)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();

                // Skips showing a window for an activity that is already closing.
                if (isFinishing())
                    return;

                alertDialog.show();
            }
            else
            {
                if (isFinishing())
                    return;

                ToastHelper.show(VerificationActivity.this, "OTP resend successfully");
            }
        }
        // The progress dialog from the verify step is left showing on success, because the wallet
        // request follows and its branch dismisses the dialog.
        if (requestName.equals("MyBookingLogin"))
        {
            // Both parses read the same reply: the LoginDetails element supplies the customer
            // fields, and the StatusMessage element supplies loginStatus and statusMessage.
            parseLoginDetails(result, "LoginDetails");
            parseLoginStatus(result, "StatusMessage");

            // Both conditions are needed: for example, Status "1" with CustID 0 or missing still
            // takes the failure dialog.
            if ("1".equals(loginStatus) && customerId > 0)
            {
                // The session is saved before the wallet request, so the user stays logged in even
                // if the wallet check later fails.
                sessionManager.saveRegistration(true, customerName, customerMobile, customerEmail);
                sessionManager.setUserId(customerId);
                sessionManager.setUserPassword(password);
                sessionManager.setLoggedIn(true);

                currentTask = new RequestTask("GetVerifyWalletAccount", VerificationActivity.this);
                // The customer fields just parsed are sent; customerMobile fills two of the
                // builder's arguments.
                currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GetVerifyWalletAccount", apiRequests.buildVerifyWalletAccount(customerEmail, String.valueOf(customerId), customerMobile, customerName, password, customerMobile, requestType)});
            }
            else
            {
                try
                {
                    if (progressDialog != null && progressDialog.isShowing())
                    {
                        progressDialog.dismiss();
                    }

                }
                catch (Exception e)
                {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                builder.setMessage(statusMessage).setTitle(getString(StringIds.Z)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        // Final step of the chain started by a successful login.
        if (requestName.equals("GetVerifyWalletAccount"))
        {
            try
            {
                if (progressDialog != null && progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }

            }
            catch (Exception e)
            {
            }

            parseWalletAccount(result, "VerifyWalletAccount");

            // Success only for a Status of "1", compared ignoring case; a missing or different
            // status leads to the dialog below.
            if (!TextUtils.isEmpty(walletStatus) && walletStatus.equalsIgnoreCase("1"))
            {
                sessionManager.setPassWalletId(walletId);

                Intent intent = new Intent(VerificationActivity.this, NavigationDrawerActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back in
                // the drawer cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                VerificationActivity.this.finish();

                try
                {
                    // The transition runs after finish so that it applies to leaving this screen.
                    NavigationHelper.animateForward(VerificationActivity.this);
                }
                catch (Exception e)
                {
                }
            }
            else
            {

                // Even on wallet failure, pressing OK goes to the drawer, because login was
                // already saved in the MyBookingLogin branch.
                AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
                builder.setMessage(walletMessage).setTitle("Wallet Verification").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();

                        Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();

                        try
                        {
                            NavigationHelper.animateForward(VerificationActivity.this);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();


            }
        }
    }

    /**
     * Reads the code check result. Like the other parse methods, it visits every element with the
     * given tag, so a later match overwrites values from an earlier one, and a missing document or
     * tag leaves the fields untouched.
     */
    public void parseVerification(String xml, String tagname)
    {
        Document doc = xmlParser.parseDocument(xml);

        NodeList nodes = null;
        if (doc != null)
        {
            nodes = doc.getElementsByTagName(tagname);
        }
        if (nodes != null && nodes.getLength() > 0)
        {
            // The loop also reaches the index equal to the length, where item returns null; the
            // null check skips that entry.
            for (int i = 0; i <= nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);
                if (e != null)
                {
                    try
                    {
                        // Each child is read in its own try block: a missing tag makes item(0)
                        // null, and the exception is caught, leaving only this field unchanged.
                        verifyMessage = e.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        // A non-numeric Status throws NumberFormatException, which is caught, so
                        // verifyStatus keeps its earlier value (0 after the verify button's
                        // reset).
                        verifyStatus = Integer.parseInt(e.getElementsByTagName("Status").item(0).getTextContent());
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }
    /**
     * Unlike the others, the wallet status is kept as a string and compared to "1" in
     * handleResponse.
     */
    public void parseWalletAccount(String xml, String tagname)
    {
        Document doc = xmlParser.parseDocument(xml);

        NodeList nodes = null;
        if (doc != null)
        {
            nodes = doc.getElementsByTagName(tagname);
        }
        if (nodes != null && nodes.getLength() > 0)
        {
            for (int i = 0; i <= nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);
                if (e != null)
                {
                    try
                    {
                        walletMessage = e.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        walletStatus = e.getElementsByTagName("Status").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        walletId = e.getElementsByTagName("PassWalletID").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }

    /**
     * Reads the customer record from a login reply; fields that cannot be read keep the values
     * from any earlier login reply.
     */
    public void parseLoginDetails(String xml, String tagname)
    {
        Document doc = xmlParser.parseDocument(xml);

        NodeList nodes = null;
        if (doc != null)
        {
            nodes = doc.getElementsByTagName(tagname);
        }
        if (nodes != null && nodes.getLength() > 0)
        {
            for (int i = 0; i <= nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);
                if (e != null)
                {
                    try
                    {
                        // A CustID that is missing or not numeric leaves customerId as it was; it
                        // is 0 if it was never set.
                        customerId = Integer.parseInt(e.getElementsByTagName("CustID").item(0).getTextContent());
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        customerName = e.getElementsByTagName("CustName").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        customerEmail = e.getElementsByTagName("CustEmail").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        customerMobile = e.getElementsByTagName("CustMobile").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }
    /**
     * Reads the registration reply into statusMessage, verificationFlag and registrationStatus.
     */
    public void parseRegistration(String xml, String tagname)
    {
        Document doc = xmlParser.parseDocument(xml);

        NodeList nodes = null;
        if (doc != null)
        {
            nodes = doc.getElementsByTagName(tagname);
        }
        if (nodes != null && nodes.getLength() > 0)
        {
            for (int i = 0; i <= nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);
                if (e != null)
                {
                    try
                    {
                        statusMessage = e.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        verificationFlag = Integer.parseInt(e.getElementsByTagName("Verification").item(0).getTextContent());
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        registrationStatus = Integer.parseInt(e.getElementsByTagName("Status").item(0).getTextContent());
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }
    /**
     * Writes the same statusMessage field as parseRegistration, so the last reply parsed decides
     * which message the login failure dialog shows.
     */
    public void parseLoginStatus(String xml, String tagname)
    {
        Document doc = xmlParser.parseDocument(xml);

        NodeList nodes = null;
        if (doc != null)
        {
            nodes = doc.getElementsByTagName(tagname);
        }
        if (nodes != null && nodes.getLength() > 0)
        {
            for (int i = 0; i <= nodes.getLength(); i++)
            {
                Element e = (Element) nodes.item(i);
                if (e != null)
                {
                    try
                    {
                        statusMessage = e.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }

                    try
                    {
                        loginStatus = e.getElementsByTagName("Status").item(0).getTextContent();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }

    /**
     * Does not call super, so the back key only opens the confirmation dialog; the screen closes
     * only through its yes button.
     */
    @Override
    public void onBackPressed()
    {
        exitDialog = new Dialog(VerificationActivity.this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(LayoutIds.G);
        // Not cancelable, so touching outside or pressing back cannot dismiss it; only its two
        // buttons close it.
        exitDialog.setCancelable(false);

        // The two buttons of the exit layout; the first closes the screen and the second only
        // closes the dialog.
        Button yes = (Button) exitDialog.findViewById(ViewIds.n);
        Button no = (Button) exitDialog.findViewById(ViewIds.m);

        yes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog.cancel();
                // Finishes first and then applies the back transition.
                VerificationActivity.this.finish();

                try
                {
                    NavigationHelper.animateBack(VerificationActivity.this);
                }
                catch (Exception e)
                {
                }
            }
        });

        no.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog.cancel();
            }
        });

        exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.z);

        // Replaces the default handler for the whole process, so uncaught exceptions on any thread
        // go to CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, activityTag));

        sessionManager = new AppPreferences(this);

        headingText = findViewById(ViewIds.K3);
        codeInput  = (EditText) findViewById(ViewIds.x0);

        captchaText = findViewById(ViewIds.d3);
        captchaInput = findViewById(ViewIds.y0);
        submitCaptchaButton = findViewById(ViewIds.C);
        refreshCaptchaButton = findViewById(ViewIds.f3);

        phoneText = findViewById(ViewIds.x3);

        cancelButton = findViewById(ViewIds.g3);
        resendText = findViewById(ViewIds.e3);
        verifyButton = findViewById(ViewIds.E);

        captchaLayout = findViewById(ViewIds.C0);

        // The header back arrow shows the same exit confirmation as the back key.
        ImageView heading_back = (ImageView) findViewById(ViewIds.Q0);
        heading_back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitDialog = new Dialog(VerificationActivity.this);
                exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                exitDialog.setContentView(LayoutIds.G);
                exitDialog.setCancelable(false);

                Button yes = (Button) exitDialog.findViewById(ViewIds.n);
                Button no = (Button) exitDialog.findViewById(ViewIds.m);

                yes.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        exitDialog.cancel();
                        VerificationActivity.this.finish();

                        try
                        {
                            NavigationHelper.animateBack(VerificationActivity.this);
                        }
                        catch (Exception e)
                        {
                        }
                    }
                });

                no.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        exitDialog.cancel();
                    }
                });

                exitDialog.show();
            }
        });

        TextView heading_text = (TextView) findViewById(ViewIds.x4);
        heading_text.setText(getString(StringIds.P));

        // The registration details entered on the previous screen; if there are no extras, these
        // fields stay null.
        extras = getIntent().getExtras();
        if (extras != null)
        {
            name = extras.getString("REG_NAME");
            phone = extras.getString("REG_PHONE");
            email = extras.getString("REG_EMAIL");
            gender = extras.getString("REG_GENDER");
            password = extras.getString("REG_PASSWORD");

            // Splits after the first five characters for display, so the phone must have at least
            // five; for example, 1234567890 shows as +91 12345 67890.
            if (phone != null && phone.length() > 0)
            {
                phonePrefix = phone.substring(0, 5);
                phoneSuffix = phone.substring(5);
                phoneText.setText("+91 " + phonePrefix + " " + phoneSuffix);
            }
        }
        // The heading is two string resources joined with no separator.
        headingText.setText(getString(StringIds.C1)+ getString(StringIds.B1));

        // Switches into captcha mode: shows the captcha panel and submit button, and hides
        // refresh, cancel and resend until the captcha is submitted.
        refreshCaptchaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                captchaText.setVisibility(View.VISIBLE);
                captchaLayout.setVisibility(View.VISIBLE);
                submitCaptchaButton.setVisibility(View.VISIBLE);
                refreshCaptchaButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                resendText.setVisibility(View.GONE);

                // Five random characters shown as the on-screen captcha
                char[] chars = "abcdefghjkmnpqrstuvwxyz123456789".toCharArray();
                StringBuilder sb = new StringBuilder();
                // The alphabet has 32 characters and omits i, l, o and 0, so five draws give 32^5
                // = 33,554,432 possible captchas.
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 5; i++)
                {
                    char c = chars[random.nextInt(chars.length)];
                    sb.append(c);
                }
                String output = sb.toString();
                captchaText.setText(output);
            }
        });

        // Tapping the captcha draws a new one. The text is hidden outside captcha mode, so this
        // works only while the panel is shown.
        captchaText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                captchaText.setVisibility(View.VISIBLE);
                captchaLayout.setVisibility(View.VISIBLE);
                submitCaptchaButton.setVisibility(View.VISIBLE);
                refreshCaptchaButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                resendText.setVisibility(View.GONE);

                char[] chars = "abcdefghjkmnpqrstuvwxyz123456789".toCharArray();
                StringBuilder sb = new StringBuilder();
                SecureRandom random = new SecureRandom();
                for (int i = 0; i < 5; i++)
                {
                    char c = chars[random.nextInt(chars.length)];
                    sb.append(c);
                }
                String output = sb.toString();
                captchaText.setText(output);
            }
        });

        // Closes the screen at once, without the exit confirmation.
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                VerificationActivity.this.finish();

                try
                {
                    NavigationHelper.animateBack(VerificationActivity.this);
                }
                catch (Exception e)
                {
                }
            }
        });

        // The resend request is sent only after the typed captcha matches the shown one.
        submitCaptchaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String shownCaptcha = captchaText.getText().toString();
                String typedCaptcha = captchaInput.getText().toString();

                // The match is exact and case-sensitive, and the input is not trimmed: for
                // example, shown "a3kq7" and typed "A3KQ7" does not match.
                if (shownCaptcha.equals(typedCaptcha))
                {
                    try
                    {
                        InputMethodManager inputManager = (InputMethodManager) VerificationActivity.this.getSystemService(INPUT_METHOD_SERVICE);

                        inputManager.hideSoftInputFromWindow(captchaInput.getWindowToken(), 0);
                    }
                    catch (Exception e)
                    {
                    }

                    try
                    {
                        progressDialog = new ProgressDialog(VerificationActivity.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(StringIds.K));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    catch (Exception e)
                    {
                    }

                    // Cleared so that a reply without these tags does not reuse values from an
                    // earlier registration reply.
                    verificationFlag = 0;
                    statusMessage = "";

                    currentTask = new RequestTask("ApplicationRegistration", VerificationActivity.this);
                    // The phone fills two of the builder's arguments.
                    currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ApplicationRegistration", apiRequests.buildApplicationRegistration(requestType, email, gender, phone, name, password, phone)});

                    // Leaves captcha mode right away, without waiting for the reply.
                    cancelButton.setVisibility(View.VISIBLE);
                    resendText.setVisibility(View.VISIBLE);
                    refreshCaptchaButton.setVisibility(View.VISIBLE);
                    captchaText.setVisibility(View.GONE);
                    captchaLayout.setVisibility(View.GONE);
                    submitCaptchaButton.setVisibility(View.GONE);
                }
                else
                {
                    if (shownCaptcha.equals(typedCaptcha) && !shownCaptcha.equals(null))
                    {
                        return;
                    }
                    else
                    {
                        ToastHelper.show(VerificationActivity.this,getString(StringIds.Q));
                    }
                }
                // The captcha input is cleared after both a match and a mismatch, so each attempt
                // starts empty.
                captchaInput.setText("");
            }
        });

        // Sends the entered code for checking; the result arrives in the
        // ApplicationVerifyVerificationCode branch of handleResponse.
        verifyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    InputMethodManager inputManager = (InputMethodManager) VerificationActivity.this.getSystemService(INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
                }
                catch (Exception e)
                {
                }

                // The trimmed text is used only for the empty check; the request below reads the
                // field again untrimmed, so any surrounding spaces are sent as typed.
                String verificationCode = codeInput.getText().toString().trim();
                if (TextUtils.isEmpty(verificationCode))
                {
                    ToastHelper.show(VerificationActivity.this,getString(StringIds.S));
                }
                else
                {
                    // Reset so that a reply missing Status or StatusMessage counts as a failure
                    // and shows an empty message, not one left from an earlier attempt.
                    verifyMessage = "";
                    verifyStatus = 0;
                    try
                    {
                        progressDialog = new ProgressDialog(VerificationActivity.this);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage(getString(StringIds.U0));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    catch (Exception e)
                    {
                    }

                    currentTask = new RequestTask("ApplicationVerifyVerificationCode", VerificationActivity.this);
                    currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ApplicationVerifyVerificationCode", apiRequests.buildVerifyVerificationCode(requestType, email, phone, codeInput.getText().toString())});
                }
            }
        });

    }

    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so handleResponse will not
     * run against a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * These lifecycle overrides only pass through to super; onStop adds the cancel-on-finish step.
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // A cancelled task never delivers its reply, so it is cancelled only when the screen is
        // finishing; a screen that is only hidden gets the reply when it comes back.
        if (isFinishing() && currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    // Sends a request in the background and hands the response back to the activity, if it still exists
    private static class RequestTask extends AsyncTask
    {
        /**
         * Chooses the handleResponse branch, separately from params[0], which RequestTask sends
         * with the request.
         */
        final String requestName;
        /**
         * A weak reference, so a pending request does not keep a closed activity from being
         * garbage collected.
         */
        private final WeakReference activityRef;

        public RequestTask(String requestName, VerificationActivity activity)
        {
            this.requestName = requestName;
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Runs on the worker thread: params[0] is the request name and params[1] is the body from
         * SoapRequestBuilder. If the activity is gone, it returns "" without sending anything.
         */
        protected String fetchResponse(String... params)
        {
            String result = "";
            if (activityRef.get() != null)
            {
                result = ((VerificationActivity) activityRef.get()).xmlParser.postRequest(params[0], params[1]);
            }
            return result;
        }

        /**
         * Runs on the main thread; if the activity has been collected, the reply is dropped.
         */
        protected void handleResult(String result)
        {
            VerificationActivity activity = (VerificationActivity) activityRef.get();

            if (activity == null)
            {
                return;
            }

            activity.handleResponse(requestName, result);
        }

        /**
         * The cast succeeds because each caller passes a String[] as the varargs array, and that
         * array reaches this method unchanged.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            String[] params = (String[]) objects;

            return fetchResponse(params);
        }

        /**
         * AsyncTask calls this on the main thread only if the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object object)
        {
            String result = (String) object;

            handleResult(result);
        }
    }
}
