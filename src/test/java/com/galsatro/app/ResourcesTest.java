package com.galsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's resources and the libraries' load under Robolectric, with the ids R$string pins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void appStringResolvesByItsPinnedId() {
        assertEquals(2131820620, R.string.app_name);
        assertEquals("加速器", RuntimeEnvironment.getApplication().getString(2131820620));
    }

    @Test
    public void appThemeAppliesToAnActivity() {
        // AppCompat refuses to create an activity whose theme is no Theme.AppCompat descendant
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true));
    }
}
