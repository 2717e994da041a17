/*
 * Maps each layout resource the code inflates to a constant under the name the callers use, so
 * callers never refer to R.layout directly. Each constant only copies an R.layout id, so renaming
 * a layout file means changing the reference here while callers keep their names. Several
 * constants point to the same layout, so editing that layout changes every screen that uses any of
 * its aliases. Naming styles are mixed because each constant keeps the spelling its callers use.
 */
package app.res;

import app.R;

/** The layout resources the code reads, each under the name the code uses. */
public final class LayoutIds {
    public static final int ACTIVITY_TICKET_PRINT = R.layout.activity_ticket_print;
    public static final int ACTIVITY_TRACK_MY_BUS = R.layout.activity_track_my_bus;
    public static final int DIALOG_ERROR = R.layout.dialog_error;
    public static final int DIALOG_LAYOUT = R.layout.dialog_layout;
    public static final int FEEDBACK_LAYOUT = R.layout.feedback_layout;
    public static final int G = R.layout.g;
    public static final int GALLERY_LAYOUT = R.layout.gallery_layout;
    /**
     * Same layout as spinner_dropdown_item below; the two names are interchangeable.
     */
    public static final int SPINNER_DROPDOWN_LAYOUT = R.layout.spinner_dropdown_item;
    /**
     * SPINNER_ITEM_LAYOUT, spinner_item and spinner_item_contact all point to the one spinner_item
     * layout.
     */
    public static final int SPINNER_ITEM_LAYOUT = R.layout.spinner_item;
    public static final int a_main1 = R.layout.a_main1;
    public static final int activityAboutUs = R.layout.activity_about_us;
    /**
     * Callers refer to these camel-case names as well as the snake-case ones below; both styles
     * map to snake-case layout files.
     */
    public static final int activityAvailableRoutes = R.layout.activity_available_routes;
    public static final int activityCancellation = R.layout.activity_cancellation;
    public static final int activityDroppingBoarding = R.layout.activity_dropping_boarding;
    public static final int activityExceptionHandler = R.layout.activity_exception_handler;
    public static final int activityLogin = R.layout.activity_login;
    public static final int activityRecentSearchList = R.layout.activity_recent_search_list;
    public static final int activity_confirm_cancel = R.layout.activity_confirm_cancel;
    public static final int activity_contact_us = R.layout.activity_contact_us;
    public static final int activity_disabled = R.layout.activity_disabled;
    public static final int activity_forgot_password = R.layout.activity_forgot_password;
    public static final int activity_internet_error = R.layout.activity_internet_error;
    public static final int activity_my_booking = R.layout.activity_my_booking;
    public static final int activity_pay_wallet = R.layout.activity_pay_wallet;
    public static final int activity_seat_arrangement = R.layout.activity_seat_arrangement;
    public static final int activity_wallet = R.layout.activity_wallet;
    /**
     * The city dropdown has its own layout, separate from the generic dropdown_item below.
     */
    public static final int cityDropdownItem = R.layout.city_dropdown_item;
    public static final int customTab = R.layout.custom_tab;
    public static final int dialog_confirm = R.layout.dialog_confirm;
    public static final int dialog_fare_details = R.layout.dialog_fare_details;
    public static final int dialog_login_prompt = R.layout.dialog_login_prompt;
    public static final int dialog_promo = R.layout.dialog_promo;
    public static final int dialog_seat_details = R.layout.dialog_seat_details;
    public static final int dialog_simple = R.layout.dialog_simple;
    /**
     * dropdown_item and normal_spinner are the same layout under two names.
     */
    public static final int dropdown_item = R.layout.dropdown_item;
    public static final int fragment_dropoff = R.layout.fragment_dropoff;
    public static final int fragment_pickup = R.layout.fragment_pickup;
    public static final int fragment_transaction_history = R.layout.fragment_transaction_history;
    public static final int fragment_wallet_recharge = R.layout.fragment_wallet_recharge;
    public static final int itemRoute = R.layout.item_route;
    public static final int messageDialog = R.layout.message_dialog;
    /**
     * Despite the name, this is the dropdown_item layout, not a spinner layout.
     */
    public static final int normal_spinner = R.layout.dropdown_item;
    public static final int payment_selection_v2 = R.layout.payment_selection_v2;
    public static final int registrationLayout = R.layout.registration_layout;
    public static final int spinner_dropdown_item = R.layout.spinner_dropdown_item;
    public static final int spinner_item = R.layout.spinner_item;
    /**
     * The contact screen's spinner shares the common spinner_item layout, so a change there also
     * shows on the other spinners.
     */
    public static final int spinner_item_contact = R.layout.spinner_item;
    public static final int splash_activity_main = R.layout.splash_activity_main;
    public static final int termscondition = R.layout.termscondition;
    public static final int upgrade = R.layout.upgrade;
    public static final int z = R.layout.z;
}
