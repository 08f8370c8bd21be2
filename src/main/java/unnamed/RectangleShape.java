/*
 * Immutable description of a rectangle: position, size, corner radius and a reversed flag. As a
 * ContentCreator it hands itself to a new RectangleContent bound to the given drawable and layer,
 * and the composition argument goes unused.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

public class RectangleShape implements ContentCreator {
    public final String name;
    public final ShapeGroup position;
    public final ShapeGroup size;
    public final AnimatableValue cornerRadius;
    public final boolean reversed;

    public RectangleShape(String name, ShapeGroup position, ShapeGroup size, AnimatableValue cornerRadius,
                          boolean reversed) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.cornerRadius = cornerRadius;
        this.reversed = reversed;
    }

    public String getName() {
        return name;
    }

    public ShapeGroup getPosition() {
        return position;
    }

    public ShapeGroup getSize() {
        return size;
    }

    public AnimatableValue getCornerRadius() {
        return cornerRadius;
    }

    public boolean isReversed() {
        return reversed;
    }

    @Override
    public NamedHandler createContent(LottieDrawable drawable, LottieComposition composition, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // Each call builds a fresh RectangleContent; all of them share this same shape instance.
        return new RectangleContent(drawable, layer, this);
    }

    @Override
    public String toString() {
        // The name, corner radius and reversed flag are left out of the string.
        return "RectangleShape{position=" + position + ", size=" + size + "}";
    }
}
