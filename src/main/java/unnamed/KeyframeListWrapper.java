/*
 * Wraps a keyframe list and chooses the animation type from the first keyframe: a point
 * interpolator when it is static, and a path position animator otherwise.
 */
package unnamed;

import java.util.List;

public class KeyframeListWrapper implements ShapeGroup {
    public final List keyframes;

    public KeyframeListWrapper(List list) {
        this.keyframes = list;
    }

    @Override
    public KeyframeValue getAnimation() {
        // Reads element 0, so an empty list throws IndexOutOfBoundsException.
        if (((KeyframeData) keyframes.get(0)).isStatic()) {
            return new PointKeyframeInterpolator(keyframes);
        }
        return new PathPositionAnimator(keyframes);
    }

    @Override
    public List getItems() {
        return this.keyframes;
    }

    @Override
    public boolean isHidden() {
        // Hidden only when the list holds exactly one keyframe and that keyframe is static.
        return keyframes.size() == 1 && ((KeyframeData) keyframes.get(0)).isStatic();
    }
}
