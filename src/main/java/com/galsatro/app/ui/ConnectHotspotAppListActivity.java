/*
 * Shows the installed apps so the user can pick which ones go in one hotspot-connect allow or deny
 * list, and can switch that filter on or off. The list type comes from an Intent extra and stays
 * fixed for the screen's life. onCreate loads the stored package set and enabled flag into a saved
 * copy and a working copy, then loadApps reads installed packages on a background thread and posts
 * them back to the main thread. Taps and search edits change only the working state and rebuild
 * the grouped rows. finish writes the working state back only when it differs from the saved copy,
 * then asks the store to reconnect.
 */
package com.galsatro.app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.galsatro.app.R;
import com.galsatro.app.components.RefreshableView;
import com.galsatro.app.components.StatePage;
import com.galsatro.app.hotspot.HotspotConnectAppFilterStore;
import com.galsatro.app.hotspot.HotspotConnectAppFilterStore.FilterListType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StatusBarUtils;

/**
 * Implements TextWatcher so edits in the search box come straight back here; only afterTextChanged
 * acts on them.
 */
public class ConnectHotspotAppListActivity extends AppCompatActivity implements TextWatcher {
    /**
     * Holds the enum constant's name; parseFilterListType reads a missing or unknown value as
     * ALLOW.
     */
    public static final String EXTRA_FILTER_LIST_TYPE = "extra_filter_list_type";

    /**
     * The adapter returns these as view types and uses them to choose between header and app
     * rendering inside one shared layout.
     */
    private static final int ROW_TYPE_APP = 0;
    private static final int ROW_TYPE_HEADER = 1;
    /** Selected apps first, then by label ignoring case; "alpha" sorts before "Beta". */
    private static final Comparator<AppInfo2> SELECTED_FIRST_THEN_LABEL = (a, b) -> {
        if (a.selected != b.selected) {
            return a.selected ? -1 : 1;
        }
        return a.label.compareToIgnoreCase(b.label);
    };

    /**
     * Packages named here are listed even when they carry the system flag, because isCandidateApp
     * checks this list before the flag.
     */
    public static final List<String> MARKET_AND_BROWSER_PACKAGES = Arrays.asList(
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
            "com.sec.android.app.samsungapps",
            "com.sec.android.app.sbrowser",
            "com.ume.browser",
            "zte.com.market");

    /**
     * Query results are posted through this handler so that apps, rows and the views are only
     * touched on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so refreshes queue up and run one after another; onDestroy shuts it
     * down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The full unfiltered app list, kept in SELECTED_FIRST_THEN_LABEL order; rows is rebuilt from
     * it and never edited directly.
     */
    public final List<AppInfo2> apps = new ArrayList<>();
    public final List<ListRow> rows = new ArrayList<>();
    /**
     * The package set as last loaded or saved. saveChanges compares the working set against it to
     * decide whether anything needs writing.
     */
    public final LinkedHashSet<String> savedFilterPackages = new LinkedHashSet<>();
    /**
     * The user's current ticks. It is the source for each app's selected flag after every load.
     */
    public final LinkedHashSet<String> workingFilterPackages = new LinkedHashSet<>();
    public final AppListAdapter adapter = new AppListAdapter();

    public RecyclerView appRecyclerView;

    public SwitchMaterial featureToggle;
    /**
     * Set while updateToggleState calls setChecked in code, so the switch listener does not treat
     * that change as a user tap.
     */
    public boolean suppressToggleListener;
    public EditText searchEditText;
    public RefreshableView refreshableView;
    public FilterListType filterListType;
    /**
     * Raw search text; refreshRows trims and lower-cases it only when filtering.
     */
    public String searchQuery = "";
    public boolean savedEnabled;
    public boolean enabled;
    /**
     * True only while the working set differs from the saved set; toggleApp recomputes it on every
     * tap.
     */
    public boolean selectionChanged;
    public StatePage statePage;

    /**
     * Stores the enum's name, not the enum itself, so the receiver reads it back with
     * parseFilterListType.
     */
    public static Intent createIntent(Context context, FilterListType filterListType) {
        Intent intent = new Intent(context, ConnectHotspotAppListActivity.class);
        intent.putExtra(EXTRA_FILTER_LIST_TYPE, filterListType.name());
        return intent;
    }

    /**
     * 绑定控件和监听。
     * 过滤模式从 Intent 传入且不可切换；这里只处理页面交互。
     */
    private void bindViews() {
        ImageView backButton = findViewById(R.id.btn_back);
        TextView titleView = findViewById(R.id.text_title);
        View modeToggleGroup = findViewById(R.id.layout_mode_container);
        featureToggle = findViewById(R.id.btn_feature_toggle);
        searchEditText = findViewById(R.id.searchApp);
        appRecyclerView = findViewById(R.id.rvAppList);
        refreshableView = findViewById(R.id.mainRefresh);
        statePage = findViewById(R.id.statePage);
        if (titleView != null) {
            // filterListType must already be parsed here, which onCreate does before calling
            // bindViews.
            titleView.setText(filterListType == FilterListType.ALLOW ? R.string.connect_hotspot_allow_apps_title : R.string.connect_hotspot_deny_apps_title);
        }
        
        // 隐藏模式切换按钮组（固定模式）
        if (modeToggleGroup != null) {
            modeToggleGroup.setVisibility(View.GONE);
        }

        if (featureToggle != null) {
            featureToggle.setVisibility(View.VISIBLE);
            // A user flip only changes the in-memory enabled flag; it is stored when the screen
            // finishes.
            featureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (suppressToggleListener) {
                    return;
                }
                setEnabledState(isChecked);
            });
            // Puts the switch in step with the enabled flag loaded in onCreate without firing the
            // listener.
            updateToggleState();
        }

        // Leaving through this button goes through finish, which saves any pending changes.
        backButton.setOnClickListener(view -> finish());

        searchEditText.addTextChangedListener(this);

        appRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        appRecyclerView.setAdapter(adapter);
        // Pull-to-refresh reloads the whole package list; the ticks still come from the working
        // set, so no unsaved selection is lost.
        refreshableView.setOnRefreshListener(this::loadApps);
    }

    /**
     * 在后台查询已安装应用并刷新列表。
     * 当前页面只管理一份固定列表。
     */
    private void loadApps() {
        statePage.setPageState(StatePage.PageState.LOADING);
        // Reads packages, icons and labels on the worker thread and keeps that work off the main
        // thread.
        executor.execute(() -> {
            List<AppInfo2> installedApps = queryInstalledApps();
            mainHandler.post(() -> {
                // Take the ticks from the working set on the main thread, so a refresh keeps ticks
                // that are not saved yet, including taps made while the query ran.
                for (AppInfo2 app : installedApps) {
                    app.selected = workingFilterPackages.contains(app.packageName);
                }
                apps.clear();
                apps.addAll(installedApps);
                // Sorts the same way toggleApp does, so each group in refreshRows keeps a stable
                // order.
                apps.sort(SELECTED_FIRST_THEN_LABEL);
                refreshRows();
                // Ends the pull-to-refresh spinner once the new list is in place.
                refreshableView.setRefreshing(false);
                statePage.setPageState(StatePage.PageState.NORMAL);
            });
        });
    }

    /**
     * 重新组装带分组的列表数据。
     * 顺序固定为：已选在上，未选在下。
     */
    private void refreshRows() {
        rows.clear();
        List<AppInfo2> selectedApps = new ArrayList<>();
        List<AppInfo2> unselectedApps = new ArrayList<>();
        // Matches by substring on label or package name, ignoring case. For example, "  Map "
        // becomes "map" and keeps an app labelled "Maps". Input that is only spaces trims to "",
        // and then every app is shown.
        String query = TextUtils.isEmpty(searchQuery)
                ? ""
                : searchQuery.trim().toLowerCase(Locale.US);
        for (AppInfo2 app : apps) {
            if (!TextUtils.isEmpty(query)
                    && !app.label.toLowerCase(Locale.US).contains(query)
                    && !app.packageName.toLowerCase(Locale.US).contains(query)) {
                continue;
            }
            if (app.selected) {
                selectedApps.add(app);
            } else {
                unselectedApps.add(app);
            }
        }
        // A group header is added only when its group has at least one match, so a search with no
        // hits leaves rows empty.
        if (!selectedApps.isEmpty()) {
            rows.add(ListRow.headerRow(getString(R.string.connect_hotspot_app_list_selected_group)));
            for (AppInfo2 app : selectedApps) {
                rows.add(ListRow.appRow(app));
            }
        }
        if (!unselectedApps.isEmpty()) {
            rows.add(ListRow.headerRow(getString(R.string.connect_hotspot_app_list_unselected_group)));
            for (AppInfo2 app : unselectedApps) {
                rows.add(ListRow.appRow(app));
            }
        }
        // Rows are rebuilt wholesale, so the adapter is told to rebind everything instead of
        // receiving item-level changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_app_list);
        // The list type is needed first, because the store reads and the title both depend on it.
        filterListType = parseFilterListType(getIntent().getStringExtra(EXTRA_FILTER_LIST_TYPE));
        savedFilterPackages.addAll(HotspotConnectAppFilterStore.loadFilterSet(this, filterListType));
        // The working copy starts equal to the saved set, so selectionChanged starts false.
        workingFilterPackages.addAll(savedFilterPackages);
        savedEnabled = HotspotConnectAppFilterStore.isFilterEnabled(this, filterListType);
        enabled = savedEnabled;
        bindViews();
        // Runs last so the loaded apps take their ticks from the working set that was filled just
        // above.
        loadApps();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable is read as an empty query, which shows all apps.
        searchQuery = s == null ? "" : s.toString();
        refreshRows();
    }

    @Override
    public void finish() {
        // Saves before the activity closes; saveChanges does nothing when neither the selection
        // nor the switch has changed.
        saveChanges();
        super.finish();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running query and drops queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Only an exact match with DENY's name gives DENY; null, an empty string or any other text
     * falls back to ALLOW.
     */
    public final FilterListType parseFilterListType(String rawType) {
        if (TextUtils.equals(FilterListType.DENY.name(), rawType)) {
            return FilterListType.DENY;
        }
        return FilterListType.ALLOW;
    }

    /**
     * Changes only memory and the switch; the store is written in saveChanges.
     */
    public final void setEnabledState(boolean enabled) {
        this.enabled = enabled;
        updateToggleState();
    }

    public final void saveChanges() {
        // For example, ticking and then unticking the same app leaves selectionChanged false, so
        // nothing is written and no toast is shown.
        if (!selectionChanged && savedEnabled == enabled) {
            return;
        }
        HotspotConnectAppFilterStore.saveFilterSet(this, filterListType, workingFilterPackages);
        HotspotConnectAppFilterStore.setFilterEnabled(this, filterListType, enabled);
        // The returned flag only picks which toast text to show.
        boolean reconnecting = HotspotConnectAppFilterStore.reconnectIfActive(this);
        Toast.makeText(
                this,
                reconnecting ? R.string.connect_hotspot_filter_saved_reconnecting : R.string.connect_hotspot_filter_saved,
                Toast.LENGTH_SHORT
        ).show();
        // Copies the working state into the saved state, so a later call with no new edits returns
        // early.
        savedFilterPackages.clear();
        savedFilterPackages.addAll(workingFilterPackages);
        savedEnabled = enabled;
        selectionChanged = false;
    }

    /**
     * 查询已安装应用列表。
     * 只保留白名单中的包或非系统应用，并排除当前应用。
     */
    public final List<AppInfo2> queryInstalledApps() {
        PackageManager packageManager = getPackageManager();
        // Flags 0 asks for basic package info only; the icon and label are fetched for each
        // package below.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        List<AppInfo2> result = new ArrayList<>();
        for (PackageInfo packageInfo : packageInfoList) {
            if (packageInfo == null || packageInfo.applicationInfo == null) {
                continue;
            }
            // The app itself is never listed, and system apps are left out unless
            // MARKET_AND_BROWSER_PACKAGES lets them through.
            if (TextUtils.equals(getPackageName(), packageInfo.packageName)
                    || !isCandidateApp(packageInfo)) {
                continue;
            }
            // A package whose icon or label cannot be read is skipped on its own, without stopping
            // the rest of the scan.
            try {
                Drawable icon = packageManager.getApplicationIcon(packageInfo.applicationInfo);
                String label = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                // The tick is taken from the working set on the main thread, in loadApps.
                result.add(new AppInfo2(label, packageInfo.packageName, icon, false));
            } catch (Throwable ignored) {
                // ignore
            }
        }
        return result;
    }

    public final void updateToggleState() {
        // The layout may not contain the switch, and bindViews also calls this only when the
        // switch exists.
        if (featureToggle == null) {
            return;
        }
        suppressToggleListener = true;
        featureToggle.setChecked(enabled);
        suppressToggleListener = false;
        // Picks one of four accessibility descriptions, based on the list type and on whether the
        // filter is on.
        int contentDescription = filterListType == FilterListType.ALLOW
                ? (enabled ? R.string.connect_hotspot_allow_apps_toggle_on : R.string.connect_hotspot_allow_apps_toggle_off)
                : (enabled ? R.string.connect_hotspot_deny_apps_toggle_on : R.string.connect_hotspot_deny_apps_toggle_off);
        featureToggle.setContentDescription(getString(contentDescription));
    }

    /**
     * 白名单中的包或非系统应用才会列出
     **/
    public final boolean isCandidateApp(PackageInfo packageInfo) {
        if (MARKET_AND_BROWSER_PACKAGES.contains(packageInfo.packageName)) {
            return true;
        }
        // Any package whose FLAG_SYSTEM bit is clear counts as a candidate.
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public final void toggleApp(AppInfo2 appInfo2) {
        // Flips the tick and mirrors it into the working set, so the set and the flags stay in
        // agreement.
        appInfo2.selected = !appInfo2.selected;
        if (appInfo2.selected) {
            workingFilterPackages.add(appInfo2.packageName);
        } else {
            workingFilterPackages.remove(appInfo2.packageName);
        }
        // Set equality ignores order. With saved {a, b}, adding c and then removing it gives {a,
        // b} again, so this is false.
        selectionChanged = !workingFilterPackages.equals(savedFilterPackages);
        // Keep apps in the same order as loadApps. refreshRows copies that order into each group.
        Collections.sort(apps, SELECTED_FIRST_THEN_LABEL);
        refreshRows();
    }

    /**
     * 分组列表适配器。
     */
    public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
        public AppListAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).type;
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The same layout is inflated for both view types, so a recycled holder can end up
            // showing either kind of row.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_app_item, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            ListRow row = rows.get(position);
            if (row.type == ROW_TYPE_HEADER) {
                // A header row hides the card, and an app row hides the title. A recycled view
                // must reset both, otherwise stale parts stay visible.
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(row.headerText);
                holder.contentCard.setVisibility(View.GONE);
                return;
            }
            AppInfo2 appInfo2 = row.app;
            // An app row without an app is left as bound before.
            if (appInfo2 == null) {
                return;
            }
            holder.titleView.setVisibility(View.GONE);
            holder.contentCard.setVisibility(View.VISIBLE);
            holder.appIconView.setImageDrawable(appInfo2.icon);
            holder.appNameView.setText(appInfo2.label);
            holder.appPackageNameView.setText(appInfo2.packageName);
            holder.checkView.setImageResource(appInfo2.selected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            // A new listener is made on each bind and captures this row's app, so a recycled
            // holder always toggles the app it currently shows.
            View.OnClickListener clickListener = v -> toggleApp(appInfo2);
            holder.checkView.setOnClickListener(clickListener);
            holder.contentCard.setOnClickListener(clickListener);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Looks up the views once per inflated item; titleView is for headers and the rest are for
         * the app card.
         */
        public final class AppViewHolder extends RecyclerView.ViewHolder {
            public final TextView titleView;
            public final CardView contentCard;
            public final ImageView appIconView;
            public final TextView appNameView;
            public final TextView appPackageNameView;
            public final ImageView checkView;

            public AppViewHolder(@NonNull View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                contentCard = itemView.findViewById(R.id.content);
                appIconView = itemView.findViewById(R.id.ivAppIcon);
                appNameView = itemView.findViewById(R.id.tvAppName);
                appPackageNameView = itemView.findViewById(R.id.tvAppPackageName);
                checkView = itemView.findViewById(R.id.appInfoCheck);
            }
        }
    }

    /**
     * Exactly one of headerText and app is set, depending on type; the factories below fill the
     * other with null.
     */
    public static final class ListRow {
        public final int type;
        public final String headerText;
        public final AppInfo2 app;

        public ListRow(int type, String headerText, AppInfo2 app) {
            this.type = type;
            this.headerText = headerText;
            this.app = app;
        }

        public static ListRow headerRow(String headerText) {
            return new ListRow(ROW_TYPE_HEADER, headerText, null);
        }

        public static ListRow appRow(AppInfo2 app) {
            return new ListRow(ROW_TYPE_APP, null, app);
        }
    }

    /**
     * Label, package and icon are fixed after the query; only selected changes, and it follows
     * membership in the working set.
     */
    public static final class AppInfo2 {
        public final String label;
        public final String packageName;
        public final Drawable icon;
        public boolean selected;

        public AppInfo2(String label, String packageName, Drawable icon, boolean selected) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
            this.selected = selected;
        }
    }
}
