/*
 * Builds and throws the error for a fragment that is already attached to a FragmentManager.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public final class FragmentAttachErrors {
    public static void throwAlreadyAttached(String prefix, Fragment fragment) {
        throw new IllegalStateException(new StringBuilder(prefix).append(fragment.toString()).append(
                " is already attached to a FragmentManager.").toString());
    }
}
