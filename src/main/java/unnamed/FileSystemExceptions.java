/*
 * Builds a FileSystemException naming des as the file and returns it without throwing.
 */
package unnamed;

import java.nio.file.FileSystemException;

public abstract class FileSystemExceptions {
    public static FileSystemException create(String des) {
        return new FileSystemException(des);
    }
}
