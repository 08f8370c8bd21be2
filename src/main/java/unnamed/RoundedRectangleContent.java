/*
 * Builds and caches an Android Path for an animated rectangle with rounded corners, driven by
 * position, size and corner-radius keyframe values. The constructor registers these animations
 * with the layer and subscribes to them. apply subscribes to simultaneous trim paths from earlier
 * contents. Any change clears pathCreated and invalidates the drawable, so getPath rebuilds the
 * outline on its next call. The rebuild starts at the top of the right edge, goes down that edge
 * first, rounds each corner with an arc, and lets the collected trim paths cut the result.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.airbnb.lottie.model.content.ShapeTrimPath;

import java.util.List;

public class RoundedRectangleContent implements KeyframeValue.Listener, KeyPathTarget, PathSource {
   public final String name;
   /**
    * Set from the shape's isReversed flag. When true, getPath yields an empty path.
    */
   public final boolean hidden;
   public final AnimatedDrawable lottieDrawable;
   public final KeyframeValue positionAnimation;
   public final KeyframeValue sizeAnimation;
   public final KeyframeValue cornerRadiusAnimation;
   public final Path path = new Path();
   public final RectF rect = new RectF();
   public final TrimPathGroup trimPaths = new TrimPathGroup();
   public KeyframeValue trimRadiusAnimation = null;
   /**
    * Cache flag: getPath reuses path while this is true, and invalidate resets it.
    */
   public boolean pathCreated;

   public RoundedRectangleContent(AnimatedDrawable lottieDrawable, com.airbnb.lottie.model.layer.BaseLayer layer, RectangleShape rectangleShape) {
      this.name = rectangleShape.getName();
      this.hidden = rectangleShape.isReversed();
      this.lottieDrawable = lottieDrawable;
      this.positionAnimation = rectangleShape.getPosition().createAnimation();
      this.sizeAnimation = rectangleShape.getSize().createAnimation();
      this.cornerRadiusAnimation = rectangleShape.getCornerRadius().createAnimation();
      layer.addAnimation(this.positionAnimation);
      layer.addAnimation(this.sizeAnimation);
      layer.addAnimation(this.cornerRadiusAnimation);
      this.positionAnimation.addUpdateListener(this);
      this.sizeAnimation.addUpdateListener(this);
      this.cornerRadiusAnimation.addUpdateListener(this);
   }

   private void invalidate() {
      this.pathCreated = false;
      this.lottieDrawable.invalidateSelf();
   }

   @Override
   public void onValueChanged() {
      this.invalidate();
   }

   @Override
   public void apply(List contentsBefore, List contentsAfter) {
      for(int i = 0; i < contentsBefore.size(); ++i) {
         NamedHandler content = (NamedHandler)contentsBefore.get(i);
         PathContent trimPath;
         // Only trim paths of the simultaneous type are collected. This object listens to them, so
         // trim changes also rebuild the path. A shape content instead supplies a fallback
         // roundness animation.
         if (content instanceof PathContent && (trimPath = (PathContent)content).getType() == ShapeTrimPath.Type.SIMULTANEOUSLY) {
            this.trimPaths.add(trimPath);
            trimPath.addListener(this);
         } else if (content instanceof ShapeContent) {
            ShapeContent shapeContent = (ShapeContent)content;
            this.trimRadiusAnimation = shapeContent.getRoundnessAnimation();
         }
      }

   }

   @Override
   public void addValueCallback(Object property, ValueHolder callback) {
      // Routes a value override to the matching animation and ignores any other property.
      if (property == AnimationProperty.RECTANGLE_SIZE) {
         this.sizeAnimation.setValueCallback(callback);
      } else if (property == AnimationProperty.POSITION) {
         this.positionAnimation.setValueCallback(callback);
      } else if (property == AnimationProperty.CORNER_RADIUS) {
         this.cornerRadiusAnimation.setValueCallback(callback);
      }

   }

   @Override
   public void resolveKeyPath(KeyPath keyPath, int depth, List accumulator, KeyPath currentPartialKeyPath) {
      KeyPathHelper.resolveKeyPath(keyPath, depth, accumulator, currentPartialKeyPath, this);
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public Path getPath() {
      if (this.pathCreated) {
         return this.path;
      } else {
         this.path.reset();
         // The reset path is returned empty but still marked as created, so no rebuild happens
         // until a value changes.
         if (this.hidden) {
            this.pathCreated = true;
            return this.path;
         } else {
            PointF size = (PointF)this.sizeAnimation.getValue();
            float halfWidth = size.x / 2.0F;
            float halfHeight = size.y / 2.0F;
            KeyframeValue radiusAnimation = this.cornerRadiusAnimation;
            float radius;
            // Without a corner-radius animation, the radius starts at zero.
            if (radiusAnimation == null) {
               radius = 0.0F;
            } else {
               radius = ((FloatKeyframeValue) radiusAnimation).getFloatValue();
            }

            // The roundness value applies only when the rectangle's own radius is zero, and it is
            // capped at half the smaller side.
            if (radius == 0.0F && this.trimRadiusAnimation != null) {
               radius = Math.min((Float)this.trimRadiusAnimation.getValue(), Math.min(halfWidth, halfHeight));
            }

            // Clamping keeps the two arcs on each side from overlapping. A 100 by 40 rectangle
            // with radius 30 gets radius 20, which turns its short sides into half circles.
            float maxRadius = Math.min(halfWidth, halfHeight);
            if (radius > maxRadius) {
               radius = maxRadius;
            }

            PointF position = (PointF)this.positionAnimation.getValue();
            this.path.moveTo(position.x + halfWidth, position.y - halfHeight + radius);
            this.path.lineTo(position.x + halfWidth, position.y + halfHeight - radius);
            if (radius > 0.0F) {
               // Each corner arc is a 90-degree sweep inside a square of side 2*radius set into
               // that corner. arcTo with forceMoveTo false joins it to the current point with a
               // straight line.
               this.rect.set(position.x + halfWidth - 2.0F * radius, position.y + halfHeight - 2.0F * radius, position.x + halfWidth, position.y + halfHeight);
               this.path.arcTo(this.rect, 0.0F, 90.0F, false);
            }

            this.path.lineTo(position.x - halfWidth + radius, position.y + halfHeight);
            if (radius > 0.0F) {
               this.rect.set(position.x - halfWidth, position.y + halfHeight - 2.0F * radius, position.x - halfWidth + 2.0F * radius, position.y + halfHeight);
               this.path.arcTo(this.rect, 90.0F, 90.0F, false);
            }

            this.path.lineTo(position.x - halfWidth, position.y - halfHeight + radius);
            if (radius > 0.0F) {
               this.rect.set(position.x - halfWidth, position.y - halfHeight, position.x - halfWidth + 2.0F * radius, position.y - halfHeight + 2.0F * radius);
               this.path.arcTo(this.rect, 180.0F, 90.0F, false);
            }

            this.path.lineTo(position.x + halfWidth - radius, position.y - halfHeight);
            if (radius > 0.0F) {
               this.rect.set(position.x + halfWidth - 2.0F * radius, position.y - halfHeight, position.x + halfWidth, position.y - halfHeight + 2.0F * radius);
               this.path.arcTo(this.rect, 270.0F, 90.0F, false);
            }

            this.path.close();
            // The trim paths collected in apply cut the closed outline in place before it is
            // cached.
            this.trimPaths.apply(this.path);
            this.pathCreated = true;
            return this.path;
         }
      }
   }
}
