/*
 * Checks that ScrollPositionKeeper carries an offset over to a rebuilt view. The offset is set
 * while a first view is attached, and a restore is requested on that view before it is ever drawn.
 * The offset still ends up on a second view attached later, once that view is laid out and
 * pre-drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scroll offset a screen keeps across a rebuilt view. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScrollPositionKeeperTest {

    /**
     * The 5000 px child inside a 400 px frame gives a scroll range of 4600, so an offset of 300
     * fits and is not clamped.
     */
    private static NestedScrollView tallScroll(Activity activity) {
        NestedScrollView scroll = new NestedScrollView(activity);
        View content = new View(activity);
        content.setMinimumHeight(5000);
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5000));
        return scroll;
    }

    private static void show(Activity activity, View view) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        // The first idle runs the layout that setContentView queued, so the view has a size before
        // the pre-draw listeners run.
        shadowOf(Looper.getMainLooper()).idle();
        // one draw pass runs the pre-draw listeners
        view.getViewTreeObserver().dispatchOnPreDraw();
        // Runs any work the pre-draw listeners posted to the main looper before the offset is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRebuiltViewGetsThePositionBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollPositionKeeper keeper = new ScrollPositionKeeper();
        keeper.attach(tallScroll(activity));
        keeper.setScrollPosition(300);
        keeper.restoreScroll(); // the first view is dropped before it is ever drawn
        NestedScrollView second = tallScroll(activity);
        keeper.attach(second);
        keeper.restoreScroll();
        show(activity, second);
        // The second view shows the offset set on the first, so neither the restore on the dropped
        // view nor the new attach lost it.
        assertEquals(300, second.getScrollY());
    }
}
