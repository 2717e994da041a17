/*
 * Lets the user pick a boarding point and a dropping point for the current leg of a trip, on two
 * tabs backed by a ViewPager. Tab 0 holds PickupFragment and tab 1 holds DropoffFragment, and
 * changing tabs shows the matching one of two content views with an entry animation. The toolbar
 * shows the route, with the city order swapped when the stored return-trip value is 2: from A to B
 * becomes "B  To  A". Selection state lives in static fields, so other classes can read the chosen
 * indexes, set the tab subtitles and switch tabs through selectTab. Leaving by either back path
 * clears both indexes and the selected flag of every point in SeatArrangementActivity's shared
 * boarding list.
 */
package com.galnofen.itshktravels.activity;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.database.AppPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.res.AnimIds;
import app.res.ColorIds;
import app.res.LayoutIds;
import app.res.ViewIds;

import app.fragments.DropoffFragment;
import app.fragments.PickupFragment;

import java.util.ArrayList;
import java.util.List;

import app.util.BoardingPoint;
import app.core.CrashReporter;
import app.core.NavigationHelper;

public class DroppingBoardingSelectionActivity extends AppCompatActivity {

    private final String tag = "Boarding Dropping Activity";
    /**
     * This is static so that selectTab can reach it, and it holds the pager of the most recently
     * created instance.
     */
    private static ViewPager viewPager;

    /**
     * These are views inside the two custom tab layouts, assigned in onCreate and replaced each
     * time the screen is created.
     */
    public static TextView boardingTitle, droppingTitle, boardingSubtitle, droppingSubtitle;
    private TabLayout tabLayout;
    private View boardingView;
    private View droppingView;
    /**
     * Both indexes are reset to 0 when this screen opens and on every way back out of it.
     */
    public static int droppingIndex;
    public static int boardingIndex;
    private AppPreferences routeInfo;
    private Context context;
    private Bundle arguments;

    /**
     * This works only after onCreate has set viewPager, where 0 is the boarding tab and 1 is the
     * dropping tab.
     */
    public static void selectTab(int tab) {
        viewPager.setCurrentItem(tab);

    }

    private void setupPager(ViewPager viewPager) {

        Fragment dropping = new DropoffFragment();
        dropping.setArguments(arguments);

        Fragment boarding = new PickupFragment();
        boarding.setArguments(new Bundle());

        // Pages are added boarding first, so adapter positions 0 and 1 match the tab indexes used
        // with getTabAt and in onTabSelected.
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addPage(boarding, "Boarding");
        adapter.addPage(dropping, "Dropping");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps pages and titles in two parallel lists, so the title at position i labels the fragment
     * at position i. addPage is the only method that adds to them, and it adds to both together,
     * so they stay the same length.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List fragments = new ArrayList();
        private final List titles = new ArrayList();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The raw lists hold Object, which is why this method and getItem cast.
            return (CharSequence) titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity, and the resets below still run
        // afterwards in this same call.
        super.onBackPressed();
        boardingIndex = 0;
        droppingIndex = 0;
        if (SeatArrangementActivity.boardingPoints != null && SeatArrangementActivity.boardingPoints.size() > 0)

        {
            // Clears the selection on every boarding point, so the next visit starts with none
            // chosen.
            for (int i = 0; i < SeatArrangementActivity.boardingPoints.size(); i++) {
                ((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i)).setSelected(0);

            }
        }
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityDroppingBoarding);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, tag));
        routeInfo = new AppPreferences(this);
        context = this;
        // Each leg starts with nothing chosen: the onward leg's picks must not count for the
        // return leg.
        boardingIndex = 0;
        droppingIndex = 0;

        ((ImageView) findViewById(ViewIds.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This does the same clean-up as onBackPressed, for the toolbar back button.
                finish();
                boardingIndex = 0;
                droppingIndex = 0;
                if (SeatArrangementActivity.boardingPoints != null && SeatArrangementActivity.boardingPoints.size() > 0)

                {
                    for (int i = 0; i < SeatArrangementActivity.boardingPoints.size(); i++) {
                        ((BoardingPoint) SeatArrangementActivity.boardingPoints.get(i)).setSelected(0);

                    }
                }
                try {
                    NavigationHelper.animateBack(DroppingBoardingSelectionActivity.this);
                } catch (Exception ignored) {
                }

            }
        });

        ((TextView) findViewById(ViewIds.toolbarTitle)).setText(routeInfo.getReturnTrip() == 2 ? routeInfo.getToCityName()
                + "  To  " + routeInfo.getFromCityName() : routeInfo.getFromCityName() + "  To  "
                + routeInfo.getToCityName());

        viewPager = (ViewPager) findViewById(ViewIds.viewPager);
        setupPager(viewPager);

        // Giving each tab its own custom view
        tabLayout = (TabLayout) findViewById(ViewIds.tabLayout);
        // Links the tabs to the pager and creates one tab per adapter page from the page titles.
        // The custom views set next replace how those two tabs are drawn.
        tabLayout.setupWithViewPager(viewPager);

        droppingView = findViewById(ViewIds.droppingView);
        boardingView = findViewById(ViewIds.boardingView);

        final View boardingTabView = LayoutInflater.from(this).inflate(
                LayoutIds.customTab,
                null, false);
        boardingTitle = (TextView) boardingTabView
                .findViewById(ViewIds.tabTitle);
        boardingTitle.setText("Boarding");

        boardingSubtitle = (TextView) boardingTabView
                .findViewById(ViewIds.tabSubtitle);

        // getTabAt(0) and getTabAt(1) exist because setupPager added exactly two pages.
        tabLayout.getTabAt(0).setCustomView(boardingTabView);

        final View droppingTabView = LayoutInflater.from(this).inflate(
                LayoutIds.customTab,
                null, false);
        droppingTitle = (TextView) droppingTabView
                .findViewById(ViewIds.tabTitle);
        droppingTitle.setText("Dropping");

        droppingSubtitle = (TextView) droppingTabView
                .findViewById(ViewIds.tabSubtitle);

        tabLayout.getTabAt(1).setCustomView(droppingTabView);
        routeInfo = new AppPreferences(this);

        // The first child of a TabLayout is the strip that holds the tab views, and the instanceof
        // check skips the divider styling when it is not a LinearLayout.
        View root = tabLayout.getChildAt(0);
        if (root instanceof LinearLayout) {
            ((LinearLayout) root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(
                    ColorIds.tabDivider)); // * set the color
            drawable.setSize(2, 1); // 2 is width of divider

            ((LinearLayout) root).setDividerPadding(10);
            ((LinearLayout) root).setDividerDrawable(drawable);
        }
        // Two Animation objects are loaded from the same resource, one per content view, so each
        // view starts its own instance.
        final Animation droppingAnim = AnimationUtils
                .loadAnimation(getApplicationContext(),
                        AnimIds.tabContentIn);
        final Animation boardingAnim = AnimationUtils
                .loadAnimation(getApplicationContext(),
                        AnimIds.tabContentIn);

        // Starts on the boarding view to match tab 0, which is selected when the tabs are first
        // set up.
        boardingView.setVisibility(View.VISIBLE);
        droppingView.setVisibility(View.INVISIBLE);

        boardingView.startAnimation(boardingAnim);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only positions 0 and 1 exist. The chosen view becomes visible and the other
                // becomes INVISIBLE, so both keep their place in the layout.
                if (tab.getPosition() == 0) {
                    boardingView.setVisibility(View.VISIBLE);
                    droppingView.setVisibility(View.INVISIBLE);

                    boardingView.startAnimation(boardingAnim);

                }
                if (tab.getPosition() == 1) {
                    droppingView.setVisibility(View.VISIBLE);
                    boardingView.setVisibility(View.INVISIBLE);
                    droppingView.startAnimation(droppingAnim);

                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
}
