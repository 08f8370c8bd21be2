/*
 * Groups unrelated static helpers: human-readable byte sizes, an active-connection check, an
 * eleven-digit pattern and a boolean flag kept in the default shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class NetworkUtils {
	public static final Pattern phonePattern = Pattern.compile("^\\d{11}$");
	public static String formatSize(long size) {
		String result;
		// The thresholds are strict, so exactly 1048576 bytes falls to the KB branch and prints
		// "1024 KB", while 1572864 bytes prints "1.5 MB". Locale.CHINA keeps a dot as the decimal
		// separator.
		if (size > 1024 * 1024 * 1024) {
			result = String.format(Locale.CHINA, "%.2f %s", (double) size / (1024 * 1024 * 1024), "G");
		} else if (size > 1024 * 1024) {
			result = String.format(Locale.CHINA, "%.1f %s", (double) size / (1024 * 1024), "MB");
		} else if (size > 0) {
			result = String.format(Locale.CHINA, "%.0f %s", (double) size / (1024), "KB");
		} else {
			// Zero and negative sizes both print "0 KB". A positive size below 512 bytes also
			// rounds to "0 KB".
			result = String.format(Locale.CHINA, "%.0f %s", 0f, "KB");
		}
		return result;
	}

	public static String formatSizeShort(long size) {
		String result;
		if (size > 1024 * 1024 * 1024) {
			result = String.format(Locale.CHINA, "%.2f %s", (double) size / (1024 * 1024 * 1024), "G");
		} else if (size > 1024 * 1024) {
			result = String.format(Locale.CHINA, "%.1f %s", (double) size / (1024 * 1024), "M");
		} else if (size > 0) {
			result = String.format(Locale.CHINA, "%.0f %s", (double) size / (1024), "K");
		} else {
			result = String.format(Locale.CHINA, "%.0f %s", 0f, "K");
		}
		return result;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// Requires both isConnected and the CONNECTED state. A missing service or no active
			// network gives false.
			if (info != null && info.isConnected() && info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public static boolean isSpecialModel(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean("is_special_model", false);
	}

	public static void setSpecialModel(Context context, boolean isSpecial) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// isSpecialModel reads this same key, defaulting to false. apply writes to disk
		// asynchronously, but the new value is visible in memory at once.
		editor.putBoolean("is_special_model", isSpecial);
		editor.apply();
	}
}
