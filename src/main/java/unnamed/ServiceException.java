/*
 * Unchecked exception that only carries a message, which it passes to RuntimeException.
 */
package unnamed;

/**
 * 携带消息的运行时异常。
 */
public final class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
