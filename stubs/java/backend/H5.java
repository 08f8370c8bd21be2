package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * The H5 pages of the backend stand-in (see BackendServer) that WebActivity opens: plain HTML. The
 * static pages under page/ are open; the account pages need the login (the Access-Token header
 * or the cookie /h5/authorize sets) and show that account's own data.
 */
final class H5 {
    static final Map<String, String> PAGES = Map.ofEntries(
            Map.entry("page/tou1", "用户服务协议|使用本服务即表示同意遵守服务条款与当地法律法规。"),
            Map.entry("page/privacy_policy3", "隐私政策|我们仅收集提供服务所需的账号与设备信息，不出售个人信息。"),
            Map.entry("page/user_agreement", "用户协议|账号仅限本人使用，请妥善保管密码。"),
            Map.entry("page/about", "关于我们|galsatro 提供网络加速与热点共享服务。"),
            Map.entry("page/line", "线路说明|免费线路供所有用户使用；VIP 线路需有效的 VIP 套餐。"),
            Map.entry("page/vip", "会员说明|VIP 套餐可使用全部线路，每月流量额度更高。"),
            Map.entry("page/good_type_info", "套餐说明|套餐时长自付款成功起计算，续费时在剩余时间上叠加。"),
            Map.entry("page/refund_abount", "退款规则|已付款订单可按未使用的整天数申请退款，审核通过后原路退回。"),
            Map.entry("page/delete_agreement", "注销协议|注销申请提交后 15 天内可撤销，期满后账号及剩余时间将被清除。"),
            Map.entry("page/share", "邀请规则|好友使用你的邀请码后，双方各得 " + Accounts.INVITE_DAYS + " 天。"),
            Map.entry("page/hotspot_share_rules", "热点分享规则|好友兑换分享码并首次成功开启热点后，双方各得共享流量与直连时间。"),
            Map.entry("page/mobile_hotspot_help", "移动热点帮助|开启热点后，其他手机连接该 Wi-Fi 并按提示设置代理即可上网。"),
            Map.entry("page/verification_code_reg_phone", "收不到注册验证码？|请确认手机号正确并稍候重试，或使用普通注册。"),
            Map.entry("page/verification_code_pass_phone", "收不到找回密码验证码？|请确认手机号为已注册账号并稍候重试。"));

    private H5() {
    }

    static String esc(Object text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /** The static page, or null when the path is none. */
    static String open(String path) {
        String entry = PAGES.get(path);
        if (entry == null) return null;
        String[] parts = entry.split("\\|", 2);
        return page(parts[0], "<p>" + esc(parts[1]) + "</p>");
    }

    /** The account page, or null when the path is none. */
    static String account(BackendServer server, String path, Accounts.Account a) {
        StringBuilder body = new StringBuilder("<p>账号：" + esc(a.username) + "</p>");
        switch (path) {
            case "account/password":
                body.append("<p>请在应用「更多设置 → 修改密码」中修改密码。最近登录：</p><ul>");
                for (JSONObject login : a.logins) {
                    body.append("<li>").append(esc(Api.dateTime(login.getLongValue("time")))).append(" ")
                            .append(esc(login.get("device_system"))).append("</li>");
                }
                return page("账号密码", body.append("</ul>").toString());
            case "account/delete":
                body.append(a.isDelete == 1 ? "<p>注销申请中，" + esc(Api.dateTime(a.deleteAt)) + " 前可撤销。</p>" : "<p>账号正常。</p>");
                return page("账号注销", body.toString());
            case "account/lock":
                body.append(a.lockTime > 0 ? "<p>剩余时间已于 " + esc(Api.dateTime(a.lockTime)) + " 锁定，保留 "
                        + a.lockSaved / 86400 + " 天。</p>" : "<p>剩余时间未锁定。</p>")
                        .append("<p>已锁定 ").append(a.lockCount).append(" / ").append(Accounts.MAX_LOCKS).append(" 次。</p>");
                return page("锁定时间", body.toString());
            case "notice/list":
                for (int i = server.catalog.notices.size() - 1; i >= 0; i--) {
                    JSONObject n = server.catalog.notices.get(i);
                    body.append("<h2>").append(esc(n.get("title"))).append("</h2><p>").append(esc(n.get("content"))).append("</p>");
                }
                return page("公告", body.toString());
            case "order/list":
                body.append("<ul>");
                for (Shop.Order o : server.shop.orders) {
                    if (o.account != a) continue;
                    server.shop.refresh(o);
                    body.append("<li>").append(esc(o.tradeNo)).append(" ").append(esc(o.good.name)).append(" ")
                            .append(o.amount).append(" 元 ").append(esc(o.state)).append("</li>");
                }
                return page("我的订单", body.append("</ul>").toString());
            case "page/kf":
                return page("在线客服", body.append("<p>请描述你遇到的问题，客服将尽快回复。</p>").toString());
            case "traffic/log":
                JSONObject overview = server.quotas.overview(a);
                body.append("<p>").append(esc(overview.get("month"))).append(" 已用 ").append(esc(overview.get("used_bytes")))
                        .append(" / ").append(esc(overview.get("limit_bytes"))).append(" 字节</p>");
                return page("流量记录", body.toString());
            case "user/share":
                body.append("<p>邀请码：").append(esc(a.inviteCode == null ? "未创建" : a.inviteCode)).append("，已邀请 ")
                        .append(a.shareRecords.size()).append(" 人。</p>");
                return page("邀请好友", body.toString());
            default:
                return null;
        }
    }
}
