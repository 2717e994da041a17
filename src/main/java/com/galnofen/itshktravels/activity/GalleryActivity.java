/*
 * Loads the gallery slides from the server's splash screen list and shows them in a ViewPager that
 * advances on its own. onCreate shows a progress dialog and starts a SplashListTask. The task
 * posts the request and passes the reply to onSplashResponse on the main thread. That method
 * parses the items and status, then shows an alert or builds the pager and a Timer. Timer ticks
 * run on the Timer's own thread, so each tick posts a Runnable to a main-thread Handler that moves
 * the pager. stopSlideshow, called from onStop and onDestroy, removes the pending callback and
 * cancels the timer.
 */
package com.galnofen.itshktravels.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.trips.views.ImagePagerAdapter;

import app.soap.SoapRequestBuilder;
import app.soap.XmlApiClient;

import app.database.AppPreferences;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.model.ActivityItem;

import app.core.CrashReporter;
import app.core.NavigationHelper;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GalleryActivity extends AppCompatActivity {

    private int pageIndex;
    /**
     * currentPage is the next page the slideshow will show. It is shared between the timer's
     * Runnable and the pager listener, and both run on the main thread.
     */
    private int currentPage;
    private Handler slideshowHandler;
    private Runnable slideshowRunnable;
    private Timer slideshowTimer;
    private ProgressDialog progressDialog;
    private SplashListTask splashTask;
    private PagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Filled by parseSplashList with the items kept as slides, and read by the adapter and the
     * Runnable.
     */
    private List slides;
    private AppPreferences settings;
    private final SoapRequestBuilder requestBuilder;
    private final XmlApiClient xmlClient;
    private int userId;
    private String status;
    private String statusMessage;
    private int screenWidth;
    private int screenHeight;
    private final String screenName;

    public GalleryActivity() {
        this.requestBuilder = new SoapRequestBuilder();
        this.xmlClient = new XmlApiClient();
        this.screenName = "Gallary Activity";
        this.currentPage = 0;
        this.pageIndex = 0;
    }

    /**
     * Runs from both onStop and onDestroy. Each step checks for null and then clears its field, so
     * a second call does nothing. The request is cancelled only once the screen is finishing or
     * destroyed, since only onCreate starts it.
     */
    private void stopSlideshow() {
        if ((this.isFinishing() || this.isDestroyed()) && this.splashTask != null) {
            this.splashTask.cancel(true);
            this.splashTask = null;
        }

        if (this.slideshowHandler != null) {
            try {
                this.slideshowHandler.removeCallbacks(this.slideshowRunnable);
                this.slideshowHandler = null;
            } catch (Exception e) {
                this.slideshowHandler = null;
            }
        }

        if (this.slideshowRunnable != null) {
            this.slideshowRunnable = null;
        }

        if (this.slideshowTimer != null) {
            this.slideshowTimer.cancel();
            this.slideshowTimer = null;
        }

    }

    /**
     * An empty reply closes the progress dialog and opens the internet error screen. A "0" status
     * shows the server's message and closes this screen when the user confirms. With slides, the
     * pager and timer start; with none, a "Data Not Found." alert closes the screen.
     */
    private void onSplashResponse(String actionType, String responseXml) {
        if (TextUtils.isEmpty(responseXml)) {
            Dialog dialog = this.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {}
            }
            startActivity(new Intent(this, InternetErrorActivity.class));
            return;
        }

        if (actionType.equals("ApplicationSplashScreenList")) {
            Dialog dialog = this.progressDialog;
            if (dialog != null && dialog.isShowing()) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {}
            }

            // Slides are parsed before the status is checked, so with status "0" any parsed slides
            // are never shown.
            parseSplashList(responseXml, "SplashScreenList");
            this.parseStatus(responseXml, "StatusMessage");
            if ("0".equalsIgnoreCase(this.status)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.statusMessage).setTitle(this.getString(StringIds.ALERT_TITLE)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        GalleryActivity.this.finish();
                        try {
                            NavigationHelper.animateBack(GalleryActivity.this);
                        } catch (Exception ex) {
                            ;
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                if (this.slides != null && this.slides.size() > 0) {
                    if (this.isFinishing()) {
                        return;
                    }

                    this.pagerAdapter = new ImagePagerAdapter(this, this.slides);
                    this.viewPager.setAdapter(this.pagerAdapter);
                    ActivityItem activityItem = new ActivityItem();

                    // After the loop, activityItem refers to the last slide, and its duration sets
                    // the period for the whole slideshow.
                    for (int i = 0; i < this.slides.size(); ++i) {
                        activityItem = (ActivityItem) this.slides.get(i);
                    }

                    try {
                        // The Handler is created here on the main thread, since onSplashResponse
                        // runs from onPostExecute, so the Runnable it receives moves the pager on
                        // that thread.
                        this.slideshowHandler = new Handler();
                        this.slideshowRunnable = new Runnable() {
                            public void run() {
                                // This wraps back to the first page past the last one. The
                                // post-increment shows the current value and then advances, e.g.
                                // with 3 slides the pages go 0, 1, 2, then reset to 0.
                                if (GalleryActivity.this.currentPage == GalleryActivity.this.slides.size()) {
                                    GalleryActivity.this.currentPage = 0;
                                }

                                GalleryActivity.this.viewPager.setCurrentItem(GalleryActivity.this.currentPage++, true);
                            }
                        };
                        this.slideshowTimer = new Timer();
                        // the duration is given in seconds; appending "000" turns it into milliseconds
                        this.slideshowTimer.schedule(new TimerTask() {
                            public void run() {
                                GalleryActivity.this.slideshowHandler.post(GalleryActivity.this.slideshowRunnable);
                            }
                        }, 500L, Integer.parseInt(activityItem.duration + "000"));
                    } catch (Exception e) {}
                } else {
                    if (this.isFinishing()) {
                        return;
                    }

                    AlertDialog.Builder statusAlertBuilder = new AlertDialog.Builder(this);
                    statusAlertBuilder.setMessage("Data Not Found.").setTitle("Alert!!..").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                            GalleryActivity.this.finish();
                        }
                    });
                    AlertDialog alertDialog = statusAlertBuilder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * For each element with the given tag, it reads id, Type, Details, StartDate, EndDate and
     * Duration into an ActivityItem. Each field is read in its own try, so a missing child leaves
     * only that field unset.
     */
    public void parseSplashList(String responseXml, String tagName) {
        Document document = xmlClient.parseDocument(responseXml);
        NodeList nodeList = null;
        if (document != null) {
            nodeList = document.getElementsByTagName(tagName);
        }

        if (nodeList != null && nodeList.getLength() > 0) {
            // nodeList.item returns null for an index past the end, and the null check skips it.
            for (int index = 0; index <= nodeList.getLength(); index++) {
                Element element = (Element) nodeList.item(index);
                ActivityItem item = new ActivityItem();
                if (element != null) {
                    try {
                        item.id = element.getElementsByTagName("id").item(0).getTextContent();
                    } catch (Exception e) {}

                    try {
                        item.type = element.getElementsByTagName("Type").item(0).getTextContent();
                    } catch (Exception e) {}

                    try {
                        item.details = element.getElementsByTagName("Details").item(0).getTextContent();
                    } catch (Exception e) {}

                    try {
                        item.startDate = element.getElementsByTagName("StartDate").item(0).getTextContent();
                        // The raw text is stored first and then replaced with epoch milliseconds.
                        // If parsing throws, the field keeps the raw text. The Z in the pattern
                        // takes an RFC 822 offset such as +0530.
                        item.startDate = String.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(item.startDate).getTime());
                    } catch (Exception e) {}

                    try {
                        item.endDate = element.getElementsByTagName("EndDate").item(0).getTextContent();
                        item.endDate = String.valueOf(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()).parse(item.endDate).getTime());
                    } catch (Exception e) {}

                    try {
                        item.duration = element.getElementsByTagName("Duration").item(0).getTextContent();
                        // An empty Duration or "0" falls back to a 5 second period.
                        if (item.duration == null || item.duration.equals("") || item.duration.equals("0")) {
                            item.duration = "5";
                        }
                    } catch (Exception e) {}

                    // Only items with a non-blank id and Type "3" become slides; all other types
                    // are dropped.
                    if (item.id.trim() != null && item.id.trim().length() > 0 && item.type.trim() != null && item.type.trim().equals("3")) {
                        this.slides.add(item);
                    }
                }
            }
        }
    }

    /**
     * Reads the Status and StatusMessage children of each element with the given tag. When several
     * match, the values from the last one win.
     */
    public void parseStatus(String responseXml, String tagName) {
        Document document = xmlClient.parseDocument(responseXml);
        NodeList nodeList = null;
        if (document != null) {
            nodeList = document.getElementsByTagName(tagName);
        }
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int index = 0; index <= nodeList.getLength(); index++) {
                Element element = (Element) nodeList.item(index);
                if (element != null) {
                    try {
                        this.status = element.getElementsByTagName("Status").item(0).getTextContent();
                    } catch (Exception e) {}

                    try {
                        this.statusMessage = element.getElementsByTagName("StatusMessage").item(0).getTextContent();
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void onBackPressed() {
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception e) {}
    }

    /**
     * Runs once per instance and sends the only request; everything after that happens in
     * onSplashResponse.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.GALLERY_LAYOUT);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, this.screenName));

        ((ImageView) findViewById(ViewIds.BACK_BUTTON)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
                try {
                    NavigationHelper.animateBack(GalleryActivity.this);
                } catch (Exception e) {}
            }
        });

        ((TextView) this.findViewById(ViewIds.TITLE_TEXT)).setText("Gallery");
        this.settings = new AppPreferences(this);
        this.viewPager = (ViewPager) findViewById(ViewIds.PAGER);
        this.slides = new ArrayList();
        // The request carries today's date as yyyy-MM-dd in the default locale, along with the
        // screen size in pixels, measured below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String currentDate = sdf.format(new Date());
        this.userId = this.settings.getUserId();
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenHeight = metrics.heightPixels;
        this.screenWidth = metrics.widthPixels;

        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setMessage(this.getString(StringIds.LOADING_MESSAGE));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        } catch (Exception e) {}

        this.splashTask = new SplashListTask("ApplicationSplashScreenList", this);
        this.splashTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"ApplicationSplashScreenList", this.requestBuilder.buildSplashScreenList(this.userId, currentDate, this.screenHeight, this.screenWidth)});
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
                ;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Any scroll, whether a swipe or the timer's own animation, copies the pager's
                // current item into currentPage, which the next tick starts from.
                GalleryActivity.this.currentPage = GalleryActivity.this.viewPager.getCurrentItem();
            }

            public void onPageSelected(int position) {
                ;
            }
        });
    }

    protected void onDestroy() {
        super.onDestroy();
        this.stopSlideshow();
    }

    /**
     * Calling stopSlideshow here stops the timer whenever the screen leaves view. It is not
     * restarted when the screen returns.
     */
    public void onStop() {
        super.onStop();
        this.stopSlideshow();
    }

    public class SplashListTask extends AsyncTask {
        final String type;
        private final WeakReference activityRef;

        public SplashListTask(String type, GalleryActivity activity) {
            this.type = type;
            this.activityRef = new WeakReference(activity);
        }

        /**
         * params[0] is the action name and params[1] is the built request. An activity that has
         * been collected makes the task return "" without a request.
         */
        protected String sendRequest(String... params) {
            return this.activityRef.get() != null ? ((GalleryActivity) this.activityRef.get()).xmlClient.postRequest(params[0], params[1]) : "";
        }

        /**
         * Drops the reply when the activity is gone; otherwise it passes the task's type and the
         * reply to onSplashResponse.
         */
        protected void deliverResult(String result) {
            GalleryActivity activity = (GalleryActivity) this.activityRef.get();
            if (activity == null) {
                return;
            }
            activity.onSplashResponse(this.type, result);
        }

        /**
         * The array comes from the String[] built in onCreate, so the cast holds.
         */
        protected Object doInBackground(Object[] params) {
            return this.sendRequest((String[]) params);
        }

        protected void onPostExecute(Object result) {
            this.deliverResult((String) result);
        }

    }
}
