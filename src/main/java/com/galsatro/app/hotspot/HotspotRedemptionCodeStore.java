/*
 * Stores one-time redemption codes as a JSON array string under a single preference key and
 * applies them to user accounts. Every load and save passes through parseCodes or normalizeCodes,
 * which remove whitespace, upper-case, drop empty codes and keep only the first of any duplicates,
 * so the stored list stays unique by code. generateCodes creates random 12-character codes that
 * are not already present and puts them at the front of the list. redeemCode runs an ordered chain
 * of checks, renews the user through HotspotAuthenticationStore, marks the code redeemed, and asks
 * the current HotspotManager, if there is one, to refresh authentication. Each change loads the
 * whole list, edits it and saves it back.
 */
package com.galsatro.app.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class HotspotRedemptionCodeStore {
    /**
     * The first 24 characters are letters and the last 8 are digits; generateCode relies on this
     * split when it picks from index ranges 0–23 and 24–31.
     */
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final String KEY_REDEMPTION_CODES = "mobile_hotspot_redemption_codes";
    /**
     * One SecureRandom shared by all code generation.
     */
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * redeemCode checks conditions in a fixed order and reports the first one that fails.
     */
    public enum RedemptionStatus {
        SUCCESS,
        INVALID_CODE,
        CODE_EXPIRED,
        CODE_ALREADY_REDEEMED,
        USER_NOT_FOUND,
        USER_EXPIRED_REQUIRES_DAYS,
        INVALID_BENEFITS
    }

    /**
     * The constructor normalizes the code, clamps negative numbers to 0 and trims the username,
     * turning null into "". This holds for every instance, whether it was parsed, generated or
     * rebuilt.
     */
    public static final class RedemptionCode {
        public final int addedDays;
        public final String code;
        public final long createdAtMillis;
        public final long expireAtMillis;
        public final boolean redeemed;
        public final String redeemedByUsername;
        public final long redeemedAtMillis;
        public final long trafficBytes;

        public RedemptionCode(String str, int i, long j, long j2, long j3, boolean z,
                String str2, long j4) {
            this.code = HotspotRedemptionCodeStore.normalizeCode(str);
            this.addedDays = Math.max(0, i);
            this.trafficBytes = Math.max(0L, j);
            this.expireAtMillis = Math.max(0L, j2);
            this.createdAtMillis = Math.max(0L, j3);
            this.redeemed = z;
            this.redeemedByUsername = str2 == null ? "" : str2.trim();
            this.redeemedAtMillis = Math.max(0L, j4);
        }

        /**
         * Runs the constructor again with the same fields, which gives an equal but separate
         * instance.
         */
        public RedemptionCode copy() {
            return new RedemptionCode(this.code, this.addedDays, this.trafficBytes,
                    this.expireAtMillis, this.createdAtMillis, this.redeemed,
                    this.redeemedByUsername, this.redeemedAtMillis);
        }

        /**
         * Expiry is decided by HotspotAuthenticationStore.isExpired; that method also decides what
         * an expireAtMillis of 0 means.
         */
        public boolean isExpired() {
            return HotspotAuthenticationStore.isExpired(this.expireAtMillis);
        }
    }

    /**
     * account is null on every failure. code is also null when the input was empty or matched no
     * stored code.
     */
    public static final class RedemptionResult {
        public final HotspotAuthenticationStore.UserRecord account;
        public final RedemptionCode code;
        public final RedemptionStatus status;

        public RedemptionResult(RedemptionStatus redemptionStatus, RedemptionCode redemptionCode,
                HotspotAuthenticationStore.UserRecord credential) {
            this.status = redemptionStatus;
            this.code = redemptionCode;
            this.account = credential;
        }

        public static RedemptionResult failure(RedemptionStatus redemptionStatus,
                RedemptionCode redemptionCode) {
            return new RedemptionResult(redemptionStatus, redemptionCode, null);
        }

        public static RedemptionResult success(RedemptionCode redemptionCode,
                HotspotAuthenticationStore.UserRecord credential) {
            return new RedemptionResult(RedemptionStatus.SUCCESS, redemptionCode, credential);
        }

        /**
         * Success needs the SUCCESS status and also both a code and an account.
         */
        public boolean isSuccess() {
            return this.status == RedemptionStatus.SUCCESS && this.code != null
                    && this.account != null;
        }
    }

    /**
     * Returns the number of codes stored before clearing. It writes only when that number is above
     * zero.
     */
    public static int clearCodes(Context context) {
        int size = loadCodes(context).size();
        if (size > 0) {
            saveCodes(context, new ArrayList());
        }
        return size;
    }

    /**
     * The parameters are days, traffic bytes, expiry time and count, with negatives clamped to 0.
     * Nothing is generated unless days or traffic is positive and count is positive. For example,
     * (30, -5, 0, 3) yields three codes worth 30 days and 0 bytes.
     */
    public static List generateCodes(Context context, int i, long j, long j2, int i2) {
        int max = Math.max(0, i);
        long max2 = Math.max(0L, j);
        long max3 = Math.max(0L, j2);
        int max4 = Math.max(0, i2);
        if (((max <= 0 && max2 <= 0) || max4 <= 0)) {
            return new ArrayList();
        }
        // The set starts with every stored code; each new code is added at once, so codes made in
        // the same call cannot collide with each other.
        ArrayList loadCodes = new ArrayList(loadCodes(context));
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it = loadCodes.iterator();
        while (it.hasNext()) {
            linkedHashSet.add(((RedemptionCode) it.next()).code);
        }
        ArrayList arrayList = new ArrayList();
        for (int i3 = 0; i3 < max4; i3++) {
            String generateUniqueCode = generateUniqueCode(linkedHashSet);
            // An empty string means 64 attempts collided. The loop stops there, so the result may
            // hold fewer codes than were asked for.
            if (TextUtils.isEmpty(generateUniqueCode)) {
                break;
            }
            linkedHashSet.add(generateUniqueCode);
            arrayList.add(new RedemptionCode(generateUniqueCode, max, max2, max3,
                    System.currentTimeMillis(), false, "", 0L));
        }
        if (!arrayList.isEmpty()) {
            // New codes go to index 0, so the newest batch comes first in the stored list.
            loadCodes.addAll(0, arrayList);
            saveCodes(context, loadCodes);
        }
        return arrayList;
    }

    public static JSONArray getCodesAsJson(Context context) {
        return toJsonArray(loadCodes(context));
    }

    /**
     * Matching uses the normalized code only; the list is written back even when nothing matched.
     */
    public static void removeCode(Context context, RedemptionCode redemptionCode) {
        ArrayList arrayList = new ArrayList();
        for (RedemptionCode redemptionCode2 : (List<RedemptionCode>) loadCodes(context)) {
            if (!TextUtils.equals(redemptionCode2.code, redemptionCode.code)) {
                arrayList.add(redemptionCode2);
            }
        }
        saveCodes(context, arrayList);
    }

    /**
     * Redeemed codes are removed along with expired ones, and both count toward the returned
     * total.
     */
    public static int removeExpiredCodes(Context context) {
        List loadCodes = loadCodes(context);
        ArrayList arrayList = new ArrayList();
        int i = 0;
        Iterator it = loadCodes.iterator();
        while (it.hasNext()) {
            RedemptionCode redemptionCode = (RedemptionCode) it.next();
            if (redemptionCode.redeemed || redemptionCode.isExpired()) {
                i++;
            } else {
                arrayList.add(redemptionCode);
            }
        }
        if (i > 0) {
            saveCodes(context, arrayList);
        }
        return i;
    }

    /**
     * The order of checks is: empty code, empty username, unknown code, already redeemed, expired,
     * no benefit, unknown user, expired user without days, failed renewal.
     */
    public static RedemptionResult redeemCode(Context context, String str, String str2) {
        String normalizeCode = normalizeCode(str);
        String trim = str2 == null ? "" : str2.trim();
        if (TextUtils.isEmpty(normalizeCode)) {
            return RedemptionResult.failure(RedemptionStatus.INVALID_CODE, null);
        }
        if (TextUtils.isEmpty(trim)) {
            return RedemptionResult.failure(RedemptionStatus.USER_NOT_FOUND, null);
        }
        ArrayList loadCodes = new ArrayList(loadCodes(context));
        int i = -1;
        RedemptionCode redemptionCode = null;
        int i2 = 0;
        // Linear scan; because the list is deduplicated on load, the first match is the only
        // match.
        while (true) {
            if (i2 >= loadCodes.size()) {
                break;
            }
            RedemptionCode redemptionCode2 = (RedemptionCode) loadCodes.get(i2);
            if (TextUtils.equals(redemptionCode2.code, normalizeCode)) {
                i = i2;
                redemptionCode = redemptionCode2;
                break;
            }
            i2++;
        }
        if (i < 0 || redemptionCode == null) {
            return RedemptionResult.failure(RedemptionStatus.INVALID_CODE, null);
        }
        if (redemptionCode.redeemed) {
            return RedemptionResult.failure(RedemptionStatus.CODE_ALREADY_REDEEMED, redemptionCode);
        }
        if (redemptionCode.isExpired()) {
            return RedemptionResult.failure(RedemptionStatus.CODE_EXPIRED, redemptionCode);
        }
        if (redemptionCode.addedDays <= 0 && redemptionCode.trafficBytes <= 0) {
            return RedemptionResult.failure(RedemptionStatus.INVALID_BENEFITS, redemptionCode);
        }
        HotspotAuthenticationStore.UserRecord findUser = HotspotAuthenticationStore
                .findUser(context, trim);
        if (findUser == null) {
            return RedemptionResult.failure(RedemptionStatus.USER_NOT_FOUND, redemptionCode);
        }
        // An expired account can be revived only by a code that adds days. A traffic-only code,
        // for example 0 days and 1000000 bytes, returns USER_EXPIRED_REQUIRES_DAYS.
        if (findUser.isExpired() && redemptionCode.addedDays <= 0) {
            return RedemptionResult.failure(RedemptionStatus.USER_EXPIRED_REQUIRES_DAYS, redemptionCode);
        }
        // The account is renewed before the code is marked; the list saved afterwards is the copy
        // loaded at the start of this call.
        HotspotAuthenticationStore.UserRecord renewUser = HotspotAuthenticationStore.renewUser(
                context, trim, redemptionCode.addedDays, redemptionCode.trafficBytes);
        if (renewUser == null) {
            return RedemptionResult.failure(RedemptionStatus.USER_NOT_FOUND, redemptionCode);
        }
        // Fields are final, so a new instance records redemption; expiry and creation time are
        // kept from the original.
        RedemptionCode redemptionCode3 = new RedemptionCode(redemptionCode.code,
                redemptionCode.addedDays, redemptionCode.trafficBytes, redemptionCode.expireAtMillis,
                redemptionCode.createdAtMillis, true, trim, System.currentTimeMillis());
        loadCodes.set(i, redemptionCode3);
        saveCodes(context, loadCodes);
        // Refreshes only when peekInstance returns a manager; a null result skips the refresh.
        HotspotManager peekInstance = HotspotManager.peekInstance();
        if (peekInstance != null) {
            peekInstance.refreshAuthentication();
        }
        return RedemptionResult.success(redemptionCode3, renewUser);
    }

    // First char is a letter, second a digit, rest from the full alphabet; then shuffled.
    public static String generateCode() {
        char[] cArr = new char[12];
        cArr[0] = CODE_ALPHABET.charAt(RANDOM.nextInt(24));
        cArr[1] = CODE_ALPHABET.charAt((RANDOM.nextInt(8)) + 24);
        for (int i = 2; i < 12; i++) {
            cArr[i] = CODE_ALPHABET.charAt(RANDOM.nextInt(32));
        }
        // Fisher–Yates shuffle over all 12 positions, so the guaranteed letter and digit can end
        // up at any position.
        for (int i2 = 11; i2 > 0; i2--) {
            int nextInt = RANDOM.nextInt(i2 + 1);
            char c = cArr[i2];
            cArr[i2] = cArr[nextInt];
            cArr[nextInt] = c;
        }
        return new String(cArr);
    }

    /**
     * Returns "" after 64 collisions. It does not add the code to the set; the caller must do
     * that.
     */
    public static String generateUniqueCode(LinkedHashSet linkedHashSet) {
        for (int i = 0; i < 64; i++) {
            String generateCode = generateCode();
            if (!linkedHashSet.contains(generateCode)) {
                return generateCode;
            }
        }
        return "";
    }

    /**
     * An empty string, or any parse error, reads as no codes, so the next save replaces a corrupt
     * value.
     */
    public static List<RedemptionCode> loadCodes(Context context) {
        String string = getPreferences(context).getString(KEY_REDEMPTION_CODES, "[]");
        if (TextUtils.isEmpty(string)) {
            return new ArrayList();
        }
        try {
            return parseCodes(new JSONArray(string));
        } catch (Throwable unused) {
            return new ArrayList();
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Removes all whitespace, including inside the code, and upper-cases with Locale.US so the
     * result does not depend on the device locale. For example, " ab cd\n12 " becomes "ABCD12",
     * and null becomes "".
     */
    public static String normalizeCode(String str) {
        return TextUtils.isEmpty(str) ? "" : str.replaceAll("\\s+", "").trim()
                .toUpperCase(Locale.US);
    }

    /**
     * Skips null entries and codes that are empty after normalizing; when codes repeat, the first
     * occurrence and its fields are kept.
     */
    public static ArrayList normalizeCodes(List list) {
        ArrayList arrayList = new ArrayList();
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            RedemptionCode redemptionCode = (RedemptionCode) it.next();
            if (redemptionCode != null) {
                String normalizeCode = normalizeCode(redemptionCode.code);
                if (!TextUtils.isEmpty(normalizeCode) && !linkedHashSet.contains(normalizeCode)) {
                    linkedHashSet.add(normalizeCode);
                    arrayList.add(new RedemptionCode(normalizeCode, redemptionCode.addedDays,
                            redemptionCode.trafficBytes, redemptionCode.expireAtMillis,
                            redemptionCode.createdAtMillis, redemptionCode.redeemed,
                            redemptionCode.redeemedByUsername, redemptionCode.redeemedAtMillis));
                }
            }
        }
        return arrayList;
    }

    /**
     * Entries that are not objects are skipped. Missing fields default to 0, false or "", and
     * later duplicates of a code are dropped.
     */
    public static ArrayList parseCodes(JSONArray jSONArray) {
        ArrayList arrayList = new ArrayList();
        if (jSONArray == null) {
            return arrayList;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                String normalizeCode = normalizeCode(optJSONObject.optString("code"));
                if (!TextUtils.isEmpty(normalizeCode) && !linkedHashSet.contains(normalizeCode)) {
                    linkedHashSet.add(normalizeCode);
                    arrayList.add(new RedemptionCode(normalizeCode,
                            Math.max(0, optJSONObject.optInt("addedDays", 0)),
                            Math.max(0L, optJSONObject.optLong("trafficBytes", 0L)),
                            Math.max(0L, optJSONObject.optLong("expireAtMillis", 0L)),
                            Math.max(0L, optJSONObject.optLong("createdAtMillis", 0L)),
                            optJSONObject.optBoolean("redeemed", false),
                            optJSONObject.optString("redeemedByUsername", ""),
                            Math.max(0L, optJSONObject.optLong("redeemedAtMillis", 0L))));
                }
            }
        }
        return arrayList;
    }

    /**
     * Goes through toJsonArray, so every write is normalized and deduplicated whatever list is
     * passed in.
     */
    public static void saveCodes(Context context, List list) {
        JSONArray jsonArray = toJsonArray(list);
        getPreferences(context).edit().putString(KEY_REDEMPTION_CODES, jsonArray.toString())
                .apply();
    }

    public static void saveNormalizedCodes(Context context, List list) {
        saveCodes(context, normalizeCodes(list));
    }

    /**
     * Builds one object per normalized code, using the same field names parseCodes reads. An entry
     * whose put throws is left out of the array.
     */
    public static JSONArray toJsonArray(List list) {
        JSONArray jSONArray = new JSONArray();
        ArrayList normalizeCodes = normalizeCodes(list);
        for (int i = 0; i < normalizeCodes.size(); i++) {
            RedemptionCode redemptionCode = (RedemptionCode) normalizeCodes.get(i);
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("code", redemptionCode.code);
                jSONObject.put("addedDays", redemptionCode.addedDays);
                jSONObject.put("trafficBytes", redemptionCode.trafficBytes);
                jSONObject.put("expireAtMillis", redemptionCode.expireAtMillis);
                jSONObject.put("createdAtMillis", redemptionCode.createdAtMillis);
                jSONObject.put("redeemed", redemptionCode.redeemed);
                jSONObject.put("redeemedByUsername", redemptionCode.redeemedByUsername);
                jSONObject.put("redeemedAtMillis", redemptionCode.redeemedAtMillis);
                jSONArray.put(jSONObject);
            } catch (Throwable ignored) {
            }
        }
        return jSONArray;
    }
}
