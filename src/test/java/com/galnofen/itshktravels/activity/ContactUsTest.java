/*
 * Drives the contact screen under Robolectric, using the stub server's store. Each test opens the
 * screen and waits for the city spinner to get its adapter. It then checks the head office text,
 * the offices shown for a chosen city, and the city list taken from the cache when offline or when
 * the reply has no offices. The store is shared with the server, so tests edit or lock it to shape
 * the replies.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.galnofen.itshktravels.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.res.StringIds;
import app.res.ViewIds;
import stubs.Store;

/** Job 2: the offices show, picking a city shows its offices, and offline the cached cities fill the list. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {
    private Store store;

    @Before
    public void setUp() {
        // Each test takes the store from the running stub server, so changing it changes what the
        // server answers.
        store = TestSupport.server().store();
    }

    /**
     * The spinner gets its adapter only once the city reply is handled. After the wait the first
     * load has finished and its cities have been cached.
     */
    private static Activity_ContactUs openOnline() {
        Activity_ContactUs activity = Robolectric.buildActivity(Activity_ContactUs.class).setup().get();
        Spinner spinner = activity.findViewById(ViewIds.spinner_city);
        TestSupport.await(() -> spinner.getAdapter() != null);
        return activity;
    }

    /**
     * Reads every adapter entry through String.valueOf, so index 0 is the prompt entry and the
     * cities follow it.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void headOfficeShowsAndPickingACityShowsItsOffices() {
        Activity_ContactUs activity = openOnline();
        Spinner spinner = activity.findViewById(ViewIds.spinner_city);
        assertTrue(((TextView) activity.findViewById(ViewIds.txt_contact_details)).getText().toString()
                .contains("Head Office, Dadar"));
        assertEquals(activity.getString(StringIds.select_city), items(spinner).get(0));

        // Idling the main looper lets the selection listener run before the status text is read.
        spinner.setSelection(items(spinner).indexOf("Pune"));
        shadowOf(Looper.getMainLooper()).idle();
        String offices = ((TextView) activity.findViewById(ViewIds.txt_status)).getText().toString();
        assertTrue(offices, offices.contains("Swargate Booking Office") && offices.contains("Wakad Booking Office"));
        assertFalse(offices.contains("Borivali"));
    }

    @Test
    public void offlineTheCachedCitiesFillTheList() {
        // The first, online open fills the cache that the offline screen reads.
        openOnline();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the screen is expected to use the cached cities, which the
        // offline prompt at index 0 marks.
        shadowOf(manager).setActiveNetworkInfo(null);

        Activity_ContactUs activity = Robolectric.buildActivity(Activity_ContactUs.class).setup().get();
        List<String> items = items(activity.findViewById(ViewIds.spinner_city));
        assertEquals(activity.getString(StringIds.select_city_offline), items.get(0));
        assertTrue(items.toString(), items.containsAll(List.of("Mumbai", "Pune", "Nashik")));
    }

    @Test
    public void aReplyWithNoOfficesKeepsTheCachedCities() {
        openOnline();
        // The clear runs under the store's monitor so it cannot interleave with code that
        // synchronizes on the same store.
        synchronized (store) {
            store.offices.clear();
        }
        List<String> items = items(openOnline().findViewById(ViewIds.spinner_city));
        assertTrue(items.toString(), items.containsAll(List.of("Mumbai", "Pune", "Nashik")));
    }

    @Test
    public void officesLoadedWhileTheScreenWasStoppedShowWhenItComesBack() {
        ActivityController<Activity_ContactUs> controller;
        // The store's monitor is held across setup and stop, so a server answer that synchronizes
        // on the store cannot finish until the screen is stopped.
        synchronized (store) {
            controller = Robolectric.buildActivity(Activity_ContactUs.class).setup();
            controller.pause().stop();
        }
        controller.restart().start().resume();
        Spinner spinner = controller.get().findViewById(ViewIds.spinner_city);
        TestSupport.await(() -> spinner.getAdapter() != null);
        assertTrue(((TextView) controller.get().findViewById(ViewIds.txt_contact_details)).getText().toString()
                .contains("Head Office, Dadar"));
    }
}
