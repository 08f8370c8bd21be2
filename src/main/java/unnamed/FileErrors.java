/*
 * Factory that builds, without throwing, a NoSuchFileException from a file, an other path and a
 * reason.
 */
package unnamed;

import java.nio.file.NoSuchFileException;

public abstract class FileErrors {
    public static NoSuchFileException noSuchFile(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }
}
