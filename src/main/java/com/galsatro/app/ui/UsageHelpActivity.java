/*
 * Shows the help page: a back control that finishes the activity, and a QuestionFragment placed in
 * the help_page_host container.
 */
package com.galsatro.app.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galsatro.app.R;
import com.galsatro.app.ui.fragment.QuestionFragment;

import unnamed.StatusBarUtils;

public class UsageHelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_usage_help);

        findViewById(R.id.help_page_back).setOnClickListener(v -> finish());

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and replacing it would discard that fragment and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.help_page_host, new QuestionFragment()).commit();
        }
    }
}
