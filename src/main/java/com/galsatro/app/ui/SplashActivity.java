/*
 * Launch screen that opens BootstrapActivity and finishes itself. Below API 31 it inflates a
 * splash layout and waits 500 ms. On 31 and above it sets no layout and posts with zero delay.
 */
package com.galsatro.app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate to take effect on the window.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < 31) {
            setContentView(R.layout.activity_splash);
        }

        Handler handler = new Handler(Looper.getMainLooper());
        long delay = Build.VERSION.SDK_INT < 31 ? 500L : 0L;
        handler.postDelayed(() -> {
            startActivity(new Intent(SplashActivity.this, BootstrapActivity.class));
            finish();
        }, delay);
    }
}
