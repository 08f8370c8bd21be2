/*
 * Shows one fragment at a time in a container: fragments are created lazily by the adapter on
 * first selection, added with an index-based tag, and later hidden or shown instead of being
 * replaced. restoreFragments finds tagged fragments again after the manager is recreated and must
 * run before setCurrentItem, or a second fragment with the same tag is added.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Locale;

public class FragmentSwitcher {
    public final FragmentManager fragmentManager;
    public final Adapter adapter;
    public final int containerId;
    public final Fragment[] fragments;
    public int currentIndex = -1;

    public FragmentSwitcher(FragmentManager fragmentManager, int containerId, Adapter adapter) {
        this.fragmentManager = fragmentManager;
        this.adapter = adapter;
        this.containerId = containerId;
        // The slot count is fixed by the adapter count at construction.
        this.fragments = new Fragment[adapter.getCount()];
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public Fragment getFragment(final int index) {
        if (index < 0 || index >= fragments.length) {
            return null;
        }

        return fragments[index];
    }

    public void restoreFragments() {
        for (int i = 0; i < fragments.length; i++) {
            // A fixed locale keeps the tag digits the same whatever the device locale, so tags
            // match those written by setCurrentItem; currentIndex is not changed here.
            String tag = String.format(Locale.CHINA, "fragment_tag_%d", i);
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            fragments[i] = fragment;
        }
    }

    public void setCurrentItem(final int index) {
        if (index < 0 || index >= fragments.length) {
            return;
        }

        // Reselecting the current index does nothing, including no onFragmentSelected call.
        if (currentIndex == index) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                continue;
            }

            Fragment fragment = fragments[i];
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }

        Fragment fragment = fragments[index];
        if (fragment == null) {
            fragments[index] = adapter.createFragment(index);
            String tag = String.format(Locale.CHINA, "fragment_tag_%d", index);
            transaction.add(containerId, fragments[index], tag);
        }
        else {
            transaction.show(fragment);
        }

        currentIndex = index;
        // commit schedules the transaction, so the fragment may not be attached yet when
        // onFragmentSelected runs.
        transaction.commit();

        adapter.onFragmentSelected(index);
    }

    public static abstract class Adapter {
        public abstract Fragment createFragment(int position);

        public abstract int getCount();

        public abstract void onFragmentSelected(int index);
    }
}
