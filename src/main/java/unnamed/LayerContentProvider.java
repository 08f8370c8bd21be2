/*
 * Holds a name and a ShapeGroup; when asked for content it builds a ShapeContent from the
 * drawable, the layer and itself, so the content can read both values back through the getters,
 * and the composition argument goes unused.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

public class LayerContentProvider implements ContentCreator {
    public LayerContentProvider(String contentName, ShapeGroup shape) {
        this.layerName = contentName;
        this.keyframeSet = shape;
    }

    @Override
    public NamedHandler createContent(LottieDrawable drawable, LottieComposition composition, com.airbnb.lottie.model.layer.BaseLayer layer) {
        return new ShapeContent(drawable, layer, this);
    }

    public ShapeGroup getKeyframeSet() {
        return keyframeSet;
    }

    public String getLayerName() {
        return layerName;
    }

    public final String layerName;

    public final ShapeGroup keyframeSet;
}
