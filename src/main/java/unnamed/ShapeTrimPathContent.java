/*
 * Supplies a cached Path for a shape whose geometry comes from a keyframe animation and rebuilds
 * it only after a change. The constructor registers the animation with the layer and subscribes to
 * it. apply links simultaneous trim contents into trimMerger and hands trim items to the
 * animation. Any change notification clears pathDirty and invalidates the drawable, so the next
 * getPath rebuilds.
 */
package unnamed;

import android.graphics.Path;

import com.airbnb.lottie.model.content.ShapeTrimPath;

import java.util.ArrayList;
import java.util.List;

public class ShapeTrimPathContent implements PathProvider, KeyframeValue.Listener, KeyPathElement {
    public final LottieDrawable drawable;
    public final String name;
    public final BaseKeyframeAnimation shapeAnimation;
    public final boolean hidden;

    /**
     * True means the cached path is current; invalidatePath sets it to false to force a rebuild.
     */
    public boolean pathDirty;
    public final Path path = new Path();
    public final PathContentStack trimMerger = new PathContentStack();

    public ShapeTrimPathContent(LottieDrawable lottieDrawable, com.airbnb.lottie.model.layer.a layer, TrimPathModel trimPath) {
        this.name = trimPath.getName();
        this.hidden = trimPath.isHidden();
        this.drawable = lottieDrawable;
        this.shapeAnimation = trimPath.getTrimPath().createAnimation();
        layer.i(this.shapeAnimation);
        this.shapeAnimation.a(this);
    }

    private void invalidatePath() {
        this.pathDirty = false;
        this.drawable.invalidateSelf();
    }

    @Override
    public void onValueChanged() {
        invalidatePath();
    }

    @Override
    public void apply(List list, List list2) {
        List modifiers = null;
        for (int i = 0; i < list.size(); i++) {
            // Only a PathContent of type SIMULTANEOUSLY joins trimMerger and notifies this object.
            // TrimPathItem entries are gathered in order and passed to shapeAnimation.r, which
            // receives null when there are none. Other items are ignored.
            NamedHandler contentModel = (NamedHandler) list.get(i);
            if (contentModel instanceof PathContent
                    && ((PathContent) contentModel).j() == ShapeTrimPath.Type.SIMULTANEOUSLY) {
                PathContent pathContent = (PathContent) contentModel;
                this.trimMerger.addContent(pathContent);
                pathContent.addListener(this);
            } else if (contentModel instanceof TrimPathItem) {
                if (modifiers == null) {
                    modifiers = new ArrayList();
                }
                modifiers.add((TrimPathItem) contentModel);
            }
        }
        this.shapeAnimation.r(modifiers);
    }

    @Override
    public void addValueCallback(Object property, ValueHolder callback) {
        // Only LottieProperties.P is routed to the animation; any other property is ignored.
        if (property == LottieProperties.P) {
            this.shapeAnimation.o(callback);
        }
    }

    @Override
    public void resolveKeyPath(KeyPath keyPath, int i, List list, KeyPath keyPath2) {
        MiscUtils.resolveKeyPath(keyPath, i, list, keyPath2, this);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Path getPath() {
        // The cache is reused only when it is current and the animation reports no pending change.
        if (this.pathDirty && !this.shapeAnimation.isDirty()) {
            return this.path;
        }
        this.path.reset();
        // A hidden shape caches an empty path.
        if (this.hidden) {
            this.pathDirty = true;
            return this.path;
        }
        Path path2 = (Path) this.shapeAnimation.h();
        // A null animation value returns the empty path without marking it current, so the next
        // call tries again.
        if (path2 == null) {
            return this.path;
        }
        // Path.set copies the animation's geometry, so trimMerger below works on this object's own
        // path, not the animation's.
        this.path.set(path2);
        this.path.setFillType(Path.FillType.EVEN_ODD);
        this.trimMerger.drawContents(this.path);
        this.pathDirty = true;
        return this.path;
    }
}
