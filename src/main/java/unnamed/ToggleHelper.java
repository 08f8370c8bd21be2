package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;

import com.galsatro.app.R;
import com.galsatro.app.api.SettingApi;
import com.galsatro.app.components.CustomDialog;
import com.galsatro.app.data.AccountEntrySettings;

/**
 * The server's switches for the account entries "usage_records_switch" and
 * "online_devices_switch": AccountEntrySettings.HIDDEN, VISIBLE or MAINTENANCE. The last fetched
 * values are kept in the default preferences under the switch keys; an entry never fetched counts
 * as VISIBLE.
 */
public abstract class ToggleHelper {
    public static final String USAGE_RECORDS = "usage_records_switch";
    public static final String ONLINE_DEVICES = "online_devices_switch";

    public static int getSwitch(Context context, String key) {
        return getPrefs(context).getInt(key, AccountEntrySettings.VISIBLE);
    }

    /**
     * True when the entry may not be opened; the reason has then been shown (a toast when it is
     * hidden, a dialog during maintenance).
     */
    public static boolean isSwitchBlocked(AppCompatActivity activity, String key) {
        int state = getSwitch(activity, key);
        if (state == AccountEntrySettings.VISIBLE) return false;
        showBlocked(activity, key, state, null);
        return true;
    }

    /**
     * Fetches the switches, stores them, and runs onChange when either value changed. The
     * request ends with the owner's lifecycle.
     */
    public static void observeSwitches(Context context, LifecycleOwner owner, Runnable onChange) {
        final Context appContext = context.getApplicationContext();
        new SettingApi().getAccountEntrySettings()
                .bindLifecycle(owner)
                .start(new ApiCallback<AccountEntrySettings>() {
                    @Override
                    public void onSuccess(AccountEntrySettings settings) {
                        super.onSuccess(settings);
                        if (settings == null) return;
                        if (save(appContext, settings) && onChange != null) {
                            onChange.run();
                        }
                    }
                });
    }

    /** Stores both switches; true when either differs from what was stored. */
    public static boolean save(Context context, AccountEntrySettings settings) {
        int usageRecords = settings.getUsageRecords();
        int onlineDevices = settings.getOnlineDevices();
        boolean changed = getSwitch(context, USAGE_RECORDS) != usageRecords
                || getSwitch(context, ONLINE_DEVICES) != onlineDevices;
        if (changed) {
            getPrefs(context).edit()
                    .putInt(USAGE_RECORDS, usageRecords)
                    .putInt(ONLINE_DEVICES, onlineDevices)
                    .apply();
        }
        return changed;
    }

    /**
     * Shows why the entry is blocked: a dialog during maintenance, which is returned, or a toast
     * when the entry is hidden. onClose runs when the dialog closes, or at once after the toast.
     */
    private static Dialog showBlocked(AppCompatActivity activity, String key, int state, Runnable onClose) {
        if (state == AccountEntrySettings.MAINTENANCE) {
            Dialog dialog = new CustomDialog.Builder(activity)
                    .setTitle(ONLINE_DEVICES.equals(key) ? R.string.online_entry_maintenance_title
                            : R.string.usage_entry_maintenance_title)
                    .setMessage(R.string.account_entry_maintenance_message)
                    .setNegativeButton(R.string.account_entry_close, (d, which) -> d.dismiss())
                    .create();
            if (onClose != null) dialog.setOnDismissListener(d -> onClose.run());
            dialog.show();
            return dialog;
        }
        Toast.makeText(activity, R.string.account_entry_unavailable, Toast.LENGTH_SHORT).show();
        if (onClose != null) onClose.run();
        return null;
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Keeps a page behind its switch: the page is hidden and closed as soon as its entry is found
     * blocked, on creation, on each resume, or when a fetch started on resume says so.
     */
    public static final class ToggleBinding {
        private final AppCompatActivity activity;
        private final String key;
        private final View root;
        private boolean released;
        private boolean blocked;
        private Dialog dialog;

        public ToggleBinding(AppCompatActivity activity, String key, View root) {
            this.activity = activity;
            this.key = key;
            this.root = root;
            check();
        }

        public void resume() {
            if (released || check()) return;
            observeSwitches(activity, activity, this::check);
        }

        public void release() {
            released = true;
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            dialog = null;
        }

        /** True when the page is (now) blocked. */
        private boolean check() {
            if (blocked) return true;
            int state = getSwitch(activity, key);
            if (released || activity.isFinishing() || state == AccountEntrySettings.VISIBLE) {
                return false;
            }
            blocked = true;
            if (root != null) root.setVisibility(View.INVISIBLE);
            dialog = showBlocked(activity, key, state, activity::finish);
            return true;
        }
    }
}
