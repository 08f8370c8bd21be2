/*
 * Groups animation shape items into one drawable node: the constructor turns each item into child
 * content and takes the first transform item, whose matrix and opacity apply to the whole group.
 * Children are walked from the end of the list to the start for drawing, bounds and path building.
 * The matrix and path fields are shared and rebuilt on each call, so results from one call are
 * overwritten by the next. Key-path lookup recurses into children, and transform changes trigger a
 * redraw through onInvalidate.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class ContentGroup implements DrawableContent, PathProvider, KeyframeValue.Listener, KeyPathElement {
    public final List contents;
    public final Matrix matrix;
    public final LottieDrawable lottieDrawable;
    public final String name;
    public final boolean hidden;
    /**
     * Built lazily by getPathContents and not rebuilt afterwards, so later changes to contents are
     * not reflected.
     */
    public List pathContents;
    /**
     * Null when the item list holds no LayerOptions; every use checks for that.
     */
    public LayerRenderer transform;
    public final Paint paint;
    public final RectF tempBounds;
    public final Path path;
    public final RectF bounds;

    public ContentGroup(LottieDrawable lottieDrawable, com.airbnb.lottie.model.layer.a layer, ShapeGroupData item, LottieComposition lottieComposition) {
        this(lottieDrawable, layer, item.getName(), item.isHidden(), createContents(lottieDrawable, lottieComposition, layer, item.getItems()), findTransform(item.getItems()));
    }

    public ContentGroup(LottieDrawable lottieDrawable, com.airbnb.lottie.model.layer.a layer, String name, boolean hidden, List contents, LayerOptions layerOptions) {
        this.paint = new XfermodePaint();
        this.tempBounds = new RectF();
        this.matrix = new Matrix();
        this.path = new Path();
        this.bounds = new RectF();
        this.name = name;
        this.lottieDrawable = lottieDrawable;
        this.hidden = hidden;
        this.contents = contents;
        if (layerOptions != null) {
            this.transform = layerOptions.createRenderer();
            this.transform.addToLayer(layer);
            // Registering as listener routes transform changes to onInvalidate, which asks the
            // drawable to redraw.
            this.transform.addListener(this);
        }
        // Collects merge-capable children from last to first, then hands each one, first-listed
        // first, an iterator positioned past the last element of contents; e.g. contents [A, M1,
        // B, M2] gives the list [M2, M1], processed as M1 then M2.
        ArrayList arrayList = new ArrayList();
        for (int i = contents.size() - 1; i >= 0; i--) {
            NamedHandler content = (NamedHandler) contents.get(i);
            if (content instanceof MergingContent) {
                arrayList.add((MergingContent) content);
            }
        }
        for (int i2 = arrayList.size() - 1; i2 >= 0; i2--) {
            ((MergingContent) arrayList.get(i2)).absorbContent(contents.listIterator(contents.size()));
        }
    }

    @Override
    public void onInvalidate() {
        this.lottieDrawable.invalidateSelf();
    }

    @Override
    public void apply(List other, List childContent) {
        // Walking from the end, child i receives the incoming list plus the children after it, and
        // subList(0, i) holds the children before it; e.g. with three children, child 1 gets other
        // plus child 2 and subList(0, 1).
        List newListOfContent = new ArrayList<>(other.size() + this.contents.size());
        newListOfContent.addAll(other);
        for (int i = this.contents.size() - 1; i >= 0; i--) {
            NamedHandler content = (NamedHandler) this.contents.get(i);
            content.apply(newListOfContent, this.contents.subList(0, i));
            newListOfContent.add(content);
        }
    }

    @Override
    public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParentTransform) {
        // The transform is pre-concatenated so it applies in the group's own space before the
        // parent matrix.
        this.matrix.set(parentMatrix);
        if (this.transform != null) {
            this.matrix.preConcat(this.transform.getMatrix());
        }
        this.bounds.set(0.0f, 0.0f, 0.0f, 0.0f);
        for (int i = this.contents.size() - 1; i >= 0; i--) {
            NamedHandler content = (NamedHandler) this.contents.get(i);
            if (content instanceof DrawableContent) {
                ((DrawableContent) content).getBounds(this.bounds, this.matrix, applyParentTransform);
                outBounds.union(this.bounds);
            }
        }
    }

    /**
     * Property callbacks reach only the transform; without one the call does nothing.
     */
    @Override
    public void addValueCallback(Object property, ValueHolder callback) {
        if (this.transform != null) {
            this.transform.applyValueCallback(property, callback);
        }
    }

    @Override
    public void resolveKeyPath(KeyPath keyPath, int depth, List accumulator, KeyPath currentPartialKeyPath) {
        // A group named __container is passed through: it matches at any depth and adds nothing to
        // the partial key path, but its children are still searched.
        if (keyPath.matches(getName(), depth) || "__container".equals(getName())) {
            if (!"__container".equals(getName())) {
                currentPartialKeyPath = currentPartialKeyPath.addKey(getName());
                if (keyPath.fullyResolves(getName(), depth)) {
                    accumulator.add(currentPartialKeyPath.resolve(this));
                }
            }
            if (keyPath.propagatesToChildren(getName(), depth)) {
                int depth2 = depth + keyPath.depthIncrement(getName(), depth);
                for (int i = 0; i < this.contents.size(); i++) {
                    NamedHandler content = (NamedHandler) this.contents.get(i);
                    if (content instanceof KeyPathElement) {
                        ((KeyPathElement) content).resolveKeyPath(keyPath, depth2, accumulator, currentPartialKeyPath);
                    }
                }
            }
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Path getPath() {
        // Uses only the group's own transform, not a parent matrix; the returned Path is this
        // object's field and is cleared on the next call, so callers must copy it to keep it.
        this.matrix.reset();
        if (this.transform != null) {
            this.matrix.set(this.transform.getMatrix());
        }
        this.path.reset();
        // Hidden groups return the empty path.
        if (this.hidden) {
            return this.path;
        }
        for (int i = this.contents.size() - 1; i >= 0; i--) {
            NamedHandler content = (NamedHandler) this.contents.get(i);
            if (content instanceof PathProvider) {
                this.path.addPath(((PathProvider) content).getPath(), this.matrix);
            }
        }
        return this.path;
    }

    @Override
    public void draw(Canvas canvas, Matrix parentMatrix, int alpha) {
        if (!this.hidden) {
            this.matrix.set(parentMatrix);
            boolean useOffscreenLayer = false;
            if (this.transform != null) {
                this.matrix.preConcat(this.transform.getMatrix());
                // Opacity is a percentage scaling the incoming alpha, and null opacity counts as
                // 100; e.g. opacity 50 with alpha 255 gives 0.5 * 255, truncated to 127.
                alpha = (int) ((this.transform.getOpacity() == null ? 100 : ((Integer) this.transform.getOpacity().getValue()).intValue()) / 100.0f * alpha / 255.0f * 255.0f);
            }
            // Several drawable children with partial opacity are composited in a separate layer
            if (this.lottieDrawable.isOpacityLayerEnabled() && hasMultipleContents() && alpha != 255) {
                useOffscreenLayer = true;
            }
            // Children are drawn at full alpha into a layer whose paint carries the group alpha,
            // so the alpha is applied once to the combined result instead of to each overlapping
            // child.
            if (useOffscreenLayer) {
                this.tempBounds.set(0.0f, 0.0f, 0.0f, 0.0f);
                // getBounds rewrites this.matrix from parentMatrix and the transform, giving the
                // same value computed above, so the child draws below still use the right matrix.
                getBounds(this.tempBounds, parentMatrix, true);
                this.paint.setAlpha(alpha);
                PathDrawer.saveLayer(canvas, this.tempBounds, this.paint);
            }
            if (useOffscreenLayer) {
                alpha = 255;
            }
            for (int i2 = this.contents.size() - 1; i2 >= 0; i2--) {
                Object obj = this.contents.get(i2);
                if (obj instanceof DrawableContent) {
                    ((DrawableContent) obj).draw(canvas, this.matrix, alpha);
                }
            }
            if (useOffscreenLayer) {
                // Balances the saveLayer above.
                canvas.restore();
            }
        }
    }

    /**
     * Counts drawable children and stops at the second; zero or one gives false.
     */
    public final boolean hasMultipleContents() {
        int count = 0;
        for (int i = 0; i < this.contents.size(); i++) {
            if ((this.contents.get(i) instanceof DrawableContent) && (count = count + 1) >= 2) {
                return true;
            }
        }
        return false;
    }

    public List getContents() {
        return this.contents;
    }

    public List getPathContents() {
        if (this.pathContents == null) {
            this.pathContents = new ArrayList();
            for (int i = 0; i < this.contents.size(); i++) {
                NamedHandler content = (NamedHandler) this.contents.get(i);
                if (content instanceof PathProvider) {
                    this.pathContents.add((PathProvider) content);
                }
            }
        }
        return this.pathContents;
    }

    /**
     * Without a transform the shared matrix is reset to identity and returned, so a later draw,
     * getBounds or getPath call will overwrite it.
     */
    public Matrix getTransformMatrix() {
        if (this.transform != null) {
            return this.transform.getMatrix();
        }
        this.matrix.reset();
        return this.matrix;
    }

    /**
     * Children whose creator returns null are dropped, so contents may be shorter than the item
     * list.
     */
    public static List createContents(LottieDrawable lottieDrawable, LottieComposition composition, com.airbnb.lottie.model.layer.a layer, List list) {
        ArrayList arrayList = new ArrayList(list.size());
        for (int i = 0; i < list.size(); i++) {
            ContentCreator data = (ContentCreator) list.get(i);
            NamedHandler content = data.createContent(lottieDrawable, composition, layer);
            if (content != null) {
                arrayList.add(content);
            }
        }
        return arrayList;
    }

    /**
     * Returns the first LayerOptions item, or null if there is none; later ones are ignored.
     */
    public static LayerOptions findTransform(List list) {
        for (int i = 0; i < list.size(); i++) {
            ContentCreator data = (ContentCreator) list.get(i);
            if (data instanceof LayerOptions) {
                return (LayerOptions) data;
            }
        }
        return null;
    }
}
