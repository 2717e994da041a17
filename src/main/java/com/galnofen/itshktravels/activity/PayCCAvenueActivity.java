/*
 * Payment flow for one booking. onCreate reads the target URL, shows a progress dialog and sets up
 * a WebView whose client keeps currentUrl up to date. The client shows the dialog while a page
 * loads and hides it when the page finishes or fails. A finished page whose URL names a ticket
 * marks the passenger as logged in. One that names an error, cancel or transtatus page blanks the
 * view and offers only a way home. Back, cancel and error paths all leave through goHome, which
 * replaces the task with the home screen.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.database.AppPreferences;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.core.CrashReporter;
import app.core.NavigationHelper;

/**
 * The booking's payment page: loads the gateway page from the RedirectURL extra in a WebView,
 * keeps the operator's ticket page on screen when it comes back, and shows the cancelled message
 * when the gateway returns to a cancel page.
 */
public class PayCCAvenueActivity extends AppCompatActivity {

    /**
     * Created already showing in onCreate, shown again on each page start, and dismissed on each
     * page finish or load error.
     */
    private ProgressDialog progressDialog;
    private WebView webView;
    /**
     * Stays "" when the extra is missing, so both the first load and the retry then load an empty
     * URL.
     */
    private String redirectUrl = "";
    /**
     * Holds the most recent URL from onPageStarted or onPageFinished, or null before the first
     * page event; onBackPressed checks for that null.
     */
    private String currentUrl;

    @Override
    public void onBackPressed() {
        // The ticket check is a plain substring match on "Ticket" or "ticket" anywhere in the URL,
        // query included. On such a page back goes home without asking.
        if (currentUrl != null && (currentUrl.contains("Ticket") || currentUrl.contains("ticket"))) {
            goHome();
            return;
        }
        // On any other page the user must confirm. NO only closes the dialog and leaves the page
        // loading. setCancelable(false) stops a back press or outside tap from closing it without
        // an answer.
        new AlertDialog.Builder(this).setMessage("Are You Sure Want To Cancel this Transaction?").setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        goHome();
                    }
                }).setNegativeButton("NO", null).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_pay_wallet);
        // Replaces the default handler for uncaught exceptions on every thread of the process, not
        // only this screen's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "PayCCAvenueActivity"));
        Bundle extras = getIntent().getExtras();
        // Reading the extra only when it is non-null keeps the field's "" default instead of null.
        if (extras != null && extras.getString("RedirectURL") != null) {
            redirectUrl = extras.getString("RedirectURL");
        }
        // Shows the dialog at once, before the first onPageStarted shows it again.
        progressDialog = ProgressDialog.show(this, null, "Please wait, your transaction is being processed...");
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText("Payment");
        webView = (WebView) findViewById(ViewIds.web_view);
        // The gateway pages run scripts and use DOM storage, so both are switched on before the
        // first load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Saved at the start as well as the finish, so a back press during loading already
                // sees the page being loaded.
                currentUrl = url;
                try {
                    // Any exception from showing the dialog is ignored, so a page event can never
                    // crash the screen.
                    progressDialog.show();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                // Saved again at the finish because a redirect can end at a different URL from the
                // one that started.
                currentUrl = url;
                // The ticket page is checked first, as in TicketPrintActivity: it stays on screen
                // and the passenger's saved details count as logged in.
                if (url.contains("Ticket") || url.contains("ticket")) {
                    // Saves the stored name, phone and email back unchanged with the login flag
                    // set to true. This runs on every finished ticket page.
                    AppPreferences preferences = new AppPreferences(PayCCAvenueActivity.this);
                    preferences.savePasLogin(true, preferences.getPasName(), preferences.getPasPhone(), preferences.getPasEmail());
                } else if (url.contains("Error.aspx") || url.contains("error.aspx") || url.contains("transtatus.aspx")
                        || url.contains("Cancel") || url.contains("cancel")) {
                    // Blanking the view stops the gateway page from staying visible behind the
                    // dialog. The about:blank load finishes with a URL that matches none of these
                    // patterns, so it does not open a second dialog.
                    webView.loadUrl("about:blank");
                    // A URL such as ".../Payment/Cancel?id=7" matches "Cancel" and lands here. OK
                    // is the only way out, and it goes home.
                    new AlertDialog.Builder(PayCCAvenueActivity.this).setMessage(getString(StringIds.payment_cancelled))
                            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    goHome();
                                }
                            }).create().show();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                // Retry reloads redirectUrl from the start, not the page that failed; NO goes
                // home.
                new AlertDialog.Builder(PayCCAvenueActivity.this).setMessage(getString(StringIds.msg_page_load_error))
                        .setCancelable(false).setPositiveButton(getString(StringIds.action_retry), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                webView.loadUrl(redirectUrl);
                            }
                        }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                goHome();
                            }
                        }).create().show();
            }
        });
        // Nothing loads until this call, which comes after the client is set, so the client sees
        // every event of the first page.
        webView.loadUrl(redirectUrl);
    }

    /**
     * The new-task and clear-task flags leave the home screen as the only activity in the task.
     * This screen then finishes, and any failure in the back animation is ignored.
     */
    private void goHome() {
        Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }
}
