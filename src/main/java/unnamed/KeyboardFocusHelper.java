/*
 * Links a set of input fields so the soft keyboard hides only when focus has left all of them, and
 * opens the keyboard on the first field shortly after binding.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.internal.ViewUtils;

public abstract class KeyboardFocusHelper {
    public static void bindFocusKeyboard(EditText... editTexts) {
        if (editTexts.length == 0) {
            return;
        }

        // One shared listener checks every field on each focus change, so moving focus between the
        // bound fields keeps the keyboard open.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            // 判断是否所有输入框都失去焦点
            boolean allUnfocused = true;
            for (EditText editText : editTexts) {
                if (editText.hasFocus()) {
                    allUnfocused = false;
                    break;
                }
            }

            if (allUnfocused) {
                ViewUtils.hideKeyboard(v, false);
            }
        };

        for (EditText editText : editTexts) {
            // Replaces any focus listener already set on these fields.
            editText.setOnFocusChangeListener(focusListener);
        }

        View first = editTexts[0];
        // An empty call returned earlier, so index 0 exists; focus and the keyboard are requested
        // 100 ms later.
        first.postDelayed(() -> ViewUtils.requestFocusAndShowKeyboard(first, false), 100);
    }
}
