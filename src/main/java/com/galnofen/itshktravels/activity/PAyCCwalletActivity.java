/*
 * Hosts a wallet recharge payment page in a WebView. onCreate reads RedirectURL from the intent
 * extras, sets up the WebView and loads that URL. The WebViewClient keeps currentUrl up to date,
 * shows the progress dialog while a page loads and hides it when the page finishes. When a page
 * whose URL contains the recharge success path finishes, a Handler posts a return to
 * WalletActivity after ten seconds. Back and the toolbar back icon ask before leaving, except that
 * back on the success page confirms the success and goes to the wallet; a load error offers a
 * retry or a return to NavigationDrawerActivity.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.AnimIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.core.CrashReporter;
import app.core.NavigationHelper;

public class PAyCCwalletActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private WebView webView;
    /**
     * Non-null only while the delayed return from the success page is pending; both the runnable
     * and onDestroy read it.
     */
    private Handler redirectHandler;
    private Bundle extras;
    /**
     * Holds the starting page URL that is loaded first and reloaded on retry.
     */
    private String redirectUrl = "";
    /**
     * Last URL reported by onPageStarted or onPageFinished; onBackPressed tests it for the success
     * path.
     */
    private String currentUrl;

    /**
     * On the success page, back shows a single-button notice that leads to WalletActivity.
     * Elsewhere it asks YES or NO, and YES opens NavigationDrawerActivity in a cleared task. Both
     * dialogs are non-cancelable, so the user has to press a button.
     */
    @Override
    public void onBackPressed() {
        if (!isFinishing()) {
            AlertDialog.Builder alertDialogBuilder;
            // currentUrl is set only by the page callbacks; before any page has started it is null
            // and the cancel prompt shows.
            if (currentUrl != null && currentUrl.contains("Application/WalletRecharge/RechargeSuccess.aspx")) {
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Transaction SuccessFull").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(PAyCCwalletActivity.this.getApplicationContext(), WalletActivity.class);
                        // NEW_TASK with CLEAR_TASK makes the wallet screen the only activity in a
                        // new task, so back cannot return to the payment page.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PAyCCwalletActivity.this.startActivity(intent);
                        PAyCCwalletActivity.this.finish();
                        try {
                            // A failure in applying the transition is ignored because finish has
                            // already been called.
                            PAyCCwalletActivity.this.overridePendingTransition(AnimIds.back_enter, AnimIds.back_exit);
                        } catch (Exception ignored) {
                        }
                    }
                });
            } else {
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Are You Sure Want To Cancel this Transaction?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(PAyCCwalletActivity.this.getApplicationContext(), NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PAyCCwalletActivity.this.startActivity(intent);
                        PAyCCwalletActivity.this.finish();
                        try {
                            PAyCCwalletActivity.this.overridePendingTransition(AnimIds.back_enter, AnimIds.back_exit);
                        } catch (Exception ignored) {
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }
            alertDialogBuilder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_pay_wallet);
        // Replaces the process-wide uncaught exception handler with a CrashReporter for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "PayCCAvenueActivity"));
        this.extras = getIntent().getExtras();
        this.progressDialog = new ProgressDialog(this);
        // ProgressDialog.show builds and shows a new dialog, replacing the instance from the line
        // above; this shown dialog is the one the page callbacks show and dismiss.
        this.progressDialog = ProgressDialog.show(this, null, "Please wait, your transaction is being processed...");
        if (this.extras != null) {
            // getString returns null when the key is absent, so redirectUrl can become null
            // despite its "" default.
            this.redirectUrl = this.extras.getString("RedirectURL");
        }
        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PAyCCwalletActivity.this.isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PAyCCwalletActivity.this);
                    alertDialogBuilder.setMessage("Are You Sure Want To Cancel this Transaction?").setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            Intent intent = new Intent(PAyCCwalletActivity.this.getApplicationContext(), NavigationDrawerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PAyCCwalletActivity.this.startActivity(intent);
                            PAyCCwalletActivity.this.finish();
                            try {
                                NavigationHelper.animateBack(PAyCCwalletActivity.this);
                            } catch (Exception ignored) {
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText("Payment");
        this.webView = (WebView) findViewById(ViewIds.web_view);
        // Overview mode together with a wide viewport scales the page to fit the screen width.
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.setWebChromeClient(new WebChromeClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and later, a secure page is not allowed to load insecure HTTP
            // subresources.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only hides the dialog; onPageStarted shows the same instance again for the next
                // navigation.
                if (PAyCCwalletActivity.this.progressDialog != null) {
                    PAyCCwalletActivity.this.progressDialog.dismiss();
                }
                PAyCCwalletActivity.this.currentUrl = url;
                // Matched as a substring, so the host and any query string do not affect the
                // check.
                if (url.contains("Application/WalletRecharge/RechargeSuccess.aspx")) {
                    // Return to the wallet screen ten seconds after the recharge success page loads
                    PAyCCwalletActivity.this.redirectHandler = new Handler();
                    // The Handler is created on the main thread, so the runnable also runs there
                    // after 10000 ms.
                    PAyCCwalletActivity.this.redirectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Clearing the field leaves onDestroy nothing to cancel once the
                                // return has run.
                                if (PAyCCwalletActivity.this.redirectHandler != null) {
                                    PAyCCwalletActivity.this.redirectHandler.removeCallbacks(this);
                                    PAyCCwalletActivity.this.redirectHandler = null;
                                }
                            } catch (Exception ignored) {
                            }
                            Intent intent = new Intent(PAyCCwalletActivity.this.getApplicationContext(), WalletActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            PAyCCwalletActivity.this.startActivity(intent);
                            PAyCCwalletActivity.this.finish();
                            try {
                                PAyCCwalletActivity.this.overridePendingTransition(AnimIds.back_enter, AnimIds.back_exit);
                            } catch (Exception ignored) {
                            }
                        }
                    }, 10000);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Every navigation, including redirects between payment pages, updates currentUrl
                // and shows the progress dialog again.
                super.onPageStarted(view, url, favicon);
                try {
                    PAyCCwalletActivity.this.currentUrl = url;
                    if (PAyCCwalletActivity.this.progressDialog != null) {
                        PAyCCwalletActivity.this.progressDialog.show();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (PAyCCwalletActivity.this.progressDialog != null) {
                    PAyCCwalletActivity.this.progressDialog.dismiss();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PAyCCwalletActivity.this);
                alertDialogBuilder.setMessage(PAyCCwalletActivity.this.getResources().getString(StringIds.msg_page_load_error)).setCancelable(false).setPositiveButton(PAyCCwalletActivity.this.getResources().getString(StringIds.action_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        PAyCCwalletActivity.this.webView.loadUrl(PAyCCwalletActivity.this.redirectUrl);
                    }
                });
                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(PAyCCwalletActivity.this.getApplicationContext(), NavigationDrawerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PAyCCwalletActivity.this.startActivity(intent);
                        PAyCCwalletActivity.this.finish();
                    }
                });
                alertDialogBuilder.create().show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Starts the first page load; every later page comes from navigation inside the WebView.
        this.webView.loadUrl(this.redirectUrl);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The success page's delayed return to the wallet must not run once this screen is gone.
        if (this.redirectHandler != null) {
            this.redirectHandler.removeCallbacksAndMessages(null);
        }
    }
}
