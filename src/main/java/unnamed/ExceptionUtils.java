package unnamed;

import java.io.IOException;

/**
 * A collection of utility methods that aid in throwing exceptions.
 */
public final class ExceptionUtils
{
    /**
     * Throws an IOException with the given message.
     * @param message The message that should be included with the thrown exception.
     */
    public static void throwIoException(String message)
    {
        ExceptionUtils.<RuntimeException>throwUnchecked(new IOException(message));
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T
    {
        throw (T) throwable;
    }
}
