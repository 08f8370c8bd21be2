/*
 * Encrypts a string value and stores it under one key in a named preferences file. It does nothing
 * when arguments are missing or when anything fails.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于保存一些信息到SharedPreferences里
 *
 */
public abstract class StatisticsSaver {

	/**
	 * @param context 上下文环境的引用
	 * @param preferenceKey 用于声明保存信息的文件
	 * @param key 保存的key
	 * @param value 保存的信息
	 * */
	public static synchronized void saveStatistic(Context context, String preferenceKey, String key, String value) {
		// Only the file name, key and context are checked here; the value is passed to encryption
		// as given.
		if (TextUtil.isEmpty(preferenceKey) || TextUtil.isEmpty(key) || context==null) {
			return;
		}
		try {
			String encryptValue = ValueCipher.encrypt(ValueCipher.getKey(), value);
			Map<String, String> data = new HashMap<>();
			data.put(key,encryptValue);
			SharedPrefsUtils.putPreferenceStrings(context, preferenceKey, data);
		} catch (Throwable throwable) {
			// 保存失败时忽略
		}
	}
}
