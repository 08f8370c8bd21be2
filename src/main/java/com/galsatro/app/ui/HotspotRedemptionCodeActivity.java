/*
 * Lists the locally stored hotspot redemption codes and lets the user generate new batches, search
 * them, switch between usable and invalid tabs, and copy, export or delete codes. Every change
 * goes through HotspotRedemptionCodeStore and then reloadCodes. reloadCodes copies the store's
 * list into allCodes and calls applyFilter, which rebuilds filteredCodes, the list the nested
 * CodeAdapter renders. applyFilter also refreshes the tab highlight and swaps the list for an
 * empty-state message, so all visible state is derived in one place. Views must be bound in
 * onCreate before the first reload, because applyFilter writes to the recycler and the empty text
 * without null checks.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotRedemptionCodeStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.StatusBarUtils;

/**
 * 热点兑换码页面只负责管理批量生成记录，不参与真正的兑换流程。
 */
public class HotspotRedemptionCodeActivity extends AppCompatActivity {
    /**
     * Chooses which half of allCodes is shown while the search box is empty. USABLE keeps the
     * codes that isUsable accepts and INVALID keeps the rest, so each code falls into exactly one
     * tab.
     */
    public enum FilterMode {
        USABLE,
        INVALID
    }

    /**
     * Snapshot of every code the store returned at the last reload. Copy-all, export and filtering
     * all read from here, never from the adapter.
     */
    public final List<HotspotRedemptionCodeStore.RedemptionCode> allCodes = new ArrayList<>();
    /**
     * Rows currently shown. applyFilter clears and refills this list in place, so the adapter
     * keeps reading the same list object.
     */
    public final List<HotspotRedemptionCodeStore.RedemptionCode> filteredCodes = new ArrayList<>();
    /**
     * Reads filteredCodes directly, so it exists from construction and needs no list passed in.
     */
    public final CodeAdapter adapter = new CodeAdapter();

    /**
     * Assigned in bindViews. The clear button, tab buttons and search box are null-checked
     * wherever they are used; the recycler and the empty text are not.
     */
    public ImageView clearButton;
    public RecyclerView recyclerView;
    public TextView emptyText;
    public AppCompatButton usableButton;
    public AppCompatButton invalidButton;
    public AppCompatEditText searchEdit;

    /**
     * Starts on the usable tab and changes only through setFilter.
     */
    public FilterMode filterMode = FilterMode.USABLE;
    /**
     * Trimmed contents of the search box. Empty means no search, and the tab then decides which
     * rows show.
     */
    public String searchText = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_hotspot_redemption_code);
        // Binding must come first, because reloadCodes ends in applyFilter, which dereferences
        // recyclerView and emptyText.
        bindViews();
        reloadCodes();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that codes changed while the page was hidden show up. On
        // first launch this runs right after the load in onCreate.
        reloadCodes();
    }

    private void bindViews() {
        ImageView back = findViewById(R.id.btn_back);
        ImageView menuButton = findViewById(R.id.btn_hotspot_redeem_menu);
        AppCompatButton generateButton = findViewById(R.id.button_hotspot_redeem_generate);
        usableButton = findViewById(R.id.button_hotspot_redeem_filter_usable);
        invalidButton = findViewById(R.id.button_hotspot_redeem_filter_invalid);
        searchEdit = findViewById(R.id.edit_hotspot_redeem_search);
        clearButton = findViewById(R.id.button_hotspot_redeem_search_clear);
        recyclerView = findViewById(R.id.recycler_hotspot_redeem_codes);
        emptyText = findViewById(R.id.text_hotspot_redeem_empty);

        back.setOnClickListener(view -> finish());
        menuButton.setOnClickListener(view -> showActionsDialog());
        generateButton.setOnClickListener(view -> showGenerateDialog());
        // The tab buttons, search box and clear button are treated as optional in the layout. The
        // back, menu and generate buttons are assumed present.
        if (usableButton != null) {
            usableButton.setOnClickListener(view -> setFilter(FilterMode.USABLE));
        }
        if (invalidButton != null) {
            invalidButton.setOnClickListener(view -> setFilter(FilterMode.INVALID));
        }
        if (searchEdit != null) {
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Because the text is trimmed, a query of only spaces counts as no search: the
                    // clear button stays hidden and the tab filter applies.
                    searchText = s == null ? "" : s.toString().trim();
                    updateClearButton();
                    applyFilter();
                }
            });
        }
        if (clearButton != null) {
            clearButton.setOnClickListener(view -> {
                if (searchEdit != null) {
                    // Setting empty text fires afterTextChanged above, which resets searchText,
                    // hides this button and re-filters. Nothing else is needed here.
                    searchEdit.setText("");
                }
            });
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Paints the tab and clear-button state before any data arrives, since applyFilter only
        // runs once reloadCodes is called.
        updateFilterButtons();
        updateClearButton();
    }

    public final void showActionsDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_redeem_actions, null, false);
        View copyAllButton = dialogView.findViewById(R.id.item_hotspot_redeem_action_copy_all);
        View exportButton = dialogView.findViewById(R.id.item_hotspot_redeem_action_export);
        View deleteInvalidButton = dialogView.findViewById(R.id.item_hotspot_redeem_action_delete_invalid);
        View deleteAllButton = dialogView.findViewById(R.id.item_hotspot_redeem_action_delete_all);
        View cancelButton = dialogView.findViewById(R.id.button_hotspot_redeem_actions_cancel);

        // 460 dp is the widest this action sheet may grow; createDialog narrows it further on
        // small screens.
        Dialog dialog = createDialog(dialogView, 460);
        copyAllButton.setOnClickListener(view -> {
            // Each action dismisses the sheet before running, so the sheet is gone before any
            // toast or the share chooser appears.
            dialog.dismiss();
            copyAllCodes();
        });
        exportButton.setOnClickListener(view -> {
            dialog.dismiss();
            exportCodes();
        });
        deleteInvalidButton.setOnClickListener(view -> {
            dialog.dismiss();
            deleteInvalidCodes();
        });
        deleteAllButton.setOnClickListener(view -> {
            dialog.dismiss();
            deleteAllCodes();
        });
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    public final void showGenerateDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_redeem_code_generate, null, false);
        AppCompatEditText countEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_generate_count);
        AppCompatEditText daysEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_added_days);
        AppCompatEditText trafficEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_traffic_mb);
        AppCompatEditText yearEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_expire_year);
        AppCompatEditText monthEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_expire_month);
        AppCompatEditText dayEdit = dialogView.findViewById(R.id.edit_hotspot_redeem_expire_day);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_redeem_dialog_cancel);
        AppCompatButton confirmButton = dialogView.findViewById(R.id.button_hotspot_redeem_dialog_generate);

        Dialog dialog = createDialog(dialogView, 520);
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        confirmButton.setOnClickListener(view -> {
            // Each field is read as trimmed text, with null treated as empty, so the parse helpers
            // only ever see empty or trimmed strings.
            String countText = countEdit.getText() == null ? "" : countEdit.getText().toString().trim();
            String daysText = daysEdit.getText() == null ? "" : daysEdit.getText().toString().trim();
            String trafficText = trafficEdit.getText() == null ? "" : trafficEdit.getText().toString().trim();
            String yearText = yearEdit.getText() == null ? "" : yearEdit.getText().toString().trim();
            String monthText = monthEdit.getText() == null ? "" : monthEdit.getText().toString().trim();
            String dayText = dayEdit.getText() == null ? "" : dayEdit.getText().toString().trim();

            // Fields are validated in the order count, days, traffic, expiry. The first failure
            // shows its own toast and returns with the dialog still open, so the user can correct
            // the value.
            int generateCount;
            try {
                generateCount = parseGenerateCount(countText);
            } catch (NumberFormatException error) {
                Toast.makeText(this, R.string.hotspot_redeem_generate_count_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            int addedDays;
            try {
                addedDays = parseAddedDays(daysText);
            } catch (NumberFormatException error) {
                Toast.makeText(this, R.string.hotspot_redeem_added_days_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            long trafficBytes;
            try {
                trafficBytes = parseTrafficBytes(trafficText);
            } catch (NumberFormatException error) {
                Toast.makeText(this, R.string.hotspot_redeem_traffic_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            long expireAt;
            try {
                expireAt = parseExpireAt(yearText, monthText, dayText);
            } catch (NumberFormatException error) {
                Toast.makeText(this, R.string.hotspot_redeem_expire_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // At least one benefit is required. Traffic that rounds to zero bytes counts as none
            // here even though it parsed; for example, 0.0000001 MB is about 0.1 bytes and rounds
            // to 0.
            if (addedDays <= 0 && trafficBytes <= 0L) {
                Toast.makeText(this, R.string.hotspot_redeem_benefit_required, Toast.LENGTH_SHORT).show();
                return;
            }

            // The store receives only values that passed validation. An expireAt of 0 is
            // parseExpireAt's marker for no expiry.
            List<HotspotRedemptionCodeStore.RedemptionCode> generated = HotspotRedemptionCodeStore.generateCodes(
                this,
                addedDays,
                trafficBytes,
                expireAt,
                generateCount
            );
            // An empty result is treated as failure: the dialog stays open and nothing is
            // reloaded.
            if (generated.isEmpty()) {
                Toast.makeText(this, R.string.hotspot_redeem_generate_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Dismisses and reloads before the toast, so the new codes are already listed when it
            // shows. A single code is named in the message; a batch reports its size.
            dialog.dismiss();
            reloadCodes();
            if (generated.size() == 1) {
                Toast.makeText(
                    this,
                    getString(R.string.hotspot_redeem_generate_success, generated.get(0).code),
                    Toast.LENGTH_SHORT
                ).show();
                return;
            }
            Toast.makeText(
                this,
                getString(R.string.hotspot_redeem_generate_multi_success, generated.size()),
                Toast.LENGTH_SHORT
            ).show();
        });
        dialog.show();
    }

    /**
     * Builds a titleless, cancelable dialog with a transparent window background, so the layout's
     * own background shows. The width is the smaller of two values: the screen width minus the
     * horizontal margin on both sides, and maxWidthDp converted to pixels. For example, on a
     * 1080-pixel-wide screen at density 3 with a 48-pixel margin, the available width is 984 and
     * 460 dp is 1380, so the dialog is 984 pixels wide. The height wraps the content.
     */
    private Dialog createDialog(View contentView, int maxWidthDp) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.connect_hotspot_server_dialog_horizontal_margin);
            // Clamped at 0 so that a margin wider than half the screen cannot produce a negative
            // width.
            int availableWidth = Math.max(getResources().getDisplayMetrics().widthPixels - horizontalMargin * 2, 0);
            int maxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                maxWidthDp,
                getResources().getDisplayMetrics()
            );
            params.width = Math.min(availableWidth, maxWidth);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(params);
        }
        return dialog;
    }

    /**
     * True when all three fields are blank or all three are exactly "0"; both mean no expiry.
     * Mixed input, such as "0" with two blanks, is not empty and fails later as incomplete.
     */
    private boolean isExpireEmpty(String yearText, String monthText, String dayText) {
        return (TextUtils.isEmpty(yearText) && TextUtils.isEmpty(monthText) && TextUtils.isEmpty(dayText))
            || (TextUtils.equals("0", yearText)
            && TextUtils.equals("0", monthText)
            && TextUtils.equals("0", dayText));
    }

    /**
     * Returns 0 for no expiry. Otherwise returns the last millisecond (23:59:59.999) of the given
     * day in the device's default time zone. Non-numeric text makes parseInt throw
     * NumberFormatException, which the generate handler catches just like the explicit throws
     * here.
     */
    private long parseExpireAt(String yearText, String monthText, String dayText) {
        if (isExpireEmpty(yearText, monthText, dayText)) {
            return 0L;
        }
        if (TextUtils.isEmpty(yearText)
            || TextUtils.isEmpty(monthText)
            || TextUtils.isEmpty(dayText)) {
            throw new NumberFormatException("expire date incomplete");
        }
        int year = Integer.parseInt(yearText);
        int month = Integer.parseInt(monthText);
        int day = Integer.parseInt(dayText);
        // Zero or negative parts are rejected up front. A leading minus sign parses without error,
        // so this check is what stops negative values.
        if (year <= 0 || month <= 0 || day <= 0) {
            throw new NumberFormatException("expire date invalid");
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Non-lenient mode makes an out-of-range field, such as a 31st day in a 30-day month,
        // throw instead of rolling into the next month.
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException error) {
            // 非宽松模式下不存在的日期（如 13 月）会在这里抛出
            throw new NumberFormatException("expire date invalid");
        }
    }

    /**
     * Blank means one code. The accepted range is 1 to 500 inclusive. "0", "501" or non-digit text
     * throws NumberFormatException, which the dialog turns into the count-invalid toast.
     */
    public final int parseGenerateCount(String text) {
        if (TextUtils.isEmpty(text)) {
            return 1;
        }
        int value = Integer.parseInt(text);
        if (value < 1 || value > 500) {
            throw new NumberFormatException("generate count invalid");
        }
        return value;
    }

    /**
     * Blank or "0" means no extra days. Negative values throw here; non-numeric text and values
     * beyond int range throw from parseInt.
     */
    public final int parseAddedDays(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.equals("0", text)) {
            return 0;
        }
        int value = Integer.parseInt(text);
        if (value < 0) {
            throw new NumberFormatException("added days invalid");
        }
        return value;
    }

    /**
     * Converts a megabyte count, decimals allowed, into bytes using 1024 × 1024 and rounds to the
     * nearest byte; for example, "1.5" gives 1,572,864. Blank or "0" gives 0, and negative values
     * throw.
     */
    public final long parseTrafficBytes(String text) {
        if (TextUtils.isEmpty(text) || TextUtils.equals("0", text)) {
            return 0L;
        }
        double mb = Double.parseDouble(text);
        if (mb < 0D) {
            throw new NumberFormatException("traffic invalid");
        }
        double bytesDouble = mb * 1024D * 1024D;
        // Rejects NaN and infinity, which Double.parseDouble accepts for text like "NaN" or
        // "Infinity". Also rejects any product beyond the long range, so Math.round, which would
        // clamp such values, never sees them.
        if (!Double.isFinite(bytesDouble) || bytesDouble > (double) Long.MAX_VALUE) {
            throw new NumberFormatException("traffic too large");
        }
        long bytes = Math.round(bytesDouble);
        return bytes;
    }

    /**
     * Tapping the tab that is already active does nothing. Otherwise the mode changes, and
     * applyFilter rebuilds the rows and repaints both tabs.
     */
    public final void setFilter(FilterMode targetFilter) {
        if (filterMode == targetFilter) {
            return;
        }
        filterMode = targetFilter;
        applyFilter();
    }

    /**
     * Exactly one tab gets the active background and accent colour, matching filterMode; the other
     * gets the idle look.
     */
    public final void updateFilterButtons() {
        if (usableButton != null) {
            boolean active = filterMode == FilterMode.USABLE;
            usableButton.setBackgroundResource(active ? R.drawable.bg_hotspot_sub_tab_active : R.drawable.bg_hotspot_sub_tab_idle);
            usableButton.setTextColor(ContextCompat.getColor(this, active ? R.color.mobile_hotspot_accent : R.color.mobile_hotspot_muted));
        }
        if (invalidButton != null) {
            boolean active = filterMode == FilterMode.INVALID;
            invalidButton.setBackgroundResource(active ? R.drawable.bg_hotspot_sub_tab_active : R.drawable.bg_hotspot_sub_tab_idle);
            invalidButton.setTextColor(ContextCompat.getColor(this, active ? R.color.mobile_hotspot_accent : R.color.mobile_hotspot_muted));
        }
    }

    /**
     * Rebuilds filteredCodes from allCodes. A non-empty search ignores the tabs and shows every
     * code containing the key, usable or not; otherwise the tab keeps codes by isUsable. For
     * example, take one usable code and one redeemed code: a key contained in both shows both,
     * while the invalid tab with no search shows only the redeemed one.
     */
    public final void applyFilter() {
        filteredCodes.clear();
        String searchKey = currentSearchKey();
        boolean searching = !TextUtils.isEmpty(searchKey);
        for (HotspotRedemptionCodeStore.RedemptionCode code : allCodes) {
            if (searching && !code.code.contains(searchKey)) {
                continue;
            }
            boolean usable = isUsable(code);
            if (searching) {
                filteredCodes.add(code);
                continue;
            }
            if (filterMode == FilterMode.USABLE && usable) {
                filteredCodes.add(code);
            } else if (filterMode == FilterMode.INVALID && !usable) {
                filteredCodes.add(code);
            }
        }
        // The whole list is replaced, so the adapter is told that everything changed rather than
        // given item ranges.
        adapter.notifyDataSetChanged();
        updateFilterButtons();
        boolean empty = filteredCodes.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The empty message depends on why the list is empty: either no code matches the search,
        // or the current tab has nothing in it.
        if (searching) {
            emptyText.setText(R.string.hotspot_redeem_search_empty);
        } else {
            emptyText.setText(filterMode == FilterMode.USABLE
                ? R.string.hotspot_redeem_empty_usable
                : R.string.hotspot_redeem_empty_invalid);
        }
    }

    /**
     * Copies every usable code from allCodes, one per line, regardless of the current tab or
     * search. If there are no usable codes, or no clipboard service, a matching toast shows and
     * nothing is copied.
     */
    public final void copyAllCodes() {
        List<String> usableCodes = new ArrayList<>();
        for (HotspotRedemptionCodeStore.RedemptionCode code : allCodes) {
            if (!isUsable(code)) {
                continue;
            }
            usableCodes.add(code.code);
        }
        if (usableCodes.isEmpty()) {
            Toast.makeText(this, R.string.hotspot_redeem_copy_all_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, R.string.hotspot_redeem_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("pxwifi_redeem_codes", TextUtils.join("\n", usableCodes)));
        Toast.makeText(this, R.string.hotspot_redeem_copy_all_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes every usable code, again ignoring tab and search, to a new text file in the updates
     * folder of the app's files directory, then offers the file through a share chooser.
     */
    public final void exportCodes() {
        List<HotspotRedemptionCodeStore.RedemptionCode> exportCodes = new ArrayList<>();
        for (HotspotRedemptionCodeStore.RedemptionCode code : allCodes) {
            if (!isUsable(code)) {
                continue;
            }
            exportCodes.add(code);
        }
        if (exportCodes.isEmpty()) {
            Toast.makeText(this, R.string.hotspot_redeem_export_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        File dir = new File(getFilesDir(), "updates");
        // If the folder cannot be created the export stops; an existing folder is reused.
        if (!dir.exists() && !dir.mkdirs()) {
            Toast.makeText(this, R.string.hotspot_redeem_export_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The file name uses a timestamp to the second. The stream opens with append set to false,
        // so a second export within the same second replaces the earlier file.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        File file = new File(dir, "redemption_codes_" + timestamp + ".txt");
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(buildExportText(exportCodes).getBytes(StandardCharsets.UTF_8));
            output.flush();
            // The authority is the package name plus ".fileProvider". FileProvider.getUriForFile
            // throws IllegalArgumentException if no provider with that authority covers this
            // folder, and the catch below reports that as an export failure.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.hotspot_redeem_page_title));
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.hotspot_redeem_page_title));
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.hotspot_redeem_export_share_title)));
        } catch (Throwable error) {
            Toast.makeText(this, R.string.hotspot_redeem_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Formats one line per code through a string resource, filled with the code, added days,
     * traffic and expiry. Newlines go only between lines, so there is no trailing newline. Zero
     * traffic and zero expiry render as the none and unlimited strings, matching buildSummary.
     */
    public final String buildExportText(List<HotspotRedemptionCodeStore.RedemptionCode> exportCodes) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < exportCodes.size(); index++) {
            HotspotRedemptionCodeStore.RedemptionCode code = exportCodes.get(index);
            builder.append(getString(
                R.string.hotspot_redeem_export_line_format,
                code.code,
                code.addedDays,
                code.trafficBytes > 0 ? formatTraffic(code.trafficBytes) : getString(R.string.hotspot_redeem_traffic_none),
                code.expireAtMillis > 0L
                    ? HotspotAuthenticationStore.formatDate(code.expireAtMillis)
                    : getString(R.string.hotspot_redeem_expire_unlimited)
            ));
            if (index < exportCodes.size() - 1) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Delegates removal to the store and uses the count it returns. A count of zero or less shows
     * the nothing-to-delete toast without reloading; otherwise the list reloads and the count is
     * reported.
     */
    public final void deleteInvalidCodes() {
        int removedCount = HotspotRedemptionCodeStore.removeExpiredCodes(this);
        if (removedCount <= 0) {
            Toast.makeText(this, R.string.hotspot_redeem_delete_invalid_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        reloadCodes();
        Toast.makeText(
            this,
            getString(R.string.hotspot_redeem_delete_invalid_success, removedCount),
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Follows the same pattern as deleteInvalidCodes, using the count returned by the store's
     * clearCodes.
     */
    public final void deleteAllCodes() {
        int removedCount = HotspotRedemptionCodeStore.clearCodes(this);
        if (removedCount <= 0) {
            Toast.makeText(this, R.string.hotspot_redeem_delete_all_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        reloadCodes();
        Toast.makeText(
            this,
            getString(R.string.hotspot_redeem_delete_all_success, removedCount),
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * The single refresh path after any store change: replaces allCodes with the store's list,
     * then re-derives the visible rows.
     */
    public final void reloadCodes() {
        allCodes.clear();
        allCodes.addAll(HotspotRedemptionCodeStore.loadCodes(this));
        applyFilter();
    }

    /**
     * A code is usable only when it is neither redeemed nor expired. This rule splits the two tabs
     * and decides what copy-all and export include.
     */
    public final boolean isUsable(HotspotRedemptionCodeStore.RedemptionCode code) {
        return !code.redeemed && !code.isExpired();
    }

    /**
     * Builds three lines for the list row: added days, then traffic or the none string, then the
     * expiry date or the unlimited string.
     */
    public final String buildSummary(HotspotRedemptionCodeStore.RedemptionCode code) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.hotspot_redeem_item_days_format, code.addedDays)).append("\n");
        builder.append(getString(
            R.string.hotspot_redeem_item_traffic_format,
            code.trafficBytes > 0 ? formatTraffic(code.trafficBytes) : getString(R.string.hotspot_redeem_traffic_none)
        )).append("\n");
        builder.append(getString(
            R.string.hotspot_redeem_item_expire_format,
            code.expireAtMillis > 0L
                ? HotspotAuthenticationStore.formatDate(code.expireAtMillis)
                : getString(R.string.hotspot_redeem_expire_unlimited)
        ));
        return builder.toString();
    }

    /**
     * Picks the largest binary unit for which the value is at least 1: 1023 gives "1023B", 1536
     * gives "1.5KB" and 1,572,864 gives "1.50MB". Division is done in float, so very large byte
     * counts print with float precision. Locale.US keeps the decimal separator a dot.
     */
    private String formatTraffic(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024F);
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2fMB", bytes / 1024F / 1024F);
        }
        return String.format(Locale.US, "%.2fGB", bytes / 1024F / 1024F / 1024F);
    }

    /**
     * Copies just this code. If no clipboard service is available, a toast says so and nothing is
     * copied.
     */
    public final void copyCode(HotspotRedemptionCodeStore.RedemptionCode code) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            Toast.makeText(this, R.string.hotspot_redeem_clipboard_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("pxwifi_redeem_code", code.code));
        Toast.makeText(this, R.string.hotspot_redeem_code_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Deletes immediately, without confirmation, then reloads so the row disappears from whichever
     * view is showing.
     */
    public final void deleteCode(HotspotRedemptionCodeStore.RedemptionCode code) {
        HotspotRedemptionCodeStore.removeCode(this, code);
        reloadCodes();
        Toast.makeText(this, R.string.hotspot_redeem_code_deleted, Toast.LENGTH_SHORT).show();
    }

    /**
     * The key compared with each code is the store's normalizeCode applied to the trimmed search
     * text, not the raw text. updateClearButton, by contrast, checks the trimmed text itself.
     */
    public final String currentSearchKey() {
        return HotspotRedemptionCodeStore.normalizeCode(searchText);
    }

    private void updateClearButton() {
        if (clearButton == null) {
            return;
        }
        clearButton.setVisibility(TextUtils.isEmpty(searchText) ? View.GONE : View.VISIBLE);
    }

    /**
     * Redeemed takes precedence over expired, so a redeemed code past its expiry still reads as
     * redeemed. The redeemed label gets the username and the redemption time appended with " · "
     * separators, each only when present. The time is formatted in the device's default time zone.
     */
    public final String buildStatusText(HotspotRedemptionCodeStore.RedemptionCode code) {
        if (code.redeemed) {
            StringBuilder builder = new StringBuilder(getString(R.string.hotspot_redeem_status_redeemed));
            if (!TextUtils.isEmpty(code.redeemedByUsername)) {
                builder.append(" · ").append(code.redeemedByUsername);
            }
            if (code.redeemedAtMillis > 0L) {
                builder.append(" · ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(code.redeemedAtMillis)));
            }
            return builder.toString();
        }
        if (code.isExpired()) {
            return getString(R.string.hotspot_redeem_status_expired);
        }
        return getString(R.string.hotspot_redeem_status_available);
    }

    /**
     * Renders filteredCodes, so it should only be notified after applyFilter has finished
     * rebuilding that list.
     */
    public final class CodeAdapter extends RecyclerView.Adapter<CodeAdapter.CodeViewHolder> {
        @NonNull
        @Override
        public CodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_hotspot_redemption_code,
                parent,
                false
            );
            return new CodeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CodeViewHolder holder, int position) {
            // Click listeners are set on every bind and capture this row's code, so a recycled
            // holder never acts on the item it showed before.
            HotspotRedemptionCodeStore.RedemptionCode code = filteredCodes.get(position);
            holder.codeText.setText(code.code);
            holder.summaryText.setText(buildSummary(code));
            holder.statusText.setText(buildStatusText(code));
            holder.copyButton.setOnClickListener(view -> copyCode(code));
            holder.deleteButton.setOnClickListener(view -> deleteCode(code));
        }

        @Override
        public int getItemCount() {
            return filteredCodes.size();
        }

        /**
         * Looks up the row's views once per inflated item, so binding does not search the view
         * hierarchy again.
         */
        public final class CodeViewHolder extends RecyclerView.ViewHolder {
            public final TextView codeText;
            public final TextView summaryText;
            public final TextView statusText;
            public final AppCompatButton copyButton;
            public final AppCompatButton deleteButton;

            public CodeViewHolder(@NonNull View itemView) {
                super(itemView);
                codeText = itemView.findViewById(R.id.text_hotspot_redeem_code_value);
                summaryText = itemView.findViewById(R.id.text_hotspot_redeem_code_summary);
                statusText = itemView.findViewById(R.id.text_hotspot_redeem_code_status);
                copyButton = itemView.findViewById(R.id.button_hotspot_redeem_copy);
                deleteButton = itemView.findViewById(R.id.button_hotspot_redeem_delete);
            }
        }
    }
}
