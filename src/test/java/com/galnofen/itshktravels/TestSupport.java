package com.galnofen.itshktravels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AppPreferences;

import java.util.function.BooleanSupplier;

import stubs.OperatorServer;
import stubs.Store;

/** Starts a fresh stand-in SOAP server for each test, points the app at it, and waits for replies. */
public final class TestSupport {
    private static OperatorServer server;

    private TestSupport() {
    }

    public static synchronized OperatorServer server() {
        if (server != null) {
            server.stop();
        }
        server = OperatorServer.start(0);
        System.setProperty("itshk.service.url", server.url());
        return server;
    }

    /** Runs the main looper until the condition holds (background requests finish on their own threads). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A verified user of the stand-in, with a name, e-mail and mobile of its own. */
    public static Store.User newUser(Store store, String name) {
        synchronized (store) {
            Store.User user = store.addUser(name, name.toLowerCase().replace(' ', '.') + store.nextUserId
                    + "@example.com", "90000" + (10000 + store.nextUserId), "pw" + store.nextUserId, "M");
            user.verified = true;
            return user;
        }
    }

    /** Saves the user as logged in on the device, as the login screen does. */
    public static void logIn(Activity activity, Store.User user) {
        AppPreferences prefs = new AppPreferences(activity);
        prefs.setUserId(user.id);
        prefs.setUserPassword(user.password);
        prefs.saveRegistration(true, user.name, user.mobile, user.email);
        prefs.setLoggedIn(true);
    }

    /** The text of one view of the row at this position of a list. */
    public static TextView rowView(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return (TextView) list.getLayoutManager().findViewByPosition(position).findViewById(id);
    }
}
