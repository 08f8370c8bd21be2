/*
 * Lets the user choose installed apps for per-app acceleration and pick whether the chosen apps
 * are the only ones accelerated or are excluded; the switch turns per-app mode on or off. onCreate
 * seeds selectedPackages from AppListStore, then a single background thread lists installed
 * packages, drops this app and most system apps, sorts them by label, and posts the result to the
 * main thread. rebuildList combines allApps, selectedPackages and searchQuery into displayRows, a
 * flat list of header and app rows that AppListAdapter draws by position. Toggling a row updates
 * the map and AppListStore together, then rebuilds the list. The mode is kept in SharedPreferences
 * through AppAccelerationPrefs and mirrored into the switch and radio group by refreshModeUi.
 */
package com.galsatro.app.ui;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.data.AppInfo;
import com.galsatro.app.util.AppAccelerationPolicy;
import com.galsatro.app.util.AppAccelerationPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AppListStore;
import unnamed.StatusBarUtils;

/**
 * App picker for acceleration. The selection lives in selectedPackages and is written to
 * AppListStore on every toggle.
 */
public class AppListActivity extends AppCompatActivity implements TextWatcher {
    // System packages that are still offered in the picker
    public static final Set<String> allowedSystemPackages = new HashSet<>(Arrays.asList(
            "com.android.browser",
            "com.miui.video",
            "com.xiaomi.market",
            "com.android.thememangger",
            "com.vivo.hybrid",
            "com.vivo.browser",
            "com.bbk.appstore",
            "com.huawei.fastapp",
            "com.huawei.browser",
            "com.huawei.appmarket",
            "com.huawei.android.thememanger",
            "com.oplus.wallpapers",
            "com.nearme.instant.platform",
            "com.heytap.browser",
            "com.heytap.market",
            "com.huawei.himovie",
            "com.huawei.music",
            "com.huawei.android.totemweather",
            "com.nearme.instant.platf",
            "com.sec.android.app.samsungapps",
            "com.sec.android.app.sbrowser",
            "com.ume.browser",
            "zte.com.market"
    ));

    /**
     * Work from the executor reaches the lists and views only through posts to this main-thread
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs one load at a time; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final List<AppItem> allApps = new ArrayList<>();
    /**
     * Header rows have a title and a null app, and app rows have a null title; the adapter uses
     * this to choose the row kind.
     */
    public final List<ListRow> displayRows = new ArrayList<>();
    /**
     * Maps package name to display name; insertion order sets the order of
     * uninstalled-but-selected rows in rebuildList.
     */
    public final Map<String, String> selectedPackages = new LinkedHashMap<>();
    public final AppListAdapter adapter = new AppListAdapter();

    public SwitchMaterial vpnModeSwitch;
    public RadioGroup modeGroup;
    public TextView statusText;
    public TextView descriptionText;
    public TextView selectionCountText;
    public StatePage statePage;
    public RefreshableView refreshView;
    /**
     * Kept trimmed and lower-cased; when empty, every row matches, because contains("") is true.
     */
    public String searchQuery = "";
    /**
     * Set when a load starts and cleared only in the posted success or error callback, so a second
     * load cannot overlap the first.
     */
    public boolean loading;
    public boolean suppressModeListener;
    public SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_app_acceleration);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Entries with a null package name, or with this app's own package name, are not copied
        // into the selection.
        ArrayList<AppInfo> legacySelected = AppListStore.getApps(0);
        if (legacySelected != null) {
            for (AppInfo appInfo : legacySelected) {
                if (appInfo.getPackageName() != null && !appInfo.getPackageName().equals(getPackageName())) {
                    selectedPackages.put(appInfo.getPackageName(), appInfo.getName());
                }
            }
        }

        initViews();
        loadInstalledApps();
        // The launching intent is returned with RESULT_OK, so the caller gets OK however this
        // screen is closed.
        setResult(RESULT_OK, getIntent());
    }

    public final void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        vpnModeSwitch = findViewById(R.id.appVpnMode);
        modeGroup = findViewById(R.id.app_acceleration_modes);
        statusText = findViewById(R.id.app_acceleration_status);
        descriptionText = findViewById(R.id.app_acceleration_description);
        selectionCountText = findViewById(R.id.app_acceleration_selection_count);
        statePage = findViewById(R.id.statePage);
        refreshView = findViewById(R.id.mainRefresh);

        EditText searchApp = findViewById(R.id.searchApp);
        searchApp.addTextChangedListener(this);

        RecyclerView appListView = findViewById(R.id.rvAppList);
        appListView.setLayoutManager(new LinearLayoutManager(this));
        appListView.setAdapter(adapter);

        // A checked switch writes the global-proxy-off preference; the flag skips this write while
        // refreshModeUi sets the switch from the stored mode.
        vpnModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (suppressModeListener) {
                return;
            }
            AppAccelerationPrefs.setGlobalProxyOff(prefs, isChecked);
            refreshModeUi();
        });

        // "Only" stores exclude=false and "exclude" stores exclude=true; refreshModeUi then reads
        // the resulting mode back.
        findViewById(R.id.app_acceleration_only).setOnClickListener(v -> setMode(false));
        findViewById(R.id.app_acceleration_exclude).setOnClickListener(v -> setMode(true));

        // Pull-to-refresh and the retry button both reload; while a load runs, the call is dropped
        // and that load clears the refresh spinner when it finishes.
        refreshView.setOnRefreshListener(this::loadInstalledApps);
        statePage.setOnTrgAgainListener(this::loadInstalledApps);
        refreshModeUi();
    }

    public final void loadInstalledApps() {
        if (loading) {
            return;
        }
        loading = true;
        statePage.setPageState(StatePage.PageState.LOADING);
        // The selection is copied on the main thread so the background loop never reads the map
        // while a toggle changes it.
        Set<String> currentSelection = new HashSet<>(selectedPackages.keySet());
        executor.execute(() -> {
            try {
                PackageManager packageManager = getPackageManager();
                List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
                List<AppItem> apps = new ArrayList<>();
                for (PackageInfo packageInfo : packageInfoList) {
                    // shutdownNow in onDestroy interrupts this thread, and the loop then stops
                    // without posting any result.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // This app's own package is never offered, which matches its removal from the
                    // stored selection in onCreate.
                    if (packageInfo.applicationInfo == null || getPackageName().equals(packageInfo.packageName)) {
                        continue;
                    }

                    boolean isSystemApp = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    // A system package is kept only if it is in allowedSystemPackages or already
                    // selected, so a selected system app stays visible and can be deselected.
                    if (isSystemApp && !allowedSystemPackages.contains(packageInfo.packageName) && !currentSelection.contains(packageInfo.packageName)) {
                        continue;
                    }

                    // Lookup fails if the package is removed between listing and icon loading;
                    // that package is skipped and the others are kept.
                    try {
                        apps.add(new AppItem(
                                packageInfo.applicationInfo.loadLabel(packageManager).toString(),
                                packageInfo.packageName,
                                packageManager.getApplicationIcon(packageInfo.packageName)
                        ));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                // Labels are ordered case-insensitively, so "alpha" sorts before "Beta".
                Collections.sort(apps, (first, second) -> first.name.compareToIgnoreCase(second.name));
                mainHandler.post(() -> {
                    // Results that arrive after the activity is finishing or destroyed are
                    // dropped, leaving the views untouched.
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    allApps.clear();
                    allApps.addAll(apps);
                    loading = false;
                    rebuildList();
                    refreshView.setRefreshing(false);
                    statePage.setPageState(StatePage.PageState.NORMAL);
                });
            } catch (RuntimeException ignored) {
                mainHandler.post(() -> {
                    if (isDestroyed() || isFinishing()) {
                        return;
                    }
                    loading = false;
                    refreshView.setRefreshing(false);
                    statePage.setErrorTips(getString(R.string.app_acceleration_load_failed));
                    statePage.setPageState(StatePage.PageState.ERROR);
                });
            }
        });
    }

    /**
     * Every installed app is added to installedPackages before the search filter, so a search
     * never turns an installed selection into an uninstalled row.
     */
    public final void rebuildList() {
        List<AppItem> selected = new ArrayList<>();
        List<AppItem> others = new ArrayList<>();
        Set<String> installedPackages = new HashSet<>();
        for (AppItem app : allApps) {
            installedPackages.add(app.packageName);
            if (!matchesQuery(app)) {
                continue;
            }
            if (selectedPackages.containsKey(app.packageName)) {
                selected.add(app);
            } else {
                others.add(app);
            }
        }
        // Selected packages that are no longer installed are still listed
        for (Map.Entry<String, String> entry : selectedPackages.entrySet()) {
            if (installedPackages.contains(entry.getKey())) {
                continue;
            }
            // A null stored name falls back to the package name, and the visible label comes from
            // the uninstalled format string.
            String name = entry.getValue() == null ? entry.getKey() : entry.getValue();
            // A null icon makes the adapter draw empty_icon for this row.
            AppItem stale = new AppItem(getString(R.string.app_acceleration_uninstalled, name), entry.getKey(), null);
            if (matchesQuery(stale)) {
                selected.add(stale);
            }
        }

        displayRows.clear();
        addGroup(selected, R.string.app_acceleration_selected_group);
        addGroup(others, R.string.app_acceleration_other_group);
        // When both groups are empty, a single title-only row explains why: no apps at all, or no
        // match for the search.
        if (displayRows.isEmpty()) {
            int empty = searchQuery.isEmpty() ? R.string.app_acceleration_no_apps : R.string.app_acceleration_empty;
            displayRows.add(new ListRow(getString(empty), null));
        }
        adapter.notifyDataSetChanged();
        // The count text depends on selectedPackages, so it is refreshed after every rebuild,
        // including after toggles.
        refreshModeUi();
    }

    /**
     * Each group header is formatted with the group's size; an empty group adds no header.
     */
    public final void addGroup(List<AppItem> apps, int titleRes) {
        if (apps.isEmpty()) {
            return;
        }
        displayRows.add(new ListRow(getString(titleRes, apps.size()), null));
        for (AppItem app : apps) {
            displayRows.add(new ListRow(null, app));
        }
    }

    /**
     * searchQuery is already lower-cased, so the app name and package are lower-cased with
     * Locale.ROOT to compare like with like.
     */
    public final boolean matchesQuery(AppItem app) {
        return app.name.toLowerCase(Locale.ROOT).contains(searchQuery)
                || app.packageName.toLowerCase(Locale.ROOT).contains(searchQuery);
    }

    public final void setMode(boolean exclude) {
        AppAccelerationPrefs.setExcludeSelectedMode(prefs, exclude);
        refreshModeUi();
    }

    public final void refreshModeUi() {
        AppAccelerationPolicy.Mode mode = AppAccelerationPrefs.getMode(prefs);
        // Keeps the switch listener from writing back while the UI is synced
        suppressModeListener = true;
        // The switch is on for any mode other than ALL; in ALL, neither radio button is checked.
        vpnModeSwitch.setChecked(mode != AppAccelerationPolicy.Mode.ALL);
        if (mode == AppAccelerationPolicy.Mode.ALL) {
            modeGroup.clearCheck();
        } else {
            modeGroup.check(mode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED
                    ? R.id.app_acceleration_exclude
                    : R.id.app_acceleration_only);
        }
        suppressModeListener = false;

        statusText.setText(mode == AppAccelerationPolicy.Mode.ALL
                ? R.string.app_acceleration_all
                : R.string.app_acceleration_custom);
        descriptionText.setText(mode == AppAccelerationPolicy.Mode.ALL
                ? R.string.app_acceleration_all_hint
                : mode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED
                ? R.string.app_acceleration_excluded_hint
                : R.string.app_acceleration_selected_hint);
        // An empty selection gets a mode-specific hint in the two per-app modes; otherwise,
        // including ALL, the count is shown, so ALL with nothing selected shows 0.
        if (selectedPackages.isEmpty() && mode == AppAccelerationPolicy.Mode.SELECTED) {
            selectionCountText.setText(R.string.app_acceleration_choose_hint);
        } else if (selectedPackages.isEmpty() && mode == AppAccelerationPolicy.Mode.EXCLUDE_SELECTED) {
            selectionCountText.setText(R.string.app_acceleration_no_exclusions);
        } else {
            selectionCountText.setText(getString(R.string.app_acceleration_count, selectedPackages.size()));
        }
    }

    /**
     * The store is written on each toggle, so no separate save is needed. Deselecting an
     * uninstalled row removes it for good, since the next rebuild no longer sees it.
     */
    public final void toggleApp(AppItem app) {
        if (selectedPackages.containsKey(app.packageName)) {
            selectedPackages.remove(app.packageName);
            AppListStore.removeSelected(app.packageName);
        } else {
            selectedPackages.put(app.packageName, app.name);
            AppListStore.addSelected(app.name, app.packageName);
        }
        rebuildList();
    }

    @Override
    public void onDestroy() {
        // Interrupting the loader and clearing queued posts keeps a late result from touching
        // views after destruction.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // While a load runs the rebuild is skipped; the load's success callback calls rebuildList,
        // which then uses the latest query.
        searchQuery = s.toString().trim().toLowerCase(Locale.ROOT);
        if (!loading) {
            rebuildList();
        }
    }

    /**
     * Immutable row data; icon is null for selected packages that are no longer installed.
     */
    public static final class AppItem {
        public final String name;
        public final String packageName;
        public final Drawable icon;

        public AppItem(String name, String packageName, Drawable icon) {
            this.name = name;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    public static final class ListRow {
        public final String title;
        public final AppItem app;

        public ListRow(String title, AppItem app) {
            this.title = title;
            this.app = app;
        }
    }

    public final class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_app_acceleration_item, parent, false));
        }

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            ListRow row = displayRows.get(position);
            // One item layout serves both row kinds, and each bind shows either the title or the
            // content view.
            holder.titleText.setVisibility(row.app == null ? View.VISIBLE : View.GONE);
            holder.contentView.setVisibility(row.app == null ? View.GONE : View.VISIBLE);

            if (row.app == null) {
                holder.titleText.setText(row.title);
                return;
            }

            // Row background depends on the row's place within its group
            boolean startsGroup = position == 0 || displayRows.get(position - 1).app == null;
            // For rows [header, A, B, header, C], A is drawn as first, B as last and C as single.
            boolean endsGroup = position == displayRows.size() - 1 || displayRows.get(position + 1).app == null;
            int backgroundRes = startsGroup
                    ? endsGroup ? R.drawable.bg_app_picker_row_single : R.drawable.bg_app_picker_row_first
                    : endsGroup ? R.drawable.bg_app_picker_row_last : R.drawable.bg_app_picker_row_middle;
            holder.contentView.setBackgroundResource(backgroundRes);
            // The divider shows only between rows of the same group, never under a group's last
            // row.
            holder.divider.setVisibility(endsGroup ? View.GONE : View.VISIBLE);

            AppItem app = row.app;
            boolean checked = selectedPackages.containsKey(app.packageName);
            holder.appNameText.setText(app.name);
            if (app.icon == null) {
                holder.iconView.setImageResource(R.drawable.empty_icon);
            } else {
                holder.iconView.setImageDrawable(app.icon);
            }
            holder.checkIcon.setImageResource(checked ? R.drawable.ic_app_picker_checked : R.drawable.ic_app_picker_unchecked);
            // The check icon is hidden from accessibility; the checked state is spoken through the
            // content view's description.
            holder.checkIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.contentView.setSelected(checked);
            holder.contentView.setContentDescription(getString(checked
                    ? R.string.app_acceleration_app_checked
                    : R.string.app_acceleration_app_unchecked, app.name));
            holder.contentView.setFocusable(true);
            // The listener is set again on every bind because holders are recycled and must act on
            // the row now shown.
            holder.contentView.setOnClickListener(v -> toggleApp(app));
        }

        @Override
        public int getItemCount() {
            return displayRows.size();
        }
    }

    /**
     * Looks up both the header and the app-row views of the shared item layout once per holder.
     */
    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView appNameText;
        public final View contentView;
        public final View divider;
        public final ImageView iconView;
        public final ImageView checkIcon;

        public AppViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.title);
            appNameText = itemView.findViewById(R.id.tvAppName);
            contentView = itemView.findViewById(R.id.content);
            divider = itemView.findViewById(R.id.app_picker_divider);
            iconView = itemView.findViewById(R.id.ivAppIcon);
            checkIcon = itemView.findViewById(R.id.appInfoCheck);
        }
    }
}
