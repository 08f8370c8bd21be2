package backend;

import static backend.Api.date;
import static backend.Api.fail;
import static backend.Api.month;
import static backend.Api.obj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Quotas of the backend stand-in (see BackendServer): the VPN's monthly traffic with its reset
 * card, and the hotspot side: direct time and node bytes, quota sessions with leases, share
 * campaigns and rewards, and hotspot reset cards.
 */
final class Quotas {
    static final long GIB = 1L << 30, MONTH_LIMIT = 50 * GIB, VIP_MONTH_LIMIT = 200 * GIB;
    static final long NODE_DAILY = 2 * GIB, NODE_MONTHLY = 20 * GIB, LEASE = 90;
    static final long REWARD_SECONDS = 3600, REWARD_BYTES = GIB, SHARE_COOLDOWN = 60, CAMPAIGN_TTL = 7 * 86400L,
            REDEEM_WINDOW = 15 * 86400L, CARD_TTL = 90 * 86400L;

    /** One account's usage and balances. */
    static final class Usage {
        final Map<String, Long> trafficDaily = new HashMap<>(), trafficMonth = new HashMap<>();
        final Map<String, Long> nodeDaily = new HashMap<>(), nodeMonthly = new HashMap<>();
        final Map<String, Integer> trafficCardsUsed = new HashMap<>();
        final Map<String, Object> done = new HashMap<>();
        final List<JSONObject> resetCards = new ArrayList<>();
        long directUntil, nodeBonus, lastAccounted;
    }

    static final class Session {
        String id, lease, mode, nodeId, requestId, state = "ACTIVE", closeReason = "";
        Accounts.Account account;
        JSONObject gateway;
        long expires, seq;
    }

    static final class Campaign {
        String id, code, requestId;
        Accounts.Account owner;
        long created, expires;
        final List<String> devices = new ArrayList<>();
    }

    static final class Reward {
        long id, created, updated;
        Accounts.Account owner, counterparty;
        Campaign campaign;
        Reward pair;
        String role, status = "PENDING";
    }

    final BackendServer server;
    final Map<Accounts.Account, Usage> usage = new IdentityHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Campaign> campaigns = new LinkedHashMap<>();
    final List<Reward> rewards = new ArrayList<>();
    final Map<String, JSONObject> gateways = new HashMap<>();
    final Map<String, JSONObject> resetCodes = new HashMap<>();
    long nextId = 1;

    Quotas(BackendServer server) {
        this.server = server;
        server.on("traffic/overview", false, r -> overview(r.account));
        server.on("traffic/useResetCard", false, this::useTrafficCard);
        server.on("hotspot/quota/summary", false, this::summary);
        server.on("hotspot/quota/session/open", false, this::open);
        server.on("hotspot/quota/session/heartbeat", false, this::heartbeat);
        server.on("hotspot/quota/session/close", false, r -> {
            Session s = owned(r);
            if (live(s)) close(s, r.str("reason") == null ? "CLIENT_CLOSE" : r.str("reason"));
            return json(s, false);
        });
        server.on("hotspot/share/config", false, r -> shareConfig());
        server.on("hotspot/share/campaign", false, this::campaign);
        server.on("hotspot/share/redeem", false, this::redeemShare);
        server.on("hotspot/share/records", false, this::records);
        server.on("hotspot/reset/cards", false, r -> obj("account", r.own("account").username, "available", true,
                "cards", cards(usage(r.account)), "server_time", now()));
        server.on("hotspot/reset/redeem", false, r -> once(r, this::redeemCard));
        server.on("hotspot/reset/use", false, r -> once(r, this::useCard));
    }

    long now() {
        return server.now();
    }

    Usage usage(Accounts.Account a) {
        return usage.computeIfAbsent(a, k -> new Usage());
    }

    JSONObject overview(Accounts.Account a) {
        Usage u = usage(a);
        long now = now(), resetAt = Api.nextMonthStart(now);
        String month = month(now);
        long limit = server.accounts.vipActive(a) ? VIP_MONTH_LIMIT : MONTH_LIMIT;
        long used = u.trafficMonth.getOrDefault(month, 0L);
        JSONArray daily = new JSONArray();
        for (int i = 0; i < 30; i++) {
            String day = date(now - i * 86400L);
            Long bytes = u.trafficDaily.get(day);
            if (bytes != null) daily.add(obj("record_date", day, "data", String.valueOf(bytes)));
        }
        int cards = server.accounts.remaining(a) > 0 ? 1 - u.trafficCardsUsed.getOrDefault(month, 0) : 0;
        return obj("month", month, "period_start", month + "-01", "period_end", date(resetAt - 1),
                "limit_bytes", String.valueOf(limit), "used_bytes", String.valueOf(used),
                "remaining_bytes", String.valueOf(Math.max(0, limit - used)), "daily_limit_bytes", "-1",
                "daily_used_bytes", String.valueOf(u.trafficDaily.getOrDefault(date(now), 0L)), "daily_remaining_bytes", "-1",
                "daily", daily, "unlimited", false, "exhausted", used >= limit, "enforcement_enabled", true, "reset_at", resetAt,
                "reset_cards", obj("available", server.accounts.remaining(a) > 0, "count", (long) cards, "expires_at", resetAt, "month", month),
                "timezone", "Asia/Shanghai", "usage_scope", "account", "as_of", now);
    }

    Object useTrafficCard(Api.Req r) throws Api.Fail {
        Usage u = usage(r.own("account"));
        String requestId = r.need("request_id"), month = r.need("month");
        Object done = u.done.get(requestId);
        if (done != null) return done;
        JSONObject overview = overview(r.account);
        if (!month.equals(overview.getString("month"))) throw fail("重置卡仅可用于当前计费月");
        if (overview.getJSONObject("reset_cards").getLongValue("count") < 1) throw fail("本月暂无可用的重置卡");
        if (u.trafficMonth.getOrDefault(month, 0L) == 0) throw fail("本月暂无已用流量，无需重置");
        u.trafficMonth.put(month, 0L);
        u.trafficCardsUsed.merge(month, 1, Integer::sum);
        JSONObject result = obj("month", month, "consumed", true, "used_at", now());
        u.done.put(requestId, result);
        return result;
    }

    void recordTraffic(Accounts.Account a, long bytes) {
        usage(a).trafficDaily.merge(date(now()), bytes, Long::sum);
        usage(a).trafficMonth.merge(month(now()), bytes, Long::sum);
    }

    void recordNodeBytes(Accounts.Account a, long bytes) {
        Usage u = usage(a);
        u.nodeDaily.merge(date(now()), bytes, Long::sum);
        u.nodeMonthly.merge(month(now()), bytes, Long::sum);
        u.lastAccounted = now();
    }

    void grantDirect(Accounts.Account a, long seconds) {
        Usage u = usage(a);
        u.directUntil = Math.max(now(), u.directUntil) + seconds;
    }

    static JSONObject bucket(long limit, long used, long resetAt) {
        return obj("limit_bytes", String.valueOf(limit), "used_bytes", String.valueOf(used),
                "remaining_bytes", String.valueOf(Math.max(0, limit - used)), "reset_at", resetAt, "unlimited", false);
    }

    JSONObject daily(Usage u) {
        return bucket(NODE_DAILY, u.nodeDaily.getOrDefault(date(now()), 0L), Api.startOf(Api.day(now()).plusDays(1)));
    }

    JSONObject monthly(Usage u) {
        return bucket(NODE_MONTHLY + u.nodeBonus, u.nodeMonthly.getOrDefault(month(now()), 0L), Api.nextMonthStart(now()));
    }

    long nodeRemaining(Usage u) {
        return Math.min(daily(u).getLongValue("remaining_bytes"), monthly(u).getLongValue("remaining_bytes"));
    }

    Object summary(Api.Req r) {
        Usage u = usage(r.account);
        String active = "";
        for (Session s : sessions.values()) if (s.account == r.account && "DIRECT_TIME".equals(s.mode) && live(s)) active = s.id;
        return obj("server_time", now(), "timezone", "Asia/Shanghai", "summary_version", 1,
                "direct", obj("enabled", true, "remaining_seconds", Math.max(0, u.directUntil - now()), "expires_at", u.directUntil,
                        "active_session_id", active, "traffic_unlimited", true),
                "node", obj("enabled", true, "effective_remaining_bytes", String.valueOf(nodeRemaining(u)), "daily", daily(u),
                        "monthly", monthly(u), "last_accounted_at", u.lastAccounted));
    }

    /** A refused session call: the reason code the client reads is in data. */
    Api.Fail refuse(String mode, String reason, String msg) {
        return new Api.Fail(10001, msg, obj("reason", reason, "mode", mode, "retry_after_seconds", 0, "server_time", now()));
    }

    /** Active and within its lease; a lapsed lease turns the session EXPIRED. */
    boolean live(Session s) {
        if ("ACTIVE".equals(s.state) && s.expires <= now()) s.state = "EXPIRED";
        return "ACTIVE".equals(s.state);
    }

    void close(Session s, String reason) {
        s.state = "CLOSED";
        s.closeReason = reason;
    }

    long leaseEnd(Session s) {
        return "DIRECT_TIME".equals(s.mode) ? Math.min(now() + LEASE, usage(s.account).directUntil) : now() + LEASE;
    }

    JSONObject json(Session s, boolean idempotent) {
        Usage u = usage(s.account);
        boolean direct = "DIRECT_TIME".equals(s.mode);
        return obj("session_id", s.id, "lease_token", s.lease, "mode", s.mode, "state", s.state, "node_id", s.nodeId,
                "remaining_seconds", direct ? Math.max(0, u.directUntil - now()) : 0,
                "expires_at", s.expires, "effective_remaining_bytes", direct ? null : String.valueOf(nodeRemaining(u)),
                "reserved_bytes", "0", "accounted_bytes", "0", "can_forward", "ACTIVE".equals(s.state), "gateway", s.gateway,
                "retry_after_seconds", 0, "server_time", now(), "reason", "", "close_reason", s.closeReason,
                "client_seq", String.valueOf(s.seq), "daily", direct ? null : daily(u), "monthly", direct ? null : monthly(u),
                "traffic_unlimited", direct, "idempotent", idempotent);
    }

    Object open(Api.Req r) throws Api.Fail {
        Accounts.Account a = r.account;
        Usage u = usage(a);
        String mode = r.need("mode"), requestId = r.need("client_request_id"), nodeId = r.str("node_id");
        for (Session s : sessions.values()) if (s.account == a && requestId.equals(s.requestId)) return json(s, true);
        if (server.catalog.switches.get("mobile_hotspot_switch") != 1) throw refuse(mode, "MODE_DISABLED", "移动热点暂不可用");
        JSONObject gateway = null;
        if ("DIRECT_TIME".equals(mode)) {
            if (u.directUntil <= now()) throw refuse(mode, "TIME_EXHAUSTED", "直连共享时间已用完");
            nodeId = null;
        } else if ("NODE_BYTES".equals(mode)) {
            if (nodeId == null || !nodeId.startsWith("gw:")) throw refuse(mode, "NODE_INVALID", "线路节点无效");
            gateway = gateways.get(nodeId);
            if (gateway == null) throw refuse(mode, "GATEWAY_NOT_REGISTERED", "线路服务暂未就绪");
            if (nodeRemaining(u) <= 0) throw refuse(mode, "QUOTA_EXHAUSTED", "共享流量已用完");
            Session old = sessions.get(r.str("resume_session_id"));
            if (old != null && old.account == a && old.lease.equals(r.str("resume_lease_token")) && nodeId.equals(old.nodeId) && live(old)) {
                old.requestId = requestId;
                old.expires = leaseEnd(old);
                return json(old, false);
            }
        } else {
            throw refuse(mode, "MODE_DISABLED", "不支持的共享模式");
        }
        for (Session s : sessions.values()) if (s.account == a && s.mode.equals(mode) && live(s)) close(s, "REPLACED");
        Session s = new Session();
        s.id = Api.hex(16);
        s.lease = Api.hex(16);
        s.mode = mode;
        s.nodeId = nodeId;
        s.gateway = gateway;
        s.account = a;
        s.requestId = requestId;
        s.expires = leaseEnd(s);
        sessions.put(s.id, s);
        qualify(a);
        return json(s, false);
    }

    /** The caller's session named by session_id with its lease token. */
    Session owned(Api.Req r) throws Api.Fail {
        Session s = sessions.get(r.str("session_id"));
        if (s == null || s.account != r.account) throw refuse(null, "SESSION_NOT_ACTIVE", "共享会话不存在");
        if (!s.lease.equals(r.str("lease_token"))) throw refuse(s.mode, "LEASE_TOKEN_INVALID", "共享会话凭证无效");
        return s;
    }

    Object heartbeat(Api.Req r) throws Api.Fail {
        Session s = owned(r);
        if (!live(s)) throw refuse(s.mode, "EXPIRED".equals(s.state) ? "SESSION_EXPIRED" : "SESSION_NOT_ACTIVE", "共享会话已结束");
        s.seq = Math.max(s.seq, r.num("seq", 0));
        Usage u = usage(s.account);
        if ("DIRECT_TIME".equals(s.mode) ? u.directUntil <= now() : nodeRemaining(u) <= 0) {
            close(s, "DIRECT_TIME".equals(s.mode) ? "TIME_EXHAUSTED" : "QUOTA_EXHAUSTED");
        } else {
            s.expires = leaseEnd(s);
        }
        return json(s, false);
    }

    JSONObject shareMode(String mode, String text, String qualification) {
        return obj("mode", mode, "enabled", true, "reward_seconds", String.valueOf(REWARD_SECONDS),
                "reward_bytes", String.valueOf(REWARD_BYTES), "reward_text", text, "qualification_text", qualification);
    }

    JSONObject shareConfig() {
        return obj("enabled", true, "quota_enabled", true,
                "direct", shareMode("DIRECT_TIME", REWARD_SECONDS / 60 + " 分钟直连时间", "好友首次成功开启热点后发放"),
                "node", shareMode("NODE_BYTES", REWARD_BYTES / GIB + " GB 共享流量", "好友首次成功开启热点后发放"),
                "cooldown_seconds", SHARE_COOLDOWN, "campaign_expire_seconds", CAMPAIGN_TTL,
                "qualification_event", "FIRST_HOTSPOT_SESSION", "reward_rule_version", 2, "server_time", now());
    }

    JSONObject json(Campaign c) {
        return obj("campaign_id", c.id, "code", c.code, "share_text", "我在用 galsatro 共享热点，在「热点 → 分享」输入分享码 " + c.code
                        + "，成功开启热点后双方各得 " + REWARD_BYTES / GIB + " GB 共享流量和 " + REWARD_SECONDS / 60 + " 分钟直连时间。",
                "mode", "DIRECT_TIME", "status", c.expires > now() ? "ACTIVE" : "EXPIRED", "reward_bytes", String.valueOf(REWARD_BYTES),
                "reward_seconds", String.valueOf(REWARD_SECONDS), "qualification_text", "好友首次成功开启热点后发放",
                "created_at", c.created, "expires_at", c.expires);
    }

    Object campaign(Api.Req r) throws Api.Fail {
        String requestId = r.need("client_request_id");
        r.need("device_id");
        Campaign last = null;
        for (Campaign c : campaigns.values()) {
            if (c.owner != r.account) continue;
            if (requestId.equals(c.requestId)) return json(c);
            last = c;
        }
        if (last != null && last.expires > now() && now() - last.created < SHARE_COOLDOWN) return json(last);
        Campaign c = new Campaign();
        c.id = String.valueOf(nextId++);
        do {
            c.code = Api.letters(10);
        } while (campaigns.containsKey(c.code));
        c.owner = r.account;
        c.requestId = requestId;
        c.created = now();
        c.expires = c.created + CAMPAIGN_TTL;
        campaigns.put(c.code, c);
        return json(c);
    }

    Api.Fail shareRefusal(String reason, String msg) {
        return new Api.Fail(10001, msg, obj("reason", reason));
    }

    Object redeemShare(Api.Req r) throws Api.Fail {
        Accounts.Account a = r.own("account");
        String device = r.need("device_id");
        Campaign c = campaigns.get(r.need("code").toUpperCase());
        if (c == null || c.expires <= now() || server.accounts.find(c.owner.username) != c.owner) {
            throw shareRefusal("CAMPAIGN_INVALID", "分享码已失效");
        }
        if (c.owner == a) throw shareRefusal("SELF_INVITE", "不能使用自己的分享码");
        for (Reward w : rewards) if (w.owner == a && "INVITEE".equals(w.role)) throw shareRefusal("INVITEE_ALREADY_USED", "每个账号只能兑换一次分享码");
        if (c.devices.contains(device)) throw shareRefusal("DEVICE_REUSED", "该设备不能重复参与此分享");
        if (!"1".equals(a.registerType)) throw shareRefusal("PHONE_REGISTRATION_REQUIRED", "仅短信注册的新用户可兑换分享码");
        if (now() - a.created > REDEEM_WINDOW) throw shareRefusal("REGISTRATION_EXPIRED", "仅注册后15天内可兑换分享码");
        c.devices.add(device);
        Reward inviter = reward(c, c.owner, a, "INVITER"), invitee = reward(c, a, c.owner, "INVITEE");
        inviter.pair = invitee;
        invitee.pair = inviter;
        return json(invitee);
    }

    Reward reward(Campaign c, Accounts.Account owner, Accounts.Account counterparty, String role) {
        Reward w = new Reward();
        w.id = nextId++;
        w.campaign = c;
        w.owner = owner;
        w.counterparty = counterparty;
        w.role = role;
        w.created = w.updated = now();
        rewards.add(w);
        return w;
    }

    /** An invitee's first hotspot session grants the pending share reward to both sides. */
    void qualify(Accounts.Account a) {
        for (Reward w : rewards) {
            if (w.owner != a || !"INVITEE".equals(w.role) || !"PENDING".equals(w.status)) continue;
            for (Reward side : new Reward[]{w, w.pair}) {
                side.status = "GRANTED";
                side.updated = now();
                grantDirect(side.owner, REWARD_SECONDS);
                usage(side.owner).nodeBonus += REWARD_BYTES;
            }
        }
    }

    JSONObject json(Reward w) {
        return obj("id", String.valueOf(w.id), "reward_id", String.valueOf(w.id), "campaign_id", w.campaign.id,
                "mode", "DIRECT_TIME", "reward_type", "SHARE", "role", w.role, "status", w.status, "reason", "",
                "reward_seconds", String.valueOf(REWARD_SECONDS), "reward_bytes", String.valueOf(REWARD_BYTES),
                "reward_rule_version", 2, "counterparty_masked_account", Api.mask(w.counterparty.username),
                "failure_reason", "", "created_at", w.created, "updated_at", w.updated);
    }

    Object records(Api.Req r) throws Api.Fail {
        Accounts.Account a = r.own("account");
        boolean received = "1".equals(r.str("include_received"));
        long before = r.num("before_reward_id", Long.MAX_VALUE);
        JSONArray page = new JSONArray();
        boolean more = false;
        for (int i = rewards.size() - 1; i >= 0; i--) {
            Reward w = rewards.get(i);
            if (w.owner != a || w.id >= before || !received && !"INVITER".equals(w.role)) continue;
            if (page.size() == 20) {
                more = true;
                break;
            }
            page.add(json(w));
        }
        JSONArray own = new JSONArray();
        for (Campaign c : campaigns.values()) if (c.owner == a) own.add(0, json(c));
        return obj("rewards", page, "campaigns", own, "has_more", more,
                "next_before_reward_id", more ? page.getJSONObject(page.size() - 1).getString("id") : "", "server_time", now());
    }

    List<JSONObject> cards(Usage u) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject card : u.resetCards) if (card.getIntValue("remaining") > 0 && card.getLongValue("expires_at") > now()) list.add(card);
        return list;
    }

    /** A reset request runs once per request_id; a repeat gets the first answer, marked replayed. */
    Object once(Api.Req r, Api.Handler action) throws Api.Fail {
        Usage u = usage(r.own("account"));
        String requestId = r.need("request_id");
        Object done = u.done.get(requestId);
        if (done instanceof Api.Fail) throw (Api.Fail) done;
        if (done != null) {
            JSONObject replay = new JSONObject((JSONObject) done);
            replay.put("replayed", true);
            return replay;
        }
        try {
            done = action.handle(r);
        } catch (Api.Fail f) {
            done = f;
        }
        u.done.put(requestId, done);
        if (done instanceof Api.Fail) throw (Api.Fail) done;
        return done;
    }

    JSONObject result(Api.Req r, String cardId, boolean redeemed, boolean already, boolean consumed) {
        return obj("account", r.account.username, "request_id", r.str("request_id"), "card_id", cardId, "redeemed", redeemed,
                "already_redeemed", already, "consumed", consumed, "replayed", false, "definitive", true, "reason", "",
                "available", true, "server_time", now());
    }

    Api.Fail cardRefusal(Api.Req r, String reason, String msg) {
        return new Api.Fail(10001, msg, obj("account", r.account.username, "request_id", r.str("request_id"),
                "definitive", true, "reason", reason, "server_time", now()));
    }

    Object redeemCard(Api.Req r) throws Api.Fail {
        JSONObject code = resetCodes.get(r.need("code"));
        if (code == null) throw cardRefusal(r, "CODE_INVALID", "兑换码不存在");
        if (code.get("account") == r.account) return result(r, code.getString("card_id"), true, true, false);
        if (code.get("account") != null) throw cardRefusal(r, "CODE_USED", "兑换码已被使用");
        JSONObject card = obj("id", String.valueOf(nextId++), "remaining", code.getIntValue("cards"),
                "expires_at", now() + CARD_TTL, "direct_seconds", code.getLongValue("direct_seconds"));
        usage(r.account).resetCards.add(card);
        code.put("account", r.account);
        code.put("card_id", card.getString("id"));
        return result(r, card.getString("id"), true, false, false);
    }

    Object useCard(Api.Req r) throws Api.Fail {
        Usage u = usage(r.account);
        String cardId = r.need("card_id"), mode = r.need("mode");
        JSONObject card = null;
        for (JSONObject c : cards(u)) if (c.getString("id").equals(cardId)) card = c;
        if (card == null) throw cardRefusal(r, "CARD_UNAVAILABLE", "重置卡不可用");
        if ("DIRECT_TIME".equals(mode)) {
            grantDirect(r.account, card.getLongValue("direct_seconds"));
        } else if ("NODE_BYTES".equals(mode)) {
            u.nodeDaily.clear();
            u.nodeMonthly.clear();
        } else {
            throw cardRefusal(r, "MODE_INVALID", "不支持的使用方式");
        }
        card.put("remaining", card.getIntValue("remaining") - 1);
        for (Session s : sessions.values()) if (s.account == r.account && s.mode.equals(mode) && live(s)) close(s, "RESET_CARD_USED");
        return result(r, cardId, false, false, true);
    }

    String issueResetCode(int cards, long directSeconds) {
        String code = Api.letters(12);
        resetCodes.put(code, obj("cards", cards, "direct_seconds", directSeconds));
        server.log("hotspot reset code %s: %d card(s) of %d s direct time", code, cards, directSeconds);
        return code;
    }
}
