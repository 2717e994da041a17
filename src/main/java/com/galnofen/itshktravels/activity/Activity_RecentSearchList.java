/*
 * Shows the user's recent searches, read from the local database, in a list with
 * JourneyListAdapter rows. The data is loaded once in onCreate, and when there is nothing to show
 * a toast appears and the screen closes at once. The system back key and the toolbar back button
 * both finish the screen and then play the back transition.
 */
package com.galnofen.itshktravels.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.trips.views.JourneyListAdapter;

import app.database.DatabaseHelper;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import java.util.List;

import app.core.CrashReporter;
import app.core.NavigationHelper;
import app.core.ToastHelper;

public class Activity_RecentSearchList extends AppCompatActivity {
    private final String logTag = "Activity_RecentSearchList";
    private ListView recentList;
    private JourneyListAdapter adapter;
    private List searches;

    @Override
    public void onBackPressed() {
        // finish() runs first, and a failure in the transition animation is swallowed so it cannot
        // stop the screen from closing.
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityRecentSearchList);

        // This replaces the uncaught-exception handler for every thread of the process, not only
        // this screen's.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, logTag));

        ((ImageView) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                try {
                    NavigationHelper.animateBack(Activity_RecentSearchList.this);
                } catch (Exception ignored) {
                }

            }
        });
        ((TextView) findViewById(ViewIds.toolbarTitle)).setText(getString(StringIds.recentSearchTitle));
        recentList = (ListView) findViewById(ViewIds.recentSearchList);

        DatabaseHelper db = new DatabaseHelper(this);
        searches = db.getRecentSearches();
        // The helper is closed straight after the read, so the adapter gets only the returned
        // list.
        db.close();

        // A null result and an empty list both take the toast-and-finish path.
        if (searches != null && searches.size() > 0) {
            adapter = new JourneyListAdapter(searches, this);
            recentList.setAdapter(adapter);
        } else {
            ToastHelper.show(this,
                    getString(StringIds.noDataFound)
            );
            finish();
        }

    }
}
