/*
 * Builds a FileSystemLoopException for the given path and returns it, leaving the throw to the
 * caller.
 */
package unnamed;

import java.nio.file.FileSystemLoopException;

public abstract class LoopExceptionFactory
{
    public static FileSystemLoopException createLoopException(String matPath)
    {
        return new FileSystemLoopException(matPath);
    }
}
