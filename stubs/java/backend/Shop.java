/*
 * Registers goods, order, payment and refund handlers with the server and keeps goods, orders,
 * quotes and a refund counter in memory. An order starts CREATED, and a lookup through find()
 * closes it once more than 1800 seconds pass unpaid; payable() only records the pay type, and
 * markPaid moves the order to PAID, adds the plan's days to the account and sets VIP for a VIP
 * plan. A coupon code takes 10% off with half-up rounding, so the 30.00 plan costs 27.00; it is
 * refused for plan 3, for one's own code, or for a user whose registerType is not "1". A refund
 * quote pays the unused whole days pro rata, rounded down, so 78.00 for 90 days with 45 days left
 * gives 39.00. A quote holds for 600 seconds, and only while the order state, expiry and lock time
 * match its basis. Applying moves the order to REFUNDING; cancelling or declining returns it to
 * PAID, and approval marks it REFUNDED and takes the refunded days off the account.
 */
package backend;

import static backend.Api.fail;
import static backend.Api.obj;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop of the backend stand-in (see BackendServer): goods, coupon codes (another user's invite
 * code), orders, refund quotes and applications. It is a billing stand-in: payment/create answers
 * the pay parameters and the order stays unpaid; only BackendServer.markPaid, a test's own call,
 * marks one paid.
 */
final class Shop {
    static final long PAY_WINDOW = 1800, QUOTE_TTL = 600;
    static final BigDecimal CODE_DISCOUNT = new BigDecimal("0.90");

    static final class Good {
        final int id, vip, days;
        final String name;
        final BigDecimal price;
        final boolean allowCode;

        Good(int id, String name, String price, int vip, int days, boolean allowCode) {
            this.id = id;
            this.name = name;
            this.price = new BigDecimal(price);
            this.vip = vip;
            this.days = days;
            this.allowCode = allowCode;
        }
    }

    static final class Order {
        int id, refundDays;
        String tradeNo, code, type = "", state = "CREATED", transactionId = "";
        Accounts.Account account;
        Good good;
        BigDecimal amount, refunded = BigDecimal.ZERO;
        long created, updated, paidAt;
        JSONObject refund, progress;
    }

    static final class Quote {
        String id, tradeNo, basis;
        int days;
        BigDecimal amount;
        long expires;
    }

    final BackendServer server;
    final List<Good> goods = List.of(
            new Good(1, "VIP 月卡", "30.00", 1, 30, true),
            new Good(2, "VIP 季卡", "78.00", 1, 90, true),
            new Good(3, "VIP 年卡", "268.00", 1, 365, false),
            new Good(4, "普通月卡", "15.00", 0, 30, true));
    final List<Order> orders = new ArrayList<>();
    final Map<String, Quote> quotes = new HashMap<>();
    int nextRefundId = 1;

    Shop(BackendServer server) {
        this.server = server;
        server.on("good/get", true, r -> {
            JSONArray list = new JSONArray();
            for (Good g : goods) list.add(good(g, g.price));
            return obj("list", list, "title", "会员套餐", "tips", "VIP 套餐可用全部线路，普通套餐可用免费线路。", "disabled_show", false);
        });
        server.on("good/query_code", false, r -> {
            Good g = good(r.num("id", 0));
            return good(g, price(r.account, g, r.str("code")));
        });
        server.on("order/create", false, this::create);
        server.on("order/list", false, r -> {
            JSONArray list = new JSONArray();
            for (int i = orders.size() - 1; i >= 0; i--) if (orders.get(i).account == r.account) list.add(json(orders.get(i)));
            return obj("list", list);
        });
        server.on("order/query", false, r -> {
            Order o = own(r);
            return obj("trade_no", o.tradeNo, "state", o.state, "amount", o.amount);
        });
        server.on("payment/create/wechat", false, this::wechat);
        server.on("payment/create/alipay", false, this::alipay);
        server.on("order/refund_amount", false, this::quote);
        server.on("payment/refund", false, this::refund);
        server.on("payment/refund_cancel", false, this::cancelRefund);
    }

    static JSONObject good(Good g, BigDecimal price) {
        return obj("id", g.id, "name", g.name, "price", price, "vip", g.vip);
    }

    Good good(long id) throws Api.Fail {
        for (Good g : goods) if (g.id == id) return g;
        throw fail("套餐不存在");
    }

    BigDecimal price(Accounts.Account a, Good g, String code) throws Api.Fail {
        if (code == null || code.isEmpty()) return g.price;
        if (!g.allowCode) throw fail("此套餐不允许使用优惠码");
        Accounts.Account owner = server.accounts.inviteCodes.get(code);
        if (owner == null || server.accounts.find(owner.username) != owner) throw fail("优惠码不存在");
        if (owner == a) throw fail("不能使用自己的优惠码");
        if (!"1".equals(a.registerType)) throw fail("当前仅限手机号注册的用户使用");
        return g.price.multiply(CODE_DISCOUNT).setScale(2, RoundingMode.HALF_UP);
    }

    Object create(Api.Req r) throws Api.Fail {
        Accounts.Account a = r.account;
        if (a.isDelete == 1) throw fail("账号注销中，无法购买");
        if (a.lockTime > 0) throw fail("剩余时间已锁定，请解锁后再购买");
        Good g = good(r.num("good_id", 0));
        Order o = new Order();
        o.amount = price(a, g, r.str("code"));
        o.id = orders.size() + 1;
        o.tradeNo = "GS" + Api.dateTime(server.now()).replaceAll("[^0-9]", "") + Api.digits(6);
        o.account = a;
        o.good = g;
        o.code = r.str("code") == null ? "" : r.str("code");
        o.created = o.updated = server.now();
        orders.add(o);
        server.log("order %s created: %s for %s (%s yuan)", o.tradeNo, g.name, a.username, o.amount);
        return obj("trade_no", o.tradeNo);
    }

    /** An unpaid order closes once its pay window has passed. */
    Order refresh(Order o) {
        if ("CREATED".equals(o.state) && server.now() > o.created + PAY_WINDOW) {
            o.state = "CLOSED";
            o.updated = server.now();
        }
        return o;
    }

    Order find(String tradeNo) {
        for (Order o : orders) if (o.tradeNo.equals(tradeNo)) return refresh(o);
        return null;
    }

    Order own(Api.Req r) throws Api.Fail {
        Order o = find(r.str("trade_no"));
        if (o == null || o.account != r.account) throw fail("订单不存在或不可操作");
        return o;
    }

    int canRefund(Order o) {
        if (!"PAID".equals(o.state) || o.account.lockTime > 0) return 0;
        return server.accounts.remaining(o.account) < 86400 ? 6 : 2;
    }

    JSONObject json(Order o) {
        Good g = o.good;
        return obj("id", o.id, "trade_no", o.tradeNo, "state", o.state, "amount", o.amount, "good_id", g.id,
                "good_name", g.name, "good_info", g.days + "天" + (g.vip == 1 ? " VIP" : ""), "good_number", 1,
                "good_price", g.price, "vip", g.vip, "type", o.type, "code", o.code, "created_time", o.created,
                "updated_time", o.updated, "success_time", o.paidAt,
                "expire_time", o.paidAt > 0 ? o.paidAt + g.days * 86400L : o.created + PAY_WINDOW,
                "user_id", o.account.id, "transaction_id", o.transactionId, "can_refund", canRefund(o),
                "refunded_amount", o.refunded, "refund", o.refund, "refund_progress", o.progress);
    }

    Order payable(Api.Req r, String type) throws Api.Fail {
        Order o = own(r);
        if (!"CREATED".equals(o.state)) throw fail("订单状态不可支付");
        o.type = type;
        o.updated = server.now();
        server.log("payment (%s) created for %s; the order stays unpaid until a test marks it paid", type, o.tradeNo);
        return o;
    }

    Object wechat(Api.Req r) throws Api.Fail {
        Order o = payable(r, "wechat");
        JSONObject pay = obj("appid", "wx_galsatro_standin", "partnerid", "1900000001", "prepayid", "wx" + Api.hex(14),
                "noncestr", Api.hex(8), "timestamp", String.valueOf(server.now()), "package", "Sign=WXPay");
        pay.put("sign", BackendServer.sign(pay));
        return pay;
    }

    Object alipay(Api.Req r) throws Api.Fail {
        Order o = payable(r, "alipay");
        String biz = obj("out_trade_no", o.tradeNo, "total_amount", o.amount.toPlainString(), "subject", o.good.name).toJSONString();
        String info = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8)
                + "&method=alipay.trade.app.pay&timestamp=" + server.now();
        return obj("order_info", info + "&sign=" + BackendServer.sign(Map.of("order_info", info)));
    }

    void markPaid(String tradeNo) {
        Order o = find(tradeNo);
        if (o == null || !"CREATED".equals(o.state)) throw new IllegalStateException("no unpaid order " + tradeNo);
        o.state = "PAID";
        o.paidAt = o.updated = server.now();
        o.transactionId = "T" + Api.hex(12);
        server.accounts.addSeconds(o.account, o.good.days * 86400L);
        if (o.good.vip == 1) o.account.vip = 1;
        server.log("order %s marked paid by a test", tradeNo);
    }

    /** The refund a paid order gets now: the unused whole days of its plan, pro rata. */
    Quote price(Order o) throws Api.Fail {
        if (!"PAID".equals(o.state)) throw fail("REFUNDING".equals(o.state) ? "订单已有申请或不处于可退款状态，请刷新订单" : "当前订单不是可退款订单");
        if (o.account.lockTime > 0) throw fail("您当前已锁定账号剩余时间，请在解锁后再打开本页面");
        Quote q = new Quote();
        q.tradeNo = o.tradeNo;
        q.basis = o.state + "/" + o.account.expire + "/" + o.account.lockTime;
        q.days = (int) Math.min(o.good.days, server.accounts.remaining(o.account) / 86400);
        if (q.days < 1) throw fail("可退款天数小于1天，不支持自动退款！");
        q.amount = o.amount.multiply(BigDecimal.valueOf(q.days)).divide(BigDecimal.valueOf(o.good.days), 2, RoundingMode.DOWN);
        if (q.amount.signum() <= 0) throw fail("可退金额太小，请联系客服处理");
        return q;
    }

    Object quote(Api.Req r) throws Api.Fail {
        Order o = own(r);
        Quote q = price(o);
        q.id = Api.hex(12);
        q.expires = server.now() + QUOTE_TTL;
        quotes.put(q.id, q);
        return obj("refund_amount", q.amount, "refund_days", q.days, "quote_id", q.id,
                "deduct_message", "退款成功后按现有规则扣除本订单套餐" + q.days + "天；冻结账号同步扣除冻结时长。",
                "message", "退款将原路退回付款账户", "need_outline", 0,
                "refund_destination", "wechat".equals(o.type) ? "微信支付原账户" : "支付宝原账户", "time_remaining", QUOTE_TTL);
    }

    static JSONObject progress(String state, String tips, String text, int canCancel) {
        return obj("refund_state", state, "tips", tips, "status_text", text, "can_cancel", canCancel);
    }

    Object refund(Api.Req r) throws Api.Fail {
        Order o = own(r);
        Quote now = price(o);
        String quoteId = r.str("quote_id");
        if (quoteId != null && !quoteId.isEmpty()) {
            // A quote holds while it is live and neither the order nor the plan time has changed.
            Quote q = quotes.remove(quoteId);
            if (q == null || !q.tradeNo.equals(o.tradeNo) || q.expires < server.now() || !q.basis.equals(now.basis)) {
                throw fail("退款金额或账号状态已更新，请重新查看金额后确认退款");
            }
            now = q;
        }
        String message = r.str("refund_message");
        o.refund = obj("id", nextRefundId++, "refund_no", "RF" + Api.digits(12), "trade_no", o.tradeNo, "amount", now.amount,
                "status", 2, "message", message == null ? "" : message, "refuse_message", "", "reject_reason", "",
                "created_time", server.now(), "updated_time", server.now());
        o.refundDays = now.days;
        o.state = "REFUNDING";
        o.updated = server.now();
        o.progress = progress("REVIEW", "退款申请已提交，等待审核", "退款审核中", 1);
        return obj("tips", "退款申请已提交，审核通过后金额将原路退回");
    }

    Object cancelRefund(Api.Req r) throws Api.Fail {
        Order o = own(r);
        if (!"REFUNDING".equals(o.state) || o.refund.getIntValue("status") != 2) throw fail("没有可处理的退款申请");
        settle(o, 3, "PAID", progress("CANCELLED", "", "已撤销，未出款、未扣时；可按订单中的可用入口重新申请。", 0));
        r.msg = "已撤销退款申请";
        return null;
    }

    void settle(Order o, int status, String state, JSONObject progress) {
        o.refund.put("status", status);
        o.refund.put("updated_time", server.now());
        o.state = state;
        o.progress = progress;
        o.updated = server.now();
    }

    void settleRefund(String tradeNo, boolean approve, String reason) {
        Order o = find(tradeNo);
        if (o == null || !"REFUNDING".equals(o.state)) throw new IllegalStateException("no refund under review for " + tradeNo);
        if (approve) {
            settle(o, 1, "REFUNDED", progress("SUCCEEDED", "", "退款成功，金额将退回原付款账户，请查看原支付账单。", 0));
            o.refunded = o.refund.getBigDecimal("amount");
            server.accounts.addSeconds(o.account, -o.refundDays * 86400L);
        } else {
            o.refund.put("refuse_message", reason == null ? "" : reason);
            settle(o, 4, "PAID", progress("DECLINED", "", "未通过，未出款、未扣时；可按订单中的可用入口重新申请。", 0));
        }
    }
}
