/*
 * Switches between two child pages, connecting to a hotspot and creating one, that share one
 * container. Each page is created the first time it is selected and is then kept, hidden or shown.
 * The settings button opens the settings screen for whichever page is selected. The selected index
 * is stored across recreation and is forced to 0 or 1 wherever it is set.
 */
package com.galsatro.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.galsatro.app.R;
import com.galsatro.app.ui.ConnectHotspotFragment;
import com.galsatro.app.ui.ConnectHotspotSettingsActivity;
import com.galsatro.app.ui.HotspotSettingsActivity;
import com.galsatro.app.ui.MobileHotspotFragment;

public class HotspotFragment extends BaseFragment {
    private static final String KEY_SELECTED_PAGE = "hotspot_selected_page";
    private static final int PAGE_COUNT = 2;
    private int selectedPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Any saved value other than 1 falls back to page 0.
            selectedPage = savedInstanceState.getInt(KEY_SELECTED_PAGE, 0) == 1 ? 1 : 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hotspot, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.hotspot_tab_connect).setOnClickListener(v -> selectPage(0));
        view.findViewById(R.id.hotspot_tab_create).setOnClickListener(v -> selectPage(1));
        view.findViewById(R.id.hotspot_page_settings).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), selectedPage == 0
                        ? ConnectHotspotSettingsActivity.class : HotspotSettingsActivity.class)));
        updatePages();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt(KEY_SELECTED_PAGE, selectedPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updatePages();
    }

    public void selectPage(int position) {
        selectedPage = position == 1 ? 1 : 0;
        updatePages();
    }

    public final void updatePages() {
        // Skips the update before the view exists or after the state is saved, because commitNow
        // after the state is saved throws IllegalStateException.
        if (getView() == null || getChildFragmentManager().isStateSaved()) {
            return;
        }
        TextView connectTab = requireView().findViewById(R.id.hotspot_tab_connect);
        TextView createTab = requireView().findViewById(R.id.hotspot_tab_create);
        connectTab.setSelected(selectedPage == 0);
        createTab.setSelected(selectedPage == 1);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                .setReorderingAllowed(true);
        for (int i = 0; i < PAGE_COUNT; i++) {
            // Tags "hotspot_page_0" and "hotspot_page_1" let an existing page be found again,
            // including after the fragment is recreated.
            String tag = "hotspot_page_" + i;
            Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
            if (fragment == null && i == selectedPage) {
                fragment = i == 0 ? new ConnectHotspotFragment() : new MobileHotspotFragment();
                transaction.add(R.id.hotspot_page_content, fragment, tag);
            }
            if (fragment != null) {
                if (i == selectedPage) {
                    transaction.show(fragment);
                } else {
                    transaction.hide(fragment);
                }
                // Only the selected page may resume, and only while this fragment is not hidden;
                // the others are capped at STARTED, so each page's onResume marks when it is
                // really visible.
                transaction.setMaxLifecycle(fragment, i == selectedPage && !isHidden()
                        ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
            }
        }
        transaction.commitNow();
    }
}
