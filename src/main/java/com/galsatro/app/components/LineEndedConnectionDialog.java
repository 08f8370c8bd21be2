/*
 * Builds and shows a modal that explains why a connection ended, driven entirely by the string
 * reason code carried on a ConnectionHaltEvent. The static show method inflates the layout and
 * fills every text view through copy, which dispatches on DialogTextKind to the per-kind mapping
 * methods. It wires the close, primary and secondary buttons so each dismisses the dialog and
 * reports one Action to the caller's Listener. Button labels come from the same
 * primaryActionForCode and secondaryActionForCode that pick the action at click time, so a label
 * and the action it triggers stay in step. Unknown codes fall through to generic server-halt
 * texts, a reconnect primary and a switch-channel secondary.
 */
package com.galsatro.app.components;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.galsatro.app.R;

import unnamed.ConnectionHaltEvent;

/** Dismissible line-ended disclosure with a copyable error code. */
public final class LineEndedConnectionDialog {
    /**
     * Outcomes reported to the Listener; CLOSE is sent for the close button, for cancellation by
     * back press or outside touch, and for the secondary button on account, expiry and quota
     * codes.
     */
    public enum Action {
        RECONNECT,
        LOGIN,
        VIEW_PLAN,
        VIEW_TRAFFIC,
        CHOOSE_MODE,
        SWITCH_CHANNEL,
        CLOSE
    }

    /**
     * Gets one callback for each way the dialog closes: button taps dismiss first and then call
     * onAction, while cancellation reports through the cancel listener, which a plain dismiss does
     * not trigger.
     */
    public interface Listener {
        void onAction(@NonNull Action action, @NonNull ConnectionHaltEvent event);
    }

    /**
     * Not instantiable; everything is reached through the static show method.
     */
    private LineEndedConnectionDialog() {}

    /**
     * Returns the dialog after it is already showing; if the caller dismisses it programmatically,
     * no Action is reported, since dismiss does not fire the cancel listener.
     */
    @NonNull
    public static CustomDialog show(
            @NonNull Context context,
            @NonNull ConnectionHaltEvent event,
            @NonNull Listener listener
    ) {
        CustomDialog dialog = new CustomDialog(context);
        dialog.setContentView(R.layout.dialog_line_ended_connection);
        // Back press and outside touch both cancel the dialog, which runs the cancel listener
        // below and reports CLOSE with the same event.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(unused -> listener.onAction(Action.CLOSE, event));
        // getWindow can return null, so the animation style is applied only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.dialog_animation);
        }

        TextView title = dialog.findViewById(R.id.line_ended_title);
        TextView message = dialog.findViewById(R.id.line_ended_message);
        TextView detailsToggle = dialog.findViewById(R.id.line_ended_details_toggle);
        LinearLayout details = dialog.findViewById(R.id.line_ended_details);
        TextView reason = dialog.findViewById(R.id.line_ended_reason);
        TextView code = dialog.findViewById(R.id.line_ended_code);
        TextView copyCode = dialog.findViewById(R.id.line_ended_copy_code);
        Button primary = dialog.findViewById(R.id.line_ended_primary_button);
        Button secondary = dialog.findViewById(R.id.line_ended_secondary_button);
        ImageButton close = dialog.findViewById(R.id.line_ended_close_button);

        // Each text is resolved from the reason code via copy; the reason and code lines wrap
        // their values in prefix format strings, so the code line shows the raw code such as
        // QUOTA_EXHAUSTED rather than a localized text.
        title.setText(copy(context, event, DialogTextKind.TITLE));
        message.setText(copy(context, event, DialogTextKind.MESSAGE));
        reason.setText(context.getString(R.string.home_line_ended_reason_prefix,
                copy(context, event, DialogTextKind.REASON)));
        code.setText(context.getString(R.string.home_line_ended_code_prefix, event.getReasonCode()));
        primary.setText(copy(context, event, DialogTextKind.PRIMARY));
        secondary.setText(copy(context, event, DialogTextKind.SECONDARY));

        // Reads the current visibility to decide the direction: when details are visible they are
        // hidden and the label switches to the expand text, otherwise the reverse. The content
        // description is copied from the new label so accessibility services announce the current
        // state.
        detailsToggle.setOnClickListener(view -> {
            boolean expanded = details.getVisibility() == View.VISIBLE;
            details.setVisibility(expanded ? View.GONE : View.VISIBLE);
            detailsToggle.setText(expanded
                    ? R.string.home_line_ended_details_expand
                    : R.string.home_line_ended_details_collapse);
            detailsToggle.setContentDescription(detailsToggle.getText());
        });

        // Puts the raw reason code on the clipboard under the label error_code and confirms with a
        // short toast; when the clipboard service is unavailable, nothing is copied and no toast
        // appears.
        copyCode.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("error_code", event.getReasonCode()));
                Toast.makeText(context, R.string.home_line_ended_code_copied, Toast.LENGTH_SHORT).show();
            }
        });
        // Long-pressing the code reuses the copy button's click handler so both paths copy the
        // same way; returning true consumes the long press.
        code.setOnLongClickListener(view -> {
            copyCode.performClick();
            return true;
        });

        // Dismiss comes before the callback; because dismiss does not invoke the cancel listener,
        // CLOSE is reported once, not twice.
        close.setOnClickListener(view -> {
            dialog.dismiss();
            listener.onAction(Action.CLOSE, event);
        });
        // The action comes from the same mapping primaryRes used for the label, so for
        // ACCOUNT_REMOVED the button shows the login text and reports LOGIN.
        primary.setOnClickListener(view -> {
            Action action = primaryAction(event);
            dialog.dismiss();
            listener.onAction(action, event);
        });
        // Mirrors the primary handler; for QUOTA_EXHAUSTED the button is labeled close and reports
        // CLOSE, for SESSION_REVOKED it is labeled switch channel and reports SWITCH_CHANNEL.
        secondary.setOnClickListener(view -> {
            Action action = secondaryAction(event);
            dialog.dismiss();
            listener.onAction(action, event);
        });

        // Masks uiMode down to its night bits and compares with the night-yes value, so only an
        // explicit night configuration counts.
        boolean darkTheme =
                (context.getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        // The color filter is applied to the close icon only in night mode; in the day theme the
        // icon keeps its layout drawable unchanged.
        if (darkTheme) {
            close.setColorFilter(0xFFFFFFFF);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Looks up a string resource id for the requested text kind from the event's reason code, then
     * resolves it against the given context so the text follows the current locale.
     */
    private static String copy(@NonNull Context context, @NonNull ConnectionHaltEvent event, @NonNull DialogTextKind kind) {
        String reasonCode = event.getReasonCode();
        int res;
        switch (kind) {
            case TITLE:
                res = titleRes(reasonCode);
                break;
            case MESSAGE:
                res = messageRes(reasonCode);
                break;
            case REASON:
                res = reasonRes(reasonCode);
                break;
            case PRIMARY:
                res = primaryRes(reasonCode);
                break;
            // SECONDARY has no case of its own and lands in this default branch.
            default:
                res = secondaryRes(reasonCode);
                break;
        }
        return context.getString(res);
    }

    /**
     * SESSION_REVOKED and SERVER_HALT share the generic title with unknown codes, although
     * messageRes and reasonRes give SESSION_REVOKED its own texts. A null code throws
     * NullPointerException here, because a Java switch on a String calls hashCode on it.
     */
    private static int titleRes(String reasonCode) {
        switch (reasonCode) {
            case "DEVICE_NOT_SUPPORTED":
                return R.string.home_line_ended_device_not_supported_title;
            case "ACCOUNT_DISABLED":
                return R.string.home_line_ended_account_disabled_title;
            case "ACCOUNT_REMOVED":
                return R.string.home_line_ended_account_removed_title;
            case "CREDENTIAL_REVOKED":
                return R.string.home_line_ended_credential_revoked_title;
            case "PLAN_NOT_SUPPORTED":
                return R.string.home_line_ended_plan_not_supported_title;
            case "ACCOUNT_EXPIRED":
                return R.string.home_line_ended_account_expired_title;
            case "AUTHORITATIVE_EXPIRY":
                return R.string.home_line_ended_authoritative_expiry_title;
            case "QUOTA_EXHAUSTED":
                return R.string.home_line_ended_quota_exhausted_title;
            case "SESSION_NOT_FOUND":
                return R.string.home_line_ended_session_not_found_title;
            case "SESSION_DETACHED":
                return R.string.home_line_ended_session_detached_title;
            case "WORKER_HEARTBEAT_TIMEOUT":
                return R.string.home_line_ended_worker_heartbeat_timeout_title;
            case "RESERVATION_EXPIRED":
                return R.string.home_line_ended_reservation_expired_title;
            case "LEASE_EXPIRED":
                return R.string.home_line_ended_lease_expired_title;
            case "RATE_CONTROL_TIMEOUT":
                return R.string.home_line_ended_rate_control_timeout_title;
            case "RECOVERY_TIMEOUT":
                return R.string.home_line_ended_recovery_timeout_title;
            case "SESSION_REVOKED":
            case "SERVER_HALT":
            default:
                return R.string.home_line_ended_title;
        }
    }

    /**
     * Every listed code has its own message; only SERVER_HALT and unrecognized codes share the
     * server-halt message.
     */
    private static int messageRes(String reasonCode) {
        switch (reasonCode) {
            case "DEVICE_NOT_SUPPORTED":
                return R.string.home_line_ended_device_not_supported_message;
            case "ACCOUNT_DISABLED":
                return R.string.home_line_ended_account_disabled_message;
            case "ACCOUNT_REMOVED":
                return R.string.home_line_ended_account_removed_message;
            case "CREDENTIAL_REVOKED":
                return R.string.home_line_ended_credential_revoked_message;
            case "PLAN_NOT_SUPPORTED":
                return R.string.home_line_ended_plan_not_supported_message;
            case "ACCOUNT_EXPIRED":
                return R.string.home_line_ended_account_expired_message;
            case "AUTHORITATIVE_EXPIRY":
                return R.string.home_line_ended_authoritative_expiry_message;
            case "QUOTA_EXHAUSTED":
                return R.string.home_line_ended_quota_exhausted_message;
            case "SESSION_NOT_FOUND":
                return R.string.home_line_ended_session_not_found_message;
            case "SESSION_REVOKED":
                return R.string.home_line_ended_session_revoked_message;
            case "SESSION_DETACHED":
                return R.string.home_line_ended_session_detached_message;
            case "WORKER_HEARTBEAT_TIMEOUT":
                return R.string.home_line_ended_worker_heartbeat_timeout_message;
            case "RESERVATION_EXPIRED":
                return R.string.home_line_ended_reservation_expired_message;
            case "LEASE_EXPIRED":
                return R.string.home_line_ended_lease_expired_message;
            case "RATE_CONTROL_TIMEOUT":
                return R.string.home_line_ended_rate_control_timeout_message;
            case "RECOVERY_TIMEOUT":
                return R.string.home_line_ended_recovery_timeout_message;
            case "SERVER_HALT":
            default:
                return R.string.home_line_ended_server_halt_message;
        }
    }

    @NonNull
    private static Action primaryAction(@NonNull ConnectionHaltEvent event) {
        return primaryActionForCode(event.getReasonCode());
    }

    /**
     * Uses constant-first equals, so a null or unknown code yields RECONNECT without throwing. The
     * code groups do not overlap, so the order of the checks does not change the result.
     */
    @NonNull
    private static Action primaryActionForCode(String reasonCode) {
        if ("ACCOUNT_DISABLED".equals(reasonCode) || "ACCOUNT_REMOVED".equals(reasonCode)
                || "CREDENTIAL_REVOKED".equals(reasonCode)) return Action.LOGIN;
        if ("ACCOUNT_EXPIRED".equals(reasonCode)
                || "AUTHORITATIVE_EXPIRY".equals(reasonCode)
                || "PLAN_NOT_SUPPORTED".equals(reasonCode)) return Action.VIEW_PLAN;
        if ("QUOTA_EXHAUSTED".equals(reasonCode)) return Action.VIEW_TRAFFIC;
        if ("DEVICE_NOT_SUPPORTED".equals(reasonCode)) return Action.CHOOSE_MODE;
        return Action.RECONNECT;
    }

    @NonNull
    private static Action secondaryAction(@NonNull ConnectionHaltEvent event) {
        return secondaryActionForCode(event.getReasonCode());
    }

    /**
     * Independent of the primary mapping: PLAN_NOT_SUPPORTED gives VIEW_PLAN plus SWITCH_CHANNEL,
     * while ACCOUNT_EXPIRED gives VIEW_PLAN plus CLOSE, and DEVICE_NOT_SUPPORTED gives CHOOSE_MODE
     * plus SWITCH_CHANNEL.
     */
    @NonNull
    private static Action secondaryActionForCode(String reasonCode) {
        if ("ACCOUNT_DISABLED".equals(reasonCode) || "ACCOUNT_EXPIRED".equals(reasonCode)
                || "AUTHORITATIVE_EXPIRY".equals(reasonCode)
                || "ACCOUNT_REMOVED".equals(reasonCode)
                || "CREDENTIAL_REVOKED".equals(reasonCode) || "QUOTA_EXHAUSTED".equals(reasonCode)) {
            return Action.CLOSE;
        }
        return Action.SWITCH_CHANNEL;
    }

    /**
     * Maps through the action instead of the code, so a code newly routed in primaryActionForCode
     * also gets the matching label without a change here.
     */
    private static int primaryRes(String reasonCode) {
        switch (primaryActionForCode(reasonCode)) {
            case LOGIN: return R.string.home_line_ended_login;
            case VIEW_PLAN: return R.string.home_line_ended_plan;
            case VIEW_TRAFFIC: return R.string.home_line_ended_view_traffic;
            case CHOOSE_MODE: return R.string.home_line_ended_mode;
            case RECONNECT:
            default: return R.string.home_line_ended_reconnect;
        }
    }

    /**
     * Only two labels exist: the close text when the secondary action is CLOSE, and the
     * switch-channel text for everything else.
     */
    private static int secondaryRes(String reasonCode) {
        return secondaryActionForCode(reasonCode) == Action.CLOSE
                ? R.string.home_line_ended_close : R.string.home_line_ended_switch_channel;
    }

    /**
     * Feeds the details reason line, where the result is inserted into the reason prefix format;
     * SERVER_HALT and unknown codes share one fallback text.
     */
    private static int reasonRes(String reasonCode) {
        switch (reasonCode) {
            case "DEVICE_NOT_SUPPORTED": return R.string.home_line_ended_device_not_supported_reason;
            case "ACCOUNT_DISABLED": return R.string.home_line_ended_account_disabled_reason;
            case "ACCOUNT_REMOVED": return R.string.home_line_ended_account_removed_reason;
            case "CREDENTIAL_REVOKED": return R.string.home_line_ended_credential_revoked_reason;
            case "PLAN_NOT_SUPPORTED": return R.string.home_line_ended_plan_not_supported_reason;
            case "ACCOUNT_EXPIRED": return R.string.home_line_ended_account_expired_reason;
            case "AUTHORITATIVE_EXPIRY": return R.string.home_line_ended_authoritative_expiry_reason;
            case "QUOTA_EXHAUSTED": return R.string.home_line_ended_quota_exhausted_reason;
            case "SESSION_NOT_FOUND": return R.string.home_line_ended_session_not_found_reason;
            case "SESSION_REVOKED": return R.string.home_line_ended_session_revoked_reason;
            case "SESSION_DETACHED": return R.string.home_line_ended_session_detached_reason;
            case "WORKER_HEARTBEAT_TIMEOUT":
                return R.string.home_line_ended_worker_heartbeat_timeout_reason;
            case "RESERVATION_EXPIRED": return R.string.home_line_ended_reservation_expired_reason;
            case "LEASE_EXPIRED": return R.string.home_line_ended_lease_expired_reason;
            case "RATE_CONTROL_TIMEOUT": return R.string.home_line_ended_rate_control_timeout_reason;
            case "RECOVERY_TIMEOUT": return R.string.home_line_ended_recovery_timeout_reason;
            case "SERVER_HALT":
            default: return R.string.home_line_ended_server_halt_reason;
        }
    }

    /**
     * Selects which text copy resolves for a view.
     */
    public enum DialogTextKind {
        TITLE, MESSAGE, REASON, PRIMARY, SECONDARY
    }
}
