/*
 * Builds an immutable, validated list of online devices from a response whose entries are
 * JSONObject maps. from walks each entry and checks its id, account, text lengths and login time.
 * It derives a Platform for each Device through platformKind and counts entries whose
 * ipv6_connection is Boolean true. A bad entry makes the whole build fail through
 * ObjectArgumentChecks.throwIllegalArgument rather than being skipped, and the return null after
 * each such call runs only if that call returns.
 */
package com.galsatro.app.data;

import com.alibaba.fastjson.JSONObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import unnamed.ObjectArgumentChecks;

public final class OnlineDevicesSnapshot {
    public enum Platform {PHONE, TABLET, DESKTOP, LAPTOP, OTHER}

    public static final class Device {
        public final String id;
        public final String username;
        public final String platform;
        public final Platform kind;
        public final String loginTime;
        public final String duration;
        public final Boolean ipv6;

        private Device(String id, String username, String platform, String loginTime, String duration, Boolean ipv6) {
            this.id = id;
            this.username = username;
            this.platform = platform;
            this.loginTime = loginTime;
            this.duration = duration;
            this.ipv6 = ipv6;
            // kind is derived from the raw platform text at construction, so it always matches the
            // platform field.
            kind = OnlineDevicesSnapshot.platformKind(platform);
        }
    }

    public final List<Device> devices;
    public final int ipv6Count;

    private OnlineDevicesSnapshot(List<Device> devices, int ipv6Count) {
        // The unmodifiable view stops callers from changing devices, and from keeps no other
        // reference to the backing list.
        this.devices = Collections.unmodifiableList(devices);
        this.ipv6Count = ipv6Count;
    }

    public static OnlineDevicesSnapshot from(OnlineDevicesResponse body, String expectedUsername) {
        // Rejects a missing expected username, a missing body or list, and lists of more than 500
        // entries before any record is read.
        if (expectedUsername == null || expectedUsername.isEmpty() || body == null || body.getList() == null || body.getList().size() > 500) { ObjectArgumentChecks.throwIllegalArgument("Invalid online list"); return null; }
        List<Device> devices = new ArrayList<>();
        Set<String> identities = new HashSet<String>();
        int ipv6 = 0;
        for (JSONObject source : body.getList()) {
            if (source == null) { ObjectArgumentChecks.throwIllegalArgument("Missing online record"); return null; }
            Object rawId = source.get("id");
            // Ids may come as strings or numbers, and any other type becomes empty, which validId
            // rejects. For example, numeric 42 becomes "42" and passes, while 0 or "042" fail.
            String id = rawId instanceof String || rawId instanceof Number ? rawId.toString() : "";
            // identities.add returns false for a repeated id, so a duplicate fails the whole
            // snapshot.
            if (!validId(id) || !identities.add(id)) { ObjectArgumentChecks.throwIllegalArgument("Invalid online identity"); return null; }
            String account = text(source.get("username"), 128);
            // An empty or missing username falls back to expectedUsername, while a different
            // non-empty one fails.
            if (!account.isEmpty() && !account.equals(expectedUsername)) { ObjectArgumentChecks.throwIllegalArgument("Account mismatch"); return null; }
            String username = account.isEmpty() ? expectedUsername : account;
            String platform = text(source.get("plat"), 80);
            String loginTime = text(source.get("login_time"), 32);
            if (!loginTime.isEmpty() && !validTime(loginTime)) { ObjectArgumentChecks.throwIllegalArgument("Invalid connection time"); return null; }
            String duration = text(source.get("duration"), 80);
            // A device with no login time also loses its duration, so a duration never appears
            // without a login time.
            if (loginTime.isEmpty()) duration = "";
            Object hasIpv6Object = source.get("ipv6_connection");
            // Only a real Boolean counts. The string "true" or a number gives null and is not
            // counted.
            Boolean hasIpv6 = hasIpv6Object instanceof Boolean ? (Boolean) hasIpv6Object : null;
            if (Boolean.TRUE.equals(hasIpv6)) ipv6++;
            devices.add(new Device(id, username, platform, loginTime, duration, hasIpv6));
        }
        return new OnlineDevicesSnapshot(devices, ipv6);
    }

    public Device find(String id) {
        // Scans in list order for an exact id match, and returns null when the id is absent or
        // null.
        for (Device device : devices) if (device.id.equals(id)) return device;
        return null;
    }

    /**
     * The checks run in order: tablet, desktop, laptop, then phone. So "Android_Pad", once
     * lowercased, becomes TABLET rather than PHONE. A null or unmatched value gives OTHER.
     */
    public static Platform platformKind(String platform) {
        String p = platform == null ? "" : platform.toLowerCase(Locale.ROOT);
        if (p.contains("ipad") || p.contains("\u5e73\u677f") || p.equals("android_pad")) return Platform.TABLET;
        if (p.contains("windows") || p.equals("win")) return Platform.DESKTOP;
        if (p.contains("mac") || p.contains("linux")) return Platform.LAPTOP;
        if (p.contains("android") || p.contains("iphone") || p.equals("ios")) return Platform.PHONE;
        return Platform.OTHER;
    }

    private static String text(Object value, int max) {
        if (value == null) return "";
        // Only strings no longer than max are accepted, with the length checked before trimming,
        // and control characters left after trimming become spaces. A non-string value such as a
        // number, or an over-long string, fails.
        if (value instanceof String && ((String) value).length() <= max) return ((String) value).trim().replaceAll("[\\p{Cntrl}]", " ");
        ObjectArgumentChecks.throwIllegalArgument("Invalid device text"); return null;
    }

    public static boolean validId(String id) {
        // Requires a positive decimal of 1 to 19 digits with no leading zero. "7" passes, while
        // "0", "07" and "-7" fail.
        return id != null && id.matches("[1-9][0-9]{0,18}");
    }

    private static boolean validTime(String value) {
        // The regex fixes the shape first. The non-lenient parse then rejects impossible fields
        // such as month 13 or day 32, and the index check confirms the whole string was consumed.
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}")) return false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Parsing in UTC avoids daylight-saving gaps, which would make some valid wall-clock times
        // fail under a strict local parse.
        format.setTimeZone(TimeZone.getTimeZone("UTC")); format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(value, position) != null && position.getIndex() == value.length();
    }
}
