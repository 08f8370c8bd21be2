/*
 * Collects path contents in insertion order and applies them to a path from the last one added
 * back to the first.
 */
package unnamed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

public class PathContentStack {
    public final List<PathContent> contents = new ArrayList<>();

    public void addContent(PathContent content) {
        contents.add(content);
    }

    /**
     * With an empty list nothing is applied; the list is read afresh on each call.
     */
    public void drawContents(Path path) {
        for (int i = contents.size() - 1; i >= 0; --i) {
            PathDrawer.apply(path, contents.get(i));
        }
    }
}
