package com.galnofen.itshktravels.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.res.LayoutIds;
import app.res.ViewIds;

import app.fragments.WalletHistoryFragment;
import app.fragments.WalletRechargeFragment;

import app.core.CrashReporter;
import app.core.NavigationHelper;

/**
 * The wallet screen: the balance header and two tabs, the transaction history and the recharge
 * form. WalletHistoryFragment writes the balance into balanceView.
 */
public class WalletActivity extends AppCompatActivity {

    /** Static so that WalletHistoryFragment can write the balance; set before the pages are built. */
    public static TextView balanceView;

    private void setupPager(ViewPager viewPager) {
        DroppingBoardingSelectionActivity.TabPagerAdapter adapter =
                new DroppingBoardingSelectionActivity.TabPagerAdapter(getSupportFragmentManager());
        adapter.addPage(new WalletHistoryFragment(), "History");
        adapter.addPage(new WalletRechargeFragment(), "Recharge");
        viewPager.setAdapter(adapter);
    }

    /** After a recharge this screen is the only one in its task, so back goes to the home screen. */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getApplicationContext(), NavigationDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        try {
            NavigationHelper.animateBack(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_wallet);
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this, "WalletActivity"));

        ((ImageView) findViewById(ViewIds.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(ViewIds.txt_title)).setText("My Wallet");
        balanceView = (TextView) findViewById(ViewIds.wallet_balance);

        ViewPager viewPager = (ViewPager) findViewById(ViewIds.wallet_pager);
        setupPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(ViewIds.wallet_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }
}
