/*
 * Named content that can also hand out an android.graphics.Path through getPath.
 */
package unnamed;

import android.graphics.Path;

public interface PathProvider extends NamedHandler {
    Path getPath();
}
