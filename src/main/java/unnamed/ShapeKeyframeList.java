/*
 * Keyframe list whose createKeyframe wraps the inherited keyframes in a KeyframeValueImpl.
 */
package unnamed;

import java.util.List;

public class ShapeKeyframeList extends KeyframeListBase {
  public ShapeKeyframeList(List keyframes) {
    super(keyframes);
  }

  @Override
  public KeyframeValue createKeyframe() {
    return new KeyframeValueImpl(keyframes);
  }
}
