package com.galnofen.itshktravels.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.res.LayoutIds;
import app.res.ViewIds;

/**
 * No-connection screen. Its retry starts the splash screen again when the splash screen opened it
 * (extra "caller"); from any other screen it closes, back to the screen that opened it.
 */
public class InternetErrorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_internet_error);
        final String caller = getIntent().getStringExtra("caller");
        ((Button) findViewById(ViewIds.btnRetry)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("SplashScreen".equals(caller)) {
                    Intent intent = new Intent(InternetErrorActivity.this, SplashScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                finish();
            }
        });
    }
}
