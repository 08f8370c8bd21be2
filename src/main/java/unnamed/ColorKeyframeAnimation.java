/*
 * Animates an integer color across keyframes by blending each keyframe's start and end values at
 * the current progress. An installed value callback may supply the color instead, and the built-in
 * blend is the fallback.
 */
package unnamed;

import java.util.List;

public class ColorKeyframeAnimation extends ColorBaseAnimation {
  public ColorKeyframeAnimation(List keyframes) {
    super(keyframes);
  }

  /**
   * Returns the color for the current position into the animation.
   */
  public int getCurrentValue() {
    return evaluateColor(getCurrentKeyframe(), getInterpolatedProgress());
  }

  public int evaluateColor(KeyframeData keyframe, float positionInKfRange) {
    // A keyframe without both values yields 0 after reporting, instead of failing on the casts
    // below.
    if (keyframe.startValue == null || keyframe.endValue == null) {
      ErrorReporter.report("Missing values for keyframe.");
      return 0;
    }

    KeyframeValueCallback callback = this.valueCallback;
    // The callback runs only for a keyframe with an end frame and gets the unclamped position; a
    // null result falls back to the blend.
    if (callback != null) {
      Float endFrame = keyframe.endFrame;
      if (endFrame != null) {
        Integer value = (Integer) callback.compute(keyframe.startFrame, endFrame, (Integer) keyframe.startValue,
                (Integer) keyframe.endValue, positionInKfRange, getLinearProgress(), getProgress());
        if (value != null) {
          return value;
        }
      }
    }

    // Position is clamped first, so 1.3 blends as 1 and gives exactly the end color.
    return ColorEvaluator.evaluate(
            MathHelper.clamp(positionInKfRange, 0f, 1f),
            (Integer) keyframe.startValue,
            (Integer) keyframe.endValue);
  }

  @Override
  public Integer getValue(KeyframeData keyframe, float currentProgress) {
    return evaluateColor(keyframe, currentProgress);
  }
}
