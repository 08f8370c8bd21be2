package backend;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Shared pieces of the backend stand-in (see BackendServer): a request as a handler sees it, a
 * refusal, and the JSON, random and calendar helpers. The service's calendar is Asia/Shanghai.
 */
final class Api {
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final SecureRandom RANDOM = new SecureRandom();

    private Api() {
    }

    /** One endpoint: returns the envelope's data, or throws Fail for a non-200 envelope. */
    interface Handler {
        Object handle(Req r) throws Fail;
    }

    /** A refusal: the envelope's code and msg, with optional data. */
    static final class Fail extends Exception {
        final int code;
        final Object data;

        Fail(int code, String msg, Object data) {
            super(msg, null, false, false);
            this.code = code;
            this.data = data;
        }
    }

    static Fail fail(String msg) {
        return new Fail(10001, msg, null);
    }

    /** A signed request: its parameters, the caller's login (null on a public path without one). */
    static final class Req {
        final String path;
        final JSONObject params;
        final Accounts.Session session;
        final Accounts.Account account;
        final String baseUrl;
        String msg = "ok";

        Req(String path, JSONObject params, Accounts.Session session, String baseUrl) {
            this.path = path;
            this.params = params;
            this.session = session;
            this.account = session == null ? null : session.account;
            this.baseUrl = baseUrl;
        }

        String str(String key) {
            String value = params.getString(key);
            return value == null ? null : value.trim();
        }

        String need(String key) throws Fail {
            String value = str(key);
            if (value == null || value.isEmpty()) throw fail("参数错误：" + key);
            return value;
        }

        long num(String key, long def) throws Fail {
            String value = str(key);
            if (value == null || value.isEmpty()) return def;
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw fail("参数错误：" + key);
            }
        }

        /** The account the request names in "account"; it must be the caller's own. */
        Accounts.Account own(String key) throws Fail {
            if (!account.username.equals(str(key))) throw new Fail(10001, "账号不匹配", null);
            return account;
        }
    }

    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(i == 0 ? 1 + RANDOM.nextInt(9) : RANDOM.nextInt(10));
        return sb.toString();
    }

    static String letters(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    static LocalDate day(long epoch) {
        return Instant.ofEpochSecond(epoch).atZone(ZONE).toLocalDate();
    }

    static String date(long epoch) {
        return day(epoch).toString();
    }

    static String month(long epoch) {
        return date(epoch).substring(0, 7);
    }

    static String dateTime(long epoch) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochSecond(epoch).atZone(ZONE));
    }

    static long startOf(LocalDate day) {
        return day.atStartOfDay(ZONE).toEpochSecond();
    }

    static long nextMonthStart(long epoch) {
        return startOf(day(epoch).withDayOfMonth(1).plusMonths(1));
    }

    /** "138****5678" for a phone; other names keep at most their first 3 and last 4 characters. */
    static String mask(String name) {
        int n = name.length();
        return n >= 8 ? name.substring(0, 3) + "****" + name.substring(n - 4) : name.substring(0, Math.min(1, n)) + "****";
    }
}
