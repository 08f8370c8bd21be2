/*
 * Checks that every layout file in the app's own resource folder inflates under AppTheme inside a
 * Robolectric activity. It records each failure instead of stopping at the first one. All
 * inflations share one themed activity and one FrameLayout parent, and each file name is turned
 * into a resource id with getIdentifier. custom_notification goes through RemoteViews.apply and
 * every other layout through the activity's LayoutInflater. A second test waits for
 * MyLottieAnimationView to load its animation and checks that playback has advanced.
 */
package com.galsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieCompositionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every layout inflates under the app theme, as the screens, dialogs, list items and views inflate
 * it; custom_notification also as the RemoteViews the notification shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
    @Test
    public void everyLayoutInflatesUnderTheAppTheme() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // setup() runs onCreate, and AppCompat rejects an activity whose theme does not descend
        // from Theme.AppCompat, so the theme has to be set before setup() is called.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        // The parent only supplies layout params; inflating with attachToRoot false keeps each
        // view out of it, so one parent can serve every file.
        FrameLayout parent = new FrameLayout(activity);

        List<String> failed = new ArrayList<>();
        // the app's own layouts (R.layout also holds the libraries')
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            // Stripping the extension turns a file such as "x.xml" into the resource name "x".
            // getIdentifier gives 0 for a name with no layout, and inflating id 0 throws a
            // RuntimeException that the catch below records.
            String name = file.replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            try {
                View view = name.equals("custom_notification")
                        ? new RemoteViews(activity.getPackageName(), id).apply(activity, parent)
                        : activity.getLayoutInflater().inflate(id, parent, false);
                assertNotNull(view);
            } catch (RuntimeException | LinkageError e) {
                // Inflation errors arrive wrapped, so the loop walks down to the innermost cause
                // and records that instead of the wrapper.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failed.add(name + ": " + cause);
            }
        }
        // The assertion message joins every failure, one per line, so a failing run names all the
        // broken layouts at once.
        assertEquals(String.join("\n", failed), 0, failed.size());
        // Pins the layout count, so adding or removing a layout file without updating the test
        // fails here.
        assertEquals(94, files.length);
        // the animation StateBall plays
        assertNotNull(LottieCompositionFactory.fromAssetSync(activity, "connecting.json").getValue());
    }

    @Test
    public void myLottieAnimationViewPlaysOnceItsAnimationLoads() {
        MyLottieAnimationView view = new MyLottieAnimationView(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // The view's animation field is set only once its composition has loaded; a progress above
        // zero then shows that playback has started.
        JobTestSupport.waitUntil("animation", () -> view.animation != null);
        assertTrue(view.animation.getProgress() > 0);
    }
}
