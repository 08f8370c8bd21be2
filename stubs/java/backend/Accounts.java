/*
 * Keeps a backend's accounts, login sessions, SMS codes and invite codes in in-memory maps and
 * answers app requests through handlers that the constructor registers on the BackendServer.
 * Handlers registered with false read r.account, which comes from the request's login; those
 * registered with true work from the request fields alone. Lookups go through find, which drops
 * any account whose deletion grace has passed and revokes its sessions, so session then rejects
 * their tokens. Plan time is an expiry timestamp, or a frozen remainder while locked; sign-in,
 * streak claims and invites add days through addSeconds. All times come from server.now() in
 * seconds.
 */
package backend;

import static backend.Api.date;
import static backend.Api.dateTime;
import static backend.Api.fail;
import static backend.Api.obj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Accounts of the backend stand-in (see BackendServer): registration by SMS code or fast register,
 * login tokens, SMS codes, user info, password change and reset, deletion, lock time, invite codes,
 * daily sign-in, online devices and the channel guide flag.
 */
final class Accounts {
    static final long TOKEN_TTL = 30L * 86400, SMS_TTL = 600, SMS_WAIT = 60, DELETE_GRACE = 15L * 86400;
    static final int MAX_LOCKS = 3, INVITE_DAYS = 3, SIGN_DAYS = 1, STREAK_DAYS = 7, STREAK_REWARD = 3,
            SIGN_LIMIT = 30, SIGN_SMS_AT = 3;

    static final class Account {
        int id, vip, lockCount, isDelete, streak, signTimes, signRewardDays;
        String username, password, registerType, inviteCode, invitedBy, lastSign, claimDate;
        long created, expire, lockTime, lockSaved, deleteAt, inviteCreated;
        boolean disableConnect, guideAcknowledged;
        final List<JSONObject> locks = new ArrayList<>(), shareRecords = new ArrayList<>(), logins = new ArrayList<>();
    }

    static final class Session {
        int id;
        String token, deviceId, deviceSystem;
        Account account;
        long loginTime, expire;
        boolean revoked;
    }

    static final class Sms {
        String id, code;
        long sentAt, expires;
        int tries;
    }

    final BackendServer server;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Sms> sms = new HashMap<>();
    final Map<String, Account> inviteCodes = new HashMap<>();
    final Set<String> inviteDevices = new HashSet<>();
    int nextId = 10001, nextSessionId = 1, nextRecordId = 1;

    Accounts(BackendServer server) {
        this.server = server;
        server.on("auth", true, this::auth);
        server.on("register", true, this::register);
        server.on("sms2/send", true, this::sendSms);
        server.on("sms2/verify", true, r -> {
            String channel = r.str("channel");
            checkCode(r.need("phone"), channel == null || channel.isEmpty() ? "user_register" : channel, r.str("code"), null, false, "验证码错误！");
            return null;
        });
        server.on("user/set_password", true, this::resetPassword);
        server.on("login/record", false, this::loginRecord);
        server.on("user/info", false, r -> info(r.account));
        server.on("user/password", false, this::changePassword);
        server.on("user/delete", false, this::delete);
        server.on("user/undelete", false, this::undelete);
        server.on("user/lock", false, this::lock);
        server.on("user/unlock", false, this::unlock);
        server.on("user/get_lock_number", false, r -> obj("number", r.account.lockCount));
        server.on("user/get_lock_total", false, r -> obj("max_unlock_count", MAX_LOCKS));
        server.on("user/get_locklist", false, this::lockList);
        server.on("user/share_code", false, r -> shareCode(r.account));
        server.on("user/create_code", false, this::createCode);
        server.on("user/active_code", false, this::activeCode);
        server.on("user/get_share_list", false, r -> obj("list", r.account.shareRecords));
        server.on("user/sign_info", false, r -> signInfo(r.account));
        server.on("user/sign_do", false, this::sign);
        server.on("user/sign_claim", false, this::claim);
        server.on("online/list", false, this::online);
        server.on("online/kick", false, this::kick);
        server.on("guide/status", false, r -> guide(r.account));
        server.on("guide/acknowledge", false, r -> {
            r.account.guideAcknowledged = true;
            return guide(r.account);
        });
    }

    long now() {
        return server.now();
    }

    /** The account, or null; an account whose deletion grace has passed is removed here. */
    Account find(String username) {
        Account a = username == null ? null : accounts.get(username);
        if (a != null && a.isDelete == 1 && now() >= a.deleteAt) {
            accounts.remove(username);
            inviteCodes.remove(a.inviteCode);
            revokeAll(a);
            return null;
        }
        return a;
    }

    /** The login behind an Access-Token: 20003 without one, 20004 unknown or expired, 20006 revoked. */
    Session session(String token) throws Api.Fail {
        if (token == null || token.isEmpty()) throw new Api.Fail(20003, "请先登录", null);
        Session s = sessions.get(token);
        if (s == null || s.expire <= now() || find(s.account.username) != s.account) {
            throw new Api.Fail(20004, "登录已过期，请重新登录", null);
        }
        if (s.revoked) throw new Api.Fail(20006, "登录状态已失效，请重新登录", null);
        return s;
    }

    Account create(String username, String password, String registerType) {
        Account a = new Account();
        a.id = nextId++;
        a.username = username;
        a.password = password;
        a.registerType = registerType;
        a.created = a.expire = now();
        accounts.put(username, a);
        return a;
    }

    /** Plan time: extends from now when expired, or the saved time while locked; negative takes back. */
    void addSeconds(Account a, long seconds) {
        if (a.lockTime > 0) {
            a.lockSaved = Math.max(0, a.lockSaved + seconds);
        } else {
            a.expire = (seconds > 0 ? Math.max(now(), a.expire) : a.expire) + seconds;
        }
    }

    long remaining(Account a) {
        return a.lockTime > 0 ? a.lockSaved : Math.max(0, a.expire - now());
    }

    /** While locked the remaining time stands still, so the shown expiry moves with the clock. */
    long shownExpire(Account a) {
        return a.lockTime > 0 ? now() + a.lockSaved : a.expire;
    }

    boolean vipActive(Account a) {
        return a.vip == 1 && remaining(a) > 0;
    }

    JSONObject info(Account a) {
        return obj("username", a.username, "expire_time", shownExpire(a), "lock_time", a.lockTime,
                "is_delete", a.isDelete, "is_test", 0, "vip", vipActive(a) ? 1 : 0, "enable", 1,
                "disable_connect", a.disableConnect ? 1 : 0, "register_type", a.registerType);
    }

    void revokeAll(Account a) {
        for (Session s : sessions.values()) if (s.account == a) s.revoked = true;
    }

    static void checkPhone(String phone) throws Api.Fail {
        if (!phone.matches("1[0-9]{10}")) throw fail("当前只支持11位长度的手机号码");
    }

    static void checkPassword(String password) throws Api.Fail {
        if (password == null || password.length() < 6 || password.length() > 32) throw fail("密码长度需为6-32位");
    }

    void checkCode(String phone, String channel, String code, String smsId, boolean consume, String wrong) throws Api.Fail {
        Sms s = sms.get(phone + "|" + channel);
        if (s == null || s.expires <= now() || s.tries >= 5 || code == null
                || smsId != null && !smsId.isEmpty() && !smsId.equals(s.id)) {
            throw fail(wrong);
        }
        if (!s.code.equals(code)) {
            s.tries++;
            throw fail(wrong);
        }
        if (consume) s.expires = 0;
    }

    String liveCode(String phone, String channel) {
        Sms s = sms.get(phone + "|" + channel);
        return s != null && s.expires > now() && s.tries < 5 ? s.code : null;
    }

    Object sendSms(Api.Req r) throws Api.Fail {
        String phone = r.need("phone"), channel = r.need("channel");
        checkPhone(phone);
        boolean known = find(phone) != null;
        if ("user_register".equals(channel)) {
            if (known) throw fail("此手机号已经注册，无法再次注册");
        } else if ("forget_password".equals(channel) || "sign_verify".equals(channel)) {
            if (!known) throw fail("此手机号不是已注册会员，不能使用此功能");
        } else {
            throw fail("短信类型错误");
        }
        Sms last = sms.get(phone + "|" + channel);
        long wait = last == null ? 0 : last.sentAt + SMS_WAIT - now();
        if (wait > 0) throw new Api.Fail(10001, "发送过于频繁，请" + wait + "秒后再试", obj("time", wait));
        Sms s = new Sms();
        s.id = Api.hex(8);
        s.code = Api.digits(6);
        s.sentAt = now();
        s.expires = s.sentAt + SMS_TTL;
        sms.put(phone + "|" + channel, s);
        // Unlike a real SMS service, nothing is sent to the phone: the code only goes to the
        // server log, so a run must read it from there before calling register, set_password,
        // sms2/verify or a sign-in that needs a code.
        server.log("SMS code for %s (%s): %s", phone, channel, s.code);
        return obj("time", SMS_WAIT, "e", s.id, "l", String.valueOf(s.expires));
    }

    Object auth(Api.Req r) throws Api.Fail {
        Account a = find(r.need("username"));
        if (a == null) throw fail("用户名不存在");
        if (!a.password.equals(r.str("password"))) throw fail("密码错误");
        Session s = new Session();
        s.id = nextSessionId++;
        s.token = Api.hex(16);
        s.account = a;
        s.deviceId = r.str("device_id");
        s.deviceSystem = r.str("device_system");
        s.loginTime = now();
        s.expire = s.loginTime + TOKEN_TTL;
        sessions.put(s.token, s);
        return obj("token", s.token, "expire_time", s.expire);
    }

    Object loginRecord(Api.Req r) throws Api.Fail {
        r.own("username");
        r.session.deviceId = r.str("device_id");
        r.session.deviceSystem = r.str("device_system");
        r.account.logins.add(0, obj("time", now(), "device_id", r.session.deviceId, "device_system", r.session.deviceSystem));
        if (r.account.logins.size() > 20) r.account.logins.remove(20);
        return null;
    }

    Object register(Api.Req r) throws Api.Fail {
        String username = r.need("username"), password = r.need("password"), type;
        checkPassword(password);
        if ("fast".equals(r.str("type"))) {
            if (server.catalog.switches.get("allow_normal_register") != 1) throw fail("暂未开放普通注册");
            if (!username.matches("[A-Za-z0-9_]{4,32}")) throw fail("用户名需为4-32位字母、数字或下划线");
            if (find(username) != null) throw fail("用户名已存在");
            type = "2";
        } else {
            checkPhone(username);
            if (find(username) != null) throw fail("此手机号已经注册，无法再次注册");
            checkCode(username, "user_register", r.str("code"), r.str("e"), true, "验证码错误！如收不到验证码请使用“普通注册”");
            type = "1";
        }
        create(username, password, type);
        server.log("registered %s (register_type %s)", username, type);
        return null;
    }

    Object resetPassword(Api.Req r) throws Api.Fail {
        Account a = find(r.need("username"));
        if (a == null) throw fail("此用户不存在！");
        String password = r.str("password");
        checkPassword(password);
        if (a.password.equals(password)) throw fail("修改失败，可能是账号不存在，或者密码与之前一样！");
        checkCode(a.username, "forget_password", r.str("code"), r.str("e"), true, "验证码错误！");
        a.password = password;
        revokeAll(a);
        r.msg = "密码已重置，请重新登录";
        return null;
    }

    Object changePassword(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (!a.password.equals(r.str("password"))) throw fail("原密码错误");
        String password = r.str("new_password");
        checkPassword(password);
        if (a.password.equals(password)) throw fail("修改失败，可能是账号不存在，或者密码与之前一样！");
        a.password = password;
        revokeAll(a);
        r.msg = "密码修改成功，请重新登录";
        return null;
    }

    JSONObject deletion(Account a, int tips) {
        long days = a.isDelete == 1 ? (a.deleteAt - now() + 86399) / 86400 : 0;
        return obj("status", a.isDelete, "delete_at", a.deleteAt, "remaining_days", days, "tips", tips);
    }

    Object delete(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (a.disableConnect) throw fail("当前无法注销，请联系客服。");
        if (a.isDelete == 1) throw fail("账号已申请注销");
        if (remaining(a) > 0 && r.num("force", 0) != 1) {
            r.msg = "账号仍有剩余时间，注销后剩余时间将作废";
            return deletion(a, 1);
        }
        a.isDelete = 1;
        a.deleteAt = now() + DELETE_GRACE;
        r.msg = "注销申请已提交，15天内可撤销";
        return deletion(a, 0);
    }

    Object undelete(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (a.isDelete != 1) throw fail("账号未申请注销");
        a.isDelete = 0;
        a.deleteAt = 0;
        r.msg = "已撤销注销申请";
        return null;
    }

    Object lock(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (a.lockTime > 0) throw fail("剩余时间已锁定");
        if (a.lockCount >= MAX_LOCKS) throw fail("锁定次数已用完");
        long left = remaining(a);
        if (left <= 0) throw fail("当前没有可锁定的剩余时间");
        a.lockTime = now();
        a.lockSaved = left;
        a.lockCount++;
        a.locks.add(0, obj("id", nextRecordId++, "locktime", dateTime(a.lockTime), "create_time", a.lockTime,
                "lock_save_time", left, "unlock_time", 0L, "user_id", a.id, "version", 1));
        r.msg = "剩余时间已锁定";
        return null;
    }

    Object unlock(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (a.lockTime == 0) throw fail("剩余时间未锁定");
        a.expire = now() + a.lockSaved;
        a.lockTime = a.lockSaved = 0;
        a.locks.get(0).put("unlock_time", now());
        r.msg = "剩余时间已恢复";
        return null;
    }

    Object lockList(Api.Req r) {
        String filter = r.str("filter");
        JSONArray list = new JSONArray();
        for (JSONObject lock : r.account.locks) {
            boolean unlocked = lock.getLongValue("unlock_time") > 0;
            if ("locked".equals(filter) && unlocked || "unlocked".equals(filter) && !unlocked) continue;
            list.add(lock);
        }
        return obj("list", list);
    }

    JSONObject shareCode(Account a) {
        String code = a.inviteCode == null ? "" : a.inviteCode;
        String text = code.isEmpty() ? "" : "我在用 galsatro 加速，注册后在「邀请」页输入邀请码 " + code + "，双方各得 " + INVITE_DAYS + " 天。";
        return obj("text", text, "code", code, "created_time", a.inviteCreated, "invite_create_code_enable", 1,
                "invite_active_code_enable", 1, "invite_sign_enable", 1, "invite_exchange_device_limit", 1);
    }

    Object createCode(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (a.inviteCode != null) throw fail("邀请码已创建");
        String code;
        do {
            code = Api.digits(6);
        } while (inviteCodes.containsKey(code));
        a.inviteCode = code;
        a.inviteCreated = now();
        inviteCodes.put(code, a);
        return shareCode(a);
    }

    Object activeCode(Api.Req r) throws Api.Fail {
        Account a = r.account, inviter = inviteCodes.get(r.need("code"));
        String device = r.need("device_id");
        if (inviter == null || find(inviter.username) != inviter) throw fail("邀请码不存在");
        if (inviter == a) throw fail("不能使用自己的邀请码");
        if (a.invitedBy != null) throw fail("每个账号只能使用一次邀请码");
        if (!inviteDevices.add(device)) throw fail("兑换次数已达上限，请稍后再试。");
        a.invitedBy = inviter.username;
        addSeconds(a, INVITE_DAYS * 86400L);
        addSeconds(inviter, INVITE_DAYS * 86400L);
        inviter.shareRecords.add(0, obj("id", nextRecordId++, "invite_record_no", "IV" + now() + Api.digits(4),
                "create_time", now(), "type", 0, "inviter_get_days", INVITE_DAYS, "inviter_reward_status", "GRANTED",
                "inviter_reward_text", "已发放 " + INVITE_DAYS + " 天"));
        r.msg = "邀请码使用成功，获得 " + INVITE_DAYS + " 天";
        return null;
    }

    JSONObject signInfo(Account a) {
        String today = date(now());
        boolean signedToday = today.equals(a.lastSign);
        int streak = signedToday || date(now() - 86400).equals(a.lastSign) ? a.streak : 0;
        boolean needSms = !signedToday && a.signTimes + 1 == SIGN_SMS_AT;
        // An account joins the consecutive sign-in programme with an invite code or its first sign-in;
        // the app then counts its invite exchange as used.
        return obj("consecutive_enabled", a.invitedBy != null || a.signTimes > 0 ? 1 : 0, "required_days", STREAK_DAYS, "consecutive_required_days", STREAK_DAYS,
                "signed_days", streak, "consecutive_days", streak, "remain_days", Math.max(0, STREAK_DAYS - streak),
                "reward_days", STREAK_REWARD, "consecutive_reward_days", STREAK_REWARD, "daily_reward_days", SIGN_DAYS,
                "total_reward_days", a.signRewardDays, "total_sign_times", a.signTimes, "sign_limit", SIGN_LIMIT,
                "sign_time_range_days", 0, "reset_time", Api.startOf(Api.day(now()).plusDays(1)),
                "expire_time", shownExpire(a), "today_signed", signedToday ? 1 : 0,
                "sign_allowed", "1".equals(a.registerType) ? 1 : 0, "can_claim", streak >= STREAK_DAYS ? 1 : 0,
                "today_claimed", today.equals(a.claimDate) ? 1 : 0, "need_sms_verify", needSms ? 1 : 0,
                "sign_sms_verify_day", SIGN_SMS_AT);
    }

    Object sign(Api.Req r) throws Api.Fail {
        Account a = r.account;
        JSONObject info = signInfo(a);
        if (info.getIntValue("sign_allowed") != 1) throw fail("当前账号暂不支持签到");
        if (info.getIntValue("today_signed") == 1) throw fail("今日已签到");
        if (a.signTimes >= SIGN_LIMIT) throw fail("已达到可签到次数上限");
        if (info.getIntValue("need_sms_verify") == 1) {
            String code = r.str("sms_code");
            if (code == null || code.isEmpty()) throw fail("本次签到需要短信验证");
            checkCode(a.username, "sign_verify", code, null, true, "验证码错误！");
        }
        a.streak = info.getIntValue("consecutive_days") + 1;
        a.lastSign = date(now());
        a.signTimes++;
        a.signRewardDays += SIGN_DAYS;
        addSeconds(a, SIGN_DAYS * 86400L);
        r.msg = "签到成功，获得 " + SIGN_DAYS + " 天";
        return signInfo(a);
    }

    Object claim(Api.Req r) throws Api.Fail {
        Account a = r.account;
        if (signInfo(a).getIntValue("can_claim") != 1) throw fail("未达到领取条件");
        a.streak = 0;
        a.claimDate = date(now());
        a.signRewardDays += STREAK_REWARD;
        addSeconds(a, STREAK_REWARD * 86400L);
        r.msg = "领取成功，获得 " + STREAK_REWARD + " 天";
        return signInfo(a);
    }

    boolean active(Session s) {
        return !s.revoked && s.expire > now();
    }

    Object online(Api.Req r) {
        JSONArray list = new JSONArray();
        for (Session s : sessions.values()) {
            if (s.account != r.account || !active(s)) continue;
            long minutes = (now() - s.loginTime) / 60;
            list.add(obj("id", s.id, "username", s.account.username,
                    "plat", s.deviceSystem != null && s.deviceSystem.contains("Android") ? "android" : "unknown",
                    "login_time", dateTime(s.loginTime),
                    "duration", (minutes >= 60 ? minutes / 60 + "小时" : "") + minutes % 60 + "分钟", "ipv6_connection", false));
        }
        return obj("list", list);
    }

    Object kick(Api.Req r) throws Api.Fail {
        String id = r.need("id");
        for (Session s : sessions.values()) {
            if (s.account == r.account && active(s) && String.valueOf(s.id).equals(id)) {
                s.revoked = true;
                server.log("device %s of %s kicked", id, s.account.username);
                return obj("delivery", "accepted");
            }
        }
        throw fail("设备不存在或已下线");
    }

    JSONObject guide(Account a) {
        return obj("guide_id", "home_channel_switch_v1", "username", a.username, "acknowledged", a.guideAcknowledged);
    }
}
