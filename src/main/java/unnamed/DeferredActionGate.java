package unnamed;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

/**
 * Holds back an action until the local network permission is granted. runOrDefer returns true
 * when the caller may go on at once; otherwise the permission is requested and the action runs
 * again once it is granted. A refusal drops the action and, for an activity, runs onAbort.
 * Both constructors register a result launcher, so they must run before the host is started.
 */
public class DeferredActionGate {
    private final Fragment fragment;
    private final ComponentActivity activity;
    private final Runnable onAbort;
    private final ActivityResultLauncher<String> launcher;
    private Runnable pending;
    private boolean requesting;

    public DeferredActionGate(Fragment fragment) {
        this.fragment = fragment;
        this.activity = null;
        this.onAbort = null;
        this.launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    public DeferredActionGate(ComponentActivity activity, Runnable onAbort) {
        this.fragment = null;
        this.activity = activity;
        this.onAbort = onAbort;
        this.launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    }

    public boolean runOrDefer(Runnable action) {
        Context context = fragment != null ? fragment.getContext() : activity;
        if (context == null) return false;
        if (LocalNetworkPermission.isGranted(context)) return true;
        // Only the latest action is kept; one request serves it.
        pending = action;
        if (!requesting) {
            requesting = true;
            launcher.launch(LocalNetworkPermission.PERMISSION);
        }
        return false;
    }

    /** Drops the waiting action; a result that arrives later runs nothing. */
    public void release() {
        pending = null;
    }

    private void onPermissionResult(Boolean granted) {
        Runnable action = pending;
        pending = null;
        requesting = false;
        if (Boolean.TRUE.equals(granted)) {
            if (action != null) action.run();
        } else if (onAbort != null) {
            onAbort.run();
        }
    }
}
