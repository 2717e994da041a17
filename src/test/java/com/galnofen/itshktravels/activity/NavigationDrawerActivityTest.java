/*
 * Drives the home screen with its navigation drawer, reached the way the app reaches it: the
 * splash screen runs first and its started intent builds home. Helpers close the promo, wait for
 * the source city list, click after delayed main-looper work has run, pick cities and dates, and
 * read the next started screen. Tests cover the promo and banner rotation, city lists from service
 * and cache, date and search checks, recent searches, drawer flags, the version check, login and
 * logout, and exit. Shared state lives in the stub server's store and in AppPreferences.
 */
package com.galnofen.itshktravels.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.database.AppPreferences;
import app.database.DatabaseHelper;
import app.model.RecentSearch;
import app.res.StringIds;
import app.res.ViewIds;

import com.galnofen.itshktravels.TestSupport;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Store;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerActivityTest {
    private Store store;

    @Before
    public void startServer() {
        // Edits made to this store's flags, cities, banners or version fields before a screen
        // opens shape what that screen receives.
        store = TestSupport.server().store();
    }

    /** The program's own way in: the splash screen saves the settings and banners, then opens home. */
    private NavigationDrawerActivity openHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash screen starts home only after its own work finishes, so the test waits for a
        // started intent before taking it.
        TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return openHome(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The promo is closed first so it cannot cover later clicks or be returned by a later
     * getLatestDialog call. The wait on the source adapter means the cities have loaded.
     */
    private static NavigationDrawerActivity openHome(Intent intent) {
        NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class, intent).setup().get();
        Dialog promo = ShadowDialog.getLatestDialog();
        if (promo != null && promo.isShowing()) {
            promo.findViewById(ViewIds.ibCloseDialog).performClick();
        }
        TestSupport.await(() -> ((AutoCompleteTextView) home.findViewById(ViewIds.etSource)).getAdapter() != null);
        return home;
    }

    private static void click(Activity activity, int id) {
        // Two seconds of main-looper time pass before each click, so tasks posted with a delay by
        // earlier steps have already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(id).performClick();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call reports the screen started
        // since the last call, or null if none was.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void pickCities(NavigationDrawerActivity home, String source, String destination) {
        AutoCompleteTextView from = home.findViewById(ViewIds.etSource);
        AutoCompleteTextView to = home.findViewById(ViewIds.etDestination);
        // Typing a source is expected to load its destinations. The wait wants more than one
        // entry, so a list holding a single entry does not count as loaded.
        from.setText(source);
        TestSupport.await(() -> to.getAdapter() != null && to.getAdapter().getCount() > 1);
        to.setText(destination);
        // Setting the destination may leave a date picker as the latest dialog; it is dismissed so
        // it does not show up in later dialog checks.
        if (ShadowDialog.getLatestDialog() instanceof DatePickerDialog) {
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    /**
     * Resolves a string id against the home screen, giving the text an expected toast must carry.
     */
    private static String toast(NavigationDrawerActivity home, int id) {
        return home.getString(id);
    }

    @Test
    public void homeShowsThePromoOnceAndRotatesTheBanners() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Built directly rather than through openHome so the promo is still showing when it is
        // checked.
        NavigationDrawerActivity home = Robolectric.buildActivity(NavigationDrawerActivity.class, intent).setup().get();

        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        promo.findViewById(ViewIds.ibCloseDialog).performClick();
        assertFalse(promo.isShowing());
        // Closing the promo sets the discount flag in preferences, and the next home screen below
        // must then show no promo.
        assertTrue(new AppPreferences(home).isDiscount());

        Object first = home.findViewById(ViewIds.ivBanner).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Advancing by the fifth banner's duration lets the rotation move on, so the image view's
        // Glide target tag must be a different object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(store.banners.get(4).durationSeconds));
        Object second = home.findViewById(ViewIds.ivBanner).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        assertNotNull(first);
        assertTrue(first != second);

        // Resetting the dialog record means any dialog found next comes from the new screen. It
        // must be absent or lack the promo's close button.
        ShadowDialog.reset();
        Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again == null || again.findViewById(ViewIds.ibCloseDialog) == null);
    }

    @Test
    public void promoStopsRotatingWhenTheScreenIsDestroyed() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TestSupport.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<NavigationDrawerActivity> controller =
                Robolectric.buildActivity(NavigationDrawerActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        // After destroy the looper runs past the first banner's duration. The test has no
        // assertion and passes only if no step of the rotation throws against the destroyed
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(store.banners.get(0).durationSeconds + 1));
    }

    @Test
    public void citiesLoadFromTheServiceThenFromTheCache() {
        NavigationDrawerActivity home = openHome();
        // The adapter holds one more entry than the service sends cities.
        assertEquals(store.cities.size() + 1,
                ((AutoCompleteTextView) home.findViewById(ViewIds.etSource)).getAdapter().getCount());

        // With the service answering no cities, the second screen's six entries must come from
        // what the first load stored.
        store.cities.clear();
        NavigationDrawerActivity again = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        assertEquals(6, ((AutoCompleteTextView) again.findViewById(ViewIds.etSource)).getAdapter().getCount());
    }

    @Test
    public void sourcePicksDestinationsRefusesTheSameCityAndSwaps() {
        NavigationDrawerActivity home = openHome();
        AutoCompleteTextView from = home.findViewById(ViewIds.etSource);
        AutoCompleteTextView to = home.findViewById(ViewIds.etDestination);
        pickCities(home, "Mumbai", "Pune");
        click(home, ViewIds.ivSwap);
        // The wait allows for a swap that sets the text from a posted task.
        TestSupport.await(() -> "Mumbai".equals(to.getText().toString()));
        assertEquals("Pune", from.getText().toString());

        // Setting the source to the destination's city may start a destination load. The wait lets
        // any progress dialog close before the search is tried.
        from.setText("Mumbai");
        TestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        click(home, ViewIds.btnSearchTrain);
        assertEquals(toast(home, StringIds.mSAME_SOURCE_DESTINATION), ShadowToast.getTextOfLatestToast());
        // A refused search must start no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Converts a day offset to a calendar date. Calendar.add rolls into the next month or year, so
     * five days after the 29th of a 30-day month is the 4th of the next.
     */
    private static void pickDate(NavigationDrawerActivity home, int band, int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        pickDate(home, band, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static void pickDate(NavigationDrawerActivity home, int band, int year, int month, int dayOfMonth) {
        click(home, band);
        // Idling lets the clicked band show its picker before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment tagged "Date Picker" is the date listener, so calling onDateSet on it runs
        // the screen's own date handling without pressing the dialog's buttons. The month is
        // zero-based, as Calendar gives it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePickerDialog.OnDateSetListener) home.getFragmentManager().findFragmentByTag("Date Picker"))
                .onDateSet(picker.getDatePicker(), year, month, dayOfMonth);
        picker.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dateText(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Builds the text the screen shows and saves: two-digit day and month and four-digit year,
        // joined by dashes.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(day.getTime());
    }

    @Test
    public void datePickersRefuseAReturnBeforeTheDepartureAndAPastDay() {
        NavigationDrawerActivity home = openHome();
        TextView returnDate = home.findViewById(ViewIds.tvDateReturn);
        // A departure five days out is accepted and shown as the onward date.
        pickDate(home, ViewIds.llDepartDate, 5);
        assertEquals(dateText(5), ((TextView) home.findViewById(ViewIds.tvDateOnward)).getText().toString());

        // A return two days out falls before that departure, so it is refused and the return field
        // stays empty.
        pickDate(home, ViewIds.cvReturnBand, 2);
        assertEquals(toast(home, StringIds.mSELECT_PROPER_RETURN_DATE), ShadowToast.getTextOfLatestToast());
        assertEquals("", returnDate.getText().toString());
        // The picker's minimum date keeps out earlier months; the code refuses an earlier day of this
        // month (day 0 on the 1st).
        Calendar today = Calendar.getInstance();
        pickDate(home, ViewIds.cvReturnBand, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH) - 1);
        assertEquals(toast(home, StringIds.mSELECT_FUTURE_DATE), ShadowToast.getTextOfLatestToast());
        assertEquals("", returnDate.getText().toString());

        // Seven days out is after the departure, so the search that follows saves a return trip
        // with that date.
        pickDate(home, ViewIds.cvReturnBand, 7);
        pickCities(home, "Mumbai", "Pune");
        click(home, ViewIds.btnSearchTrain);
        assertEquals(AvailableRoutesActivity.class.getName(), started(home));
        AppPreferences preferences = new AppPreferences(home);
        assertEquals(1, preferences.getReturnTrip());
        assertEquals(dateText(7), preferences.getReturnJourneyDate());
    }

    @Test
    public void searchValidatesThenSavesTheTripAndOpensTheRoutes() {
        NavigationDrawerActivity home = openHome();
        // With no cities picked the check fails on the source; with only a source it fails on the
        // destination.
        click(home, ViewIds.btnSearchTrain);
        assertEquals(toast(home, StringIds.mSELECT_SOURCE), ShadowToast.getTextOfLatestToast());
        pickCities(home, "Mumbai", "");
        click(home, ViewIds.btnSearchTrain);
        assertEquals(toast(home, StringIds.mEMPTY_DESTINATION), ShadowToast.getTextOfLatestToast());

        pickCities(home, "Mumbai", "Pune");
        // No date was picked, so the saved onward date is tomorrow and the return-trip flag is 0.
        click(home, ViewIds.btnNext);
        assertEquals(AvailableRoutesActivity.class.getName(), started(home));
        AppPreferences preferences = new AppPreferences(home);
        assertEquals("Mumbai", preferences.getFromCityName());
        assertEquals("Pune", preferences.getToCityName());
        assertEquals(dateText(1), preferences.getOnwardJourneyDate());
        assertEquals(0, preferences.getReturnTrip());
    }

    @Test
    public void aRecentSearchFillsTheHomeScreen() {
        NavigationDrawerActivity home = openHome();
        RecentSearch search = new RecentSearch();
        search.fromCityId = "1";
        search.fromCityName = "Mumbai";
        search.toCityId = "2";
        search.toCityName = "Pune";
        search.journeyDate = "20-12-2026";
        // The saved search becomes the first row of the recent list screen.
        new DatabaseHelper(home).saveRecentSearch(search);

        click(home, ViewIds.tvRecentList);
        Intent list = shadowOf(home).getNextStartedActivity();
        Activity_RecentSearchList recent = Robolectric.buildActivity(Activity_RecentSearchList.class, list).setup().get();
        ListView rows = recent.findViewById(ViewIds.recentSearchList);
        // The row view comes from the adapter and is clicked directly, so the row's own click
        // listener must send the intent that refills home's city fields.
        rows.getAdapter().getView(0, null, rows).performClick();
        Intent back = shadowOf(recent).getNextStartedActivity();
        NavigationDrawerActivity filled = Robolectric.buildActivity(NavigationDrawerActivity.class, back).setup().get();
        assertEquals("Mumbai", ((TextView) filled.findViewById(ViewIds.etSource)).getText().toString());
        assertEquals("Pune", ((TextView) filled.findViewById(ViewIds.etDestination)).getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreensOrTheDisabledNotice() {
        // The (^|,) group keeps "14:1" from matching. "3:1,4:1,14:1" becomes "3:1,4:0,14:1", since
        // $1 puts back the comma or empty start that was matched.
        store.activityFlags = store.activityFlags.replaceAll("(^|,)4:1", "$14:0");
        NavigationDrawerActivity home = openHome();
        // Items and expected screens are paired by index. With flag 4 at 0, the last item is
        // expected to open DisabledActivity.
        int[] items = {ViewIds.llBookings, ViewIds.llGallery, ViewIds.llFeedback, ViewIds.llContact,
                ViewIds.llAbout, ViewIds.llTermsCondition, ViewIds.llCancellation};
        Class<?>[] screens = {MyBookingActivity.class, GalleryActivity.class, FeedbackActivity.class,
                Activity_ContactUs.class, AboutUsActivity.class, TermsConditionActivity.class, DisabledActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(home, items[i]);
            assertEquals(screens[i].getName(), started(home));
        }
        // Flag 10 is left as stored here, and the wallet item shows.
        assertEquals(View.VISIBLE, home.findViewById(ViewIds.llWallet).getVisibility());

        click(home, ViewIds.llShare);
        // Share must open a chooser, and Rate a URI holding the app's package name.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        click(home, ViewIds.llRate);
        assertTrue(shadowOf(home).getNextStartedActivity().getData().toString().contains(home.getPackageName()));
    }

    @Test
    public void walletItemHidesUnlessItsFlagIsOne() {
        // With flag 10 set to 0 the wallet item is GONE, not merely invisible.
        store.activityFlags = store.activityFlags.replace("10:1", "10:0");
        NavigationDrawerActivity home = openHome();
        assertEquals(View.GONE, home.findViewById(ViewIds.llWallet).getVisibility());
    }

    @Test
    public void updateButtonRunsTheVersionCheck() {
        NavigationDrawerActivity home = openHome();
        // With the store's default version fields the check reports the software as already up to
        // date.
        click(home, ViewIds.btnUpdate);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ViewIds.tvMessage) != null);
        assertEquals(home.getString(StringIds.DI_SOFTWARE_ALREADY_UPDATED),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.tvMessage)).getText().toString());

        // With version code 9 and download type 2 the check offers the update, and the dialog's
        // cancel button is GONE.
        store.versionCode = 9;
        store.downloadType = 2;
        // Reset so the wait below cannot pass on the first check's dialog.
        ShadowDialog.reset();
        click(home, ViewIds.btnUpdate);
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(ViewIds.btnCancel) != null);
        assertEquals(home.getString(StringIds.DI_SOFTWARE_UPDATE_AVAILABLE),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(ViewIds.tvMessage)).getText().toString());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(ViewIds.btnCancel).getVisibility());
    }

    @Test
    public void shortActivityListFromTheVersionCheckKeepsTheCodesItHas() {
        NavigationDrawerActivity home = openHome();
        // The reply lists only codes 1 to 3, so the third stored code becomes 0. The other sixteen
        // of the nineteen codes keep the 1 they had.
        store.activityFlags = "1:1,2:1,3:0";
        click(home, ViewIds.btnUpdate);
        TestSupport.await(() -> ShadowDialog.getLatestDialog().findViewById(ViewIds.tvMessage) != null);
        assertEquals("1,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1", new AppPreferences(home).getActivityCodes());
    }

    @Test
    public void destinationsArriveAfterTheScreenComesBack() {
        openHome();
        ActivityController<NavigationDrawerActivity> controller = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        AutoCompleteTextView to = controller.get().findViewById(ViewIds.etDestination);
        // The store's monitor is held while the source is typed and the screen stopped, so a
        // destination answer that synchronizes on the store comes after the stop.
        synchronized (store) {
            ((AutoCompleteTextView) controller.get().findViewById(ViewIds.etSource)).setText("Mumbai");
            controller.pause().stop();
        }
        controller.restart().start().resume();
        // After resuming, the loaded destinations must reach the adapter and the progress dialog
        // must be closed.
        TestSupport.await(() -> to.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(to.getAdapter().getCount() > 1);
    }

    @Test
    public void loginThenLogoutClearsTheSession() {
        NavigationDrawerActivity home = openHome();
        TextView auth = home.findViewById(ViewIds.btnAuth);
        assertEquals("Login", auth.getText().toString());
        click(home, ViewIds.btnAuth);
        assertEquals(LoginActivity.class.getName(), started(home));

        AppPreferences preferences = new AppPreferences(home);
        // Registration, user id and the logged-in flag are written straight to preferences, and a
        // new home screen reads them to show the email and phone.
        preferences.saveRegistration(true, "Asha", "9876543210", "asha@example.com");
        preferences.setUserId(1);
        preferences.setLoggedIn(true);
        NavigationDrawerActivity user = Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
        assertEquals("asha@example.com", ((TextView) user.findViewById(ViewIds.tvUserEmail)).getText().toString());
        assertEquals("9876543210", ((TextView) user.findViewById(ViewIds.tvUserPhone)).getText().toString());
        click(user, ViewIds.btnAuth);
        // Confirming the logout dialog must open LoginActivity and reset both the logged-in flag
        // and the user id.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.btnOK).performClick();
        assertEquals(LoginActivity.class.getName(), started(user));
        assertFalse(preferences.isLoggedIn());
        assertEquals(0, preferences.getUserId());
    }

    @Test
    public void exitAsksFirstAndBackClosesTheDrawerThenNeedsASecondPress() {
        NavigationDrawerActivity home = openHome();
        click(home, ViewIds.btnExit);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(app.R.string.exit_question),
                ((TextView) exit.findViewById(ViewIds.tvMessage)).getText().toString());
        // Cancel closes the exit question without finishing the screen.
        exit.findViewById(ViewIds.btnCancel).performClick();
        assertFalse(exit.isShowing());

        DrawerLayout drawer = home.findViewById(ViewIds.drawer_layout);
        // Opened without animation so the drawer is fully open at once.
        drawer.openDrawer(GravityCompat.START, false);
        home.onBackPressed();
        // The drawer closes with an animation. Idling and computeScroll advance it until the
        // drawer reports closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer closed, one back press must not finish the screen; a second press does.
        home.onBackPressed();
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
