/*
 * Maps Chinese server messages to user-facing Chinese prompts, with one static method for each
 * flow: coupon, login, refund, phone registration, SMS, verification code and password change.
 * Every method returns null for null input and returns the input unchanged when no known text
 * matches. Matching is exact string equality, so any difference in punctuation or whitespace from
 * the server falls through to the original text. The refund translator first tries a regex for the
 * day-deduction notice, then maps other known texts to an integer code and each code to a prompt.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 将服务端返回的 message 转为用户友好的提示文案；message 为 null 时返回 null，未覆盖的保持原文。 */
public abstract class MessageTranslator {

    /**
     * Matches only the whole refund-deduction notice; group 1 captures the digit run giving the
     * day count, so a notice with 30 in it yields group(1) = "30".
     */
    public static final Pattern refundDaysPattern = Pattern.compile("退款成功后按现有规则扣除本订单套餐([0-9]+)天；冻结账号同步扣除冻结时长。");

    /** 将优惠码相关 message 翻译为用户友好的提示。 */
    public static String translateCouponMessage(String message) {
        // Needed before the switch, because a switch on a null String throws NullPointerException.
        if (message == null) return null;
        // Only exact texts are translated, so a server text that changes even slightly falls
        // through to default.
        return switch (message) {
            case "此套餐不允许使用优惠码" -> "此套餐不支持使用优惠码。";
            case "优惠码不存在" -> "未找到该优惠码，请检查后重新输入。";
            case "当前仅限手机号注册的用户使用" -> "优惠码仅限使用手机号注册的账号。";
            case "单个优惠码使用次数超过限制" -> "此优惠码的使用次数已用完，请更换其他优惠码。";
            case "套餐不存在" -> "未找到该套餐，请返回充值页重新选择。";
            case "不能使用自己的优惠码" -> "不能使用自己的优惠码，请更换其他优惠码。";
            case "优惠信息暂无法确认，请稍后重试" -> "暂时查不到优惠信息，请稍后重试。";
            case "优惠配置暂不可用，请稍后重试" -> "暂时无法使用优惠码，请稍后重试。";
            default -> message;
        };
    }

    /** 将登录相关 message 翻译为登录页可直接展示的提示。 */
    public static String translateLoginMessage(String message) {
        if (message == null) return null;
        return switch (message) {
            case "用户名不存在" -> "未找到该账号，请检查账号，或先注册。";
            case "密码错误" -> "密码不正确，请重新输入，或选择「找回密码」。";
            case "请下载最新版本使用，官网：app.example" -> "请前往官网 app.example 下载最新版后重试。";
            case "TOKEN生成失败" -> "暂时无法完成登录，请稍后重试。";
            default -> message;
        };
    }

    /** 将退款相关 message 翻译为用户可直接展示的提示。 */
    public static String translateRefundMessage(String message) {
        if (message == null) return null;
        Matcher m = refundDaysPattern.matcher(message);
        // matches() requires the entire message to fit the pattern, so extra leading or trailing
        // text falls through to the code mapping below; the captured day count is copied unchanged
        // into the prompt.
        if (m.matches()) {
            return "退款成功后，将扣除本订单的全部套餐时间，共" + m.group(1) + "天；已锁定的剩余时间也会相应扣除。";
        }
        // This is the first step of a two-step lookup: each known message gets a code from 0 to
        // 21, and unknown text gets -1.
        int code = switch (message) {
            case "不存在可退款订单" -> 0;
            case "付款超过1年的订单需要联系客服处理！" -> 1;
            case "可退金额太小，请联系客服处理" -> 2;
            case "当前订单不是可退款订单" -> 3;
            case "订单数据异常！找不到已支付订单！" -> 4;
            case "未通过，未出款、未扣时；可按订单中的可用入口重新申请。" -> 5;
            case "订单暂时无法读取" -> 6;
            case "没有可处理的退款申请" -> 7;
            case "订单已有申请或不处于可退款状态，请刷新订单" -> 8;
            case "订单不存在或不可操作" -> 9;
            case "退款已提交支付渠道，不能撤销或拒绝，请查看退款进度" -> 10;
            case "退款次数超过限制，请选择申请退款！" -> 11;
            case "您在其他版本的APP中存在更晚的订单，因此无法退款！" -> 12;
            case "订单付款时间异常，请联系客服处理！" -> 13;
            case "退款金额必须大于0且不超过尚未退款的实付金额" -> 14;
            case "退款成功，金额将退回原付款账户，请查看原支付账单。" -> 15;
            case "可退款天数小于1天，不支持自动退款！" -> 16;
            case "您当前已锁定账号剩余时间，请在解锁后再打开本页面" -> 17;
            case "套餐记录不完整，请联系客服核实，不能自动退款" -> 18;
            case "已撤销，未出款、未扣时；可按订单中的可用入口重新申请。" -> 19;
            case "退款进度暂时无法读取，请稍后重试" -> 20;
            case "退款金额或账号状态已更新，请重新查看金额后确认退款" -> 21;
            default -> -1;
        };
        // Code -1 reaches default and returns the original message, so untranslated texts still
        // reach the user.
        return switch (code) {
            case 0 -> "暂无符合退款条件的订单。";
            case 1 -> "这笔订单付款已超过1年，请联系客服申请退款。";
            case 2 -> "可退款金额过低，暂时无法自动退款，请联系客服。";
            case 3 -> "这笔订单暂不支持退款，请查看退款规则。";
            case 4 -> "未找到已付款的订单，请刷新订单列表后重试。";
            case 5 -> "退款申请未通过，尚未退款，也未扣除套餐时间。是否可重新申请，请以订单页面为准。";
            case 6 -> "暂时无法加载订单，请稍后重试。";
            case 7 -> "没有可撤销的退款申请，请刷新订单查看。";
            case 8 -> "订单状态已变化，请刷新订单，查看退款进度或是否还能申请退款。";
            case 9 -> "未找到可操作的订单，请刷新订单列表后重试。";
            case 10 -> "退款已进入处理流程，暂时无法撤销，请查看退款进度。";
            case 11 -> "自动退款次数已达上限";
            case 12 -> "你在其他版本的应用中还有更新的订单，请先处理最新订单的退款。";
            case 13 -> "暂时无法核对这笔订单的付款时间，请联系客服。";
            case 14 -> "退款金额有误，请刷新订单后重新申请。";
            case 15 -> "退款已成功处理，请到原付款账户查看到账情况。";
            case 16 -> "可退款天数不足1天，无法自动退款。";
            case 17 -> "剩余时间已锁定，请先到「我的 → 锁定时间」解锁，再申请退款。";
            case 18 -> "暂时无法自动退款，请联系客服核实套餐信息。";
            case 19 -> "退款申请已撤销，尚未退款，也未扣除套餐时间。是否可重新申请，请以订单页面为准。";
            case 20 -> "暂时查不到退款进度，请稍后刷新订单。";
            case 21 -> "退款信息已变化，请重新查看金额，再确认退款。";
            default -> message;
        };
    }

    /** 手机号注册校验原文 → 用户可读文案；未覆盖的保持原文。 */
    public static String translatePhoneMessage(String message) {
        if (message == null) return null;
        return switch (message) {
            case "当前只支持11位长度的手机号码" -> "请输入11位手机号。";
            case "此手机号已经注册，无法再次注册" -> "该手机号已注册，请直接登录；忘记密码可选择「找回密码」。";
            case "暂不支持该手机号段进行注册。" -> "暂不支持这个号段，请使用其他手机号注册。";
            default -> message;
        };
    }

    /** 将手机号长度校验及未注册提示原文翻译为展示文案。 */
    public static String translateSmsMessage(String message) {
        if (message == null) return null;
        // The same length-check text is also handled in translatePhoneMessage with the same
        // prompt, so changing one method does not change the other.
        if (message.equals("当前只支持11位长度的手机号码")) return "请输入11位手机号。";
        if (message.equals("此手机号不是已注册会员，不能使用此功能")) return "该手机号尚未注册，请检查号码，或返回登录页注册。";
        return message;
    }

    /** 验证码错误原为长文案，收敛为一句可执行的短提示。 */
    public static String translateCodeMessage(String message) {
        if (message == null) return null;
        if (message.equals("验证码错误！如收不到验证码请使用“普通注册”")) {
            return "验证码不正确或已失效，请重新获取。收不到验证码时，可尝试「普通注册」。";
        }
        return message;
    }

    /** 将改密类中文 message 翻译为用户友好的短提示。 */
    public static String translatePasswordMessage(String message) {
        if (message == null) return null;
        return switch (message) {
            // Matches only this exact short text with its full-width exclamation mark; the longer
            // code-error text handled by translateCodeMessage does not match here.
            case "验证码错误！" -> "验证码不正确或已失效，请重新获取。";
            case "修改失败，可能是账号不存在，或者密码与之前一样！" -> "密码未修改，请确认账号无误，并尝试设置不同于原密码的新密码。";
            case "此用户不存在！" -> "未找到该账号，请检查注册手机号。";
            default -> message;
        };
    }
}
