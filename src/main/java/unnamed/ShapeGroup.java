/*
 * Describes a shape group by its list of items, an animation value and a hidden flag.
 */
package unnamed;

import java.util.List;

public interface ShapeGroup {
   KeyframeValue getAnimation();

   List getItems();

   boolean isHidden();
}
