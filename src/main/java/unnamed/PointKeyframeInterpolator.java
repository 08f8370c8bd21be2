/*
 * Produces points between a keyframe's start and end values by linear interpolation, after first
 * letting an attached value callback supply the result. Interpolated points are written into one
 * reused PointF, so each call overwrites the point returned by the previous one.
 */
package unnamed;

import android.graphics.PointF;

import java.util.List;

public class PointKeyframeInterpolator extends ColorBaseAnimation {
    public final PointF tempPoint = new PointF();

    public PointKeyframeInterpolator(List list) {
        super(list);
    }

    @Override
    public PointF getValue(KeyframeData keyframe, float progress) {
        // The same progress is used for both axes.
        return getInterpolatedValue(keyframe, progress, progress, progress);
    }

    @Override
    public PointF getInterpolatedValue(KeyframeData keyframe, float progress, float xProgress, float yProgress) {
        Object startValue = keyframe.startValue;
        if (!(startValue == null || keyframe.endValue == null)) {
            PointF pointF = (PointF) startValue;
            PointF pointF2 = (PointF) keyframe.endValue;
            // A non-null result from the callback is returned as it is; a null result falls back
            // to interpolation.
            ValueHolder holder = this.valueCallback;
            if (holder != null) {
                PointF pointF3 = (PointF) holder.compute(keyframe.startFrame, keyframe.endFrame, pointF, pointF2, progress, getKeyframeProgress(), getAnimationProgress());
                if (pointF3 != null) {
                    return pointF3;
                }
            }
            PointF pointF4 = tempPoint;
            float f = pointF.x;
            // x = start + t·(end − start); for example, start 10, end 30 and xProgress 0.25 give
            // 15. Separate x and y progress values let the two axes ease differently.
            f += xProgress * (pointF2.x - f);
            float f2 = pointF.y;
            pointF4.set(f, f2 + (yProgress * (pointF2.y - f2)));
            return tempPoint;
        }
        // If either value is missing, a warning is logged and null is returned.
        DebugLog.warn("Missing values for keyframe.");
        return null;
    }
}
