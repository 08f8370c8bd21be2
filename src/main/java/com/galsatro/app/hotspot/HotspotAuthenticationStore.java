/*
 * Persists the hotspot's login user list as a JSON array string in the default SharedPreferences,
 * with a separate boolean flag that turns authentication on. Each mutating method follows one
 * pattern: load and parse the whole list, rebuild it with the target record replaced by a modified
 * copy, then write it back through saveUsers, which re-sanitizes and serialises it. Users are
 * matched by trimmed, case-sensitive username, and the list keeps every pinned user ahead of the
 * unpinned ones. StoreSnapshot gives an in-memory view that authenticates logins and counts
 * traffic without touching storage. The flag is forced off whenever the stored list is empty.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.SafeMath;

public abstract class HotspotAuthenticationStore {
    /**
     * Boolean preference key; it is only meaningful while the user list under KEY_AUTH_USERS is
     * non-empty.
     */
    private static final String KEY_AUTH_ENABLED = "mobile_hotspot_authentication_enabled";
    private static final String KEY_AUTH_USERS = "mobile_hotspot_authentication_users";

    /**
     * Goes through loadSnapshot so a stale true flag with no users is corrected and reported as
     * false.
     */
    public static boolean isAuthenticationEnabled(Context context) {
        return loadSnapshot(context).isActive();
    }

    public static boolean hasUsers(Context context) {
        return !loadUsers(context).isEmpty();
    }

    /**
     * Returns a fresh list of freshly parsed records on every call, so changing a returned record
     * changes nothing stored until it is passed to saveUsers. A missing key defaults to an empty
     * JSON array, and unparseable JSON also yields an empty list.
     */
    public static List<UserRecord> loadUsers(Context context) {
        SharedPreferences preferences = preferences(context);
        String rawArray = preferences.getString(KEY_AUTH_USERS, "[]");
        if (TextUtils.isEmpty(rawArray)) {
            return new ArrayList<>();
        }
        try {
            return parseUsers(new JSONArray(rawArray));
        } catch (Throwable ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * The output is re-sanitized by toJsonArray, so it may differ from the raw stored string if
     * that holds blank or duplicate entries.
     */
    public static JSONArray getUsersJson(Context context) {
        return toJsonArray(loadUsers(context));
    }

    /**
     * The flag can only be turned on while at least one user exists; requesting true with an empty
     * list stores false.
     */
    public static void setAuthenticationEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = preferences(context);
        boolean actuallyEnabled = enabled && hasUsers(context);
        preferences.edit().putBoolean(KEY_AUTH_ENABLED, actuallyEnabled).apply();
    }

    /**
     * Adds a user, or replaces the one with the same trimmed username. On replacement, traffic
     * counters, enabled, pinned, device and speed limits carry over from the old record, while
     * nickname, password and expiry come from the arguments. A blank username or password makes
     * the call do nothing.
     */
    public static void upsertUser(
            Context context,
            String requestedNickname,
            String requestedUsername,
            String requestedPassword,
            long requestedExpireAtMillis
    ) {
        String username = trimToEmpty(requestedUsername);
        String password = trimToEmpty(requestedPassword);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }

        UserRecord existingUser = findUser(context, username);
        String nickname = nicknameOrDefault(requestedNickname, username);
        long trafficLimitBytes = existingUser == null ? 0L : existingUser.getTrafficLimit();
        long usedTrafficBytes = existingUser == null ? 0L : existingUser.getUsedTraffic();
        long expireAtMillis = normalizeExpireAt(requestedExpireAtMillis);
        // New users start enabled and unpinned.
        boolean enabled = existingUser == null || existingUser.isEnabled();
        boolean pinned = existingUser != null && existingUser.isPinned();
        int deviceLimit = existingUser == null ? 0 : existingUser.getDeviceLimit();
        long speedLimit = existingUser == null ? 0L : existingUser.getSpeedLimit();
        UserRecord updatedUser = new UserRecord(
                nickname,
                username,
                password,
                trafficLimitBytes,
                usedTrafficBytes,
                expireAtMillis,
                enabled,
                pinned,
                deviceLimit,
                speedLimit
        );
        // Drop any existing entry with this username so the list never holds two records for it.
        List<UserRecord> nextUsers = new ArrayList<>();
        for (UserRecord user : loadUsers(context)) {
            if (!user.matchesUsername(username)) {
                nextUsers.add(user);
            }
        }
        // Unpinned users are placed right after the block of pinned users.
        int insertIndex = 0;
        while (insertIndex < nextUsers.size() && nextUsers.get(insertIndex).isPinned()) {
            insertIndex++;
        }
        // Example: with the list [pinnedA, pinnedB, plainC], insertIndex stops at 2, so an
        // unpinned user lands between pinnedB and plainC. A pinned user would go to index 0, but a
        // record built here is only pinned if it replaced a pinned one.
        nextUsers.add(updatedUser.isPinned() ? 0 : insertIndex, updatedUser);
        saveUsers(context, nextUsers);
    }

    /**
     * Edits existingUser and allows a rename: the record matching existingUser's old username is
     * replaced in place, keeping its list position and its counters and flags. A different record
     * that already holds the new username is dropped, so the rename wins over a clash.
     */
    public static void updateUser(
            Context context,
            UserRecord existingUser,
            String requestedNickname,
            String requestedUsername,
            String requestedPassword,
            long requestedExpireAtMillis
    ) {
        String username = trimToEmpty(requestedUsername);
        String password = trimToEmpty(requestedPassword);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            return;
        }

        String nickname = nicknameOrDefault(requestedNickname, username);
        long trafficLimitBytes = existingUser.getTrafficLimit();
        long usedTrafficBytes = existingUser.getUsedTraffic();
        long expireAtMillis = normalizeExpireAt(requestedExpireAtMillis);
        boolean enabled = existingUser.isEnabled();
        boolean pinned = existingUser.isPinned();
        int deviceLimit = existingUser.getDeviceLimit();
        long speedLimit = existingUser.getSpeedLimit();

        List<UserRecord> nextUsers = new ArrayList<>();
        boolean replaced = false;
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(existingUser.username)) {
                nextUsers.add(new UserRecord(
                        nickname,
                        username,
                        password,
                        trafficLimitBytes,
                        usedTrafficBytes,
                        expireAtMillis,
                        enabled,
                        pinned,
                        deviceLimit,
                        speedLimit
                ));
                replaced = true;
                continue;
            }
            if (!user.matchesUsername(username)) {
                nextUsers.add(user);
            }
        }
        // If the old username is no longer stored, for example after a concurrent removal, the
        // edited record is prepended at index 0 whether or not it is pinned.
        if (!replaced) {
            nextUsers.add(0, new UserRecord(nickname, username, password, trafficLimitBytes, usedTrafficBytes,
                    expireAtMillis, enabled, pinned, deviceLimit, speedLimit));
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Toggles the enabled flag on a copy, leaving list order unchanged. When no username matches,
     * the unchanged list is still rewritten.
     */
    public static void updateEnabled(Context context, UserRecord targetUser, boolean enabled) {
        List<UserRecord> nextUsers = new ArrayList<>();
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(targetUser.username)) {
                UserRecord updatedUser = user.copy();
                updatedUser.setEnabled(enabled);
                nextUsers.add(updatedUser);
            } else {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Moves the target to keep the pinned-first order. Pinning places it at the very front.
     * Unpinning places it right after the remaining pinned block. Nothing is saved when the user
     * is not found.
     */
    public static void updatePinned(Context context, UserRecord targetUser, boolean pinned) {
        List<UserRecord> users = loadUsers(context);
        List<UserRecord> otherUsers = new ArrayList<>();
        UserRecord targetCopy = null;
        for (UserRecord user : users) {
            if (user.matchesUsername(targetUser.username)) {
                targetCopy = user.copy();
                targetCopy.setPinned(pinned);
            } else {
                otherUsers.add(user);
            }
        }
        if (targetCopy == null) {
            return;
        }

        List<UserRecord> nextUsers = new ArrayList<>();
        if (pinned) {
            nextUsers.add(targetCopy);
            nextUsers.addAll(otherUsers);
        } else {
            int splitIndex = 0;
            while (splitIndex < otherUsers.size() && otherUsers.get(splitIndex).isPinned()) {
                splitIndex++;
            }
            // Example: with otherUsers [P1, P2, U1] and the target being unpinned, splitIndex is
            // 2, which gives [P1, P2, target, U1].
            nextUsers.addAll(otherUsers.subList(0, splitIndex));
            nextUsers.add(targetCopy);
            nextUsers.addAll(otherUsers.subList(splitIndex, otherUsers.size()));
        }
        saveUsers(context, nextUsers);
    }

    /**
     * The count is clamped to zero or more before it is applied; zero means no device limit, as
     * hasDeviceLimit shows.
     */
    public static void updateDeviceLimit(Context context, UserRecord targetUser, int deviceLimitCount) {
        List<UserRecord> nextUsers = new ArrayList<>();
        int normalizedLimit = normalizeDeviceLimit(deviceLimitCount);
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(targetUser.username)) {
                UserRecord updatedUser = user.copy();
                updatedUser.setDeviceLimit(normalizedLimit);
                nextUsers.add(updatedUser);
            } else {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Negative byte counts become 0, which hasTrafficLimit treats as unlimited.
     */
    public static void updateTrafficLimit(Context context, UserRecord targetUser, long trafficLimitBytes) {
        List<UserRecord> nextUsers = new ArrayList<>();
        long normalizedLimit = Math.max(0L, trafficLimitBytes);
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(targetUser.username)) {
                UserRecord updatedUser = user.copy();
                updatedUser.setTrafficLimit(normalizedLimit);
                nextUsers.add(updatedUser);
            } else {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Negative rates are clamped to 0, which hasSpeedLimit treats as no limit.
     */
    public static void updateSpeedLimit(Context context, UserRecord targetUser, long speedLimitBytesPerSecond) {
        List<UserRecord> nextUsers = new ArrayList<>();
        long normalizedLimit = normalizeSpeedLimit(speedLimitBytesPerSecond);
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(targetUser.username)) {
                UserRecord updatedUser = user.copy();
                updatedUser.setSpeedLimit(normalizedLimit);
                nextUsers.add(updatedUser);
            } else {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Non-positive timestamps become 0, meaning the user never expires.
     */
    public static void updateExpireAt(Context context, UserRecord targetUser, long expireAtMillis) {
        List<UserRecord> nextUsers = new ArrayList<>();
        long normalizedExpireAt = normalizeExpireAt(expireAtMillis);
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(targetUser.username)) {
                UserRecord updatedUser = user.copy();
                updatedUser.setExpireAt(normalizedExpireAt);
                nextUsers.add(updatedUser);
            } else {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Renews one user and returns a copy of the saved record, or null when the username is blank,
     * both amounts are zero or negative, or no user matches.
     */
    public static UserRecord renewUser(Context context, String username, int expiryDays, long trafficLimitBytes) {
        String normalizedUsername = normalizeUsername(username);
        if (TextUtils.isEmpty(normalizedUsername)) {
            return null;
        }
        int safeExpiryDays = Math.max(0, expiryDays);
        long safeTrafficLimit = Math.max(0L, trafficLimitBytes);
        // At least one of days or traffic must be positive, otherwise there is nothing to renew
        // and storage is left untouched.
        if (safeExpiryDays <= 0 && safeTrafficLimit <= 0L) {
            return null;
        }

        List<UserRecord> nextUsers = new ArrayList<>();
        UserRecord renewedUser = null;
        for (UserRecord user : loadUsers(context)) {
            if (!user.matchesUsername(normalizedUsername)) {
                nextUsers.add(user);
                continue;
            }

            UserRecord updatedUser = user.copy();
            // An expired user starts over; an active one has its quota and expiry extended.
            boolean expiredUser = updatedUser.isExpired();
            if (safeTrafficLimit > 0L) {
                if (expiredUser) {
                    updatedUser.setUsedTraffic(0L);
                    updatedUser.setTrafficLimit(safeTrafficLimit);
                } else {
                    // For an active user without a traffic limit, the amount already used is the
                    // base, so the new limit is combined with consumption so far instead of
                    // starting from zero.
                    long baseTraffic = updatedUser.hasTrafficLimit()
                            ? updatedUser.getTrafficLimit()
                            : updatedUser.getUsedTraffic();
                    updatedUser.setTrafficLimit(saturatingMultiply(baseTraffic, safeTrafficLimit));
                }
            }
            // Example: an active user with no expiry renewed for 30 days gets a base of
            // 23:59:59.999 today, and thus expires at 23:59:59.999 thirty days from now. An
            // expired user gets 30 days counted from the current day instead of from the old
            // expiry.
            if (safeExpiryDays > 0) {
                updatedUser.setExpireAt(expiredUser
                        ? expiryAfterDays(safeExpiryDays)
                        : extendExpiry(orEndOfToday(updatedUser.getExpireAt()), safeExpiryDays));
            }
            // Returned as a copy so the caller cannot mutate the instance placed in nextUsers.
            renewedUser = updatedUser.copy();
            nextUsers.add(updatedUser);
        }
        if (renewedUser == null) {
            return null;
        }
        saveUsers(context, nextUsers);
        return renewedUser;
    }

    /**
     * Gives the last millisecond of the day that lies expiryDays calendar days ahead. Zero or
     * negative days give 0, which means no expiry.
     */
    public static long expiryAfterDays(int expiryDays) {
        if (expiryDays <= 0) {
            return 0L;
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.add(Calendar.DAY_OF_YEAR, expiryDays);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Replaces only the password, rebuilding the record because password is final. Returns a copy
     * of the new record, or null when input is blank or no user matches, in which case nothing is
     * saved.
     */
    public static UserRecord changePassword(Context context, String username, String requestedPassword) {
        String normalizedUsername = normalizeUsername(username);
        String normalizedPassword = trimToEmpty(requestedPassword);
        if (TextUtils.isEmpty(normalizedUsername) || TextUtils.isEmpty(normalizedPassword)) {
            return null;
        }

        List<UserRecord> nextUsers = new ArrayList<>();
        UserRecord updatedUser = null;
        for (UserRecord user : loadUsers(context)) {
            if (!user.matchesUsername(normalizedUsername)) {
                nextUsers.add(user);
                continue;
            }
            UserRecord changedUser = new UserRecord(
                    user.nickname,
                    user.username,
                    normalizedPassword,
                    user.getTrafficLimit(),
                    user.getUsedTraffic(),
                    user.getExpireAt(),
                    user.isEnabled(),
                    user.isPinned(),
                    user.getDeviceLimit(),
                    user.getSpeedLimit()
            );
            nextUsers.add(changedUser);
            updatedUser = changedUser.copy();
        }
        if (updatedUser == null) {
            return null;
        }
        saveUsers(context, nextUsers);
        return updatedUser;
    }

    /**
     * Removing the last user makes saveUsers store an empty list, which also switches
     * authentication off.
     */
    public static void removeUser(Context context, UserRecord targetUser) {
        List<UserRecord> nextUsers = new ArrayList<>();
        for (UserRecord user : loadUsers(context)) {
            if (!user.matchesUsername(targetUser.username)) {
                nextUsers.add(user);
            }
        }
        saveUsers(context, nextUsers);
    }

    /**
     * Returns the record parsed on this call, not a shared instance; null when nothing matches.
     */
    public static UserRecord findUser(Context context, String username) {
        String normalizedUsername = normalizeUsername(username);
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(normalizedUsername)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Keeps today's date and moves the time to 23:59:59.999; expiry dates are always aligned to
     * the end of a day.
     */
    public static long endOfTodayMillis() {
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Treats every non-positive value as 0, meaning no expiry.
     */
    public static long normalizeExpireAt(long expireAtMillis) {
        return expireAtMillis <= 0L ? 0L : expireAtMillis;
    }

    public static int normalizeDeviceLimit(int deviceLimitCount) {
        return Math.max(0, deviceLimitCount);
    }

    public static long normalizeSpeedLimit(long speedLimitBytesPerSecond) {
        return Math.max(0L, speedLimitBytesPerSecond);
    }

    /**
     * Returns an empty string for 0 or negative values, so records without expiry show no date.
     * Otherwise it formats with a fixed pattern in the Locale.CHINA locale.
     */
    public static String formatDate(long millis) {
        if (millis <= 0L) {
            return "";
        }
        String pattern = "yyyy\u5e74MM\u6708dd\u65e5";
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * Adds expiryDays to the existing expiry, or to the end of today when there is none, then
     * snaps the result to the end of that day. Zero days returns the input unchanged, including a
     * value of 0.
     */
    public static long extendExpiry(long currentExpireAt, int expiryDays) {
        if (expiryDays == 0) {
            return currentExpireAt;
        }
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        long baseMillis = currentExpireAt <= 0L ? endOfTodayMillis() : currentExpireAt;
        calendar.setTimeInMillis(baseMillis);
        calendar.add(Calendar.DAY_OF_YEAR, expiryDays);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Used by renewUser to combine the base traffic with the renewal amount; if SafeMath.addExact
     * throws ArithmeticException, the result is pinned at Long.MAX_VALUE.
     */
    public static long saturatingMultiply(long left, long right) {
        try {
            return SafeMath.addExact(left, right);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * A value of 0 never expires; otherwise the user is expired from the exact expiry millisecond
     * onwards.
     */
    public static boolean isExpired(long expireAtMillis) {
        return expireAtMillis > 0L && System.currentTimeMillis() >= expireAtMillis;
    }

    /**
     * Gives renewals of a user without expiry a starting point of the end of today.
     */
    public static long orEndOfToday(long expireAtMillis) {
        return expireAtMillis > 0L ? expireAtMillis : endOfTodayMillis();
    }

    /**
     * A blank or null nickname falls back to the username, so every stored record has a non-empty
     * display name.
     */
    public static String nicknameOrDefault(String requestedNickname, String fallbackUsername) {
        String nickname = trimToEmpty(requestedNickname);
        return TextUtils.isEmpty(nickname) ? fallbackUsername : nickname;
    }

    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Uses the application context so that passing an Activity or Service gives the same
     * preferences file.
     */
    public static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Persists used traffic for one user. Non-positive counts and blank usernames are ignored, and
     * storage is only rewritten when a user matched.
     */
    public static void addTraffic(Context context, String username, long byteCount) {
        String normalizedUsername = normalizeUsername(username);
        if (byteCount <= 0L || TextUtils.isEmpty(normalizedUsername)) {
            return;
        }
        List<UserRecord> nextUsers = new ArrayList<>();
        boolean changed = false;
        for (UserRecord user : loadUsers(context)) {
            if (user.matchesUsername(normalizedUsername)) {
                UserRecord updatedUser = user.copy();
                updatedUser.addUsedTraffic(byteCount);
                nextUsers.add(updatedUser);
                changed = true;
            } else {
                nextUsers.add(user);
            }
        }
        if (changed) {
            saveUsers(context, nextUsers);
        }
    }

    public static String normalizeUsername(String username) {
        return trimToEmpty(username);
    }

    /**
     * Drops null records, records with a blank username or password, and later duplicates of a
     * username, keeping the first one. Survivors are rebuilt with trimmed credentials and clamped
     * numbers. Example: for [alice, " alice ", bob] the result is [alice, bob].
     */
    public static ArrayList<UserRecord> sanitizeUsers(List<UserRecord> users) {
        ArrayList<UserRecord> sanitizedUsers = new ArrayList<>();
        Set<String> usernames = new LinkedHashSet<>();
        for (UserRecord user : users) {
            if (user == null) {
                continue;
            }
            String username = normalizeUsername(user.username);
            String password = trimToEmpty(user.password);
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || usernames.contains(username)) {
                continue;
            }
            usernames.add(username);
            sanitizedUsers.add(new UserRecord(
                    nicknameOrDefault(user.nickname, username),
                    username,
                    password,
                    Math.max(0L, user.getTrafficLimit()),
                    Math.max(0L, user.getUsedTraffic()),
                    normalizeExpireAt(user.getExpireAt()),
                    user.isEnabled(),
                    user.isPinned(),
                    normalizeDeviceLimit(user.getDeviceLimit()),
                    normalizeSpeedLimit(user.getSpeedLimit())
            ));
        }
        return sanitizedUsers;
    }

    /**
     * Mirrors sanitizeUsers on raw JSON: non-object entries, blank credentials and repeated
     * usernames are skipped. Missing numeric fields default to 0, missing enabled defaults to
     * true, and missing pinned defaults to false.
     */
    public static ArrayList<UserRecord> parseUsers(JSONArray array) {
        ArrayList<UserRecord> users = new ArrayList<>();
        if (array == null) {
            return users;
        }
        Set<String> usernames = new LinkedHashSet<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.optJSONObject(index);
            if (object == null) {
                continue;
            }
            String username = trimToEmpty(object.optString("username"));
            String password = trimToEmpty(object.optString("password"));
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || usernames.contains(username)) {
                continue;
            }
            usernames.add(username);
            users.add(new UserRecord(
                    nicknameOrDefault(object.optString("nickname"), username),
                    username,
                    password,
                    Math.max(0L, object.optLong("trafficLimitBytes", 0L)),
                    Math.max(0L, object.optLong("usedTrafficBytes", 0L)),
                    normalizeExpireAt(object.optLong("expireAtMillis", 0L)),
                    object.optBoolean("enabled", true),
                    object.optBoolean("pinned", false),
                    normalizeDeviceLimit(object.optInt("deviceLimitCount", 0)),
                    normalizeSpeedLimit(object.optLong("speedLimitBytesPerSecond", 0L))
            ));
        }
        return users;
    }

    /**
     * Sanitizes first, so whatever is written already satisfies the rules parseUsers applies on
     * reading. If building one entry throws, only that entry is left out.
     */
    public static JSONArray toJsonArray(List<UserRecord> users) {
        JSONArray array = new JSONArray();
        for (UserRecord user : sanitizeUsers(users)) {
            JSONObject object = new JSONObject();
            try {
                object.put("nickname", user.nickname);
                object.put("username", user.username);
                object.put("password", user.password);
                object.put("trafficLimitBytes", user.getTrafficLimit());
                object.put("usedTrafficBytes", user.getUsedTraffic());
                object.put("expireAtMillis", user.getExpireAt());
                object.put("enabled", user.isEnabled());
                object.put("pinned", user.isPinned());
                object.put("deviceLimitCount", user.getDeviceLimit());
                object.put("speedLimitBytesPerSecond", user.getSpeedLimit());
                array.put(object);
            } catch (Throwable ignored) {
            }
        }
        return array;
    }

    /**
     * The edit is applied asynchronously, but SharedPreferences serves later reads from memory at
     * once, so the next loadUsers sees the new list. An empty input list also clears the enabled
     * flag in the same edit.
     */
    public static void saveUsers(Context context, List<UserRecord> users) {
        JSONArray array = toJsonArray(users);
        SharedPreferences.Editor editor = preferences(context).edit().putString(KEY_AUTH_USERS, array.toString());
        if (users.isEmpty()) {
            editor.putBoolean(KEY_AUTH_ENABLED, false);
        }
        editor.apply();
    }

    /**
     * Writes the list and the flag in one edit, so they cannot disagree. The flag is decided by
     * the sanitized list, so a list holding only invalid entries cannot turn authentication on.
     */
    public static void saveUsersWithEnabled(Context context, List<UserRecord> users, boolean enabled) {
        List<UserRecord> sanitizedUsers = sanitizeUsers(users);
        preferences(context).edit()
                .putString(KEY_AUTH_USERS, toJsonArray(sanitizedUsers).toString())
                .putBoolean(KEY_AUTH_ENABLED, enabled && !sanitizedUsers.isEmpty())
                .apply();
    }

    /**
     * Reads the users and the flag together. When the flag is true but no users exist, it also
     * writes false back to storage so later reads agree.
     */
    public static StoreSnapshot loadSnapshot(Context context) {
        List<UserRecord> users = new ArrayList<>(loadUsers(context));
        SharedPreferences preferences = preferences(context);
        boolean enabled = preferences.getBoolean(KEY_AUTH_ENABLED, false);
        if (users.isEmpty() && enabled) {
            enabled = false;
            preferences(context).edit().putBoolean(KEY_AUTH_ENABLED, false).apply();
        }
        return new StoreSnapshot(enabled, users);
    }

    /**
     * authenticate in this file never returns DEVICE_LIMIT_REACHED.
     */
    public enum AuthenticationStatus {
        SUCCESS,
        INVALID_CREDENTIALS,
        TRAFFIC_EXHAUSTED,
        EXPIRED,
        DISABLED,
        DEVICE_LIMIT_REACHED
    }

    /**
     * user is null for INVALID_CREDENTIALS, and also for SUCCESS when authentication is inactive.
     */
    public static final class AuthResult {
        public final AuthenticationStatus status;
        public final UserRecord user;

        public AuthResult(AuthenticationStatus status, UserRecord user) {
            this.status = status;
            this.user = user;
        }

        public static AuthResult success(UserRecord user) {
            return new AuthResult(AuthenticationStatus.SUCCESS, user);
        }

        public static AuthResult invalidCredentials() {
            return new AuthResult(AuthenticationStatus.INVALID_CREDENTIALS, null);
        }

        public static AuthResult trafficExhausted(UserRecord user) {
            return new AuthResult(AuthenticationStatus.TRAFFIC_EXHAUSTED, user);
        }

        public static AuthResult expired(UserRecord user) {
            return new AuthResult(AuthenticationStatus.EXPIRED, user);
        }

        public static AuthResult disabled(UserRecord user) {
            return new AuthResult(AuthenticationStatus.DISABLED, user);
        }

        public static AuthResult deviceLimitReached(UserRecord user) {
            return new AuthResult(AuthenticationStatus.DEVICE_LIMIT_REACHED, user);
        }

        public boolean isSuccess() {
            return status == AuthenticationStatus.SUCCESS;
        }

        public boolean isTrafficExhausted() {
            return status == AuthenticationStatus.TRAFFIC_EXHAUSTED;
        }

        public boolean isExpired() {
            return status == AuthenticationStatus.EXPIRED;
        }

        public boolean isDisabled() {
            return status == AuthenticationStatus.DISABLED;
        }

        public boolean isDeviceLimitReached() {
            return status == AuthenticationStatus.DEVICE_LIMIT_REACHED;
        }
    }

    /**
     * Holds the user list in memory so logins and traffic counting work without a storage round
     * trip; its changes are not persisted by itself.
     */
    public static final class StoreSnapshot {
        public final boolean enabled;
        public final ArrayList<UserRecord> users;

        public StoreSnapshot(boolean enabled, List<UserRecord> users) {
            // The constructor enforces the rule that authentication is never on with no users.
            this.enabled = enabled && !users.isEmpty();
            this.users = new ArrayList<>(users);
        }

        /**
         * Deep-copies the records, so traffic added to the copy does not reach the original
         * snapshot.
         */
        public StoreSnapshot copy() {
            ArrayList<UserRecord> copiedUsers = new ArrayList<>(users.size());
            for (UserRecord user : users) {
                copiedUsers.add(user.copy());
            }
            return new StoreSnapshot(enabled, copiedUsers);
        }

        public UserRecord findUser(String username) {
            String normalizedUsername = normalizeUsername(username);
            for (UserRecord user : users) {
                if (user.matchesUsername(normalizedUsername)) {
                    return user;
                }
            }
            return null;
        }

        /**
         * Returns the first complete, enabled user in list order, which puts pinned users first;
         * expiry and exhausted traffic are not checked.
         */
        public UserRecord findActiveUser() {
            for (UserRecord user : users) {
                if (user != null && user.isComplete() && user.isEnabled()) {
                    return user;
                }
            }
            return null;
        }

        /**
         * Changes the shared record in place; the synchronized addUsedTraffic keeps concurrent
         * callers on the same record from losing updates. Returns false when nothing was counted.
         */
        public boolean addTraffic(String username, long byteCount) {
            if (byteCount <= 0L) {
                return false;
            }
            UserRecord user = findUser(username);
            if (user == null) {
                return false;
            }
            user.addUsedTraffic(byteCount);
            return true;
        }

        public boolean isActive() {
            return enabled && !users.isEmpty();
        }

        /**
         * When authentication is inactive, every login succeeds with no user attached. Otherwise
         * the checks run in the order password, disabled, expired, traffic, and the first failure
         * is reported. An unknown username and a wrong password both give the same
         * INVALID_CREDENTIALS result.
         */
        public AuthResult authenticate(String username, String password) {
            if (!isActive()) {
                return AuthResult.success(null);
            }
            String normalizedUsername = normalizeUsername(username);
            for (UserRecord user : users) {
                // Stored usernames are already trimmed, so comparing them with the trimmed input
                // is enough.
                if (!TextUtils.equals(user.username, normalizedUsername)) {
                    continue;
                }
                if (!TextUtils.equals(user.password, password)) {
                    return AuthResult.invalidCredentials();
                }
                if (user.isDisabled()) {
                    return AuthResult.disabled(user);
                }
                if (user.isExpired()) {
                    return AuthResult.expired(user);
                }
                if (user.isTrafficExhausted()) {
                    return AuthResult.trafficExhausted(user);
                }
                return AuthResult.success(user);
            }
            return AuthResult.invalidCredentials();
        }
    }

    /**
     * The identity fields are final; the limits, counters and flags are mutable and are reached
     * through synchronized accessors, so one record can be shared and updated across threads.
     */
    public static final class UserRecord {
        public final String nickname;
        public final String username;
        public final String password;
        public long trafficLimit;
        public long usedTraffic;
        public long expireAt;
        public boolean enabled;
        public boolean pinned;
        public int deviceLimit;
        public long speedLimit;

        public UserRecord(
                String nickname,
                String username,
                String password,
                long trafficLimit,
                long usedTraffic,
                long expireAt,
                boolean enabled,
                boolean pinned,
                int deviceLimit,
                long speedLimit
        ) {
            this.nickname = nickname;
            this.username = username;
            this.password = password;
            // The clamping here matches the setters below, so every record holds non-negative
            // limits and counters, whichever path created it.
            this.trafficLimit = Math.max(0L, trafficLimit);
            this.usedTraffic = Math.max(0L, usedTraffic);
            this.expireAt = normalizeExpireAt(expireAt);
            this.enabled = enabled;
            this.pinned = pinned;
            this.deviceLimit = normalizeDeviceLimit(deviceLimit);
            this.speedLimit = normalizeSpeedLimit(speedLimit);
        }

        public synchronized long getTrafficLimit() {
            return trafficLimit;
        }

        public synchronized long getUsedTraffic() {
            return usedTraffic;
        }

        public synchronized long getExpireAt() {
            return expireAt;
        }

        public synchronized boolean isEnabled() {
            return enabled;
        }

        public synchronized boolean isDisabled() {
            return !enabled;
        }

        public synchronized boolean isPinned() {
            return pinned;
        }

        public synchronized int getDeviceLimit() {
            return deviceLimit;
        }

        public synchronized long getSpeedLimit() {
            return speedLimit;
        }

        public synchronized boolean hasTrafficLimit() {
            return trafficLimit > 0L;
        }

        public synchronized boolean hasDeviceLimit() {
            return deviceLimit > 0;
        }

        public synchronized boolean hasSpeedLimit() {
            return speedLimit > 0L;
        }

        public synchronized boolean hasExpiry() {
            return expireAt > 0L;
        }

        public synchronized boolean isExpired() {
            return HotspotAuthenticationStore.isExpired(expireAt);
        }

        /**
         * Unlimited users (a limit of 0) are never exhausted; otherwise the user is exhausted once
         * usage reaches the limit, including exactly at it.
         */
        public synchronized boolean isTrafficExhausted() {
            return hasTrafficLimit() && usedTraffic >= trafficLimit;
        }

        public synchronized void addUsedTraffic(long byteCount) {
            if (byteCount <= 0L) {
                return;
            }
            // The sum is produced by HotspotNativeCore.saturatingAdd, not by plain addition.
            usedTraffic = HotspotNativeCore.saturatingAdd(usedTraffic, byteCount);
        }

        public synchronized void setTrafficLimit(long trafficLimitBytes) {
            trafficLimit = Math.max(0L, trafficLimitBytes);
        }

        public synchronized void setUsedTraffic(long usedTrafficBytes) {
            usedTraffic = Math.max(0L, usedTrafficBytes);
        }

        public synchronized void setExpireAt(long expireAtMillis) {
            expireAt = normalizeExpireAt(expireAtMillis);
        }

        public synchronized void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public synchronized void setPinned(boolean pinned) {
            this.pinned = pinned;
        }

        public synchronized void setDeviceLimit(int deviceLimitCount) {
            deviceLimit = normalizeDeviceLimit(deviceLimitCount);
        }

        public synchronized void setSpeedLimit(long speedLimitBytesPerSecond) {
            speedLimit = normalizeSpeedLimit(speedLimitBytesPerSecond);
        }

        /**
         * Copies the record under its lock, so the copy sees a consistent set of field values.
         */
        public synchronized UserRecord copy() {
            return new UserRecord(nickname, username, password, trafficLimit, usedTraffic, expireAt, enabled, pinned, deviceLimit, speedLimit);
        }

        public boolean isComplete() {
            return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }

        public boolean matchesUser(UserRecord other) {
            return matchesUsername(other.username);
        }

        /**
         * Trims only the other name; the stored name is already trimmed by parsing and sanitizing.
         * The comparison is case-sensitive, and a null argument compares as an empty string.
         */
        public boolean matchesUsername(String otherUsername) {
            return TextUtils.equals(username, normalizeUsername(otherUsername));
        }
    }
}
