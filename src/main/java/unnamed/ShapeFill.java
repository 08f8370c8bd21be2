/*
 * An immutable model of a shape fill: name, enabled flag, path fill type, animatable color and
 * opacity, and visibility. createContent turns it into a ShapeFillContent bound to the drawable
 * and the layer, passing this model so the content can read these values. Getters expose every
 * value except fillEnabled, which only toString reports.
 */
package unnamed;

import android.graphics.Path;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

public class ShapeFill implements ContentCreator {
   public final String name;
   public final boolean fillEnabled;
   public final Path.FillType fillType;
   public final AnimatableColorValue color;
   public final ShapeKeyframeList opacity;
   public final boolean visible;

   public ShapeFill(String name, boolean fillEnabled, Path.FillType fillType, AnimatableColorValue color, ShapeKeyframeList opacity, boolean visible) {
      this.name = name;
      this.fillEnabled = fillEnabled;
      this.fillType = fillType;
      this.color = color;
      this.opacity = opacity;
      this.visible = visible;
   }

   public AnimatableColorValue getColor() {
      return this.color;
   }

   public Path.FillType getFillType() {
      return this.fillType;
   }

   public String getName() {
      return this.name;
   }

   public ShapeKeyframeList getOpacity() {
      return this.opacity;
   }

   public boolean isVisible() {
      return this.visible;
   }

   @Override
   public NamedHandler createContent(LottieDrawable drawable, LottieComposition composition, BaseLayer layer) {
      return new ShapeFillContent(drawable, layer, this);
   }

   @Override
   public String toString() {
      // For an enabled fill the output is ShapeFill{color=, fillEnabled=true}.
      StringBuilder sb = new StringBuilder();
      sb.append("ShapeFill{color=, fillEnabled=");
      sb.append(this.fillEnabled);
      sb.append('}');
      return sb.toString();
   }
}
