/*
 * Runs the home screen of a travel booking app: a navigation drawer of menu entries, a journey
 * search form with source and destination autocomplete fields, departure and optional return date
 * pickers, and rotating banner images. onCreate must run first: it binds the views, reads feature
 * flags from saved preferences, and either shows a promo dialog or loads source cities. Web
 * requests run on WebServiceTask, which posts each XML response back to handleResponse keyed by a
 * request name. handleResponse hands the XML to a parse method that fills shared fields, then
 * stores the results through DatabaseHelper or AppPreferences. Choosing a source starts a
 * destination request; the search button validates the chosen ids, writes the journey to
 * preferences and opens the routes screen.
 */
package com.galnofen.itshktravels.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;

import app.database.AppPreferences;
import app.database.DatabaseHelper;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements OnClickListener so onCreate can register this one object on every drawer entry and
 * drawer button; onClick tells them apart by view id, or by reference for the terms and wallet
 * entries.
 */
public class NavigationDrawerActivity extends AppCompatActivity implements
		OnClickListener {

	/**
	 * Builds the XML request bodies passed as the second parameter of each WebServiceTask.
	 */
	private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
	/**
	 * Posts requests and parses responses; WebServiceTask reaches it through its weak reference to
	 * the activity, and every parse method calls its parseDocument.
	 */
	private final XmlApiClient webService = new XmlApiClient();
	/**
	 * Holds only the most recently started task. Each new request overwrites it, so onDestroy and
	 * stopBackgroundWork can cancel just the latest one.
	 */
	private WebServiceTask currentTask;

	private AutoCompleteTextView sourceInput, destinationInput;
	private Handler bannerHandler, splashHandler;
	private Runnable bannerRunnable, splashRunnable;
	private Button todayButton, tomorrowButton, updateButton, authButton,
			exitButton;
	private TextView recentSearchView, userNameView, userEmailView,
			userPhoneView, versionLabel;
	private LinearLayout homeMenu, bookingsMenu, cancellationMenu, galleryMenu,
			feedbackMenu, aboutMenu, contactMenu, shareMenu, rateMenu,
			termsMenu, extraMenu, walletMenu;
	private TextView departWeekdayView, departDayView, departMonthView,
			departYearView, returnWeekdayView, returnDayView, returnMonthView,
			returnYearView, departDateView, returnDateView, returnHintView;
	private ArrayAdapter sourceAdapter, destinationAdapter;
	private LinearLayout departDateLayout;
	private CardView returnDateCard;
	private ImageView swapImage, bannerImage;
	private ImageButton departDateButton, returnDateButton;

	/**
	 * First type-1 banner, or an empty item when there is none; onCreate uses its details to
	 * decide whether the promo dialog is shown.
	 */
	private app.model.ActivityItem firstSplash;

	/**
	 * Parallel to destinationNames: slot 0 holds id 0 for the placeholder label, and slot i+1
	 * holds the id of the i-th destination element in the response.
	 */
	private int[] destinationIds;

	/**
	 * Set by the destination spinner listener to the chosen position, or 0 for the placeholder.
	 */
	private int sourceIndex = 0;
	private int destinationIndex = 0;
	/**
	 * 1 from a swap click until the destination list of the new source arrives and a destination
	 * is restored or cleared; while it is 1, a matched destination does not open the date picker.
	 */
	private int swapPending = 0;

	/**
	 * sourceNames is read from cityStore; destinationNames is rebuilt by parseDestinations on each
	 * destination response.
	 */
	private String[] sourceNames, destinationNames;
	private String sourceName, destinationName;
	/**
	 * Source name before the last swap; handleResponse tries to put it back as the destination
	 * once the new list arrives.
	 */
	private String previousSourceName = "";
	private int sourceId, destinationId;
	private String returnDate;
	/**
	 * Created once in onCreate and filled by parseCities; nothing here clears it, so each parse
	 * appends to what earlier parses added.
	 */
	private List sourceCities;
	/**
	 * True for the two seconds after a first back press while the drawer is closed; a second press
	 * in that window leaves the screen.
	 */
	private boolean exitPending = false;
	/**
	 * activityParts comes from the server's comma-separated Activity text; featureFlags comes from
	 * the codes saved in preferences. Flag positions read here: 0 home, 2 bookings, 3
	 * cancellation, 4 search, 9 wallet, 10 return date, 14 about, 15 feedback, 16 contact.
	 */
	private String[] activityParts, featureFlags;
	/**
	 * Both ids are read from session.getUserId(); accountId goes into the version check request,
	 * userId into the sources, destinations and extra-settings requests.
	 */
	private int accountId = 0;
	private int userId;
	private String userName, userEmail, userPhone;
	private String departDay, departDate, departMonth, departWeekday,
			departYear, returnWeekday;
	private List promoSlides, bannerSlides;
	/**
	 * A value of 1 means the matching message (whatsNew or uploadingMessage) is shown in an alert
	 * when onCreate runs.
	 */
	private int displayFlag, uploadFlag;
	private String whatsNew, uploadingMessage;
	private String activityTitle = "SelectJourney Activity";

	/**
	 * Shared by selectToday, selectTomorrow and onCreate; dateFormat gives two-digit day,
	 * two-digit month and four-digit year joined by dashes, the same text the search button parses
	 * back.
	 */
	private Calendar calendar;
	private SimpleDateFormat weekdayFormat, dayFormat, monthFormat,
			yearFormat, dateFormat;

	private List extraSettings;

	private String apiStatus, statusMessage, appName, versionName;
	/**
	 * versionCode and downloadType come from the version response; installedVersionCode is the
	 * running app's package version, compared against versionCode.
	 */
	private int versionCode, downloadType, surcharge, installedVersionCode;
	private DrawerLayout drawer;

	private AppPreferences session;
	private Dialog activeDialog;

	private List splashSlides;
	/**
	 * splashCount and bannerCount are fixed when rotation starts; each index wraps to 0 when it
	 * reaches its count, so with three slides the order is 0, 1, 2, 0.
	 */
	private int splashCount = 0;
	private int splashIndex = 0;
	private int splashDelay = 0;
	private int bannerCount = 0;
	private int bannerIndex = 0;
	private int bannerDelay = 0;
	/**
	 * Shared by every loader; each new request replaces it, and handleResponse dismisses whichever
	 * one is current.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Two separate helpers: cityStore serves city names and ids, settingsStore serves banners and
	 * seat colours and is the one closed in onDestroy.
	 */
	private DatabaseHelper cityStore;
	private DatabaseHelper settingsStore;

	private String activityList = "";
	/**
	 * One shared debounce time for drawer entries, the recent-search link and the search button,
	 * so an accepted tap on any of them blocks taps on all of them for 1000 ms.
	 */
	private long lastClickTime = 0L;
	/**
	 * selectedDate is the moment onCreate ran and stays the base for the Today and Tomorrow
	 * buttons; departureDate and returnDateValue start as today with the time stripped.
	 */
	private Date selectedDate, departureDate, returnDateValue;
	private String activityListText = "";
	private Spinner sourceSpinner, destinationSpinner;

	/**
	 * Set by checkAppVersion: false for the silent startup check, which only stores the version
	 * values, and true for the Update button, which also shows a result dialog.
	 */
	private boolean showVersionDialog;

	/**
	 * Shown from onCreate only when the first type-1 banner has details and the discount flag is
	 * not yet set. The dialog cannot be cancelled, so the close button is the only way out;
	 * closing it stops the rotation and starts source loading if needed.
	 */
	private void showSplashDialog() {
		final Dialog splashDialog = new Dialog(this);
		splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		splashDialog.setContentView(LayoutIds.dialog_promo);
		splashDialog.setCancelable(false);

		splashDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		ImageView promoImage = (ImageView) splashDialog
				.findViewById(ViewIds.ivFullBanner);
		ImageButton closeBtn = (ImageButton) splashDialog
				.findViewById(ViewIds.ibCloseDialog);

		splashSlides = new ArrayList();
		promoSlides = new ArrayList();

		// Reads the type-1 banners afresh for the rotation and the type-2 banners into
		// promoSlides; the empty lists created just above are replaced.
		splashSlides = settingsStore.getBannersType1();
		promoSlides = settingsStore.getBannersType2();

		// With a null or empty list no rotation starts and the dialog shows only what its layout
		// holds.
		if (splashSlides != null && splashSlides.size() > 0) {
			try {

				splashCount = splashSlides.size();
				splashIndex = 0;
				splashHandler = new Handler();
				// Rotates the promo images, each shown for its own delay
				splashRunnable = new Runnable() {
					@Override
					public void run() {

						// duration is a count of seconds. An empty value means 15 seconds, and
						// "10" gives 10000 ms before the next image.
						if (((app.model.ActivityItem) splashSlides
								.get(splashIndex)).duration == null
								|| ((app.model.ActivityItem) splashSlides
								.get(splashIndex)).duration.length() <= 0)
							splashDelay = 15 * 1000;
						else
							splashDelay = Integer
									.parseInt(((app.model.ActivityItem) splashSlides
											.get(splashIndex)).duration) * 1000;

						// The isFinishing check keeps Glide from loading into a finishing
						// activity, while the index still advances and the runnable still
						// reschedules itself.
						if (!isFinishing())
							com.bumptech.glide.Glide
									.with(NavigationDrawerActivity.this)
									.load(
											((app.model.ActivityItem) splashSlides
													.get(splashIndex)).details)
									.into(promoImage);

						splashIndex++;

						if (splashCount == splashIndex)
							splashIndex = 0;

						// The runnable reposts itself, so rotation goes on until removeCallbacks
						// is called by the close button or onDestroy.
						splashHandler.postDelayed(this, splashDelay);
					}
				};

				// The first image is shown at once on this thread instead of after a delay. Only
				// this direct run is inside the try; runs posted later by the handler are not.
				splashRunnable.run();

			} catch (Exception e) {

			}
		}

		// Stops the rotation, marks the discount as seen and starts loading sources when none are
		// stored locally.
		closeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				splashDialog.dismiss();
				// Nulling the handler makes the check in onDestroy skip it after the dialog is
				// closed.
				if (splashHandler != null) {
					try {
						splashHandler.removeCallbacks(splashRunnable);
						splashHandler = null;
					} catch (Exception e) {

						splashHandler = null;

					}
				}

				if (splashRunnable != null)
					splashRunnable = null;

				// Once this flag is set, onCreate skips the promo dialog on later launches and
				// goes straight to source loading.
				session.setDiscount(true);

				sourceNames = cityStore.getSourceCityNames();

				// One name or fewer counts as not loaded and starts a fetch; a null array starts
				// no fetch.
				if (sourceNames != null && sourceNames.length <= 1) {

					try {
						progressDialog = new ProgressDialog(
								NavigationDrawerActivity.this);
						progressDialog.setIndeterminate(true);
						progressDialog
								.setMessage(getString(StringIds.DI_LOADING_SOURCES));
						progressDialog.setCancelable(false);
						progressDialog.show();
					} catch (Exception ex) {

					}

					// Tracked as currentTask; the response comes back through handleResponse under
					// the same request name.
					currentTask = new WebServiceTask("GetSources_B2CV2",
							NavigationDrawerActivity.this);
					currentTask
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[]{
											"GetSources_B2CV2",
											requestBuilder
													.buildSourcesB2C(userId)});
				}

			}
		});

		// Shown last, after rotation and the close listener are in place.
		splashDialog.show();
	}

	/**
	 * Called from both onPause and onStop, so it often runs twice; the second call finds the
	 * banner handler already null and does nothing for it. Banner rotation is started only in
	 * onCreate.
	 */
	private void stopBackgroundWork() {
		if (bannerHandler != null) {
			try {
				bannerHandler.removeCallbacks(bannerRunnable);
				bannerHandler = null;
			} catch (Exception e) {
				bannerHandler = null;
			}
		}
		if (bannerRunnable != null) {
			bannerRunnable = null;
		}

		// After cancel, AsyncTask never calls onPostExecute, so the tracked task is cancelled only
		// when the screen is finishing; a screen that is only hidden gets its response on return.
		if (isFinishing() && currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	/**
	 * Clears the selected state on seven drawer entries and selects the given one; share, rate,
	 * terms, extra and wallet are left as they are.
	 */
	private void selectMenu(LinearLayout selected) {
		homeMenu.setSelected(false);
		bookingsMenu.setSelected(false);
		cancellationMenu.setSelected(false);
		feedbackMenu.setSelected(false);
		aboutMenu.setSelected(false);
		contactMenu.setSelected(false);
		galleryMenu.setSelected(false);
		selected.setSelected(true);
	}

	// Runs a web service call and hands the response back to the activity, if it still exists
	private static class WebServiceTask extends AsyncTask {
		/**
		 * Key that handleResponse switches on; at every call site it equals params[0], the action
		 * name sent to the service.
		 */
		final String requestType;
		/**
		 * A weak reference, so a pending request does not keep a closed activity in memory.
		 */
		private final WeakReference activityRef;

		public WebServiceTask(String requestType, NavigationDrawerActivity activity) {
			this.requestType = requestType;
			activityRef = new WeakReference(activity);
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// params[0] is the action name and params[1] the request body built by requestBuilder.
			return requestInBackground((String[]) objects);
		}

		protected String requestInBackground(String... params) {
			// When the activity is already gone, no request is sent and the result is an empty
			// string.
			if (activityRef.get() != null) {
				return ((NavigationDrawerActivity) activityRef.get()).webService.postRequest(params[0], params[1]);
			}
			return "";
		}

		@Override
		protected void onPostExecute(Object object) {
			// onPostExecute runs on the main thread, which lets handleResponse touch views and
			// dialogs.
			deliverResult((String) object);
		}

		protected void deliverResult(String result) {
			NavigationDrawerActivity activity = (NavigationDrawerActivity) activityRef.get();
			// Drops the result when the activity has been collected.
			if (activity == null) {
				return;
			}
			activity.handleResponse(requestType, result);
		}
	}

	/**
	 * Handles each response on the main thread by request name: GetSources_B2CV2,
	 * GetDestinationsBasedOnSource, GetApplicationExtraSettings or ApplicationVersionCheck. Any
	 * other name is ignored. An empty or null result for any request dismisses the progress dialog
	 * and opens InternetErrorActivity, passing this screen's name as the caller extra.
	 */
	private void handleResponse(String soapAction, String result) {
		if (TextUtils.isEmpty(result)) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception ex) {

			}

			if (!isFinishing()) {
				Intent i = new Intent(this, InternetErrorActivity.class);
				i.putExtra("caller", "NavigationDrawerActivity");
				startActivity(i);
			}

		} else if (soapAction
				.equals("GetSources_B2CV2")) {

			try {

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			} catch (Exception ex) {

			}

			try {

				// parseCities appends to sourceCities; the list is saved and the names are read
				// back from cityStore, so the adapter shows what the store returns rather than the
				// raw response.
				parseCities(result, "ITSSources");

				cityStore.saveSourceCities(sourceCities);

				sourceNames = cityStore.getSourceCityNames();

				// The dropdown_item layout is used here; the other adapters in this class use
				// normal_spinner.
				sourceAdapter = new ArrayAdapter(getApplicationContext(),
						LayoutIds.dropdown_item, sourceNames);
				sourceInput.setAdapter(sourceAdapter);

			} catch (Exception e) {

			}
		} else if (soapAction
				.equals("GetDestinationsBasedOnSource")) {

			try {

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			} catch (Exception ex) {

			}

			try {

				// parseDestinations replaces destinationNames and destinationIds wholesale, so the
				// adapter below and the text watcher see the new source's list.
				parseDestinations(result, "ITSDestinations");

				destinationAdapter = new ArrayAdapter(getApplicationContext(),
						LayoutIds.dropdown_item, destinationNames);
				destinationInput.setAdapter(destinationAdapter);

				// Moving focus here prompts the user to pick a destination next.
				destinationInput.requestFocus();

				// This runs only after a swap. The destination list now belongs to the new source.
				// The previous source becomes the destination only if that list contains it;
				// otherwise the destination is cleared, destinationId goes back to 0 and the swap
				// is over.
				if (swapPending == 1) {

					if (Arrays.asList(destinationNames).contains(
							previousSourceName)) {

						// This setText runs the destination text watcher at once: it finds the
						// name, sets destinationName and destinationId, and, because swapPending
						// is 1, resets it to 0 instead of opening the date picker. The two lines
						// after it set the same values again from the text.
						destinationInput.setText(previousSourceName);

						destinationName = destinationInput.getText()
								.toString();
						// The name's position in destinationNames is also its slot in
						// destinationIds, because parseDestinations fills both arrays at the same
						// index.
						destinationId = destinationIds[Arrays.asList(destinationNames)
								.indexOf(destinationName)];

					} else {
						destinationInput.setText("");

						destinationName = "";
						destinationId = 0;
						swapPending = 0;
					}

				}

			} catch (Exception ex) {

			}
		} else if (soapAction
				.equals("GetApplicationExtraSettings")) {

			// Fills extraSettings, which onCreate found empty, with one seat-colour entry per
			// element and saves them; this request shows no progress dialog.
			parseExtraSettings(result, "IB2C_SeatLayoutColor");

			settingsStore.saveSeatLayoutColors(extraSettings);

		} else if (soapAction
				.equals("ApplicationVersionCheck")) {

			// parseAppVersion fills the version and activity fields; parseStatus reads Status and
			// StatusMessage from each StatusMessage element into apiStatus and statusMessage.
			parseAppVersion(result, "ApplicationVersion");

			parseStatus(result, "StatusMessage");

			try {

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			} catch (Exception e) {

			}

			// Stores the server's version code in both version arguments together with the
			// download type, then the display, upload and surcharge settings used by later
			// launches.
			session.saveVersionAndDownloadType(versionCode, versionCode,
					downloadType);
			session.saveUploadStatus(displayFlag, whatsNew, uploadFlag,
					uploadingMessage, String.valueOf(surcharge));

			if (activityList != null && activityList.trim().length() > 1) {

				// A shorter list is padded with nulls; saving a null removes that code, so it
				// reads back as its default.
				activityParts = Arrays.copyOf(activityParts, Math.max(activityParts.length, 19));
				// The 19 codes are saved by position. featureFlags for this instance is not
				// refreshed, so new codes take effect the next time onCreate reads them.
				session.saveActivityPreferences(activityParts[0],
						activityParts[1], activityParts[2],
						activityParts[3], activityParts[4],
						activityParts[5], activityParts[6],
						activityParts[7], activityParts[8],
						activityParts[9],
						activityParts[10], activityParts[11],
						activityParts[12], activityParts[13],
						activityParts[14],
						activityParts[15], activityParts[16],
						activityParts[17], activityParts[18]);

			}

			// The silent startup check stops here, after saving; only the Update button gets a
			// dialog.
			if (!showVersionDialog) {
				return;
			}

			// A newer server version picks a dialog by downloadType: 0 shows the plain OK message,
			// 1 offers the app store with a Later button, and 2 offers the store with no cancel
			// button on a dialog that cannot be cancelled. Other values show nothing. For example,
			// installed 12 and server 14 with type 2 leaves only the store button.
			if (installedVersionCode < versionCode) {

				if (downloadType == 0) {

					activeDialog = new Dialog(this);
					activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					activeDialog.setContentView(LayoutIds.dialog_simple);
					activeDialog.setCancelable(false);

					TextView text = (TextView) activeDialog
							.findViewById(ViewIds.tvMessage);
					text.setText(getResources().getString(StringIds.DI_SOFTWARE_ALREADY_UPDATED));

					Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
					dialogButton.setText(getResources().getString(StringIds.mOK));

					Button cancelButton = (Button) activeDialog
							.findViewById(ViewIds.btnCancel);
					cancelButton.setVisibility(View.GONE);

					dialogButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							activeDialog.cancel();
						}
					});

					activeDialog.show();
				}

				if (downloadType == 1) {

					activeDialog = new Dialog(this);
					activeDialog.setTitle(getResources().getString(StringIds.DI_UPDATE_AVAILABLE));
					activeDialog.setContentView(LayoutIds.dialog_simple);
					activeDialog.setCancelable(false);

					TextView text = (TextView) activeDialog
							.findViewById(ViewIds.tvMessage);
					text.setText(getResources().getString(StringIds.DI_SOFTWARE_UPDATE_AVAILABLE));

					Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
					dialogButton.setText(getResources().getString(StringIds.DI_UPDATE_FROM_PLAYSTORE));

					Button cancelButton = (Button) activeDialog
							.findViewById(ViewIds.btnCancel);
					cancelButton.setText(getResources().getString(StringIds.mLATER));

					dialogButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							activeDialog.cancel();

							final String appPackageName = "com.galnofen.itshktravels";

							try {

								// Tries the store app's link first; when no app handles it,
								// ActivityNotFoundException leads to the web page instead. The
								// screen finishes in both cases.
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.galnofen.itshktravels")));

								finish();

							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ appPackageName)));

								finish();
							}

						}
					});

					cancelButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							activeDialog.cancel();
						}
					});

					activeDialog.show();
				}

				if (downloadType == 2) {

					activeDialog = new Dialog(this);
					activeDialog.setTitle(getResources().getString(StringIds.DI_UPDATE_AVAILABLE));
					activeDialog.setContentView(LayoutIds.dialog_simple);
					activeDialog.setCancelable(false);

					TextView text = (TextView) activeDialog
							.findViewById(ViewIds.tvMessage);
					text.setText(getResources().getString(StringIds.DI_SOFTWARE_UPDATE_AVAILABLE));

					Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
					dialogButton.setText(getResources().getString(StringIds.DI_UPDATE_FROM_PLAYSTORE));

					Button cancelButton = (Button) activeDialog
							.findViewById(ViewIds.btnCancel);
					cancelButton.setVisibility(View.GONE);

					dialogButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							activeDialog.cancel();

							final String appPackageName = "com.galnofen.itshktravels";

							try {

								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.galnofen.itshktravels")));

								finish();

							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id="
												+ appPackageName)));

								finish();
							}

						}
					});

					activeDialog.show();
				}

			} else {

				activeDialog = new Dialog(this);
				activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				activeDialog.setContentView(LayoutIds.dialog_simple);
				activeDialog.setCancelable(false);

				TextView text = (TextView) activeDialog
						.findViewById(ViewIds.tvMessage);
				text.setText(getResources().getString(StringIds.DI_SOFTWARE_ALREADY_UPDATED));

				Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
				dialogButton.setText(getResources().getString(StringIds.mOK));

				Button cancelButton = (Button) activeDialog
						.findViewById(ViewIds.btnCancel);
				cancelButton.setVisibility(View.GONE);

				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activeDialog.cancel();
					}
				});

				activeDialog.show();

			}

		}
	}

	/**
	 * Appends a CityItem to sourceCities for each element named tagName that has a positive
	 * CM_CityID and a non-empty CM_CityName. A missing child makes item(0) null, so getTextContent
	 * throws inside its try and that field keeps its default. Duplicates are not checked, so the
	 * same city from two responses is added twice.
	 */
	public void parseCities(String xml, String tagName) {

		String textPayload = null;

		Element itemElement;
		int itemIndex;

		// A null document, or one without matching elements, adds nothing.
		Document document = webService.parseDocument(xml);
		NodeList nodes = null;
		if (document != null) {
			nodes = document.getElementsByTagName(tagName);
		}

		if (nodes != null && nodes.getLength() > 0) {
			// The last pass, at an index equal to the length, gets null from item() and is skipped
			// by the null check.
			for (itemIndex = 0; itemIndex <= nodes.getLength(); itemIndex++) {
				itemElement = (Element) nodes.item(itemIndex);

				app.model.CityItem item = new app.model.CityItem();

				if (itemElement != null) {

					try {
						textPayload = itemElement
								.getElementsByTagName("CM_CityID").item(0)
								.getTextContent();
						// A non-numeric id throws NumberFormatException here and leaves the
						// default, which then fails the positive-id test below.
						item.id = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("CM_CityName").item(0)
								.getTextContent();
						item.name = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("CM_OrderBy").item(0)
								.getTextContent();
						item.orderBy = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {

						if (item.id > 0 && item.name != null
								&& item.name.length() > 0)
							sourceCities.add(item);
					} catch (Exception e) {

					}

				}

			}
		}

	}

	/**
	 * Builds one seat-colour entry per element from its id, Available, Booked, Ladies and Selected
	 * children and appends it to extraSettings. Unlike parseCities, every element is added even
	 * when some or all of its fields are missing.
	 */
	public void parseExtraSettings(String xml, String tagName) {

		String textPayload = null;

		Element itemElement;
		int itemIndex;

		Document document = webService.parseDocument(xml);
		NodeList nodes = null;
		if (document != null) {
			nodes = document.getElementsByTagName(tagName);
		}

		if (nodes != null && nodes.getLength() > 0) {
			for (itemIndex = 0; itemIndex <= nodes.getLength(); itemIndex++) {
				itemElement = (Element) nodes.item(itemIndex);

				if (itemElement != null) {

					app.model.SeatColors item = new app.model.SeatColors();

					try {
						textPayload = itemElement.getElementsByTagName("id")
								.item(0).getTextContent();

						// A non-numeric id leaves the default id; the colour strings are still
						// read.
						item.id = Integer.parseInt(textPayload);

					} catch (Exception ex) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("Available").item(0)
								.getTextContent();

						item.available = textPayload;

					} catch (Exception ex) {

					}

					try {
						textPayload = itemElement.getElementsByTagName("Booked")
								.item(0).getTextContent();

						item.booked = textPayload;

					} catch (Exception ex) {

					}

					try {
						textPayload = itemElement.getElementsByTagName("Ladies")
								.item(0).getTextContent();

						item.ladies = textPayload;

					} catch (Exception ex) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("Selected").item(0)
								.getTextContent();

						item.selected = textPayload;

					} catch (Exception ex) {

					}

					extraSettings.add(item);

				}

			}
		}

	}

	/**
	 * Rebuilds destinationIds and destinationNames from the response. Both arrays are one longer
	 * than the element count, with slot 0 holding the placeholder label and id 0; for three
	 * destinations they get four slots, filled at 1, 2 and 3.
	 */
	public void parseDestinations(String xml, String tagName) {

		String textPayload = null;

		Element itemElement;
		int itemIndex;

		Document document = webService.parseDocument(xml);
		NodeList nodes = null;
		if (document != null) {
			nodes = document.getElementsByTagName(tagName);
		}

		if (nodes != null && nodes.getLength() > 0) {

			destinationIds = new int[nodes.getLength() + 1];
			destinationNames = new String[nodes.getLength() + 1];

			destinationIds[0] = 0;
			// The placeholder sits at index 0 so the spinner listener can treat position 0 as no
			// selection.
			destinationNames[0] = getString(StringIds.FROM_CITY);

			for (itemIndex = 0; itemIndex <= nodes.getLength(); itemIndex++) {
				itemElement = (Element) nodes.item(itemIndex);

				app.model.CityItem item = new app.model.CityItem();

				if (itemElement != null) {

					try {
						textPayload = itemElement
								.getElementsByTagName("CM_CityID").item(0)
								.getTextContent();
						// Element i goes to slot i+1; a missing or non-numeric id leaves the slot
						// at 0, which the search button rejects as no destination.
						destinationIds[itemIndex + 1] = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("CM_CityName").item(0)
								.getTextContent();
						destinationNames[itemIndex + 1] = textPayload;
					} catch (Exception e) {

					}

					try {

						// The item here gets no fields set from the XML, so it is added only if
						// CityItem's own defaults pass this test.
						if (item.id > 0 && item.name != null
								&& item.name.length() > 0)
							sourceCities.add(item);
					} catch (Exception e) {

					}

				}

			}
		} else {

			// With no document or no elements, only the placeholder remains.
			destinationIds = new int[1];
			destinationNames = new String[1];
			destinationIds[0] = 0;
			destinationNames[0] = getString(StringIds.FROM_CITY);

		}

	}

	/**
	 * Copies Status and StatusMessage into apiStatus and statusMessage; with several matching
	 * elements, the last one that has a field wins.
	 */
	public void parseStatus(String xml, String tagName) {

		String textPayload = null;

		Element itemElement;
		int itemIndex;

		Document document = webService.parseDocument(xml);
		NodeList nodes = null;
		if (document != null) {
			nodes = document.getElementsByTagName(tagName);
		}

		if (nodes != null && nodes.getLength() > 0) {
			for (itemIndex = 0; itemIndex <= nodes.getLength(); itemIndex++) {
				itemElement = (Element) nodes.item(itemIndex);

				if (itemElement != null) {

					try {
						textPayload = itemElement
								.getElementsByTagName("Status").item(0)
								.getTextContent();
						apiStatus = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("StatusMessage").item(0)
								.getTextContent();
						statusMessage = textPayload;
					} catch (Exception e) {

					}

				}

			}
		}

	}

	/**
	 * Copies version, download type, messages, flags and the activity code list from each
	 * ApplicationVersion element into fields. A missing or non-numeric value leaves the field as
	 * it was before the call, and with several elements later ones override earlier ones.
	 */
	public void parseAppVersion(String xml, String tagName) {

		String textPayload = null;

		Element itemElement;
		int itemIndex;

		Document document = webService.parseDocument(xml);
		NodeList nodes = null;
		if (document != null) {
			nodes = document.getElementsByTagName(tagName);
		}

		if (nodes != null && nodes.getLength() > 0) {
			for (itemIndex = 0; itemIndex <= nodes.getLength(); itemIndex++) {
				itemElement = (Element) nodes.item(itemIndex);

				if (itemElement != null) {

					try {
						textPayload = itemElement
								.getElementsByTagName("AppName").item(0)
								.getTextContent();
						appName = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("VersionName").item(0)
								.getTextContent();
						versionName = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("VersionCode").item(0)
								.getTextContent();
						versionCode = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("AppDownloadType")
								.item(0).getTextContent();
						downloadType = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("WhatsNew").item(0)
								.getTextContent();
						whatsNew = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("IsDisplayDisplay")
								.item(0).getTextContent();
						displayFlag = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("IsApplicationUploading")
								.item(0).getTextContent();
						uploadFlag = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("UploadingMessage")
								.item(0).getTextContent();
						uploadingMessage = textPayload;
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("IsSurcharge")
								.item(0).getTextContent();
						surcharge = Integer.parseInt(textPayload);
					} catch (Exception e) {

					}

					try {
						textPayload = itemElement
								.getElementsByTagName("Activity")
								.item(0).getTextContent();
						// activityList is kept even when short, but activityParts is split only
						// for text longer than one character; for example "1,0,1" gives three
						// parts, and handleResponse pads them to 19.
						activityList = textPayload;
						if (textPayload != null
								&& textPayload.length() > 1) {
							activityParts = activityList.split(",");
						}
					} catch (Exception e) {

					}

				}

			}
		}

	}

	/**
	 * Starts the version check. With true, from the Update button, a progress dialog is shown and
	 * handleResponse later shows a result dialog; with false, from onCreate, the response is only
	 * stored. The task replaces currentTask.
	 */
	public void checkAppVersion(boolean showUpdateDialog) {
		showVersionDialog = showUpdateDialog;
		if (showUpdateDialog) {
			try {
				progressDialog = new ProgressDialog(NavigationDrawerActivity.this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(StringIds.PI_LOADING));
				progressDialog.setCancelable(false);
				// A finishing activity cannot show a dialog, so the show is skipped; the request
				// still goes out.
				if (!isFinishing())
					progressDialog.show();
			} catch (Exception ex) {
			}
		}

		currentTask = new WebServiceTask("ApplicationVersionCheck", this);
		currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[] {
						"ApplicationVersionCheck",
						requestBuilder.buildVersionCheck(accountId) });
	}

	/**
	 * Sets the departure to selectedDate, the time onCreate ran, not the clock at the moment of
	 * the tap, so a screen left open past midnight still picks its creation day. It then clicks
	 * the search button, which applies the debounce and validation, so Today acts as a search.
	 */
	public void selectToday() {

		calendar.setTime(selectedDate);
		departWeekday = weekdayFormat.format(calendar.getTime());
		departDay = dayFormat.format(calendar.getTime());
		departMonth = monthFormat.format(calendar.getTime());
		departYear = yearFormat.format(calendar.getTime());
		departDate = dateFormat.format(calendar.getTime());

		departWeekdayView.setText(departWeekday);
		departDayView.setText(departDay);
		departMonthView.setText(departMonth);
		departYearView.setText(departYear);

		departureDate = selectedDate;
		// The search button reads departDateView's text, not departureDate, so this text is what
		// the search actually uses.
		departDateView.setText(departDate);

		findViewById(ViewIds.btnSearchTrain).performClick();

	}

	/**
	 * Same as selectToday but one day later; Calendar rolls over month and year, so the last day
	 * of a month becomes day 1 of the next.
	 */
	public void selectTomorrow() {

		calendar.setTime(selectedDate);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		departWeekday = weekdayFormat.format(calendar.getTime());
		departDay = dayFormat.format(calendar.getTime());
		departMonth = monthFormat.format(calendar.getTime());
		departYear = yearFormat.format(calendar.getTime());
		departDate = dateFormat.format(calendar.getTime());

		departWeekdayView.setText(departWeekday);
		departDayView.setText(departDay);
		departMonthView.setText(departMonth);
		departYearView.setText(departYear);

		departureDate = calendar.getTime();

		departDateView.setText(departDate);

		findViewById(ViewIds.btnSearchTrain).performClick();

	}

	@Override
	public void onBackPressed() {

		// Re-read on each press, although onCreate sets the same view.
		drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);

		// An open drawer only closes, and any pending exit is dropped, so the next press starts
		// the two-press sequence again.
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
			exitPending = false;
		} else {
			if (!exitPending) {
				exitPending = true;
				Snackbar.make(drawer,
						"Click BACK again to exit", Snackbar.LENGTH_LONG).show();
				// The runnable posts to the main thread and clears the flag after 2000 ms; a
				// second press before that leaves the screen with the back animation.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);

			} else {
				super.onBackPressed();
				app.core.NavigationHelper.animateBack(this);
			}
		}
	}

	/**
	 * Each drawer branch ignores repeat taps, closes the drawer, checks its feature flag where it
	 * has one and opens its screen. A flag of "0" opens DisabledActivity and returns. Branches
	 * that open a screen fall through to the forward animation at the end; branches that return
	 * skip it.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == ViewIds.llHome) {
			// Ignore repeated taps within one second
			try {
				// elapsedRealtime is monotonic. Taps at 5000 and 5600 ms: the second is ignored
				// and lastClickTime stays 5000, so the window is measured from the last accepted
				// tap.
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			selectMenu(homeMenu);

			// The flag applies only when the array is long enough to hold it, so a short code list
			// leaves the feature enabled.
			if (featureFlags != null && featureFlags.length > 0
					&& featureFlags[0].equals("0")) {

				Intent mIntent = new Intent(getApplicationContext(),
						DisabledActivity.class);
				startActivity(mIntent);

				return;

			}

			// Restarts this screen in a fresh task; CLEAR_TASK with NEW_TASK drops the whole back
			// stack, and finish closes this instance.
			if (!isFinishing()) {

				Intent mIntent = new Intent(getApplicationContext(),
						NavigationDrawerActivity.class);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mIntent);

				finish();
			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llBookings) {

			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			// Only clears the selected state; unlike the home entry, nothing is highlighted.
			bookingsMenu.setSelected(false);

			if (featureFlags != null && featureFlags.length > 2
					&& featureFlags[2].equals("0")) {

				Intent mIntent = new Intent(getApplicationContext(),
						DisabledActivity.class);
				startActivity(mIntent);

				return;

			}

			if (!isFinishing()) {

				Intent mIntent = new Intent(getApplicationContext(),
						MyBookingActivity.class);
				startActivity(mIntent);
			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llCancellation) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			cancellationMenu.setSelected(false);

			if (!isFinishing()) {

				if (featureFlags != null && featureFlags.length > 3
						&& featureFlags[3].equals("0")) {

					Intent mIntent = new Intent(getApplicationContext(),
							DisabledActivity.class);
					startActivity(mIntent);

					return;

				}

				Intent mIntent = new Intent(getApplicationContext(),
						CancellationActivity.class);
				startActivity(mIntent);
			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llGallery) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			galleryMenu.setSelected(false);

			if (!isFinishing()) {

				Intent mIntent = new Intent(getApplicationContext(),
						GalleryActivity.class);

				try {
					// Hides the soft keyboard when a field holds focus, so it does not stay open
					// over the gallery.
					if (getCurrentFocus() != null) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								getCurrentFocus().getWindowToken(), 0);
					}

				} catch (Exception ex) {

				}

				startActivity(mIntent);
			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llFeedback) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			if (!isFinishing()) {

				if (featureFlags != null && featureFlags.length > 15
						&& featureFlags[15].equals("0")) {

					Intent mIntent = new Intent(getApplicationContext(),
							DisabledActivity.class);
					startActivity(mIntent);

					return;

				}

				feedbackMenu.setSelected(false);

				Intent mIntent = new Intent(getApplicationContext(),
						FeedbackActivity.class);
				startActivity(mIntent);

			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llContact) {

			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			if (!isFinishing()) {

				if (featureFlags != null && featureFlags.length > 16
						&& featureFlags[16].equals("0")) {

					Intent mIntent = new Intent(getApplicationContext(),
							DisabledActivity.class);
					startActivity(mIntent);

					return;

				}

				contactMenu.setSelected(false);

				Intent mIntent = new Intent(getApplicationContext(),
						Activity_ContactUs.class);
				startActivity(mIntent);

			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llAbout) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			if (!isFinishing()) {

				if (featureFlags != null && featureFlags.length > 14
						&& featureFlags[14].equals("0")) {

					Intent mIntent = new Intent(getApplicationContext(),
							DisabledActivity.class);
					startActivity(mIntent);

					return;

				}

				aboutMenu.setSelected(false);

				Intent mIntent = new Intent(getApplicationContext(),
						AboutUsActivity.class);
				startActivity(mIntent);

			} else {
				return;
			}

		} else if (v.getId() == ViewIds.btnUpdate) {

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			// Checks for an update with the progress dialog and result dialog, without the
			// debounce the menu entries use.
			checkAppVersion(true);

			return;

		} else if (v.getId() == ViewIds.btnAuth) {
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			// A guest is sent straight to login after the stored id, coded flag and registration
			// details are cleared; a logged-in user gets a confirmation dialog first.
			if (!session.isLoggedIn()) {

				session.setUserId(0);
				session.setCoded(false);
				session.saveRegistration(false, "", "", "");
				session.setLoggedIn(false);

				if (!isFinishing()) {

					Intent mIntent = new Intent(getApplicationContext(),
							LoginActivity.class);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					// The new task with cleared stack replaces this screen entirely, so back from
					// login does not return here.
					startActivity(mIntent);
					finish();

					try {
						app.core.NavigationHelper.animateForward(NavigationDrawerActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			} else {

				activeDialog = new Dialog(this);
				activeDialog.setTitle(getResources().getString(StringIds.AI_LOGOUT));
				activeDialog.setContentView(LayoutIds.dialog_simple);
				activeDialog.setCancelable(false);

				TextView text = (TextView) activeDialog
						.findViewById(ViewIds.tvMessage);
				text.setText(getResources().getString(StringIds.AI_LOGOUT_MESSAGE));

				Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
				Button cancelButton = (Button) activeDialog
						.findViewById(ViewIds.btnCancel);

				dialogButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activeDialog.cancel();
						// Logging out keeps the name, phone and email in storage but marks
						// registration false and resets the user id to 0.
						session.saveRegistration(false, userName, userPhone,
								userEmail);
						session.setUserId(0);
						session.setLoggedIn(false);

						Intent mIntent = new Intent(
								getApplicationContext(), LoginActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(mIntent);
						finish();

						try {
							app.core.NavigationHelper
									.animateForward(NavigationDrawerActivity.this);
						} catch (Exception e) {
						}
					}
				});

				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activeDialog.cancel();
					}
				});

				if (!isFinishing())
					activeDialog.show();

			}

			return;

		} else if (v.getId() == ViewIds.btnExit) {
			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			activeDialog = new Dialog(this);
			activeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			activeDialog.setContentView(LayoutIds.dialog_simple);
			activeDialog.setCancelable(false);

			Button dialogButton = (Button) activeDialog.findViewById(ViewIds.btnOK);
			Button cancelButton = (Button) activeDialog
					.findViewById(ViewIds.btnCancel);

			dialogButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activeDialog.cancel();
					// finish closes the screen and System.exit then ends the process.
					finish();
					System.exit(0);
				}
			});

			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activeDialog.cancel();
				}
			});

			if (!isFinishing())
				activeDialog.show();

			return;

		} else if (v == termsMenu) {

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			if (!isFinishing()) {

				Intent mIntent = new Intent(getApplicationContext(),
						TermsConditionActivity.class);
				startActivity(mIntent);

			} else {
				return;
			}

		} else if (v == walletMenu) {

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			if (!isFinishing()) {

				Intent mIntent = new Intent(getApplicationContext(),
						WalletActivity.class);
				startActivity(mIntent);

			} else {
				return;
			}

		} else if (v.getId() == ViewIds.llShare) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			try {

				// Shares a fixed subject and body with a store link through the system chooser.
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);

				sharingIntent.setType("text/plain");

				String subject = "buslines";
				String body = "Official Android App Of The Example Bus Lines"
						+ "\n"
						+ "https://play.google.com/store/apps/details?id=" + "com.galnofen.itshktravels";

				sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(sharingIntent, "Choose one"));
			} catch (Exception e) {

			}

			return;

		} else if (v.getId() == ViewIds.llRate) {
			try {
				if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
			} catch (Exception ex) {

			}

			if (drawer.isDrawerOpen(GravityCompat.START)) {
				drawer.closeDrawer(GravityCompat.START);
			}

			try {
				// Uses this package's own name; the flags open the store in a separate document
				// task that leaves no history entry, and the web page is the fallback when no
				// store app is found.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_DOCUMENT
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id="
									+ getPackageName())));
				}
			} catch (Exception ex) {
			}

			return;

		} else {
			// Any other registered view, such as the extra menu entry, does nothing.
			return;
		}

		// Reached only by branches that opened a screen without returning early.
		try {
			app.core.NavigationHelper.animateForward(
					NavigationDrawerActivity.this);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the whole screen. Order matters here: the feature flags and preferences are read
		// before the menus depend on them, the date formats exist before the date fields are
		// filled, and the text watchers are attached after the recent-search prefill. Last, the
		// version check runs silently when few codes are saved.
		setContentView(LayoutIds.a_main1);

		// Replaces the default uncaught-exception handler for every thread with a crash reporter
		// tagged with a screen name.
		Thread.setDefaultUncaughtExceptionHandler(new app.core.CrashReporter(
				this.getApplicationContext(), "HomeActivity"));

		Toolbar main_toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		TextView main_title = (TextView) findViewById(ViewIds.toolbar_title);

		setSupportActionBar(main_toolbar);
		main_title.setText(getResources().getString(StringIds.APP_NAME));

		drawer = (DrawerLayout) findViewById(ViewIds.drawer_layout);

		// Links the drawer to the toolbar's menu button and syncs the icon with the drawer's
		// current state.
		androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
				this, drawer, main_toolbar, StringIds.t_open_drawer,
				StringIds.t_close_drawer);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		session = new AppPreferences(this);

		String savedActivityCodes = session.getActivityCodes();

		// The saved codes become positional flags; for example "1,0,1" makes featureFlags[1] equal
		// "0".
		featureFlags = savedActivityCodes.split(",");

		userNameView = (TextView) findViewById(ViewIds.tvUserName);
		userEmailView = (TextView) findViewById(ViewIds.tvUserEmail);
		userPhoneView = (TextView) findViewById(ViewIds.tvUserPhone);

		homeMenu = (LinearLayout) findViewById(ViewIds.llHome);
		bookingsMenu = (LinearLayout) findViewById(ViewIds.llBookings);
		cancellationMenu = (LinearLayout) findViewById(ViewIds.llCancellation);
		galleryMenu = (LinearLayout) findViewById(ViewIds.llGallery);
		feedbackMenu = (LinearLayout) findViewById(ViewIds.llFeedback);
		aboutMenu = (LinearLayout) findViewById(ViewIds.llAbout);
		contactMenu = (LinearLayout) findViewById(ViewIds.llContact);
		shareMenu = (LinearLayout) findViewById(ViewIds.llShare);
		rateMenu = (LinearLayout) findViewById(ViewIds.llRate);
		termsMenu = (LinearLayout) findViewById(ViewIds.llTermsCondition);
		extraMenu = (LinearLayout) findViewById(ViewIds.llMore);
		updateButton = (Button) findViewById(ViewIds.btnUpdate);
		authButton = (Button) findViewById(ViewIds.btnAuth);
		exitButton = (Button) findViewById(ViewIds.btnExit);

		versionLabel = (TextView) findViewById(ViewIds.tvVersionTitle);

		walletMenu = (LinearLayout) findViewById(ViewIds.llWallet);

		homeMenu.setOnClickListener(this);
		bookingsMenu.setOnClickListener(this);
		cancellationMenu.setOnClickListener(this);
		galleryMenu.setOnClickListener(this);
		feedbackMenu.setOnClickListener(this);
		aboutMenu.setOnClickListener(this);
		contactMenu.setOnClickListener(this);
		termsMenu.setOnClickListener(this);
		extraMenu.setOnClickListener(this);
		updateButton.setOnClickListener(this);

		authButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);

		shareMenu.setOnClickListener(this);
		rateMenu.setOnClickListener(this);
		walletMenu.setOnClickListener(this);

		PackageInfo pInfo = null;

		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The installed version is compared with the server's versionCode in handleResponse.
		installedVersionCode = pInfo.versionCode;

		accountId = session.getUserId();

		userName = session.getRegName();
		userEmail = session.getRegEmail();
		userPhone = session.getRegPhone();

		// A guest sees a greeting in the email slot and a Login label; a logged-in user sees
		// stored details and a Logout label.
		if (!session.isLoggedIn()) {

			authButton.setText("Login");

			userEmailView.setText("Hi Guest");

		} else {

			userNameView.setText(userName);
			userEmailView.setText(userEmail);
			userPhoneView.setText(userPhone);
			authButton.setText("Logout");

		}

		// The wallet is the only entry shown solely when its flag is "1"; a missing flag hides it,
		// while for the other flags a missing entry leaves the feature on.
		if (featureFlags != null && featureFlags.length > 9
				&& featureFlags[9].equals("1")) {
			walletMenu.setVisibility(View.VISIBLE);
		} else {
			walletMenu.setVisibility(View.GONE);
		}

		recentSearchView = (TextView) findViewById(ViewIds.tvRecentList);
		recentSearchView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
						return;
					}
					lastClickTime = SystemClock.elapsedRealtime();
				} catch (Exception ex) {

				}

				if (!isFinishing()) {

					Intent mIntent = new Intent(getApplicationContext(),
							Activity_RecentSearchList.class);
					startActivity(mIntent);
				}
			}
		});

		todayButton = (Button) findViewById(ViewIds.btnToday);
		tomorrowButton = (Button) findViewById(ViewIds.btnNext);

		todayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectToday();
			}
		});

		tomorrowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTomorrow();
			}
		});

		// AutoCompleteTextViews: the user types or picks a city, and the text watchers below turn
		// an exact name match into an id.
		sourceInput = (AutoCompleteTextView) findViewById(ViewIds.etSource);
		destinationInput = (AutoCompleteTextView) findViewById(ViewIds.etDestination);

		sourceCities = new ArrayList();

		session = new AppPreferences(this);
		cityStore = new DatabaseHelper(this);

		// Each new screen starts as a one-way trip; the search button sets 1 only when a return
		// date is shown.
		session.setReturnTrip(0);

		userId = session.getUserId();

		returnDateCard = (CardView) findViewById(ViewIds.cvReturnBand);

		departDateLayout = (LinearLayout) findViewById(ViewIds.llDepartDate);

		departWeekdayView = (TextView) findViewById(ViewIds.tvDepartWeekday);
		departDayView = (TextView) findViewById(ViewIds.tvDepartDay);
		departMonthView = (TextView) findViewById(ViewIds.tvDepartMonth);
		departYearView = (TextView) findViewById(ViewIds.tvDepartYear);

		departDateButton = (ImageButton) findViewById(ViewIds.ivDepartDate);

		returnWeekdayView = (TextView) findViewById(ViewIds.tvReturnWeekday);
		returnDayView = (TextView) findViewById(ViewIds.tvReturnDay);
		returnMonthView = (TextView) findViewById(ViewIds.tvReturnMonth);
		returnYearView = (TextView) findViewById(ViewIds.tvReturnYear);

		returnDateButton = (ImageButton) findViewById(ViewIds.ivReturnDate);

		sourceSpinner = (Spinner) findViewById(ViewIds.sSource);
		destinationSpinner = (Spinner) findViewById(ViewIds.sDestination);

		departDateView = (TextView) findViewById(ViewIds.tvDateOnward);
		returnDateView = (TextView) findViewById(ViewIds.tvDateReturn);
		returnHintView = (TextView) findViewById(ViewIds.tvReturnHint);

		swapImage = (ImageView) findViewById(ViewIds.ivSwap);
		bannerImage = (ImageView) findViewById(ViewIds.ivBanner);

		// Values stored by an earlier version check; they decide the startup alerts further down.
		displayFlag = session.getDisplayFlag();
		uploadFlag = session.getApplicationUploading();
		whatsNew = session.getWhatsNew();
		uploadingMessage = session.getUploadingMessage();

		settingsStore = new DatabaseHelper(this);

		splashSlides = new ArrayList();
		bannerSlides = new ArrayList();

		splashSlides = settingsStore.getBannersType1();
		bannerSlides = settingsStore.getBannersType4();

		firstSplash = new app.model.ActivityItem();

		// The first type-1 banner decides the promo; without one, details is empty and sources
		// load directly.
		if (splashSlides.size() > 0)
			firstSplash = (app.model.ActivityItem) splashSlides.get(0);
		else
			firstSplash.details = "";

		// No promo image, or a discount already seen, means sources load now; otherwise the promo
		// dialog opens and source loading waits for its close button.
		if (firstSplash.details == null
				|| firstSplash.details.length() <= 0 || session.isDiscount()) {

			sourceNames = cityStore.getSourceCityNames();

			if (sourceNames != null && sourceNames.length <= 1) {

				try {
					progressDialog = new ProgressDialog(
							NavigationDrawerActivity.this);
					progressDialog.setIndeterminate(true);
					progressDialog.setMessage(getString(StringIds.DI_LOADING_SOURCES));
					progressDialog.setCancelable(false);
					progressDialog.show();
				} catch (Exception ex) {

				}

				currentTask = new WebServiceTask("GetSources_B2CV2",
						NavigationDrawerActivity.this);
				currentTask
						.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new String[]{
										"GetSources_B2CV2",
										requestBuilder.buildSourcesB2C(userId)});
			} else {

				// With stored names, both adapters use the source list. destinationNames stays
				// null until a source is chosen, so picking from this list sets no destinationId.
				sourceAdapter = new ArrayAdapter(getApplicationContext(),
						LayoutIds.normal_spinner, sourceNames);
				sourceInput.setAdapter(sourceAdapter);

				destinationAdapter = new ArrayAdapter(getApplicationContext(),
						LayoutIds.normal_spinner, sourceNames);
				destinationInput.setAdapter(destinationAdapter);
			}

		} else {
			showSplashDialog();
		}

		extraSettings = new ArrayList();

		extraSettings = settingsStore.getSeatLayoutColors();

		// Seat colours are fetched only when none are stored. This task replaces currentTask, so a
		// sources task started above is no longer tracked.
		if (extraSettings.size() <= 0) {

			currentTask = new WebServiceTask("GetApplicationExtraSettings",
					NavigationDrawerActivity.this);
			currentTask
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							new String[] {
									"GetApplicationExtraSettings",
									requestBuilder
											.buildApplicationExtraSettings(userId) });

		}

		// A flag 10 of "0" hides the return-date card, hint and button, so the trip can only be
		// one-way.
		if (featureFlags != null && featureFlags.length > 10
				&& featureFlags[10].equals("0")) {

			returnDateCard.setVisibility(View.GONE);
			returnHintView.setVisibility(View.GONE);
			returnDateButton.setVisibility(View.GONE);

		} else {
			returnDateCard.setVisibility(View.VISIBLE);
			returnHintView.setVisibility(View.VISIBLE);
			returnDateButton.setVisibility(View.VISIBLE);
		}

		// Prefills the form from a recent search passed in the intent. The text watchers are
		// attached later, so these setText calls start no destination request; names and ids come
		// straight from the saved item.
		if (getIntent().hasExtra("data")) {
			if (getIntent().getExtras().getSerializable("data") != null) {

				app.model.RecentSearch item = (app.model.RecentSearch) getIntent().getExtras()
						.getSerializable("data");

				if (item.fromCityName != null && item.fromCityName.length() > 0) {

					sourceInput.setText(item.fromCityName);
					sourceInput.setSelection(item.fromCityName.length());

					this.sourceName = item.fromCityName;
					// The saved id is a string; a non-numeric value throws NumberFormatException
					// here.
					this.sourceId = Integer.parseInt(item.fromCityId);

					try {

						sourceInput.dismissDropDown();

					} catch (Exception ex) {

					}

				}

				if (item.toCityName != null
						&& item.toCityName.length() > 0) {

					destinationInput.setText(item.toCityName);
					destinationInput.setSelection(item.toCityName.length());

					this.destinationName = item.toCityName;
					this.destinationId = Integer.parseInt(item.toCityId);

				}

			}

		}

		// With both flags set, one alert shows both messages joined by a newline; otherwise each
		// flag shows its own alert when its text is non-empty.
		if (displayFlag == 1 && uploadFlag == 1) {

			if (whatsNew != null && !whatsNew.equals("")
					&& whatsNew.length() > 0
					&& uploadingMessage != null
					&& !uploadingMessage.equals("")
					&& uploadingMessage.length() > 0) {
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

				builder.setMessage(
						whatsNew + "\n" + uploadingMessage)
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

				androidx.appcompat.app.AlertDialog messageAlert = builder.create();
				messageAlert.show();
			}

		} else {

			if (displayFlag == 1) {

				if (whatsNew != null && !whatsNew.equals("")
						&& whatsNew.length() > 0) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
							this);

					builder.setMessage(whatsNew)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					androidx.appcompat.app.AlertDialog messageAlert = builder.create();
					messageAlert.show();
				}

			}

			if (uploadFlag == 1) {

				if (uploadingMessage != null
						&& !uploadingMessage.equals("")
						&& uploadingMessage.length() > 0) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
							this);

					builder.setMessage(
							uploadingMessage)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					androidx.appcompat.app.AlertDialog messageAlert = builder.create();
					messageAlert.show();
				}

			}

		}

		// Fills the departure fields with today; the return fields get only hints, and an empty
		// returnDate marks a one-way trip.
		calendar = Calendar.getInstance();

		Date today = new Date();
		selectedDate = today;
		departureDate = today;
		returnDateValue = today;

		weekdayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
		monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
		yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
		dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

		departWeekday = weekdayFormat.format(calendar.getTime());
		departDay = dayFormat.format(calendar.getTime());
		departMonth = monthFormat.format(calendar.getTime());
		departYear = yearFormat.format(calendar.getTime());
		departDate = dateFormat.format(calendar.getTime());
		returnDate = "";

		departWeekdayView.setText(departWeekday);
		departDayView.setText(departDay);
		departMonthView.setText(departMonth);
		departYearView.setText(departYear);

		returnWeekdayView.setHint(departWeekday);
		returnDayView.setHint(departDay);
		returnMonthView.setHint(departMonth);
		returnYearView.setHint(departYear);

		String searchDateOnward = dateFormat.format(selectedDate);
		String searchDateReturn = dateFormat.format(selectedDate);

		departDateView.setText(departDate);

		try {
			// Formatting and parsing back through dateFormat drops the time of day, so both dates
			// are midnight of today.
			departureDate = dateFormat.parse(searchDateOnward);
			returnDateValue = dateFormat.parse(searchDateReturn);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Picking a suggestion resets the adapter with the normal_spinner layout; the pick also
		// sets the text, so the source text watcher handles the selection itself.
		sourceInput
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {

						sourceAdapter = new ArrayAdapter(
								getApplicationContext(),
								LayoutIds.normal_spinner, sourceNames);
						sourceInput.setAdapter(sourceAdapter);

					}
				});

		sourceInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Compares the text with each source name. Non-matching names before a match reset
			// sourceName and sourceId; a match sets the id from cityStore and requests
			// destinations. For names placeholder, A, B and text "B", indexes 0 and 1 reset, index
			// 2 matches and starts the request. Text matching no name leaves sourceId 0.
			@Override
			public void afterTextChanged(Editable s) {
				if (sourceNames != null && sourceNames.length > 0) {

					for (int index = 0; index < sourceNames.length; index++) {
						if (sourceNames[index].equals(s.toString())) {
							sourceName = sourceNames[index];
							sourceId = cityStore.getSourceCityId(sourceName);

							try {

								sourceInput.dismissDropDown();

							} catch (Exception ex) {

							}

							try {
								progressDialog = new ProgressDialog(
										NavigationDrawerActivity.this);
								progressDialog.setIndeterminate(true);
								progressDialog
										.setMessage(getString(StringIds.DI_LOADING_DESTINATIONS));
								progressDialog.setCancelable(false);
								progressDialog.show();
							} catch (Exception ex) {

							}

							// Sent on every change that produces an exact name, including the
							// setText done by a swap.
							currentTask = new WebServiceTask(
									"GetDestinationsBasedOnSource",
									NavigationDrawerActivity.this);
							currentTask
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new String[]{
													"GetDestinationsBasedOnSource",
													requestBuilder
															.buildDestinationsBasedOnSource(
																	userId,
																	sourceId)});

							break;
						} else {
							sourceName = "";
							sourceId = 0;
						}
					}
				}

			}
		});

		destinationInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Does nothing until destinationNames exists. The same name as the source is
				// refused with a toast and cleared; otherwise the id comes from the parallel array
				// by index.
				if (destinationNames != null && destinationNames.length > 0) {

					for (int index = 0; index < destinationNames.length; index++) {
						if (destinationNames[index].equals(s.toString())) {

							if (sourceInput.getText().toString()
									.equals(s.toString())) {

								app.core.ToastHelper.show(NavigationDrawerActivity.this,
										getString(StringIds.mSOURCE_AND_DESTINATION_SAME));

								// Clearing runs this watcher again with empty text, which resets
								// destinationName and destinationId unless some name is empty.
								destinationInput.setText("");

								return;
							}

							destinationName = destinationNames[index];
							destinationId = destinationIds[index];
							destinationInput.setSelection(destinationInput
									.getText().length());
							destinationInput.dismissDropDown();

							// A normal pick opens the departure date picker next; a pick restored
							// by a swap only ends the swap.
							if (swapPending == 0)
								departDateLayout.performClick();
							else
								swapPending = 0;

							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									destinationInput.getWindowToken(), 0);

							break;
						} else {
							destinationId = 0;
							destinationName = "";
						}
					}
				}

			}
		});

		destinationSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// Position 0 is the placeholder label, so it clears the destination; other
						// positions index destinationIds directly.
						if (position > 0) {
							destinationName = destinationSpinner
									.getSelectedItem().toString();
							destinationId = destinationIds[position];
							destinationIndex = position;
						} else {
							destinationName = "";
							destinationId = 0;
							destinationIndex = 0;
						}

					}

					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

		// Swaps only when both fields have text and both ids are positive. Putting the destination
		// name in the source field runs the source watcher, which requests the new source's
		// destinations. handleResponse then restores the old source as destination when that list
		// holds it.
		swapImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sourceInput.getText().toString().length() <= 0) {

					app.core.ToastHelper.show(NavigationDrawerActivity.this,
							getString(StringIds.mSELECT_SOURCE_FIRST));

				} else {
					if (destinationInput.getText().toString().length() <= 0) {

						app.core.ToastHelper.show(NavigationDrawerActivity.this,
								getString(StringIds.mSELECT_OR_ENTER_DESTINATION));

					} else {
						if (sourceId > 0 && destinationId > 0) {

							String oldSourceName = sourceName;
							// setText runs the source watcher synchronously and starts the
							// request. swapPending and previousSourceName are set just after,
							// which is still in time because the response is delivered later on
							// this same main thread.
							sourceInput.setText(destinationName);

							swapPending = 1;
							previousSourceName = oldSourceName;

							sourceName = sourceInput.getText().toString();
							sourceId = cityStore.getSourceCityId(sourceName);

							sourceAdapter = new ArrayAdapter(
									getApplicationContext(),
									LayoutIds.normal_spinner, sourceNames);
							sourceInput.setAdapter(sourceAdapter);

							return;
						} else if (sourceId <= 0) {
							app.core.ToastHelper.show(
									NavigationDrawerActivity.this,
									getString(StringIds.mSOURCE_NOT_AVAILABLE));

						} else if (destinationId <= 0) {
							app.core.ToastHelper.show(
									NavigationDrawerActivity.this,
									getString(StringIds.mDESTINATION_NOT_AVAILABLE));
						}

						return;
					}
				}
			}
		});

		// Both the layout and the icon open the same picker; the picker writes the chosen date
		// straight into the activity's text views.
		departDateLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new DepartDatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
			}
		});

		departDateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new DepartDatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
			}
		});

		returnDateCard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new ReturnDatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
			}
		});

		returnDateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new ReturnDatePickerFragment();
				newFragment.show(getFragmentManager(), "Date Picker");
			}
		});

		// Search: debounce, feature flag 4, then the dates are read from the text views, the three
		// id checks run, weekday names are built, and source, destination and dates go to
		// preferences before AvailableRoutesActivity opens.
		findViewById(ViewIds.btnSearchTrain).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
								return;
							}
							lastClickTime = SystemClock.elapsedRealtime();
						} catch (Exception ex) {

						}

						if (featureFlags != null && featureFlags.length > 4
								&& featureFlags[4].equals("0")) {

							if (!isFinishing()) {

								Intent mIntent = new Intent(
										getApplicationContext(),
										DisabledActivity.class);
								startActivity(mIntent);

							}

							return;

						}

						// The departure comes from the view text, so Today, Tomorrow and the
						// picker all feed the search the same way.
						departDate = departDateView.getText().toString();

						// A return date shown in the view marks a round trip in preferences; an
						// empty one marks one-way.
						if (returnDateView.getText().toString().length() > 0) {

							returnDate = returnDateView.getText().toString();
							session.setReturnTrip(1);

						} else {

							returnDate = "";
							session.setReturnTrip(0);

						}

						if (sourceId <= 0) {

							app.core.ToastHelper.show(NavigationDrawerActivity.this,
									getString(StringIds.mSELECT_SOURCE));

							return;
						}

						if (destinationId <= 0) {

							app.core.ToastHelper.show(NavigationDrawerActivity.this,
									getString(StringIds.mEMPTY_DESTINATION));

							return;
						}

						// Equal ids are refused even when the names differ.
						if (sourceId == destinationId) {

							app.core.ToastHelper.show(NavigationDrawerActivity.this,
									getString(StringIds.mSAME_SOURCE_DESTINATION));

							return;
						}

						try {
							// A parse failure leaves the weekday from the previous search or from
							// onCreate.
							Date parsedDepartDate = dateFormat.parse(departDate);

							departWeekday = weekdayFormat.format(parsedDepartDate);

						} catch (Exception ex) {

						}

						try {
							if (returnDate != null && returnDate.length() > 0) {
								Date returnDateTemp = dateFormat
										.parse(returnDate);

								// Without a return date, returnWeekday keeps its earlier value and
								// is saved next to the empty returnDate.
								returnWeekday = weekdayFormat
										.format(returnDateTemp);
							}

						} catch (Exception ex) {

						}

						session.saveFromCity(sourceId, sourceName);
						session.saveToCity(destinationId, destinationName);

						session.saveOnwardJourney(departDate, departWeekday);
						session.saveReturnJourney(returnDate, returnWeekday);

						if (!isFinishing()) {

							Intent mIntent = new Intent(
									getApplicationContext(),
									AvailableRoutesActivity.class);
							startActivity(mIntent);

							try {
								app.core.NavigationHelper
										.animateForward(NavigationDrawerActivity.this);
							} catch (Exception e) {

							}

						}

					}
				});

		// Rotates the type-4 banners on the home screen the same way as the promo dialog;
		// stopBackgroundWork ends it on pause, and only onCreate starts it.
		if (bannerSlides != null && bannerSlides.size() > 0 && !isFinishing()) {

			try {

				bannerCount = bannerSlides.size();
				bannerIndex = 0;
				bannerHandler = new Handler();

				// Rotates the home banners, each shown for its own delay
				bannerRunnable = new Runnable() {
					@Override
					public void run() {

						if (((app.model.ActivityItem) bannerSlides
								.get(bannerIndex)).duration == null
								|| ((app.model.ActivityItem) bannerSlides
								.get(bannerIndex)).duration.length() <= 0)
							bannerDelay = 15 * 1000;
						else
							bannerDelay = Integer
									.parseInt(((app.model.ActivityItem) bannerSlides
											.get(bannerIndex)).duration) * 1000;

						if (!isFinishing())
							com.bumptech.glide.Glide
									.with(NavigationDrawerActivity.this)
									.load(
											((app.model.ActivityItem) bannerSlides
													.get(bannerIndex)).details)
									.into(bannerImage);

						bannerIndex++;

						if (bannerCount == bannerIndex)
							bannerIndex = 0;

						bannerHandler.postDelayed(this, bannerDelay);
					}
				};

				bannerRunnable.run();

			} catch (Exception ex) {

			}
		}

		// Each touch shows the suggestion list; returning false lets the field still handle the
		// touch for focus and cursor placement.
		sourceInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sourceInput.showDropDown();
				return false;
			}
		});

		destinationInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				destinationInput.showDropDown();
				return false;
			}
		});

		// Runs the silent version check only when featureFlags is null or has 17 or fewer entries;
		// with 18 or more saved codes it is skipped.
		if (featureFlags == null || featureFlags.length <= 17) {
			checkAppVersion(false);
		}

	}

	/**
	 * Departure date picker. It opens on today and keeps the return date only if it is not earlier
	 * than the new departure.
	 */
	public static class DepartDatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Calendar mCal = Calendar.getInstance();
			int year = mCal.get(Calendar.YEAR);
			int month = mCal.get(Calendar.MONTH);
			int day = mCal.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = null;

			try {
				dialog = new DatePickerDialog(getActivity(),
						StyleIds.MaterialDialogSheet, this, year, month, day);

				// The minimum date keeps days before today from being picked in the dialog.
				dialog.getDatePicker().setMinDate(System.currentTimeMillis());

			} catch (Exception ex) {

			}

			return dialog;

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar today = Calendar.getInstance();

			int currentYear = today.get(Calendar.YEAR);
			int currentMonth = today.get(Calendar.MONTH);
			int currentDay = today.get(Calendar.DAY_OF_MONTH);

			Date selectedDate = null;

			// Rejects only an earlier day in the current month and year; earlier months pass this
			// test and rely on the picker's minimum date.
			if (year == currentYear && month + 1 == currentMonth + 1
					&& day < currentDay) {

				app.core.ToastHelper.show(getActivity(),
						getString(StringIds.mSELECT_FUTURE_DATE));

				return;
			}

			TextView textDepartWeekdayView = (TextView) getActivity()
					.findViewById(ViewIds.tvDepartWeekday);
			TextView textDepartDayView = (TextView) getActivity()
					.findViewById(ViewIds.tvDepartDay);
			TextView textDepartMonthView = (TextView) getActivity()
					.findViewById(ViewIds.tvDepartMonth);
			TextView textDepartYearView = (TextView) getActivity()
					.findViewById(ViewIds.tvDepartYear);
			TextView textDepartDateView = (TextView) getActivity()
					.findViewById(ViewIds.tvDateOnward);

			TextView textReturnWeekdayView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnWeekday);
			TextView textReturnDayView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnDay);
			TextView textReturnMonthView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnMonth);
			TextView textReturnYearView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnYear);
			TextView textReturnDateView = (TextView) getActivity()
					.findViewById(ViewIds.tvDateReturn);

			// DatePicker months start at 0, hence month + 1; the string has no zero padding, for
			// example day 5 in month index 2 gives "5-3-" and the year, which dateFormat still
			// parses.
			String selectedDateString = day + "-" + (month + 1) + "-" + year;

			SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE",
					Locale.getDefault());
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd",
					Locale.getDefault());
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM",
					Locale.getDefault());
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",
					Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
					Locale.getDefault());

			try {

				selectedDate = dateFormat.parse(selectedDateString);

			} catch (Exception ex) {

			}

			textDepartWeekdayView.setText(weekdayFormat.format(selectedDate));
			textDepartDayView.setText(dayFormat.format(selectedDate));
			textDepartMonthView.setText(monthFormat.format(selectedDate));
			textDepartYearView.setText(yearFormat.format(selectedDate));
			textDepartDateView.setText(dateFormat.format(selectedDate));

			Date departDate = null;
			Date returnDate = null;

			// Reads both dates back from the views so the comparison uses exactly what is shown.
			try {

				if (textDepartDateView.getText().toString().length() > 0)
					departDate = dateFormat.parse(textDepartDateView.getText()
							.toString());

				if (textReturnDateView.getText().toString().length() > 0)
					returnDate = dateFormat.parse(textReturnDateView.getText()
							.toString());

			} catch (Exception e) {

				e.printStackTrace();
			}

			if (returnDate != null) {

				// A return earlier than the new departure is cleared, with a toast, and the return
				// hints go back to today.
				if (returnDate.before(departDate)
						&& textReturnDayView.getText().length() > 0) {

					app.core.ToastHelper.show(getActivity(),
							getString(StringIds.mSELECT_PROPER_RETURN_DATE));

					textReturnWeekdayView.setText("");
					textReturnDayView.setText("");
					textReturnMonthView.setText("");
					textReturnYearView.setText("");
					textReturnDateView.setText("");

					Date todayDate = new Date();
					textReturnWeekdayView.setHint(weekdayFormat.format(todayDate));
					textReturnDayView.setHint(dayFormat.format(todayDate));
					textReturnMonthView.setHint(monthFormat.format(todayDate));
					textReturnYearView.setHint(yearFormat.format(todayDate));

				}

			}

		}
	}

	/**
	 * Return date picker. Its minimum is the departure shown on screen, or now when that text does
	 * not parse, and the chosen date goes into the return views.
	 */
	public static class ReturnDatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Calendar mCal = Calendar.getInstance();

			int year = mCal.get(Calendar.YEAR);
			int month = mCal.get(Calendar.MONTH);
			int day = mCal.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = null;

			try {
				dialog = new DatePickerDialog(getActivity(),
						StyleIds.MaterialDialogSheet, this, year, month, day);

				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"dd-MM-yyyy", Locale.getDefault());

				Date departDate = null;

				TextView textDepartDateView = (TextView) getActivity()
						.findViewById(ViewIds.tvDateOnward);

				try {
					departDate = dateFormat.parse(textDepartDateView.getText()
							.toString());
				} catch (Exception ex) {

				}

				// Bounding the picker by the departure keeps most earlier choices from being made
				// at all.
				if (departDate != null)
					dialog.getDatePicker().setMinDate(departDate.getTime());
				else
					dialog.getDatePicker().setMinDate(
							System.currentTimeMillis());

			} catch (Exception ex) {

			}

			return dialog;

		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			Calendar today = Calendar.getInstance();

			int currentYear = today.get(Calendar.YEAR);
			int currentMonth = today.get(Calendar.MONTH);
			int currentDay = today.get(Calendar.DAY_OF_MONTH);

			Date selectedDate = null;

			if (year == currentYear && month + 1 == currentMonth + 1
					&& day < currentDay) {

				app.core.ToastHelper.show(getActivity(),
						getString(StringIds.mSELECT_FUTURE_DATE));

				return;
			}

			// Moves the picker's minimum to now after the date is chosen.
			view.setMinDate(System.currentTimeMillis());

			TextView textReturnWeekdayView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnWeekday);
			TextView textReturnDayView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnDay);
			TextView textReturnMonthView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnMonth);
			TextView textReturnYearView = (TextView) getActivity()
					.findViewById(ViewIds.tvReturnYear);
			TextView textReturnDateView = (TextView) getActivity()
					.findViewById(ViewIds.tvDateReturn);

			TextView textDepartDateView = (TextView) getActivity()
					.findViewById(ViewIds.tvDateOnward);

			// Built the same way as in the departure picker: unpadded day, month + 1 and year,
			// parsed with dateFormat.
			String selectedDateString = day + "-" + (month + 1) + "-" + year;

			SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE",
					Locale.getDefault());
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd",
					Locale.getDefault());
			SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM",
					Locale.getDefault());
			SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy",
					Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy",
					Locale.getDefault());

			try {

				selectedDate = dateFormat.parse(selectedDateString);

			} catch (Exception ex) {

			}

			textReturnWeekdayView.setText(weekdayFormat.format(selectedDate));
			textReturnDayView.setText(dayFormat.format(selectedDate));
			textReturnMonthView.setText(monthFormat.format(selectedDate));
			textReturnYearView.setText(yearFormat.format(selectedDate));
			textReturnDateView.setText(dateFormat.format(selectedDate));

			Date departDate = null;
			Date returnDate = null;

			try {

				if (textDepartDateView.getText().toString().length() > 0)
					departDate = dateFormat.parse(textDepartDateView.getText()
							.toString());

				if (textReturnDateView.getText().toString().length() > 0)
					returnDate = dateFormat.parse(textReturnDateView.getText()
							.toString());

			} catch (Exception e) {
				e.printStackTrace();
			}

			if (returnDate != null) {

				// Same check as in the departure picker: a return before the departure clears the
				// return fields and resets their hints to today.
				if (returnDate.before(departDate)
						&& textReturnDayView.getText().length() > 0) {

					app.core.ToastHelper.show(getActivity(),
							getString(StringIds.mSELECT_PROPER_RETURN_DATE));

					textReturnWeekdayView.setText("");
					textReturnDayView.setText("");
					textReturnMonthView.setText("");
					textReturnYearView.setText("");
					textReturnDateView.setText("");

					Date todayDate = new Date();

					textReturnWeekdayView.setHint(weekdayFormat.format(todayDate));
					textReturnDayView.setHint(dayFormat.format(todayDate));
					textReturnMonthView.setHint(monthFormat.format(todayDate));
					textReturnYearView.setHint(yearFormat.format(todayDate));

				}

			}

		}
	}

	/**
	 * Cancels the tracked task, stops the promo rotation if the dialog is still open and closes
	 * settingsStore.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		// Stops the promo dialog's self-scheduling runnable, which would otherwise keep loading
		// images for this destroyed screen.
		if (splashHandler != null) {
			splashHandler.removeCallbacks(splashRunnable);
		}
		try {
			settingsStore.close();
		} catch (Exception ex) {

		}
	}

	/**
	 * Stops banner rotation when the screen loses focus; a running request is cancelled only if
	 * the screen is finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopBackgroundWork();
	}

	/**
	 * Repeats the same stop in case the screen goes straight to the background.
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopBackgroundWork();
	}

}
