/*
 * Plain holder that groups a text range's start, end and offset keyframe lists with the Lottie
 * TextRangeUnits they are expressed in.
 */
package unnamed;

import com.airbnb.lottie.model.content.TextRangeUnits;

public class TextRangeParams {
    public final ShapeKeyframeList startValue;
    public final ShapeKeyframeList endValue;
    public final ShapeKeyframeList offsetValue;
    public final TextRangeUnits units;

    public TextRangeParams(ShapeKeyframeList startValue, ShapeKeyframeList endValue,
                           ShapeKeyframeList offsetValue, TextRangeUnits units) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.offsetValue = offsetValue;
        this.units = units;
    }
}
