/*
 * Reads every activity the manifest declares from the package manager, then builds each one from
 * an explicit intent through setup(). That catches any activity that throws while it is created,
 * started or resumed. Each failure is kept with its stack trace and all are reported together in
 * one assertion, so one broken screen does not hide the others.
 */
package com.galsatro.app.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every activity the manifest declares opens from its intent: created, started and resumed, behind
 * the integrity check (the package's test shadow).
 */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    public void everyActivityOpensFromItsIntent() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Without this check, an empty list would pass the loop below without testing anything.
        assertTrue(activities.length > 0);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // asSubclass throws for a declared name that is not an Activity, and that is
                // recorded like any other failure.
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                Intent intent = new Intent().setClassName(app, info.name);
                Robolectric.buildActivity(type, intent).setup();
                // Runs up to a second of queued main-thread work, so errors from callbacks posted
                // during start-up are recorded under this activity's name.
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            } catch (Throwable t) {
                // Catching Throwable rather than Exception records errors too, such as a class
                // that cannot be loaded.
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                failures.add(info.name + ": " + trace);
            }
        }
        // The joined traces become the failure message.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
