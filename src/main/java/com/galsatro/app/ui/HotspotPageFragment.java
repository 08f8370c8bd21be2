/*
 * Base class for hotspot page fragments. onCreateView inflates the subclass layout and hides its
 * first child, then onViewCreated hands off to setupPage. Dialogs shown through showTrackedDialog
 * are kept in openDialogs. They are dismissed in onDestroyView, along with pending uiHandler
 * callbacks. Visibility checks combine the activity, the view and the hidden state of this
 * fragment and its ancestors, and they gate dialogs, tab switches and posted tasks.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.ui.fragment.BaseFragment;

import java.util.ArrayList;

import unnamed.MaintenanceUtils;

/** 热点页 Fragment 基类：封装可见性判断与弹窗管理。 */
public abstract class HotspotPageFragment extends BaseFragment {

    /**
     * Set on attach and replaced by the application context on detach, so getHostContext still
     * returns a context afterwards without holding the activity.
     */
    public Context hostContext;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<Dialog> openDialogs = new ArrayList<>();

    public abstract int getLayoutId();

    public abstract void setupPage(Bundle savedInstanceState);

    public final Context getHostContext() {
        return hostContext;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostContext = context;
    }

    @Override
    public void onDestroyView() {
        // Showing dialogs are dismissed before the list is cleared, so no dialog window outlives
        // the view.
        for (Dialog d : openDialogs) {
            if (d.isShowing()) d.dismiss();
        }
        openDialogs.clear();
        // A null token removes every pending callback, which includes tasks posted by runIfAlive.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        hostContext = hostContext.getApplicationContext();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the layout root to be a ViewGroup, and getChildAt(0) requires it to
        // have at least one child.
        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);

        view.setFitsSystemWindows(false);

        View search = view.getChildAt(0);
        search.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupPage(savedInstanceState);
    }

    public final <T extends View> T findView(int id) {
        return requireView().findViewById(id);
    }

    public final boolean isDetachedOrDestroyed() {
        return !isAdded() || getView() == null || getActivity().isDestroyed();
    }

    public final boolean isActivityGone() {
        return getActivity() == null || getActivity().isFinishing() || getView() == null;
    }

    public final boolean isVisibleToUser() {
        if (isActivityGone() || isDetachedOrDestroyed()) return false;
        Fragment f = this;
        // Walks up the parent chain because a fragment inside a hidden parent does not report
        // itself as hidden.
        while (f != null) {
            if (f.isHidden()) return false;
            f = f.getParentFragment();
        }
        return true;
    }

    public final void goToMainTab() {
        if (isVisibleToUser() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).selectTab(0);
        }
    }

    public final void showNoticeDialog() {
        if (!isVisibleToUser() || !(getActivity() instanceof MainActivity)) return;
        MainActivity host = (MainActivity) getActivity();
        // The notice is only shown while the host's tab navigator is on index 2. Afterwards
        // goToMainTab switches to tab 0.
        if (host.tabNavigator.getCurrentIndex() != 2) return;

        String title = MaintenanceUtils.getMaintenanceTitle(host);
        String content = MaintenanceUtils.getMaintenanceContent(host);

        Dialog dialog = new CustomDialog.Builder(host)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton("知道了", (d, w) -> d.dismiss()).create();
        showTrackedDialog(dialog);
        goToMainTab();
    }

    public final void runIfAlive(Runnable task) {
        uiHandler.post(() -> {
            // Liveness is checked again when the task runs, since the fragment may have lost its
            // view between posting and execution.
            if (!isActivityGone() && !isDetachedOrDestroyed()) {
                task.run();
            }
        });
    }

    public final void showTrackedDialog(Dialog dialog) {
        // A dialog offered while the fragment is not visible is neither tracked nor shown.
        if (!isVisibleToUser()) return;
        // Iterating backwards keeps the indices valid while removing. Dialogs that are no longer
        // showing are pruned, so the list only holds live ones.
        for (int i = openDialogs.size() - 1; i >= 0; i--) {
            if (!openDialogs.get(i).isShowing()) {
                openDialogs.remove(i);
            }
        }
        openDialogs.add(dialog);
        dialog.show();
    }
}
