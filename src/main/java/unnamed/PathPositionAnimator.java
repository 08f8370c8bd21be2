/*
 * Computes an animated point by walking along the current keyframe's path: progress times the path
 * length gives a distance, and PathMeasure turns that distance into a position. A value callback,
 * when set and returning non-null, takes precedence. A keyframe without a path returns its start
 * value. The same PointF instance is returned on every call, so each call overwrites the previous
 * result.
 */
package unnamed;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.List;

public class PathPositionAnimator extends ColorBaseAnimation {
   public final PointF position = new PointF();
   public final float[] pos = new float[2];
   public final float[] tangent = new float[2];
   public final PathMeasure pathMeasure = new PathMeasure();
   /**
    * The keyframe whose path is loaded into pathMeasure; it is compared by identity so the same
    * path is not measured again.
    */
   public PathKeyframe currentSegment;

   public PathPositionAnimator(List keyframes) {
      super(keyframes);
   }

   @Override
   public PointF getValue(Keyframe keyframe, float progress) {
      PathKeyframe pathKeyframe = (PathKeyframe)keyframe;
      Path path = pathKeyframe.getPath();
      if (path == null) {
         return (PointF)keyframe.startValue;
      } else {
         ValueHolder callback = this.valueCallback;
         PointF value;
         if (callback != null) {
            value = (PointF)callback.getValueInternal(pathKeyframe.startFrame, pathKeyframe.endFrame, (PointF)pathKeyframe.startValue, (PointF)pathKeyframe.endValue, this.getLinearKeyframeProgress(), progress, this.getProgress());
            if (value != null) {
               return value;
            }
         }

         if (this.currentSegment != pathKeyframe) {
            // false measures the path as open, so the length includes no closing segment.
            this.pathMeasure.setPath(path, false);
            this.currentSegment = pathKeyframe;
         }

         float length = this.pathMeasure.getLength();
         // Example: progress 0.25 on a path of length 200 gives a distance of 50. Progress outside
         // 0..1 gives a distance beyond either end.
         float distance = progress * length;
         // getPosTan pins the distance to the path, so for an out-of-range distance pos holds an
         // end point and tangent holds the unit tangent there.
         this.pathMeasure.getPosTan(distance, this.pos, this.tangent);
         value = this.position;
         float[] posValues = this.pos;
         value.set(posValues[0], posValues[1]);
         // Extrapolate along the tangent when the distance falls outside the path.
         if (distance < 0.0F) {
            value = this.position;
            float[] tangentValues = this.tangent;
            value.offset(tangentValues[0] * distance, distance * tangentValues[1]);
         } else if (distance > length) {
            value = this.position;
            float[] tangentValues = this.tangent;
            value.offset(tangentValues[0] * (distance - length), (distance - length) * tangentValues[1]);
         }

         return this.position;
      }
   }
}
