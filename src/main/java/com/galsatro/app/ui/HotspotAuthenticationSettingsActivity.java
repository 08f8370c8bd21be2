/*
 * Manages the hotspot's authentication users on one screen. A full copy of the stored users is
 * read into users, narrowed by the search text into visibleUsers, and shown through UserAdapter,
 * with totals for all, online, active and expired users. While the screen is resumed the list is
 * reloaded every three seconds. Rows can be swiped left to reveal a delete button; the revealed
 * row is tracked in selectedPosition. Edit, expiry, traffic, device, speed, enable, pin and delete
 * actions each write to HotspotAuthenticationStore, call refreshAuthentication on HotspotManager,
 * and then reload the list so the screen matches the store.
 */
package com.galsatro.app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsatro.app.R;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.hotspot.HotspotAuthenticationStore;
import com.galsatro.app.hotspot.HotspotManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LoadingDialogFactory;
import unnamed.StatusBarUtils;

/**
 * Lists hotspot authentication users with search, a collapsible header, swipe-to-reveal delete,
 * and dialogs that edit the stored limits. Every change to the store is followed by
 * refreshAuthentication and a reload.
 */
public class HotspotAuthenticationSettingsActivity extends AppCompatActivity {

    /**
     * Unfiltered copy of the store's users, replaced on each reloadUsers call; statistics are
     * counted from this list, not the filtered one.
     */
    private final List<HotspotAuthenticationStore.UserRecord> users = new ArrayList<>();

    /**
     * Search-filtered subset of users in the same order; it is the adapter's backing list, so
     * adapter positions and selectedPosition index into it.
     */
    private final List<HotspotAuthenticationStore.UserRecord> visibleUsers = new ArrayList<>();

    private final UserAdapter adapter = new UserAdapter();

    /**
     * Main-thread handler that runs the periodic refresh and carries backup results back from the
     * executor.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Single worker thread, so backup sends run one at a time and never block the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private HotspotManager hotspotManager;

    private RecyclerView recyclerView;

    private TextView emptyView;

    private TextView totalText;

    private TextView onlineText;

    private TextView activeText;

    private TextView expiredText;

    private View topControls;

    private AppCompatEditText searchEdit;

    private ImageView searchClearButton;

    private ImageView listResizeButton;

    /**
     * Width in pixels of the delete area; a revealed row's foreground is shifted left by exactly
     * this amount.
     */
    private int deleteWidth;

    /**
     * Adapter position of the row whose delete button is revealed, or NO_POSITION when none is; at
     * most one row is revealed at a time.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * True while the top controls are hidden to give the list more room; saved and restored across
     * activity recreation.
     */
    private boolean listExpanded = false;

    private Dialog backupDialog;

    /**
     * Guards against starting a second backup while one is running; it is read and written only on
     * the main thread.
     */
    private boolean backupInProgress = false;

    /**
     * Trimmed search text; an empty value means no filter is applied.
     */
    private String searchText = "";

    /**
     * Registered in onResume and removed in onPause, so its callbacks only arrive while the screen
     * is in the foreground; the onReady callback is ignored.
     */
    private final HotspotManager.Listener hotspotListener = new HotspotManager.Listener() {
        @Override
        public void onCredentialsChanged(String username, String password) {
            showError(password);
        }

        @Override
        public void onReady(HotspotManager.HotspotStatus2 status) {
        }
    };

    /**
     * Reloads users and statistics, then reposts itself three seconds later, giving a polling loop
     * that lasts until onPause or onDestroy removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // A post already queued can still run after the activity is finishing, so it stops
            // here without touching views or rescheduling itself.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            reloadUsers();
            handler.postDelayed(this, 3000L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setStatusBarColor(this, R.color.setting_background);
        setContentView(R.layout.activity_hotspot_authentication_settings);
        // Read once, here, because both the swipe drawing and the row binding need this pixel
        // width.
        deleteWidth = getResources().getDimensionPixelSize(R.dimen.connect_hotspot_server_delete_width);
        hotspotManager = HotspotManager.getInstance(this);
        if (savedInstanceState != null) {
            // Restores the expanded state before bindViews runs, because bindViews applies
            // listExpanded to the views.
            listExpanded = savedInstanceState.getBoolean("state_list_expanded", false);
        }
        // Views must be bound and the adapter attached before reloadUsers, since applyFilter
        // touches recyclerView and emptyView.
        bindViews();
        attachSwipeHelper();
        reloadUsers();
    }

    @Override
    public void onResume() {
        super.onResume();
        hotspotManager.addStatusListener(hotspotListener);
        // Reloads at once so changes made in other screens, such as redemption codes, show up
        // without waiting for the first poll.
        reloadUsers();
        // Removing any queued run before posting keeps exactly one refresh loop alive across
        // repeated resumes.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 3000L);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
        hotspotManager.removeStatusListener(hotspotListener);
    }

    @Override
    public void onDestroy() {
        // Stops polling and closes the progress dialog before teardown; shutdownNow also
        // interrupts a backup still running on the worker thread.
        handler.removeCallbacks(refreshTask);
        dismissProgressDialog();
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("state_list_expanded", listExpanded);
    }

    private void bindViews() {
        ImageView backButton = findViewById(R.id.btn_back);
        ImageView backupButton = findViewById(R.id.btn_hotspot_auth_backup);
        AppCompatButton addUserButton = findViewById(R.id.button_hotspot_auth_add_user);
        AppCompatButton redeemCodesButton = findViewById(R.id.button_hotspot_auth_redeem_codes);
        totalText = findViewById(R.id.text_hotspot_auth_statistics_total);
        onlineText = findViewById(R.id.text_hotspot_auth_statistics_online);
        activeText = findViewById(R.id.text_hotspot_auth_statistics_active);
        expiredText = findViewById(R.id.text_hotspot_auth_statistics_expired);
        topControls = findViewById(R.id.layout_hotspot_auth_top_controls);
        searchEdit = findViewById(R.id.edit_hotspot_auth_search);
        searchClearButton = findViewById(R.id.button_hotspot_auth_search_clear);
        listResizeButton = findViewById(R.id.button_hotspot_auth_list_resize);
        recyclerView = findViewById(R.id.recycler_hotspot_auth_users);
        emptyView = findViewById(R.id.text_hotspot_auth_empty);

        backButton.setOnClickListener(v -> finish());
        // The backup and redeem buttons are null-checked because the layout may not contain them;
        // the back and add buttons are used without a check.
        if (backupButton != null) {
            backupButton.setOnClickListener(v -> {
                clearSelection();
                showBackupDialog();
            });
        }
        // Passing null opens the user dialog in add mode rather than edit mode.
        addUserButton.setOnClickListener(v -> {
            clearSelection();
            showUserEditDialog(null);
        });

        if (redeemCodesButton != null) {
            redeemCodesButton.setOnClickListener(v -> {
                clearSelection();
                startActivity(new Intent(HotspotAuthenticationSettingsActivity.this,
                        HotspotRedemptionCodeActivity.class));
            });
        }

        if (searchEdit != null) {
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // no-op
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // no-op
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every keystroke refilters the whole user list; trimming means a search made
                    // only of spaces shows all users.
                    searchText = s == null ? "" : s.toString().trim();
                    updateClearButton();
                    applyFilter();
                }
            });
        }
        if (searchClearButton != null) {
            searchClearButton.setOnClickListener(v -> {
                if (searchEdit != null) {
                    // Clearing the text triggers afterTextChanged, which resets searchText, hides
                    // this button and refilters.
                    searchEdit.setText("");
                }
            });
        }
        if (listResizeButton != null) {
            listResizeButton.setOnClickListener(v -> toggleListExpanded());
        }

        updateClearButton();
        // Applies the initial or restored expanded state to the top controls and the resize icon.
        setListExpanded(listExpanded);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Starting a drag hides any revealed delete button, so a revealed row does not
                // scroll away with its button still showing.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    clearSelection();
                }
            }
        });
    }

    private void attachSwipeHelper() {
        // Swipes are used only to reveal or hide the delete button, never to remove the row;
        // onSwiped just changes selectedPosition.
        ItemTouchHelper swipeHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return 0;
                }
                // A revealed row may be swiped either way, so a right swipe can close it, while
                // any other row may only be swiped left to reveal its button.
                int direction = selectedPosition == position ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : ItemTouchHelper.LEFT;
                return makeMovementFlags(0, direction);
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                // A swipe counts once the row moves 35 percent of its width; anything shorter
                // snaps back without calling onSwiped.
                return 0.35f;
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Only swipe drawing of user rows is customised; other states fall back to the
                // default behaviour.
                if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE || !(viewHolder instanceof UserAdapter.UserViewHolder)) {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    return;
                }
                UserAdapter.UserViewHolder holder = (UserAdapter.UserViewHolder) viewHolder;
                // A revealed row starts from the left-shifted position, so the drag is measured
                // from there; the sum is clamped to the range from minus deleteWidth to 0. With
                // deleteWidth 200, an unrevealed row dragged 80 pixels left gives clampedX -80 and
                // ratio 0.4, while a revealed row dragged 150 pixels right gives -200 + 150 = -50.
                float baseX = viewHolder.getAdapterPosition() == selectedPosition ? -deleteWidth : 0;
                float clampedX = Math.max(-deleteWidth, Math.min(0, baseX + dX));
                // The divisor is at least 1, so a delete width of zero cannot divide by zero.
                float ratio = Math.min(1f, Math.abs(clampedX) / Math.max(1f, (float) deleteWidth));
                if (ratio > 0f || viewHolder.getAdapterPosition() == selectedPosition) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                }
                // The button fades in with the drag, but on a revealed row it stays fully opaque
                // throughout the gesture.
                holder.deleteButton.setAlpha(Math.max(ratio, viewHolder.getAdapterPosition() == selectedPosition ? 1f : 0f));
                // Only the foreground card is translated, so the delete button behind it stays in
                // place and is uncovered as the card slides.
                getDefaultUIUtil().onDraw(c, recyclerView, holder.cardForeground, clampedX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof UserAdapter.UserViewHolder) {
                    UserAdapter.UserViewHolder holder = (UserAdapter.UserViewHolder) viewHolder;
                    // Resets the foreground translation after the gesture; onBindViewHolder then
                    // reapplies the left shift for the revealed row when setSelectedPosition
                    // notifies it.
                    getDefaultUIUtil().clearView(holder.cardForeground);
                    boolean selected = viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && viewHolder.getAdapterPosition() == selectedPosition;
                    holder.deleteButton.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                    holder.deleteButton.setAlpha(selected ? 1f : 0f);
                } else {
                    super.clearView(recyclerView, viewHolder);
                }
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // The row no longer has an adapter position, so the whole list is rebound to
                    // put every row back in its resting state.
                    adapter.notifyDataSetChanged();
                    return;
                }
                // A left swipe reveals this row and hides the one revealed before; a right swipe,
                // allowed only on the revealed row, hides it.
                if (direction == ItemTouchHelper.LEFT) {
                    setSelectedPosition(position);
                } else {
                    clearSelection();
                }
            }
        });
        swipeHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Statistics are updated before filtering because they are counted over all users, not only
     * the ones matching the search.
     */
    private void reloadUsers() {
        users.clear();
        // Copies the store's list at this moment, so a later change in the store shows up only at
        // the next reload.
        users.addAll(hotspotManager.getAuthStore().users);
        updateStatistics();
        applyFilter();
    }

    private void updateClearButton() {
        if (searchClearButton == null) {
            return;
        }
        searchClearButton.setVisibility(TextUtils.isEmpty(searchText) ? View.GONE : View.VISIBLE);
    }

    private void toggleListExpanded() {
        clearSelection();
        // Any revealed row is hidden first, because resizing the list moves rows on screen.
        setListExpanded(!listExpanded);
    }

    private void setListExpanded(boolean expanded) {
        listExpanded = expanded;
        if (topControls != null) {
            topControls.setVisibility(expanded ? View.GONE : View.VISIBLE);
        }
        if (listResizeButton != null) {
            listResizeButton.setImageResource(expanded ? R.drawable.ic_hotspot_list_collapse : R.drawable.ic_hotspot_list_expand);
            listResizeButton.setContentDescription(getString(expanded ? R.string.hotspot_authentication_list_collapse_button : R.string.hotspot_authentication_list_expand_button));
        }
    }

    private void applyFilter() {
        visibleUsers.clear();
        // Both the keyword and the names are lowercased, so the match ignores case; a null
        // nickname or username is treated as an empty string.
        String keyword = TextUtils.isEmpty(searchText) ? "" : searchText.trim().toLowerCase(Locale.CHINA);
        for (HotspotAuthenticationStore.UserRecord user : users) {
            if (TextUtils.isEmpty(keyword)) {
                visibleUsers.add(user);
                continue;
            }
            String nickname = user.nickname == null ? "" : user.nickname.toLowerCase(Locale.CHINA);
            String username = user.username == null ? "" : user.username.toLowerCase(Locale.CHINA);
            // A user matches when the keyword occurs anywhere in the nickname or the username, so
            // "ab" matches both "Tab" and "abc".
            if (nickname.contains(keyword) || username.contains(keyword)) {
                visibleUsers.add(user);
            }
        }
        // A revealed index beyond the new list would point past the end, so it is dropped; an
        // index still in range is kept even if a different user now sits there.
        if (selectedPosition >= visibleUsers.size()) {
            selectedPosition = RecyclerView.NO_POSITION;
        }
        adapter.notifyDataSetChanged();
        boolean empty = visibleUsers.isEmpty();
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            // Tells apart a store with no users at all from a search with no matches.
            emptyView.setText(users.isEmpty() ? R.string.hotspot_authentication_empty : R.string.hotspot_authentication_search_empty);
        }
    }

    private void updateStatistics() {
        // Returns without counting if any of the four statistic views is missing from the layout.
        if (totalText == null || onlineText == null || activeText == null || expiredText == null) {
            return;
        }
        int totalCount = users.size();
        // The online count is the number of client sessions HotspotManager reports, not the number
        // of stored users.
        int onlineCount = hotspotManager == null ? 0 : hotspotManager.buildClientList().size();
        int activeCount = 0;
        int expiredCount = 0;
        for (HotspotAuthenticationStore.UserRecord user : users) {
            // A null record is counted as active, so active plus expired always equals the total.
            if (user == null || !user.isExpired()) {
                activeCount++;
            } else {
                expiredCount++;
            }
        }
        totalText.setText(String.valueOf(totalCount));
        onlineText.setText(String.valueOf(onlineCount));
        activeText.setText(String.valueOf(activeCount));
        expiredText.setText(String.valueOf(expiredCount));
    }

    /**
     * Both the old and the new row are rebound, so the old one slides back and the new one shows
     * its delete button.
     */
    private void setSelectedPosition(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(previous);
        }
        if (position != RecyclerView.NO_POSITION) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Hides the revealed row, if any, by rebinding it with no selection; it does nothing when no
     * row is revealed.
     */
    private void clearSelection() {
        if (selectedPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = RecyclerView.NO_POSITION;
        adapter.notifyItemChanged(previous);
    }

    private void showUserEditDialog(HotspotAuthenticationStore.UserRecord editingUser) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_user, null, false);
        TextView titleText = dialogView.findViewById(R.id.text_hotspot_auth_user_dialog_title);
        AppCompatEditText nicknameEdit = dialogView.findViewById(R.id.edit_hotspot_auth_user_nickname);
        AppCompatEditText usernameEdit = dialogView.findViewById(R.id.edit_hotspot_auth_user_username);
        AppCompatEditText passwordEdit = dialogView.findViewById(R.id.edit_hotspot_auth_user_password);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_user_cancel);
        AppCompatButton saveButton = dialogView.findViewById(R.id.button_hotspot_auth_user_save);

        // With a user, the dialog starts filled in and saving updates that record, keeping its
        // expiry; with null, saving adds a user with expiry 0.
        boolean editMode = editingUser != null;
        titleText.setText(editMode ? R.string.hotspot_authentication_edit_user_title : R.string.hotspot_authentication_add_user_title);
        if (editMode) {
            nicknameEdit.setText(editingUser.nickname);
            usernameEdit.setText(editingUser.username);
            passwordEdit.setText(editingUser.password);
        }

        Dialog dialog = createStyledDialog(dialogView, 560);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            String nickname = nicknameEdit.getText() == null ? "" : nicknameEdit.getText().toString().trim();
            String username = usernameEdit.getText() == null ? "" : usernameEdit.getText().toString().trim();
            String password = passwordEdit.getText() == null ? "" : passwordEdit.getText().toString().trim();
            // Both the username and the password must be 1 to 64 printable ASCII characters
            // without spaces, and the username must also not contain a colon; otherwise the dialog
            // stays open after the toast.
            if (!isValidUsername(username) || !isValidPassword(username) || !isValidPassword(password)) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_invalid_credentials, Toast.LENGTH_SHORT).show();
                return;
            }
            if (editMode) {
                HotspotAuthenticationStore.updateUser(HotspotAuthenticationSettingsActivity.this, editingUser, nickname, username, password, editingUser.getExpireAt());
            } else {
                HotspotAuthenticationStore.upsertUser(HotspotAuthenticationSettingsActivity.this, nickname, username, password, 0L);
            }
            // After the store changes, the hotspot rereads the authentication data before the list
            // is reloaded from the store.
            hotspotManager.refreshAuthentication();
            dialog.dismiss();
            clearSelection();
            reloadUsers();
            Toast.makeText(HotspotAuthenticationSettingsActivity.this, editMode ? R.string.hotspot_authentication_user_updated : R.string.hotspot_authentication_user_saved, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showSetTimeDialog(HotspotAuthenticationStore.UserRecord user) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_set_time, null, false);
        TextView summaryText = dialogView.findViewById(R.id.text_hotspot_auth_set_time_summary);
        AppCompatEditText yearEdit = dialogView.findViewById(R.id.edit_hotspot_auth_set_time_year);
        AppCompatEditText monthEdit = dialogView.findViewById(R.id.edit_hotspot_auth_set_time_month);
        AppCompatEditText dayEdit = dialogView.findViewById(R.id.edit_hotspot_auth_set_time_day);
        AppCompatEditText resetDaysEdit = dialogView.findViewById(R.id.edit_hotspot_auth_set_time_reset_days);
        AppCompatEditText delayDaysEdit = dialogView.findViewById(R.id.edit_hotspot_auth_set_time_delay_days);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_set_time_cancel);
        AppCompatButton saveButton = dialogView.findViewById(R.id.button_hotspot_auth_set_time_save);

        // The date fields start empty when the user has no expiry, and parseExpireDate reads
        // all-empty fields as 0.
        summaryText.setText(getString(R.string.hotspot_authentication_set_time_summary_format, user.username));
        if (user.hasExpiry()) {
            fillDateFields(yearEdit, monthEdit, dayEdit, user.getExpireAt());
        }

        Dialog dialog = createStyledDialog(dialogView, 560);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            String yearText = yearEdit.getText() == null ? "" : yearEdit.getText().toString().trim();
            String monthText = monthEdit.getText() == null ? "" : monthEdit.getText().toString().trim();
            String dayText = dayEdit.getText() == null ? "" : dayEdit.getText().toString().trim();
            String resetDaysText = resetDaysEdit.getText() == null ? "" : resetDaysEdit.getText().toString().trim();
            String delayDaysText = delayDaysEdit.getText() == null ? "" : delayDaysEdit.getText().toString().trim();

            // Inputs are checked in this order and the first failure shows its own toast and keeps
            // the dialog open.
            final int resetDays;
            try {
                resetDays = parseResetDays(resetDaysText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_reset_available_days_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            final int delayDays;
            try {
                delayDays = parseDays(delayDaysText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_delay_days_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            long expireAt;
            try {
                // A positive reset-days value takes precedence and sets the expiry to the end of
                // the day that many days from now, ignoring the date fields; otherwise the date
                // fields decide, and all-empty fields give 0.
                expireAt = resetDays > 0
                        ? endOfDayAfterDays(resetDays)
                        : parseExpireDate(yearText, monthText, dayText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_expire_time_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // A delay, which may be negative, moves the chosen expiry by whole days and ends it at
            // the last millisecond of that day. If the fields give no expiry, the base is the
            // user's current expiry, or today's end when the user has none; for example, a user
            // with no expiry and a delay of 7 gets the end of the day seven days from today.
            if (delayDays != 0) {
                long baseExpire = expireAt > 0L ? expireAt : getExpireTimeOrDefault(user);
                expireAt = addDays(baseExpire, delayDays);
            }

            HotspotAuthenticationStore.updateExpireAt(HotspotAuthenticationSettingsActivity.this, user, expireAt);
            hotspotManager.refreshAuthentication();
            dialog.dismiss();
            clearSelection();
            reloadUsers();
            Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_set_time_saved, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showTrafficLimitDialog(HotspotAuthenticationStore.UserRecord user) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_traffic_limit, null, false);
        TextView titleText = dialogView.findViewById(R.id.text_hotspot_auth_traffic_limit_title);
        TextView summaryText = dialogView.findViewById(R.id.text_hotspot_auth_traffic_limit_summary);
        AppCompatEditText trafficLimitEdit = dialogView.findViewById(R.id.edit_hotspot_auth_traffic_limit_mb);
        AppCompatEditText remainingEdit = dialogView.findViewById(R.id.edit_hotspot_auth_traffic_reset_remaining_mb);
        AppCompatEditText increaseRemainingEdit = dialogView.findViewById(R.id.edit_hotspot_auth_traffic_increase_remaining_mb);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_traffic_limit_cancel);
        AppCompatButton saveButton = dialogView.findViewById(R.id.button_hotspot_auth_traffic_limit_save);

        // What is left to use, floored at 0 so an overused user shows zero rather than a negative
        // value; without a limit it is shown as unlimited.
        long remainingTraffic = user.hasTrafficLimit()
                ? Math.max(0L, user.getTrafficLimit() - user.getUsedTraffic())
                : 0L;
        titleText.setText(getString(R.string.hotspot_authentication_limit_traffic_title));
        summaryText.setText(getString(
                R.string.hotspot_authentication_limit_traffic_dialog_summary,
                user.username,
                formatTraffic(user.getUsedTraffic()),
                user.hasTrafficLimit() ? formatTraffic(remainingTraffic) : getString(R.string.hotspot_authentication_traffic_unlimited)
        ));
        if (user.hasTrafficLimit()) {
            // The stored byte limit is shown in MB, as a whole number when it is within a
            // millionth of one and otherwise with two decimals: 104857600 bytes gives "100",
            // 1572864 bytes gives "1.50".
            double limitMb = user.getTrafficLimit() / 1024d / 1024d;
            String value = Math.abs(limitMb - Math.rint(limitMb)) < 0.000001d
                    ? String.valueOf((long) Math.rint(limitMb))
                    : String.format(Locale.US, "%.2f", limitMb);
            trafficLimitEdit.setText(value);
            // Puts the cursor after the prefilled value so the user can edit it straight away.
            trafficLimitEdit.setSelection(value.length());
        }

        Dialog dialog = createStyledDialog(dialogView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            String trafficLimitText = trafficLimitEdit.getText() == null ? "" : trafficLimitEdit.getText().toString().trim();
            String remainingText = remainingEdit.getText() == null ? "" : remainingEdit.getText().toString().trim();
            String increaseRemainingText = increaseRemainingEdit.getText() == null ? "" : increaseRemainingEdit.getText().toString().trim();
            final long trafficLimit;
            try {
                trafficLimit = parseTrafficLimit(trafficLimitText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_traffic_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            final long remainingLimit;
            try {
                remainingLimit = parseTrafficLimit(remainingText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_reset_remaining_traffic_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            final long increaseRemainingBytes;
            try {
                increaseRemainingBytes = parseTrafficAdjustment(increaseRemainingText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_increase_remaining_traffic_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // A positive remaining amount replaces the limit field with used plus remaining: with
            // 300 MB used and 200 MB entered, the new limit is 500 MB.
            boolean useRemainingLimit = remainingLimit > 0L;
            long effectiveTrafficLimit = useRemainingLimit ? user.getUsedTraffic() + remainingLimit : trafficLimit;
            // The increase may be negative and is applied on top of the chosen limit; with a 500
            // MB limit and 450 MB used, a change of -100 gives 400 MB, which is below usage and is
            // rejected.
            boolean adjustRemaining = increaseRemainingBytes != 0L;
            if (adjustRemaining) {
                // An adjustment needs an existing limit to change, so a chosen limit of 0 is
                // rejected.
                if (effectiveTrafficLimit <= 0L) {
                    Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_increase_remaining_traffic_requires_limit, Toast.LENGTH_SHORT).show();
                    return;
                }
                effectiveTrafficLimit += increaseRemainingBytes;
                if (effectiveTrafficLimit < user.getUsedTraffic()) {
                    Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_increase_remaining_traffic_below_zero, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // When a remaining amount or an adjustment was entered the computed limit is saved;
            // otherwise the plain limit field is saved, where an empty field or 0 stores 0.
            if (useRemainingLimit || adjustRemaining) {
                HotspotAuthenticationStore.updateTrafficLimit(
                        HotspotAuthenticationSettingsActivity.this,
                        user,
                        effectiveTrafficLimit
                );
            } else {
                HotspotAuthenticationStore.updateTrafficLimit(
                        HotspotAuthenticationSettingsActivity.this,
                        user,
                        trafficLimit
                );
            }
            hotspotManager.refreshAuthentication();
            dialog.dismiss();
            clearSelection();
            reloadUsers();
            Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_traffic_saved, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showDeviceLimitDialog(HotspotAuthenticationStore.UserRecord user) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_device_limit, null, false);
        TextView titleText = dialogView.findViewById(R.id.text_hotspot_auth_device_limit_title);
        TextView summaryText = dialogView.findViewById(R.id.text_hotspot_auth_device_limit_summary);
        AppCompatEditText deviceLimitEdit = dialogView.findViewById(R.id.edit_hotspot_auth_device_limit_count);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_device_limit_cancel);
        AppCompatButton saveButton = dialogView.findViewById(R.id.button_hotspot_auth_device_limit_save);

        titleText.setText(getString(R.string.hotspot_authentication_limit_device_count_dialog_title));
        // The summary shows the count HotspotManager returns for this username, computed when the
        // dialog opens.
        summaryText.setText(getString(
                R.string.hotspot_authentication_limit_device_count_dialog_summary,
                user.username,
                hotspotManager.countDevicesByIp(user.username)
        ));
        // The field is prefilled only when a device limit exists; leaving it empty or 0 saves a
        // limit of 0.
        if (user.hasDeviceLimit()) {
            String value = String.valueOf(user.getDeviceLimit());
            deviceLimitEdit.setText(value);
            deviceLimitEdit.setSelection(value.length());
        }

        Dialog dialog = createStyledDialog(dialogView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            String deviceLimitText = deviceLimitEdit.getText() == null ? "" : deviceLimitEdit.getText().toString().trim();
            final int deviceLimit;
            try {
                deviceLimit = parseDeviceLimit(deviceLimitText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_device_count_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            HotspotAuthenticationStore.updateDeviceLimit(HotspotAuthenticationSettingsActivity.this, user, deviceLimit);
            hotspotManager.refreshAuthentication();
            dialog.dismiss();
            clearSelection();
            reloadUsers();
            Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_device_count_saved, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showSpeedLimitDialog(HotspotAuthenticationStore.UserRecord user) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_speed_limit, null, false);
        TextView titleText = dialogView.findViewById(R.id.text_hotspot_auth_speed_limit_title);
        TextView summaryText = dialogView.findViewById(R.id.text_hotspot_auth_speed_limit_summary);
        AppCompatEditText speedLimitEdit = dialogView.findViewById(R.id.edit_hotspot_auth_speed_limit_kb);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_speed_limit_cancel);
        AppCompatButton saveButton = dialogView.findViewById(R.id.button_hotspot_auth_speed_limit_save);

        titleText.setText(getString(R.string.hotspot_authentication_limit_speed_title));
        summaryText.setText(getString(
                R.string.hotspot_authentication_limit_speed_dialog_summary,
                user.username,
                hotspotManager.countDevicesByIp(user.username),
                user.hasSpeedLimit() ? formatSpeed(user.getSpeedLimit()) : getString(R.string.hotspot_authentication_speed_unlimited)
        ));
        if (user.hasSpeedLimit()) {
            // The stored bytes-per-second limit is shown in KB/s, whole when within a millionth of
            // an integer: 524288 gives "512", 1536 gives "1.50".
            double limitKb = user.getSpeedLimit() / 1024d;
            String value = Math.abs(limitKb - Math.rint(limitKb)) < 0.000001d
                    ? String.valueOf((long) Math.rint(limitKb))
                    : String.format(Locale.US, "%.2f", limitKb);
            speedLimitEdit.setText(value);
            speedLimitEdit.setSelection(value.length());
        }

        Dialog dialog = createStyledDialog(dialogView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        saveButton.setOnClickListener(v -> {
            String speedLimitText = speedLimitEdit.getText() == null ? "" : speedLimitEdit.getText().toString().trim();
            final long speedLimit;
            try {
                speedLimit = parseSpeedLimit(speedLimitText);
            } catch (NumberFormatException ignored) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_speed_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // parseSpeedLimit converts the KB value back to bytes per second before it is stored.
            HotspotAuthenticationStore.updateSpeedLimit(HotspotAuthenticationSettingsActivity.this, user, speedLimit);
            hotspotManager.refreshAuthentication();
            dialog.dismiss();
            clearSelection();
            reloadUsers();
            Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_limit_speed_saved, Toast.LENGTH_SHORT).show();
        });
        dialog.show();
    }

    private void showUserActions(HotspotAuthenticationStore.UserRecord user) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_user_actions, null, false);
        TextView summaryText = dialogView.findViewById(R.id.text_hotspot_auth_user_actions_summary);
        LinearLayout editItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_edit);
        LinearLayout setTimeItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_set_time);
        LinearLayout limitTrafficItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_limit_traffic);
        LinearLayout limitDeviceItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_limit_device_count);
        LinearLayout toggleEnabledItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_toggle_enabled);
        TextView toggleEnabledSummary = dialogView.findViewById(R.id.text_hotspot_auth_user_action_toggle_enabled_summary);
        LinearLayout limitSpeedItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_limit_speed);
        TextView limitSpeedSummary = dialogView.findViewById(R.id.text_hotspot_auth_user_action_limit_speed_summary);
        LinearLayout deleteItem = dialogView.findViewById(R.id.item_hotspot_auth_user_action_delete);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_user_actions_cancel);

        summaryText.setText(getString(R.string.hotspot_authentication_username_summary, user.username));
        // The toggle row names the state the user is in now, read when the dialog opens.
        toggleEnabledSummary.setText(user.isEnabled()
                ? R.string.hotspot_authentication_toggle_user_enabled_summary_enabled
                : R.string.hotspot_authentication_toggle_user_enabled_summary_disabled);
        limitSpeedSummary.setText(getString(
                R.string.hotspot_authentication_limit_speed_summary_format,
                user.hasSpeedLimit()
                        ? formatSpeed(user.getSpeedLimit())
                        : getString(R.string.hotspot_authentication_speed_unlimited)
        ));
        // Each action closes this menu first and then opens its own dialog or runs at once, so
        // only one dialog is shown at a time.
        Dialog dialog = createStyledDialog(dialogView, 460);
        editItem.setOnClickListener(v -> {
            dialog.dismiss();
            showUserEditDialog(user);
        });
        setTimeItem.setOnClickListener(v -> {
            dialog.dismiss();
            showSetTimeDialog(user);
        });
        limitTrafficItem.setOnClickListener(v -> {
            dialog.dismiss();
            showTrafficLimitDialog(user);
        });
        limitDeviceItem.setOnClickListener(v -> {
            dialog.dismiss();
            showDeviceLimitDialog(user);
        });
        toggleEnabledItem.setOnClickListener(v -> {
            dialog.dismiss();
            toggleEnabled(user);
        });
        limitSpeedItem.setOnClickListener(v -> {
            dialog.dismiss();
            showSpeedLimitDialog(user);
        });
        deleteItem.setOnClickListener(v -> {
            dialog.dismiss();
            deleteUser(user);
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void showBackupDialog() {
        // Targets come from authorized online sessions; with none, a toast is shown and no dialog
        // opens.
        List<String> targets = getBackupTargets();
        if (targets.isEmpty()) {
            Toast.makeText(this, R.string.hotspot_authentication_backup_no_target, Toast.LENGTH_SHORT).show();
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_hotspot_auth_backup_select, null, false);
        LinearLayout usersLayout = dialogView.findViewById(R.id.layout_hotspot_auth_backup_users);
        AppCompatButton cancelButton = dialogView.findViewById(R.id.button_hotspot_auth_backup_cancel);
        AppCompatButton confirmButton = dialogView.findViewById(R.id.button_hotspot_auth_backup_confirm);
        List<AppCompatRadioButton> radioButtons = new ArrayList<>();
        // Converts 1 dp and 18 dp to pixels; the divider is at least one pixel tall even on
        // low-density screens.
        int dividerHeight = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        int itemVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        for (int i = 0; i < targets.size(); i++) {
            String target = targets.get(i);
            AppCompatRadioButton radioButton = new AppCompatRadioButton(this);
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            radioButton.setText(target);
            radioButton.setTextColor(ContextCompat.getColor(this, R.color.dialog_hotspot_title));
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            radioButton.setPadding(0, itemVerticalPadding, 0, itemVerticalPadding);
            // The first target starts checked, so confirming without touching anything sends to
            // it.
            radioButton.setChecked(i == 0);
            // The radio buttons are added straight to a LinearLayout, not a RadioGroup, so this
            // listener unchecks the others to keep the choice single.
            radioButton.setOnClickListener(v -> {
                for (AppCompatRadioButton item : radioButtons) {
                    item.setChecked(item == radioButton);
                }
            });
            radioButtons.add(radioButton);
            usersLayout.addView(radioButton);
            // A divider goes between rows but not after the last one.
            if (i < targets.size() - 1) {
                View divider = new View(this);
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dividerHeight
                ));
                divider.setBackgroundColor(ContextCompat.getColor(this, R.color.dialog_hotspot_info_divider));
                usersLayout.addView(divider);
            }
        }
        Dialog dialog = createStyledDialog(dialogView, 520);
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        confirmButton.setOnClickListener(v -> {
            // The target is read back from the checked button's text; if none is checked the name
            // stays empty and a toast asks for a choice.
            String username = "";
            for (AppCompatRadioButton item : radioButtons) {
                if (!item.isChecked()) {
                    continue;
                }
                username = item.getText() == null ? "" : item.getText().toString().trim();
                break;
            }
            if (TextUtils.isEmpty(username)) {
                Toast.makeText(HotspotAuthenticationSettingsActivity.this, R.string.hotspot_authentication_backup_select_required, Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            sendBackup(username);
        });
        dialog.show();
    }

    private void sendBackup(String target) {
        // A second request while one is running only shows a toast and is dropped.
        if (backupInProgress) {
            Toast.makeText(this, R.string.hotspot_authentication_backup_sending, Toast.LENGTH_SHORT).show();
            return;
        }
        backupInProgress = true;
        showProgressDialog();
        // The check runs on the worker thread and its result is posted back to the main thread,
        // since onBackupResult changes views and state owned by that thread.
        executor.execute(() -> {
            boolean delivered = false;
            try {
                // Any Throwable, including an interruption from shutdownNow, leaves delivered
                // false and is reported as a failure.
                delivered = hotspotManager != null && hotspotManager.isBlocked(target);
            } catch (Throwable ignored) {
            }
            // Copied into an effectively final variable so the posted lambda can capture it.
            boolean success = delivered;
            handler.post(() -> onBackupResult(target, success));
        });
    }

    private void onBackupResult(String target, boolean success) {
        // The flag and the progress dialog are reset even when the activity is finishing, so no
        // stale state is left behind; only the toast is skipped.
        backupInProgress = false;
        dismissProgressDialog();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Toast.makeText(
                this,
                success
                        ? getString(R.string.hotspot_authentication_backup_sent, target)
                        : getString(R.string.hotspot_authentication_backup_send_failed),
                Toast.LENGTH_SHORT
        ).show();
    }

    private void showError(String message) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // An empty or null message falls back to a fixed resource string; any other message is
        // shown trimmed.
        String text = TextUtils.isEmpty(message)
                ? getString(R.string.hotspot_authentication_backup_unsupported_message)
                : message.trim();
        new CustomDialog.Builder(this)
                .setTitle(R.string.connect_hotspot_backup_offer_title)
                .setMessage(text)
                .setNegativeButton("知道了", (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    private void showProgressDialog() {
        // Any earlier progress dialog is closed first, so at most one is referenced and shown.
        dismissProgressDialog();
        backupDialog = LoadingDialogFactory.create(this, getString(R.string.hotspot_authentication_backup_sending));
        backupDialog.show();
    }

    private void dismissProgressDialog() {
        if (backupDialog == null) {
            return;
        }
        backupDialog.dismiss();
        backupDialog = null;
    }

    private void deleteUser(HotspotAuthenticationStore.UserRecord user) {
        // The enabled state is read before and after removal; a change from on to off means the
        // store turned authentication off, and a different toast says so.
        boolean beforeEnabled = HotspotAuthenticationStore.isAuthenticationEnabled(this);
        clearSelection();
        // Works from the record object, not a list position, so it removes the right user even if
        // the list changed after binding.
        HotspotAuthenticationStore.removeUser(this, user);
        hotspotManager.refreshAuthentication();
        reloadUsers();
        boolean afterEnabled = HotspotAuthenticationStore.isAuthenticationEnabled(this);
        if (beforeEnabled && !afterEnabled) {
            Toast.makeText(this, R.string.hotspot_authentication_last_user_removed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.hotspot_authentication_user_deleted, Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleEnabled(HotspotAuthenticationStore.UserRecord user) {
        boolean enabled = user.isEnabled();
        // The stored flag is flipped from the value read on the record when the action runs.
        HotspotAuthenticationStore.updateEnabled(this, user, !enabled);
        hotspotManager.refreshAuthentication();
        // Only when disabling, the user's devices are also removed through HotspotManager after
        // authentication is refreshed.
        if (enabled) {
            hotspotManager.removeDevice(user.username, true);
        }
        clearSelection();
        reloadUsers();
        Toast.makeText(
                this,
                !enabled
                        ? R.string.hotspot_authentication_user_enabled_toast
                        : R.string.hotspot_authentication_user_disabled_toast,
                Toast.LENGTH_SHORT
        ).show();
    }

    private void togglePinned(HotspotAuthenticationStore.UserRecord user) {
        boolean pinned = user.isPinned();
        // Flips the pin flag in the store, refreshes authentication, hides any revealed row and
        // reloads the list.
        HotspotAuthenticationStore.updatePinned(this, user, !pinned);
        hotspotManager.refreshAuthentication();
        clearSelection();
        reloadUsers();
        Toast.makeText(
                this,
                !pinned
                        ? R.string.hotspot_authentication_user_pinned
                        : R.string.hotspot_authentication_user_unpinned,
                Toast.LENGTH_SHORT
        ).show();
    }

    private Dialog createStyledDialog(View contentView, int widthDp) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(contentView);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout draw its own shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.connect_hotspot_server_dialog_horizontal_margin);
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int maxWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    widthDp,
                    getResources().getDisplayMetrics()
            );
            // The width is the screen width minus both margins, never below 0, capped at widthDp
            // converted to pixels; on a 1080-pixel screen with 48-pixel margins and 520 dp at
            // density 3 (1560 pixels), the dialog is 984 pixels wide.
            layoutParams.width = Math.min(Math.max(screenWidth - horizontalMargin * 2, 0), maxWidth);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(layoutParams);
        }
        return dialog;
    }

    private List<String> getBackupTargets() {
        List<String> targets = new ArrayList<>();
        if (hotspotManager == null) {
            return targets;
        }
        // Keeps the trimmed authStatus of each authorized session, skipping null sessions, empty
        // values, a fixed placeholder status and duplicates, so each name appears once in
        // first-seen order.
        for (HotspotManager.ClientSession client : hotspotManager.buildClientList()) {
            if (client == null || !client.authorized) {
                continue;
            }
            String username = client.authStatus == null ? "" : client.authStatus.trim();
            if (TextUtils.isEmpty(username) || "未认证".equals(username) || targets.contains(username)) {
                continue;
            }
            targets.add(username);
        }
        return targets;
    }

    private void fillDateFields(AppCompatEditText yearEdit, AppCompatEditText monthEdit, AppCompatEditText dayEdit, long timestamp) {
        // A timestamp of 0 or less leaves the fields empty.
        if (timestamp <= 0L) {
            return;
        }
        Locale locale = Locale.CHINA;
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(timestamp);
        // Fields are filled in the device's default time zone with zero padding; month is stored
        // from 0 in Calendar, hence the plus one.
        yearEdit.setText(String.format(locale, "%04d", calendar.get(Calendar.YEAR)));
        monthEdit.setText(String.format(locale, "%02d", calendar.get(Calendar.MONTH) + 1));
        dayEdit.setText(String.format(locale, "%02d", calendar.get(Calendar.DAY_OF_MONTH)));
    }

    private boolean isValidUsername(String value) {
        // Empty or colon-containing usernames are rejected; the save handler also applies the
        // password character rule to the username.
        return !TextUtils.isEmpty(value) && !value.contains(":");
    }

    private boolean isValidPassword(String value) {
        // Allows 1 to 64 characters from exclamation mark to tilde, the printable ASCII range
        // without space.
        return !TextUtils.isEmpty(value) && value.matches("[\\x21-\\x7E]{1,64}");
    }

    private boolean isEmptyExpireDate(String yearText, String monthText, String dayText) {
        // All three fields empty, or all three exactly "0", both mean no expiry; any other mix
        // goes on to full parsing.
        return (TextUtils.isEmpty(yearText) && TextUtils.isEmpty(monthText) && TextUtils.isEmpty(dayText))
                || (TextUtils.equals("0", yearText) && TextUtils.equals("0", monthText) && TextUtils.equals("0", dayText));
    }

    private long parseExpireDate(String yearText, String monthText, String dayText) {
        if (isEmptyExpireDate(yearText, monthText, dayText)) {
            return 0L;
        }
        // A partly filled date, such as a year and month with no day, is an error rather than a
        // default.
        if (TextUtils.isEmpty(yearText) || TextUtils.isEmpty(monthText) || TextUtils.isEmpty(dayText)) {
            throw new NumberFormatException("expire date incomplete");
        }
        final int year;
        final int month;
        final int day;
        try {
            year = Integer.parseInt(yearText);
            month = Integer.parseInt(monthText);
            day = Integer.parseInt(dayText);
        } catch (NumberFormatException error) {
            throw new NumberFormatException("expire date invalid");
        }
        // Zero or negative parts are rejected here; out-of-range values such as month 13 are
        // caught by the strict calendar below.
        if (year <= 0 || month <= 0 || day <= 0) {
            throw new NumberFormatException("expire date invalid");
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Strict mode makes impossible dates like February 30 throw when the time is computed
        // instead of rolling over into the next month.
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        // The expiry is the last millisecond of the chosen day, in the device's default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        try {
            return calendar.getTimeInMillis();
        } catch (IllegalArgumentException error) {
            throw new NumberFormatException("expire date invalid");
        }
    }

    private int parseResetDays(String daysText) {
        // Empty or "0" means no reset; text that is not an integer throws from parseInt, and
        // negative values are rejected.
        if (TextUtils.isEmpty(daysText) || TextUtils.equals("0", daysText)) {
            return 0;
        }
        int days = Integer.parseInt(daysText);
        if (days < 0) {
            throw new NumberFormatException("reset days invalid");
        }
        return days;
    }

    /**
     * Unlike parseResetDays, negative values are allowed here, so a delay can move the expiry
     * earlier.
     */
    private int parseDays(String daysText) {
        if (TextUtils.isEmpty(daysText) || TextUtils.equals("0", daysText)) {
            return 0;
        }
        return Integer.parseInt(daysText);
    }

    /**
     * Moves a timestamp by whole days and snaps it to 23:59:59.999; a base of 0 or less starts
     * from the end of today, and a delay of 0 returns the input unchanged.
     */
    private long addDays(long expireAt, int days) {
        if (days == 0) {
            return expireAt;
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        long base = expireAt > 0L ? expireAt : endOfToday();
        calendar.setTimeInMillis(base);
        // DAY_OF_YEAR addition rolls across months and years, so 3 days from December 30 lands on
        // January 2.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Counts from the current time, so 1 means the end of tomorrow; 0 or less returns 0, meaning
     * no expiry.
     */
    private long endOfDayAfterDays(int days) {
        if (days <= 0) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns the user's expiry when set, otherwise the end of today as the base for a delay.
     */
    private long getExpireTimeOrDefault(HotspotAuthenticationStore.UserRecord user) {
        return user.getExpireAt() > 0L ? user.getExpireAt() : endOfToday();
    }

    private long parseTrafficLimit(String trafficLimitText) {
        if (TextUtils.isEmpty(trafficLimitText)) {
            return 0L;
        }
        // The text is in MB and may have decimals; text that is not a number throws from
        // parseDouble, and NaN, infinities and negatives are rejected next.
        double limitMb = Double.parseDouble(trafficLimitText);
        if (!Double.isFinite(limitMb) || limitMb < 0d) {
            throw new NumberFormatException("invalid traffic limit");
        }
        if (limitMb == 0d) {
            return 0L;
        }
        // Converted with 1024-based units and rounded: "1.5" gives 1572864 bytes; results beyond
        // the long range are rejected rather than clamped.
        double bytes = limitMb * 1024d * 1024d;
        if (bytes > Long.MAX_VALUE) {
            throw new NumberFormatException("traffic limit too large");
        }
        return Math.round(bytes);
    }

    /**
     * Same conversion as parseTrafficLimit but negative values are allowed, since the result is a
     * change to the remaining amount: "-0.5" gives -524288 bytes.
     */
    private long parseTrafficAdjustment(String trafficAdjustmentText) {
        if (TextUtils.isEmpty(trafficAdjustmentText)) {
            return 0L;
        }
        double deltaMb = Double.parseDouble(trafficAdjustmentText);
        if (!Double.isFinite(deltaMb)) {
            throw new NumberFormatException("invalid traffic adjustment");
        }
        if (deltaMb == 0d) {
            return 0L;
        }
        double bytes = deltaMb * 1024d * 1024d;
        if (bytes > Long.MAX_VALUE || bytes < Long.MIN_VALUE) {
            throw new NumberFormatException("traffic adjustment too large");
        }
        return Math.round(bytes);
    }

    private int parseDeviceLimit(String deviceLimitText) {
        // Empty or "0" means no limit; negative or non-integer text throws and the dialog shows
        // its invalid toast.
        if (TextUtils.isEmpty(deviceLimitText) || TextUtils.equals("0", deviceLimitText)) {
            return 0;
        }
        int limit = Integer.parseInt(deviceLimitText);
        if (limit < 0) {
            throw new NumberFormatException("device limit invalid");
        }
        return limit;
    }

    private long parseSpeedLimit(String speedLimitText) {
        if (TextUtils.isEmpty(speedLimitText)) {
            return 0L;
        }
        // The text is in KB per second; "512" gives 524288 bytes per second, and non-finite or
        // negative input throws.
        double limitKb = Double.parseDouble(speedLimitText);
        if (!Double.isFinite(limitKb) || limitKb < 0d) {
            throw new NumberFormatException("invalid speed limit");
        }
        if (limitKb == 0d) {
            return 0L;
        }
        double bytes = limitKb * 1024d;
        if (bytes > Long.MAX_VALUE) {
            throw new NumberFormatException("speed limit too large");
        }
        return Math.round(bytes);
    }

    /**
     * 23:59:59.999 of the current day in the device's default time zone, used as the fallback base
     * for expiry changes.
     */
    private long endOfToday() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Picks the largest 1024-based unit that keeps the value at least 1: 1536 gives "1.5KB",
     * 1572864 gives "1.50MB"; values under 1024 are shown as whole bytes.
     */
    private String formatTraffic(long bytes) {
        if (bytes < 1024L) {
            return bytes + "B";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1fKB", bytes / 1024f);
        }
        if (bytes < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2fMB", bytes / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fGB", bytes / 1024f / 1024f / 1024f);
    }

    /**
     * Same unit steps as formatTraffic with a per-second suffix: 524288 gives "512.0KB/s".
     */
    private String formatSpeed(long bytesPerSecond) {
        if (bytesPerSecond < 1024L) {
            return bytesPerSecond + "B/s";
        }
        if (bytesPerSecond < 1024L * 1024L) {
            return String.format(Locale.US, "%.1fKB/s", bytesPerSecond / 1024f);
        }
        if (bytesPerSecond < 1024L * 1024L * 1024L) {
            return String.format(Locale.US, "%.2fMB/s", bytesPerSecond / 1024f / 1024f);
        }
        return String.format(Locale.US, "%.2fGB/s", bytesPerSecond / 1024f / 1024f / 1024f);
    }

    /**
     * Binds visibleUsers to rows; each bind reads the store record directly and sets every view,
     * so recycled rows carry no old state.
     */
    private final class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hotspot_auth_user, parent, false);
            return new UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
            // The position indexes visibleUsers, so the search filter decides which record each
            // row shows.
            HotspotAuthenticationStore.UserRecord user = visibleUsers.get(position);
            holder.nicknameText.setText(user.nickname);
            holder.summaryText.setText(getString(R.string.hotspot_authentication_username_summary, user.username));
            boolean pinned = user.isPinned();
            holder.pinButton.setImageResource(pinned ? R.drawable.ic_hotspot_pin_on : R.drawable.ic_hotspot_pin_off);
            holder.pinButton.setColorFilter(ContextCompat.getColor(
                    holder.itemView.getContext(),
                    pinned ? R.color.colorPrimary : R.color.hotspot_edit_icon_tint
            ));
            holder.pinButton.setContentDescription(getString(
                    pinned
                            ? R.string.hotspot_authentication_unpin_button
                            : R.string.hotspot_authentication_pin_button
            ));
            // The status label appears only for disabled users and is removed from layout
            // otherwise.
            boolean disabled = user.isDisabled();
            if (disabled) {
                holder.statusText.setText(R.string.hotspot_authentication_user_disabled_status);
                holder.statusText.setVisibility(View.VISIBLE);
            } else {
                holder.statusText.setVisibility(View.GONE);
            }
            long remainingTraffic = user.hasTrafficLimit()
                    ? Math.max(0L, user.getTrafficLimit() - user.getUsedTraffic())
                    : 0L;
            holder.trafficLimitText.setText(getString(
                    R.string.hotspot_authentication_traffic_remaining_format,
                    user.hasTrafficLimit() ? formatTraffic(remainingTraffic) : getString(R.string.hotspot_authentication_traffic_unlimited)
            ));
            holder.trafficUsedText.setText(getString(
                    R.string.hotspot_authentication_traffic_used_format,
                    formatTraffic(user.getUsedTraffic())
            ));
            // Users without an expiry show no expiry line; expired users get a different format of
            // the same date.
            if (user.hasExpiry()) {
                int expireFormat = user.isExpired()
                        ? R.string.hotspot_authentication_expire_time_expired_format
                        : R.string.hotspot_authentication_expire_time_format;
                holder.expireText.setText(getString(
                        expireFormat,
                        HotspotAuthenticationStore.formatDate(user.getExpireAt())
                ));
                holder.expireText.setVisibility(View.VISIBLE);
            } else {
                holder.expireText.setVisibility(View.GONE);
            }
            holder.deviceLimitText.setText(user.hasDeviceLimit()
                    ? getString(R.string.hotspot_authentication_allowed_device_count_format, user.getDeviceLimit())
                    : getString(R.string.hotspot_authentication_allowed_device_count_unlimited));
            holder.speedLimitText.setText(getString(
                    R.string.hotspot_authentication_speed_limit_format,
                    user.hasSpeedLimit()
                            ? formatSpeed(user.getSpeedLimit())
                            : getString(R.string.hotspot_authentication_speed_unlimited)
            ));
            // The online count is asked of HotspotManager on every bind, so the three-second
            // reload keeps it current.
            holder.onlineDevicesText.setText(getString(
                    R.string.hotspot_authentication_online_devices_format,
                    hotspotManager.countDevicesByIp(user.username)
            ));

            // The revealed state is reapplied from selectedPosition on every bind, so a recycled
            // view never keeps another row's swipe offset.
            boolean swiped = position == selectedPosition;
            holder.cardForeground.setTranslationX(swiped ? -deleteWidth : 0);
            holder.deleteButton.setVisibility(swiped ? View.VISIBLE : View.INVISIBLE);
            holder.deleteButton.setAlpha(swiped ? 1f : 0f);
            // The delete button deletes at once, with no confirmation dialog.
            holder.deleteButton.setOnClickListener(v -> deleteUser(user));
            holder.foregroundLayout.setOnClickListener(v -> {
                // While any row is revealed, a tap only hides it; a second tap opens the edit
                // dialog.
                if (selectedPosition != RecyclerView.NO_POSITION) {
                    clearSelection();
                    return;
                }
                showUserEditDialog(user);
            });
            holder.foregroundLayout.setOnLongClickListener(v -> {
                clearSelection();
                showUserActions(user);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            });
            holder.editButton.setOnClickListener(v -> {
                clearSelection();
                showUserEditDialog(user);
            });
            holder.pinButton.setOnClickListener(v -> {
                clearSelection();
                togglePinned(user);
            });
            holder.settingsButton.setOnClickListener(v -> {
                clearSelection();
                showUserActions(user);
            });
        }

        @Override
        public int getItemCount() {
            return visibleUsers.size();
        }

        private final class UserViewHolder extends RecyclerView.ViewHolder {

            /**
             * The card that slides left to uncover deleteButton; both the swipe callback and
             * binding move only this view.
             */
            final View cardForeground;

            /**
             * The tappable area inside the card that takes the click and long-press handlers.
             */
            final View foregroundLayout;

            final AppCompatButton deleteButton;

            final TextView nicknameText;

            final TextView summaryText;

            final TextView statusText;

            final TextView trafficLimitText;

            final TextView trafficUsedText;

            final TextView expireText;

            final TextView deviceLimitText;

            final TextView speedLimitText;

            final TextView onlineDevicesText;

            final ImageView pinButton;

            final ImageView editButton;

            final ImageView settingsButton;

            UserViewHolder(@NonNull View itemView) {
                super(itemView);
                cardForeground = itemView.findViewById(R.id.card_hotspot_auth_user_foreground);
                foregroundLayout = itemView.findViewById(R.id.layout_hotspot_auth_user_foreground);
                deleteButton = itemView.findViewById(R.id.button_hotspot_auth_user_delete);
                nicknameText = itemView.findViewById(R.id.text_hotspot_auth_user_nickname);
                summaryText = itemView.findViewById(R.id.text_hotspot_auth_user_summary);
                statusText = itemView.findViewById(R.id.text_hotspot_auth_user_status);
                trafficLimitText = itemView.findViewById(R.id.text_hotspot_auth_user_traffic_limit);
                trafficUsedText = itemView.findViewById(R.id.text_hotspot_auth_user_traffic_used);
                expireText = itemView.findViewById(R.id.text_hotspot_auth_user_expire_time);
                deviceLimitText = itemView.findViewById(R.id.text_hotspot_auth_user_device_limit);
                speedLimitText = itemView.findViewById(R.id.text_hotspot_auth_user_speed_limit);
                onlineDevicesText = itemView.findViewById(R.id.text_hotspot_auth_user_online_devices);
                pinButton = itemView.findViewById(R.id.image_hotspot_auth_user_pin);
                editButton = itemView.findViewById(R.id.image_hotspot_auth_user_edit);
                settingsButton = itemView.findViewById(R.id.image_hotspot_auth_user_settings);
            }
        }
    }
}
