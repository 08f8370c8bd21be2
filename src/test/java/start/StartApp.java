package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Starts the app under Robolectric as Android does: Robolectric creates the manifest's Application,
 * then this opens the MAIN/LAUNCHER activity, follows the activities it starts, and prints the one
 * that shows with its visible texts. Not a test (its name keeps it out of the suite): README's start
 * command runs it with -Dtest=StartApp. Its package has no test shadow: the integrity check in the
 * Application stays in force, so an unsigned run ends as the app's code says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static {
        System.out.println("start: the manifest's Application, then the MAIN/LAUNCHER activity");
    }

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        Intent next = launch.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
        Activity shown = null;
        for (int step = 0; next != null && step < 10; step++) {
            System.out.println("start: " + next.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, next).setup().get();
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            next = Shadows.shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("shows: " + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : ""));
        printTexts(shown.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
