package com.galsatro.app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsatro.app.R;

import unnamed.StatusBarUtils;

/** Shows ConnectHotspotFragment on its own, outside the hotspot tab. */
public class ConnectHotspotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createPage())
                    .commit();
        }
    }

    protected Fragment createPage() {
        return new ConnectHotspotFragment();
    }
}
