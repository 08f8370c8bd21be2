/*
 * Reads and writes channels and their profiles in a local SQLite database, filtered by a channel
 * "type" string, and keeps the user's chosen type, channel and profile in preferences. Readers
 * first try the stored type, then fall back through findFallbackType to the most populated other
 * type, so a missing type still yields data. Channels flagged as test channels are hidden unless
 * the session user is a test user, checked through canShowTestChannel. resolveSelection ties these
 * lookups together, and saveChannelList replaces the stored rows of a type in one background
 * transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.galsatro.app.data.Channel;
import com.galsatro.app.data.ChannelList;
import com.galsatro.app.data.Profile;
import com.galsatro.app.data.UserData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All members are static, so callers use the class directly; readers swallow exceptions and return
 * null, false or the default type instead of throwing.
 */
public abstract class ChannelDao extends DbAccess {

    /**
     * Used whenever a type is null, blank or unreadable, and as the last resort of every fallback
     * lookup.
     */
    private static final String DEFAULT_TYPE = "general4";
    /**
     * Preference keys shared by the load and save methods, so the same key names must be used on
     * both sides.
     */
    private static final String KEY_CHANNEL_TYPE = "channel_type";
    private static final String KEY_SELECTED_CHANNEL = "selected_channel_uid";
    private static final String KEY_SELECTED_PROFILE = "selected_profile_uid";

    /**
     * Called from onPostExecute for a background save, or straight away on the calling thread when
     * the list is null.
     */
    public interface SaveCallback {
        void onSuccess();
        void onError(Exception e);
    }
    /**
     * Holds the result of resolveSelection; type is the type the channel was actually found under,
     * which can differ from the stored type, and channel or profile may be null.
     */
    public static final class ChannelSelection {
        public final String type;
        public final Channel channel;
        public final Profile profile;

        public ChannelSelection(String type, Channel channel, Profile profile) {
            this.type = type;
            this.channel = channel;
            this.profile = profile;
        }

        public Channel getChannel() {
            return channel;
        }

        public Profile getProfile() {
            return profile;
        }
    }

    /**
     * Same result as sanitizeType.
     */
    public static String normalizeType(String type) {
        return sanitizeType(type);
    }

    // ---------------- 渠道 / Profile 加载 ----------------

    public static ArrayList loadChannelsByType(Context ctx, String type) {
        // A null or blank type is read as DEFAULT_TYPE, so the query never binds null.
        String queryType = sanitizeType(type);
        ArrayList<Channel> channels = null;

        // Both cursors share this one database handle, and all of them are closed when the block
        // ends.
        try (SQLiteDatabase db = getReadableDb()) {
            // 查询渠道
            String sql = "select * from channel where type = ? order by weight DESC";
            try (Cursor cursor = db.rawQuery(sql, new String[]{queryType})) {
                // When the channel query has no rows, channels stays null, so an empty type and a
                // failed query both return null.
                if (cursor.moveToFirst()) {

                    // ---------- 预加载 profile，构建 HashMap<渠道ID, List<Profile>> ----------
                    String profileSql = "select * from profile where type = ? order by profile_uid ASC";

                    // Loads every profile of the type in one query and groups them by channel_uid,
                    // so the channel loop below needs no query per channel; profile_uid ordering
                    // is kept within each list.
                    HashMap<Integer, ArrayList<Profile>> profileMap = new HashMap<>();

                    // Profiles are matched by type as well as channel uid, so a profile stored
                    // under another type never attaches here.
                    try (Cursor pCursor = db.rawQuery(profileSql, new String[]{queryType})) {
                        if (pCursor.moveToFirst()) {
                            do {
                                Profile profile = new Profile();
                                profile.setName(pCursor.getString(pCursor.getColumnIndex("name")));
                                profile.setContent(pCursor.getString(pCursor.getColumnIndex("content")));
                                profile.setEnabled(pCursor.getInt(pCursor.getColumnIndex("enabled")));
                                profile.setUid(pCursor.getInt(pCursor.getColumnIndex("profile_uid")));

                                int channelId = pCursor.getInt(pCursor.getColumnIndex("channel_uid"));

                                // 将 profile 放入 map
                                ArrayList<Profile> list = profileMap.get(channelId);
                                // The first profile seen for a channel creates its list; later
                                // ones append to it.
                                if (list == null) {
                                    list = new ArrayList<>();
                                    profileMap.put(channelId, list);
                                }
                                list.add(profile);

                            } while (pCursor.moveToNext());
                        }
                    }
                    // ---------- profile 预加载完成 ----------

                    channels = new ArrayList<>();

                    // Channels come in descending weight order, which sets the order of the
                    // returned list.
                    do {
                        Channel channel = new Channel();
                        channel.setStyle(
                                cursor.getInt(cursor.getColumnIndex("style")));
                        channel.setName(
                                cursor.getString(cursor.getColumnIndex("name")));
                        channel.setDescribe(
                                cursor.getString(cursor.getColumnIndex("info")));
                        int channelUid = cursor.getInt(cursor.getColumnIndex("channel_uid"));
                        channel.setUid(channelUid);
                        channel.setVip(
                                cursor.getInt(cursor.getColumnIndex("vip")));
                        int isTest = cursor.getInt(cursor.getColumnIndex("is_test"));
                        channel.setIsTest(isTest);

                        // A continue inside do-while still runs the moveToNext condition, so a
                        // hidden test channel is skipped without ending the loop; if every row is
                        // hidden the result is an empty list, not null.
                        if (!canShowTestChannel(ctx, isTest)) {
                            continue;
                        }

                        channel.setType(cursor.getString(cursor.getColumnIndex("type")));

                        // -------- 从内存 HashMap 取 profile --------
                        ArrayList<Profile> list = profileMap.get(channelUid);
                        // Channels without profiles keep whatever profile list a new Channel
                        // starts with.
                        if (list != null) {
                            channel.setProfiles(list);
                        }

                        channels.add(channel);

                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            // Any database or column error drops partial results and returns null.
            return null;
        }
        // Callers such as loadChannels treat both null and empty as "try another type".
        return channels;
    }

    public static String findFallbackType(String excludeType) {
        String best = null;
        try (SQLiteDatabase db = getReadableDb();
             Cursor c = db.rawQuery("SELECT type, COUNT(*) as cnt FROM channel GROUP BY type ORDER BY cnt DESC", null)) {
            // Rows arrive by channel count, largest first, so the first usable row is the most
            // populated type. Example: general4 with 10 rows and another type with 3, excluding
            // general4, gives the other type.
            while (c.moveToNext()) {
                String t = c.getString(c.getColumnIndex("type"));
                // Null types are left as null and then skipped by the next check.
                if (t != null) t = sanitizeType(t);
                // The excluded type is compared as passed, so callers pass an already sanitized
                // type.
                if (t != null && !t.isEmpty() && !t.equals(excludeType)) {
                    best = t;
                    break;
                }
            }
        } catch (Exception e) {
            // On a query failure the default type is returned; callers compare it with their own
            // type before retrying, so a retry with the same type is skipped.
            return DEFAULT_TYPE;
        }
        return best != null ? best : DEFAULT_TYPE;
    }

    /**
     * Tries the stored type, then the fallback type, then the default channel.
     */
    public static Channel findChannelByUid(Context ctx, int channelUid) {
        String userType = loadChannelType(ctx);
        Channel result = queryChannelByUid(ctx, channelUid, userType);
        if (result == null) {
            String fallbackType = findFallbackType(userType);
            // Retries only with a type different from the stored one, so the same query never runs
            // twice.
            if (fallbackType != null && !fallbackType.equals(userType)) {
                result = queryChannelByUid(ctx, channelUid, fallbackType);
                if (result != null) {
                    // Here the channel was found by channelUid, so its uid equals the passed uid
                    // and only the new type gets written; profileUid -1 with a null profile leaves
                    // the profile key as is.
                    saveSelection(ctx, userType, fallbackType, result, null, channelUid, -1);
                }
            }
        }
        // Can still return null if no channel exists under either type.
        return result != null ? result : findDefaultChannel(ctx);
    }

    /**
     * Returns null when no row matches, when the row is a test channel the user may not see, or on
     * any error.
     */
    public static Channel queryChannelByUid(Context ctx, int channelUid, String type) {
        String queryType = sanitizeType(type);
        String sql = "select * from channel where channel_uid = ? and type = ? limit 1";
        try (SQLiteDatabase db = getReadableDb();
             Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(channelUid), queryType})) {
            if (cursor.moveToFirst()) {
                Channel channel = new Channel();
                channel.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
                channel.setName(cursor.getString(cursor.getColumnIndex("name")));
                channel.setDescribe(cursor.getString(cursor.getColumnIndex("info")));
                channel.setUid(cursor.getInt(cursor.getColumnIndex("channel_uid")));
                channel.setVip(cursor.getInt(cursor.getColumnIndex("vip")));
                int isTest = cursor.getInt(cursor.getColumnIndex("is_test"));
                channel.setIsTest(isTest);

                // The row was found but is hidden from this user, so it counts as not found.
                if (!canShowTestChannel(ctx, isTest)) {
                    return null;
                }

                channel.setType(cursor.getString(cursor.getColumnIndex("type")));
                return channel;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Needs all three of channel uid, profile uid and type to match; there is no test-channel
     * check here.
     */
    public static Profile queryProfile(int channelUid, int profileUid, String type) {
        String queryType = sanitizeType(type);
        String sql = "select * from profile where channel_uid = ? and profile_uid = ? and type = ? limit 1";
        try (SQLiteDatabase db = getReadableDb();
             Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(channelUid), String.valueOf(profileUid), queryType})) {
            if (cursor.moveToFirst()) {
                Profile profile = new Profile();
                profile.setName(cursor.getString(cursor.getColumnIndex("name")));
                profile.setContent(cursor.getString(cursor.getColumnIndex("content")));
                profile.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
                profile.setUid(cursor.getInt(cursor.getColumnIndex("profile_uid")));
                return profile;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Retries with the fallback type only when the stored type gives null or an empty list; the
     * result may still be null if both fail.
     */
    public static ArrayList loadChannels(Context ctx) {
        String userType = loadChannelType(ctx);
        ArrayList result = loadChannelsByType(ctx, userType);
        // A list that is empty because every row was a hidden test channel also triggers the
        // fallback.
        if (result == null || result.isEmpty()) {
            String fallbackType = findFallbackType(userType);
            if (fallbackType != null && !fallbackType.equals(userType)) {
                result = loadChannelsByType(ctx, fallbackType);
            }
        }
        return result;
    }

    /**
     * loadDefaultChannel writes the found channel's uid to preferences, so this call also changes
     * the selected channel.
     */
    public static Channel findDefaultChannel(Context ctx) {
        String userType = loadChannelType(ctx);
        Channel result = loadDefaultChannel(ctx, userType);
        if (result == null) {
            String fallbackType = findFallbackType(userType);
            if (fallbackType != null && !fallbackType.equals(userType)) {
                result = loadDefaultChannel(ctx, fallbackType);
            }
        }
        return result;
    }

    public static Channel loadDefaultChannel(Context ctx, String type) {
        return loadChannelForType(ctx, type, true);
    }

    /**
     * Picks the heaviest channel of the type whose vip value exactly equals the user's vip value,
     * and optionally stores its uid as the selected channel.
     */
    public static Channel loadChannelForType(Context ctx, String type, boolean saveSelected) {
        UserData userData = SessionPrefs.getUserData(ctx);
        String queryType = sanitizeType(type);

        String sql;
        int queryVip;
        // Only a user whose test flag is exactly 1 gets the query without the is_test filter.
        if (userData != null && userData.getIsTest() == 1) {
            // 测试用户：包含测试渠道
            sql = "select * from channel where type = ? and vip = ? order by weight DESC limit 1";
            queryVip = userData.getVip();
        } else {
            // 普通用户：只查非测试渠道
            sql = "select * from channel where type = ? and vip = ? and is_test = 0 order by weight DESC limit 1";
            // With no session user the query uses vip 0.
            queryVip = userData != null ? userData.getVip() : 0;
        }

        try (SQLiteDatabase db = getReadableDb();
             Cursor cursor = db.rawQuery(sql, new String[]{queryType, String.valueOf(queryVip)})) {
            if (cursor.moveToFirst()) {
                Channel channel = new Channel();
                channel.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
                channel.setName(cursor.getString(cursor.getColumnIndex("name")));
                channel.setDescribe(cursor.getString(cursor.getColumnIndex("info")));
                channel.setUid(cursor.getInt(cursor.getColumnIndex("channel_uid")));
                channel.setVip(cursor.getInt(cursor.getColumnIndex("vip")));
                int isTest = cursor.getInt(cursor.getColumnIndex("is_test"));
                channel.setIsTest(isTest);

                // Rechecked against the row's own flag, which hides any row with is_test 1 from a
                // non-test user.
                if (!canShowTestChannel(ctx, isTest)) {
                    channel = null;
                } else {
                    channel.setType(cursor.getString(cursor.getColumnIndex("type")));
                    // resolveSelection passes false so it can decide about writing back itself.
                    if (saveSelected) {
                        SpUtils.put(ctx, KEY_SELECTED_CHANNEL, channel.getUid());
                    }
                }

                return channel;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * The query has no ORDER BY, so which profile comes first is left to SQLite; it returns null
     * when the channel has no profile of this type.
     */
    public static Profile queryDefaultProfile(Context ctx, int channelUid, String type, boolean saveSelected) {
        String queryType = sanitizeType(type);
        // Profiles are not filtered by their enabled flag here.
        String sql = "select * from profile where channel_uid = ? and type = ? limit 1";
        Profile profile = null;
        try (SQLiteDatabase db = getReadableDb();
             Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(channelUid), queryType})) {
            if (cursor.moveToFirst()) {
                profile = new Profile();
                profile.setName(cursor.getString(cursor.getColumnIndex("name")));
                profile.setContent(cursor.getString(cursor.getColumnIndex("content")));
                profile.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
                profile.setUid(cursor.getInt(cursor.getColumnIndex("profile_uid")));
                // 直接调用 toString()
                profile.toString();

                // Only the profile uid is stored, not the channel.
                if (saveSelected) {
                    SpUtils.put(ctx, KEY_SELECTED_PROFILE, profile.getUid());
                }
            }
            // Still null when no row was found.
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts every channel of the type, including test channels the user cannot see.
     */
    public static boolean hasChannelsOfType(Context ctx, String type) {
        // A null type gives false instead of being read as the default type.
        if (type == null) return false;
        String queryType = sanitizeType(type);
        String sql = "SELECT COUNT(*) FROM channel WHERE type = ?";
        try (SQLiteDatabase db = getReadableDb();
             Cursor cursor = db.rawQuery(sql, new String[]{queryType})) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                return count > 0;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * Only an is_test value of exactly 1 is gated; 0 and any other value are always visible.
     */
    public static boolean canShowTestChannel(Context ctx, int isTest) {
        if (isTest != 1) return true;
        // Without a context there is no user to check, so test channels are hidden.
        UserData userData = ctx == null ? null : SessionPrefs.getUserData(ctx);
        return userData != null && userData.getIsTest() == 1;
    }

    /**
     * Trims surrounding spaces and maps null or blank to DEFAULT_TYPE. Example: "  vip " gives
     * "vip", "   " gives "general4".
     */
    public static String sanitizeType(String type) {
        if (type == null) return DEFAULT_TYPE;
        String trimmed = type.trim();
        return trimmed.isEmpty() ? DEFAULT_TYPE : trimmed;
    }

    /**
     * Writes only what changed compared with the passed values: the type, the channel uid and the
     * profile uid, each on its own check.
     */
    public static void saveSelection(Context ctx, String originalType, String selectedType,
                                     Channel channel, Profile profile,
                                     int channelUid, int profileUid) {
        if (ctx == null) return;
        String safeSelectedType = sanitizeType(selectedType);
        // Both sides are sanitized before comparing, so "general4" and null count as equal and
        // nothing is written.
        if (!safeSelectedType.equals(sanitizeType(originalType))) {
            SpUtils.put(ctx, KEY_CHANNEL_TYPE, safeSelectedType);
        }
        // A uid of 0 or less is never stored; passing -1 as the old uid forces a write of any
        // positive uid.
        if (channel != null && channel.getUid() > 0 && channel.getUid() != channelUid) {
            SpUtils.put(ctx, KEY_SELECTED_CHANNEL, channel.getUid());
        }
        if (profile != null && profile.getUid() > 0 && profile.getUid() != profileUid) {
            SpUtils.put(ctx, KEY_SELECTED_PROFILE, profile.getUid());
        }
    }

    /**
     * Preference errors and values that are not strings are swallowed, and the default type is
     * returned instead.
     */
    public static String loadChannelType(Context ctx) {
        String type = DEFAULT_TYPE;
        try {
            Object obj = SpUtils.get(ctx, KEY_CHANNEL_TYPE, DEFAULT_TYPE);
            // The stored value is sanitized too, so a blank stored type still gives the default.
            if (obj instanceof String) {
                type = sanitizeType((String) obj);
            }
        } catch (Exception e) {
            // ignore
        }
        return type;
    }

    /**
     * Finds the channel in up to four steps: the uid under the stored type, the uid under a
     * fallback type, the best channel of the type reached, then the best channel of a further
     * fallback type.
     */
    public static ChannelSelection resolveSelection(Context ctx, int channelUid, int profileUid, boolean writeBack) {
        String originalType = loadChannelType(ctx);
        Channel channel = queryChannelByUid(ctx, channelUid, originalType);
        String fallbackType = originalType;
        if (channel == null) {
            String alt = findFallbackType(originalType);
            if (alt != null && !alt.equals(originalType)) {
                channel = queryChannelByUid(ctx, channelUid, alt);
                fallbackType = alt;
            }
        }
        // From here the requested uid is dropped and the heaviest channel for the user's vip value
        // is used.
        if (channel == null) {
            channel = loadChannelForType(ctx, fallbackType, false);
        }
        // fallbackType only moves to the new type when a retry actually ran, so it always names
        // the type the last query used.
        if (channel == null) {
            String alt = findFallbackType(fallbackType);
            if (alt != null && !alt.equals(fallbackType)) {
                channel = loadChannelForType(ctx, alt, false);
                fallbackType = alt;
            }
        }

        Profile profile = null;
        // The requested profile is tried first, then the channel's first profile; both queries use
        // the same type as the channel.
        if (channel != null) {
            profile = queryProfile(channel.getUid(), profileUid, fallbackType);
            if (profile == null) {
                profile = queryDefaultProfile(ctx, channel.getUid(), fallbackType, false);
            }
        }

        // saveSelection compares with the requested uids, so nothing is written when the requested
        // channel and profile were found as asked.
        if (writeBack) {
            saveSelection(ctx, originalType, fallbackType, channel, profile, channelUid, profileUid);
        }
        // The channel and profile can both be null when no type has a usable channel.
        return new ChannelSelection(fallbackType, channel, profile);
    }

    /**
     * A null list is reported at once through onError on the calling thread; no task starts.
     */
    public static void saveChannelList(final ChannelList list, final SaveCallback callback) {
        if (list == null) {
            if (callback != null) callback.onError(new IllegalArgumentException("ChannelList cannot be null"));
            return;
        }
        // AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
        new SaveChannelListTask(callback, list).execute();
    }

    /**
     * Returns the caught exception as its result instead of throwing, so the callback learns of
     * the failure on the main thread.
     */
    public static class SaveChannelListTask extends AsyncTask<Void, Void, Exception> {
        public final SaveCallback callback;
        public final ChannelList list;

        public SaveChannelListTask(SaveCallback callback, ChannelList list) {
            this.callback = callback;
            this.list = list;
        }

        @Override
        public Exception doInBackground(Void... voids) {
            // Kept outside the try so finally can end the transaction and close the database after
            // a failure.
            SQLiteDatabase db = null;
            try {
                db = getWritableDb();
                // All deletes and inserts run in one transaction, so an exception leaves the old
                // rows in place.
                db.beginTransaction();
                final ArrayList<Channel> channels = list.getList();
                if (channels != null && !channels.isEmpty()) {
                    // The type of the first channel decides which old rows are removed; each
                    // channel is still inserted under its own type, and other types are not
                    // cleared.
                    String type = normalizeType(channels.get(0).getType());
                    if (type != null) {
                        // Channels and profiles of the type are both deleted, so the new list
                        // fully replaces the old one.
                        db.delete("channel", "type = ?", new String[]{type});
                        db.delete("profile", "type = ?", new String[]{type});
                    }
                    for (Channel channel : channels) {
                        // Stored sanitized, so later reads with sanitizeType find these rows.
                        final String channelTypeNormalized = normalizeType(channel.getType());
                        final ContentValues values = new ContentValues();
                        values.put("name", channel.getName());
                        values.put("channel_uid", channel.getUid());
                        values.put("weight", channel.getWeight());
                        values.put("style", channel.getStyle());
                        values.put("info", channel.getDescribe());
                        values.put("vip", channel.getVip());
                        values.put("is_test", channel.getIsTest());
                        values.put("type", channelTypeNormalized);

                        long channelId = db.insert("channel", null, values);
                        // SQLiteDatabase.insert returns -1 on failure; the profiles of a channel
                        // that failed to insert are skipped instead of being stored without their
                        // channel.
                        if (channelId != -1 && channel.getProfiles() != null) {
                            for (Profile profile : channel.getProfiles()) {
                                final ContentValues valuesP = new ContentValues();
                                valuesP.put("name", profile.getName());
                                valuesP.put("content", profile.getContent());
                                valuesP.put("profile_uid", profile.getUid());
                                // Profiles link to channels by channel uid and type, not by the
                                // inserted row id.
                                valuesP.put("channel_uid", channel.getUid());
                                valuesP.put("type", channelTypeNormalized);
                                valuesP.put("enabled", profile.getEnabled());
                                db.insert("profile", null, valuesP);
                            }
                        }
                    }
                }

                // Without this call endTransaction rolls every change back.
                db.setTransactionSuccessful();
                return null;
            } catch (Exception e) {
                // Any failure reaches onPostExecute as the error and is then passed to onError.
                return e;
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran, otherwise it rolls
                // back.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        @Override
        public void onPostExecute(Exception error) {
            deliverResult(error);
        }
        /**
         * A null error means success; a null callback makes the result silently ignored.
         */
        public void deliverResult(Exception error) {
            if (error == null && callback != null) {
                callback.onSuccess();
            } else if (callback != null) {
                callback.onError(error);
            }
        }
    }
}
