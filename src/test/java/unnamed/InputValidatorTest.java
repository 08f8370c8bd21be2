/*
 * Checks the InputValidator rules used by the login, register, reset and change-password forms.
 * Each check returns null when the input passes and a message when it does not, and each form
 * check returns the message of the first rule that fails. hasError turns a non-null message into a
 * toast and returns true, so a caller can stop on it. Robolectric is needed only for the Activity
 * and toast shadow that hasError uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The form rules of login, register, password reset and change, and how a failure is reported. */
@RunWith(RobolectricTestRunner.class)
public class InputValidatorTest {

    @Test
    public void phoneMustBeElevenDigits() {
        // The bounds are exact: one digit fewer or one more fails, as does a letter in the last
        // place. Null gives a message rather than an exception.
        assertNull(InputValidator.checkPhone("13800138000"));
        assertNotNull(InputValidator.checkPhone(""));
        assertNotNull(InputValidator.checkPhone(null));
        assertNotNull(InputValidator.checkPhone("1380013800"));
        assertNotNull(InputValidator.checkPhone("138001380001"));
        assertNotNull(InputValidator.checkPhone("1380013800a"));
    }

    @Test
    public void passwordLengthIsBounded() {
        assertNull(InputValidator.validatePassword("abc123"));
        // Together with the failing cases below, this fixes the range at 6 to 20 characters
        // inclusive: "abc12" (5) and the 21-character string fail, while 6 and 20 pass.
        assertNull(InputValidator.validatePassword("a1234567890123456789"));
        assertNotNull(InputValidator.validatePassword(""));
        assertNotNull(InputValidator.validatePassword("abc12"));
        assertNotNull(InputValidator.validatePassword("a12345678901234567890"));
    }

    @Test
    public void formsReportTheirFirstProblem() {
        // Register by SMS: phone, then code, then agreement.
        assertNull(InputValidator.validatePhoneAndCaptcha("13800138000", "1234", true));
        // With a bad phone, an empty code and no agreement all at once, the result equals
        // checkPhone's own message, so the phone rule is checked first.
        assertEquals(InputValidator.checkPhone("1"), InputValidator.validatePhoneAndCaptcha("1", "", false));
        assertNotNull(InputValidator.validatePhoneAndCaptcha("13800138000", "", true));
        assertNotNull(InputValidator.validatePhoneAndCaptcha("13800138000", "1234", false));

        // Reset: phone, code and a valid new password.
        assertNull(InputValidator.checkResetForm("13800138000", "1234", "secret1"));
        // "123" has 3 characters, under the 6-character minimum.
        assertNotNull(InputValidator.checkResetForm("13800138000", "1234", "123"));

        // Login checks presence only, so an old short password can still sign in.
        assertNull(InputValidator.loginRules("user", "123", true));
        assertNotNull(InputValidator.loginRules("", "123456", true));
        assertNotNull(InputValidator.loginRules("user", "", true));
        assertNotNull(InputValidator.loginRules("user", "123456", false));

        // Quick register: both passwords must match.
        assertNull(InputValidator.registerRules("user", "secret1", "secret1", true));
        assertNotNull(InputValidator.registerRules("user", "secret1", "secret2", true));
        assertNotNull(InputValidator.registerRules("user", "secret1", "secret1", false));

        // Change password: both fields, and the new one must be valid.
        assertNull(InputValidator.validatePasswordChange("old", "secret1"));
        assertNotNull(InputValidator.validatePasswordChange("", "secret1"));
        // "old" passes because only the new password is length-checked, and "12" is too short.
        assertNotNull(InputValidator.validatePasswordChange("old", "12"));
    }

    @Test
    public void hasErrorShowsTheMessageAndStopsTheCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Null means no error: hasError returns false and shows no toast.
        assertFalse(InputValidator.hasError(activity, null));
        assertEquals(0, ShadowToast.shownToastCount());

        String error = InputValidator.checkPhone("123");
        assertTrue(InputValidator.hasError(activity, error));
        // The toast carries the exact message the check returned.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}
