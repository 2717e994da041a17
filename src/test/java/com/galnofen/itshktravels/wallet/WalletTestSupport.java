package com.galnofen.itshktravels.wallet;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AppPreferences;
import stubs.Store;

/** A fresh wallet user per test, logged in on the device, and reading rows of the history list. */
final class WalletTestSupport {
    private static int count;

    private WalletTestSupport() {
    }

    static Store.User newUser(Store store) {
        synchronized (store) {
            int n = ++count;
            Store.User user = store.addUser("Wallet User " + n, "wallet" + n + "@example.com", "90000000" + (10 + n), "pw", "F");
            user.verified = true;
            return user;
        }
    }

    static void logIn(Activity activity, Store store, Store.User user) {
        AppPreferences prefs = new AppPreferences(activity);
        prefs.setUserId(user.id);
        prefs.saveRegistration(true, user.name, user.mobile, user.email);
        prefs.setLoggedIn(true);
        prefs.setMinimumRechargeAmount(store.minimumRecharge);
    }

    /** The text of one view of the row at this position of the history list. */
    static TextView rowView(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return (TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }
}
