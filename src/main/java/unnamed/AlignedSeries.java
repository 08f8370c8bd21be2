/*
 * Keyframe animation whose frames are aligned before reaching the superclass: a frame whose x and
 * y scales hold different counts of values has both resampled onto the sorted, distinct union of
 * their values. createValue hands the aligned keyframes to a SeriesRenderer.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public class AlignedSeries extends BaseKeyframeAnimation {
 public AlignedSeries(List list) {
  super(alignAll(list));
 }

 public static KeyframeData alignSeries(KeyframeData frame) {
  ValueScale xs = (ValueScale) frame.xScale;
  ValueScale ys = (ValueScale) frame.yScale;
  if (xs != null && ys != null &&
      xs.getValues().length != ys.getValues().length) {
   float[] merged = unionSorted(xs.getValues(), ys.getValues());
   frame = frame.withScales(xs.resample(merged), ys.resample(merged));
  }
  return frame;
 }

 public static List alignAll(List list) {
  // Entries are replaced in place, so the caller's list itself is changed and returned.
  for (int i = 0; i < list.size(); i++) {
   list.set(i, alignSeries((KeyframeData) list.get(i)));
  }
  return list;
 }

 /**
  * Example: {1,3} and {2,3,4} sort to {1,2,3,3,4} and become {1,2,3,4}. Starting from NaN keeps
  * the first element, and NaN inputs are never collapsed.
  */
 public static float[] unionSorted(float[] a, float[] b) {
  int total = a.length + b.length;
  float[] merged = new float[total];
  System.arraycopy(a, 0, merged, 0, a.length);
  System.arraycopy(b, 0, merged, a.length, b.length);
  Arrays.sort(merged);
  float last = Float.NaN;
  int out = 0;
  for (int i = 0; i < total; i++) {
   if (merged[i] != last) {
    merged[out++] = merged[i];
    last = merged[i];
   }
  }
  return Arrays.copyOfRange(merged, 0, out);
 }

 @Override
 public KeyframeValue createValue() {
  return new SeriesRenderer(keyframes);
 }
}
