/*
 * Paint subclass that can set a Porter-Duff transfer mode at construction and clamps alpha to
 * 0..255 on every Android version. The override of setTextLocales ignores locale changes.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import com.airbnb.lottie.utils.MiscUtils;

public class XfermodePaint extends Paint {
    public XfermodePaint() {
    }

    public XfermodePaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }

    public XfermodePaint(int flags) {
        super(flags);
    }

    public XfermodePaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }

    @Override
    public void setAlpha(int alpha) {
        // Below API 30, alpha is applied by rebuilding the color: the clamped alpha goes into the
        // top byte and the RGB bits are kept, so alpha 300 on 0x00FF0000 gives 0xFFFF0000.
        if (Build.VERSION.SDK_INT < 30) {
            int color = getColor();
            setColor(MiscUtils.clamp(alpha, 0, 255) << 24 | color & 16777215);
        } else {
            super.setAlpha(MiscUtils.clamp(alpha, 0, 255));
        }
    }

    @Override
    public void setTextLocales(LocaleList locales) {
    }
}
