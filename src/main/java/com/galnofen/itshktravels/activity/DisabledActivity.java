package com.galnofen.itshktravels.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

/**
 * Notice that the service has switched a feature off. Extra "Activity" = "SplashScreen" means the
 * whole app is off; otherwise only the feature that was picked is.
 */
public class DisabledActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_disabled);
        if ("SplashScreen".equals(getIntent().getStringExtra("Activity"))) {
            ((TextView) findViewById(ViewIds.tvDisabledMessage)).setText(getString(StringIds.app_disabled));
        }
        ((Button) findViewById(ViewIds.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
