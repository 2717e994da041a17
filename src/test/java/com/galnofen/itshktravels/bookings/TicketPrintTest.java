/*
 * Checks that TicketPrintActivity, started without an intent, loads the ticket URL saved in
 * AppPreferences. Finishing a payment-cancel page must then show the cancelled message, with a
 * button that returns to NavigationDrawerActivity.
 */
package com.galnofen.itshktravels.bookings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import app.database.AppPreferences;
import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;
import com.galnofen.itshktravels.activity.NavigationDrawerActivity;
import com.galnofen.itshktravels.activity.TicketPrintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TicketPrintTest {

    @Test
    public void aCancelledTransactionPageShowsTheCancelledMessageAndGoesHome() {
        String cancelPage = TestSupport.server().base() + "/Payment/Cancel.aspx?order=1";
        // Saved before the screen is built, since the screen takes its URL from preferences.
        new AppPreferences(Robolectric.buildActivity(Activity.class).get()).setTicket(cancelPage);
        TicketPrintActivity screen = Robolectric.buildActivity(TicketPrintActivity.class).setup().get();
        WebView page = screen.findViewById(ViewIds.WEB_VIEW);
        assertEquals(cancelPage, shadowOf(page).getLastLoadedUrl());
        // Robolectric's WebView does not load pages, so the page-finished callback is invoked by
        // hand with the cancel URL.
        shadowOf(page).getWebViewClient().onPageFinished(page, cancelPage);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(StringIds.CANCELLED_MESSAGE),
                ((TextView) dialog.findViewById(ViewIds.DIALOG_MESSAGE)).getText().toString());
        dialog.findViewById(ViewIds.DIALOG_PRIMARY_BUTTON).performClick();
        assertEquals(NavigationDrawerActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
