package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * What Home knows about the signed-in account when a channel is chosen: its account type (the
 * server's register_type, -1 until known; 1 may connect at once) and its login type (1 once a paid
 * order was seen). Both belong to one username and are dropped when another signs in.
 */
public final class AccountState {
    private static final String FILE = "account_state";

    private AccountState() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int getAccountType(Context context) {
        return prefs(context).getInt("account_type", -1);
    }

    public static int getLoginType(Context context) {
        return prefs(context).getBoolean("has_paid_order", false) ? 1 : 0;
    }

    /**
     * register_type as a number; -1 when it is not one.
     */
    public static int parseRegisterType(String registerType) {
        try {
            return Integer.parseInt(registerType.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static void setRegisterType(Context context, int accountType) {
        prefs(context).edit().putInt("account_type", accountType).apply();
    }

    public static void setHasPaidOrder(Context context, boolean paid) {
        prefs(context).edit().putBoolean("has_paid_order", paid).apply();
    }

    /**
     * Keeps the state only while the same username is signed in.
     */
    public static void syncCredentials(Context context, String username, String token) {
        SharedPreferences prefs = prefs(context);
        String owner = TextUtils.isEmpty(token) ? "" : username == null ? "" : username;
        if (!owner.equals(prefs.getString("owner", ""))) {
            prefs.edit().clear().putString("owner", owner).apply();
        }
    }
}
