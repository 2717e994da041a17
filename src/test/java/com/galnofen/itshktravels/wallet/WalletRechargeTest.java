/*
 * Drives a wallet recharge from the amount form through the payment page PAyCCwalletActivity and
 * back, with the stub server's store as the source of balances and orders. Every test starts from
 * a single 300 recharge already in the store. recharge submits an amount and builds the payment
 * page from the intent the wallet starts. loadInWebView then stands in for the browser: it fetches
 * the gateway page over HTTP, follows its refresh target and reports that page as finished.
 * Whether the store has paid the pending order decides if the page returns to the wallet.
 */
package com.galnofen.itshktravels.wallet;

import static com.galnofen.itshktravels.TestSupport.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.PAyCCwalletActivity;
import com.galnofen.itshktravels.activity.WalletActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.database.AppPreferences;
import app.res.ViewIds;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class WalletRechargeTest {
    private Store store;
    private Store.User user;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
        user = TestSupport.newUser(store, "Wallet User");
        synchronized (store) {
            // Gives the user a starting balance of 300, so a paid 250 recharge should bring it to
            // 550.
            store.addWalletTransaction(user.id, true, 300, "Wallet recharge", LocalDateTime.of(2026, 2, 1, 9, 0));
        }
    }

    private WalletActivity openWallet(Intent intent) {
        // Login and the minimum recharge are written to preferences before setup, so they are
        // already stored when the screen starts.
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class, intent);
        TestSupport.logIn(controller.get(), user);
        new AppPreferences(controller.get()).setMinimumRechargeAmount(store.minimumRecharge);
        return controller.setup().get();
    }

    /** Types the amount on the recharge tab, submits, and returns the payment page it opens. */
    private PAyCCwalletActivity recharge(String amount) {
        WalletActivity wallet = openWallet(null);
        // A preset amount button is tapped first and then the field is overwritten. The typed
        // amount is what gets submitted, as the later +250 row shows.
        wallet.findViewById(ViewIds.amount_200).performClick();
        ((EditText) wallet.findViewById(ViewIds.recharge_amount)).setText(amount);
        wallet.findViewById(ViewIds.recharge_submit).performClick();
        // A one-element array lets the polling lambda store the started intent, since lambdas may
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        TestSupport.await(() -> (next[0] = shadowOf(wallet).getNextStartedActivity()) != null);
        assertEquals(PAyCCwalletActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(PAyCCwalletActivity.class, next[0]).setup().get();
    }

    /** Does what the WebView does with the gateway page: fetches it, follows its refresh, reports the page. */
    private void loadInWebView(PAyCCwalletActivity page) throws Exception {
        WebView webView = page.findViewById(ViewIds.web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        String html;
        // Robolectric's WebView does not fetch pages, so the URL it was asked to load is read over
        // a real connection to the stub server.
        try (InputStream in = new URL(url).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the text after url= up to the closing quote, the refresh target of the gateway
        // page; the test fails if there is none.
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(html);
        assertTrue(refresh.find());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, refresh.group(1));
        // Advancing the main looper 11 seconds runs any delayed work the page posts after it
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void emptyOrBelowMinimumAmountIsRefused() {
        WalletActivity wallet = openWallet(null);
        // An empty field toasts Enter Amount. 50 is below the store's minimum and gets the minimum
        // message, and even after a second of idling no payment page has been started.
        wallet.findViewById(ViewIds.recharge_submit).performClick();
        assertEquals("Enter Amount", ShadowToast.getTextOfLatestToast());
        ((EditText) wallet.findViewById(ViewIds.recharge_amount)).setText("50");
        wallet.findViewById(ViewIds.recharge_submit).performClick();
        assertEquals("Recharge minimum amount with \u20b9 " + store.minimumRecharge, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    @Test
    public void aLoneDotIsRefusedAsNoAmount() {
        WalletActivity wallet = openWallet(null);
        ((EditText) wallet.findViewById(ViewIds.recharge_amount)).setText(".");
        wallet.findViewById(ViewIds.recharge_submit).performClick();
        assertEquals("Enter Amount", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyReachingATurnedScreenIsDropped() {
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class);
        TestSupport.logIn(controller.get(), user);
        new AppPreferences(controller.get()).setMinimumRechargeAmount(store.minimumRecharge);
        WalletActivity wallet = controller.setup().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Submit and recreate run while the store is locked, so the reply can only come after the
        // screen that sent it has been replaced. Once the AsyncTask pool is drained and the looper
        // idled, the new screen must not have started a payment page.
        synchronized (store) {
            ((EditText) wallet.findViewById(ViewIds.recharge_amount)).setText("250");
            wallet.findViewById(ViewIds.recharge_submit).performClick();
            controller.recreate();
        }
        TestSupport.await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void unpaidGatewayAnswerLeavesTheBalance() throws Exception {
        PAyCCwalletActivity page = recharge("250");
        WebView webView = page.findViewById(ViewIds.web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/Application/WalletRecharge/"));
        loadInWebView(page);
        // Without payNextOrder the order stays unpaid: the page starts nothing and the balance
        // remains 300.
        assertNull(shadowOf(page).getNextStartedActivity());
        synchronized (store) {
            assertEquals(300.0, store.walletBalance(user.id), 0.001);
        }
    }

    @Test
    public void paidRechargeReturnsToWalletWithTheCredit() throws Exception {
        PAyCCwalletActivity page = recharge("250");
        synchronized (store) {
            // Marks the pending order paid before the gateway page is reported, so the page
            // returns to the wallet and finishes itself.
            store.payNextOrder();
        }
        loadInWebView(page);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());

        WalletActivity wallet = openWallet(next);
        RecyclerView list = wallet.findViewById(ViewIds.transaction_list);
        TestSupport.await(() -> list.getAdapter() != null);
        // The reopened wallet lists the 250 credit first, above the initial 300, and the balance
        // is 300 + 250 = 550.00.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("+ Rs. 250.00", rowView(list, 0, R.id.amount).getText().toString());
        assertEquals("\u20B9 550.00", WalletActivity.balanceView.getText().toString());
    }

    @Test
    public void confirmingTheSuccessPromptOpensTheWalletOnlyOnce() {
        ActivityController<PAyCCwalletActivity> controller = Robolectric.buildActivity(PAyCCwalletActivity.class,
                new Intent().putExtra("RedirectURL", "http://localhost:9/Pay.aspx"));
        PAyCCwalletActivity page = controller.setup().get();
        WebView webView = page.findViewById(ViewIds.web_view);
        // Reporting the success page and then pressing back brings up a prompt whose positive
        // button opens the wallet.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "http://localhost:9/Application/WalletRecharge/RechargeSuccess.aspx");
        page.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WalletActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // After the page is destroyed, 11 seconds of idling checks that no second wallet start
        // arrives from delayed work.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void loadErrorReloadsOnlyOnRetry() {
        ActivityController<PAyCCwalletActivity> controller = Robolectric.buildActivity(PAyCCwalletActivity.class,
                new Intent().putExtra("RedirectURL", "http://localhost:9/Pay.aspx"));
        PAyCCwalletActivity page = controller.setup().get();
        WebView webView = page.findViewById(ViewIds.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // about:blank is loaded first so that a reload would show up as a change in the last
        // loaded URL.
        webView.loadUrl("about:blank");

        // The error alone must not reload; only the alert's positive button loads the redirect URL
        // again.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://localhost:9/Pay.aspx");
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:9/Pay.aspx", shadowOf(webView).getLastLoadedUrl());
    }
}
