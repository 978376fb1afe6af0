/*
 * Shows the splash layout and, one second after each resume, starts the main screen and finishes
 * itself. Pausing cancels the pending switch, so leaving early means the full second starts over
 * when the splash resumes.
 */
package com.calvinix.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher: shows the splash briefly, then opens the main screen.
 */
public class SplashActivity extends AppCompatActivity {
    private static final long SPLASH_MS = 1000;
    private final Handler handler = new Handler();
    private final Runnable openMain = () -> {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(openMain, SPLASH_MS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(openMain);
        super.onPause();
    }
}
