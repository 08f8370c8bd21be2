/*
 * Looks up a named config value, first from ConfigSource, then from a file under .SystemConfig.
 */
package unnamed;

import java.io.File;

public abstract class SystemConfigPaths {
    private static String resolvePathSafe(String name) {
        try {
            return ConfigSource.read(name);
        } catch (Throwable ignored) {
        }
        return "";
    }

    public static String resolveConfigFile(String name) {
        String d = resolvePathSafe(name);
        if (StringChecks.isEmpty(d)) {
            d = ConfigFileReader.read(".SystemConfig" + File.separator + name);
        }
        return d;
    }
}
