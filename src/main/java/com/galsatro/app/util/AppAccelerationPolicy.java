/*
 * Builds the per-app acceleration selection from a mode and saved package names. modeFor turns two
 * boolean settings into a Mode. createPolicy then filters the saved names into an ordered list
 * with no duplicates and wraps it, with the mode, in an immutable AppSelection.
 */
package com.galsatro.app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class AppAccelerationPolicy {
    public enum Mode {
        ALL,
        SELECTED,
        EXCLUDE_SELECTED;

        /**
         * Only SELECTED needs an explicit app list; EXCLUDE_SELECTED returns false here even
         * though it also uses the package list.
         */
        public boolean requiresSelection() {
            return this == SELECTED;
        }
    }

    public static final class AppSelection {
        public final Mode mode;
        public final List packages;

        public AppSelection(Mode mode, List packages) {
            this.mode = mode;
            // The list is wrapped read-only, and createPolicy always passes a fresh ArrayList.
            this.packages = Collections.unmodifiableList(packages);
        }

        public Mode getMode() {
            return mode;
        }

        public List getPackages() {
            return packages;
        }
    }

    public static AppSelection createPolicy(Mode mode, Collection savedPackages,
                                            String ownPackage) {
        final LinkedHashSet packages = new LinkedHashSet();
        // In SELECTED mode the app's own package is always placed first, so it is always
        // accelerated.
        if (mode == Mode.SELECTED) packages.add(ownPackage);
        // ALL ignores the saved names and yields an empty package list.
        if (mode != Mode.ALL && savedPackages != null) {
            for (final String candidate : (Collection<String>) savedPackages) {
                if (candidate == null) continue;
                final String trimmed = candidate.trim();
                // Own package is skipped here so that it appears once in SELECTED and never in
                // EXCLUDE_SELECTED. Example: SELECTED with saved [" a ", "a", "x", ""] and own "x"
                // gives [x, a].
                if (trimmed.isEmpty() || trimmed.equals(ownPackage)) continue;
                packages.add(trimmed);
            }
        }
        return new AppSelection(mode, new ArrayList(packages));
    }

    public static Mode modeFor(boolean globalProxy, boolean excludeSelected) {
        if (globalProxy) return Mode.ALL;
        return excludeSelected ? Mode.EXCLUDE_SELECTED : Mode.SELECTED;
    }
}
