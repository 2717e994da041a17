/*
 * Runs the login screen. On creation it records device and package details, then asks the server
 * for version and feature settings; the login button sends credentials only when those saved
 * settings allow login. Each network call is a RequestTask that posts a named SOAP request off the
 * main thread and hands the reply to handleResponse, which picks a branch by the request name. The
 * parse methods fill shared fields from the reply XML, and handleResponse reads those fields right
 * after calling them, so parsing must come before the checks. A successful login is stored in the
 * session and followed by a wallet verification request before the app moves to the main
 * navigation screen.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;

import app.util.CommonUtils;

import app.core.ConnectionChecker;
import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends AppCompatActivity {
	private final XmlApiClient webService = new XmlApiClient();
	private EditText emailField;
	private EditText passwordField;
	private TextView registerText;
	private Button loginButton;
	private ProgressDialog progressDialog;
	private AppPreferences appSettings;
	/**
	 * Filled from session.getUserId() in onCreate and sent as the user type in both the login and
	 * the wallet verification requests.
	 */
	private int userType;
	private AlertDialog dialog;

	private ImageView homeImage;
	/**
	 * Built with this activity at construction, before onCreate runs. It is a separate
	 * AppPreferences instance from appSettings, which onCreate creates, and it holds the logged-in
	 * customer's data.
	 */
	private final AppPreferences session = new AppPreferences(this);
	private String loginStatus;
	private String loginMessage;
	private int custId;
	private String custName, custEmail, custMobile;
	/**
	 * Filled together by parseIdProofs, each as a fresh LinkedList, and saved as documents only
	 * when ids is non-empty.
	 */
	private List names;
	private List ids;
	private final SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
	private RequestTask loadTask;
	private ConnectionChecker connectionChecker;
	private String forgetMessage;
	private String forgetStatus;

	private String appName, versionName;
	private int versionCode, downloadType;
	private String activityValue = "", uploadingMessage,whatsNew;
	private int uploadingFlag, displayFlag;
	/**
	 * serverActivityCodes is the server's Activity list split on commas; activityList is the saved
	 * list read back on each login click, and its first entry decides whether login may proceed.
	 */
	private String[] activityList, serverActivityCodes;
	private String surcharge;
	private String walletId, walletStatus, walletMessage;
	/**
	 * Time in elapsedRealtime milliseconds of the last accepted retry click, used to drop repeat
	 * clicks inside one second.
	 */
	private long lastClickTime = 0;

	/**
	 * Runs one SOAP post per execution: params[0] is the request name passed to postRequest,
	 * params[1] is the body built by SoapRequestBuilder, and requestName routes the reply. The
	 * activity is held weakly so that a pending call does not keep a closed screen in memory.
	 */
	private static class RequestTask extends AsyncTask {
		private final WeakReference activityRef;
		final String requestName;

		public RequestTask(String requestName, LoginActivity activity) {
			this.requestName = requestName;
			activityRef = new WeakReference(activity);
		}

		/**
		 * Runs on the background thread; once the activity has been collected, it skips the call
		 * and returns an empty string.
		 */
		protected String request(String... params) {
			if (activityRef.get() != null)
				return (((LoginActivity) activityRef.get()).webService.postRequest(params[0], params[1]));
			else
				return "";
		}

		/**
		 * Runs on the main thread, so handleResponse may touch views and dialogs; a reply that
		 * arrives after the activity is gone is dropped.
		 */
		protected void deliverResult(String result) {
			final LoginActivity activity = (LoginActivity) activityRef.get();
			if (activity == null)
				return;
			activity.handleResponse(requestName, result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return request((String[]) params);
		}

		@Override
		protected void onPostExecute(final Object result) {
			deliverResult((String) result);
		}
	}

	/**
	 * Shows a non-cancelable retry dialog that replaces any one already showing, so repeated
	 * version failures do not stack dialogs; its button reruns checkAppVersion. Exceptions from
	 * building or showing are swallowed, and nothing is shown once the activity is finishing.
	 */
	private void showAlertDialog(String title, String message) {
		try {
			if ((dialog != null && dialog.isShowing())) {
				dialog.dismiss();
			}
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);

			alertDialogBuilder
					.setMessage(message)
					.setTitle(title)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(StringIds.retry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									try {
										// Drops a click that comes within 1000 ms of the last
										// accepted one: after an accepted click at 5000 ms, a
										// click at 5600 ms returns here and one at 6200 ms passes.
										if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
											return;
										}
										lastClickTime = SystemClock.elapsedRealtime();
									} catch (Exception e) {
									}
									checkAppVersion();
								}
							});

			dialog = alertDialogBuilder.create();
			if (!isFinishing()) {
				dialog.show();
			}

		} catch (Exception e) {
		}

	}


	/**
	 * Dispatches a reply by the request name given to RequestTask. An empty reply, which request
	 * also returns when the activity is gone, counts as a network failure and ends the method
	 * before any parsing.
	 */
	private void handleResponse(String requestName, String response) {
		if (TextUtils.isEmpty(response)) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			// A failed login, password or wallet call opens InternetErrorActivity, while a failed
			// version check stays on this screen with a toast and the retry dialog.
			if (!requestName.equals("ApplicationVersionCheck")) {
				Intent intent = new Intent(getApplicationContext(), InternetErrorActivity.class);
				startActivity(intent);
			} else {
				ToastHelper.show(this, getString(StringIds.versionCheckFailed));
				showAlertDialog(getResources().getString(StringIds.versionErrorTitle), getResources().getString(StringIds.versionErrorMessage));
			}
			return;
		} else {

			if (requestName.equals("MyBookingLogin")) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
				// Order matters: the customer fields and the status must be parsed before the
				// check below reads loginStatus and custId.
				parseCustomerDetails(response, "LoginDetails");
				parseLoginStatus(response, "StatusMessage");

				parseIdProofs(response, "IDProof");

				if (ids != null && ids.size() > 0) {
					appSettings.saveDocuments(ids, names);
				}

				// Both conditions are needed: the server status must be exactly "1", and CustID
				// must parse to a positive number. custId starts at 0, so a reply without a
				// numeric CustID fails here unless an earlier reply set it.
				if (loginStatus.equals("1") && custId > 0) {
					session.saveRegistration(true, custName, custMobile, custEmail);
					session.setUserId(custId);
					session.setUserPassword(passwordField.getText().toString());
					session.setLoggedIn(Boolean.TRUE);
					try {
						// A new progress dialog covers the wallet verification that follows; the
						// GetVerifyWalletAccount branch dismisses it.
						progressDialog = new ProgressDialog(LoginActivity.this);
						progressDialog.setIndeterminate(true);
						progressDialog.setMessage(getString(StringIds.loadingMessage));
						progressDialog.setCancelable(false);
						progressDialog.show();
					} catch (Exception e) {
					}
					loadTask = new RequestTask("GetVerifyWalletAccount", LoginActivity.this);
					// The customer mobile number is passed in two argument positions, and the
					// password is taken from the field as typed.
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"GetVerifyWalletAccount", requestBuilder.buildVerifyWalletAccount(custEmail, String.valueOf(custId), custMobile, custName, passwordField.getText().toString(), custMobile, userType)});
				} else {
					AlertDialog.Builder messageBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					messageBuilder.setMessage(loginMessage)
							.setTitle(getString(StringIds.failureTitle))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog messageAlert = messageBuilder.create();
					messageAlert.show();
				}
			} else if (requestName.equals("ForgetPassword")) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
				// SendFeedBack carries the reply. Status "1", compared case-insensitively, gets
				// the alert title and any other value gets the failure title; both show the
				// server's message.
				parseForgetPassword(response, "SendFeedBack");

				if (forgetStatus.equalsIgnoreCase("1")) {

					AlertDialog.Builder messageBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					messageBuilder.setMessage(forgetMessage)
							.setTitle(StringIds.alertTitle)
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog messageAlert = messageBuilder.create();
					messageAlert.show();

				} else {

					AlertDialog.Builder messageBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					messageBuilder.setMessage(forgetMessage)
							.setTitle(getString(StringIds.failureTitle))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog messageAlert = messageBuilder.create();
					messageAlert.show();

				}
			} else if (requestName.equals("GetVerifyWalletAccount")) {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
				parseWalletAccount(response, "VerifyWalletAccount");
				// Only a non-empty status equal to "1", compared case-insensitively, stores the
				// wallet id. Any other outcome shows the server message, and its OK button still
				// goes on to the navigation screen.
				if (!TextUtils.isEmpty(walletStatus) && walletStatus.equalsIgnoreCase("1")) {
					session.setPassWalletId(walletId);
					Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
					// NEW_TASK with CLEAR_TASK removes this screen and everything below it, so
					// pressing back from the navigation screen does not return to login.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
					try {
						NavigationHelper.animateForward(LoginActivity.this);
					} catch (Exception e) {
					}
				} else {

					AlertDialog.Builder messageBuilder = new AlertDialog.Builder(LoginActivity.this);
					messageBuilder.setMessage(walletMessage)
							.setTitle("Wallet Verification")
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											finish();
											try {
												NavigationHelper.animateForward(LoginActivity.this);
											} catch (Exception e) {
											}
										}
									});
					AlertDialog messageAlert = messageBuilder.create();
					messageAlert.show();
				}
			}
		}

		// Reached only with a non-empty reply, since the empty case returned above.
		// parseLoginStatus also runs here and overwrites loginStatus and loginMessage with the
		// StatusMessage values from the version reply.
		if (requestName.equals("ApplicationVersionCheck")) {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
			}
			parseAppVersion(response, "ApplicationVersion");
			parseLoginStatus(response, "StatusMessage");
			// Version, upload and surcharge values are saved even when the Activity list is
			// missing; only the activity codes depend on the check below.
			appSettings.saveVersionAndDownloadType(versionCode, versionCode, downloadType);
			appSettings.saveUploadStatus(displayFlag,whatsNew, uploadingFlag, uploadingMessage, surcharge);
			// An Activity value of one character or none counts as a failed check and brings up
			// the retry dialog; a value such as "1,1,0" gives three codes, which are then padded.
			if (activityValue != null && activityValue.length() > 1) {
				// A shorter list is padded with nulls; saving a null removes that code, so it
				// reads back as its default.
				serverActivityCodes = Arrays.copyOf(serverActivityCodes, Math.max(serverActivityCodes.length, 19));
				appSettings.saveActivityPreferences(serverActivityCodes[0], serverActivityCodes[1], serverActivityCodes[2], serverActivityCodes[3], serverActivityCodes[4], serverActivityCodes[5], serverActivityCodes[6], serverActivityCodes[7], serverActivityCodes[8], serverActivityCodes[9], serverActivityCodes[10], serverActivityCodes[11], serverActivityCodes[12], serverActivityCodes[13], serverActivityCodes[14], serverActivityCodes[15], serverActivityCodes[16], serverActivityCodes[17], serverActivityCodes[18]);
			} else {
				showAlertDialog(getResources().getString(StringIds.versionErrorTitle), getResources().getString(StringIds.versionErrorMessage));

			}
		}


	}

	/**
	 * Collects the Name and ID text of each IDProof element into fresh lists. An element that
	 * lacks one tag adds only to the other list, so names and ids pair up by position only when
	 * every element has both.
	 */
	public void parseIdProofs(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		names = new LinkedList();
		ids = new LinkedList();
		if (nodeList != null && nodeList.getLength() > 0) {
			// The loop runs up to index getLength(), where item returns null, and the null check
			// skips that pass; every parse method here uses the same loop shape.
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						names.add(element.getElementsByTagName("Name").item(0).getTextContent());
					} catch (Exception ex) {
					}

					try {
						ids.add(element.getElementsByTagName("ID").item(0).getTextContent());
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Reads StatusMessage, Status and PassWalletID from each VerifyWalletAccount element. With
	 * several elements the last one's values win, and a missing tag leaves its field unchanged.
	 */
	public void parseWalletAccount(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						walletMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						walletStatus = element.getElementsByTagName("Status").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						walletId = element.getElementsByTagName("PassWalletID").item(0).getTextContent();
					} catch (Exception ex) {
					}

				}
			}
		}
	}

	/**
	 * Fills the customer fields from LoginDetails elements. Each tag is read in its own try block,
	 * so one missing or non-numeric value leaves only that field unchanged; for example, a CustID
	 * of "abc" keeps custId at its previous value.
	 */
	public void parseCustomerDetails(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						custId = Integer.parseInt(element.getElementsByTagName("CustID").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						custName = element.getElementsByTagName("CustName").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						custEmail = element.getElementsByTagName("CustEmail").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						custMobile = element.getElementsByTagName("CustMobile").item(0).getTextContent();
					} catch (Exception ex) {
					}
				}
			}
		}

	}

	/**
	 * Sets forgetMessage and forgetStatus from the SendFeedBack elements; with no such element,
	 * both keep their earlier values, which are null before any reply.
	 */
	public void parseForgetPassword(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						forgetMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
					} catch (Exception ex) {
					}

					try {
						forgetStatus = element.getElementsByTagName("Status").item(0).getTextContent();
					} catch (Exception ex) {
					}

				}
			}
		}

	}

	/**
	 * Shared by the login and version replies: reads StatusMessage and Status from the
	 * StatusMessage elements, so whichever reply was parsed last decides loginStatus.
	 */
	public void parseLoginStatus(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						loginMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
					} catch (Exception ex) {
					}

					try {
						loginStatus = element.getElementsByTagName("Status").item(0).getTextContent();
					} catch (Exception ex) {
					}
				}
			}
		}

	}

	/**
	 * Shows a blocking progress dialog unless the activity is finishing, then starts the version
	 * request. The reply lands in the ApplicationVersionCheck branch, which dismisses the dialog.
	 * Called from onCreate and from the retry button.
	 */
	public void checkAppVersion() {
		try {
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getString(StringIds.loadingMessage));
			progressDialog.setCancelable(false);
			if (!isFinishing()) {
				progressDialog.show();
			}
		} catch (Exception e) {
		}

		loadTask = new RequestTask("ApplicationVersionCheck", LoginActivity.this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ApplicationVersionCheck", requestBuilder.buildVersionCheck(0)});

	}


	/**
	 * Reads the version, download type, upload notice, surcharge and Activity list from
	 * ApplicationVersion elements. Integer fields go through Integer.parseInt, so a non-numeric
	 * value keeps the old number, and serverActivityCodes is replaced only when the Activity text
	 * has more than one character.
	 */
	public void parseAppVersion(String replyXml, String tag) {
		NodeList nodeList = null;
		Document doc;
		doc = webService.parseDocument(replyXml);
		if (doc != null) {
			nodeList = doc.getElementsByTagName(tag);
		}
		if (nodeList != null && nodeList.getLength() > 0) {
			for (int count = 0; count <= nodeList.getLength(); count++) {
				final Element element = (Element) nodeList.item(count);

				if (element != null) {
					try {
						appName = element.getElementsByTagName("AppName").item(0).getTextContent();
					} catch (Exception ex) {
					}

					try {
						versionName = element.getElementsByTagName("VersionName").item(0).getTextContent();
					} catch (Exception ex) {
					}

					try {
						versionCode = Integer.parseInt(element.getElementsByTagName("VersionCode").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						downloadType = Integer.parseInt(element.getElementsByTagName("AppDownloadType").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						whatsNew = element.getElementsByTagName("WhatsNew").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						displayFlag = Integer.parseInt(element.getElementsByTagName("IsDisplayDisplay").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						uploadingFlag = Integer.parseInt(element.getElementsByTagName("IsApplicationUploading").item(0).getTextContent());
					} catch (Exception ex) {
					}
					try {
						uploadingMessage = element.getElementsByTagName("UploadingMessage").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						surcharge = element.getElementsByTagName("IsSurcharge").item(0).getTextContent();
					} catch (Exception ex) {
					}
					try {
						activityValue = element.getElementsByTagName("Activity").item(0).getTextContent();
						if (activityValue != null && activityValue.length() > 1) {
							serverActivityCodes = activityValue.split(",");
						}

					} catch (Exception ex) {
					}

				}
			}
		}

	}

	/**
	 * Back goes to the navigation screen and finishes this one, instead of returning to whatever
	 * screen lies below.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
		startActivity(intent);
		finish();
		try {
			NavigationHelper.animateForward(LoginActivity.this);
		} catch (Exception e) {
		}
	}

	/**
	 * Binds the views, records device and package details in AppPreferences and static fields,
	 * starts the version check and then wires up the click handlers.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityLogin);

		homeImage = (ImageView) findViewById(ViewIds.homeImage);
		homeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toHome = new Intent(LoginActivity.this,
						NavigationDrawerActivity.class);
				startActivity(toHome);
				finish();
				try {
					NavigationHelper.animateForward(LoginActivity.this);
				} catch (Exception e) {
				}
			}
		});
		TextView headingView = (TextView) findViewById(ViewIds.headingText);
		headingView.setText(getString(StringIds.loginHeading));

		// Replaces the process-wide handler for uncaught exceptions, not just this screen's, with
		// a CrashReporter tied to this activity.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(LoginActivity.this, "LoginActivity"));
		connectionChecker = new ConnectionChecker(LoginActivity.this);
		loginButton = (Button) findViewById(ViewIds.loginButton);
		registerText = (TextView) findViewById(ViewIds.registerText);
		userType = session.getUserId();

		emailField = (EditText) findViewById(ViewIds.emailField);
		passwordField = (EditText) findViewById(ViewIds.passwordField);
		appSettings = new AppPreferences(LoginActivity.this);

		// ANDROID_ID is stored in the static SplashScreen.deviceId and copied to CommonUtils
		// below.
		SplashScreen.deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		appSettings.saveVersion(pInfo.versionCode, pInfo.versionName);
		try {
			CommonUtils.currentDeviceId = SplashScreen.deviceId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			CommonUtils.currentVersionCode = pInfo.versionCode;

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			CommonUtils.currentVersionName = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Combines the device model and OS release into one string of the form "MODEL ::
			// RELEASE".
			CommonUtils.currentDeviceModel = Build.MODEL + " :: " + Build.VERSION.RELEASE;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started before the click handlers are set; a login click passes the gate below only once
		// codes from this check or an earlier one have been saved.
		checkAppVersion();

		loginButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!emailField.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9]+\\.+[a-z.A-Z0-9]+")) {
					ToastHelper.show(LoginActivity.this, getString(StringIds.invalidEmail));
				} else if (TextUtils.isEmpty(passwordField.getText().toString().trim())) {
					ToastHelper.show(LoginActivity.this, getString(StringIds.emptyPassword));
				} else if (connectionChecker.isConnected()) {
					try {
						if (getCurrentFocus() != null) {
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), 0);
						}
					} catch (Exception e) {
					}
					// The saved codes are read on every click, so a newer version reply takes
					// effect without restarting the screen. Only a first code of "1" allows the
					// login request; anything else opens DisabledActivity and closes this screen.
					activityList = appSettings.getActivityCodes().split(",");
					if (activityList != null && activityList.length > 0 && activityList[0].equals("1")) {
						try {
							progressDialog = new ProgressDialog(LoginActivity.this);
							progressDialog.setIndeterminate(true);
							progressDialog.setMessage(getString(StringIds.loadingMessage));
							progressDialog.setCancelable(false);
						} catch (Exception e) {
						}
						if (!isFinishing()) {
							progressDialog.show();
						}
						// The reply arrives in the MyBookingLogin branch of handleResponse, which
						// dismisses this progress dialog.
						loadTask = new RequestTask("MyBookingLogin", LoginActivity.this);
						loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"MyBookingLogin", requestBuilder.buildMyBookingLogin(userType, emailField.getText().toString(), passwordField.getText().toString())});
					} else {
						Intent intent = new Intent(getApplicationContext(), DisabledActivity.class);
						intent.putExtra("Activity", "SplashScreen");
						startActivity(intent);
						finish();
					}
				} else {
					// With no connection, the request is never started and only an alert with the
					// no-connection message is shown.
					AlertDialog.Builder messageBuilder = new AlertDialog.Builder(
							LoginActivity.this);
					messageBuilder.setMessage(StringIds.noConnection)
							.setTitle(getString(StringIds.alertTitle))
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					AlertDialog messageAlert = messageBuilder.create();
					messageAlert.show();

				}


			}
		});


		// The registration and forgot-password screens open on top without finishing this one, so
		// pressing back returns here.
		findViewById(ViewIds.registerText).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity.this,
								RegistrationActivity.class);
						startActivity(intent);
						try {
							NavigationHelper.animateForward(LoginActivity.this);
						} catch (Exception e) {
						}
					}
				});


		findViewById(ViewIds.forgotPasswordText).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(LoginActivity.this,
								Activity_ForgotPassword.class);
						startActivity(intent);
						try {
							NavigationHelper.animateForward(LoginActivity.this);
						} catch (Exception e) {
						}
					}
				});

	}

	/**
	 * Cancels a request still pending when the activity is destroyed; a cancelled AsyncTask skips
	 * onPostExecute, so its reply never reaches handleResponse.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled task never delivers its reply, so it is cancelled only when the screen is
		// finishing; a screen that is only hidden gets the reply when it comes back.
		if (isFinishing() && loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

}
