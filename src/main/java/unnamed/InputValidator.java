package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Checks of the login, register, reset and change-password forms. Each check returns the first
 * problem as a message, or null when the input is acceptable; hasError shows that message and
 * tells the caller whether to stop.
 */
public abstract class InputValidator {
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 20;

    /** A phone number is exactly eleven digits (NetworkUtils.phonePattern). */
    public static String checkPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return "请输入手机号";
        if (!NetworkUtils.phonePattern.matcher(phone).matches()) return "请输入完整的11位手机号";
        return null;
    }

    public static String checkCaptcha(String captcha) {
        return TextUtils.isEmpty(captcha) ? "请输入验证码" : null;
    }

    public static String validatePassword(String password) {
        if (TextUtils.isEmpty(password)) return "请输入密码";
        if (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH) {
            return "密码长度需为" + PASSWORD_MIN_LENGTH + "-" + PASSWORD_MAX_LENGTH + "位";
        }
        return null;
    }

    public static String checkAgreement(boolean agreed) {
        return agreed ? null : "请先阅读并同意用户协议和隐私政策";
    }

    public static String checkResetForm(String phone, String captcha, String password) {
        return firstError(checkPhone(phone), checkCaptcha(captcha), validatePassword(password));
    }

    public static String validatePhoneAndCaptcha(String phone, String captcha, boolean agreed) {
        return firstError(checkPhone(phone), checkCaptcha(captcha), checkAgreement(agreed));
    }

    /** A login name may be a phone number or an account name, so only its presence is checked. */
    public static String loginRules(String username, String password, boolean agreed) {
        if (TextUtils.isEmpty(username)) return "请输入账号";
        if (TextUtils.isEmpty(password)) return "请输入密码";
        return checkAgreement(agreed);
    }

    public static String registerRules(String username, String password, String passwordAgain, boolean agreed) {
        if (TextUtils.isEmpty(username)) return "请输入账号";
        String error = validatePassword(password);
        if (error != null) return error;
        if (!password.equals(passwordAgain)) return "两次输入的密码不一致";
        return checkAgreement(agreed);
    }

    public static String validatePasswordChange(String oldPassword, String newPassword) {
        if (TextUtils.isEmpty(oldPassword)) return "请输入原密码";
        if (TextUtils.isEmpty(newPassword)) return "请输入新密码";
        return validatePassword(newPassword);
    }

    /** Shows the error, if any, as a toast. True means there was one and the caller stops. */
    public static boolean hasError(Activity activity, String error) {
        if (error == null) return false;
        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
        return true;
    }

    private static String firstError(String... errors) {
        for (String error : errors) {
            if (error != null) return error;
        }
        return null;
    }
}
