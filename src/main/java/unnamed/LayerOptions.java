/*
 * Holds nine animation and shape settings, all fixed at construction, plus one mutable enabled
 * flag, and exposes them through getters; it creates no layer content itself and instead hands
 * itself to a new LayerRenderer through createRenderer.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

public class LayerOptions implements ContentCreator {

    /**
     * Arguments are stored by position, not by parameter name: the sixth, named dashPattern, lands
     * in rotation, the third lands in the dashPattern field, and the last lands in scale, so
     * callers must follow the order of the assignments below.
     */
    public LayerOptions(KeyframeListWrapper keyFrames,
                        ShapeGroup keyframeSet, DashPattern startGapKeyframes,
                        AnimatableValue endgapKeyFrames, ShapeKeyframeList trim,
                        AnimatableValue dashPattern, AnimatableValue keyframes4,
                        AnimatableValue gapOffset, AnimatableValue animationKeyframes) {
        this.strokeOptions = keyFrames;
        this.keyframeSet = keyframeSet;
        this.dashPattern = startGapKeyframes;
        this.opacity = endgapKeyFrames;
        this.shapeTrim = trim;
        this.rotation = dashPattern;
        this.anchor = keyframes4;
        this.position = gapOffset;
        this.scale = animationKeyframes;
    }

    /**
     * Every setting is null and the fields are final, so every getter on an instance built this
     * way returns null.
     */
    public LayerOptions() {
        this(null, null, null, null, null, null, null, null, null);
    }

    // Produces no content of its own.
    @Override
    public NamedHandler createContent(LottieDrawable drawable, LottieComposition composition,
                                      com.airbnb.lottie.model.layer.BaseLayer layer) {
        return null;
    }

    public KeyframeListWrapper getStrokeOptions() {
        return strokeOptions;
    }

    public AnimatableValue getAnchor() {
        return anchor;
    }

    public ShapeKeyframeList getShapeTrim() {
        return shapeTrim;
    }

    public ShapeGroup getKeyframeSet() {
        return keyframeSet;
    }

    public AnimatableValue getOpacity() {
        return opacity;
    }

    public DashPattern getDashPattern() {
        return dashPattern;
    }

    public AnimatableValue getPosition() {
        return position;
    }

    public AnimatableValue getScale() {
        return scale;
    }

    public AnimatableValue getRotation() {
        return rotation;
    }

    /**
     * Each call builds a new LayerRenderer around this object; nothing is cached between calls.
     */
    public LayerRenderer createRenderer() {
        return new LayerRenderer(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final KeyframeListWrapper strokeOptions;

    public final ShapeGroup keyframeSet;

    public final DashPattern dashPattern;

    public final AnimatableValue opacity;

    public final ShapeKeyframeList shapeTrim;

    public final AnimatableValue rotation;

    public final AnimatableValue anchor;

    public final AnimatableValue position;

    public final AnimatableValue scale;

    /**
     * The only field that is not final; it starts false.
     */
    public boolean enabled = false;
}
