/*
 * Drives the session screens end to end under Robolectric against a BackendServer that is started
 * for each test and stopped after it. Each test builds activities through open, types into fields
 * and clicks buttons. It then polls with JobTestSupport.waitUntil for the next started activity, a
 * dialog, a toast or an SMS code the backend holds, instead of asserting once. Two kinds of state
 * are shared between the steps: the static APPV1Client.token, which setUp clears, and the default
 * shared preferences that hold consent, token and username. Every built controller is kept in
 * opened so tearDown can destroy it.
 */
package com.galsatro.app.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galsatro.app.APPV1Client;
import com.galsatro.app.JobTestSupport;
import com.galsatro.app.R;
import com.galsatro.app.data.AuthData;
import com.galsatro.app.ui.BootstrapActivity;
import com.galsatro.app.ui.ChangePasswordActivity;
import com.galsatro.app.ui.MainActivity;
import com.galsatro.app.ui.MoreSettingActivity;
import com.galsatro.app.ui.WebActivity;
import com.galsatro.app.ui.forgetpwd.ForgetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import unnamed.ApiUrls;
import unnamed.SessionPrefs;

/** Consent, silent re-login, login, register, reset, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Serves both as the account username and as the key under which the backend keeps SMS codes
     * for smsCode.
     */
    private static final String PHONE = "13800000001";
    private BackendServer backend;
    private android.app.Application app;
    /**
     * Only activities built through open land here; activities the app starts itself are seen only
     * as Intents and are never built unless a test passes that Intent back to open.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Started per test and stopped in tearDown, after the activities are destroyed.
        backend = JobTestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // The token is static, so without this a token set in an earlier test in the same JVM
        // would still be present here.
        APPV1Client.token = "";
    }

    @After
    public void tearDown() {
        opened.forEach(ActivityController::destroy);
        backend.stop();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Robolectric's setup runs create, start, resume and visible, so the returned activity is
        // resumed and its views can be found and clicked at once.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The next activity the app starts of this class (others started on the way are passed over). */
    private Intent started(Class<?> type) {
        // The lambda cannot assign a local, so the match is carried out through this holder.
        AtomicReference<Intent> found = new AtomicReference<>();
        JobTestSupport.waitUntil(type.getSimpleName() + " started", () -> {
            // Each poll drains every queued start. Intents of other classes are consumed and
            // dropped, and if several of this class are queued at once, the last one is kept.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static Dialog dialog(String text) {
        JobTestSupport.waitUntil("dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing and has a view with R.id.message counts; the
            // text needs only to contain the wanted words.
            TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.message);
            return message != null && message.getText().toString().contains(text);
        });
        // The latest dialog is looked up again, so it is the matched one unless another dialog
        // opened in between.
        return ShadowDialog.getLatestDialog();
    }

    private static void toast(String text) {
        // Only the latest toast is compared, and exactly, so a matching toast followed by any
        // other toast never satisfies the wait.
        JobTestSupport.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String smsCode(String channel) {
        // The result stays null until the backend holds a code for this phone and channel, so it
        // must be called after the send button is clicked.
        JobTestSupport.waitUntil("SMS " + channel, () -> backend.smsCode(PHONE, channel) != null);
        return backend.smsCode(PHONE, channel);
    }

    /** LoginActivity opened with the extras a register screen passes logs in and opens Main. */
    private void autoLogin(Intent login, String username) {
        // Precondition: the register screen must have set this extra; a plain LoginActivity Intent
        // fails here before anything is opened.
        assertTrue(login.getBooleanExtra("autoLogin", false));
        open(LoginActivity.class, login);
        started(MainActivity.class);
        assertEquals(username, prefs().getString("username", null));
        // A non-empty token shows the login actually stored one, since setUp left it empty.
        assertFalse(APPV1Client.token.isEmpty());
    }

    @Test
    public void consentAgreeRoutesToLoginDeclineFinishes() {
        BootstrapActivity declined = open(BootstrapActivity.class);
        // The consent dialog is already up after setup. Declining finishes the activity and leaves
        // the flag unset, which is why the next open shows the dialog again.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(prefs().getBoolean("consent_agreement", false));

        open(BootstrapActivity.class);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        assertEquals(ApiUrls.h5Url("page/tou1"), started(WebActivity.class).getStringExtra("url"));
        // WebActivity was only recorded as an Intent and never built, so the latest dialog is
        // still the consent one.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(prefs().getBoolean("consent_agreement", false));
        started(LoginActivity.class);
    }

    @Test
    public void silentReloginWithCachedCredentials() {
        backend.createAccount(PHONE, "secret1");
        // With consent already stored, BootstrapActivity skips the dialog and goes straight to the
        // cached-credential path.
        prefs().edit().putBoolean("consent_agreement", true).apply();
        // A wrong cached password makes the silent login fail, so the app falls back to
        // LoginActivity instead of Main.
        SessionPrefs.cacheCredentials(app, PHONE, "wrong1");
        open(BootstrapActivity.class);
        started(LoginActivity.class);

        SessionPrefs.cacheCredentials(app, PHONE, "secret1");
        open(BootstrapActivity.class);
        // After the correct credentials are cached, a fresh BootstrapActivity reaches Main, and
        // the token is kept both in the static field and in prefs.
        started(MainActivity.class);
        assertEquals(APPV1Client.token, prefs().getString("token", null));
        assertFalse(APPV1Client.token.isEmpty());
    }

    @Test
    public void loginAndWrongPasswordDialog() {
        backend.createAccount(PHONE, "secret1");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.etUsername, PHONE);
        type(login, R.id.etPassword, "wrong1");
        ((CheckBox) login.findViewById(R.id.cbLoginAgree)).setChecked(true);
        login.findViewById(R.id.btnLogin).performClick();
        // Dismissing the dialog keeps it from being taken for a later one; the same activity, with
        // the username still typed, is then reused.
        dialog("密码不正确，请重新输入，或选择「找回密码」。").dismiss();

        type(login, R.id.etPassword, "secret1");
        login.findViewById(R.id.btnLogin).performClick();
        started(MainActivity.class);
        // A successful login caches the credentials that silentReloginWithCachedCredentials relies
        // on.
        assertEquals(PHONE, SessionPrefs.getCachedCredentials(app).getUsername());
        assertEquals(APPV1Client.token, prefs().getString("token", null));
        assertFalse(APPV1Client.token.isEmpty());
    }

    @Test
    public void registerBySmsThenAutoLogin() {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.etUsername, PHONE);
        register.findViewById(R.id.btnSendSmsCode).performClick();
        type(register, R.id.etCaptcha, smsCode("user_register"));
        ((CheckBox) register.findViewById(R.id.cbLoginAgree)).setChecked(true);
        register.findViewById(R.id.btnNext).performClick();

        // The Intent the app started is passed to open, so whatever extras RegisterActivity put on
        // it reach SetPasswordActivity as a real start would deliver them.
        SetPasswordActivity setPassword = open(SetPasswordActivity.class, started(SetPasswordActivity.class));
        type(setPassword, R.id.etPassword, "secret1");
        setPassword.findViewById(R.id.btnRegister).performClick();
        autoLogin(started(LoginActivity.class), PHONE);
    }

    @Test
    public void quickRegisterEntryFollowsSwitch() {
        backend.setSwitch("allow_normal_register", 0);
        RegisterActivity hidden = open(RegisterActivity.class);
        // Visibility is polled rather than read once right after setup.
        JobTestSupport.waitUntil("entry hidden",
                () -> hidden.findViewById(R.id.normalRegisterBtnll).getVisibility() == View.GONE);

        backend.setSwitch("allow_normal_register", 1);
        // A new RegisterActivity is opened after the switch changes; the earlier one is left as it
        // is.
        RegisterActivity register = open(RegisterActivity.class);
        JobTestSupport.waitUntil("entry shown",
                () -> register.findViewById(R.id.normalRegisterBtnll).getVisibility() == View.VISIBLE);
        register.findViewById(R.id.btnNormalRegister).performClick();
        NormalRegisterActivity normal = open(NormalRegisterActivity.class, started(NormalRegisterActivity.class));
        type(normal, R.id.etUsername, "quick_user");
        type(normal, R.id.etPassword, "secret1");
        type(normal, R.id.etRePassword, "secret1");
        ((CheckBox) normal.findViewById(R.id.cbLoginAgree)).setChecked(true);
        normal.findViewById(R.id.btnRegister).performClick();
        autoLogin(started(LoginActivity.class), "quick_user");
    }

    @Test
    public void resetForgottenPassword() {
        backend.createAccount(PHONE, "secret1");
        ForgetActivity forget = open(ForgetActivity.class);
        type(forget, R.id.etUsername, PHONE);
        forget.findViewById(R.id.btnSendSmsCode).performClick();
        type(forget, R.id.etCaptcha, smsCode("forget_password"));
        type(forget, R.id.etPassword, "secret2");
        forget.findViewById(R.id.btnNext).performClick();
        // The message must match the latest toast exactly, and the screen must have finished.
        toast("密码已重置，请使用新密码登录。");
        assertTrue(forget.isFinishing());
        // JobTestSupport.auth returns AuthData on success and, as below, a code-and-message string
        // on failure.
        assertTrue(JobTestSupport.auth(PHONE, "secret2") instanceof AuthData);
    }

    @Test
    public void changePasswordLogsOutAndOldPasswordRefused() {
        JobTestSupport.signIn(app, backend, PHONE, "secret1");
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.et_old_password, "secret1");
        type(change, R.id.et_new_password, "secret2");
        change.findViewById(R.id.btn_change_password).performClick();
        // In this dialog the negative button is the one that goes on to the login screen.
        dialog("密码修改成功，请重新登录").findViewById(R.id.negative_button).performClick();

        Intent login = started(LoginActivity.class);
        // Masking tests only the CLEAR_TASK bit, so other flags on the Intent do not matter; the
        // login screen replaces the signed-in task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(prefs().getString("token", null));
        // The old password is refused by the backend with code 10001 and its message.
        assertEquals("10001 密码错误", JobTestSupport.auth(PHONE, "secret1"));
        assertTrue(JobTestSupport.auth(PHONE, "secret2") instanceof AuthData);
    }

    @Test
    public void logOutClearsSession() {
        JobTestSupport.signIn(app, backend, PHONE, "secret1");
        MoreSettingActivity more = open(MoreSettingActivity.class);
        more.findViewById(R.id.item_account_logout).performClick();
        // The negative button of the confirmation dialog is the one that carries out the log out.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button).performClick();

        Intent login = started(LoginActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(prefs().getString("token", null));
        assertEquals("", APPV1Client.token);
        // Clearing the cached credentials as well keeps BootstrapActivity from silently logging
        // back in.
        assertFalse(SessionPrefs.hasCachedCredentials(app));
    }
}
