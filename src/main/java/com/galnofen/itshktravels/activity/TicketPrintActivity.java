/*
 * Shows a ticket page in a WebView, starting from the ticket URL kept in AppPreferences, with an
 * indeterminate progress dialog that is shown when each page starts and dismissed when it finishes
 * or fails. The field lastUrl is shared by the WebViewClient callbacks: onPageStarted and
 * onPageFinished both record every page that is not about:blank, and the retry button reloads it.
 * When a finished page is a ticket page, the passenger login record is saved again. Error or
 * cancel pages, load errors and the back paths all lead to NavigationDrawerActivity in a cleared
 * task.
 */
package com.galnofen.itshktravels.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.database.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;

public class TicketPrintActivity extends AppCompatActivity {

    private WebView webView;
    private String url;
    private AppPreferences sessionStore;
    private ConnectionChecker connectionCheck;
    /**
     * Holds whichever dialog was built last; the button listeners cancel the dialog this field
     * holds at click time, not necessarily the one they were attached to.
     */
    private Dialog errorDialog;
    private Bundle extras;
    /**
     * The last page address that is not about:blank; it is compared against ticket names in
     * onPageFinished and reloaded by retry.
     */
    private String lastUrl;

    @Override
    public void onBackPressed() {
        Intent switchActivityIntent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so the drawer becomes the
        // only screen and back cannot return here.
        switchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(switchActivityIntent);
        finish();
        // Any exception from the transition animation is ignored, since the activity is already
        // finishing.
        try { NavigationHelper.animateBack(this); } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.ACTIVITY_TICKET_PRINT);

        // Crash handler
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "TicketPrintActivity"));

        // Back button
        ImageView btnBack = findViewById(ViewIds.BACK_BUTTON);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent switchActivityIntent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                switchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(switchActivityIntent);
                finish();
                try { NavigationHelper.animateBack(TicketPrintActivity.this); } catch (Exception e) {}
            }
        });

        // Title text
        TextView tvTitle = findViewById(ViewIds.TITLE_TEXT);
        tvTitle.setText("Ticket Print");

        extras = getIntent().getExtras();
        sessionStore = new AppPreferences(this);
        connectionCheck = new ConnectionChecker(this);

        webView = findViewById(ViewIds.WEB_VIEW);
        // Seeding lastUrl with the stored ticket URL means a retry before any page has started
        // still reloads that address.
        lastUrl = sessionStore.getTicket();

        // The dialog appears before loading begins; onPageStarted shows it again on every later
        // page, including redirects.
        final ProgressDialog progressDialog = ProgressDialog.show(this,
                "", "loading, please wait...", true);

        // The map stays empty, and the retry passes the same map, so the first load and a retry
        // send the same extra headers: none.
        final Map<String, String> headers = new HashMap<String, String>();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        url = lastUrl;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from Lollipop on; compatibility mode lets a secure
            // page load some insecure subresources.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.loadUrl(url, headers);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    if (progressDialog != null) progressDialog.dismiss();
                } catch (Exception e) {}

                // about:blank is skipped because the error paths load it, and recording it would
                // make retry reload a blank page.
                try { if (!url.contains("about:blank")) lastUrl = url; } catch (Exception e) {}

                // The ticket test reads lastUrl, but the error test reads the finished url. For
                // example, after ".../PrintTicket.aspx" finishes, lastUrl contains "Ticket", so
                // the login branch runs even if the address also contains "cancel". When
                // about:blank finishes, lastUrl keeps the earlier page, so a ticket page still
                // takes this branch.
                if (lastUrl.contains("Ticket") || lastUrl.contains("ticket")) {
                    String name = sessionStore.getPasName();
                    String phone = sessionStore.getPasPhone();
                    String email = sessionStore.getPasEmail();
                    // The name, phone and email already stored are written back with the login
                    // flag set to true, so only the flag can change.
                    sessionStore.savePasLogin(true, name, phone, email);
                } else if (url.contains("Error.aspx") || url.contains("error.aspx") ||
                        url.contains("LatestNews.aspx") || url.contains("Index.aspx") ||
                        url.contains("transtatus.aspx") || url.contains("index.aspx") ||
                        url.contains("Cancel_txn.jsp") || url.contains("cancel_txn.jsp") ||
                        url.contains("Cancel") || url.contains("cancel")) {
                    // Blanking the view stops the error or cancel page from staying visible behind
                    // the dialog.
                    webView.loadUrl("about:blank");
                    errorDialog = new Dialog(TicketPrintActivity.this);
                    errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    errorDialog.setContentView(LayoutIds.DIALOG_ERROR);
                    // The dialog cannot be dismissed by back or by tapping outside it, so OK,
                    // which clears the task to the drawer, is the only way out.
                    errorDialog.setCancelable(false);
                    TextView tvDlgMessage = errorDialog.findViewById(ViewIds.DIALOG_MESSAGE);
                    tvDlgMessage.setText(getResources().getString(StringIds.CANCELLED_MESSAGE));
                    Button btnOk = errorDialog.findViewById(ViewIds.DIALOG_PRIMARY_BUTTON);
                    btnOk.setText(getResources().getString(StringIds.OK_BUTTON));
                    Button btnCancel = errorDialog.findViewById(ViewIds.DIALOG_SECONDARY_BUTTON);
                    // The secondary button is hidden, so OK is the only action here.
                    btnCancel.setVisibility(View.GONE);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.cancel();
                            Intent switchActivityIntent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                            switchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(switchActivityIntent);
                            finish();
                        }
                    });
                    errorDialog.show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try { if (!url.contains("about:blank")) lastUrl = url; } catch (Exception e) {}
                try { if (progressDialog != null) progressDialog.show(); } catch (Exception e) {}
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failing page is stopped and replaced with about:blank; this exception is
                // caught separately so the dialog is still built.
                try { view.stopLoading(); view.loadUrl("about:blank"); } catch (Exception e) {}
                try { if (progressDialog != null) progressDialog.dismiss(); } catch (Exception e) {}

                errorDialog = new Dialog(TicketPrintActivity.this);
                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                errorDialog.setContentView(LayoutIds.DIALOG_ERROR);
                errorDialog.setCancelable(false);
                TextView tvDlgMessage = errorDialog.findViewById(ViewIds.DIALOG_MESSAGE);
                tvDlgMessage.setText(getResources().getString(StringIds.CONNECTION_ERROR_MESSAGE));
                Button btnRetry = errorDialog.findViewById(ViewIds.DIALOG_PRIMARY_BUTTON);
                btnRetry.setText(getResources().getString(StringIds.RETRY_BUTTON));
                Button btnCancel = errorDialog.findViewById(ViewIds.DIALOG_SECONDARY_BUTTON);

                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.cancel();
                        // lastUrl may have moved past the first address to the last page that
                        // started, so retry resumes there.
                        webView.loadUrl(lastUrl, headers);
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorDialog.cancel();
                        Intent switchActivityIntent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
                        switchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(switchActivityIntent);
                        finish();
                    }
                });
                errorDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling the handler abandons the load for any certificate error; the default
                // implementation called above does the same.
                handler.cancel();
            }
        });
    }
}
