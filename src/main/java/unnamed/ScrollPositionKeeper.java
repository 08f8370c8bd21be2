/*
 * Remembers a NestedScrollView's vertical offset and restores it with a one-shot pre-draw listener
 * once the view is laid out. savedScrollY and restorePending are shared state: while a restore is
 * pending, getScrollY returns the saved value, and afterwards it reads the view's live offset. The
 * expected order is attach, then optionally saveScrollPosition or setScrollPosition, then
 * restoreScroll. release keeps the last offset and drops the view.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.core.widget.NestedScrollView;

/**
 * 这个工具类用于暂时保存并恢复NestedScrollView的滚动位置
 */
public final class ScrollPositionKeeper {
    public NestedScrollView scrollView;
    public boolean restorePending = true;
    public int savedScrollY;
    public ViewTreeObserver observer;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;

    public void attach(NestedScrollView nestedScrollView) {
        removePreDrawListener();
        scrollView = nestedScrollView;
        // Disables the view's own instance-state saving, so only this class restores the offset.
        scrollView.setSaveEnabled(false);
        restorePending = true;
    }

    public final void removePreDrawListener() {
        // An observer that is no longer alive has been merged into the view's current one, so
        // removal goes through that one instead.
        ViewTreeObserver target = observer;
        if (target != null && !target.isAlive() && scrollView != null) {
            target = scrollView.getViewTreeObserver();
        }
        if (target != null && target.isAlive() && preDrawListener != null) {
            target.removeOnPreDrawListener(preDrawListener);
        }
        observer = null;
        preDrawListener = null;
    }

    /**
     * 保存当前滚动位置
     */
    public void saveScrollPosition() {
        savedScrollY = getScrollY();
        removePreDrawListener();
        restorePending = true;
    }

    /**
     * 直接设置恢复位置
     */
    public void setScrollPosition(int scrollY) {
        removePreDrawListener();
        savedScrollY = Math.max(0, scrollY);
        restorePending = true;
    }

    /**
     * 在视图完成布局后的下一次绘制前恢复滚动位置
     */
    public void restoreScroll() {
        // Returns early when there is no view, nothing to restore, or a listener already
        // registered. Repeated calls therefore add at most one listener.
        if (scrollView == null || !restorePending || preDrawListener != null) {
            return;
        }

        NestedScrollView currentView = scrollView;
        observer = currentView.getViewTreeObserver();
        final ViewTreeObserver currentObserver = observer;
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // A listener left over from an earlier view or request removes itself from
                // whichever observer is still alive and lets the frame draw.
                if (scrollView != currentView || preDrawListener != this) {
                    ViewTreeObserver liveObserver = currentObserver.isAlive()
                            ? currentObserver : currentView.getViewTreeObserver();
                    if (liveObserver.isAlive()) {
                        liveObserver.removeOnPreDrawListener(this);
                    }
                    return true;
                }

                // Returning true without restoring waits for a later frame, until the view is laid
                // out with a non-zero size.
                if (currentView.getWidth() == 0 || currentView.getHeight() == 0 || currentView.isLayoutRequested()) {
                    return true;
                }

                removePreDrawListener();
                if (restorePending) {
                    currentView.scrollTo(0, savedScrollY);
                    // Reads back the offset the view accepted, which NestedScrollView clamps when
                    // the content is shorter than requested.
                    savedScrollY = currentView.getScrollY();
                    restorePending = false;
                }
                return true;
            }
        };
        observer.addOnPreDrawListener(preDrawListener);
        // Invalidating forces a draw pass, so the pre-draw callback fires even if nothing else
        // changes.
        currentView.invalidate();
    }

    public int getScrollY() {
        View view = scrollView;
        if (view != null && !restorePending) {
            savedScrollY = view.getScrollY();
        }
        return savedScrollY;
    }

    public void release() {
        savedScrollY = getScrollY();
        removePreDrawListener();
        scrollView = null;
        restorePending = true;
    }
}
