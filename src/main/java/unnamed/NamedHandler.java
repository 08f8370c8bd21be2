/*
 * Pairs a name with an operation applied to two untyped lists.
 */
package unnamed;

import java.util.List;

public interface NamedHandler {
    String getName();

    void apply(List shapeEntities, List repeaters);
}
