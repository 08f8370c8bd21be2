/*
 * Immutable description of a named path shape, with a closed flag and a hidden flag. As a
 * ContentCreator it wraps itself in a new ShapeGroupItemContent for the given drawable and layer,
 * and the composition argument goes unused.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;

public class ShapeGroupItem implements ContentCreator {
    public final String name;
    public final ShapeGroup valueSource;
    public final ShapeDataValue shapeData;
    public final boolean closed;
    public final boolean hidden;

    public ShapeGroupItem(String name, ShapeGroup valueSource, ShapeDataValue shapeData, boolean closed, boolean hidden) {
        this.name = name;
        this.valueSource = valueSource;
        this.shapeData = shapeData;
        this.closed = closed;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public ShapeGroup getValueSource() {
        return valueSource;
    }

    public ShapeDataValue getShapeData() {
        return shapeData;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public NamedHandler createContent(LottieDrawable drawable, LottieComposition composition, com.airbnb.lottie.model.layer.BaseLayer layer) {
        // Each call creates a separate content object; all of them read this same item's fields.
        return new ShapeGroupItemContent(drawable, layer, this);
    }
}
