/*
 * Draws a Lottie solid layer: a rectangle of the layer's solid width and height, filled with its
 * solid color. drawLayer maps the rectangle's four corners through the parent matrix and draws
 * them as a closed path. Its alpha combines the parent alpha, the color's alpha and the transform
 * opacity. addValueCallback lets callers override the color and the color filter through
 * value-callback animations. getBounds reports the rectangle mapped through boundsMatrix.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.airbnb.lottie.model.layer.BaseLayer;
import com.airbnb.lottie.model.layer.Layer;

public class SolidLayer extends BaseLayer {
   public final RectF bounds = new RectF();
   public final Paint paint;
   /**
    * Eight floats holding four x,y corner pairs, reused on every draw.
    */
   public final float[] points;
   public final Path path;
   /**
    * Null when no color-filter callback is set.
    */
   public KeyframeValue colorFilterAnimation;
   /**
    * Null when no color callback is set; drawLayer then uses the model's solid color.
    */
   public KeyframeValue colorAnimation;
   public final Layer layer;

   public SolidLayer(LottieDrawable drawable, Layer layerModel) {
      super(drawable, layerModel);
      this.paint = new XfermodePaint();
      this.points = new float[8];
      this.path = new Path();
      this.layer = layerModel;
      this.paint.setAlpha(0);
      this.paint.setStyle(Paint.Style.FILL);
      this.paint.setColor(layerModel.getSolidColor());
   }

   @Override
   public void getBounds(RectF outBounds, Matrix parentMatrix, boolean applyParents) {
      super.getBounds(outBounds, parentMatrix, applyParents);
      // The local rectangle runs from the origin to the solid size and is mapped through the
      // inherited boundsMatrix. outBounds is then overwritten, so whatever the base call put there
      // is replaced.
      this.bounds.set(0.0F, 0.0F, (float)this.layer.getSolidWidth(), (float)this.layer.getSolidHeight());
      this.boundsMatrix.mapRect(this.bounds);
      outBounds.set(this.bounds);
   }

   @Override
   public void addValueCallback(Object property, ValueHolder callback) {
      super.addValueCallback(property, callback);
      // Properties are matched by identity against the LottieProperty constants.
      if (property == LottieProperty.COLOR_FILTER) {
         if (callback == null) {
            this.colorFilterAnimation = null;
         } else {
            this.colorFilterAnimation = new ValueCallbackAnimation(callback);
         }
      } else if (property == LottieProperty.COLOR) {
         if (callback == null) {
            this.colorAnimation = null;
            // Removing the color callback restores the model's solid color on the paint at once.
            this.paint.setColor(this.layer.getSolidColor());
         } else {
            this.colorAnimation = new ValueCallbackAnimation(callback);
         }
      }

   }

   @Override
   public void drawLayer(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
      int colorAlpha = Color.alpha(this.layer.getSolidColor());
      // A fully transparent solid color skips drawing entirely, even when a color callback would
      // supply an opaque color.
      if (colorAlpha != 0) {
         // Opacity defaults to 100 when the transform has no opacity animation.
         int opacity = 100;
         KeyframeValue animation = this.colorAnimation;
         Integer color;
         if (animation == null) {
            color = null;
         } else {
            color = (Integer)animation.getValue();
         }

         if (color != null) {
            this.paint.setColor(color);
         } else {
            this.paint.setColor(this.layer.getSolidColor());
         }

         // The alpha uses the model color's alpha, not the alpha of a callback color.
         float layerAlpha = (float)colorAlpha;
         float parentFraction = (float)parentAlpha / 255.0F;
         if (this.transform.getOpacity() != null) {
            opacity = (Integer)this.transform.getOpacity().getValue();
         }

         // Combine parent alpha, color alpha and layer opacity into one paint alpha.
         int alpha = (int)(parentFraction * (layerAlpha / 255.0F * (float)opacity / 100.0F) * 255.0F);
         // Example: parentAlpha 255, color alpha 255 and opacity 50 give 1.0 × (1.0 × 0.5) × 255 =
         // 127.5, truncated to 127.
         this.paint.setAlpha(alpha);
         animation = this.colorFilterAnimation;
         if (animation != null) {
            this.paint.setColorFilter((ColorFilter)animation.getValue());
         }

         // Nothing is drawn when the combined alpha truncates to zero, as with opacity 0 or
         // parentAlpha 0.
         if (alpha > 0) {
            // Local corners go clockwise from the origin: (0,0), (w,0), (w,h), (0,h), stored as
            // x,y pairs.
            this.points[0] = 0.0F;
            this.points[1] = 0.0F;
            this.points[2] = (float)this.layer.getSolidWidth();
            this.points[3] = 0.0F;
            this.points[4] = (float)this.layer.getSolidWidth();
            this.points[5] = (float)this.layer.getSolidHeight();
            this.points[6] = 0.0F;
            this.points[7] = (float)this.layer.getSolidHeight();
            // Mapping the points, rather than the canvas, carries any rotation or skew in
            // parentMatrix into the drawn shape and leaves the canvas matrix unchanged.
            parentMatrix.mapPoints(this.points);
            // The path is reused across draws, so it has to be reset before it is rebuilt.
            this.path.reset();
            Path rect = this.path;
            float[] corners = this.points;
            rect.moveTo(corners[0], corners[1]);
            rect = this.path;
            corners = this.points;
            rect.lineTo(corners[2], corners[3]);
            rect = this.path;
            corners = this.points;
            rect.lineTo(corners[4], corners[5]);
            rect = this.path;
            corners = this.points;
            rect.lineTo(corners[6], corners[7]);
            rect = this.path;
            corners = this.points;
            rect.lineTo(corners[0], corners[1]);
            this.path.close();
            canvas.drawPath(this.path, this.paint);
         }
      }

   }
}
