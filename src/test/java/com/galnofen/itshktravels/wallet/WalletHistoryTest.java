/*
 * Checks the wallet screen's transaction history and balance, fed by the stub server's store.
 * Transactions are added under the store's lock, and a user is logged in before the activity's
 * setup. Because history loads in the background, the tests wait on the list adapter or a toast.
 * The balance is read from the static WalletActivity.balanceView.
 */
package com.galnofen.itshktravels.wallet;

import static com.galnofen.itshktravels.TestSupport.rowView;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.NavigationDrawerActivity;
import com.galnofen.itshktravels.activity.WalletActivity;
import com.google.android.material.tabs.TabLayout;

import java.time.LocalDateTime;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.R;
import app.res.ViewIds;
import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class WalletHistoryTest {
    private Store store;

    @Before
    public void setUp() {
        store = TestSupport.server().store();
    }

    @Test
    public void drawerOpensWalletWithHistoryAndBalance() {
        Store.User user = TestSupport.newUser(store, "Wallet User");
        // A credit of 1000 and then a debit of 420 leave a balance of 580.00; the later debit is
        // listed first.
        synchronized (store) {
            store.addWalletTransaction(user.id, true, 1000, "Wallet recharge", LocalDateTime.of(2026, 3, 5, 10, 30));
            store.addWalletTransaction(user.id, false, 420, "Ticket Mumbai To Pune", LocalDateTime.of(2026, 3, 7, 17, 45));
        }
        ActivityController<NavigationDrawerActivity> drawer = Robolectric.buildActivity(NavigationDrawerActivity.class);
        // Logging in on the unstarted controller's activity comes before setup, so the drawer
        // starts with the user signed in.
        TestSupport.logIn(drawer.get(), user);
        drawer.setup();
        drawer.get().findViewById(ViewIds.llWallet).performClick();
        Intent next = shadowOf(drawer.get()).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), next.getComponent().getClassName());

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, next).setup().get();
        TabLayout tabs = wallet.findViewById(ViewIds.wallet_tabs);
        assertEquals(2, tabs.getTabCount());
        RecyclerView list = wallet.findViewById(ViewIds.transaction_list);
        TestSupport.await(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getItemCount());
        // Debits carry a minus sign and red text. The date appears twice: as a short day label and
        // as a full timestamp.
        assertEquals("- Rs. 420.00", rowView(list, 0, R.id.amount).getText().toString());
        assertEquals(Color.RED, rowView(list, 0, R.id.amount).getCurrentTextColor());
        assertEquals("7 Mar", rowView(list, 0, R.id.day).getText().toString());
        assertEquals("07-03-2026 5:45 PM", rowView(list, 0, R.id.DateTimeTxnName).getText().toString());
        assertEquals("Ticket Mumbai To Pune", rowView(list, 0, R.id.remarks).getText().toString());
        assertEquals("+ Rs. 1000.00", rowView(list, 1, R.id.amount).getText().toString());
        assertEquals("\u20B9 580.00", WalletActivity.balanceView.getText().toString());
    }

    @Test
    public void replyReachingATurnedScreenIsDropped() {
        Store.User user = TestSupport.newUser(store, "Wallet User");
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class);
        TestSupport.logIn(controller.get(), user);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // recreate runs while the store is locked, so any server code synchronizing on the store
        // cannot answer the first screen's request until that screen has been replaced.
        synchronized (store) {
            controller.setup().recreate();
        }
        // Waits until the shared AsyncTask pool reports as many completed tasks as scheduled ones,
        // then drains the main looper so any posted result has run. The balance must still read ₹
        // 0.
        TestSupport.await(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u20B9 0", WalletActivity.balanceView.getText().toString());
    }

    @Test
    public void emptyHistoryShowsItsMessageAndZeroBalance() {
        Store.User user = TestSupport.newUser(store, "Wallet User");
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class);
        TestSupport.logIn(controller.get(), user);
        WalletActivity wallet = controller.setup().get();

        // With no transactions the screen toasts No Data Found, attaches no adapter and shows a
        // zero balance.
        TestSupport.await(() -> "No Data Found".equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = wallet.findViewById(ViewIds.transaction_list);
        assertEquals(null, list.getAdapter());
        assertEquals("\u20B9 0", WalletActivity.balanceView.getText().toString());
    }
}
